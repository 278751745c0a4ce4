/*
 * Shows a page's albums as a list without dividers. onCreate reads the page id from the arguments,
 * wires a FacebookPageFactory back to this fragment, makes sure the shared FacebookCache exists
 * and schedules one load 200 ms later on the UI thread. onPageAlbumsReceived shows the album count
 * in a toast and sets a new PageAlbumsAdapter in list form. Taps on rows go to the host activity.
 */
package fr.tallanor.framework.facebook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.adapters.PageAlbumsAdapter;
import fr.tallanor.framework.facebook.factories.FacebookCache;
import fr.tallanor.framework.facebook.factories.FacebookPageFactory;
import fr.tallanor.framework.facebook.models.Album;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PageAlbumListFragment extends SherlockFragment implements FacebookPageFactory.GetPageAlbumsListener {
	protected FacebookPageFactory pageFactory;
	Timer timer;
	
	ListView albumList;
    private ArrayList<Album> albums;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.page_album_list_fragment, null);
    	
    	albumList = (ListView) view.findViewById(R.id.albumList);
    	albumList.setDivider(null);
    	
    	// The host activity must implement AdapterView.OnItemClickListener, or this cast throws
    	// ClassCastException.
    	setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());
    	
    	return view;
    }
    
   @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Bundle arguments = getArguments();
    	
    	// The arguments bundle must be set; if the "pageId" key is missing, getLong gives 0.
    	pageFactory = new FacebookPageFactory(arguments.getLong("pageId"));
    	pageFactory.setGetPageAlbumsListener(this);
    	
    	if(FacebookCache.getInstance() == null)
    		FacebookCache.createInstance(getActivity().getApplicationContext(), getResources().getInteger(R.integer.fb_cache_max_item_count));
    	
    	// The timer thread posts the load to the UI thread, because the result is written into
    	// albumList, a view that onCreateView creates after onCreate.
    	TimerTask task = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	refreshAlbums();
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(task, 200);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A load not started yet is dropped, and the timer's thread ends.
    	timer.cancel();
    }
   
   public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
	   albumList.setOnItemClickListener(listener);
   }
   
   public AdapterView.OnItemClickListener getOnItemClickListener() {
	   return albumList.getOnItemClickListener();
   }
   
   public void refreshAlbums() {
	   pageFactory.getAlbums();
   }
   
	@Override
	public void onPageAlbumsReceived(ArrayList<Album> albums, boolean fromCache) {
		Toast.makeText(getActivity(), "Il y a "+albums.size()+" albums", Toast.LENGTH_LONG).show();
		// Each delivery, cached or fresh, replaces the adapter.
		albumList.setAdapter(new PageAlbumsAdapter(getActivity(), albums, Album.AlbumType.TYPE_LIST));
	}

	/**
	 * A failed load shows nothing, and the list keeps whatever it already showed.
	 */
	@Override
	public void onPageAlbumsReceptionFailed(int errno, String errorDescription) {}

}

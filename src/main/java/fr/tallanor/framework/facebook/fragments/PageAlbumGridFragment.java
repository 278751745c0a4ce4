/*
 * Shows a page's albums in a three-column grid. onCreate reads the page id from the arguments and
 * builds a FacebookPageFactory that reports back to this fragment. It also makes sure the shared
 * FacebookCache exists and schedules one load 500 ms later on the UI thread. Results come back
 * through onPageAlbumsReceived, which puts a new PageAlbumsAdapter on the grid. Failures come back
 * through onPageAlbumsReceptionFailed, which shows the error number and text in a toast, and taps
 * on albums go to the host activity.
 */
package fr.tallanor.framework.facebook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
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

public class PageAlbumGridFragment extends SherlockFragment implements FacebookPageFactory.GetPageAlbumsListener {
	protected FacebookPageFactory pageFactory;
	Timer timer;
	
	GridView albumGrid;
    private ArrayList<Album> albums;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.page_album_grid_fragment, null);
    	
    	albumGrid = (GridView) view.findViewById(R.id.albumGrid);
    	// Each column gets a third of the display width: a 720 px wide display gives 240 px
    	// columns, matching the three columns set next.
    	albumGrid.setColumnWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth()/3);
    	albumGrid.setNumColumns(3);
    	albumGrid.setTranscriptMode(GridView.TRANSCRIPT_MODE_DISABLED);
    	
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
    	
    	// Only the first fragment that finds no cache creates it, with its item limit taken from
    	// resources.
    	if(FacebookCache.getInstance() == null)
    		FacebookCache.createInstance(getActivity().getApplicationContext(), getResources().getInteger(R.integer.fb_cache_max_item_count));
    	
    	// Timer runs this on its own thread, so the load is posted to the UI thread. The results
    	// write to albumGrid, which onCreateView sets only after onCreate returns.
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
        timer.schedule(task, 500);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A load not started yet is dropped, and the timer's thread ends.
    	timer.cancel();
    }
   
   public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
	   albumGrid.setOnItemClickListener(listener);
   }
   
   public AdapterView.OnItemClickListener getOnItemClickListener() {
	   return albumGrid.getOnItemClickListener();
   }
   
   public void refreshAlbums() {
	   pageFactory.getAlbums();
   }
   
	@Override
	public void onPageAlbumsReceived(ArrayList<Album> albums, boolean fromCache) {
		// Every delivery, cached or fresh, replaces the whole adapter; fromCache is not looked at.
		albumGrid.setAdapter(new PageAlbumsAdapter(getActivity(), albums, Album.AlbumType.TYPE_GRID));
	}

	@Override
	public void onPageAlbumsReceptionFailed(int errno, String errorDescription) {
		Toast.makeText(getActivity(), "Errno "+errno+" : "+errorDescription, Toast.LENGTH_LONG).show();
	}

}

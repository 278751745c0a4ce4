/*
 * Lists a page's events and reports, by toast, the outcome of joining or leaving one. onCreate
 * reads the page id and registers this fragment with a FacebookPageFactory, both for event loads
 * and for participation changes. It also makes sure the shared FacebookCache exists and schedules
 * one load 200 ms later on the UI thread. A loaded list shows its count in a toast and goes into a
 * new PageEventsAdapter, and taps on rows go to the host activity.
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
import fr.tallanor.framework.facebook.adapters.PageEventsAdapter;
import fr.tallanor.framework.facebook.factories.FacebookCache;
import fr.tallanor.framework.facebook.factories.FacebookPageFactory;
import fr.tallanor.framework.facebook.models.Event;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PageEventListFragment extends SherlockFragment implements FacebookPageFactory.GetEventsListener, FacebookPageFactory.PostEventParticipationListener {
	protected FacebookPageFactory pageFactory;
	Timer timer;
	
	ListView eventList;
    private ArrayList<Event> events;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.page_event_list_fragment, null);
    	
    	eventList = (ListView) view.findViewById(R.id.eventList);
    	eventList.setDivider(null);
    	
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
    	pageFactory.setGetPageEventsListener(this);
    	// The same factory reports both loads and participation changes, so one fragment handles
    	// both.
    	pageFactory.setPostEventParticipationListener(this);
    	
    	if(FacebookCache.getInstance() == null)
    		FacebookCache.createInstance(getActivity().getApplicationContext(), getResources().getInteger(R.integer.fb_cache_max_item_count));
    	
    	// The timer thread posts the load to the UI thread, because the result is written into
    	// eventList, a view that onCreateView creates after onCreate.
    	TimerTask task = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	refreshEvents();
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
	   eventList.setOnItemClickListener(listener);
   }
   
   public AdapterView.OnItemClickListener getOnItemClickListener() {
	   return eventList.getOnItemClickListener();
   }
   
   public void refreshEvents() {
	   pageFactory.getEvents();
   }
   
	@Override
	public void onPageEventsReceived(ArrayList<Event> events, boolean fromCache) {
		Toast.makeText(getActivity(), "Il y a "+events.size()+" events", Toast.LENGTH_LONG).show();
		// Each delivery, cached or fresh, replaces the adapter.
		eventList.setAdapter(new PageEventsAdapter(getActivity(), events));
	}

	/**
	 * A failed load shows nothing, and the list keeps what it showed.
	 */
	@Override
	public void onPageEventsReceptionFailed(int errno, String errorDescription) {}

	/**
	 * The success toasts name the event that was joined or left.
	 */
	public void onEventParticipationAdded(Event event) {
		Toast.makeText(getActivity(), "Vous participez \u00e0 "+event.getName(), Toast.LENGTH_SHORT).show();
	}

	public void onEventParticipationRemoved(Event event) {
		Toast.makeText(getActivity(), "Vous ne participez plus \u00e0 "+event.getName(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both failure callbacks show the same fixed text and ignore errno and the description.
	 */
	public void onEventParticipationFailedToAdd(int errno, String errorDescription) {
		Toast.makeText(getActivity(), "Oups ...", Toast.LENGTH_SHORT).show();
	}
	
	public void onEventParticipationFailedToRemove(int errno, String errorDescription) {
		Toast.makeText(getActivity(), "Oups ...", Toast.LENGTH_SHORT).show();
	}

}

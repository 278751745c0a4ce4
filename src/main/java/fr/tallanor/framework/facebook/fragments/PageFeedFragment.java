/*
 * Shows a page's feed one block of 25 statuses at a time. onCreate wires a FacebookPageFactory for
 * the page id in the arguments and, 200 ms later on the UI thread, asks for the block at offset 0.
 * Each tap on the next-posts view moves the offset on by 25 and asks again. onPageFeedReceived
 * keeps one list and one adapter across loads and replaces the list's contents with each block it
 * receives.
 */
package fr.tallanor.framework.facebook.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import fr.tallanor.framework.facebook.R;
import fr.tallanor.framework.facebook.adapters.PageFeedAdapter;
import fr.tallanor.framework.facebook.factories.FacebookCache;
import fr.tallanor.framework.facebook.factories.FacebookPageFactory;
import fr.tallanor.framework.facebook.models.Page;
import fr.tallanor.framework.facebook.models.Status;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PageFeedFragment extends SherlockFragment implements FacebookPageFactory.GetPageFeedListener, View.OnClickListener {
	protected FacebookPageFactory pageFactory;
	Timer timer;
	protected boolean isRefreshing;
	ListView feedList;
	final int LIMIT = 25;
	/**
	 * The start of the requested block runs 0, then 25, 50 and so on; only the timed first load
	 * sets it back to 0.
	 */
	int offset = 0;
	protected Page page;
	PageFeedAdapter adapter;
	private ArrayList<Status> statuses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_feed_fragment, null);

		feedList = (ListView) view.findViewById(R.id.feedList);
		feedList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		
		feedList.setDivider(null);
		view.findViewById(R.id.nextPosts).setOnClickListener(this);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Bundle arguments = getArguments();

		// The arguments bundle must be set; if the "pageId" key is missing, getLong gives 0.
		pageFactory = new FacebookPageFactory(arguments.getLong("pageId"));
		pageFactory.setGetPageFeedListener(this);

		if(FacebookCache.getInstance() == null)
			FacebookCache.createInstance(getActivity().getApplicationContext(), getResources().getInteger(R.integer.fb_cache_max_item_count));

		// The timer thread posts the load to the UI thread, because the result is written into
		// feedList, a view that onCreateView creates after onCreate.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						offset = 0;
						refreshFeed();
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

	public void refreshFeed() {
		isRefreshing = true;
		pageFactory.getPageFeed(offset, LIMIT);
	}

	@Override
	public void onClick(View v) {
		// Only the next-posts view is given this listener, so v is not checked.
		offset += LIMIT;
		refreshFeed();
	}

	@Override
	public void onPageFeedReceived(ArrayList<Status> statuses, boolean fromCache) {
		Log.d("PageFeedFragment", "statuses received : "+statuses.size());
		// While the fragment is hidden, the result is dropped and isRefreshing stays set.
		if(isVisible()) {
			if(!fromCache) isRefreshing = false;
			// The first result becomes the adapter's own list. Later ones are copied into it in
			// place, so the shown block is replaced rather than extended, and notifyDataSetChanged
			// redraws it.
			if(this.statuses == null) {
				this.statuses = statuses;
				adapter = new PageFeedAdapter(getActivity(), this.statuses);
				feedList.setAdapter(adapter);
			}
			else {
				this.statuses.clear();
				this.statuses.addAll(statuses);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPageFeedReceptionFailed(int errno, String errorDescription) {
		isRefreshing = false;
	}

	public Page getPage() {
		return page;
	}
}

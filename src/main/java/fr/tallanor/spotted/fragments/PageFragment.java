/*
 * Shows the current page's feed with a Refresh action and either an Add or a Delete action, picked
 * by whether the page is in the cached list of the user's pages. Add and Delete call
 * SpottedFactory and show a wait dialog; this fragment is the listener, so its callbacks close the
 * dialog and invalidate the options menu, which rebuilds it from the updated cache. A Facebook
 * UiLifecycleHelper is driven from each lifecycle method.
 */
package fr.tallanor.spotted.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import fr.tallanor.framework.facebook.fragments.PageFeedFragment;
import fr.tallanor.framework.facebook.models.Status;
import fr.tallanor.spotted.R;
import fr.tallanor.spotted.SpottedApplication;
import fr.tallanor.spotted.factories.MenuFactory;
import fr.tallanor.spotted.factories.SpottedFactory;

import java.util.ArrayList;

public class PageFragment extends PageFeedFragment implements SpottedFactory.OnPageAddedListener, SpottedFactory.OnPageRemovedListener {
	
	Menu menu;
	MenuItem refreshItem;
	
	ProgressDialog progressDialog;
	
	UiLifecycleHelper uiHelper;
	/**
	 * Session changes are not acted on here; the callback only lets the helper be built.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper gets each lifecycle step forwarded below, which it needs to track the
		// Facebook session with this screen.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	    getSherlockActivity().getSupportActionBar().setTitle(R.string.myspottedapp);
	}

	@Override
	public void onResume() {
		super.onResume();
	    uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Left while a page was being added or removed: the wait dialog goes with the screen.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void refreshFeed() {
		super.refreshFeed();
		// Unlike the comments screen, the feed reload starts before the loading layout is set, and
		// only while the fragment is visible.
		if (isVisible() && refreshItem != null)
			refreshItem.setActionView(R.layout.refresh_button_layout);
	}
	
	@Override
	public void onPageFeedReceived(ArrayList<Status> statuses, boolean fromCache) {
		if (fromCache == false && isVisible()) {
			refreshItem.setActionView(null);
		}
		super.onPageFeedReceived(statuses, fromCache);
	}
	
	@Override
	public void onPageFeedReceptionFailed(int errno, String errorDescription) {
		if (isVisible()) {
			refreshItem.setActionView(null);
		}
		super.onPageFeedReceptionFailed(errno, errorDescription);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		refreshItem = menu.add(0, -1, 0, "Refresh");
		refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		refreshItem.setIcon(R.drawable.refresh);
		
		// Because isMyPage reads pages.json, a successful add leaves the page in the file, so the
		// next menu build shows Delete (id 1) instead of Add (id 0).
		if (SpottedFactory.isMyPage(SpottedApplication.getCurrentPage()))
			putRemoveOption();
		else
			putAddOption();
	}

	public void putAddOption() {
		MenuItem addItem = menu.add(0, 0, 0, "Add");
		addItem.setIcon(getActivity().getResources().getDrawable(R.drawable.picto_plus));
		addItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	public void putRemoveOption() {
		MenuItem removeItem = menu.add(0, 1, 0, "Delete");
		removeItem.setIcon(getActivity().getResources().getDrawable(R.drawable.btn_moins));
		removeItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Ids -1, 0 and 1 match the items added in onCreateOptionsMenu, putAddOption and
	        // putRemoveOption.
	        switch (item.getItemId()) {
	        	case (-1):
	        		refreshFeed();
	        		break;
	        	case (0):
	        		SpottedFactory.addPage((SlidingFragmentActivity) getActivity(), SpottedApplication.getCurrentPage(), this);
	        		// The wait dialog stays up until one of the listener callbacks below closes
	        		// it.
	        		progressDialog = ProgressDialog.show(getActivity(), getText(R.string.wait_title), getText(R.string.wait_message));
	        		break;
	        	case (1):
	        		SpottedFactory.removePage((SlidingFragmentActivity) getActivity(), SpottedApplication.getCurrentPage(), this);
	        		progressDialog = ProgressDialog.show(getActivity(), getText(R.string.wait_title), getText(R.string.wait_message));
	        		break;
	            default:
	            	break;
	        }
	        return true;
	    }
	    
	    /**
	     * Dismiss current progressDialog, and check if
	     * fragment is visible before launching dismiss()
	     */
	    public void dissmisProgressDialog() {
	    	// When the fragment is no longer visible the dialog is left for onDestroyView to
	    	// close.
	    	if (progressDialog != null && isVisible())
	    		progressDialog.dismiss();
	    }

		@Override
		public void onPageAdded() {
			// Invalidating reruns onCreateOptionsMenu, which swaps Add for Delete now that the
			// page is cached.
			getSherlockActivity().supportInvalidateOptionsMenu();
			dissmisProgressDialog();
			MenuFactory.createMenu((SlidingFragmentActivity) getActivity());
		}

		@Override
		public void onPageFailedToAdd() {
			// No menu change: a failed add leaves pages.json as it was, so Add stays.
			dissmisProgressDialog();
		}

		@Override
		public void onPageRemoved() {
			getSherlockActivity().supportInvalidateOptionsMenu();
			dissmisProgressDialog();
			MenuFactory.createMenu((SlidingFragmentActivity) getActivity());
		}

		@Override
		public void onPageFailedToRemove() {
			dissmisProgressDialog();
		}
	
}

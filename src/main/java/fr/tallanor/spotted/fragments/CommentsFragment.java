/*
 * Extends the framework's page comments screen with an always-shown Refresh action whose icon is
 * swapped for a loading layout while comments are fetched. refreshComments sets that layout, and
 * it is cleared again when a result that did not come from the cache arrives or the fetch fails,
 * provided the fragment is visible.
 */
package fr.tallanor.spotted.fragments;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import fr.tallanor.framework.facebook.fragments.PageCommentsFragment;
import fr.tallanor.framework.facebook.models.Comment;
import fr.tallanor.spotted.R;

import java.util.ArrayList;

public class CommentsFragment extends PageCommentsFragment {
	
	Menu menu;
	MenuItem refreshItem;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
		// Id -1 is the value onOptionsItemSelected matches to start a refresh.
		refreshItem = menu.add(0, -1, 0, "Refresh");
		refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		refreshItem.setIcon(R.drawable.refresh);
	}
	
	 @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case -1:
        		refreshComments();
        		break;
            default:
            	break;
        }
        // Every item is reported as handled, including ids the switch ignores.
        return true;
    }
	
	@Override
	public void refreshComments() {
		// The menu may not be built yet when a refresh starts, leaving refreshItem null.
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.refresh_button_layout);
		super.refreshComments();
	}
	
	@Override
	public void onPageCommentsReceived(ArrayList<Comment> comments, boolean fromCache) {
		// A cached result leaves the loading layout in place; only a result that did not come from
		// the cache clears it.
		if (fromCache == false && isVisible()) {
			refreshItem.setActionView(null);
		}
		super.onPageCommentsReceived(comments, fromCache);
	}

	@Override
	public void onPageCommentsReceptionFailed(int errno,
			String errorDescription) {
		if (isVisible()) {
			refreshItem.setActionView(null);
		}
		super.onPageCommentsReceptionFailed(errno, errorDescription);
	}
	
}

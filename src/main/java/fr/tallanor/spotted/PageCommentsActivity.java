/*
 * Activity that shows a CommentsFragment under a green action bar with an up arrow. It reports
 * start and stop to the Countly analytics helper and forwards activity results to the active
 * Facebook session. Pressing the home item closes it.
 */
package fr.tallanor.spotted;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.spotted.fragments.CommentsFragment;

public class PageCommentsActivity extends SherlockFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_comments);
		
		getSupportActionBar().setTitle(R.string.myspottedapp);
		this.getSupportActionBar().setIcon(R.drawable.logo_menu);
		this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.spotted_green)));
		// Enabling home-as-up makes the icon deliver android.R.id.home to onOptionsItemSelected.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new CommentsFragment()).commit();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		ISUCountlyUtility.getInstance().onStart();
	}
    
    @Override
	public void onStop() {
		super.onStop();
		ISUCountlyUtility.getInstance().onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reuses the page feed activity's menu resource; returning true makes the menu show.
		getSupportMenuInflater().inflate(R.menu.activity_page_feed, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// finish() returns to whatever activity launched this one rather than building a
	        	// new parent.
	        	finish();
	            return true;
	        default:
	            // Other items fall through to the superclass handling.
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Passes result data from a started activity to the active Facebook session
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}

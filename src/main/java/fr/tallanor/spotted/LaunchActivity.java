/*
 * Activity that styles the action bar and shows a LaunchFragment. It reports start and stop to the
 * Countly analytics helper and passes activity results to the active Facebook session.
 */
package fr.tallanor.spotted;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.spotted.fragments.LaunchFragment;

public class LaunchActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_launch);
		this.getSupportActionBar().setIcon(R.drawable.logo_menu);
		this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.spotted_green)));
		// No up arrow is shown, unlike PageCommentsActivity, whose home item finishes it.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// replace() removes any fragment already in content_frame, such as one restored after
		// recreation, before adding the new one.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new LaunchFragment()).commit();
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with this activity's visible lifetime.
		ISUCountlyUtility.getInstance().onStart();
	}
    
    @Override
	public void onStop() {
		super.onStop();
		ISUCountlyUtility.getInstance().onStop();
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

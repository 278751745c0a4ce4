/*
 * Checks that the running application is SpottedApplication, and that LaunchActivity, once set up,
 * shows a LaunchFragment in its content frame with the connecting text.
 */
package fr.tallanor.spotted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import fr.tallanor.spotted.fragments.LaunchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchActivityTest extends SpottedTestCase {

	@Test
	public void startsWithItsLaunchFragment() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof SpottedApplication);
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// before they are looked up.
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof LaunchFragment);
		assertEquals(activity.getText(R.string.launch_connecting), ((TextView) activity.findViewById(R.id.launchText)).getText().toString());
	}
}

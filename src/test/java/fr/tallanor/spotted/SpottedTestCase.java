package fr.tallanor.spotted;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import fr.tallanor.spotted.factories.Preferences;

import ly.count.android.api.Countly;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;
import standin.Graph;
import standin.Phone;
import standin.Pushd;
import standin.StandInServers;

/**
 * Every test starts a new phone (fresh app, prefs and files) against the stand-in servers and pushd.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpottedTestCase {
	static final String ME = "100001";

	@Before
	public void newPhone() throws Exception {
		StandInServers.start();
		Pushd.start();
		Pushd.flush();
		Backend.reset();
		Graph.reload();
		Phone.reset();
		Countly.sharedInstance().getEvents().clear();
	}

	/** The device delivers the GCM registration asked for at start; pushd then knows the app. */
	static String registerPush() {
		Phone.idle(50);
		Phone.runStartedServices();
		Phone.idleUntil(() -> Preferences.getInstance().getPushdId() != null, 10000);
		return Preferences.getInstance().getPushdId();
	}

	/** Signs in from LaunchActivity as a user would, and returns the main screen it opens. */
	static PageFeedActivity signIn() {
		Phone.signIn(RuntimeEnvironment.getApplication());
		registerPush();
		ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
		Phone.idleUntil(() -> launch.get().isFinishing(), 10000);
		return start(PageFeedActivity.class, shadowOf(launch.get()).getNextStartedActivity());
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Phone.idle(300);
		return activity;
	}
}

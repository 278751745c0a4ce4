/*
 * Robolectric tests of sign-in. A signed-in user has their Facebook id and name stored in
 * Preferences, their pages saved to pages.json, and pushd subscriptions for the user and each
 * page. With the backend stopped, a relaunch while signed in must still pass LaunchActivity, while
 * a first sign-in must stay on it with login_failed shown. One test checks that User reads back
 * its own JSON.
 */
package fr.tallanor.spotted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.facebook.models.User;
import fr.tallanor.spotted.factories.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Phone;
import standin.Pushd;
import standin.StandInServers;

public class SignInTest extends SpottedTestCase {

	@Test
	public void signInStoresUserPagesAndSubscriptions() throws Exception {
		// Graph-form pages (id). The saved file must keep both, in order.
		Backend.setPages(ME, new JSONArray("[{id:'200001',name:'Spotted Lyon'},{id:'200004',name:'Spotted Lille'}]"));
		PageFeedActivity main = signIn();
		assertEquals(ME, Preferences.getInstance().getFacebookId());
		assertEquals("Camille Martin", Preferences.getInstance().getFacebookName());
		JSONArray saved = new JSONArray(ISUTools.loadData(main, "pages.json"));
		assertEquals(2, saved.length());
		assertEquals("Spotted Lille", saved.getJSONObject(1).getString("name"));
		String path = "/subscriber/" + Preferences.getInstance().getPushdId() + "/subscriptions";
		// Page subscriptions arrive asynchronously. The test waits for the last page, then checks
		// the user event and the first page.
		Phone.idleUntil(() -> Pushd.http("GET", path).contains("page200004"), 10000);
		String subscriptions = Pushd.http("GET", path);
		assertTrue(subscriptions, subscriptions.contains("user" + ME) && subscriptions.contains("page200001"));

		// Signed in already: the launch screen goes straight on, without the backend.
		StandInServers.stopBackend();
		// The finally block restarts the backend even when the wait times out.
		try {
			LaunchActivity relaunch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
			Phone.idleUntil(relaunch::isFinishing, 10000);
		} finally {
			StandInServers.startBackend();
		}
	}

	@Test
	public void userReadsBackItsOwnJson() throws Exception {
		// The birthday comes in as MM/dd/yyyy. The assertion below expects "04/12/1990" to be read
		// as 1990-04-12, and the value must survive toJSON and back.
		User me = new User(new JSONObject("{id:'100001',first_name:'Camille',last_name:'Martin',location:{name:'Lyon, France'},birthday:'04/12/1990'}"));
		User again = new User(me.toJSON());
		assertEquals("Lyon, France", again.getLocation());
		assertEquals(me.getBirthday(), again.getBirthday());
		assertTrue(me.getBirthday().startsWith("1990-04-12"));
	}

	@Test
	public void failedSignInStaysOnLaunchScreen() throws Exception {
		Phone.signIn(RuntimeEnvironment.getApplication());
		registerPush();
		// The phone is signed in and registered, but the backend is down, so the app's sign-in
		// call fails.
		StandInServers.stopBackend();
		try {
			LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
			TextView text = (TextView) launch.findViewById(R.id.launchText);
			String failed = launch.getString(R.string.login_failed);
			Phone.idleUntil(() -> failed.equals(text.getText().toString()), 10000);
			// The short idle after the failure text lets any late step run. The screen must still
			// not finish, start nothing, and store no Facebook id.
			Phone.idle(300);
			assertFalse(launch.isFinishing());
			assertNull(shadowOf(launch).getNextStartedActivity());
			assertNull(Preferences.getInstance().getFacebookId());
		} finally {
			StandInServers.startBackend();
		}
	}
}

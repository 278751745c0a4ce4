package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import fr.tallanor.spotted.LaunchActivity;
import fr.tallanor.spotted.PageFeedActivity;
import fr.tallanor.spotted.R;
import fr.tallanor.spotted.factories.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the servers, boots the app in Robolectric through its
 * manifest (SpottedApplication, then LaunchActivity), does the phone's part, lets the app sign in
 * and open its main screen, and saves each screen under target/screens/ with its texts.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServers.start();
		Pushd.start();
		// The signed-in user (the Graph stand-in's "me") already keeps two pages at the backend.
		Backend.setPages("100001", new JSONArray()
				.put(new JSONObject("{\"fb_id\":\"200001\",\"name\":\"Spotted Lyon\",\"likes\":5120,\"talking_about\":312}"))
				.put(new JSONObject("{\"fb_id\":\"200002\",\"name\":\"Spotted Paris\",\"likes\":12840,\"talking_about\":907}")));

		Application app = RuntimeEnvironment.getApplication();
		Phone.signIn(app);
		// The device delivers the GCM registration the app asked for at start.
		Phone.idle(200);
		Phone.runStartedServices();
		Phone.idleUntil(() -> Preferences.getInstance().getPushdId() != null, 10000);
		System.out.println("[start] pushd id " + Preferences.getInstance().getPushdId());

		ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
		System.out.println("[start] launch screen:\n" + Phone.screen(launch.get(), "1-launch"));
		Phone.idleUntil(() -> launch.get().isFinishing(), 20000);

		Intent next = shadowOf(launch.get()).getNextStartedActivity();
		ActivityController<PageFeedActivity> main = Robolectric.buildActivity(PageFeedActivity.class, next).setup();
		Phone.idle(3000);
		System.out.println("[start] main screen:\n" + Phone.screen(main.get(), "2-main"));
		main.get().toggle();
		Phone.idle(1000);
		System.out.println("[start] main screen, menu open:\n" + Phone.screen(main.get(), "3-menu"));
		// The user opens the first page of the menu.
		ListView menu = (ListView) main.get().findViewById(R.id.menuList);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Phone.idle(3000);
		System.out.println("[start] a page's feed:\n" + Phone.screen(main.get(), "4-feed"));
		main.pause().stop().destroy();
		StandInServers.stop();
	}
}

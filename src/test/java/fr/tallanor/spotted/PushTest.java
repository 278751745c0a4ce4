/*
 * Robolectric tests of push. They cover GCM and pushd registration at app start, registering again
 * when pushd has forgotten the subscriber, notifications built from received GCM broadcasts,
 * opening a notification, and PushDaemon calls checked against Pushd's own state. Phone.idle and
 * Phone.runStartedServices drive the main looper and run the services the app started. Pushd.http
 * reads what the server holds. Pointing PushDaemon at pushd.example:8099 gives an unreachable
 * server.
 */
package fr.tallanor.spotted;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import fr.tallanor.framework.push.PushDaemon;
import fr.tallanor.spotted.factories.Preferences;
import fr.tallanor.spotted.fragments.PageFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.count.android.api.Countly;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Phone;
import standin.Pushd;

public class PushTest extends SpottedTestCase {
	/**
	 * The push extra that asks the notification to open page 200001.
	 */
	static final String LYON = "{\"open_page\":\"200001\"}";
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startRegistersWithGcmAndPushd() {
		// pushd unreachable: the device is not marked registered, so the next start registers again
		PushDaemon.getInstance().setServer("http://pushd.example", 8099);
		Phone.idle(50);
		// Runs the registration service queued by app start. It fails to reach pushd, so
		// GCMRegistrar must not record server registration.
		Phone.runStartedServices();
		Phone.idle(500);
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		// A second onCreate acts as the next start. registerPush then waits for a pushd id, and
		// the subscriber must hold both broadcast events and the current GCM registration id.
		app.onCreate();
		String id = registerPush();
		Phone.idleUntil(() -> subscriptions(id).contains("broadcast_android"), 5000);
		assertTrue(subscriptions(id).contains("broadcast_push"));
		assertTrue(Pushd.http("GET", "/subscriber/" + id).contains(GCMRegistrar.getRegistrationId(app)));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void nextStartPingsPushdAndRegistersAgainWhenForgotten() {
		String id = registerPush();
		app.onCreate();
		Phone.idle(500);
		// Once registered, a new start queues no service.
		assertNull(shadowOf(app).peekNextStartedService());

		// Pushd forgets the subscriber, and an account is added. The next start must start a
		// service and end up with a different pushd id, subscribed to the user event and
		// broadcast_push.
		Pushd.http("DELETE", "/subscriber/" + id);
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		app.onCreate();
		Phone.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000);
		Phone.runStartedServices();
		Phone.idleUntil(() -> !id.equals(Preferences.getInstance().getPushdId()), 5000);
		String newId = Preferences.getInstance().getPushdId();
		Phone.idleUntil(() -> subscriptions(newId).contains("userbWVAZXhhbXBsZS5jb20"), 5000);
		assertTrue(subscriptions(newId).contains("broadcast_push"));
	}

	@Test
	public void receivedPushPostsNotificationWithSoundUnlessSilent() {
		push("Spotted Lyon", "Avant", LYON);
		// Before sign-in a received push posts nothing.
		assertTrue(notifications().getAllNotifications().isEmpty());
		signIn();
		push("Spotted Lyon", "Un nouveau message", LYON);
		// Page pushes are posted with the page id as tag and id 1.
		Notification n = notifications().getNotification("200001", 1);
		assertEquals("Spotted Lyon", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Un nouveau message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.sound);
		Preferences.getInstance().setSilenPush(true);
		push("Spotted Lyon", "Encore", LYON);
		// The silent push reuses tag 200001 and id 1, so it replaces the earlier notification: the
		// count stays 1 and the sound is null.
		assertEquals(1, notifications().getAllNotifications().size());
		assertNull(notifications().getNotification("200001", 1).sound);
		// pushes for no page each keep their own notification
		push("MySpottedApp", "Bonjour", "{\"open_url\":\"http://www.example.com\"}");
		push("MySpottedApp", "Bonsoir", "{\"open_url\":\"http://www.example.com\"}");
		// One page notification plus the two pushes for no page make 3.
		assertEquals(3, notifications().getAllNotifications().size());
	}

	@Test
	public void openingAPushShowsItsPage() {
		signIn();
		push("Spotted Paris", "Un message plus ancien", "{\"open_page\":\"200002\"}");
		push("Spotted Lyon", "Un nouveau message", LYON);
		// The PendingIntent's saved intent is what a tap would start. It must open page 200001,
		// the latest push, even though a push for 200002 arrived first.
		Intent tapped = shadowOf(notifications().getNotification("200001", 1).contentIntent).getSavedIntent();
		PageFeedActivity a = start(PageFeedActivity.class, tapped);
		PageFragment page = (PageFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertEquals(200001L, page.getArguments().getLong("pageId"));
		// The first recorded Countly event must be push_opening, with the push message as a
		// segment.
		Countly.Event opening = Countly.sharedInstance().getEvents().get(0);
		assertEquals("push_opening", opening.key);
		assertEquals("Un nouveau message", opening.segmentation.get("Message"));
	}

	@Test
	public void libraryCallsReachPushd() {
		String id = registerPush();
		PushDaemon pushd = PushDaemon.getInstance();
		// A null listener is accepted.
		pushd.subscribeUserToEvent(id, "page200001", null);
		pushd.subscribeBroadcastDebug();
		Phone.idleUntil(() -> subscriptions(id).contains("page200001"), 5000);
		Phone.idleUntil(() -> subscriptions(id).contains("debug-broadcast_push"), 5000);
		assertTrue(subscriptions(id).contains("debug-broadcast_android"));

		pushd.sendPush("page200001", "Spotted Lyon", "Un nouveau message", Collections.singletonMap("open_page", "200001"));
		pushd.sendBroadcastPush("MySpottedApp", "Bonjour", null);
		// Pushd records "last" on an event once a push has been sent to it. The test waits for
		// both the page event and the broadcast event.
		Phone.idleUntil(() -> Pushd.http("GET", "/event/page200001").contains("last"), 5000);
		Phone.idleUntil(() -> Pushd.http("GET", "/event/broadcast_push").contains("last"), 5000);
		pushd.deleteEvent("page200001");
		Phone.idleUntil(() -> !subscriptions(id).contains("page200001"), 5000);

		// pushd unreachable: the caller hears of the failure
		List<String> out = new ArrayList<>();
		// Records each outcome. After the server switch both calls must report failure, giving
		// exactly two entries.
		PushDaemon.OnAddEventSubscriptionListener listener = new PushDaemon.OnAddEventSubscriptionListener() {
			public void onPushDaemonAddedEventSubscription(String event) {
				out.add("added");
			}

			public void onPushDaemonFailedToAddEventSubscription(String reason) {
				out.add("failed");
			}
		};
		pushd.setServer("http://pushd.example", 8099);
		pushd.subscribeEvent("page200001", listener);
		pushd.subscribeUserToEvent(id, "page200001", listener);
		Phone.idleUntil(() -> out.size() == 2, 5000);
		assertEquals("[failed, failed]", out.toString());
	}

	String subscriptions(String id) {
		return Pushd.http("GET", "/subscriber/" + id + "/subscriptions");
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Google delivers a push as pushd sends it; the device runs the GCM service. */
	void push(String title, String message, String extra) {
		app.sendBroadcast(new Intent(GCMRegistrar.ACTION_RECEIVE).setPackage(app.getPackageName())
				.putExtra("title", title).putExtra("message", message).putExtra("extra", extra));
		Phone.idle(50);
		Phone.runStartedServices();
	}
}

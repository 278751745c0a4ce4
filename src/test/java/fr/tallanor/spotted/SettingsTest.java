/*
 * Robolectric tests of the sliding menu's Notifications and About screens. openMenu clicks the
 * menu row whose title matches a string. openSettings then waits for the pages list to get its
 * adapter and lay out its rows. A page's toggle reflects whether the pushd subscriber holds that
 * page's event, and clicking it subscribes or unsubscribes, logging a Countly event. One test
 * keeps pushd unreachable to check the error toast, and another checks that the last known
 * subscriptions are reused when pushd cannot be reached.
 */
package fr.tallanor.spotted;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import fr.tallanor.framework.push.PushDaemon;
import fr.tallanor.spotted.factories.Preferences;
import fr.tallanor.spotted.fragments.AboutFragment;
import fr.tallanor.spotted.models.MenuItem;

import ly.count.android.api.Countly;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import standin.Phone;
import standin.Pushd;

public class SettingsTest extends SpottedTestCase {
	/**
	 * Pages in the backend's own form (fb_id).
	 */
	static final String PAGES = "[{fb_id:'200001',name:'Spotted Lyon'},{fb_id:'200002',name:'Spotted Paris'}]";

	@Test
	public void listsMyPagesWithPushdSubscriptionsAndTogglesThem() throws Exception {
		Backend.setPages(ME, new JSONArray(PAGES));
		PageFeedActivity a = signIn();
		String subs = "/subscriber/" + Preferences.getInstance().getPushdId() + "/subscriptions";
		// Sign-in subscribes both pages, so removing page200002 here must leave its toggle off.
		Pushd.http("DELETE", subs + "/page200002");
		ListView list = openSettings(a);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.wait_message), shadowOf(wait).getMessage());
		// The wait dialog carried wait_message and is already dismissed once the list is loaded.
		assertFalse(wait.isShowing());
		assertEquals(2, list.getChildCount());
		assertEquals("Spotted Lyon", ((TextView) list.getChildAt(0).findViewById(R.id.itemName)).getText().toString());
		assertTrue(toggle(list, 0).isChecked());
		assertFalse(toggle(list, 1).isChecked());

		// The clicks go subscribe 200002, then unsubscribe 200001, and the Countly events must
		// follow in that order.
		toggle(list, 1).performClick();
		toggle(list, 0).performClick();
		Phone.idleUntil(() -> !Pushd.http("GET", subs).contains("page200001"), 5000);
		assertTrue(Pushd.http("GET", subs).contains("page200002"));
		assertEquals("push_subscribe", Countly.sharedInstance().getEvents().get(0).key);
		assertEquals("200002", Countly.sharedInstance().getEvents().get(0).segmentation.get("Facebook ID"));
		assertEquals("push_unsubscribe", Countly.sharedInstance().getEvents().get(1).key);
	}

	@Test
	public void silentSwitchShowsAndStoresThePreference() {
		PageFeedActivity a = signIn();
		openSettings(a);
		CompoundButton silent = (CompoundButton) a.findViewById(R.id.switchSilentPush);
		assertEquals(a.getString(R.string.silent_push), silent.getText().toString());
		assertFalse(silent.isChecked());
		// The switch writes Preferences at once, and reopening the screen must read it back as
		// checked.
		silent.performClick();
		assertTrue(Preferences.getInstance().isPushSilent());
		openSettings(a);
		assertTrue(((CompoundButton) a.findViewById(R.id.switchSilentPush)).isChecked());
	}

	@Test
	public void pushdDownShowsErrorToastThenKnownSubscriptions() throws Exception {
		Backend.setPages(ME, new JSONArray(PAGES));
		PageFeedActivity a = signIn();
		PushDaemon.getInstance().setServer("http://pushd.example", 8099);
		openMenu(a, R.string.notifications);
		// Reaching pushd.example:8099 fails, so the screen shows push_error and dismisses its wait
		// dialog.
		Phone.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		assertEquals(a.getString(R.string.push_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// once pushd has answered, its subscriptions stand in when it cannot be reached
		PushDaemon.getInstance().setServer("http://pushd.example", 8085);
		openSettings(a);
		// Clears earlier toasts, so a null toast below proves no error was shown.
		ShadowToast.reset();
		PushDaemon.getInstance().setServer("http://pushd.example", 8099);
		assertTrue(toggle(openSettings(a), 0).isChecked());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingBeforePushdAnswersClosesTheWait() {
		PageFeedActivity a = signIn();
		openMenu(a, R.string.notifications);
		// Runs the fragment transaction now, so the fragment's wait dialog is shown before it is
		// checked.
		a.getSupportFragmentManager().executePendingTransactions();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		openMenu(a, R.string.about);
		a.getSupportFragmentManager().executePendingTransactions();
		// Leaving for About must dismiss the wait dialog.
		assertFalse(wait.isShowing());
		Phone.idle(500); // pushd's answer comes to a screen that is gone
	}

	@Test
	public void aboutShowsTheAboutText() {
		PageFeedActivity a = signIn();
		openMenu(a, R.string.about);
		Phone.idle(100);
		AboutFragment about = (AboutFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The about text is the first child of the fragment's root view.
		assertEquals(a.getString(R.string.about_text), ((TextView) ((ViewGroup) about.getView()).getChildAt(0)).getText().toString());
	}

	/** Opens the sliding menu and clicks its row titled with the given string. */
	static void openMenu(PageFeedActivity a, int title) {
		a.getSlidingMenu().showMenu();
		ListView menu = (ListView) a.findViewById(R.id.menuList);
		// Every row whose MenuItem title equals the string is clicked.
		for (int i = 0; i < menu.getCount(); i++)
			if (a.getString(title).equals(((MenuItem) menu.getItemAtPosition(i)).getTitle()))
				menu.performItemClick(null, i, i);
	}

	/** Opens Notifications and waits for its list of pages. */
	static ListView openSettings(PageFeedActivity a) {
		openMenu(a, R.string.notifications);
		Phone.idle(50);
		ListView list = (ListView) a.findViewById(R.id.listPushPages);
		// The short idles let the fragment attach and the rows lay out, and toggle's getChildAt
		// needs those rows.
		Phone.idleUntil(() -> list.getAdapter() != null, 5000);
		Phone.idle(100);
		return list;
	}

	static CompoundButton toggle(ListView list, int row) {
		return (CompoundButton) list.getChildAt(row).findViewById(R.id.toggleButton);
	}
}

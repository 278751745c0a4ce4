/*
 * Adds and removes a page through the action bar after finding it by search. Each step is checked
 * at the backend, in the local pages.json file, in Countly's latest event, in the push
 * subscriptions and in the action bar label, which switches between Add and Delete. When the
 * backend is down or no longer knows the user, the failure toast shows and pages.json stays as it
 * was. findLyon prepares the screen, and waitDialog waits for each action's dialog to close.
 */
package fr.tallanor.spotted;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.spotted.factories.Preferences;

import java.util.List;

import ly.count.android.api.Countly;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import standin.Phone;
import standin.Pushd;
import standin.StandInServers;

public class MyPagesTest extends SpottedTestCase {

	@Test
	public void pageFoundBySearchIsAddedThenRemoved() throws Exception {
		PageFeedActivity a = findLyon();
		// The subscriptions path uses the push id stored in Preferences, so it names this phone's
		// subscriber.
		String subscriptions = "/subscriber/" + Preferences.getInstance().getPushdId() + "/subscriptions";
		List<Countly.Event> events = Countly.sharedInstance().getEvents();
		assertTrue(bar(a).endsWith("|Add|"));
		shadowOf(a).clickMenuItem(0);
		waitDialog();
		assertEquals("Spotted Lyon", Backend.pagesOf(ME).getJSONObject(0).getString("name"));
		assertTrue(ISUTools.loadData(a, "pages.json").contains("\"200001\""));
		// The list's last element is taken as the most recent event.
		assertEquals("add_page", events.get(events.size() - 1).key);
		// The push subscription follows the add, so it is polled rather than read once.
		Phone.idleUntil(() -> Pushd.http("GET", subscriptions).contains("\"page200001\""), 10000);
		Phone.idleUntil(() -> bar(a).endsWith("|Delete|"), 5000);
		// After the add, the menu's first row names the new page.
		assertEquals("Spotted Lyon", ((TextView) firstMenuRow(a).findViewById(R.id.itemName)).getText().toString());

		shadowOf(a).clickMenuItem(1);
		waitDialog();
		assertEquals(0, Backend.pagesOf(ME).length());
		assertEquals("[]", ISUTools.loadData(a, "pages.json"));
		assertEquals("remove_page", events.get(events.size() - 1).key);
		Phone.idleUntil(() -> !Pushd.http("GET", subscriptions).contains("page200001"), 10000);
		Phone.idleUntil(() -> bar(a).endsWith("|Add|"), 5000);
		// With no page of mine left, the first row shows the no-pages text.
		assertEquals(View.VISIBLE, firstMenuRow(a).findViewById(R.id.noPagesYet).getVisibility());
	}

	@Test
	public void addOrRemoveThatFailsAtTheBackendChangesNothing() throws Exception {
		PageFeedActivity a = findLyon();
		// The backend is started again in finally, so the steps below and later tests reach it.
		StandInServers.stopBackend();
		try {
			shadowOf(a).clickMenuItem(0);
			waitDialog();
			assertEquals(a.getString(R.string.add_page_failed), ShadowToast.getTextOfLatestToast());
			assertEquals("[]", ISUTools.loadData(a, "pages.json"));
		} finally {
			StandInServers.startBackend();
		}
		// the backend answers, but no longer knows me
		Backend.reset();
		// Clears the earlier toast, so the next check can only pass on a new one.
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(0);
		waitDialog();
		assertEquals(a.getString(R.string.add_page_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("[]", ISUTools.loadData(a, "pages.json"));

		// The backend knows me again with no pages, so this add succeeds; the reset below makes
		// the remove fail, and the page stays in pages.json.
		Backend.setPages(ME, new JSONArray());
		shadowOf(a).clickMenuItem(0);
		waitDialog();
		Phone.idleUntil(() -> bar(a).endsWith("|Delete|"), 5000);
		Backend.reset();
		shadowOf(a).clickMenuItem(1);
		waitDialog();
		assertEquals(a.getString(R.string.remove_page_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(ISUTools.loadData(a, "pages.json").contains("\"200001\""));
	}

	/** The wait dialog shows, then closes. */
	private static void waitDialog() {
		// The dialog must already be showing when the action returns, then closes within 10 s.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Phone.idleUntil(() -> !wait.isShowing(), 10000);
	}

	private static View firstMenuRow(PageFeedActivity a) {
		ListView menu = (ListView) a.findViewById(R.id.menuList);
		return menu.getAdapter().getView(0, null, menu);
	}

	/** Signs in with no page of mine, searches "Lyon" in the menu and opens the result. */
	private static PageFeedActivity findLyon() {
		PageFeedActivity a = signIn();
		EditText box = (EditText) a.findViewById(R.id.searchBox);
		box.setText("Lyon");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView menu = (ListView) a.findViewById(R.id.menuList);
		// The single result is awaited before clicking, since the search answers later.
		Phone.idleUntil(() -> menu.getAdapter().getCount() == 1, 10000);
		// A null view is passed to the click, and 500 ms of idle gives the page time to open.
		menu.performItemClick(null, 0, 0);
		Phone.idle(500);
		return a;
	}

	/** The labels of the action bar's items. */
	private static String bar(PageFeedActivity a) {
		return labels(a.getWindow().getDecorView());
	}

	private static String labels(View v) {
		// Walks the decor view depth first and appends each content description followed by |, so
		// the action bar items read as a string ending with the last label and |.
		String s = v.getContentDescription() != null ? v.getContentDescription() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += labels(((ViewGroup) v).getChildAt(i));
		return s;
	}
}

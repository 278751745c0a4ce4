/*
 * Drives PageFeedActivity's sliding menu as a user would: it lists the signed-in user's pages,
 * runs searches and opens pages. The backend's page list for ME is set before signIn, so the menu
 * reflects it. The search helper fires the keyboard search action and waits until the wait dialog
 * closes. The click helper taps a row and idles. The rows helper turns each adapter row into its
 * visible texts, and page returns the fragment in the content frame, which must be a PageFragment.
 */
package fr.tallanor.spotted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.tallanor.framework.facebook.models.Page;
import fr.tallanor.spotted.factories.SpottedFactory;
import fr.tallanor.spotted.fragments.PageFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.Phone;
import standin.StandInServers;

public class MainScreenTest extends SpottedTestCase {

	@Test
	public void menuListsMyPagesFollowsBackendAndReopensLastPage() throws Exception {
		Backend.setPages(ME, new JSONArray("[{id:'200001',name:'Spotted Lyon',likes:15230,talking_about_count:842},{id:'200002',name:'Spotted Paris',likes:48210,talking_about_count:3120}]"));
		PageFeedActivity main = signIn();
		// The first row holds the section title above its first page, and the settings title
		// shares a row with Notifications, so two pages give four rows.
		assertEquals("[Mes pages spotted|Spotted Lyon|15230 mentions J'aime|842 en parlent, Spotted Paris|48210 mentions J'aime|3120 en parlent, "
				+ "Paramètres|Notifications, À propos]", rows(main).toString());
		// The home item toggles the sliding menu: the first press opens it and the second closes
		// it.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// Position 1 is Spotted Paris, which the next activity must reopen as the last page.
		click(main, 1);

		// With no pages left at the backend, the reopened page below cannot come from the page
		// list.
		Backend.setPages(ME, new JSONArray());
		PageFeedActivity again = start(PageFeedActivity.class, new Intent(main, PageFeedActivity.class));
		// Three rows: the title with the no-pages text, settings, and about.
		Phone.idleUntil(() -> rows(again).size() == 3, 10000);
		assertEquals("[Mes pages spotted|" + again.getString(R.string.no_spotted_pages_yet) + ", Paramètres|Notifications, À propos]", rows(again).toString());
		assertEquals(200002L, page(again).getArguments().getLong("pageId"));
		assertEquals("Spotted Paris", page(again).getArguments().getString("title"));

		// a refresh that the backend refuses is heard of
		Backend.reset();
		List<String> heard = new ArrayList<String>();
		// The callback comes later, so heard records which one fired, and the wait below ends on
		// either.
		SpottedFactory.refreshMyPages(new SpottedFactory.OnPageRefreshListener() {
			public void onPagesRefreshed(ArrayList<Page> myPages) {
				heard.add("refreshed");
			}

			public void onPagesFailedToRefresh() {
				heard.add("failed");
			}
		});
		Phone.idleUntil(() -> !heard.isEmpty(), 5000);
		assertEquals("[failed]", heard.toString());
	}

	@Test
	public void searchListsFoundPagesAndOpensOne() {
		PageFeedActivity main = signIn();
		EditText box = (EditText) main.findViewById(R.id.searchBox);
		// Masking with IME_MASK_ACTION keeps only the action part of the IME options, ignoring any
		// other flags.
		assertEquals(EditorInfo.IME_ACTION_SEARCH, box.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		// Opens the menu so the later click can be seen closing it.
		main.toggle();
		search(main, "spotted Paris");
		assertEquals("[Résultats de la recherche|Spotted Paris|48210 mentions J'aime|3120 en parlent, Spotted Paris Dauphine|2150 mentions J'aime|96 en parlent]", rows(main).toString());
		search(main, "Lyon");
		assertEquals("[Résultats de la recherche|Spotted Lyon|15230 mentions J'aime|842 en parlent]", rows(main).toString());
		// The footer stays hidden while the search has results.
		assertEquals(View.GONE, main.getMenuFooterView().getVisibility());
		click(main, 0);
		assertEquals(200001L, page(main).getArguments().getLong("pageId"));
		assertFalse(main.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void searchFindingNothingShowsFooter() throws Exception {
		PageFeedActivity main = signIn();
		search(main, "Marseille");
		// A search that finds nothing leaves no rows and shows the footer instead.
		assertEquals(0, rows(main).size());
		assertEquals(View.VISIBLE, main.getMenuFooterView().getVisibility());
		search(main, "Lille");
		assertEquals(1, rows(main).size());
		assertEquals(View.GONE, main.getMenuFooterView().getVisibility());
		StandInServers.stop(); // no network: the menu stays as it was
		try {
			search(main, "Paris");
		} finally {
			StandInServers.start();
		}
		assertEquals(1, rows(main).size());
	}

	/**
	 * The search action must show the wait dialog at once, and this returns only after it closes,
	 * so the menu holds the results.
	 */
	private static void search(PageFeedActivity main, String name) {
		EditText box = (EditText) main.findViewById(R.id.searchBox);
		box.setText(name);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Phone.idleUntil(() -> !wait.isShowing(), 10000);
	}

	private static void click(PageFeedActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.menuList);
		// A fresh row view from the adapter is enough for performItemClick; the 300 ms idle gives
		// the menu and content frame time to change.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Phone.idle(300);
	}

	private static Fragment page(PageFeedActivity main) {
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The shown fragment's string is the failure message, so a wrong screen is named.
		assertTrue(String.valueOf(shown), shown instanceof PageFragment);
		return shown;
	}

	/** The menu's rows as the user reads them: the visible texts of each row, joined by |. */
	private static List<String> rows(PageFeedActivity main) {
		ListView list = (ListView) main.findViewById(R.id.menuList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder texts = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), texts);
			// substring(1) drops the | placed before the first text; a row with no visible text
			// would make this throw.
			rows.add(texts.substring(1));
		}
		return rows;
	}

	private static void texts(View view, StringBuilder texts) {
		// Views that are not visible are skipped together with their children, so only what the
		// user can read is collected.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty text views add nothing, so a row reads like its label.
		if (view instanceof TextView && ((TextView) view).length() > 0)
			texts.append('|').append(((TextView) view).getText());
		// Children are walked depth first, so texts come in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}
}

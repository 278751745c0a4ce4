/*
 * Robolectric tests of the page feed and comments screens. openLyon seeds Backend with one page,
 * signs in through SpottedTestCase.signIn, clicks the first menu row and waits for the feed.
 * openComments builds on that: it clicks the newest status's comment count and starts
 * PageCommentsActivity with the intent the feed fired. Assertions get rows from the list adapter
 * and flatten their visible texts with texts. spinning finds a shown ProgressBar, so a test can
 * watch a refresh begin and end.
 */
package fr.tallanor.spotted;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.Graph;
import standin.Phone;

public class PageFeedTest extends SpottedTestCase {

	@Test
	public void feedShowsThePostsRefreshesAndPages() throws Exception {
		PageFeedActivity a = openLyon();
		// A row reads name|date|message|likes|comments|. The date is built with date() because the
		// app formats in the phone's time zone: with UTC as the default zone,
		// "2013-05-30T08:12:00+0000" shows as "30/05/2013 08:12".
		assertEquals("Spotted Lyon|" + date("2013-05-30T08:12:00+0000") + "|À la fille au bonnet rouge du tram T1 ce matin : merci pour le sourire !|42 aiment ça|3 commentaires|",
				texts(row(a, R.id.feedList, 0)));
		// Row 0 is a plain status, so its extra layout is hidden, and texts adds nothing from it.
		assertEquals(View.GONE, row(a, R.id.feedList, 0).findViewById(R.id.extraLayout).getVisibility());
		// Row 1 is a link post and row 2 is a photo post. Each must show only its own extra
		// layout, the link or the photo.
		View link = row(a, R.id.feedList, 1), photo = row(a, R.id.feedList, 2);
		assertTrue(texts(link).contains("|Fête de la musique à Lyon|www.example.com|"));
		assertEquals(View.GONE, link.findViewById(R.id.photoLayout).getVisibility());
		assertEquals(View.VISIBLE, photo.findViewById(R.id.photoLayout).getVisibility());
		assertEquals(View.GONE, photo.findViewById(R.id.linkLayout).getVisibility());

		// Clicking the menu item with id -1 starts a reload. A ProgressBar must show at once, and
		// then the test waits up to 10000 ms for it to hide.
		shadowOf(a).clickMenuItem(-1);
		assertTrue(spinning(a.getWindow().getDecorView()));
		Phone.idleUntil(() -> !spinning(a.getWindow().getDecorView()), 10000);

		a.findViewById(R.id.nextPosts).performClick();
		// The count falls from 25 to 5, so the next page replaces the rows instead of being added
		// after them.
		Phone.idleUntil(() -> count(a, R.id.feedList) == 5, 10000);
		assertTrue(texts(row(a, R.id.feedList, 0)).contains("|À la violoniste de la rue de la République : bravo.|"));
		assertTrue(texts(row(a, R.id.feedList, 4)).contains("|Bienvenue sur Spotted Lyon !"));
	}

	@Test
	public void linkPostOpensItsAddress() throws Exception {
		PageFeedActivity a = openLyon();
		// The row shows only the host, but the click must open the full address in an ACTION_VIEW
		// intent.
		row(a, R.id.feedList, 1).findViewById(R.id.extraLayout).performClick();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/fete-musique-lyon", browser.getDataString());
	}

	@Test
	public void commentsShowUnderTheirStatusRefreshAndClose() throws Exception {
		PageCommentsActivity c = openComments();
		// Row 0 of the comments list is the status itself, and its comments follow. Three comments
		// therefore give four rows.
		assertTrue(texts(row(c, R.id.commentsList, 0)).startsWith("Spotted Lyon|" + date("2013-05-30T08:12:00+0000") + "|À la fille au bonnet rouge"));
		assertEquals("Julie Bernard|" + date("2013-05-30T09:01:00+0000") + "|C'était moi ! Bonne journée :)|", texts(row(c, R.id.commentsList, 1)));
		assertTrue(texts(row(c, R.id.commentsList, 3)).startsWith("Léa Moreau|"));

		shadowOf(c).clickMenuItem(-1);
		assertTrue(spinning(c.getWindow().getDecorView()));
		Phone.idleUntil(() -> !spinning(c.getWindow().getDecorView()), 10000);
		// The home (up) item must finish the comments screen.
		shadowOf(c).clickMenuItem(android.R.id.home);
		assertTrue(c.isFinishing());
	}

	@Test
	public void commentOfSixCharactersIsPostedAndListed() throws Exception {
		PageCommentsActivity c = openComments();
		EditText field = (EditText) c.findViewById(R.id.commentField);
		View send = c.findViewById(R.id.sendComment);
		// Send turns on only from six characters: "Merci" (5) leaves it off, and "Merci!" (6)
		// turns it on.
		field.setText("Merci");
		assertFalse(send.isEnabled());
		field.setText("Merci!");
		assertTrue(send.isEnabled());

		// A wait dialog shows while the comment is posted. Once it is posted, the list grows to 5
		// rows with the signed-in user's comment last, the field is cleared and the dialog is
		// dismissed.
		send.performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Phone.idleUntil(() -> count(c, R.id.commentsList) == 5, 10000);
		assertTrue(texts(row(c, R.id.commentsList, 4)).startsWith("Camille Martin|"));
		assertTrue(texts(row(c, R.id.commentsList, 4)).endsWith("|Merci!|"));
		// Reads the status's comments as Graph holds them, so the comment must have reached the
		// server and not only the list.
		JSONArray comments = Graph.commentsOf("200001_3030");
		assertEquals("Merci!", comments.getJSONObject(comments.length() - 1).getString("message"));
		assertEquals("", field.getText().toString());
		assertFalse(wait.isShowing());
	}

	/** Signs in with Spotted Lyon among my pages and opens it from the menu. */
	private static PageFeedActivity openLyon() throws Exception {
		// The page is given in Graph form ("id") and Backend keeps it in its own form. As the only
		// page, it is what the first menu row opens.
		Backend.setPages(ME, new JSONArray("[{id:'200001',name:'Spotted Lyon'}]"));
		PageFeedActivity a = signIn();
		((ListView) a.findViewById(R.id.menuList)).performItemClick(null, 0, 0);
		// 25 is the row count the first load of this feed gives. Waiting for it means the feed has
		// fully loaded.
		Phone.idleUntil(() -> count(a, R.id.feedList) == 25, 10000);
		return a;
	}

	/** Opens the comments of Spotted Lyon's newest status (3 comments) from its comment count. */
	private static PageCommentsActivity openComments() throws Exception {
		PageFeedActivity a = openLyon();
		row(a, R.id.feedList, 0).findViewById(R.id.comments).performClick();
		// Robolectric only records the started intent, so the comments activity is built from it
		// here.
		PageCommentsActivity c = start(PageCommentsActivity.class, shadowOf(a).getNextStartedActivity());
		Phone.idleUntil(() -> count(c, R.id.commentsList) == 4, 10000);
		return c;
	}

	private static int count(Activity a, int list) {
		ListView l = (ListView) a.findViewById(list);
		// Gives 0 while the list is missing or has no adapter yet, so idleUntil can poll before
		// the screen is ready.
		return l == null || l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	private static View row(Activity a, int list, int i) {
		ListView l = (ListView) a.findViewById(list);
		// Asks the adapter for a new view (convertView null), so positions that are not laid out
		// on screen can be read too.
		return l.getAdapter().getView(i, null, l);
	}

	/** The shown texts of a view, "|" after each, line breaks dropped. */
	private static String texts(View v) {
		String s = "";
		// A hidden view and its whole subtree add nothing, and neither does an empty TextView. For
		// example, a row with a visible "A", an empty label and a hidden "B" gives "A|".
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).length() > 0)
			s = ((TextView) v).getText().toString().replace("\n", "") + "|";
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static boolean spinning(View v) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (spinning(((ViewGroup) v).getChildAt(i)))
				return true;
		// isShown requires every ancestor to be visible, so a ProgressBar inside a hidden
		// container does not count.
		return v instanceof ProgressBar && v.isShown();
	}

	/** A Graph time as the app shows it, in the phone's time zone. */
	private static String date(String graphTime) throws Exception {
		// The Z pattern accepts "+0000". format uses the default time zone, matching the app's
		// display.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(graphTime));
	}
}

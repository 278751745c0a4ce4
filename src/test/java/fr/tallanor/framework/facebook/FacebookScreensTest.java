package fr.tallanor.framework.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;

import fr.tallanor.framework.facebook.factories.FacebookPageFactory;
import fr.tallanor.framework.facebook.fragments.PageAlbumGridFragment;
import fr.tallanor.framework.facebook.fragments.PageAlbumListFragment;
import fr.tallanor.framework.facebook.fragments.PageCommentsFragment;
import fr.tallanor.framework.facebook.fragments.PageEventListFragment;
import fr.tallanor.framework.facebook.fragments.PageFeedFragment;
import fr.tallanor.framework.facebook.fragments.PagePhotoGridFragment;
import fr.tallanor.framework.facebook.fragments.PagePhotoListFragment;
import fr.tallanor.framework.facebook.fragments.PagePhotosCommentsFragment;
import fr.tallanor.framework.facebook.models.Comment;
import fr.tallanor.framework.facebook.models.Event;
import fr.tallanor.framework.facebook.models.Photo;
import fr.tallanor.framework.facebook.models.Status;
import fr.tallanor.spotted.SpottedTestCase;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Graph;
import standin.Phone;

public class FacebookScreensTest extends SpottedTestCase {

	/** The library's caller: shows the screen named in the intent, the intent's extras as its arguments. */
	public static class Host extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, Photo.OnOpenPhotoCommentsListener {
		Fragment screen;
		final Set<String> going = new HashSet<String>();

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			FrameLayout frame = new FrameLayout(this);
			frame.setId(R.id.content_frame);
			setContentView(frame);
			Session.openActiveSession(this, true, null);
			show(Fragment.instantiate(this, getIntent().getStringExtra("screen"), getIntent().getExtras()));
		}

		void show(Fragment fragment) {
			screen = fragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			if (screen instanceof PagePhotoGridFragment)
				((PagePhotoGridFragment) screen).showPicture((Photo) item);
			else if (screen instanceof PagePhotoListFragment)
				((PagePhotoListFragment) screen).showPicture((Photo) item);
			else if (screen instanceof Events) {
				// A first tap joins the event, the next one withdraws.
				String event = ((Event) item).getId();
				boolean participate = !going.remove(event) && going.add(event);
				((Events) screen).onParticipateClick((Event) item, participate);
			}
		}

		@Override
		public void onOpenPhotoCommentsClick(Photo photo) {
			FacebookPageFactory.setCurrentPhoto(photo);
			show(new PagePhotosCommentsFragment());
		}
	}

	/** The caller's events screen: participation through the screen's own factory. */
	public static class Events extends PageEventListFragment implements Event.OnParticipateListener {
		@Override
		public void onParticipateClick(Event event, boolean participate) {
			pageFactory.participateEvent(event, participate);
		}
	}

	@Test
	public void albumsInAGridAndAList() throws Exception {
		Host grid = host(PageAlbumGridFragment.class, "");
		GridView albums = (GridView) filled(grid, R.id.albumGrid);
		assertEquals(3, albums.getNumColumns());
		assertEquals("Soir\u00e9es du jeudi|3 photos", texts(albums.getChildAt(0)));
		assertEquals("Campus de la Doua|2 photos", texts(albums.getChildAt(1)));
		ImageView cover = (ImageView) albums.getChildAt(1).findViewById(R.id.albumCoverPicture);
		Phone.idleUntil(() -> cover.getDrawable() != null, 5000);

		Host list = host(PageAlbumListFragment.class, "");
		assertEquals("Campus de la Doua|2 photos", texts(filled(list, R.id.albumList).getChildAt(1)));
		assertEquals("Il y a 2 albums", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photosInAGridAndAListOpenFullSizeAndClose() throws Exception {
		Host grid = host(PagePhotoGridFragment.class, "500101");
		ViewGroup photos = filled(grid, R.id.photoGrid);
		assertEquals(3, photos.getChildCount());
		opensAndClosesFullSize(grid, photos);

		Host list = host(PagePhotoListFragment.class, "500101");
		ViewGroup rows = filled(list, R.id.photoList);
		assertEquals("Le dancefloor|Commentaires(2)", texts(rows.getChildAt(0)));
		assertEquals("Les platines|Commentaires(0)", texts(rows.getChildAt(1)));
		opensAndClosesFullSize(list, rows);
	}

	@Test
	public void photoCommentsOpenFromTheListAndAPostedCommentIsListed() throws Exception {
		Host host = host(PagePhotoListFragment.class, "500101");
		filled(host, R.id.photoList).getChildAt(0).findViewById(R.id.commentButton).performClick();
		Phone.idleUntil(() -> host.findViewById(R.id.commentsList) != null
				&& ((ListView) host.findViewById(R.id.commentsList)).getCount() == 3, 10000);
		ListView comments = (ListView) host.findViewById(R.id.commentsList);
		assertEquals("Le dancefloor", texts(comments.getChildAt(0)));
		assertEquals("On remet \u00e7a jeudi ?", ((Comment) comments.getItemAtPosition(2)).message);

		TextView field = (TextView) host.findViewById(R.id.commentField);
		View send = host.findViewById(R.id.sendComment);
		field.setText("Super");
		assertFalse(send.isEnabled());
		field.setText("Superbe photo !");
		assertTrue(send.isEnabled());
		send.performClick();
		Phone.idleUntil(() -> comments.getCount() == 4, 10000);
		assertEquals("Superbe photo !", ((Comment) comments.getItemAtPosition(3)).message);
		assertEquals("Superbe photo !", Graph.commentsOf("400101").getJSONObject(2).getString("message"));
		assertEquals("", field.getText().toString());
	}

	@Test
	public void eventsAndParticipation() throws Exception {
		Host host = host(Events.class, "");
		ViewGroup events = filled(host, R.id.eventList);
		assertEquals("Il y a 2 events", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(events.getChildAt(0)),
				texts(events.getChildAt(0)).matches("Soir\u00e9e Spotted au Ninkasi\\|\\d\\d/06/2013 \\d\\d:00 - \\d\\d/06/2013 \\d\\d:00\\|Ninkasi Gerland, Lyon"));
		ImageView picture = (ImageView) events.getChildAt(0).findViewById(R.id.eventPicture);
		Phone.idleUntil(() -> picture.getDrawable() != null, 5000);

		click(events, 0);
		Phone.idleUntil(() -> "Vous participez \u00e0 Soir\u00e9e Spotted au Ninkasi".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(Graph.isAttending("600101"));
		click(events, 0);
		Phone.idleUntil(() -> "Vous ne participez plus \u00e0 Soir\u00e9e Spotted au Ninkasi".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertFalse(Graph.isAttending("600101"));
	}

	@Test
	public void screensLeftAtOnceLoadNothingAndLeaveNoTimer() throws Exception {
		String from = "\"from\":{\"id\":\"200001\",\"name\":\"Spotted Lyon\"}";
		FacebookPageFactory.setCurrentPhoto(new Photo(new JSONObject("{\"id\":\"400101\",\"name\":\"Le dancefloor\"," + from + "}")));
		FacebookPageFactory.setCurrentStatus(new Status(new JSONObject("{\"id\":\"200001_300001\",\"message\":\"Bonjour\","
				+ "\"created_time\":\"2013-05-30T08:12:00+0000\"," + from + "}")));
		Set<Thread> timers = timers();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			for (Class<? extends Fragment> screen : Arrays.asList(PageAlbumGridFragment.class, PageAlbumListFragment.class, Events.class,
					PagePhotoGridFragment.class, PagePhotoListFragment.class, PagePhotosCommentsFragment.class, PageFeedFragment.class,
					PageCommentsFragment.class))
				Robolectric.buildActivity(Host.class, intent(screen, "500101")).setup().pause().stop().destroy();
			Thread.sleep(700);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		Set<Thread> left = timers();
		left.removeAll(timers);
		assertEquals("[][]", crashes.toString() + left);
	}

	@Test
	public void eachFeedPageIsCachedUnderItsOwnKey() throws Exception {
		host(PageAlbumListFragment.class, ""); // signed in, with the Facebook cache
		List<String> got = new CopyOnWriteArrayList<String>();
		FacebookPageFactory feed = new FacebookPageFactory(200001L);
		feed.setGetPageFeedListener(new FacebookPageFactory.GetPageFeedListener() {
			public void onPageFeedReceived(ArrayList<Status> statuses, boolean fromCache) {
				got.add(statuses.size() + (fromCache ? " cached" : ""));
			}

			public void onPageFeedReceptionFailed(int errno, String errorDescription) {
				got.add("failed");
			}
		});
		for (int offset : new int[] { 0, 25, 0 }) {
			int before = got.size();
			feed.getPageFeed(offset, 25);
			Phone.idleUntil(() -> got.size() > before && !got.get(got.size() - 1).endsWith("cached"), 10000);
		}
		assertEquals("[25, 5, 25 cached, 25]", got.toString());
	}

	/** Taps the second photo: its full-size picture shows over the screen until the close button. */
	private static void opensAndClosesFullSize(Host host, ViewGroup photos) {
		click(photos, 1);
		View overlay = host.findViewById(R.id.expandedPictureLayout);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		ImageViewTouch picture = (ImageViewTouch) host.findViewById(R.id.expandedImage);
		Phone.idleUntil(() -> picture.getDrawable() != null, 5000);
		host.findViewById(R.id.closeExpandedPictureButton).performClick();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	private static void click(ViewGroup list, int position) {
		((AdapterView<?>) list).performItemClick(list.getChildAt(position), position, position);
	}

	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			texts += texts.isEmpty() || text.isEmpty() ? text : "|" + text;
		}
		return texts;
	}

	private static Host host(Class<? extends Fragment> screen, String albumId) throws ReflectiveOperationException {
		return Robolectric.buildActivity(Host.class, intent(screen, albumId)).setup().get();
	}

	private static Intent intent(Class<? extends Fragment> screen, String albumId) throws ReflectiveOperationException {
		Phone.signIn(RuntimeEnvironment.getApplication());
		return new Intent(RuntimeEnvironment.getApplication(), Host.class).putExtra("screen", screen.getName())
				.putExtra("pageId", 200001L).putExtra("albumId", albumId);
	}

	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-") && thread.isAlive())
				timers.add(thread);
		return timers;
	}

	private static ViewGroup filled(Host host, int id) {
		Phone.idleUntil(() -> host.findViewById(id) != null && ((ViewGroup) host.findViewById(id)).getChildCount() > 0, 10000);
		return (ViewGroup) host.findViewById(id);
	}
}

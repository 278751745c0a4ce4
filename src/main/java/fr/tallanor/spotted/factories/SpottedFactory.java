/*
 * Talks to the backend for the signed-in user's followed pages and keeps a local copy of them as a
 * JSON array in "pages.json". Login stores the user's id and name in Preferences, then caches the
 * pages the server returns; refresh, add and remove all build their URL from that stored id, so
 * login has to succeed before they work. Every network call is asynchronous and reports through
 * one of the listener interfaces, and add and remove only touch the cache and the push
 * subscriptions after the server answers with status 200.
 */
package fr.tallanor.spotted.factories;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.facebook.models.Page;
import fr.tallanor.framework.facebook.models.User;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.push.PushDaemon;
import fr.tallanor.spotted.R;
import fr.tallanor.spotted.SpottedApplication;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpottedFactory {
	
	static final String BASE_URL = "https://app-backend.example/api/v1";
	
	public static interface OnUserLoginListener {
		public void onUserLoggedIn(User user, ArrayList<Page> myPages);
		public void onUserFailedToLogin();
	}
	
	public static interface OnPageRefreshListener {
		public void onPagesRefreshed(ArrayList<Page> myPages);
		public void onPagesFailedToRefresh();
	}
	
	public static interface OnPageAddedListener {
		public void onPageAdded();
		public void onPageFailedToAdd();
	}
	
	public static interface OnPageRemovedListener {
		public void onPageRemoved();
		public void onPageFailedToRemove();
	}
	
	/**
	 * Posts the user's fields; on a success answer the user id and "first last" name are saved,
	 * the push event "user" plus the id is subscribed (id 42 gives "user42"), and each returned
	 * page is cached and subscribed as "page" plus its id.
	 */
	public static void login(Context context, User user, final OnUserLoginListener listener) {
		Log.d("SpottedFactory", "user : "+user.toJSON().toString());
		
		ISUHttpRequest request = new ISUHttpRequest(BASE_URL+"/user");
		request.setMethod(ISUHttpRequest.Method.POST);
		request.addPostParams(user.toHashMap());
		
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestFailed(String error) {
				Log.d("SpottedFactory", "fail : "+error);
				listener.onUserFailedToLogin();
			}
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				Log.d("SpottedFactory", "request response :"+request.getResult());
				try {
					JSONObject json = new JSONObject(request.getResult());
					// A missing "success" key makes getBoolean throw, which lands in the catch
					// below and reports a failed login.
					boolean success = json.getBoolean("success");
					if (success) {
						JSONObject jsonUser = json.getJSONObject("user");
						User user = new User(jsonUser);
						Preferences.getInstance().setFacebookId(user.getId());
						Preferences.getInstance().setFacebookName(user.getFirstName()+" "+user.getLastName());
						/** Push **/
						PushDaemon.getInstance().subscribeEvent("user"+user.getId(), null);
						/** Push **/
						JSONArray jsonPages = jsonUser.optJSONArray("pages");
						ArrayList<Page> pages = new ArrayList<Page>();
						// With no "pages" array in the answer, pages.json is left as it was and
						// the listener gets an empty list.
						if (jsonPages != null) {
							ISUTools.saveData(SpottedApplication.getContext(), "pages.json",jsonPages.toString());
							for (int i = 0; i < jsonPages.length(); i++) {
								Page page = new Page(jsonPages.getJSONObject(i));
								pages.add(page);
								/** Push **/
								PushDaemon.getInstance().subscribeEvent("page"+page.getId(), null);
								/** Push **/
							}
						}
						
						listener.onUserLoggedIn(user, pages);
					} else {
						listener.onUserFailedToLogin();
					}
				} catch (JSONException e) {
					listener.onUserFailedToLogin();
					e.printStackTrace();
				}
			}
		});
		
		request.execute();
	}
	
	/**
	 * Rebuilds the list from the cached file only, with no network call; if the text does not
	 * parse, the exception is caught and an empty list, or the pages read before the bad entry, is
	 * returned.
	 */
	public static ArrayList<Page> getMyPages(Context context) {
		ArrayList<Page> pages = new ArrayList<Page>();
		try {
			JSONArray jsonArray = new JSONArray(ISUTools.loadData(context, "pages.json"));
			for (int i = 0; i < jsonArray.length(); i++) {
				pages.add(new Page(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pages;
	}
	
	/**
	 * Scans every page and keeps the last one whose id equals pageId, returning null when none
	 * matches.
	 */
	public static Page getPage(Context context, String pageId) {
		Page page = null;
		ArrayList<Page> pages = getMyPages(context);
		for (Page _page : pages) {
			if (_page.getId().compareTo(pageId) == 0)
				page = _page;
		}
		
		return page;
	}
	
	/**
	 * Replaces the whole cache with the server's list; a status other than 200, a false "success",
	 * unparsable JSON or a failed file write each end in onPagesFailedToRefresh.
	 */
	public static void refreshMyPages(final OnPageRefreshListener listener) {
		String fbId = Preferences.getInstance().getFacebookId();
		ISUHttpRequest request = new ISUHttpRequest(BASE_URL+"/user/"+fbId+"/pages");
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				if (request.getStatusCode() == 200) {
					try {
						JSONObject json = new JSONObject(request.getResult());
						boolean success = json.getBoolean("success");
						if (success) {
							JSONArray jsonPages = json.getJSONArray("pages");
							// The listener is only told of new pages once they are stored, so
							// getMyPages and isMyPage agree with what it receives.
							if (ISUTools.saveData(SpottedApplication.getContext(), "pages.json", jsonPages.toString())) {
								ArrayList<Page> pages = new ArrayList<Page>();
								for (int i = 0; i < jsonPages.length(); i++) {
									pages.add(new Page(jsonPages.getJSONObject(i)));
								}
								listener.onPagesRefreshed(pages);
							} else {
								listener.onPagesFailedToRefresh();
							}
						} else {
							listener.onPagesFailedToRefresh();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onPagesFailedToRefresh();
					}
				} else {
					listener.onPagesFailedToRefresh();
				}
			}
			@Override
			public void onISUHttpRequestFailed(String error) {
				listener.onPagesFailedToRefresh();
			}
		});
		
		request.execute();
	}
	
	/**
	 * Compares ids against the cached list only; a null page is never counted as one of the user's
	 * pages.
	 */
	public static boolean isMyPage(Page page) {
		ArrayList<Page> pages = SpottedFactory.getMyPages(SpottedApplication.getContext());
		boolean isMyPage = false;
		
		if (page != null) {
			for (Page _page : pages) {
				if (page.getId().compareTo(_page.getId()) == 0) {
					isMyPage = true;
					break;
				}
				
			}
		}
		
		return isMyPage;
	}
	
	/**
	 * Posts the page for the stored user id; only after a 200 answer with "success" true is the
	 * page appended to pages.json, subscribed for push as "page" plus its id and recorded as an
	 * "add_page" analytics event.
	 */
	public static void addPage(final SlidingFragmentActivity slidingActivity, final Page page, final OnPageAddedListener listener) {
		ISUHttpRequest request = new ISUHttpRequest(BASE_URL+"/user/"+Preferences.getInstance().getFacebookId()+"/pages");
		// Connect timeout in milliseconds.
		request.setConnectTimeout(4000);
		request.setMethod(ISUHttpRequest.Method.POST);
		request.addPostParams(page.toHashMap());
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestFailed(String error) {
				Toast.makeText(slidingActivity, slidingActivity.getText(R.string.add_page_failed), Toast.LENGTH_SHORT).show();
				listener.onPageFailedToAdd();
			}
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				try {
					// A page the backend did not take is not kept here either.
					if (request.getStatusCode() != 200 || !new JSONObject(request.getResult()).optBoolean("success")) {
						// Reusing the failure callback shows the "add page failed" toast as well
						// as telling the listener; a body that is not JSON instead throws and
						// reaches the catch, which fails with no toast.
						onISUHttpRequestFailed(request.getResult());
						return;
					}
					JSONArray pages = new JSONArray(ISUTools.loadData(slidingActivity, "pages.json"));
					pages.put(page.toJSON());
					/** Push **/
					PushDaemon.getInstance().subscribeEvent("page"+page.getId(), null);
					/** Push **/
					HashMap<String, String> segmentation = new HashMap<String, String>();
					segmentation.put("Name", page.getName());
					segmentation.put("Facebook ID", page.getId());
					ISUCountlyUtility.getInstance().recordEvent("add_page", segmentation, 1);
					
					// The file is written only after the push subscription and analytics event, so
					// a parse failure above leaves the cache untouched.
					ISUTools.saveData(slidingActivity, "pages.json", pages.toString());
					listener.onPageAdded();
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onPageFailedToAdd();
				}
			}
		});
		
		request.execute();
	}
	
	/**
	 * Sends DELETE for this page; on status 200 the cache is rewritten without it, its push event
	 * is dropped and a "remove_page" event is recorded.
	 */
	public static void removePage(final SlidingFragmentActivity slidingActivity, final Page page, final OnPageRemovedListener listener) {
		ISUHttpRequest request = new ISUHttpRequest(BASE_URL+"/user/"+Preferences.getInstance().getFacebookId()+"/pages/"+page.getId());
		request.setConnectTimeout(4000);
		request.setMethod(ISUHttpRequest.Method.DELETE);
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			@Override
			public void onISUHttpRequestFailed(String error) {
				Toast.makeText(slidingActivity, slidingActivity.getText(R.string.remove_page_failed), Toast.LENGTH_SHORT).show();
				listener.onPageFailedToRemove();
			}
			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				try {
					// A page the backend kept stays here too.
					if (request.getStatusCode() != 200) {
						onISUHttpRequestFailed(request.getResult());
						return;
					}
					boolean found = false;
					JSONArray pages = new JSONArray(ISUTools.loadData(slidingActivity, "pages.json"));
					JSONArray pagesModified = new JSONArray();
					// Copies every cached entry except those whose id matches, so duplicates of
					// the same page are all removed.
					for(int i = 0; i < pages.length(); i++) {
						Page currentPage = new Page(pages.getJSONObject(i));
						if (currentPage.getId().compareTo(page.getId()) == 0)
							found = true;
						else
							pagesModified.put(pages.getJSONObject(i));
					}
					// Without a match the cache is not rewritten and nothing is unsubscribed, yet
					// the listener below still hears onPageRemoved.
					if (found) {
						/** Push **/
						PushDaemon.getInstance().unsubscribeEvent("page"+page.getId(), null);
						/** Push **/
						HashMap<String, String> segmentation = new HashMap<String, String>();
						segmentation.put("Name", page.getName());
						segmentation.put("Facebook ID", page.getId());
						ISUCountlyUtility.getInstance().recordEvent("remove_page", segmentation, 1);
						
						ISUTools.saveData(slidingActivity, "pages.json", pagesModified.toString());
					}
					listener.onPageRemoved();
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onPageFailedToRemove();
				}
			}
		});
		
		request.execute();
	}
	
}

/*
 * Builds and wires the app's sliding menu on a SlidingFragmentActivity. createMenu sizes the menu,
 * fills its ListView with the saved pages followed by the notification and about entries, and
 * installs the item-click and search handlers. A click swaps the content frame for the matching
 * fragment and toggles the menu. A search sends the typed text to FacebookFactory.searchPage and,
 * when results arrive, replaces the list adapter with one in search mode. The static
 * progressDialog is shown before each search request and dismissed in that request's callback.
 */
package fr.tallanor.spotted.factories;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.facebook.models.Page;
import fr.tallanor.spotted.PageFeedActivity;
import fr.tallanor.spotted.R;
import fr.tallanor.spotted.SpottedApplication;
import fr.tallanor.spotted.adapters.MenuAdapter;
import fr.tallanor.spotted.fragments.AboutFragment;
import fr.tallanor.spotted.fragments.PageFragment;
import fr.tallanor.spotted.fragments.SettingsFragment;
import fr.tallanor.spotted.models.MenuItem;
import fr.tallanor.spotted.models.MenuItem.MenuItemAction;
import fr.tallanor.spotted.models.MenuItem.MenuType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFactory {
	
	public MenuFactory() {
		
	}

	/**
	 * Shared between onEditorAction, which shows it, and the search callback, which dismisses it.
	 * A second search started before the first returns replaces this reference.
	 */
	static ProgressDialog progressDialog;
	
	/**
	 * The activity's layout must hold menuList and searchBox. The activity must also be a
	 * PageFeedActivity, because the search handler receives it through a cast.
	 */
	public static void createMenu(final SlidingFragmentActivity activity) {
		// Opening float
		MenuFactory.resetMenuAperture(activity, MenuType.TYPE_NORMAL);

		
		activity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Avoiding fading
		activity.getSlidingMenu().setFadeEnabled(false);
		
		// Adding section
	    final ListView menuList = (ListView) activity.findViewById(R.id.menuList);
	    final EditText searchField = (EditText) activity.findViewById(R.id.searchBox);
		menuList.setAdapter(new MenuAdapter(activity, MenuFactory.getMenuItems(activity), MenuType.TYPE_NORMAL));
		menuList.setDivider(null);

		
		MenuFactory.handleMenuClickListener(activity, menuList);
		MenuFactory.handleSearch((PageFeedActivity)activity, searchField);
	}
	
	public static void resetMenuAperture(SlidingFragmentActivity activity, MenuType type) {
		
		// The menu opens to 80% of the display width; for example, 864 pixels on a screen 1080
		// pixels wide.
		float apertureCoef = 0.8f;

		Display display = activity.getWindowManager().getDefaultDisplay();
		
		int width = display.getWidth();
		activity.getSlidingMenu().setBehindWidth((int)(width * apertureCoef));
	
	}
	
	public static ArrayList<MenuItem> getMenuItems(Context context) {
		// Page entries come first, then the settings entries. The notification item opens the
		// Paramètres header, and the about item follows under that header without one of its own.
		ArrayList<MenuItem> items = MenuFactory.getPageItems();
		HashMap<String,Object> menuHash = new HashMap<String,Object>();
		
		// Adding notification 
		menuHash.put("hasHeaderSection", true);
		menuHash.put("sectionName", "Paramètres");
		menuHash.put("title", context.getText(R.string.notifications));
		menuHash.put("imageDrawable", context.getResources().getDrawable(R.drawable.btn_notif));
		menuHash.put("action", MenuItemAction.ACTION_OPEN_NOTIFICATIONS_SETTINGS);
		items.add(new MenuItem(menuHash));
		// Cleared so that the notification entry's sectionName does not carry over into the about
		// entry's map.
		menuHash.clear();
		

		// Adding about 
		menuHash.put("hasHeaderSection", false);
		menuHash.put("title", context.getText(R.string.about));
		menuHash.put("imageDrawable", context.getResources().getDrawable(R.drawable.btn_notif));
		menuHash.put("action", MenuItemAction.ACTION_OPEN_ABOUT);
		items.add(new MenuItem(menuHash));
		

		return items;
	}
	
	/**
	 * Each object in the Graph search data array becomes an ACTION_OPEN_PAGE item. Only index 0
	 * has its header flag set, which matches the header MenuAdapter's search view draws at
	 * position 0.
	 */
	public static ArrayList<MenuItem> getMenuItemsFromSearch(SlidingFragmentActivity activity, JSONArray jsonResults) {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		HashMap<String,Object> menuHash = new HashMap<String,Object>();
		
			// Adding section		
			for (int i=0; i<jsonResults.length(); i++) {
				menuHash.put("hasHeaderSection", (i==0));
				menuHash.put("sectionName", activity.getText(R.string.search_results));
			
				try {
					menuHash.put("title", jsonResults.getJSONObject(i).getString("name"));
					menuHash.put("pageId", jsonResults.getJSONObject(i).getString("id"));
					// The Page is built from the whole result object. MenuAdapter later reads the
					// likes and talking-about counts from it.
					menuHash.put("page", new Page(jsonResults.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				menuHash.put("action", MenuItemAction.ACTION_OPEN_PAGE);
				items.add(new MenuItem(menuHash));
				menuHash.clear();
			}
		
		return items;
	}
	
	public static ArrayList<MenuItem> getPageItems() {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		ArrayList<Page> pages = SpottedFactory.getMyPages(SpottedApplication.getContext());
		
		HashMap<String,Object> menuHash = new HashMap<String,Object>();
		

		
		// Adding section
		menuHash.put("hasHeaderSection", true);
		// The header keys are put once before the loop, and the map is cleared after each item, so
		// only the first page carries the header. With pages A and B, A gets hasHeaderSection and
		// the section name, and B gets neither.
		menuHash.put("sectionName", "Mes pages spotted");
		for (int i=0; i<pages.size(); i++) {
			menuHash.put("title", pages.get(i).getName());
			menuHash.put("pageId", pages.get(i).getId());
			menuHash.put("page", pages.get(i));
			menuHash.put("action", MenuItemAction.ACTION_OPEN_PAGE);
			items.add(new MenuItem(menuHash));
			menuHash.clear();
		}
		
		// With no saved pages the map still holds only the header keys. This adds a titleless
		// placeholder at position 0, which MenuAdapter draws as the no-pages message.
		if (pages.size() == 0) {
			items.add(new MenuItem(menuHash));
		}
		
		return items;
	}
	
	/**
	 * Called again after each search. Because it takes each item from adapter.getItemAtPosition,
	 * the same handler serves both the normal list and the search list.
	 */
	public static void handleMenuClickListener(final SlidingFragmentActivity activity, final ListView menuList) {
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				  MenuItem item = (MenuItem) adapter.getItemAtPosition(position);
				  
				  Log.d("MenuFactory", "Item : " + item.getTitle());
				  
				  EditText et = (EditText) activity.findViewById(R.id.searchBox);
				  
				  // Hides the keyboard opened from the search box before acting, since a click may
				  // come right after typing a search.
				  InputMethodManager imm = (InputMethodManager)activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				  
			        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

			        
				  if (item.getAction() == MenuItemAction.ACTION_OPEN_PAGE) {
					  PageFragment pageFragment = new PageFragment();
					  Bundle args = new Bundle();
					  args.putString("title", item.getTitle());
					  // The fragment receives the id as a long, while the preferences and the
					  // analytics event below use the string form.
					  args.putLong("pageId", Long.parseLong(item.getPageId()));
					  
					  // The current page is set before the transaction is committed, so it is
					  // already in place when the new fragment starts.
					  SpottedApplication.setCurrentPage(item.getPage());
					  pageFragment.setArguments(args);
					  activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, pageFragment).commit();
					  Preferences.getInstance().setLastPageId(item.getPageId());
					  
					// Record spotted page opening
					  HashMap<String, String> segmentation = new HashMap<String, String>();
					  segmentation.put("Name", item.getTitle());
					  segmentation.put("Facebook ID", item.getPageId());
					  ISUCountlyUtility.getInstance().recordEvent("spotted_page_init", segmentation, 1);
					  
				  } else if (item.getAction() == MenuItemAction.ACTION_OPEN_NOTIFICATIONS_SETTINGS) {
					  activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
				  } else if (item.getAction() == MenuItemAction.ACTION_OPEN_ABOUT) {
					  activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new AboutFragment()).commit();
				  }				  
				  
				  // Toggles the sliding menu after every click, whichever branch ran, including
				  // when the action matches none of them.
				  activity.toggle();
			  }
		});
	}
	
	public static void handleSearch(final PageFeedActivity activity, final EditText editText) {
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a request. For any other action the
                // method returns false, leaving the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	Request.Callback callback = new Request.Callback() {
            			public void onCompleted(Response response) {
            				// Dismissed first, so the dialog closes even if parsing the results
            				// fails. A failed search brings no results and leaves the menu as it is.
            				progressDialog.dismiss();
            				if (response.getGraphObject() == null)
            					return;
            				JSONObject json = response.getGraphObject().getInnerJSONObject();
            				Log.d("MenuFactory", "results :" + json);
            				
            				try {
            					JSONArray jsonResults = json.getJSONArray("data");
	            				Log.d("MenuFactory", "La recherche a donné " + jsonResults.length() + " résultats");
	            				activity.getSlidingMenu().setOnCloseListener(null);
	            				final ListView menuList = (ListView) activity.findViewById(R.id.menuList);
	            				MenuAdapter menuAdapter = new MenuAdapter(activity, MenuFactory.getMenuItemsFromSearch(activity, jsonResults), MenuType.TYPE_SEARCH);
	           				 
	            				// The footer view is shown only when the search returned no
	            				// results.
	            				if (jsonResults.length() == 0) {
	            					activity.getMenuFooterView().setVisibility(View.VISIBLE);
	            				} else {
	            					activity.getMenuFooterView().setVisibility(View.GONE);
	            				}
	            				
	           				
	            			    menuList.setAdapter(menuAdapter);
	            				// The click listener is set again on the list so that clicks on
	            				// search results reach the same page-opening logic.
	            				MenuFactory.handleMenuClickListener(activity, menuList);
	            				MenuFactory.resetMenuAperture(activity, MenuType.TYPE_SEARCH);
	            				
	            			     InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	            			
	                                //Hide the keyboard after search
	                             imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}

            			}
            		};
            		
					// The dialog is shown before the request starts, so it already exists when the
					// callback dismisses it.
					progressDialog = ProgressDialog.show(activity, activity.getText(R.string.wait_title), activity.getText(R.string.wait_message));
                	// The raw typed text is sent as is; FacebookFactory.searchPage adds the
                	// Spotted prefix when needed.
                	FacebookFactory.searchPage(v.getText().toString(), callback);

                    // Marks the search action as consumed, so the editor does not handle it
                    // further.
                    handled = true;
                }
                return handled;
            }
        });
	}

	
}

/*
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.app.SlidingFragmentActivity (not served by
 * any registry): a SherlockFragmentActivity whose window content is a SlidingMenu. setContentView puts the
 * activity's content into the SlidingMenu's content ("above") view, setBehindContentView puts the menu into
 * its "behind" view; both views stay in the window, so findViewById finds views in either. Menu hidden at start.
 */
package com.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		setContentView(view);
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
		attachSlidingMenu();
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	/**
	 * Makes the SlidingMenu the window's content, once.
	 */
	private void attachSlidingMenu() {
		SlidingMenu menu = getSlidingMenu();
		if (menu.getParent() == null) {
			super.setContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}

/*
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (not served by any registry).
 * A FrameLayout holding two frames: the menu ("behind" view, at the left, setBehindWidth pixels wide)
 * under the content ("above" view). The menu starts hidden (GONE). showMenu() makes it VISIBLE and shifts
 * the content right by the menu width; showContent() hides it again, puts the content back and calls the
 * OnCloseListener. No swipe gestures, fading or animation: the touch mode and the fade flag are only stored.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/**
	 * Called each time the menu closes (showContent or toggle while the menu is showing).
	 */
	public interface OnCloseListener {
		public void onClose();
	}

	private final FrameLayout behindFrame;
	private final FrameLayout aboveFrame;

	private boolean menuShowing = false;
	// 0 until setBehindWidth: the menu then takes the whole width.
	private int behindWidth = 0;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean fadeEnabled = true;
	private OnCloseListener onCloseListener;

	public SlidingMenu(Context context) {
		super(context);
		behindFrame = new FrameLayout(context);
		behindFrame.setVisibility(View.GONE);
		addView(behindFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		aboveFrame = new FrameLayout(context);
		addView(aboveFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Replaces the content ("above") view. Without layout params of its own the view fills the frame.
	 */
	public void setContent(View view) {
		aboveFrame.removeAllViews();
		aboveFrame.addView(view);
	}

	/**
	 * Replaces the menu ("behind") view.
	 */
	public void setMenu(View view) {
		behindFrame.removeAllViews();
		behindFrame.addView(view);
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		LayoutParams params = (LayoutParams) behindFrame.getLayoutParams();
		params.width = width > 0 ? width : LayoutParams.MATCH_PARENT;
		behindFrame.setLayoutParams(params);
		if (menuShowing) {
			aboveFrame.setTranslationX(getMenuOffset());
		}
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		behindFrame.setVisibility(View.VISIBLE);
		aboveFrame.setTranslationX(getMenuOffset());
	}

	public void showContent() {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		behindFrame.setVisibility(View.GONE);
		aboveFrame.setTranslationX(0);
		if (onCloseListener != null) {
			onCloseListener.onClose();
		}
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int getMenuOffset() {
		return behindWidth > 0 ? behindWidth : getWidth();
	}
}

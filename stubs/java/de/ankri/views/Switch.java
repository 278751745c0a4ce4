/*
 * Stand-in for the backport Switch widget de.ankri.views.Switch (not served by any registry): the
 * platform android.widget.Switch under the name the layouts and code use.
 */
package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Finds the action bar view (R.id.actionbar) in an activity and configures it: setActionBar adds
 * the default buttons, setTitle sets or clears the title text, and setDefaultActionBar puts the
 * default warning title in the centre text. The US and Mexico activities each get their own
 * overloads, which differ only in the menu action class that builds the "more" button. Call these
 * only after the activity's layout with the action bar is set, or the lookup finds no view.
 */
package com.sollanix.phonetaxi.util;

import android.app.Activity;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.sollanix.phonetaxi.MainMexicoActivity;
import com.sollanix.phonetaxi.MainUSActivity;
import com.sollanix.phonetaxi.R;

public class ActionBarUtil {
	public static void setActionBar(MainUSActivity activity, int titleid) {
		ActionBar actionBar = (ActionBar) activity
				.findViewById(R.id.actionbar);
		setDefaultButtons(activity, actionBar);
	}
	
	public static void setActionBar(MainMexicoActivity activity, int titleid) {
		ActionBar actionBar = (ActionBar) activity
				.findViewById(R.id.actionbar);
		setDefaultButtons(activity, actionBar);
	}

	public static void setTitle(MainUSActivity activity, int titleid) {
		ActionBar actionBar = (ActionBar) activity
				.findViewById(R.id.actionbar);
		// A title id of 0 means "no title" and clears the text, since Android never assigns 0 as a
		// resource id.
		if (titleid == 0) {
			actionBar.setTitle("");
		} else
			actionBar.setTitle(titleid);
	}

	public static void setDefaultActionBar(Activity activity) {
		ActionBar actionBar = (ActionBar) activity.findViewById(R.id.actionbar);
		actionBar.setCenterText(R.string.defaultWarningTitle);
	}

	public static void setDefaultButtons(final MainUSActivity activity,
			ActionBar actionBar) {
		actionBar.setOnTitleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// The "more" button is a menu action bound to this activity, so pressing it goes to the US
		// activity's menu.
		ActionBar.Action moreAction = new ActionBar.ShowMenuAction(activity,
				R.drawable.icon_more, 0);
		actionBar.addAction(moreAction);
	}
	
	public static void setDefaultButtons(final MainMexicoActivity activity,
			ActionBar actionBar) {
		actionBar.setOnTitleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Same as the US version, but the button is built by the Mexico menu action class.
		ActionBar.Action moreAction = new ActionBar.ShowMenu_mexicoAction(activity,
				R.drawable.icon_more, 0);
		actionBar.addAction(moreAction);
	}
}

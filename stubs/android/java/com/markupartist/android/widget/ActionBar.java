/*
 * Stand-in for the markupartist ActionBar widget (com.markupartist.android.widget.ActionBar),
 * which no reachable registry serves. Written from this app's callers: a horizontal bar, placed
 * by layouts as @id/actionbar, with a title, a centre text and a row of action buttons, all built
 * in code.
 */
package com.markupartist.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {
	private final TextView mTitle;
	private final TextView mCenterText;
	private final LinearLayout mActions;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mTitle = new TextView(context);
		addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mCenterText = new TextView(context);
		mCenterText.setGravity(Gravity.CENTER);
		addView(mCenterText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mActions = new LinearLayout(context);
		mActions.setOrientation(HORIZONTAL);
		addView(mActions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setTitle(int resid) {
		mTitle.setText(resid);
	}

	public void setCenterText(int resid) {
		mCenterText.setText(resid);
	}

	public void setOnTitleClickListener(OnClickListener listener) {
		mTitle.setOnClickListener(listener);
	}

	/** Adds a button at the end of the bar showing the action's drawable. */
	public void addAction(final Action action) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				action.performAction(view);
			}
		});
		mActions.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public interface Action {
		/** The drawable resource the button shows. */
		int getDrawable();

		void performAction(View view);
	}

	/**
	 * Opens the given activity's options menu. The callers pass 0 as the third argument; it is
	 * kept for their call form and not used.
	 */
	public static class ShowMenuAction implements Action {
		private final Activity mActivity;
		private final int mDrawable;

		public ShowMenuAction(Activity activity, int drawable, int unused) {
			mActivity = activity;
			mDrawable = drawable;
		}

		@Override
		public int getDrawable() {
			return mDrawable;
		}

		@Override
		public void performAction(View view) {
			mActivity.openOptionsMenu();
		}
	}

	/** The Mexico screens' menu action; it behaves as ShowMenuAction. */
	public static class ShowMenu_mexicoAction extends ShowMenuAction {
		public ShowMenu_mexicoAction(Activity activity, int drawable, int unused) {
			super(activity, drawable, unused);
		}
	}
}

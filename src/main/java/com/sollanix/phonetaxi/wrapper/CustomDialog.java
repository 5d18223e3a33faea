/*
 * Shows a modal dialog that holds a caller's view, with a title and one or two buttons whose texts
 * default to string resources. The setters return this so options can be chained before show() or
 * onlyshowPositiveButton() builds the dialog from the current fields. Clicks reach a
 * DialogOperation: the positive button calls yes(), and the dismiss listener calls no(). So every
 * dismissal also calls no(), whether it comes from the negative button, from closeDialog() or from
 * the auto-close after yes().
 */
package com.sollanix.phonetaxi.wrapper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.sollanix.phonetaxi.R;

public class CustomDialog {

	private static final String TAG = "CustomDialog";
	private String title;
	private Context context;
	private View mainContentView;
	private DialogOperation dialogOperation;
	private String fstBtnStr;
	private String sndBtnStr;
	private AlertDialog alertDialog;
	/**
	 * When false, the positive button leaves the dialog open after yes(), and the caller must
	 * close it with closeDialog().
	 */
	private boolean isAutoClose = true;

	private int titleId = R.string.customdialogtitle;
	private int fstBtnId = R.string.savebutton;
	private int sndBtnId = R.string.cancelbutton;
	
	public CustomDialog(Context ctx, View mainContentView, DialogOperation operation) {
		dialogOperation = operation;
		this.mainContentView = mainContentView;
		this.context = ctx;
	}
	

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);


		// A missing text is resolved once and stored in its field. After the first show, a later
		// id setter has no effect unless the matching string is set back to null.
		if (title == null) {
			title = context.getResources().getString(titleId);
		}

		if (fstBtnStr == null) {
			fstBtnStr = context.getResources().getString(fstBtnId);
		}

		if (sndBtnStr == null) {
			sndBtnStr = context.getResources().getString(sndBtnId);
		}

		builder.setTitle(title)
				.setView(mainContentView)
				.setPositiveButton(fstBtnStr,
						new DialogInterface.OnClickListener() {
							// Replaced in onShow below, so it never runs once the dialog is shown.
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d(TAG, "yes clicked");

							}
						})

				.setNegativeButton(sndBtnStr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d(TAG, "no clicked");
								// This dismissal reaches onDismiss, which reports no().
								dialog.dismiss();
							}
						});

		alertDialog = builder.create();
		// The back key cannot close the dialog, so it ends only through its buttons or
		// closeDialog().
		alertDialog.setCancelable(false);

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns the button only after the dialog is shown, so it is fetched
				// here. Setting the view's own listener replaces the default one that always
				// dismisses, which leaves the decision to isAutoClose.
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						if(dialogOperation!=null){
							dialogOperation.yes();
						}
						
						if (isAutoClose) {
							alertDialog.dismiss();
						}

					}
				});

			}
		});

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG, "onDismiss");
				if (dialogOperation != null) {

					// no() is called whatever isAutoClose holds; the flag is only printed.
					System.out.println("isAutoClose=" + isAutoClose);
				
						dialogOperation.no();
				

				}

			}
		});

		alertDialog.show();

	}

	/**
	 * Same as show() but with no negative button, so the dialog ends only by auto-close after
	 * yes() or by closeDialog().
	 */
	public void onlyshowPositiveButton() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);


		if (title == null) {
			title = context.getResources().getString(titleId);
		}

		if (fstBtnStr == null) {
			fstBtnStr = context.getResources().getString(fstBtnId);
		}

		if (sndBtnStr == null) {
			sndBtnStr = context.getResources().getString(sndBtnId);
		}

		builder.setTitle(title)
				.setView(mainContentView)
				.setPositiveButton(fstBtnStr,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Log.d(TAG, "yes clicked");

							}
						});

		alertDialog = builder.create();
		alertDialog.setCancelable(false);

		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						if(dialogOperation!=null){
							dialogOperation.yes();
						}
						
						if (isAutoClose) {
							alertDialog.dismiss();
						}

					}
				});

			}
		});

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG, "onDismiss");
				if (dialogOperation != null) {

					System.out.println("isAutoClose=" + isAutoClose);
				
						dialogOperation.no();
				

				}

			}
		});

		alertDialog.show();

	}
	
	/**
	 * Does nothing before the first show; otherwise it dismisses the dialog, which reports no().
	 */
	public void closeDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}

	}


	public static interface DialogOperation {
		public void yes();

		public void no();
	}

	public static interface CloseOperation {
		public void close();
	}

	public static interface YesNoCancelOperation {
		public void yes();

		public void no();

		public void cancel();
	}

	public CustomDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public CustomDialog setSndBtnId(int sndBtnId) {
		this.sndBtnId = sndBtnId;
		return this;

	}

	public CustomDialog setFstBtnStr(String fstBtnStr) {
		this.fstBtnStr = fstBtnStr;
		return this;

	}

	public CustomDialog setFstBtnId(int fstBtnId) {
		this.fstBtnId = fstBtnId;
		return this;

	}

	public CustomDialog setSndBtnStr(String sndBtnStr) {
		this.sndBtnStr = sndBtnStr;
		return this;

	}

	public CustomDialog setTitleId(int titleId) {
		this.titleId = titleId;
		return this;

	}

	public CustomDialog setAutoClose(boolean isAutoClose) {
		this.isAutoClose = isAutoClose;
		return this;

	}


}

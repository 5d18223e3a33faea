/*
 * Builds alert dialogs and toasts from strings or resource ids, titling most dialogs with
 * defaultWarningTitle, and reports the user's choice to CustomDialog callback objects. Every
 * callback may be null, and then the choice is ignored. The variants differ in what happens when
 * the user backs out. Where Cancel calls dialog.cancel() and a cancel listener is set, Cancel,
 * back and an outside touch all reach no(), cancel() or close(). Where Cancel only dismisses and
 * no listener is set, none of these report anything. showOtherError maps server error strings to
 * these dialogs, and force2Login sends the user back to the login screen.
 */
package com.sollanix.phonetaxi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.sollanix.phonetaxi.LoginActivity;
import com.sollanix.phonetaxi.R;
import com.sollanix.phonetaxi.wrapper.CustomDialog;

public class DialogUtil {

	/**
	 * Plain message box: its one button only closes the dialog, and the caller is never notified.
	 */
	private static void showWarningDialog(Context context, String title,
			String message, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message);
		builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Fills in the default title and button text from resources, so callers supply only the
	 * message.
	 */
	public static void showWarningDialog(Context context, String message) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		String button = context.getResources().getString(
				R.string.defaultWarningButton);
		showWarningDialog(context, title, message, button);
	}

	/**
	 * cancel() runs from the cancel listener: on Cancel, back or an outside touch. OK and No
	 * only dismiss the dialog, so yes() and no() are not followed by cancel().
	 */
	public static void showYesNoCancelDialog(Context context,
			int messageResId, final CustomDialog.YesNoCancelOperation dialogOperation) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(messageResId);
		builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.yes();
				}
			}
		});

		builder.setNeutralButton(R.string.nobutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.no();
				}
			}
		});
		builder.setNegativeButton(R.string.cancelbutton,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel() rather than dismiss() is what makes the cancel listener below
						// fire, so Cancel ends up in cancel() like back and outside touches.
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		// This fires when the dialog is cancelled, not when a button dismisses it.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogOperation != null) {
					dialogOperation.cancel();
				}
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Same three buttons as showYesNoCancelDialog, but the caller picks the first two labels.
	 * Cancel only dismisses and no cancel listener is set, so Cancel, back and an outside touch
	 * reach no callback.
	 */
	public static void showYesNoCancelDialogWithButtonStringIDWithoutOnDismissListener(Context context,
			int messageResId, final CustomDialog.YesNoCancelOperation dialogOperation, int PositiveButtonResId, int NeutralButtonResId) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(messageResId);
		builder.setPositiveButton(PositiveButtonResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.yes();
				}
			}
		});

		builder.setNeutralButton(NeutralButtonResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.no();
				}
			}
		});
		builder.setNegativeButton(R.string.cancelbutton,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * yes() runs from the positive button; no() from Cancel, back or an outside touch, which
	 * cancel the dialog.
	 */
	public static void showYesNoDialog(Context context, int messageResId,
			final CustomDialog.DialogOperation dialogOperation) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(messageResId);
		builder.setPositiveButton(R.string.yesbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.yes();
				}
			}
		});
		builder.setNegativeButton(R.string.cancelbutton,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogOperation != null) {
					dialogOperation.no();
				}
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Both buttons report: the positive one calls yes(), the negative one calls no(), and the
	 * caller picks both labels. Back or an outside touch closes the dialog without calling either.
	 */
	public static void showYesNoDialogWithoutForceNoWithButtonResid(Context context, int messageResId,
			final CustomDialog.DialogOperation dialogOperation, int PositiveButtonResId, int NegativeButtonResId) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(messageResId);
		builder.setPositiveButton(PositiveButtonResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.yes();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(NegativeButtonResId,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialogOperation != null) {
							dialogOperation.no();
						}
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Same as the resource-id overload, except the message is given as a ready string.
	 */
	public static void showYesNoDialogWithoutForceNoWithButtonResid(Context context, String message,
			final CustomDialog.DialogOperation dialogOperation, int PositiveButtonResId, int NegativeButtonResId) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message);
		builder.setPositiveButton(PositiveButtonResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.yes();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(NegativeButtonResId,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialogOperation != null) {
							dialogOperation.no();
						}
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Only the positive button reports yes(). Cancel only dismisses, so Cancel, back and an
	 * outside touch reach no callback.
	 */
	public static void showYesNoDialogWithoutOnDismissListener(Context context, int messageResId,
			final CustomDialog.DialogOperation dialogOperation) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(messageResId);
		builder.setPositiveButton(R.string.yesbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.yes();
				}
			}
		});
		builder.setNegativeButton(R.string.cancelbutton,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The given EditText becomes the dialog body, and it must not already be attached to another
	 * parent view. yes() receives no text, so the caller keeps its own reference to editText and
	 * reads the value inside yes().
	 */
	public static void showYesNoEditTextDialog(Context context,
			int messageResId, EditText editText,
			final CustomDialog.DialogOperation dialogOperation) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(messageResId);
		builder.setView(editText);
		builder.setPositiveButton(R.string.yesbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.yes();
				}
			}
		});
		builder.setNegativeButton(R.string.cancelbutton,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		// Runs on Cancel, back or an outside touch, not after yes().
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogOperation != null) {
					dialogOperation.no();
				}
			}

		});
		alertDialog.show();
	}

	/**
	 * close() runs once: from the button, or from the cancel listener on back or an outside touch.
	 */
	public static void showCloseDialog(Context context, String message,
			final CustomDialog.CloseOperation dialogOperation) {
		String title = context.getResources().getString(
				R.string.defaultWarningTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message);
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.close();
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogOperation != null) {
					dialogOperation.close();
				}
			}
		});
		alertDialog.show();
	}
	
	/**
	 * The title comes from titleid and the body is the caller's view. close() runs from the
	 * button, or from the cancel listener on back or an outside touch.
	 */
	public static void showCloseDialog(Context context, int titleid, View view,
			final CustomDialog.CloseOperation dialogOperation) {
		String title = context.getResources().getString(titleid);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(view);
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialogOperation != null) {
					dialogOperation.close();
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialogOperation != null) {
					dialogOperation.close();
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Resolves the resource id and delegates to the String version.
	 */
	public static void showCloseDialog(Context context, int messageResId,
			final CustomDialog.CloseOperation dialogOperation) {
		showCloseDialog(context,
				context.getResources().getString(messageResId),
				dialogOperation);
	}

	/**
	 * Show warning dialog.
	 * 
	 * @param context
	 * @param messageid
	 */
	public static void showWarningDialog(Context context, int messageid) {
		showWarningDialog(context, context.getResources().getString(messageid));
	}

	/**
	 * Show toast message.
	 * 
	 * @param context
	 * @param message
	 */
	public static void showShortToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show long toast message.
	 * 
	 * @param context
	 * @param message
	 */
	public static void showLongToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Show toast message.
	 * 
	 * @param context
	 * @param messageid
	 */
	public static void showShortToast(Context context, int messageid) {
		Toast.makeText(context,
				context.getResources().getString(messageid),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show long toast message.
	 * 
	 * @param context
	 * @param messageid
	 */
	public static void showLongToast(Context context, int messageid) {
		Toast.makeText(context,
				context.getResources().getString(messageid),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Show communication error toast message
	 * 
	 * @param context
	 * @param resultCode
	 */
	public static void showCommunicationError(Context context, int resultCode) {
		// Only a resultCode of -1 shows the communication error toast; any other code shows
		// nothing.
		if (resultCode == -1) {
			showShortToast(context, R.string.errorcommunicate);
		}
	}
	
    /**
     * errorType is compared by exact, case-sensitive match and must not be null, since equals is
     * called on it. "POST_DATA_EMPTY" and any unmatched string both end up as the same
     * communication error toast.
     */
    public static void showOtherError(String errorType, final Context context) {
    	if (errorType.equals("Can't connect to server!")) {
    		showWarningDialog(context, R.string.no_internet);
    	} else if (errorType.equals("JSON_ERROR")) {
    		showWarningDialog(context, R.string.json_error);
    	} else if (errorType.equals("INVALID_TOKEN")) {
    		// However the invalid-token dialog closes (button, back or outside touch), close()
    		// runs and sends the user to login.
    		showCloseDialog(context, R.string.invalid_token,
					new CustomDialog.CloseOperation() {

						@Override
						public void close() {
							DialogUtil.force2Login(context);
						}
					});
    	} else if (errorType.equals("POST_DATA_EMPTY")) {
    		showCommunicationError(context, -1);
    	} else 
    		showCommunicationError(context, -1);
    }
    
    public static void force2Login(Context context) {
    	// With FLAG_ACTIVITY_CLEAR_TOP, if LoginActivity is already in the task, the activities
    	// above it are finished and it is brought forward. No new-task flag is set, so the context
    	// should be an Activity. The "logout" extra is set to true for LoginActivity to read.
    	Intent intent = (new Intent(context, LoginActivity.class)).setFlags(
    			Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("logout", true);
    	context.startActivity(intent);
    }


}

package com.rennovik.android.paygwizard.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's popups: errors, successes and OK/Cancel questions.
 */
public class MessagePopup {

	public interface DialogActivatedListener {
		void dialogActivated();
	}

	public interface DialogCancelledListener {
		void dialogCancelled();
	}

	public static void popupErrorMessage(Context context, String message) {
		// OK only closes the popup.
		new AlertDialog.Builder(context).setTitle("Error").setMessage(message).setPositiveButton("OK", null).show();
	}

	/**
	 * The listener, which may be null, runs when the popup closes, however it is closed.
	 */
	public static void popupSuccessMessage(Context context, String message, final DialogCancelledListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Success").setMessage(message).setPositiveButton("OK", null).create();
		// The dismiss listener covers OK, back and a touch outside alike.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null)
					listener.dialogCancelled();
			}
		});
		dialog.show();
	}

	/**
	 * onYes runs for the yes button; onNo for the no button or when the popup is cancelled. Either
	 * may be null.
	 */
	public static void popupOkCancelMessage(String title, String yesText, String noText, Context context, String message,
			final DialogActivatedListener onYes, final DialogCancelledListener onNo) {
		// Both callbacks stay null-checked, since callers may pass null for either.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onYes != null)
							onYes.dialogActivated();
					}
				})
				.setNegativeButton(noText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Calls cancel rather than dismiss so the OnCancelListener runs onNo for
						// the no button too.
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (onNo != null)
							onNo.dialogCancelled();
					}
				}).show();
	}
}

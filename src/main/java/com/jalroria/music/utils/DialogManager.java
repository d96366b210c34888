package com.jalroria.music.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time, shown with a text and dismissed when the work ends.
 */
public class DialogManager {
	private static ProgressDialog dialog;

	public static void showDialog(Context context, String text) {
		dismiss();
		dialog = ProgressDialog.show(context, "", text, true);
	}

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}

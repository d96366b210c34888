package com.jalroria.music.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short and long toasts, and the two network messages. A toast asked for off the UI thread (a
 * pull to refresh loads there) is shown from the UI thread.
 */
public class CustomToast {

	public static void makeToast(Context context, String text) {
		showShortText(context, text);
	}

	public static void showShortText(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void showLongText(Context context, String text) {
		show(context, text, Toast.LENGTH_LONG);
	}

	private static void show(final Context context, final String text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	/** No network to send on. */
	public static void netUnavailable(Context context) {
		showShortText(context, "网络不可用，请检查网络");
	}

	/** The request failed. */
	public static void requestFailed(Context context) {
		showShortText(context, "网络请求失败，请稍后重试");
	}
}

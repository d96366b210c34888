package com.jalroria.music.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short and long toasts, and the two network messages.
 */
public class CustomToast {

	public static void makeToast(Context context, String text) {
		showShortText(context, text);
	}

	public static void showShortText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** No network to send on. */
	public static void netEnable(Context context) {
		showShortText(context, "网络不可用，请检查网络");
	}

	/** The request failed. */
	public static void netDisable(Context context) {
		showShortText(context, "网络请求失败，请稍后重试");
	}
}

/*
 * Exposes dip2px under this class name by passing straight through to CommonUtils.dip2px.
 */
package com.jalroria.music.utils;

import android.content.Context;

public class DpTransferPxUtils {

	public static int dip2px(Context context, float dipValue) {
		return CommonUtils.dip2px(context, dipValue);
	}
}

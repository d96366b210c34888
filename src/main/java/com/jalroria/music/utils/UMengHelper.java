package com.jalroria.music.utils;

import android.content.Context;

import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;

/**
 * Push registration: reports the device's push token with the member and the box it is linked
 * to (AppMemberBox/Create). No push SDK is in the app; the token is the one MusicApplication
 * holds. The network is not checked here, and not every caller checks it first.
 */
public class UMengHelper {

	public static void SetPushDeviceToken(Context context, String deviceToken, String memberID,
			String boxID) {
		AjaxParams params = new AjaxParams();
		params.put("deviceToken", deviceToken);
		params.put("memberID", memberID);
		params.put("boxID", boxID);
		new FinalHttp().post(Constant.SET_PUSH_DEVICETOKEN, params, new AjaxCallBack<String>() {
			@Override
			protected void onFailure(Throwable t, int errorNo, String strMsg) {
				t.printStackTrace();
			}
		});
	}
}

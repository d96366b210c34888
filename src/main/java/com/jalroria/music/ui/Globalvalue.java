/*
 * Process-wide static fields that screens read and write directly, for example the screen width sw
 * that sizes Login's header and the verify flag that Login sets before opening Verify.
 */
package com.jalroria.music.ui;

import android.app.ProgressDialog;

import org.json.JSONObject;

public class Globalvalue {
	public static ProgressDialog dialog;
	public static JSONObject jsonObj;

	public static String cityname;// 城市名称
	public static String gpsCoordinate;// GPS当前城市坐标
	public static int hotlinetime = 10000;
	public static String dev_id = "";
	public static String username = "";
	public static String user_token = "";
	public static String dev_productid = "";
	public static String mobile_mac = "AB_CC";
	public static int sw;// 屏幕的宽
	public static int sh;// 屏幕的高
	public static int verify;// 判断是忘记密码还是注册按钮跳进来的
	public static Boolean mqttfinish = true;
	public static String addreess = "";
	
}

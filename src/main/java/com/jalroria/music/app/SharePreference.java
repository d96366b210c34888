/*
 * Reads and writes the app's saved settings in one private SharedPreferences file, whose name is
 * the value of KEY_CACHE_DATA. The settings are member details, mobile, device address, music
 * path, version code, the agreement flag, per-device off times and per-version first-run flags.
 * Each put method opens that file, writes one key and commits at once, returning commit's success
 * flag. Each getter returns a fixed default when the key is absent: "" for strings, -1 for the
 * version code, false for agree and true for first-in. The clear method removes every key in the
 * file, not only member data.
 */
package com.jalroria.music.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.jalroria.music.utils.CommonUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SharePreference保存
 * 
 * @文件 SharePreference.java
 */
public class SharePreference {
	private static final String KEY_MEMBER_ID = "member_id";//会员ID
	private static final String KEY_MEMBER_Name = "member_name";//会员name
	private static final String KEY_PPHOTO_NAME = "photo_path";//头像路径
	private static final String KEY_PWD = "pwd";//密码
	private static final String KEY_VERSION_CODE = "version_code";//版本号
	/**
	 * This value is the name of the preferences file opened by every method below, not a key
	 * inside it, so changing it leaves all earlier saved values behind in the old file.
	 */
	private static final String KEY_CACHE_DATA = "cache_data";//app配置
	private static final String KEY_MUSICPATH = "music_path";//默认主题曲
	private static final String KEY_MOBILE = "mobile";//手机号
	private static final String KEY_BLE_ADDRESS = "device_address";//蓝牙地址
	private static final String KEY_AGREE = "agree";//是否同意协议
	private static final String KEY_MAIN_DATA = "main_data";//主数据
	/**
	 * Used as a prefix joined with a device id, so each device has its own key; device id "A1"
	 * gives key "off_timeA1".
	 */
	private static final String KEY_OFF_TIME = "off_time";//设备解除锁定时间
	


	
	public static boolean putMainDate(Context context, String value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(KEY_MAIN_DATA, value);
		// commit writes to disk before returning and yields false if the write failed; the other
		// put methods report success the same way.
		return editor.commit();
	}
	public static boolean putOffTime(Context context,String deviceId,Date time) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		// The pattern keeps whole seconds only, so a Date at 12:00:00.750 is read back by
		// getOffTime as 12:00:00.000; formatting and parsing both use the device's default time
		// zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		editor.putString(KEY_OFF_TIME+deviceId, df.format(time));
		return editor.commit();
	}
	/**
	 * Looks up the key built from the same prefix and device id as putOffTime, so both must get
	 * the same deviceId string to find a value.
	 */
	public static Date getOffTime(Context context,String deviceId) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		preference.edit();
		String stOffTime = preference.getString(KEY_OFF_TIME+deviceId, "");
		// The current time is the fallback result, returned when no time was stored for this
		// device.
		Date offTime = new Date();
		if(stOffTime!=null&&!stOffTime.isEmpty()){
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// If the stored text does not match the pattern, parse throws, the stack trace is
				// printed and the current-time fallback is returned instead.
				offTime = df.parse(stOffTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		
		return offTime;
	}

	public static String getMainDate(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		return preference.getString(KEY_MAIN_DATA, "");
	}

	public static boolean putMobile(Context context, String value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(KEY_MOBILE, value);
		return editor.commit();
	}

	public static String getMobile(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		return preference.getString(KEY_MOBILE, "");
	}

	public static Boolean getAgree(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		// Returns false until putAgree has stored a value.
		return preference.getBoolean(KEY_AGREE,false);
	}

	/**
	 * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
	 */
	public static boolean putAgree(Context context, Boolean value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putBoolean(KEY_AGREE, value);
		return editor.commit();
	}

	public static boolean putBLEAddress(Context context, String value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(KEY_BLE_ADDRESS, value);
		return editor.commit();
	}

	public static String getBLEAddress(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		return preference.getString(KEY_BLE_ADDRESS, "");
	}

	public static boolean putMusicPaths(Context context, String value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(KEY_MUSICPATH, value);
		return editor.commit();
	}

	public static String getMusicPaths(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		return preference.getString(KEY_MUSICPATH, "");
	}

	public static boolean putPassword(Context context, String value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(KEY_PWD, value);
		return editor.commit();
	}

	public static String getPassword(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		return preference.getString(KEY_PWD, "");
	}

	public static boolean putMemberID(Context context, String value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(KEY_MEMBER_ID, value);
		return editor.commit();
	}

	public static String getMemberID(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		return preference.getString(KEY_MEMBER_ID, "");
	}

	public static boolean putMemberName(Context context, String value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(KEY_MEMBER_Name, value);
		return editor.commit();
	}

	public static String getMemberName(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		return preference.getString(KEY_MEMBER_Name, "");
	}
	/**
	 * 获得头像
	 * 
	 * @param context
	 * @return 返回头像路径
	 */
	public static String getPhoto(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		return preference.getString(KEY_PPHOTO_NAME, "");
	}

	public static boolean putPhoto(Context context, String value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(KEY_PPHOTO_NAME, value);
		return editor.commit();
	}


	/**
	 * 获得版本号
	 * 
	 * @param context
	 * @return 返回版本号
	 */
	public static int getVersionCode(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		// -1 is returned when no version code was ever stored, which lets callers tell that case
		// apart from a stored value.
		return preference.getInt(KEY_VERSION_CODE, -1);
	}

	public static boolean putVersionCode(Context context, int value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putInt(KEY_VERSION_CODE, value);
		return editor.commit();
	}


	/**
	 * 清除数据
	 * 
	 * @param context
	 */
	public static boolean clear(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor ed = preference.edit();
		// Wipes every key in the file, including per-device off times and per-version first-run
		// flags, so after this getIsFirstIn returns true again.
		ed.clear();
		return ed.commit();
	}

	/**
	 * 判断该版本是否第一次运行程序
	 * 
	 * @param context
	 */
	public static boolean getIsFirstIn(Context context) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		// The key joins the app version from CommonUtils.getVersion with "_is_firstin", e.g.
		// "1.2_is_firstin" for version 1.2, so each new version reads as a first run (default
		// true) until putFirstIn stores false for it.
		return preference.getBoolean(CommonUtils.getVersion(context) + "_is_firstin", true);
	}

	/**
	 * 记录该版本是否第一次运行程序
	 * 
	 * @param context
	 */
	public static boolean putFirstIn(Context context, Boolean value) {
		SharedPreferences preference = context.getSharedPreferences(KEY_CACHE_DATA, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		// Builds the same version-based key as getIsFirstIn, so both read and write the current
		// version's flag; value is unboxed and must not be null.
		editor.putBoolean(CommonUtils.getVersion(context) + "_is_firstin", value);
		return editor.commit();
	}

}

/*
 * Static helpers that keep no state between calls. They cover Android lookups through a Context, a
 * timed repeating toast, and hex conversions. In the hex path, hexToString turns raw hex into
 * escape text and passes it to ascii2native, which parses it back into chars. The two must agree
 * on entry length: six chars when the flag is true, four otherwise.
 */
package com.jalroria.music.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class CommonUtils {

	/**
	 * Returns true only when an active network exists and reports itself available; with no active
	 * network getActiveNetworkInfo yields null and the result is false.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {

			return true;
		}
		return false;
	}

	/**
	 * A null field is ignored; otherwise the keyboard tied to the field's window token is hidden,
	 * with flags 0.
	 */
	public static void closeKeyboard(EditText searchEdit, Context context) {
		if(searchEdit != null){
			InputMethodManager im = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(searchEdit.getWindowToken(),0);
		}
	}
	
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Shows the toast at once and again every 3000 ms. After durationMs milliseconds it cancels both
	 * the toast and the repeating timer. For example, durationMs = 7000 shows it at 0, 3000 and
	 * 6000 ms.
	 */
	public static void showMyToast(final Toast toast, final int durationMs) {
		// One Timer runs both tasks on its single background thread, so the closing task can stop
		// the repeating one by cancelling this shared timer.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				toast.show();
			}
		}, 0, 3000);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				toast.cancel();
				timer.cancel();
			}
		}, durationMs);
	}
	
	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	public static int dip2px(Context context, float dipValue) {
		final float scale = getScreenDensity(context);
		// Adding 0.5 before the truncating cast rounds non-negative results to nearest, e.g. 11 dp
		// at density 1.5 gives 16.5 + 0.5 = 17.0, so 17 px.
		return (int) (dipValue * scale + 0.5);
	}

	/**
	 * On any exception the stack trace is printed and the fixed text 1.0.0 is returned instead.
	 */
	public static String getVersion(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packinfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packinfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "1.0.0";
		}
		return versionName;
	}
	
	/**
	 * Prefix chars are skipped, not checked; integer division drops a trailing partial entry, and
	 * a non-hex digit makes parseInt throw NumberFormatException.
	 */
	public static String ascii2native(String asciicode,boolean containchn)
	{
		StringBuilder sb = null;
		if(containchn){
			// entries are six chars long: a two-char escape prefix and four hex digits
			int n = asciicode.length() / 6;
			sb = new StringBuilder(n);
			// j points just past entry i's prefix, so entry 0's digits sit at 2..5 and entry 1's
			// at 8..11.
			for (int i = 0, j = 2; i < n; i++, j += 6)
			{
				String code = asciicode.substring(j, j + 4);
				// When the high pair is 00 only the low pair is parsed, e.g. digits 0041 become
				// code 41, value 0x41.
				if(Integer.parseInt(asciicode.substring(j, j + 2), 16) == 0){
					code = asciicode.substring(j + 2, j + 4);
				}
				char ascii = (char) Integer.parseInt(code, 16);
				sb.append(ascii);
			}
		}else{
			// entries are four chars long: a two-char escape prefix and two hex digits
			int n = asciicode.length() / 4;
			sb = new StringBuilder(n);
			for (int i = 0, j = 2; i < n; i++, j += 4)
			{
				String code = asciicode.substring(j, j + 2);
				char ascii = (char) Integer.parseInt(code, 16);
				sb.append(ascii);
			}
		}

		
		return sb.toString();
	}
	
	/**
	 * With chn true each group of four hex digits becomes one char with its byte pairs swapped, so
	 * 2d4e yields escape digits 4e2d; otherwise each pair becomes one char. Leftover digits that
	 * fill no group are dropped.
	 */
	public static String hexToString(String str,boolean chn){
		String escaped = "";
		if(chn){
			String[] escapes = new String[str.length() / 4];
			for (int i = 0; i < escapes.length; i++) {
				// The literal is two chars, backslash and u, which with four digits makes the
				// six-char entry ascii2native reads.
				escapes[i] = "\\u"
						+ new String(str.substring(i * 4 + 2, i * 4 + 4)
								+ str.substring(i * 4, i * 4 + 2));
				escaped += escapes[i];
			}
		}else{
			String[] escapes = new String[str.length() / 2];
			for (int i = 0; i < escapes.length; i++) {
				escapes[i] = "\\u"
						+ new String(str.substring(i * 2, i * 2 + 2));
				escaped += escapes[i];
			}
		}

		return ascii2native(escaped,chn);
	}
	 /**
	  * Null or empty input gives null, not an empty string; output is lowercase, two digits per
	  * byte.
	  */
	 public static String bytesToHexString(byte[] src){
	     StringBuilder stringBuilder = new StringBuilder("");
	     if (src == null || src.length <= 0) {
	         return null;
	     }
	     for (int i = 0; i < src.length; i++) {
	         // Masking maps signed bytes to 0..255, e.g. byte -1 becomes 255 and prints ff.
	         int v = src[i] & 0xFF;
	         String hv = Integer.toHexString(v);
	         // Values below 16 give one digit, so 10 becomes a and is padded to 0a.
	         if (hv.length() < 2) {
	             hv = "0" + hv;
	         }
	         stringBuilder.append(hv);
	     }
	     return stringBuilder.toString();
	 }
	 /**
	  * Null, empty or odd-length input gives null. If the GBK charset is unsupported the trace is
	  * printed and an empty string returned.
	  */
	 public static String decodeHexStrToGBK(String hexStr) {
	        if (null == hexStr || "".equals(hexStr) || hexStr.length() %2 != 0) {
	            return null;
	        }
	        int byteLength = hexStr.length() / 2;
	        byte[] bytes = new byte[byteLength];
	        int dec = 0;
	        for (int i = 0; i < byteLength; i++) {
	            dec = hex2Dec(hexStr.charAt(i*2)) * 16 + hex2Dec(hexStr.charAt(i*2+1));
	            // Folds 0..255 into the signed byte range, e.g. pair c4 gives 196, stored as -60.
	            bytes[i] = (byte) (dec < 128 ? dec : dec -256);
	        }

	        String gbkStr = "";
	        try {
	            gbkStr = new String(bytes, "gbk");
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	        return gbkStr;
	    }
	    
	    private static int hex2Dec(final char ch) {
	        return ch == '0'? 0
	            : ch == '1'? 1
	            : ch == '2'? 2
	            : ch == '3'? 3
	            : ch == '4'? 4
	            : ch == '5'? 5
	            : ch == '6'? 6
	            : ch == '7'? 7
	            : ch == '8'? 8
	            : ch == '9'? 9
	            : ch == 'a'? 10
	            : ch == 'A'? 10
	            : ch == 'b'? 11
	            : ch == 'B'? 11
	            : ch == 'c'? 12
	            : ch == 'C'? 12
	            : ch == 'd'? 13
	            : ch == 'D'? 13
	            : ch == 'e'? 14
	            : ch == 'E'? 14
	            : ch == 'f'? 15
	            : ch == 'F'? 15
	            : -1;
	    }
}

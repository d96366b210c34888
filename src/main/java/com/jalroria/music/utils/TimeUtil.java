package com.jalroria.music.utils;

public class TimeUtil {

	/**
	 * Seconds as mm:ss, or hh:mm:ss from one hour on. For example, 65 gives "01:05".
	 */
	public static String secToTime(int time) {
		if (time <= 0) {
			return "00:00";
		}
		int hour = time / 3600;
		int minute = time % 3600 / 60;
		int second = time % 60;
		if (hour > 0) {
			return String.format("%02d:%02d:%02d", hour, minute, second);
		}
		return String.format("%02d:%02d", minute, second);
	}
}

/*
 * Formats a millisecond position as mm:ss and loads the .lrc lyric text kept beside an audio file.
 */
package com.jalroria.music;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * 读取歌词
 */
public class PlayLrc {
	
	/**
	 * Pads both fields to two digits, so 65000 ms gives second 65, minute 1 and re 5, which prints
	 * as "01:05".
	 */
	public static String formatMS(int ms) {
		int second = ms / 1000;
		int minute = second / 60;
		int re = second % 60;
		String con = "";
		if (re >= 10 && minute >= 10) {
			con += minute + ":" + re;
		} else if (re < 10 && minute >= 10) {
			con += minute + ":0" + re;
		} else if (minute < 10 && re < 10) {
			con += "0" + minute + ":0" + re;
		} else if (minute >= 10 && re < 10) {
			con += minute + ":0" + re;
		} else if (minute < 10 && re >= 10) {
			con += "0" + minute + ":" + re;
		}
		return con;
	}

	/**
	 * Reads the sibling .lrc file as GBK and ends each line with "\n". If opening or reading
	 * fails, the stack trace is printed and whatever text was read so far is returned.
	 */
	public static String read(File file) {
		String line;
		StringBuilder sb = new StringBuilder();
		// 去掉.mp3，把歌词文件放在音频文件同个目录，取相同歌名
		String lrcfile = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("."));
		// A path with no "." makes the substring above throw before this try is reached.
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(lrcfile + ".lrc"), "GBK"));
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}

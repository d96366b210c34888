package com.jalroria.music;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileUtil {
	private static final String[] MUSIC_EXTS = { ".mp3", ".wav", ".wma", ".aac", ".m4a", ".ogg", ".flac", ".ape", ".amr" };

	/**
	 * The audio files directly in the folder, sorted by name. A missing folder gives an empty list.
	 */
	public static ArrayList<File> getListMusicFiles(String path) {
		ArrayList<File> list = new ArrayList<File>();
		File[] files = new File(path).listFiles();
		if (files == null) {
			return list;
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName().toLowerCase();
			for (String ext : MUSIC_EXTS) {
				if (file.isFile() && name.endsWith(ext)) {
					list.add(file);
					break;
				}
			}
		}
		return list;
	}
}

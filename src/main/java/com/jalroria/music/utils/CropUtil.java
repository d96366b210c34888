package com.jalroria.music.utils;

import android.content.Context;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Working copies of pictures the user picked, so that later steps never write beside the
 * original.
 */
public class CropUtil {

	/**
	 * Copies the picture at path into a new file in the app's cache folder and returns it, or
	 * null when the picture cannot be read or the copy cannot be written. The copy keeps the
	 * bytes as they are, EXIF data included.
	 */
	public static File makeTempFile(String path, Context context) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File tempFile = File.createTempFile("photo", ".jpg", context.getCacheDir());
			in = new FileInputStream(path);
			out = new FileOutputStream(tempFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return tempFile;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IoUtils.closeSilently(in);
			IoUtils.closeSilently(out);
		}
	}
}

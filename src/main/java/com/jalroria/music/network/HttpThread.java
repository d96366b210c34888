/*
 * Thread that downloads one URL and streams the body into MusicApplication.baseFileMusicPath,
 * using the text after the last slash as the file name. The file is written only while external
 * storage is mounted. IOExceptions are printed and not rethrown.
 */
package com.jalroria.music.network;

import android.os.Environment;

import com.jalroria.music.app.MusicApplication;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpThread extends Thread {
	private String mUrl;

	public HttpThread(String url) {
		this.mUrl = url;
	}

	public void run() {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			URL httpUrl = new URL(mUrl);
			String fileName = mUrl.substring(mUrl.lastIndexOf("/") + 1);
			HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
			in = conn.getInputStream();
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File downloadFile = new File(MusicApplication.baseFileMusicPath);
				File sdFile = new File(downloadFile, fileName);
				out = new FileOutputStream(sdFile);
			}
			byte[] buffer = new byte[6 * 1024];
			while (true) {
				int len = in.read(buffer);
				if (len == -1) {
					break;
				}
				// When storage is not mounted, the body is still read to the end but discarded.
				if (out != null) {
					out.write(buffer, 0, len);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed quietly, whether or not an exception occurred.
			IoUtils.closeSilently(out);
			IoUtils.closeSilently(in);
		}
	}

}

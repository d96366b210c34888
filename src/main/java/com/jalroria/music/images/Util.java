package com.jalroria.music.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Picture helpers: thumbnails decoded off the UI thread, and a photo's rotation from its EXIF data.
 */
public class Util {
	/** Longest side a thumbnail is decoded to, at least. */
	private static final int THUMB_SIZE = 200;
	/** One worker for all thumbnails, so they arrive in the order they were asked for. */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Handler handler;

	public Util(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Decodes a thumbnail of the picture at path on a worker thread, then hands it with the view
	 * to callBack on the UI thread. A picture that cannot be decoded gives no call.
	 */
	public void imgExcute(final ImageView imageView, final ImgCallBack callBack, final String path) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decodeThumbnail(path);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callBack.resultImgCall(imageView, bitmap);
					}
				});
			}
		});
	}

	/**
	 * Samples by powers of two while both sides stay at least THUMB_SIZE, e.g. a 1600x1200 photo
	 * is read at 400x300.
	 */
	private Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int sample = 1;
		while (opt.outWidth / (sample * 2) >= THUMB_SIZE && opt.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * The clockwise rotation, in degrees, that the photo's EXIF orientation asks for: 0, 90, 180
	 * or 270. A file without EXIF data, or one that cannot be read, gives 0.
	 */
	public int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
}

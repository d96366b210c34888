/*
 * Stand-in for the phone's picture store: the media content provider (MediaStore, authority
 * "media") that the app asks for the pictures' file paths (column _data), with real JPEG files
 * on the host's external storage behind each row, and that the media scanner's calls reach.
 * A plain stand-in, not Android's MediaProvider.
 */
package com.jalroria.music.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class Gallery extends ContentProvider {
	/** The pictures' paths; row i has id i + 1. */
	private final List<String> pictures = new ArrayList<String>();

	/** Registers a new, empty gallery as the host's media provider. */
	public static Gallery host() {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		return Robolectric.buildContentProvider(Gallery.class).create(info).get();
	}

	/**
	 * Writes a real width x height JPEG (one colour) as folder/name under external storage, with
	 * the EXIF orientation given (ExifInterface.ORIENTATION_*, 0 for none), lists it and returns it.
	 */
	public File add(String folder, String name, int width, int height, int orientation) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File file = new File(dir, name);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(0x3366cc + pictures.size() * 0x202000));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, "jpg", file);
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
			exif.saveAttributes();
		}
		pictures.add(file.getAbsolutePath());
		return file;
	}

	/** The content Uri a gallery app hands back for the picture at path. */
	public Uri uriOf(File file) {
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				pictures.indexOf(file.getAbsolutePath()) + 1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Every picture, or the one whose id ends the Uri; projection defaults to _id, _data. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection
				: new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		MatrixCursor cursor = new MatrixCursor(columns);
		String last = uri.getLastPathSegment();
		for (int i = 0; i < pictures.size(); i++) {
			if (last.matches("\\d+") && Integer.parseInt(last) != i + 1) {
				continue;
			}
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				row[c] = MediaStore.Images.Media.DATA.equals(columns[c]) ? pictures.get(i) : (Object) (i + 1);
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	/** The media scanner's call (MediaStore.scanFile): a picture file that exists is listed, and its content Uri answered. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return super.call(method, arg, extras);
		}
		Bundle answer = new Bundle();
		if (new File(arg).isFile()) {
			if (!pictures.contains(arg)) {
				pictures.add(arg);
			}
			answer.putParcelable(Intent.EXTRA_STREAM, uriOf(new File(arg)));
		}
		return answer;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

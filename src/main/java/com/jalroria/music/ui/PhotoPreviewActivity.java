/*
 * Shows a photo from a path passed in the intent, decoded at reduced size and turned by the angle
 * Util.readPictureDegree reads for that file. The return button finishes with affirm set to false.
 * The confirm button disables itself and posts to a handler that, once a bitmap has been shown,
 * returns affirm true, the rotation and the path of a temp file made by CropUtil.makeTempFile.
 */
package com.jalroria.music.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.images.Util;
import com.jalroria.music.utils.CropUtil;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoPreviewActivity extends BaseActivity {
	GestureImageView pre_photo;
	ImageView pre_return, pre_confirm;
	String imgPath;
	Util imageUtil;
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_preview);
		mContext = this;
		imageUtil = new Util(mContext);
		init();
		imgPath = this.getIntent().getStringExtra("com.jalroria.music.photopath");
		// The same angle is read again when confirming, so the caller gets the rotation used for
		// the preview.
		int rotation = imageUtil.readPictureDegree(imgPath);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(imgPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass reads only the width and height, which size the sample factor for the
		// real decode.
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 1;
		// 只读取图片尺寸
		Bitmap myBitmap = BitmapFactory.decodeStream(fis, null, opt);
		IoUtils.closeSilently(fis);
		// Aims for about two million pixels: a 4000x3000 photo gives 12000000/2000000 = 6, sqrt
		// 2.45, ceil 3; under two million pixels the integer division gives 0, which the decoder
		// treats as full size.
		opt.inSampleSize = (int) Math.ceil(Math.sqrt((opt.outHeight * opt.outWidth) / 2000000));
		opt.inJustDecodeBounds = false;
		try (FileInputStream in = new FileInputStream(imgPath)) {
			myBitmap = BitmapFactory.decodeStream(in, null, opt);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// After running out of memory, the size is read again and the decode retried aiming
			// for about 500000 pixels: 4000x3000 gives 24, sqrt 4.9, factor 5.
			System.gc();
			try {
				fis = new FileInputStream(imgPath);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			BitmapFactory.Options opt1 = new BitmapFactory.Options();
			opt1.inJustDecodeBounds = true;
			opt1.inSampleSize = 1;
			// 只读取图片尺寸
			BitmapFactory.decodeStream(fis, null, opt1);
			IoUtils.closeSilently(fis);
			opt1.inSampleSize = (int) Math.ceil(Math.sqrt((opt1.outHeight * opt1.outWidth) / 500000));
			opt1.inJustDecodeBounds = false;
			try (FileInputStream in = new FileInputStream(imgPath)) {
				myBitmap = BitmapFactory.decodeStream(in, null, opt1);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			}
		}
		// If both decodes fail, the screen stays empty, and confirm does nothing because mBitmap
		// stays null.
		if (myBitmap == null) {
			return;
		}
		Matrix m = new Matrix();

		m.setRotate(rotation);
		// createBitmap with the rotation matrix gives a new upright bitmap, so the view needs no
		// rotation of its own.
		mBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, true);
		pre_photo.setImageBitmap(mBitmap);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// With no bitmap shown, confirm neither returns nor re-enables the button.
			if (mBitmap != null) {
				Intent intent = new Intent();
				intent.putExtra("com.jalroria.music.affirm", true);
				intent.putExtra("rotation", imageUtil.readPictureDegree(imgPath));
				File photoFile = CropUtil.makeTempFile(imgPath, mContext);
				// The file path extra is added only when the temp file could be made; affirm and
				// rotation are returned either way.
				if (photoFile != null) {
					String photoPath = photoFile.getAbsolutePath();
					Bundle extras = new Bundle();
					extras.putString("com.jalroria.music.issuebitmapurl",
							photoPath);
					intent.putExtras(extras);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	private void init() {
		pre_photo = (GestureImageView) findViewById(R.id.pre_photo);
		pre_return = (ImageView) findViewById(R.id.pre_return);
		pre_confirm = (ImageView) findViewById(R.id.pre_confirm);
		pre_return.setOnClickListener(this);
		pre_confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = new Intent();
		intent.setAction("inline-data");
		if (v.getId() == R.id.pre_return) {
			// Cancelling still returns RESULT_OK, so callers must check the affirm extra to tell
			// return from confirm.
			intent.putExtra("com.jalroria.music.affirm", false);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v.getId() == R.id.pre_confirm) {
			// Disabled before posting so repeated taps cannot queue a second result.
			pre_confirm.setClickable(false);
			handler.sendEmptyMessage(0);
		}
	}
}

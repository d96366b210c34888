/*
 * Shows one full-size image whose URL comes from the extra "com.jalroria.music.photopath", loaded
 * through imageLoader with a spinner visible while loading and a short toast naming the cause when
 * loading fails.
 */
package com.jalroria.music.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.utils.CustomToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/***
 * 显示大图片页面
 */
public class ShowPhotoActivity extends BaseActivity {
	private ImageView member_photo;
	private ProgressBar spinner;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_photo);
		// mContext points at this activity so the toasts in the listener use it.
		mContext = this;
		member_photo = (ImageView) findViewById(R.id.member_photo);
		spinner = (ProgressBar) findViewById(R.id.image_loader_progress);
		// The view is reset before loading and the image is cached on disc. RGB_565 takes 2 bytes
		// per pixel instead of 4 for ARGB_8888, and the image fades in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		String photoUrl = getIntent().getStringExtra(
				"com.jalroria.music.photopath");
		// A missing or empty URL loads nothing.
		if (!TextUtils.isEmpty(photoUrl)) {
			imageLoader.displayImage(photoUrl, member_photo, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							spinner.setVisibility(View.GONE);
							// A failure type not listed below leaves message null when the toast
							// is shown.
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							CustomToast.showShortText(mContext, message);

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
							ImageView imageView = (ImageView) view;
							// Prints the view's size after loading; nothing else uses it.
							System.out.println(imageView.getWidth() + "/"
									+ imageView.getHeight());

						}

						// A cancelled load does not hide the spinner.
						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {

						}
					});
		}

	}

}

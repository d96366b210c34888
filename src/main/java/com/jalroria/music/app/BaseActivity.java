package com.jalroria.music.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalroria.music.ui.Globalvalue;
import com.jalroria.music.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the app's screens: the context, the shared image loader, the keyboard and network
 * helpers, and a click listener that subclasses override.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
	protected Context mContext;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// 屏幕的宽, read by the account screens to size their header
		Globalvalue.sw = CommonUtils.getScreenWidth(this);
	}

	@Override
	public void onClick(View v) {
	}

	public void closeKeyboard(EditText editText) {
		CommonUtils.closeKeyboard(editText, this);
	}

	public void openKeyboard(EditText editText) {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public boolean checkNetwork() {
		return CommonUtils.checkNetwork(this);
	}

	/**
	 * Fades an image in the first time its uri is shown.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && !displayedImages.contains(imageUri)) {
				FadeInBitmapDisplayer.animate((ImageView) view, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}

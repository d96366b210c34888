package com.jalroria.music.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalroria.music.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of images one at a time, moving to the next one every cycle delay, with a row of
 * indicator dots (the current one in the focused colour) and the current image's text.
 */
public class ImageCycleView extends FrameLayout {

	/** How the indicator dots are drawn. */
	public enum IndicationStyle {
		/** plain dots in a colour */
		COLOR
	}

	/** One image: what the callback loads (a resource id, Uri, File...), its text and value. */
	public static class ImageInfo {
		public Object image;
		public String text;
		public Object value;

		public ImageInfo(Object image, String text, Object value) {
			this.image = image;
			this.text = text;
			this.value = value;
		}
	}

	/** Builds the view that shows an image. */
	public interface LoadImageCallBack {
		ImageView loadAndDisplay(ImageInfo imageInfo);
	}

	private FrameLayout mImageGroup;
	private LinearLayout mIndicationGroup;
	private TextView mText;

	private List<ImageInfo> mInfoList = new ArrayList<ImageInfo>();
	private List<ImageView> mImageViews = new ArrayList<ImageView>();
	private int mCurrent = 0;

	private long mCycleDelayed = 5000;
	private int mIndicationColor = 0x88FFFFFF;
	private int mIndicationFocusedColor = 0xFFFFFFFF;
	private float mIndicationRadius = 3;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mCycleRunnable = new Runnable() {
		@Override
		public void run() {
			if (mImageViews.size() > 1) {
				show((mCurrent + 1) % mImageViews.size());
				mHandler.postDelayed(this, mCycleDelayed);
			}
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_image_cycle, this, true);
		mImageGroup = (FrameLayout) findViewById(R.id.fl_image_cycle);
		mIndicationGroup = (LinearLayout) findViewById(R.id.ll_indication_group);
		mText = (TextView) findViewById(R.id.tv_text);
	}

	/** Time each image stays before the next one, in milliseconds. */
	public void setCycleDelayed(long delayed) {
		mCycleDelayed = delayed;
	}

	/** Dot colours, and the dots' corner radius in dp. */
	public void setIndicationStyle(IndicationStyle style, int color, int focusedColor, float radius) {
		mIndicationColor = color;
		mIndicationFocusedColor = focusedColor;
		mIndicationRadius = radius;
	}

	/** Replaces the images with those of the list, each built by the callback, and starts cycling. */
	public void loadData(List<ImageInfo> list, LoadImageCallBack callBack) {
		mHandler.removeCallbacks(mCycleRunnable);
		mInfoList = list;
		mImageViews.clear();
		mImageGroup.removeAllViews();
		mIndicationGroup.removeAllViews();

		int dot = dp(8);
		for (ImageInfo info : list) {
			ImageView imageView = callBack.loadAndDisplay(info);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImageGroup.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			mImageViews.add(imageView);

			View indication = new View(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dot, dot);
			lp.leftMargin = dot / 2;
			lp.rightMargin = dot / 2;
			mIndicationGroup.addView(indication, lp);
		}
		// a single image needs no dots
		mIndicationGroup.setVisibility(list.size() > 1 ? View.VISIBLE : View.GONE);
		show(0);
		startCycle();
	}

	private void show(int position) {
		mCurrent = position;
		for (int i = 0; i < mImageViews.size(); i++) {
			mImageViews.get(i).setVisibility(i == position ? View.VISIBLE : View.GONE);

			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(mIndicationRadius * getResources().getDisplayMetrics().density);
			shape.setColor(i == position ? mIndicationFocusedColor : mIndicationColor);
			mIndicationGroup.getChildAt(i).setBackground(shape);
		}
		String text = mInfoList.isEmpty() ? null : mInfoList.get(position).text;
		mText.setText(text);
		mText.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	private void startCycle() {
		mHandler.removeCallbacks(mCycleRunnable);
		mHandler.postDelayed(mCycleRunnable, mCycleDelayed);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startCycle();
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mCycleRunnable);
		super.onDetachedFromWindow();
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}

package com.jalroria.music.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.jalroria.music.R;

/**
 * Plays a GIF from a raw resource (attribute gif, or setMovieResource) in a loop while it is not
 * paused (attribute paused, or setPaused). A paused view keeps showing its current frame.
 */
public class GifView extends View {

	/** Used for a GIF that states no length of its own. */
	private static final int DEFAULT_MOVIE_DURATION = 1000;

	private int mMovieResourceId;
	private Movie mMovie;

	private long mMovieStart;
	private int mCurrentAnimationTime = 0;

	private float mLeft;
	private float mTop;
	private float mScale;
	private int mMeasuredMovieWidth;
	private int mMeasuredMovieHeight;

	private volatile boolean mPaused = false;

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.gifViewStyle);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Movie draws only on a software canvas
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle,
				R.style.Widget_GifView);
		mMovieResourceId = array.getResourceId(R.styleable.GifView_gif, -1);
		mPaused = array.getBoolean(R.styleable.GifView_paused, false);
		array.recycle();

		if (mMovieResourceId != -1) {
			mMovie = Movie.decodeStream(getResources().openRawResource(mMovieResourceId));
		}
	}

	public void setMovieResource(int movieResId) {
		mMovieResourceId = movieResId;
		mMovie = Movie.decodeStream(getResources().openRawResource(mMovieResourceId));
		requestLayout();
	}

	public void setPaused(boolean paused) {
		mPaused = paused;
		// resuming goes on from the frame shown when it was paused
		if (!paused) {
			mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie == null) {
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
			return;
		}
		int movieWidth = mMovie.width();
		int movieHeight = mMovie.height();

		// the GIF is scaled down to fit the space given, never up
		float scaleW = 1f;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
			if (movieWidth > maximumWidth) {
				scaleW = (float) movieWidth / maximumWidth;
			}
		}
		float scaleH = 1f;
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
			if (movieHeight > maximumHeight) {
				scaleH = (float) movieHeight / maximumHeight;
			}
		}
		mScale = 1f / Math.max(scaleH, scaleW);
		mMeasuredMovieWidth = (int) (movieWidth * mScale);
		mMeasuredMovieHeight = (int) (movieHeight * mScale);
		setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
		mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null) {
			return;
		}
		if (!mPaused) {
			updateAnimationTime();
		}
		mMovie.setTime(mCurrentAnimationTime);
		canvas.save();
		canvas.scale(mScale, mScale);
		mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
		canvas.restore();
		// the next frame is asked for only while playing and on screen
		if (!mPaused && isShown()) {
			postInvalidateOnAnimation();
		}
	}

	private void updateAnimationTime() {
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int duration = mMovie.duration();
		if (duration == 0) {
			duration = DEFAULT_MOVIE_DURATION;
		}
		mCurrentAnimationTime = (int) ((now - mMovieStart) % duration);
	}
}

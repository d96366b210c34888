package com.jalroria.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A one-line text that runs from right to left across the window again and again once
 * startScroll is called; init takes the window's width as the run's length. Stopped, it is a plain
 * TextView.
 */
public class AutoScrollTextView extends TextView {

	/** pixels the text moves each frame */
	private static final float STEP = 2f;

	private float viewWidth = 0f;
	private float offset = 0f;
	private boolean isStarting = false;

	public AutoScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Takes the window's width and puts the text back at its right edge. */
	public void init(WindowManager windowManager) {
		viewWidth = windowManager.getDefaultDisplay().getWidth();
		offset = 0f;
	}

	public void startScroll() {
		isStarting = true;
		invalidate();
	}

	public void stopScroll() {
		isStarting = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isStarting) {
			super.onDraw(canvas);
			return;
		}
		String text = getText().toString();
		Paint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		float textLength = paint.measureText(text);
		canvas.drawText(text, viewWidth - offset, getBaseline(), paint);
		offset += STEP;
		// once the text has left on the left it comes in again from the right
		if (offset > viewWidth + textLength) {
			offset = 0f;
		}
		invalidate();
	}
}

package com.jalroria.music.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the hue goes round the circle (red at the right, then yellow, green, cyan, blue
 * and magenta clockwise) and the colour fades to white towards the centre. Lifting a finger on the
 * wheel reports the colour under it.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final int[] HUES = new int[] { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangedListener mListener;
	private float mRadius;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// a square as large as the smaller side allows
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		if (size == 0) {
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRadius = Math.min(w - getPaddingLeft() - getPaddingRight(),
				h - getPaddingTop() - getPaddingBottom()) / 2f;
		if (mRadius <= 0) {
			return;
		}
		float cx = w / 2f;
		float cy = h / 2f;
		Shader sweep = new SweepGradient(cx, cy, HUES, null);
		Shader white = new RadialGradient(cx, cy, mRadius, Color.WHITE, 0x00FFFFFF,
				Shader.TileMode.CLAMP);
		mPaint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mRadius > 0) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mRadius, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			// a lift outside the wheel picks nothing
			if (distance <= mRadius) {
				float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
				if (hue < 0) {
					hue += 360;
				}
				mListener.onColorChanged(Color.HSVToColor(new float[] { hue, distance / mRadius, 1f }));
			}
		}
		return true;
	}
}

package com.jalroria.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.ui.ColorPicker;
import com.jalroria.music.view.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsScratchTest {
	static void shot(View v, String name) throws Exception {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/views/" + name + ".png"));
	}

	@Test
	public void scratch() throws Exception {
		MusicApplication.mp = new android.media.MediaPlayer();
		ColorPicker cp = Robolectric.buildActivity(ColorPicker.class).setup().get();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout l = new LinearLayout(a);
		a.setContentView(l);
		VerticalSeekBar bar = new VerticalSeekBar(a, null);
		l.addView(bar, new LinearLayout.LayoutParams(80, 400));
		shot(a.getWindow().getDecorView(), "bar0");
		bar.setProgress(70);
		shot(a.getWindow().getDecorView(), "bar70");
		long t = android.os.SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 20, 300, 0));
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, 20, 300, 0));
		System.out.println("PROGRESS after touch at 300/400: " + bar.getProgress());
		shot(a.getWindow().getDecorView(), "bartouch");
	}
}

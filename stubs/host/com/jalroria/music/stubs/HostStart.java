/*
 * The start: Robolectric plays the Android host. It starts the launcher activity the way Android does from
 * AndroidManifest.xml, with the API server stand-in (ApiServer), the music box stand-in (MusicBox) and the
 * phone's picture store (Gallery) running, follows the screens the app opens, prints each one's name and
 * saves a PNG of it under target/start/.
 * Run it with: mvn -B test -Dtest=HostStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.run=later]
 */
package com.jalroria.music.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {
	private final File out = new File(new File(System.getProperty("aapt.dir", "target/aapt")).getParentFile(), "start");
	private int shown;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int port = ApiServer.start();
		System.out.println("[start] API server stand-in on 127.0.0.1:" + port + " (the host's HTTP proxy)");
		MusicBox.hostBluetooth(app);
		Gallery.host();
		MusicBox box = new MusicBox("11:22:33:44:55:66");
		System.out.println("[start] music box stand-in " + MusicBox.NAME + " at " + box.address);
		// The user answers the permission requests with "allow".
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
		if ("later".equals(System.getProperty("start.run"))) {
			SharePreference.putFirstIn(app, false);
		}

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		show(activity);
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				break;
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			if (MusicApplication.mBluetoothLeService != null) {
				box.advertise();
				shadowOf(Looper.getMainLooper()).idle();
				// the app connects 2 s after the scan finds the box and sends its commands over the next 7 s
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
				System.out.println("[start] box connected: " + box.isConnected() + ", commands from the app: " + box.commands());
			}
			show(activity);
		}
		// Robolectric ends the app with onTerminate, which releases the player that only a later run creates.
		if (MusicApplication.mp == null) {
			MusicApplication.mp = new MediaPlayer();
		}
	}

	private void show(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		out.mkdirs();
		File png = new File(out, (++shown) + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream stream = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("[start] screen " + shown + ": " + activity.getClass().getName() + " -> " + png);
	}
}

/*
 * Plays the phone's local songs through MainFragment with a stub box connected, checking
 * MusicApplication's static playback state and the local music list rows. setUp copies one tone
 * file under four names and resets the static playback fields. It then saves the stub box as the
 * host's device, builds the activity and opens the local music tab. Because the state is static,
 * each test sets mCurrentFile and recycleMode itself when it depends on them. The helpers tap
 * rows, click home controls and idle the main looper, so queued playback and broadcast work runs
 * before each assertion.
 */
package com.jalroria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.stubs.MusicBox;
import com.jalroria.music.ui.fragment.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** Local music: the phone's songs on the local music tab, played on the host's player, with the box connected. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
	private MusicBox box;
	private MainFragment main;
	private ActivityController<MainFragment> controller;
	private ListView list;

	@Before
	public void setUp() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(MusicApplication.baseFileMusicPath);
		dir.mkdirs();
		// The names carry %20, + and a bare % so the list's name display is checked for each.
		for (String name : new String[] { "a%20one.wav", "b+two.wav", "c.wav", "d%.wav" }) { // each plays 500 ms
			Files.copy(Paths.get("src/main/assets/music/tone.wav"), new File(dir, name).toPath());
		}
		MusicApplication.initLocalFileMusic();
		// Static fields outlive a test, so the phone player, order mode and a cleared service and
		// device address are set again here.
		MusicApplication.isMPPlay = true;
		MusicApplication.recycleMode = 0;
		MusicApplication.mBluetoothLeService = null;
		MusicApplication.mDeviceAddress = null;
		MusicBox.hostBluetooth(app);
		box = new MusicBox("11:22:33:44:55:66");
		// Saving the box's address as the BLE address lets the main screen find it on start.
		SharePreference.putBLEAddress(app, box.address);
		controller = Robolectric.buildActivity(MainFragment.class).setup();
		main = controller.get();
		// Eight seconds of main-looper time lets delayed start-up work run before the tab is
		// opened.
		idle(8);
		main.findViewById(R.id.rb_tab_localmusic).performClick();
		idle(0);
		list = (ListView) view(R.id.lv_localmusic);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private View view(int id) {
		// The local music views live inside the fragment_loalmusic fragment's view, not in the
		// activity's own tree.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_loalmusic).getView().findViewById(id);
	}

	private void tap(int row) {
		// Both position and id are the row index.
		list.performItemClick(list.getChildAt(row), row, row);
		idle(0);
	}

	private void click(int id) {
		main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).getView().findViewById(id).performClick();
		idle(0);
	}

	private static int current() {
		// Gives -1 when mCurrentFile is null or not in the list.
		return MusicApplication.listMusic.indexOf(MusicApplication.mCurrentFile);
	}

	/** The row plays on the phone and shows the marker in place of its number. */
	private void assertPlaying(int row) {
		assertTrue(MusicApplication.mp.isPlaying());
		assertEquals(row, current());
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(i == row ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.bofanggif).getVisibility());
			assertEquals(i == row ? View.GONE : View.VISIBLE, list.getChildAt(i).findViewById(R.id.musicindex).getVisibility());
		}
	}

	@Test
	public void playPauseResumePlayOnBoxOrdersLoopAndDelete() {
		assertEquals("播放列表(" + MusicApplication.listMusic.size() + ")",
				((TextView) view(R.id.label_localmusictitle)).getText().toString());
		// The test relies on b, c and d following a in listMusic, so rows a+1 to a+3 hold them.
		int a = MusicApplication.listMusic.indexOf(new File(MusicApplication.baseFileMusicPath, "a%20one.wav"));
		// The shown name has %20 turned into a space.
		assertEquals("a one.wav", ((TextView) list.getChildAt(a).findViewById(R.id.Name)).getText().toString());
		assertEquals("d%.wav", ((TextView) list.getChildAt(a + 3).findViewById(R.id.Name)).getText().toString()); // no escape: as it is

		int b = a + 1;
		tap(b);
		assertPlaying(b);
		// The home title shows the song without its extension.
		assertEquals("b+two", ((TextView) main.findViewById(R.id.label_title)).getText().toString());
		// Tapping the playing row pauses it; tapping it again resumes.
		tap(b);
		assertFalse(MusicApplication.mp.isPlaying());
		tap(b);
		assertPlaying(b);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the song ends: the next one plays
		assertPlaying(b + 1);
		assertEquals("c", ((TextView) main.findViewById(R.id.label_title)).getText().toString());

		controller.pause().stop(); // the user leaves the app: the box's buttons still drive the phone
		// Each MS frame acts as a box button: 1 goes back to b, 3 moves on to the next song, 2
		// pauses.
		box.send(new byte[] { 'M', 'S', 1 });
		idle(0);
		assertPlaying(b);
		controller.restart().resume(); // and comes back
		idle(0);
		box.send(new byte[] { 'M', 'S', 3 });
		idle(0);
		assertPlaying(b + 1);
		box.send(new byte[] { 'M', 'S', 2 });
		idle(0);
		assertFalse(MusicApplication.mp.isPlaying());

		view(R.id.imagerecycle).performClick(); // order -> single, and it plays on
		idle(0);
		assertEquals(1, MusicApplication.recycleMode);
		assertPlaying(b + 1);
		for (int mode : new int[] { 2, 0 }) { // -> random -> order
			view(R.id.imagerecycle).performClick();
			idle(0);
			assertEquals(mode, MusicApplication.recycleMode);
			assertTrue(MusicApplication.mp.isPlaying());
		}

		// Deleting row 0 removes the file from disk and the row from both the adapter and the list
		// view.
		File first = MusicApplication.listMusic.get(0);
		int count = list.getAdapter().getCount();
		list.getChildAt(0).findViewById(R.id.imgdelete).performClick();
		idle(0);
		assertFalse(first.exists());
		assertEquals(count - 1, list.getAdapter().getCount());
		assertEquals(count - 1, list.getChildCount());

		MusicApplication.mCurrentFile = null;
		tap(0);
		controller.pause().stop().destroy(); // the screen goes; the song plays on to its end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(MusicApplication.mp.isPlaying());
		// In order mode, after 500 ms the song at index 1 is playing, even though the activity is
		// destroyed.
		assertEquals(1, current());
	}

	/**
	 * A three-byte file that is not a playable song, appended so it follows the second-to-last
	 * song.
	 */
	@Test
	public void aSongThatFailsToLoadIsNotStartedAsPlaying() throws IOException {
		File bad = new File(MusicApplication.baseFileMusicPath, "d.wav");
		Files.write(bad.toPath(), new byte[] { 1, 2, 3 });
		MusicApplication.listMusic.add(bad);
		MusicApplication.mCurrentFile = MusicApplication.listMusic.get(MusicApplication.listMusic.size() - 2);
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		click(R.id.imgnext);
		// next still moves the current file onto the bad one, but leaves the player stopped.
		assertEquals(bad, MusicApplication.mCurrentFile);
		assertFalse(MusicApplication.mp.isPlaying());
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// No broadcast carries the play-state extra, so each one reads back the default -1.
			assertEquals(-1, sent.getIntExtra("com.jalroria.music.ismp3play", -1));
		}
	}

	/**
	 * In each loop mode the last song is made current and then the first, so both ends of the list
	 * are tested.
	 */
	@Test
	public void nextAndPreviousAtTheEndsOfTheListInEachLoopMode() {
		int last = MusicApplication.listMusic.size() - 1;
		for (int mode = 0; mode < 3; mode++) {
			MusicApplication.recycleMode = mode;
			MusicApplication.mCurrentFile = MusicApplication.listMusic.get(last);
			click(R.id.imgnext);
			if (mode == 0) {
				assertEquals(0, current()); // order: round to the first
			} else if (mode == 1) {
				assertEquals(last, current()); // single: the same song again
			} else {
				assertTrue(current() >= 0); // random: any song of the list
			}
			assertTrue(MusicApplication.mp.isPlaying());

			MusicApplication.mCurrentFile = MusicApplication.listMusic.get(0);
			click(R.id.imgpre);
			assertEquals(last, current()); // previous from the first: the last, in every mode
		}
	}
}

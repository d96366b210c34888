/*
 * Runs MainFragment under Robolectric with a MusicBox on the hosted Bluetooth adapter, and checks
 * both what the box records (commands, characteristic writes, volume, lights, loop mode, current
 * track) and what the screens show. setUp resets the static MusicApplication fields the tests
 * read, so each test starts from the same values whatever ran before it. Time moves only when a
 * test calls idle, so delayed work such as the 2 s link, the command sequence and the 5 s bar hide
 * happens only once a test idles that long. start (directly or through connected) must run before
 * view, click or bleIcon, because they all read main.
 */
package com.jalroria.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.stubs.MusicBox;
import com.jalroria.music.ui.PowerOff;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.view.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** The box jobs (mode commands, connection, frames, volume, lights, playback, the TF list, power off), from MainFragment as the app opens it, with the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
	private Application app;
	private MusicBox box;
	private MainFragment main;
	/**
	 * Kept so leaveAndReturn can drive the same activity through its lifecycle.
	 */
	private ActivityController<MainFragment> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		MusicApplication.initLocalFileMusic();
		// No service or address is carried in from an earlier test, so MainFragment has to set up
		// its link itself.
		MusicApplication.mBluetoothLeService = null;
		MusicApplication.mDeviceAddress = null;
		MusicApplication.musicMode = 1;
		MusicApplication.isMPPlay = true;
		MusicApplication.sdMusicCount = 0;
		MusicApplication.recycleMode = 0;
		MusicApplication.currentMusicStr = "";
		MusicApplication.currentBoxID = "";
		MusicApplication.currentBoxModel = "";
		// The adapter is hosted before the box is built, and the box's address is what connected
		// saves as the known device.
		MusicBox.hostBluetooth(app);
		box = new MusicBox("11:22:33:44:55:66");
	}

	/**
	 * idleFor runs every main-looper task due within the span and moves the clock on; idle(0) runs
	 * only what is already due.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so its fragments and views
		// exist once this returns.
		controller = Robolectric.buildActivity(MainFragment.class).setup();
		main = controller.get();
		idle(0);
	}

	/** The user leaves the app and comes back to it: MainFragment stops and starts again. */
	private void leaveAndReturn() {
		controller.pause().stop().restart().resume();
		idle(0);
	}

	/** A box met before: MainFragment reconnects and runs its command sequence. */
	private void connected() {
		// The address has to be saved before start so that MainFragment finds it on create and
		// reconnects without a scan.
		SharePreference.putBLEAddress(app, box.address);
		start();
		// Eight seconds is the span autoScanConnectsAndRunsTheCommandSequence waits after the link
		// before the four commands have been sent.
		idle(8);
	}

	/**
	 * The fragment is looked up by its container id in main's support FragmentManager, then the
	 * view inside it by id.
	 */
	private View view(int fragment, int id) {
		return main.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(id);
	}

	private void click(int fragment, int id) {
		view(fragment, id).performClick();
		idle(0);
	}

	private int bleIcon() {
		// Gives the drawable resource the icon was last set from, so tests can compare it with
		// R.drawable.ble (no link) or R.drawable.ble2 (linked).
		return shadowOf(((ImageView) main.findViewById(R.id.blebutton)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A DOWN and an UP at the same point give the bar a single tap at height y; y = 0 is the top
	 * of the bar.
	 */
	private static void drag(View bar, float y) {
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		idle(0);
	}

	@Test
	public void autoScanConnectsAndRunsTheCommandSequence() {
		start();
		assertEquals(R.drawable.ble, bleIcon());
		box.advertise();
		idle(0);
		assertFalse(box.isConnected()); // the screen is not held while it waits: the link comes 2 s later
		idle(2);
		assertTrue(box.isConnected());
		assertEquals(R.drawable.ble2, bleIcon());
		assertEquals(box.address, SharePreference.getBLEAddress(app));
		// The command sequence and notifications start only after this further wait; commands()
		// lists them in the order the box received them.
		idle(8);
		assertTrue(box.isNotifying());
		assertEquals(Arrays.asList("AT#GTUC", "AT#CSBW", "AT#GTHW", "AT#IOGT"), box.commands());
	}

	@Test
	public void savedAddressTapsDisconnectAndPickFromTheScanList() {
		connected();
		assertTrue(box.isConnected());
		// With a saved address the app connects without scanning, so no LE scan callback is left
		// registered.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		// The first tap on a live link disconnects it; the second, with no link, opens the scan
		// list for a result.
		main.findViewById(R.id.blebutton).performClick();
		idle(0);
		assertFalse(box.isConnected());
		assertEquals(R.drawable.ble, bleIcon());

		main.findViewById(R.id.blebutton).performClick();
		// The same intent is handed back to receiveResult so the result matches this request.
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceScanActivity list = Robolectric.buildActivity(DeviceScanActivity.class, scan).setup().get();
		// The box advertises only after the list has been set up, so the list's own scan is what
		// finds it.
		box.advertise();
		ListView lv = list.getListView();
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("TimesBaby-BLE", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		lv.performItemClick(row, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Gives the scan list's result back to MainFragment, which connects to the picked device.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		idle(0);
		assertTrue(box.isConnected());
		assertEquals(R.drawable.ble2, bleIcon());
	}

	@Test
	public void framesFromTheConnectionReachTheScreens() {
		connected();
		assertEquals(box.boxId, MusicApplication.currentBoxID);
		assertEquals("JD001", MusicApplication.currentBoxModel);
		// The box reports two songs on its TF card.
		assertEquals(2, MusicApplication.sdMusicCount);
		assertEquals("型号：JD001", ((TextView) view(R.id.fragment_myinfo, R.id.tv_model)).getText().toString());
		assertEquals(60, ((SeekBar) main.findViewById(R.id.voiceseekbar)).getProgress()); // VO 8: (8+1)*100/15
	}

	@Test
	public void volumeBothWays() {
		connected();
		click(R.id.fragment_home, R.id.imgplaymode); // to TF: the bar drives the box
		VerticalSeekBar bar = (VerticalSeekBar) main.findViewById(R.id.voiceseekbar);
		// Set before the tap so that the CSBW reply reports 3.
		box.volume = 3;
		main.findViewById(R.id.imagevoice).performClick();
		idle(0);
		assertEquals("AT#CSBW", box.lastWrite().command());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// (3 + 1) * 100 / 15 is 26.67, and integer division truncates it to 26.
		assertEquals(26, bar.getProgress()); // VO 3
		drag(bar, 0); // the top: the most
		assertEquals("fff5", box.writes.get(box.writes.size() - 1).chac);
		assertEquals(15, box.volume);
		// Five seconds with no touch hides the bar again.
		idle(5);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		click(R.id.fragment_home, R.id.imgplaymode); // to phone music: the bar drives the phone
		// A tap three quarters of the way down sets a low progress; with phone music this moves
		// the phone's stream instead of the box.
		drag(bar, bar.getHeight() * 3 / 4);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The phone's volume is progress * max / 100 in integer arithmetic, so it is rounded down.
		assertEquals(bar.getProgress() * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(7, box.volume); // what HomeFragment sets the box to for phone music
	}

	@Test
	public void fourLightButtonsAndAnIoFrame() {
		connected();
		int[] buttons = { R.id.imagesnow, R.id.imageflash, R.id.imagelight, R.id.imagegreenlight };
		for (int id : buttons)
			click(R.id.fragment_home, id);
		assertTrue(box.lights[0] && box.lights[1] && box.lights[2] && box.lights[3]);
		// The exact argument bytes of the last light write are compared.
		assertArrayEquals(new byte[] { 8, 1, 0, 0 }, box.lastWrite().args());
		// the box's snow light goes off by itself and says so: the next tap turns it on again
		box.lights[0] = false;
		// The IO frame reports the snow light off, so the app's view of the light follows the box
		// and the next tap turns it on instead of off.
		box.send(box.ioFrame());
		idle(0);
		click(R.id.fragment_home, R.id.imagesnow);
		assertTrue(box.lights[0]);
	}

	@Test
	public void phoneAndTfControlsProgressAndSongName() {
		// Only the second TF song is replaced, so the first keeps the box's own name and length.
		box.songs.set(1, new MusicBox.Song("Twinkle Twinkle Little Star", false, 180));
		connected();
		// The controls are used after the app has been left and resumed, so the listeners have to
		// survive a stop and restart.
		leaveAndReturn();
		click(R.id.fragment_home, R.id.imgplay); // phone music, no song yet: pause, then play, change nothing
		click(R.id.fragment_home, R.id.imgplay);
		assertFalse(MusicApplication.mp.isPlaying());
		click(R.id.fragment_home, R.id.imgplaymode);
		// One tap on the mode button takes musicMode from 1 (set in setUp) to 3.
		assertEquals(3, MusicApplication.musicMode);
		click(R.id.fragment_home, R.id.imgplay);
		assertTrue(box.playing);
		assertEquals("03:20", ((TextView) view(R.id.fragment_home, R.id.all)).getText().toString());
		// With the first song at 03:20 (200 s), 10 s of play is 10 * 100 / 200 = 5 on the progress
		// bar.
		idle(10);
		assertEquals(5, ((SeekBar) view(R.id.fragment_home, R.id.bar)).getProgress());

		click(R.id.fragment_home, R.id.imgnext);
		assertEquals(2, box.current);
		assertEquals("Twinkle Twinkle Little Star", ((TextView) main.findViewById(R.id.label_title)).getText().toString());
		// 03:00 is the 180 s given to the replaced second song.
		assertEquals("03:00", ((TextView) view(R.id.fragment_home, R.id.all)).getText().toString());
		// The count is read before the tap so the check below proves exactly one new toast.
		int toasts = ShadowToast.shownToastCount();
		click(R.id.fragment_home, R.id.imgpre);
		assertEquals("当前播放歌曲：Song One", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount()); // the name frame is handled once
	}

	@Test
	public void modeCommandsAndTfListAndATap() {
		connected();
		leaveAndReturn();
		main.findViewById(R.id.rb_tab_talk).performClick();
		idle(0);
		ListView lv = (ListView) view(R.id.fragment_talk, R.id.lv_music);
		// The two TF songs reported at connection fill the talk tab's list.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("第二首", lv.getAdapter().getItem(1));
		// Position 1 is the second row, which the box plays as track 2.
		lv.performItemClick(null, 1, 1);
		idle(0);
		assertEquals("fff7", box.lastWrite().chac);
		assertEquals(2, box.current);
		// idle() runs every pending task so the list redraws and the row shows its playing marker.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.bofanggif).getVisibility());
		// Each tap moves the loop mode one step, and the box records the mode the tap sent.
		for (String loop : new String[] { "LOAL", "LOSI", "LORA" }) {
			click(R.id.fragment_talk, R.id.imagerecycle);
			assertEquals(loop, box.loop);
		}
		// From track 2 of two, next goes to track 1.
		click(R.id.fragment_talk, R.id.imgnext);
		assertEquals(1, box.current);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new LinkedHashSet<>();
		// The nameless device is put first so the device list on My info meets it before any
		// others.
		bonded.add(adapter.getRemoteDevice("00:11:22:33:44:B0")); // a bonded device that reports no name
		bonded.addAll(adapter.getBondedDevices());
		shadowOf(adapter).setBondedDevices(bonded);
		main.findViewById(R.id.rb_tab_localmusic).performClick();
		main.findViewById(R.id.rb_tab_myinfo).performClick();
		idle(0);
		// subList(4, …) skips the four commands from the connection sequence and leaves those sent
		// by the tab changes and loop taps, in order.
		assertEquals(Arrays.asList("AT#MUBW", "AT#SLBW", "AT#LOAL", "AT#LOSI", "AT#LORA", "AT#MDBW", "AT#BTBW", "AT#GTHW"),
				box.commands().subList(4, box.commands().size()));
	}

	@Test
	public void delayedPowerOff() {
		connected();
		click(R.id.fragment_myinfo, R.id.rl_poweroff);
		// PowerOff is built from the intent My info just started.
		PowerOff off = Robolectric.buildActivity(PowerOff.class, shadowOf(main).getNextStartedActivity()).setup().get();
		off.findViewById(R.id.tv_onehour).performClick();
		((NumberPicker) off.findViewById(R.id.minuteicker)).setValue(30);
		off.findViewById(R.id.rlbtnpoweroff).performClick();
		idle(1);
		assertEquals("AT#SPOT011e", box.lastWrite().text());
		assertEquals(90, box.offMinutes);
		// The remaining-time text may have lost a minute while the clock ran, so either 29 or 30
		// minutes is accepted.
		assertTrue(((TextView) off.findViewById(R.id.tv_delaypowerofftimeinfo)).getText().toString().matches("1小时(29|30)分"));
	}
}

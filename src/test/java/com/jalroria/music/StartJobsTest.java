/*
 * Drives the app's start-up and main screens under Robolectric and checks where each screen leads.
 * setUp resets MusicApplication's static fields, and helpers build each activity, run the main
 * looper, and read the next started Intent from the shadow Application. The screen path runs from
 * WelcomeActivity to Agreement, GuideActivity and MainFragment; startMain reaches the main screen
 * with a Bluetooth host in place and the first-run flag cleared. The tests then click views on the
 * tabs, My info and the cloud-music pages, and the PlayLrc test checks time formatting and lyric
 * reading.
 */
package com.jalroria.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.stubs.ApiServer;
import com.jalroria.music.stubs.MusicBox;
import com.jalroria.music.ui.Agreement;
import com.jalroria.music.ui.EditHomeInfoActivity;
import com.jalroria.music.ui.EditMemberInfoActivity;
import com.jalroria.music.ui.Feedback;
import com.jalroria.music.ui.GuideActivity;
import com.jalroria.music.ui.Login;
import com.jalroria.music.ui.PowerOff;
import com.jalroria.music.ui.WebViewAgreement;
import com.jalroria.music.ui.WebViewHelp;
import com.jalroria.music.ui.WebViewYinsi;
import com.jalroria.music.ui.Webview;
import com.jalroria.music.ui.WelcomeActivity;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The start, the agreement, the guide, the main tabs, cloud music, My info links, lyrics. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * Fragment containers of the main screen; assertShown expects exactly one of these five to be
	 * visible at a time.
	 */
	private static final int[] PAGES = { R.id.fragment_home, R.id.fragment_talk, R.id.fragment_loalmusic,
			R.id.fragment_myinfo, R.id.fragment_cloudmusic };
	private Application app;
	private WelcomeActivity welcome;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MusicApplication keeps its state in static fields that outlive each test, so setUp
		// refills the local music list and clears the member, box, song count and loop mode every
		// time.
		MusicApplication.initLocalFileMusic();
		MusicApplication.memberID = null;
		MusicApplication.currentBoxID = "";
		MusicApplication.sdMusicCount = 0;
		MusicApplication.recycleMode = 0;
	}

	/**
	 * Clicks and posted work only take effect once the main looper runs, so the helpers call this
	 * after each action.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher screen and its 1 s route; returns the screen it opened. */
	private Intent launch() {
		welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// WelcomeActivity routes after a delay, so the clock moves 1 s before the started Intent
		// is read; that Intent is null if nothing was opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertOpens(Class<? extends Activity> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Clears the Bluetooth service and address and registers a Bluetooth host, then clears the
	 * first-run flag so that launch() opens MainFragment.
	 */
	private MainFragment startMain() {
		MusicApplication.mBluetoothLeService = null;
		MusicApplication.mDeviceAddress = null;
		MusicBox.hostBluetooth(app);
		SharePreference.putFirstIn(app, false);
		Intent toMain = launch();
		MainFragment main = Robolectric.buildActivity(MainFragment.class, toMain).setup().get();
		idle();
		// Empties the queue of started activities so that later getNextStartedActivity calls see
		// only what the test's own clicks open.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		return main;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void assertShown(MainFragment main, int page) {
		FragmentManager fm = main.getSupportFragmentManager();
		for (int id : PAGES) {
			// The assertion requires isHidden to equal (id != page); a container without a
			// fragment would fail with a NullPointerException.
			assertEquals("page " + id, id != page, fm.findFragmentById(id).isHidden());
		}
	}

	@Test
	public void launchRoutesFirstRunsAndCopiesMusicOnLaterRuns() {
		// On a fresh run nothing has been agreed, so the launcher opens Agreement, asks for coarse
		// location and finishes.
		assertOpens(Agreement.class, launch());
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(welcome.isFinishing());
		SharePreference.putAgree(app, true);
		assertOpens(GuideActivity.class, launch());

		// With the agreement stored and the first run over, launch() opens main, loads the member
		// id from preferences and copies tone.wav into the music folder as the only song.
		SharePreference.putFirstIn(app, false);
		SharePreference.putMemberID(app, "m-1");
		assertOpens(MainFragment.class, launch());
		assertEquals("m-1", MusicApplication.memberID);
		File song = new File(MusicApplication.baseFileMusicPath, "tone.wav");
		assertEquals(4044, song.length());
		assertEquals(Arrays.asList(song), MusicApplication.listMusic);
	}

	@Test
	public void agreementLinksLoadPagesAndOnlyATickedSubmitAgrees() {
		// Cancel only finishes the screen; the second instance checks the links and the submit
		// rule.
		Agreement cancelled = Robolectric.buildActivity(Agreement.class).setup().get();
		click(cancelled, R.id.clause_cancel);
		assertTrue(cancelled.isFinishing());

		Agreement a = Robolectric.buildActivity(Agreement.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webView);
		click(a, R.id.tv_yinsi);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/apk/b.htm"));
		click(a, R.id.tv_xieyi);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/apk/a.htm"));

		// An unticked submit stores nothing, opens nothing and keeps the screen open; only after
		// the checkbox is ticked does submit store the agreement and go to the guide.
		click(a, R.id.clause_submit);
		assertFalse(SharePreference.getAgree(app));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(a.isFinishing());

		click(a, R.id.checkBox);
		assertTrue(((CheckBox) a.findViewById(R.id.checkBox)).isChecked());
		click(a, R.id.clause_submit);
		assertTrue(SharePreference.getAgree(app));
		assertOpens(GuideActivity.class, shadowOf(app).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingTheGuideMarksTheRunAndOpensMain() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// The leave button lives on the third of the three pages, so the pager jumps there before
		// the click.
		pager.setCurrentItem(2, false);
		click(guide, R.id.third_guide);

		assertFalse(SharePreference.getIsFirstIn(app));
		assertEquals(Arrays.asList(new File(MusicApplication.baseFileMusicPath, "tone.wav")), MusicApplication.listMusic);
		assertOpens(MainFragment.class, shadowOf(app).getNextStartedActivity());
		assertTrue(guide.isFinishing());
		// The first-run flag is now false, so a fresh launch skips the guide.
		assertOpens(MainFragment.class, launch());
	}

	@Test
	public void tabsShowTheirPagesAndBackReturnsHome() {
		MainFragment main = startMain();
		assertShown(main, R.id.fragment_home);
		click(main, R.id.rb_tab_talk);
		// With sdMusicCount 0 the talk tab refuses with this toast and home stays shown.
		assertEquals("sd卡还没有准备好或者卡上没有音乐请稍后再试", ShadowToast.getTextOfLatestToast());
		assertShown(main, R.id.fragment_home);

		// A nonzero song count lets every tab switch; pages[i] pairs with tabs[i], and the last
		// tab returns to home.
		MusicApplication.sdMusicCount = 2;
		int[] tabs = { R.id.rb_tab_talk, R.id.rb_tab_localmusic, R.id.rb_tab_myinfo, R.id.rb_tab_music };
		int[] pages = { R.id.fragment_talk, R.id.fragment_loalmusic, R.id.fragment_myinfo, R.id.fragment_home };
		for (int i = 0; i < tabs.length; i++) {
			click(main, tabs[i]);
			assertShown(main, pages[i]);
			assertTrue(((RadioButton) main.findViewById(tabs[i])).isChecked());
		}

		click(main, R.id.rb_tab_localmusic);
		main.getSupportFragmentManager().findFragmentById(R.id.fragment_loalmusic).getView()
				.findViewById(R.id.imagerecycle).performClick(); // single loop, no song yet: the only one plays
		idle();
		assertEquals(1, MusicApplication.recycleMode);
		assertTrue(MusicApplication.mp.isPlaying());
		assertEquals(500, MusicApplication.mp.getDuration()); // tone.wav: 4000 bytes at 8000 bytes a second
		assertEquals(View.VISIBLE, main.findViewById(R.id.cloudbutton).getVisibility());
		click(main, R.id.cloudbutton);
		assertShown(main, R.id.fragment_cloudmusic);
		// Back on the cloud page is consumed (true) and returns to home, also setting the radio
		// buttons back to the music tab.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertShown(main, R.id.fragment_home);
		assertTrue(((RadioButton) main.findViewById(R.id.rb_tab_music)).isChecked());
		assertFalse(((RadioButton) main.findViewById(R.id.rb_tab_localmusic)).isChecked());
	}

	@Test
	public void cloudProvidersOpenTheirSitesAndADownloadLandsInTheMusicFolder() throws Exception {
		MainFragment main = startMain();
		click(main, R.id.rb_tab_localmusic);
		click(main, R.id.cloudbutton);
		int[] views = { R.id.imageDuomiMusic, R.id.tvDuomi, R.id.imageBaiduMusic, R.id.tvMBaidu, R.id.imageQQMusic,
				R.id.tvQQ, R.id.imageximalaya, R.id.tvXimalaya, R.id.imageKuwo, R.id.tvKuwo, R.id.imagekugo,
				R.id.tvKugo, R.id.imageXiami, R.id.tvXiami };
		String[] sites = { Constant.DuomiMusicURL, Constant.BaiduMusicURL, Constant.QQMusicURL,
				Constant.XimalayaMusicURL, Constant.KuwoMusicURL, Constant.KugoMusicURL, Constant.XiamiMusicURL };
		Intent opened = null;
		// Each provider has an image and a text view, so views come in pairs; views[i] maps to
		// sites[i / 2], e.g. i = 3 (tvMBaidu) gives sites[1].
		for (int i = 0; i < views.length; i++) {
			click(main, views[i]);
			opened = shadowOf(app).getNextStartedActivity();
			assertOpens(Webview.class, opened);
			assertEquals(sites[i / 2], opened.getStringExtra("linkurl"));
		}
		// opened holds the Intent of the last click (Xiami), which the Webview screen loads into
		// its WebView.
		Webview page = Robolectric.buildActivity(Webview.class, opened).setup().get();
		WebView web = (WebView) page.findViewById(R.id.showwebView);
		assertEquals(Constant.XiamiMusicURL, shadowOf(web).getLastLoadedUrl());

		// start() points the JVM's HTTP proxy at ApiServer, which serves the bytes put at this URL
		// to the download listener.
		ApiServer.start();
		byte[] song = "ID3 a song".getBytes("UTF-8");
		String url = ApiServer.putFile("/down/new.mp3", song);
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", song.length);
		File saved = new File(MusicApplication.baseFileMusicPath, "new.mp3");
		// The download is written away from the test thread, so the test polls at most 200 times
		// every 25 ms (about 5 s) until the file reaches the song's size.
		for (int i = 0; i < 200 && saved.length() < song.length; i++) {
			Thread.sleep(25);
		}
		assertArrayEquals(song, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void myInfoLinksOpenTheirScreens() {
		MainFragment main = startMain();
		click(main, R.id.rb_tab_myinfo);
		int[] links = { R.id.rl_yinsi, R.id.rl_agreement, R.id.rl_help, R.id.rl_feedback, R.id.rl_poweroff };
		Class<?>[] screens = { WebViewYinsi.class, WebViewAgreement.class, WebViewHelp.class, Feedback.class,
				PowerOff.class };
		String[] pages = { "/apk/b.htm", "/apk/a.htm", "/apphelp.htm" };
		for (int i = 0; i < links.length; i++) {
			click(main, links[i]);
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			// Only the first three screens are web pages; Feedback and PowerOff are only checked
			// for being opened.
			if (i < pages.length) {
				@SuppressWarnings("unchecked")
				Activity web = Robolectric.buildActivity((Class<Activity>) screens[i], opened).setup().get();
				String url = shadowOf((WebView) web.findViewById(R.id.showwebView)).getLastLoadedUrl();
				assertTrue(url, url.endsWith(pages[i]));
			}
		}
		click(main, R.id.rl_service);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Custom home needs both a member and a connected box: with a member but an empty box id
		// it only toasts and opens nothing.
		MusicApplication.memberID = "m-1";
		click(main, R.id.rl_customhome);
		assertEquals("请连接上蓝牙音乐盒再进行自定义界面", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		MusicApplication.currentBoxID = "IMEI1";
		click(main, R.id.rl_customhome);
		assertOpens(EditHomeInfoActivity.class, shadowOf(app).getNextStartedActivity());
		click(main, R.id.rluserinfo);
		assertOpens(EditMemberInfoActivity.class, shadowOf(app).getNextStartedActivity());

		// With an empty member id it asks for login, opens Login and finishes main.
		MusicApplication.memberID = "";
		click(main, R.id.rl_customhome);
		assertEquals("请先登录后连接上蓝牙音乐盒再进行自定义界面", ShadowToast.getTextOfLatestToast());
		assertOpens(Login.class, shadowOf(app).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}

	@Test
	public void playLrcFormatsTimesAndReadsTheLyricsBesideASong() throws Exception {
		// formatMS truncates to whole seconds, so 65999 ms gives 01:05, not 01:06.
		assertEquals("01:05", PlayLrc.formatMS(65999));
		assertEquals("10:05", PlayLrc.formatMS(605000));
		assertEquals("12:34", PlayLrc.formatMS(754000));
		File dir = app.getCacheDir();
		FileOutputStream lrc = new FileOutputStream(new File(dir, "歌.lrc"));
		// The lyrics are written in GBK beside a song of the same base name; read turns the ".mp3"
		// into ".lrc", ends every line with a newline, and returns "" when no file exists.
		lrc.write("[00:01]你好\n[00:02]再见".getBytes("GBK"));
		lrc.close();
		assertEquals("[00:01]你好\n[00:02]再见\n", PlayLrc.read(new File(dir, "歌.mp3")));
		assertEquals("", PlayLrc.read(new File(dir, "none.mp3")));
	}
}

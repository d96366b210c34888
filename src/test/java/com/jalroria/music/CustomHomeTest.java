/*
 * Tests the custom-home features end to end: start seeds a logged-in member in ApiServer, passes
 * through WelcomeActivity into MainFragment with the box reconnecting, and opens My info. Tests
 * then store box looks on ApiServer through the app's own FinalHttp client, or build them in
 * EditHomeInfoActivity from pictures put in Gallery, and send the box id over the link so the home
 * page fetches and shows the look. The app, gallery and main fields are static because the static
 * helpers (open, pick, editHome, post) share them. HTTP and thumbnail work run off the main
 * thread, so waitFor alternates draining the main looper with real sleeps until its condition
 * holds.
 */
package com.jalroria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.BoxSetting;
import com.jalroria.music.images.ImgFileListActivity;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.stubs.ApiServer;
import com.jalroria.music.stubs.Gallery;
import com.jalroria.music.stubs.MusicBox;
import com.jalroria.music.ui.ColorPicker;
import com.jalroria.music.ui.EditHomeInfoActivity;
import com.jalroria.music.ui.PreviewHome;
import com.jalroria.music.ui.WelcomeActivity;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.utils.Constant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Editing the custom home, and the home page's custom look, from My info with a member and the box. */
@RunWith(RobolectricTestRunner.class)
public class CustomHomeTest {
	static Application app;
	static Gallery gallery;
	static MainFragment main;
	private MusicBox box;

	/** A logged-in member starts the app (box met before: it reconnects) and opens My info. */
	static void start(MusicBox box) throws Exception {
		// The server is started, then cleared, so members, boxes and requests from earlier tests
		// are gone.
		ApiServer.start();
		ApiServer.reset();
		app = RuntimeEnvironment.getApplication();
		gallery = Gallery.host();
		// With the first run marked done and a member id saved, WelcomeActivity moves on, and the
		// activity it starts is read below to build MainFragment.
		SharePreference.putFirstIn(app, false);
		SharePreference.putMemberID(app, ApiServer.seedMember("13800000000", "123456", "Ann"));
		SharePreference.putMobile(app, "13800000000");
		MusicApplication.mBluetoothLeService = null;
		MusicApplication.mDeviceAddress = null;
		// Cleared so the setUp wait can tell when the linked box has reported its id.
		MusicApplication.currentBoxID = null;
		MusicBox.hostBluetooth(app);
		// Without a box no address is saved, so MainFragment does not reconnect.
		if (box != null) {
			SharePreference.putBLEAddress(app, box.address);
		}
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Welcome starts MainFragment only after a delay, so the clock is run on a second first.
		idle(1000);
		main = Robolectric.buildActivity(MainFragment.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Enough time for the reconnect and its command sequence.
		idle(8000);
		main.findViewById(R.id.rb_tab_myinfo).performClick();
		idle(0);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets background work (HTTP, thumbnails) post back until done holds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round runs what is due, then sleeps 25 ms of real time so background threads can
		// post their results; 400 rounds give up after about 10 s.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			idle(0);
			Thread.sleep(25);
		}
		// A last drain applies anything posted during the final sleep before the condition is
		// checked.
		idle(0);
		assertTrue(done.getAsBoolean());
	}

	/** Starts the activity the app just asked for, as the system would. */
	static <T extends Activity> T open(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Fails here when the app opened some other screen, instead of failing later on a missing
		// view.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Lets work the new activity posts during setup run.
		idle(100);
		return activity;
	}

	static void click(AdapterView<?> list, int position) {
		// The list needs time to lay out its rows first; getChildAt gives null for a row that has
		// not been laid out.
		idle(100);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** In the picker: opens a folder, ticks pictures there, confirms. */
	static void pick(int folder, int... pictures) {
		ImgFileListActivity picker = open(ImgFileListActivity.class);
		click((AdapterView<?>) picker.findViewById(R.id.listView1), folder);
		for (int p : pictures) {
			click((AdapterView<?>) picker.findViewById(R.id.gridView1), p);
		}
		picker.findViewById(R.id.button1).performClick();
		// Confirming closes the picker and hands the choice back to the editor.
		assertTrue(picker.isFinishing());
		idle(0);
	}

	/**
	 * A DOWN and one MOVE with no UP; the editor removes a thumbnail on a vertical move of 60 and
	 * keeps it on a sideways one.
	 */
	static void swipe(View v, int dx, int dy) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40 + dx, 40 + dy, 0));
	}

	static EditHomeInfoActivity editHome() {
		main.findViewById(R.id.rl_customhome).performClick();
		return open(EditHomeInfoActivity.class);
	}

	@Before
	public void setUp() throws Exception {
		box = new MusicBox("11:22:33:44:55:66");
		start(box);
		// Both hold only after the box has registered with the server and the app has stored its
		// id from the link.
		waitFor(() -> ApiServer.box(box.boxId) != null && box.boxId.equals(MusicApplication.currentBoxID));
	}


	/** Posts through the app's HTTP client and returns the answer. */
	static String post(String url, AjaxParams params) throws Exception {
		// A one-element array lets the anonymous callback set the answer; only onSuccess writes
		// it, so a failed post leaves null and waitFor fails after about 10 s.
		final String[] answer = new String[1];
		new FinalHttp().post(url, params, new AjaxCallBack<String>() {
			@Override
			protected void onSuccess(String t) {
				answer[0] = t;
			}
		});
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	private static String upload(File file, String groupID) throws Exception {
		AjaxParams params = new AjaxParams();
		params.put("File", file);
		if (groupID != null) {
			params.put("GroupID", groupID);
		}
		// Passing the group id of an earlier upload adds the file to that group, and the same id
		// comes back.
		return new JSONObject(post(Constant.UPLOAD_ATTACHMENT, params)).getJSONObject("entity").getString("GroupID");
	}

	@Test
	public void homeShowsTheLinkedLookAndDropsItOnDisconnect() throws Exception {
		// the box's look as a save leaves it on the server: two images, top alignment, a green greeting
		String group = upload(gallery.add("DCIM", "1.jpg", 320, 240, 0), null);
		upload(gallery.add("DCIM", "2.jpg", 320, 240, 0), group);
		AjaxParams look = new AjaxParams();
		look.put("boxID", box.boxId);
		look.put("backgroundImages", group);
		look.put("backgroundImages1", group);
		look.put("IconAlineType", "3");
		// The colour is concatenated as a signed int, so 0xFF00AA00 is written as -16733696.
		look.put("ShowText", "{\"list\":[{\"viewindex\":1,\"text\":\"Welcome\",\"color\":" + 0xFF00AA00 + "}]}");
		post(Constant.SET_BOXINFO_URL, look);

		// The box id arriving over the link is what makes the home page fetch the box's look.
		box.send(box.boxId);
		View home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).getView();
		final ViewGroup images = (ViewGroup) home.findViewById(R.id.imagebackground).findViewById(R.id.fl_image_cycle);
		// Waits until both background images are in the slide view.
		waitFor(() -> images.getChildCount() == 2);
		TextView grats = (TextView) home.findViewById(R.id.tv_grats);
		assertEquals("Welcome", grats.getText().toString());
		assertEquals(0xFF00AA00, grats.getCurrentTextColor());
		assertEquals(View.GONE, home.findViewById(R.id.layout_headempty).getVisibility());
		// Ten seconds on, the slide view has moved to the second image.
		idle(10000);
		assertEquals(View.VISIBLE, images.getChildAt(1).getVisibility());
		assertEquals(View.GONE, images.getChildAt(0).getVisibility());

		MusicApplication.deviceToken = "push-token"; // the push service hands over the phone's token
		// The broadcast makes the app send the token with the member to the server; the wait
		// checks the server recorded that link.
		app.sendBroadcast(new Intent("com.jalroria.music.broadcast.umeng"));
		waitFor(() -> ApiServer.pushLinks().stream().anyMatch(l -> "push-token".equals(l.get("deviceToken"))));
		// Cleared so later tests do not start with this token.
		MusicApplication.deviceToken = "";

		// After a disconnect the look is dropped: one empty slide, no greeting, the empty header
		// back, and no saved BoxSetting.
		box.leave();
		idle(100);
		assertEquals(1, images.getChildCount());
		assertEquals("", grats.getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_headempty).getVisibility());
		assertEquals(null, MusicApplication.dbUtils.findFirst(BoxSetting.class));
	}

	/** Looks without pictures read; the default layout and a disconnect centre the buttons again after another layout. */
	@Test
	public void plainLooksReadAndCentreTheButtonsAgain() throws Exception {
		View home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_home).getView();
		final LinearLayout buttons = (LinearLayout) home.findViewById(R.id.layout_button);
		// Ends on "1" after "0", so the final disconnect check shows the buttons being centred
		// again from a non-default layout.
		for (final String mode : new String[] { "2", "0", "1" }) {
			AjaxParams look = new AjaxParams();
			look.put("boxID", box.boxId);
			look.put("IconAlineType", mode);
			post(Constant.SET_BOXINFO_URL, look);
			box.send(box.boxId);
			// Only layout "0" centres the buttons; the wait ends when the gravity matches the mode
			// just sent.
			waitFor(() -> "0".equals(mode) == (buttons.getGravity() == Gravity.CENTER));
		}
		// no pictures: the white labels stand on the page's own dark colour, not on the window's white
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.fl_image_cycle)).getChildCount());
		// A background that is not a plain colour gives 0 here, which fails the opacity check.
		int under = home.getBackground() instanceof ColorDrawable ? ((ColorDrawable) home.getBackground()).getColor() : 0;
		assertTrue(Color.alpha(under) == 0xFF && Color.luminance(under) < 0.5f);
		box.leave();
		idle(100);
		assertEquals(Gravity.CENTER, buttons.getGravity());
	}

	@Test
	public void editHomePicksDropsStylesPreviewsSavesAndResets() throws Exception {
		gallery.add("DCIM/Camera", "a.jpg", 320, 240, 0);
		File b = gallery.add("DCIM/Camera", "b.jpg", 320, 240, 0);
		final EditHomeInfoActivity edit = editHome();
		edit.findViewById(R.id.edit_bg).performClick();
		// Ticks both pictures in the first folder; the swipe below removes a.jpg, leaving b.jpg.
		pick(0, 0, 1);
		final LinearLayout thumbs = (LinearLayout) edit.findViewById(R.id.selected_image_layout);
		waitFor(() -> thumbs.getChildCount() == 2);
		swipe(thumbs.getChildAt(0), 0, 60);
		assertEquals(1, thumbs.getChildCount());
		((Spinner) edit.findViewById(R.id.spinnerViewMode)).setSelection(2);
		((EditText) edit.findViewById(R.id.edit_grats)).setText("Hello box");

		edit.findViewById(R.id.btn_pick_color).performClick();
		Intent toPicker = shadowOf(app).getNextStartedActivity();
		ColorPicker picker = Robolectric.buildActivity(ColorPicker.class, toPicker).setup().get();
		idle(100);
		View wheel = picker.findViewById(R.id.colorpickerview);
		// The assertion expects a release at three quarters of the width and half the height to
		// give hue 0, saturation 0.5 and full value.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wheel.getWidth() * 3 / 4, wheel.getHeight() / 2, 0));
		int color = shadowOf(picker).getResultIntent().getIntExtra("com.jalroria.music.pickedcolor", 0);
		assertEquals(Color.HSVToColor(new float[] { 0, 0.5f, 1 }), color);
		// Hands the picker's result back to the editor as the system would.
		shadowOf(edit).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(color, ((TextView) edit.findViewById(R.id.tv_grats)).getCurrentTextColor());

		edit.findViewById(R.id.btn_prew_home).performClick();
		// Peeked, not taken, so open() below can still take this intent and check its target.
		Intent toPreview = shadowOf(app).peekNextStartedActivity();
		assertEquals(Arrays.asList(b.getPath()), toPreview.getStringArrayListExtra("com.jalroria.music.homebgpaths"));
		assertEquals(2, toPreview.getIntExtra("com.jalroria.music.buttonviewmode", -1));
		PreviewHome preview = open(PreviewHome.class);
		TextView grats = (TextView) preview.findViewById(R.id.tv_grats);
		assertEquals("Hello box", grats.getText().toString());
		assertEquals(color, grats.getCurrentTextColor());

		edit.findViewById(R.id.tool_right).performClick();
		waitFor(() -> edit.isFinishing());
		Map<String, Object> saved = ApiServer.box(box.boxId);
		assertEquals("2", String.valueOf(saved.get("IconAlineType")));
		assertTrue(String.valueOf(saved.get("ShowText")).contains("\"text\":\"Hello box\",\"color\":" + color));
		assertEquals(1, ApiServer.groupUrls((String) saved.get("GroupID")).size());
		// The stored upload name has an extra ".jpg" after the file's own name.
		assertEquals("b.jpg.jpg", ApiServer.lastRequest("/Attachment/Create").fileNames.get("File"));

		// the home page re-links and keeps the new look; the next edit starts from it, a save of a
		// new greeting alone keeps the pictures, reset clears it all
		waitFor(() -> "Hello box".equals(((TextView) main.findViewById(R.id.tv_grats)).getText().toString()));
		final EditHomeInfoActivity again = editHome();
		assertEquals("Hello box", ((EditText) again.findViewById(R.id.edit_grats)).getText().toString());
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerViewMode)).getSelectedItemPosition());
		((EditText) again.findViewById(R.id.edit_grats)).setText("Hi again");
		again.findViewById(R.id.tool_right).performClick();
		waitFor(() -> again.isFinishing());
		assertTrue(String.valueOf(ApiServer.box(box.boxId).get("ShowText")).contains("Hi again"));
		// A save that changes only the greeting keeps the one picture group.
		assertEquals(1, ApiServer.groupUrls((String) ApiServer.box(box.boxId).get("GroupID")).size());
		final EditHomeInfoActivity reset = editHome();
		reset.findViewById(R.id.btn_reset).performClick();
		waitFor(() -> reset.isFinishing());
		assertEquals("0", String.valueOf(ApiServer.box(box.boxId).get("IconAlineType")));
		assertEquals("", String.valueOf(ApiServer.box(box.boxId).get("ShowText")));
		// Reset stores layout "0" with an empty greeting and an empty group.
		assertEquals("", ApiServer.box(box.boxId).get("GroupID"));
	}

	/** Unticked and swiped-off pictures are not uploaded; the rest go one by one into one group. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs: the thumbnails decode there too
	public void onlyThumbnailsStillShownAreUploadedIntoOneGroup() throws Exception {
		gallery.add("DCIM/Camera", "a.jpg", 320, 240, 0);
		gallery.add("DCIM/Camera", "b.jpg", 320, 240, 0);
		gallery.add("Pictures", "c.jpg", 320, 240, 0);
		gallery.add("Pictures", "d.jpg", 320, 240, 0);
		final EditHomeInfoActivity edit = editHome();
		edit.findViewById(R.id.edit_bg).performClick();
		// Ticking picture 1 twice unticks it, so this pick adds only a.jpg; the second pick adds
		// c.jpg and d.jpg, three thumbnails in all.
		pick(0, 0, 1, 1);
		edit.findViewById(R.id.edit_bg).performClick();
		pick(1, 0, 1);
		final LinearLayout thumbs = (LinearLayout) edit.findViewById(R.id.selected_image_layout);
		waitFor(() -> thumbs.getChildCount() == 3);
		// A sideways swipe on the middle thumbnail (c.jpg) keeps it; the upward swipe after it
		// removes it, leaving a.jpg and d.jpg.
		swipe(thumbs.getChildAt(1), 60, 0);
		assertEquals(3, thumbs.getChildCount());
		swipe(thumbs.getChildAt(1), 0, -60);
		assertEquals(2, thumbs.getChildCount());

		edit.findViewById(R.id.tool_right).performClick();
		waitFor(() -> edit.isFinishing());
		List<ApiServer.Request> uploads = ApiServer.requests().stream()
				.filter(r -> r.path.endsWith("/Attachment/Create")).collect(Collectors.toList());
		assertEquals(new HashSet<String>(Arrays.asList("a.jpg.jpg", "d.jpg.jpg")),
				uploads.stream().map(r -> r.fileNames.get("File")).collect(Collectors.toSet()));
		// The first upload has no group; the second carries the group the first returned, which is
		// the group saved on the box.
		assertEquals(null, uploads.get(0).params.get("GroupID"));
		String group = (String) ApiServer.box(box.boxId).get("GroupID");
		assertEquals(group, uploads.get(1).params.get("GroupID"));
		assertEquals(2, ApiServer.groupUrls(group).size());
	}

	/** A failed upload and a picture gone before preview and save are told, and leave no dialog up. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void saveFailuresAreToldAndAPictureGoneIsSkippedInPreview() throws Exception {
		File a = gallery.add("DCIM/Camera", "a.jpg", 320, 240, 0);
		final EditHomeInfoActivity edit = editHome();
		edit.findViewById(R.id.edit_bg).performClick();
		pick(0, 0);
		final LinearLayout thumbs = (LinearLayout) edit.findViewById(R.id.selected_image_layout);
		waitFor(() -> thumbs.getChildCount() == 1);

		// no network: the upload fails
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		try {
			edit.findViewById(R.id.tool_right).performClick();
			waitFor(() -> "更新失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Runs whether or not the wait passes, so later requests reach the server again.
			ApiServer.start();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the picture is deleted: the preview shows an empty slide, the save uploads nothing
		assertTrue(a.delete());
		edit.findViewById(R.id.btn_prew_home).performClick();
		PreviewHome preview = open(PreviewHome.class);
		// The missing picture gives one empty slide instead of stopping the preview.
		assertEquals(1, ((ViewGroup) preview.findViewById(R.id.fl_image_cycle)).getChildCount());
		// Cleared so the toast checked next comes from this save.
		ShadowToast.reset();
		edit.findViewById(R.id.tool_right).performClick();
		idle(100);
		assertEquals("更新失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(edit.isFinishing());
		// Nothing reached the upload endpoint, so the failed first save left no upload on record
		// either.
		assertEquals(null, ApiServer.lastRequest("/Attachment/Create"));
	}
}

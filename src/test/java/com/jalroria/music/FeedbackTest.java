/*
 * Tests the feedback screens against ApiServer: setUp seeds a member and sets its id and mobile in
 * both the saved preferences and the MusicApplication static fields. The tests open Feedback (from
 * My info or directly) and ShowMsgReplyActivity (from a list row or by message id), then check
 * list rows, toasts, the reply screen's texts and the requests ApiServer recorded. Server calls
 * finish on other threads, so waitFor advances the main looper 25 ms and sleeps 25 ms of real time
 * per round, giving up after 200 rounds.
 */
package com.jalroria.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.LeaveMessageEntity;
import com.jalroria.music.db.DbUtils;
import com.jalroria.music.stubs.ApiServer;
import com.jalroria.music.stubs.MusicBox;
import com.jalroria.music.ui.Feedback;
import com.jalroria.music.ui.Login;
import com.jalroria.music.ui.ShowMsgReplyActivity;
import com.jalroria.music.ui.fragment.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Feedback, from the My info page, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private static final String MOBILE = "13800000000";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ApiServer.start();
		ApiServer.reset();
		String id = ApiServer.seedMember(MOBILE, "123456", "张三");
		SharePreference.putMemberID(app, id);
		MusicApplication.memberID = id;
		MusicApplication.bindMobile = MOBILE;
		MusicApplication.initLocalFileMusic();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	private static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// -1 when no adapter is set, so a wait for a count is not met before the list has loaded
		// at all.
		return adapter == null ? -1 : adapter.getCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void send(Feedback fb, String msg) {
		((EditText) fb.findViewById(R.id.leave_msg_edit)).setText(msg);
		fb.findViewById(R.id.tool_right).performClick();
	}

	/**
	 * DOWN at the first y, a MOVE for each later y, then UP at the last, all at x = 100.
	 */
	private static void drag(View view, float... ys) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
	}

	@Test
	public void listSendOpenReplyComeBackAndPull() throws Exception {
		String old = ApiServer.seedFeedback(MOBILE, "音箱很好");
		// A message that already has an answer, so it shows a reply when opened.
		ApiServer.answer(old, "谢谢支持");
		MusicApplication.mBluetoothLeService = null;
		MusicApplication.mDeviceAddress = null;
		MusicBox.hostBluetooth(app);
		MainFragment main = Robolectric.buildActivity(MainFragment.class).setup().get();
		main.findViewById(R.id.rb_tab_myinfo).performClick();
		main.getSupportFragmentManager().findFragmentById(R.id.fragment_myinfo).getView()
				.findViewById(R.id.rl_feedback).performClick();
		Feedback fb = Robolectric.buildActivity(Feedback.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) fb.findViewById(R.id.msg_list);
		waitFor(() -> rows(list) == 1);
		// The loaded messages are also stored in the local database.
		assertEquals(1, MusicApplication.dbUtils.findAll(LeaveMessageEntity.class).size());

		send(fb, "希望有更多灯效");
		waitFor(() -> rows(list) == 2);
		assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
		// The server receives the typed text in the "cont" parameter.
		assertEquals("希望有更多灯效", ApiServer.lastRequest("/Feedback/Create").params.get("cont"));

		list.getChildAt(1).performClick(); // the older, answered one
		// Kept so this intent can be passed back with the result later.
		Intent open = shadowOf(fb).getNextStartedActivityForResult().intent;
		ShowMsgReplyActivity show = Robolectric.buildActivity(ShowMsgReplyActivity.class, open).setup().get();
		assertEquals("音箱很好", text(show, R.id.show_self_msg));
		assertEquals("谢谢支持", text(show, R.id.show_reply));
		// The time shown is the server's FeedbackTime for the second message in its list.
		assertEquals(ApiServer.feedback(MOBILE).get(1).get("FeedbackTime"), text(show, R.id.txt_leave_msgtime));
		list.getChildAt(0).performClick();
		ShowMsgReplyActivity unanswered = Robolectric.buildActivity(ShowMsgReplyActivity.class,
				shadowOf(fb).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("暂无回复", text(unanswered, R.id.show_reply));

		ListAdapter before = list.getAdapter();
		// Back on the reply screen sets the result that Feedback reloads on.
		unanswered.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(fb).receiveResult(open, shadowOf(unanswered).getResultCode(), null);
		assertNotSame(before, list.getAdapter()); // reloaded from the database
		assertEquals(2, rows(list));

		// Added on the server only, so the third row can come only from the pull refresh.
		ApiServer.seedFeedback(MOBILE, "从别的手机留的言");
		View refreshable = fb.findViewById(R.id.refreshable_leavemsg_view);
		// Pulling down from 50 to 400 goes past the refresh point, and the header text changes to
		// the refreshing string.
		drag(refreshable, 50, 80, 120, 200, 400);
		assertEquals(app.getString(R.string.refreshing), text(fb, R.id.description));
		waitFor(() -> rows(list) == 3);
	}

	@Test
	public void emptyAndRepeatedSendsAreRefusedNoneYetAndNoMember() throws Exception {
		Feedback fb = Robolectric.buildActivity(Feedback.class).setup().get();
		waitFor(() -> "你还没有留言".equals(text(fb, R.id.txt_empty)));

		// Text that is only spaces counts as empty and is refused without a request.
		send(fb, "  ");
		assertEquals("你还没有填写留言", ShadowToast.getTextOfLatestToast());
		send(fb, "第一条");
		// The second send is made once the first has reached the server, inside the 10 s limit.
		waitFor(() -> ApiServer.lastRequest("/Feedback/Create") != null);
		send(fb, "第二条"); // within 10 s
		assertEquals("请勿短时间内重复提交！", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "留言成功".equals(ShadowToast.getTextOfLatestToast()));
		// The refused send never reached the server, so it holds one message.
		assertEquals(1, ApiServer.feedback(MOBILE).size());

		// With no member id, Feedback sends the user to Login.
		SharePreference.putMemberID(app, "");
		Feedback nobody = Robolectric.buildActivity(Feedback.class).setup().get();
		assertEquals(Login.class.getName(), shadowOf(nobody).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void replyByMessageIdAndReturnWithTheDatabaseUnreadable() throws Exception {
		String id = ApiServer.seedFeedback(MOBILE, "音箱很好");
		ApiServer.answer(id, "谢谢支持");
		// no entity, only the message id, as a notification would open it
		Intent byId = new Intent(app, ShowMsgReplyActivity.class).putExtra("留言", "{\"leaveMessageId\":\"" + id + "\"}");
		ShowMsgReplyActivity show = Robolectric.buildActivity(ShowMsgReplyActivity.class, byId).setup().get();
		waitFor(() -> "谢谢支持".equals(text(show, R.id.show_reply)));
		assertEquals("音箱很好", text(show, R.id.show_self_msg));

		Feedback fb = Robolectric.buildActivity(Feedback.class).setup().get();
		ListView list = (ListView) fb.findViewById(R.id.msg_list);
		waitFor(() -> rows(list) == 1);
		DbUtils.DaoConfig unreadable = new DbUtils.DaoConfig(app);
		// /dev/null is not a directory, so no database can be opened at this path.
		unreadable.setDbName("/dev/null/jdmusic.db");
		MusicApplication.dbUtils = DbUtils.create(unreadable);
		// The reload fails on the unreadable database, and the list keeps the one row it already
		// had.
		fb.onActivityResult(102, Activity.RESULT_OK, null);
		assertEquals(1, rows(list));
	}
}

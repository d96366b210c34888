/*
 * These tests drive the account screens as a user would, by typing into fields and clicking
 * buttons, while ApiServer answers the requests and records them. Requests run in the background,
 * so idleUntil repeatedly idles the main looper until a toast, a finishing screen or a server
 * record shows the outcome. next and lastOpened pop the started-activity queue to follow
 * navigation, and next builds the following screen from the same intent. setUp resets ApiServer
 * and the static member fields of MusicApplication before each test.
 */
package com.jalroria.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.bean.Member;
import com.jalroria.music.db.sqlite.WhereBuilder;
import com.jalroria.music.stubs.ApiServer;
import com.jalroria.music.stubs.MusicBox;
import com.jalroria.music.ui.Changepassword;
import com.jalroria.music.ui.EditMemberInfoActivity;
import com.jalroria.music.ui.Feedback;
import com.jalroria.music.ui.Login;
import com.jalroria.music.ui.Register;
import com.jalroria.music.ui.Verify;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.utils.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

/** The account screens against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Every test works with this one mobile number.
	 */
	private static final String MOBILE = "13800000001";
	private Application app;

	@Before
	public void setUp() {
		ApiServer.start();
		ApiServer.reset();
		app = RuntimeEnvironment.getApplication();
		MusicApplication.initLocalFileMusic(); // onTerminate releases its player
		// These are static fields, so clearing them keeps one test's login from carrying into the
		// next.
		MusicApplication.memberID = null;
		MusicApplication.bindMobile = null;
	}

	/** Runs the main looper until the condition holds while the request runs in the background. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// The loop allows at most 300 rounds of a 20 ms sleep, about 6 s, and the failure message
		// quotes the latest toast to show where the flow stopped.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
	}

	static BooleanSupplier toastIs(String text) {
		// A missing toast compares as false rather than throwing, because text is the receiver of
		// equals.
		return () -> text.equals(ShadowToast.getTextOfLatestToast());
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets checks that answer synchronously show their toast at once,
		// so callers can assert it without waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T next(Class<T> screen) {
		// Each call removes the intent from the queue; checking the class name first stops a wrong
		// screen from being built.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The same intent is passed on, so its extras reach the next screen.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private String lastOpened() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/** Verify: asks for the SMS code, types it from the outbox and checks it; returns Changepassword. */
	private Changepassword verify(Verify v, String mobile) throws Exception {
		type(v, R.id.usernamecodedetail, mobile);
		click(v, R.id.getpin);
		idleUntil(toastIs("获取成功"));
		assertFalse(v.findViewById(R.id.getpin).isClickable()); // the 60 s countdown
		// The code typed in is the one ApiServer last recorded for this mobile.
		type(v, R.id.passeordcodedetail, ApiServer.lastSms(mobile));
		click(v, R.id.part213);
		// The next intent is read only after Verify finishes, when it has surely been started.
		idleUntil(v::isFinishing);
		return next(Changepassword.class);
	}

	private Login login(String mobile, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.usernamecodedetail, mobile);
		type(login, R.id.passeordcodedetail, password);
		// This does not wait for the result; each caller waits for its own toast or for the screen
		// to finish.
		click(login, R.id.part213);
		return login;
	}

	@Test
	public void loginOpensMainAndSavesMemberOrShowsServerMessage() throws Exception {
		String id = ApiServer.seedMember(MOBILE, "secret", "张三");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the login stops before any request, which the null lastRequest
		// confirms; the saved network info is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		login(MOBILE, "secret");
		assertEquals("网络不可用，请检查网络", ShadowToast.getTextOfLatestToast());
		assertNull(ApiServer.lastRequest("/Member/Login"));
		shadowOf(cm).setActiveNetworkInfo(network);

		Login wrong = login(MOBILE, "nope");
		idleUntil(toastIs("登陆失败密码错误"));
		// A wrong password leaves the Login screen open.
		assertFalse(wrong.isFinishing());

		Login good = login(MOBILE, "secret");
		idleUntil(good::isFinishing);
		assertEquals(MainFragment.class.getName(), lastOpened());
		assertEquals(id, MusicApplication.memberID);
		assertEquals(id, SharePreference.getMemberID(app));
		assertEquals("张三", SharePreference.getMemberName(app));
		// Besides the static field and the preferences, the member row must also reach the local
		// database.
		Member saved = MusicApplication.dbUtils.findFirst(Member.class, WhereBuilder.b("memberID", "=", id));
		assertEquals(MOBILE, saved.getBindMobile());
		idleUntil(() -> !ApiServer.pushLinks().isEmpty()); // the push token report
		assertEquals(id, ApiServer.pushLinks().get(0).get("memberID"));

		// An HTML error page as the response body must lead to the generic failure toast while the
		// screen stays open.
		ApiServer.answerText("/Member/Login", "<html><body>502 Bad Gateway</body></html>");
		Login errorPage = login(MOBILE, "secret");
		idleUntil(toastIs("登陆失败"));
		assertFalse(errorPage.isFinishing());
	}

	@Test
	public void registerThroughVerifyAndChangepassword() throws Exception {
		click(Robolectric.buildActivity(Login.class).setup().get(), R.id.register);
		Verify v = next(Verify.class);
		click(v, R.id.getpin);
		// An empty mobile number is rejected on the device, with no SMS request sent.
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ApiServer.lastRequest("/SendVerificationCodeSMS"));

		Changepassword c = verify(v, MOBILE);
		type(c, R.id.usernamecodedetail, "abc123");
		type(c, R.id.passeordcodedetail, "abc124");
		click(c, R.id.part213);
		// The mismatch is caught on the device, so the toast is checked straight after the click.
		assertEquals("两次输入密码不一样", ShadowToast.getTextOfLatestToast());
		type(c, R.id.passeordcodedetail, "abc123");
		click(c, R.id.part213);
		idleUntil(c::isFinishing);
		assertEquals(MainFragment.class.getName(), lastOpened());
		// The id taken from the server record created during registration must match the one held
		// in MusicApplication.
		assertEquals(ApiServer.memberByMobile(MOBILE).get("MemberID"), MusicApplication.memberID);
		assertTrue(ApiServer.checkPassword(MOBILE, "abc123"));
		// Feedback right after: a message goes out under the new member's mobile
		Feedback fb = Robolectric.buildActivity(Feedback.class).setup().get();
		type(fb, R.id.leave_msg_edit, "你好");
		click(fb, R.id.tool_right);
		idleUntil(() -> ApiServer.feedback(MOBILE).size() == 1);
	}

	@Test
	public void forgotPasswordSetsANewOneThatLogsIn() throws Exception {
		String id = ApiServer.seedMember(MOBILE, "old", null);
		click(Robolectric.buildActivity(Login.class).setup().get(), R.id.findpassword);
		Changepassword c = verify(next(Verify.class), MOBILE);
		// In the forgotten-password path the member id is already stored once Verify is done.
		assertEquals(id, SharePreference.getMemberID(app));
		type(c, R.id.usernamecodedetail, "new1");
		type(c, R.id.passeordcodedetail, "new1");
		click(c, R.id.part213);
		idleUntil(c::isFinishing);
		assertEquals(MainFragment.class.getName(), lastOpened());

		// memberID is cleared so that the id asserted afterwards comes from the second login.
		MusicApplication.memberID = null;
		Login l = login(MOBILE, "new1");
		idleUntil(l::isFinishing);
		assertEquals(id, MusicApplication.memberID);
	}

	@Test
	public void registerScreenPostsStoredMobileAndPasswordHash() throws Exception {
		// Register reads the mobile number from the preferences and not from a field.
		SharePreference.putMobile(app, MOBILE);
		Register r = Robolectric.buildActivity(Register.class).setup().get();
		type(r, R.id.usernamecodedetail, "pw1");
		type(r, R.id.passeordcodedetail, "pw2");
		click(r, R.id.part213);
		assertEquals("请输入相同密码", ShadowToast.getTextOfLatestToast());
		type(r, R.id.passeordcodedetail, "pw1");
		click(r, R.id.part213);
		idleUntil(r::isFinishing);
		ApiServer.Request sent = ApiServer.lastRequest("/SendVerificationCodeSMS");
		assertEquals("POST", sent.method); // the hash goes in the body, not in the URL
		assertNull(sent.query);
		// The server receives the MD5 of the password, while the preferences keep the plain text,
		// as the last assertion checks.
		assertEquals(MD5.encrypt("pw1"), sent.params.get("password"));
		assertEquals(MOBILE, sent.params.get("bindmobile"));
		assertEquals(ApiServer.memberByMobile(MOBILE).get("MemberID"), SharePreference.getMemberID(app));
		assertEquals("pw1", SharePreference.getPassword(app));
	}

	/** MainFragment with a logged-in member, as WelcomeActivity leaves it, on the My info tab. */
	private MainFragment myInfo(String id) throws Exception {
		MusicApplication.memberID = id;
		MusicApplication.bindMobile = MOBILE;
		SharePreference.putMemberID(app, id);
		SharePreference.putMobile(app, MOBILE);

		// The static Bluetooth fields are cleared so that MainFragment does not start with a
		// device left over from an earlier test.
		MusicApplication.mBluetoothLeService = null;
		MusicApplication.mDeviceAddress = null;
		MusicBox.hostBluetooth(app);
		MainFragment main = Robolectric.buildActivity(MainFragment.class).setup().get();
		click(main, R.id.rb_tab_myinfo);
		// Draining every queued intent leaves later calls to lastOpened and next with only what
		// the test itself opens.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		return main;
	}

	@Test
	public void myInfoShowsServerMemberAndLogsOut() throws Exception {
		String id = ApiServer.seedMember(MOBILE, "pw", "张三");
		MainFragment main = myInfo(id);
		TextView name = (TextView) main.findViewById(R.id.tv_name);
		idleUntil(() -> "张三".equals(name.getText().toString()));
		assertEquals("张三", MusicApplication.dbUtils.findFirst(Member.class).getTrueName());
		assertEquals("退出登录", ((TextView) main.findViewById(R.id.exit_user)).getText().toString());
		// Of the broadcast value, only JD001 is expected to appear in the model label.
		app.sendBroadcast(new Intent("com.jalroria.music.broadcast").putExtra("com.jalroria.music.model", "CHWJD001"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("型号：JD001", ((TextView) main.findViewById(R.id.tv_model)).getText().toString());

		click(main, R.id.exit_user);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Logout happens only after the confirmation dialog's positive button is pressed.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Login.class.getName(), lastOpened());
		assertTrue(main.isFinishing());
		// After logout the id is an empty string, not null, both in memory and in the preferences.
		assertEquals("", MusicApplication.memberID);
		assertEquals("", SharePreference.getMemberID(app));
		List<Member> left = MusicApplication.dbUtils.findAll(Member.class);
		// findAll is allowed to return either null or an empty list when no rows are left.
		assertTrue(left == null || left.isEmpty());
	}

	@Test
	public void editMemberSavesAndMyInfoRefreshes() throws Exception {
		String id = ApiServer.seedMember(MOBILE, "pw", "张三");
		MainFragment main = myInfo(id);
		TextView name = (TextView) main.findViewById(R.id.tv_name);
		idleUntil(() -> "张三".equals(name.getText().toString()));
		click(main, R.id.rluserinfo);
		EditMemberInfoActivity edit = next(EditMemberInfoActivity.class);
		assertEquals("张三", ((TextView) edit.findViewById(R.id.edit_truename)).getText().toString());
		type(edit, R.id.edit_truename, "李四");
		type(edit, R.id.edit_email, "li@example.com");
		type(edit, R.id.edit_sex, "女");
		click(edit, R.id.tool_right);
		idleUntil(edit::isFinishing);
		assertEquals("李四", ApiServer.member(id).get("TrueName"));
		assertEquals("li@example.com", ApiServer.member(id).get("Email"));
		assertEquals("女", MusicApplication.dbUtils.findFirst(Member.class).getSex());
		// the setmemberstatus broadcast makes My info fetch the member again
		idleUntil(() -> "李四".equals(name.getText().toString()));

		// With no member id the edit is refused on the device, so the count stays at the single
		// /Member/Edit request sent earlier.
		MusicApplication.memberID = null;
		EditMemberInfoActivity noId = Robolectric.buildActivity(EditMemberInfoActivity.class).setup().get();
		click(noId, R.id.tool_right);
		assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ApiServer.requests().stream().filter(r -> r.path.endsWith("/Member/Edit")).count());
	}
}

/*
 * Drives FinalHttp against the local ApiServer stub and checks two things: what the server
 * received, and which callbacks fired on which thread. Each test builds AjaxParams and sends a
 * post or get with a recorder callback. It then waits with idleUntil until the shared calls list
 * holds the expected number of entries, and reads the stub's last request for the path. setUp
 * starts and resets the stub before each test, so lastRequest reflects that test's requests.
 */
package com.jalroria.music;

import static com.jalroria.music.AccountJobsTest.idleUntil;
import static org.junit.Assert.*;

import android.os.Looper;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.network.AjaxCallBack;
import com.jalroria.music.network.AjaxParams;
import com.jalroria.music.network.FinalHttp;
import com.jalroria.music.stubs.ApiServer;
import com.jalroria.music.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the account jobs rest on: form vs multipart posts, GET query strings, the failure path. */
@RunWith(RobolectricTestRunner.class)
public class FinalHttpTest {
	/**
	 * Shared by every recorder in a test, so its entries ("main start", "bg success ...") arrive
	 * in order across several requests.
	 */
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		ApiServer.start();
		ApiServer.reset();
		MusicApplication.initLocalFileMusic(); // onTerminate releases its player
	}

	/** Records each callback and whether it ran on the main thread. */
	private AjaxCallBack<String> recorder() {
		return new AjaxCallBack<String>() {
			private String where() {
				// Tags each entry so the tests can assert that the callback ran on the main
				// looper.
				return Looper.myLooper() == Looper.getMainLooper() ? "main " : "bg ";
			}

			protected void onStart() {
				calls.add(where() + "start");
			}

			protected void onSuccess(String t) {
				calls.add(where() + "success " + t);
			}

			protected void onFailure(Throwable t, int errorNo, String strMsg) {
				calls.add(where() + "failure " + errorNo);
			}
		};
	}

	@Test
	public void postIsFormEncodedUtf8UnlessAFileMakesItMultipart() throws Exception {
		AjaxParams form = new AjaxParams();
		form.put("cont", "你好 & =");
		// A null value: the assertions below require that the key never reaches the server.
		form.put("mobile", (String) null);
		new FinalHttp().post(Constant.ADD_LEAVE_MSG, form, recorder());
		// Two entries, start then success or failure, mark the request as finished.
		idleUntil(() -> calls.size() == 2);
		ApiServer.Request sent = ApiServer.lastRequest("/Feedback/Create");
		assertTrue(sent.contentType, sent.contentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("你好 & =", sent.params.get("cont"));
		assertFalse(sent.params.containsKey("mobile"));

		File photo = File.createTempFile("photo", ".jpg");
		byte[] bytes = { (byte) 0xff, (byte) 0xd8, 13, 10, 45, 45, 0, (byte) 0xd9 };
		Files.write(photo.toPath(), bytes);
		AjaxParams multi = new AjaxParams();
		multi.put("GroupID", "组1");
		multi.put("File", photo);
		new FinalHttp().post(Constant.UPLOAD_ATTACHMENT, multi, recorder());
		// Four entries now: the first post's two, then this one's start and success, so index 3
		// holds the upload's result.
		idleUntil(() -> calls.size() == 4);
		sent = ApiServer.lastRequest("/Attachment/Create");
		assertTrue(sent.contentType, sent.contentType.startsWith("multipart/form-data; boundary="));
		assertEquals("组1", sent.params.get("GroupID"));
		assertEquals(photo.getName(), sent.fileNames.get("File"));
		assertArrayEquals(bytes, sent.files.get("File"));
		// The uploaded bytes can also be fetched through the first URL the stub lists for the
		// group.
		assertArrayEquals(bytes, ApiServer.file(ApiServer.groupUrls("组1").get(0)));
		assertTrue(calls.get(3), calls.get(3).startsWith("main success {\"result\":{\"IsSuccess\":1"));
	}

	@Test
	public void getSendsParamsAsQueryStringJoinedToAnExistingOne() throws Exception {
		AjaxParams params = new AjaxParams();
		params.put("mobile", "138 00");
		// GET_MSG_LIST already carries a query, so the params are joined with & rather than ?, and
		// the space is form-encoded as +.
		assertEquals(Constant.BASE_URL + "/Feedback/GetData?type=mobile&mobile=138+00",
				FinalHttp.getUrlWithQueryString(Constant.GET_MSG_LIST, params));
		new FinalHttp().get(Constant.GET_LEAVEMSGINFO, params, recorder());
		idleUntil(() -> calls.size() == 2);
		ApiServer.Request sent = ApiServer.lastRequest("/Feedback/GetData");
		assertEquals("GET", sent.method);
		// GET_LEAVEMSGINFO carries no query of its own, so the params form the whole query string.
		assertEquals("mobile=138+00", sent.query);
		assertEquals("138 00", sent.params.get("mobile"));
	}

	@Test
	public void failuresReachOnFailureOnTheMainThreadAfterOnStart() throws Exception {
		new FinalHttp().post(Constant.BASE_URL + "/Member/NoSuchCall", new AjaxParams(), recorder());
		idleUntil(() -> calls.size() == 2);
		// An HTTP error status reaches onFailure as errorNo, here 404, after onStart.
		assertEquals("[main start, main failure 404]", calls.toString());

		calls.clear();
		System.setProperty("http.proxyPort", "1"); // the server cannot be reached
		try {
			new FinalHttp().get(Constant.GET_MEMBER_INFO, null, recorder());
			idleUntil(() -> calls.size() == 2);
		} finally {
			ApiServer.start();
		}
		// With no response at all, the error number is 0.
		assertEquals("[main start, main failure 0]", calls.toString());
	}
}

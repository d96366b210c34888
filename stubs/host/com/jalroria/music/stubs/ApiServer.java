/*
 * Stand-in for the app's cloud API server behind Constant.APIHOST (http://api.example/WebApi/...),
 * the files it serves there, and the page hosts (http://portal.example, http://musicbox.example),
 * none of which can be reached here. It keeps its own state in memory (members, SMS codes,
 * feedback, uploaded files, attachment groups, boxes and their models' settings, push links) and
 * does the work of every endpoint the app calls. SMS cannot be sent: each code goes to an outbox
 * that is printed and that tests read. The app reaches it as an HTTP proxy: start() points the
 * JVM's http.proxyHost/http.proxyPort at it, so requests arrive with absolute request lines such
 * as "POST http://api.example/WebApi/Member/Login HTTP/1.1". JDK only.
 */
package com.jalroria.music.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class ApiServer {

	private static final String API = "http://api.example";
	/** The model a box has when nothing said otherwise (the app never reports the model). */
	private static final String DEFAULT_MODEL = "JD001";

	/** One request as it arrived. Parameter names are matched ignoring case, as the API does. */
	public static final class Request {
		public String method, host, path, query, contentType;
		public final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		/** Uploaded files by field name; fileNames holds the file name each was sent with. */
		public final Map<String, byte[]> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public final Map<String, String> fileNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		public String toString() {
			return method + " " + host + path + (query == null ? "" : "?" + query) + " " + params.keySet();
		}
	}

	private static HttpServer server;
	private static final Random random = new Random();

	private static final Map<String, Map<String, Object>> members = new LinkedHashMap<>();
	private static final Map<String, String> passwords = new LinkedHashMap<>(); // member id -> MD5 hex
	private static final Map<String, String> codes = new LinkedHashMap<>(); // mobile -> pending code
	private static final List<String> verified = new ArrayList<>(); // mobiles that passed a code check
	private static final List<String[]> outbox = new ArrayList<>(); // {mobile, code}
	private static final List<Map<String, Object>> feedback = new ArrayList<>();
	private static final Map<String, byte[]> files = new LinkedHashMap<>(); // path -> bytes
	private static final Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
	private static final Map<String, Map<String, Object>> boxes = new LinkedHashMap<>();
	private static final Map<String, Map<String, Object>> models = new LinkedHashMap<>();
	private static final List<Map<String, Object>> pushLinks = new ArrayList<>();
	private static final List<Request> requests = new ArrayList<>();
	private static final Map<String, String> pages = new LinkedHashMap<>(); // path end -> text answered instead
	private static int sequence;

	static {
		reset();
	}

	private ApiServer() {
	}

	// ------------------------------------------------------------------ start, reset, test access

	/**
	 * Starts the server once (for this class loader) on a free loopback port and points the JVM's
	 * HTTP proxy at it; calling again only points the proxy at it again.
	 */
	public static synchronized int start() {
		if (server == null) {
			// The server's threads inherit daemon status from the thread that starts them, so a
			// daemon thread starts it: it never keeps the JVM alive.
			final IOException[] failure = new IOException[1];
			Thread starter = new Thread(new Runnable() {
				public void run() {
					try {
						HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
						s.createContext("/", new Handler());
						s.setExecutor(Executors.newCachedThreadPool(r -> {
							Thread t = new Thread(r, "ApiServer");
							t.setDaemon(true);
							return t;
						}));
						s.start();
						server = s;
					} catch (IOException e) {
						failure[0] = e;
					}
				}
			}, "ApiServer-start");
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (server == null) {
				throw new IllegalStateException("ApiServer did not start", failure[0]);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port()));
		System.setProperty("http.nonProxyHosts", "");
		return port();
	}

	private static synchronized int port() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	/** Forgets everything and sets up the default model again; the server keeps running. */
	public static synchronized void reset() {
		members.clear();
		passwords.clear();
		codes.clear();
		verified.clear();
		outbox.clear();
		feedback.clear();
		files.clear();
		groups.clear();
		boxes.clear();
		models.clear();
		pushLinks.clear();
		requests.clear();
		pages.clear();
		sequence = 0;
		seedModel(DEFAULT_MODEL, new boolean[] { true, true, true, true },
				new String[] { "飘雪", "七彩灯", "内景灯", "外景灯" });
	}

	/** The last SMS code sent to this mobile, or null. */
	public static synchronized String lastSms(String mobile) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i)[0].equals(mobile)) {
				return outbox.get(i)[1];
			}
		}
		return null;
	}

	/** A registered member; returns its MemberID. */
	public static synchronized String seedMember(String mobile, String password, String trueName) {
		Map<String, Object> m = newMember(mobile, md5(password));
		m.put("TrueName", trueName);
		return (String) m.get("MemberID");
	}

	/** A copy of the member's fields as the API answers them (no password), or null. */
	public static synchronized Map<String, Object> member(String memberID) {
		Map<String, Object> m = members.get(memberID);
		return m == null ? null : new LinkedHashMap<>(m);
	}

	public static synchronized Map<String, Object> memberByMobile(String mobile) {
		Map<String, Object> m = byMobile(mobile);
		return m == null ? null : new LinkedHashMap<>(m);
	}

	/** Whether this is the member's password now. */
	public static synchronized boolean checkPassword(String mobile, String password) {
		Map<String, Object> m = byMobile(mobile);
		return m != null && md5(password).equalsIgnoreCase(passwords.get(m.get("MemberID")));
	}

	/** Button lines and notes of a box model (lines and notes have four entries each). */
	private static synchronized void seedModel(String model, boolean[] lines, String[] notes) {
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("BoxSettingID", "BS-" + model);
		s.put("BoxModel", model);
		for (int i = 0; i < 4; i++) {
			s.put("Line" + (i + 1), lines[i]);
			s.put("Note" + (i + 1), notes[i]);
			s.put("Icon" + (i + 1), null);
		}
		s.put("BackgroundImage", null);
		s.put("BackgroundImage1", null);
		models.put(model, s);
	}

	/** A copy of what the server stores for the box (BoxModel, GroupID, IconAlineType, ShowText), or null. */
	public static synchronized Map<String, Object> box(String boxID) {
		Map<String, Object> b = boxes.get(boxID);
		return b == null ? null : new LinkedHashMap<>(b);
	}

	/** The URLs of the images in an attachment group, in upload order. */
	public static synchronized List<String> groupUrls(String groupID) {
		List<String> urls = new ArrayList<>();
		List<Map<String, Object>> group = groups.get(groupID);
		if (group != null) {
			for (Map<String, Object> a : group) {
				urls.add((String) a.get("Path"));
			}
		}
		return urls;
	}

	/** Copies of the feedback messages of this mobile, newest first. */
	public static synchronized List<Map<String, Object>> feedback(String mobile) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> f : feedback) {
			if (mobile.equals(f.get("Mobile"))) {
				list.add(0, new LinkedHashMap<>(f));
			}
		}
		return list;
	}

	/** Stores a message as if the app had sent it; returns its LeaveMessageID. */
	public static synchronized String seedFeedback(String mobile, String cont) {
		return (String) addFeedback(mobile, "产品", cont).get("LeaveMessageID");
	}

	/** The service's reply to a message. */
	public static synchronized void answer(String leaveMessageID, String reply) {
		for (Map<String, Object> f : feedback) {
			if (leaveMessageID.equals(f.get("LeaveMessageID"))) {
				f.put("AnswerCont", reply);
				f.put("AnswerUID", "1");
				f.put("AnswerUName", "客服");
				f.put("AnswerDate", now());
			}
		}
	}

	/** Copies of the push links (memberID, boxID, deviceToken, time) reported by AppMemberBox/Create. */
	public static synchronized List<Map<String, Object>> pushLinks() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> l : pushLinks) {
			list.add(new LinkedHashMap<>(l));
		}
		return list;
	}

	/** Serves these bytes at http://api.example + path (path starts with "/"); returns the URL. */
	public static synchronized String putFile(String path, byte[] data) {
		files.put(path, data);
		return API + path;
	}

	/** The bytes served at this URL, or null. */
	public static synchronized byte[] file(String url) {
		return files.get(url.startsWith(API) ? url.substring(API.length()) : url);
	}

	/** Every request received since the last reset, oldest first. */
	public static synchronized List<Request> requests() {
		return new ArrayList<>(requests);
	}

	/** From now on the API call whose path ends with this answers this text as it is (say an error page), with 200. */
	public static synchronized void answerText(String pathEnd, String text) {
		pages.put(pathEnd.toLowerCase(Locale.ROOT), text);
	}

	/** The last request whose path ends with this (e.g. "/Member/Login"), or null. */
	public static synchronized Request lastRequest(String pathEnd) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).path.toLowerCase(Locale.ROOT).endsWith(pathEnd.toLowerCase(Locale.ROOT))) {
				return requests.get(i);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ HTTP

	private static final class Handler implements HttpHandler {
		public void handle(HttpExchange ex) throws IOException {
			try {
				Request req = parse(ex);
				int status = 200;
				String type = "application/json; charset=utf-8";
				byte[] body;
				synchronized (ApiServer.class) {
					requests.add(req);
					String host = req.host == null ? "api.example" : req.host.toLowerCase(Locale.ROOT);
					String path = req.path.toLowerCase(Locale.ROOT);
					Object answer = null;
					if (host.equals("api.example")) {
						if (path.startsWith("/webapi/")) {
							answer = api(path.substring("/webapi".length()), req);
							for (Map.Entry<String, String> page : pages.entrySet()) {
								if (path.endsWith(page.getKey())) {
									answer = page.getValue().getBytes(StandardCharsets.UTF_8);
									type = "text/html; charset=utf-8";
								}
							}
						} else if (req.method.equals("GET") && files.containsKey(req.path)) {
							answer = files.get(req.path);
							type = contentType(req.path);
						}
					} else if ((host.equals("portal.example") || host.equals("musicbox.example"))
							&& (path.endsWith(".htm") || path.endsWith(".html"))) {
						answer = ("<html><head><meta charset=\"utf-8\"><title>" + req.path + "</title></head><body><h1>"
								+ req.path + "</h1><p>" + host + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
						type = "text/html; charset=utf-8";
					}
					if (answer == null) {
						status = 404;
						type = "text/plain; charset=utf-8";
						body = ("no such resource: " + req.path).getBytes(StandardCharsets.UTF_8);
					} else if (answer instanceof byte[]) {
						body = (byte[]) answer;
					} else {
						body = json(answer).getBytes(StandardCharsets.UTF_8);
					}
				}
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			} catch (RuntimeException e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		}
	}

	private static Request parse(HttpExchange ex) throws IOException {
		Request req = new Request();
		URI uri = ex.getRequestURI();
		req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		req.host = uri.getHost() != null ? uri.getHost() : hostHeader(ex);
		req.path = uri.getPath();
		req.query = uri.getRawQuery();
		req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
		if (req.query != null) {
			decodeForm(req.query, req.params);
		}
		byte[] body = readAll(ex.getRequestBody());
		String ct = req.contentType == null ? "" : req.contentType.toLowerCase(Locale.ROOT);
		if (ct.startsWith("application/x-www-form-urlencoded")) {
			decodeForm(new String(body, StandardCharsets.ISO_8859_1), req.params);
		} else if (ct.startsWith("multipart/form-data")) {
			decodeMultipart(body, req.contentType.substring(req.contentType.indexOf("boundary=") + 9).replace("\"", ""), req);
		}
		return req;
	}

	private static String hostHeader(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? null : host.replaceAll(":\\d+$", "");
	}

	private static void decodeForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			params.put(key, value);
		}
	}

	private static void decodeMultipart(byte[] body, String boundary, Request req) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int dataEnd = next - 2; // CRLF before the next delimiter
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			if (fileName != null) {
				req.files.put(name, data);
				req.fileNames.put(name, fileName);
			} else if (name != null) {
				req.params.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String headerValue(String headers, String attribute) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static String contentType(String path) {
		String p = path.toLowerCase(Locale.ROOT);
		if (p.endsWith(".png")) {
			return "image/png";
		}
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (p.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		return "application/octet-stream";
	}

	// ------------------------------------------------------------------ the API

	/** Answers one API call (path without "/webapi", lower case); null when there is no such call. */
	private static Object api(String path, Request req) {
		Map<String, String> p = req.params;
		switch (path) {
		case "/member/login":
			return login(p);
		case "/member/getentity":
			return getEntity(p);
		case "/member/sendverificationcodesms":
			return p.containsKey("mobile") || !p.containsKey("bindmobile") ? sendSms(p) : registerWithHash(p);
		case "/member/checkverificationcode":
			return checkCode(p);
		case "/member/getforgetpasswordid":
			return getForgetPasswordID(p);
		case "/member/create":
			return createMember(p);
		case "/member/edit":
			return editMember(p);
		case "/member/uploadphoto":
			return uploadPhoto(req);
		case "/feedback/getdata":
			return feedbackData(p);
		case "/feedback/create":
			return feedbackCreate(p);
		case "/attachment/create":
			return attachmentCreate(req);
		case "/boxinfo/devicelink":
			return deviceLink(p);
		case "/boxinfo/edit":
			return boxEdit(p);
		case "/boxsetting/getentitybyboxmodel":
			return settingByModel(p);
		case "/appmemberbox/create":
			return pushLink(p);
		default:
			return null;
		}
	}

	private static Object login(Map<String, String> p) {
		Map<String, Object> m = byMobile(p.get("mobile"));
		if (m == null) {
			return fail("该手机号未注册");
		}
		if (!md5(str(p.get("password"))).equalsIgnoreCase(passwords.get(m.get("MemberID")))) {
			return fail("密码错误");
		}
		m.put("LastTime", now());
		m.put("UserToken", UUID.randomUUID().toString());
		return answer(ok(""), "member", m);
	}

	private static Object getEntity(Map<String, String> p) {
		Map<String, Object> m = members.get(p.get("ID"));
		return m == null ? fail("会员不存在") : answer(ok(""), "member", m);
	}

	/** isReg=1: the mobile must be new (registration); otherwise it must be registered (forgotten password). */
	private static Object sendSms(Map<String, String> p) {
		String mobile = str(p.get("mobile")).trim();
		if (mobile.isEmpty()) {
			return fail("手机号不能为空");
		}
		boolean registered = byMobile(mobile) != null;
		if ("1".equals(p.get("isReg")) && registered) {
			return fail("该手机号已注册");
		}
		if (!"1".equals(p.get("isReg")) && !registered) {
			return fail("该手机号未注册");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		outbox.add(new String[] { mobile, code });
		System.out.println("[ApiServer] SMS to " + mobile + ": 您的验证码是" + code);
		return answer(ok(""), null, null);
	}

	/** The Register screen's form: bindmobile and the MD5 of the password, no code. */
	private static Object registerWithHash(Map<String, String> p) {
		String mobile = str(p.get("bindmobile")).trim();
		String hash = str(p.get("password"));
		if (mobile.isEmpty()) {
			return fail("手机号不能为空");
		}
		if (byMobile(mobile) != null) {
			return fail("该手机号已注册");
		}
		if (hash.isEmpty()) {
			return fail("密码不能为空");
		}
		return answer(ok(""), "member", newMember(mobile, hash.toLowerCase(Locale.ROOT)));
	}

	private static boolean takeCode(Map<String, String> p) {
		String mobile = str(p.get("mobile"));
		String code = codes.get(mobile);
		if (code == null || !code.equals(str(p.get("code")).trim())) {
			return false;
		}
		codes.remove(mobile);
		return true;
	}

	private static Object checkCode(Map<String, String> p) {
		if (!takeCode(p)) {
			return fail("验证码错误");
		}
		verified.add(str(p.get("mobile")));
		return answer(ok(""), null, null);
	}

	/** Checks the code; the member id comes back in ErrorMsg. */
	private static Object getForgetPasswordID(Map<String, String> p) {
		Map<String, Object> m = byMobile(p.get("mobile"));
		if (m == null) {
			return fail("该手机号未注册");
		}
		if (!takeCode(p)) {
			return fail("验证码错误");
		}
		return answer(ok((String) m.get("MemberID")), null, null);
	}

	/** Registration after a code check; the new member id comes back in ErrorMsg. */
	private static Object createMember(Map<String, String> p) {
		String mobile = str(p.get("BindMobile")).trim();
		String password = str(p.get("PassWord"));
		if (mobile.isEmpty()) {
			return fail("手机号不能为空");
		}
		if (byMobile(mobile) != null) {
			return fail("该手机号已注册");
		}
		if (!verified.contains(mobile)) {
			return fail("请先验证手机号");
		}
		if (password.isEmpty()) {
			return fail("密码不能为空");
		}
		verified.remove(mobile);
		Map<String, Object> m = newMember(mobile, md5(password));
		return answer(ok((String) m.get("MemberID")), "member", m);
	}

	/** Changes the fields that were sent (PassWord, TrueName, Email, Sex, BindMobile) of member ID. */
	private static Object editMember(Map<String, String> p) {
		Map<String, Object> m = members.get(p.get("ID"));
		if (m == null) {
			return fail("会员不存在");
		}
		if (p.containsKey("PassWord") && p.get("PassWord").isEmpty()) {
			return fail("密码不能为空");
		}
		if (p.containsKey("BindMobile")) {
			String mobile = p.get("BindMobile").trim();
			Map<String, Object> other = byMobile(mobile);
			if (mobile.isEmpty()) {
				return fail("手机号不能为空");
			}
			if (other != null && other != m) {
				return fail("该手机号已被使用");
			}
			m.put("BindMobile", mobile);
		}
		if (p.containsKey("PassWord")) {
			passwords.put((String) m.get("MemberID"), md5(p.get("PassWord")));
		}
		for (String field : new String[] { "TrueName", "Email", "Sex" }) {
			if (p.containsKey(field)) {
				m.put(field, p.get(field));
			}
		}
		m.put("OperateVer", (Integer) m.get("OperateVer") + 1);
		m.put("LastModifyUName", m.get("BindMobile"));
		m.put("LastModifyDateTime", now());
		return answer(ok(""), "member", m);
	}

	private static Object uploadPhoto(Request req) {
		Map<String, Object> m = members.get(req.params.get("ID"));
		if (m == null) {
			return fail("会员不存在");
		}
		if (!req.files.containsKey("Photo")) {
			return fail("没有上传文件");
		}
		m.put("Photo", store("/Upload/Photo/", req.fileNames.get("Photo"), req.files.get("Photo")));
		return answer(ok(""), "member", m);
	}

	/** With leaveMessageId: that message (messageEntity); otherwise the mobile's messages (rows), newest first. */
	private static Object feedbackData(Map<String, String> p) {
		if (p.containsKey("leaveMessageId")) {
			for (Map<String, Object> f : feedback) {
				if (p.get("leaveMessageId").equals(f.get("LeaveMessageID"))) {
					return answer(ok(""), "messageEntity", f);
				}
			}
			return fail("留言不存在");
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> f : feedback) {
			if (f.get("Mobile").equals(p.get("mobile"))) {
				rows.add(0, f);
			}
		}
		return answer(ok(""), "rows", rows);
	}

	private static Object feedbackCreate(Map<String, String> p) {
		String mobile = str(p.get("mobile")).trim();
		String cont = str(p.get("cont")).trim();
		if (mobile.isEmpty()) {
			return fail("请先登录");
		}
		if (cont.isEmpty()) {
			return fail("留言内容不能为空");
		}
		return answer(ok(""), "messageEntity", addFeedback(mobile, str(p.get("FeedbackType")), cont));
	}

	private static Map<String, Object> addFeedback(String mobile, String type, String cont) {
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("id", ++sequence);
		f.put("LeaveMessageID", UUID.randomUUID().toString());
		f.put("Mobile", mobile);
		f.put("Cont", cont);
		f.put("FeedbackTime", now());
		f.put("AnswerCont", null);
		f.put("AnswerUID", null);
		f.put("AnswerUName", null);
		f.put("AnswerDate", null);
		f.put("FeedbackType", type);
		feedback.add(f);
		return f;
	}

	/** Stores one image in a group: the given GroupID, or a new group when none is given. */
	private static Object attachmentCreate(Request req) {
		if (!req.files.containsKey("File")) {
			return fail("没有上传文件");
		}
		String groupID = str(req.params.get("GroupID")).trim();
		if (groupID.isEmpty()) {
			groupID = UUID.randomUUID().toString();
		}
		List<Map<String, Object>> group = groups.get(groupID);
		if (group == null) {
			group = new ArrayList<>();
			groups.put(groupID, group);
		}
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("id", ++sequence);
		a.put("GroupID", groupID);
		a.put("Path", store("/Upload/Attachment/", req.fileNames.get("File"), req.files.get("File")));
		a.put("Sort", (float) group.size());
		group.add(a);
		return answer(ok(""), "entity", a);
	}

	/** A box reports itself: its BoxSetting (its model's lines, notes, icons and its own look). */
	private static Object deviceLink(Map<String, String> p) {
		String id = str(p.get("id")).trim();
		if (id.isEmpty()) {
			return fail("盒子编号不能为空");
		}
		Map<String, Object> b = box(id, DEFAULT_MODEL);
		b.put("LastLinkTime", now());
		return answer(ok(""), "boxSetting", setting(b));
	}

	/** Stores a box's background group, alignment and greeting; a field sent empty is cleared, one not sent stays. */
	private static Object boxEdit(Map<String, String> p) {
		Map<String, Object> b = boxes.get(str(p.get("boxID")));
		if (b == null) {
			return fail("盒子不存在");
		}
		if (p.containsKey("IconAlineType")) {
			try {
				b.put("IconAlineType", Integer.parseInt(p.get("IconAlineType").trim()));
			} catch (NumberFormatException e) {
				return fail("IconAlineType 无效");
			}
		}
		if (p.containsKey("backgroundImages")) {
			b.put("GroupID", p.get("backgroundImages"));
		}
		if (p.containsKey("ShowText")) {
			b.put("ShowText", p.get("ShowText"));
		}
		return answer(ok(""), "boxSetting", setting(b));
	}

	private static Object settingByModel(Map<String, String> p) {
		Map<String, Object> s = models.get(str(p.get("boxmodel")));
		if (s == null) {
			return fail("无此型号配置");
		}
		Map<String, Object> setting = new LinkedHashMap<>(s);
		setting.put("id", s.get("BoxSettingID"));
		setting.put("IconAlineType", 0);
		setting.put("BackgroundImages", "");
		setting.put("BackgroundImages1", "");
		setting.put("ShowText", "");
		return answer(ok(""), "boxSetting", setting);
	}

	private static Object pushLink(Map<String, String> p) {
		String memberID = str(p.get("memberID"));
		if (!members.containsKey(memberID)) {
			return fail("会员不存在");
		}
		String boxID = str(p.get("boxID"));
		for (int i = pushLinks.size() - 1; i >= 0; i--) {
			if (memberID.equals(pushLinks.get(i).get("memberID")) && boxID.equals(pushLinks.get(i).get("boxID"))) {
				pushLinks.remove(i);
			}
		}
		Map<String, Object> link = new LinkedHashMap<>();
		link.put("memberID", memberID);
		link.put("boxID", boxID);
		link.put("deviceToken", str(p.get("deviceToken")));
		link.put("time", now());
		pushLinks.add(link);
		return answer(ok(""), null, null);
	}

	// ------------------------------------------------------------------ state helpers

	private static Map<String, Object> newMember(String mobile, String passwordHash) {
		String id = UUID.randomUUID().toString();
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", id);
		m.put("OperateVer", 0);
		m.put("MemberID", id);
		m.put("TrueName", null);
		m.put("UserToken", null);
		m.put("Email", null);
		m.put("Enable", true);
		m.put("InputUName", mobile);
		m.put("InputDate", now());
		m.put("LastModifyUName", null);
		m.put("LastModifyDateTime", null);
		m.put("BindMobile", mobile);
		m.put("LastIP", null);
		m.put("LastTime", null);
		m.put("Photo", null);
		m.put("Sex", null);
		members.put(id, m);
		passwords.put(id, passwordHash);
		return m;
	}

	private static Map<String, Object> byMobile(String mobile) {
		if (mobile == null) {
			return null;
		}
		for (Map<String, Object> m : members.values()) {
			if (mobile.trim().equals(m.get("BindMobile"))) {
				return m;
			}
		}
		return null;
	}

	private static Map<String, Object> box(String id, String model) {
		Map<String, Object> b = boxes.get(id);
		if (b == null) {
			b = new LinkedHashMap<>();
			b.put("id", id);
			b.put("BoxModel", model);
			b.put("GroupID", "");
			b.put("IconAlineType", 0);
			b.put("ShowText", "");
			boxes.put(id, b);
		}
		return b;
	}

	/** The BoxSetting answer for a box: BackgroundImages is its group, BackgroundImages1 the group's URLs. */
	private static Map<String, Object> setting(Map<String, Object> b) {
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("id", b.get("id"));
		Map<String, Object> model = models.get(b.get("BoxModel"));
		if (model == null) {
			model = models.get(DEFAULT_MODEL);
		}
		s.putAll(model);
		s.put("BoxModel", b.get("BoxModel"));
		s.put("IconAlineType", b.get("IconAlineType"));
		s.put("BackgroundImages", b.get("GroupID"));
		s.put("BackgroundImages1", String.join(",", groupUrls((String) b.get("GroupID"))));
		s.put("ShowText", b.get("ShowText"));
		return s;
	}

	/** Keeps an upload and returns the URL it is served at. */
	private static String store(String dir, String fileName, byte[] data) {
		String ext = ".jpg";
		if (fileName != null && fileName.lastIndexOf('.') > 0) {
			ext = fileName.substring(fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT);
		}
		return putFile(dir + UUID.randomUUID().toString().replace("-", "") + ext, data);
	}

	private static Map<String, Object> ok(String msg) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("IsSuccess", 1);
		r.put("ErrorMsg", msg);
		return r;
	}

	private static Map<String, Object> fail(String msg) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("IsSuccess", 0);
		r.put("ErrorMsg", msg);
		return answer(r, null, null);
	}

	private static Map<String, Object> answer(Map<String, Object> result, String key, Object value) {
		if (result.containsKey("IsSuccess") && !result.containsKey("result")) {
			Map<String, Object> a = new LinkedHashMap<>();
			a.put("result", result);
			result = a;
		}
		if (key != null) {
			result.put(key, value);
		}
		return result;
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ JSON

	private static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object e : (List<Object>) o) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, e);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				switch (c) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
			sb.append('"');
		}
	}
}

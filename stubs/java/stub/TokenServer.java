/*
 * A stand-in for the token server, the QR-login server and the push server, used by the tests and the
 * start command (java stub.TokenServer [port]). The real servers cannot be had here, so this one keeps
 * real state in memory (accounts, tokens and their pins, bindings, SMS and e-mail codes, protections,
 * QR sessions, launch-lock and device records, push clients) and computes every answer from it.
 * The uris are those that the app's request classes post to. The data (accounts, products, ads, game ads, version,
 * images) is read from stubs/data (system property stub.data overrides), where "{base}" stands for
 * this server's own url. SMS and e-mail codes are "sent" by printing a line to stdout.
 *
 * Failure codes besides StateCode's: 2001 wrong username or password, 2002 wrong SMS or e-mail code,
 * 2003 unknown token, 2004 unknown account, 2005 account not bound to this token, 2006 unknown product,
 * 2007 bad request, 2008 account has no e-mail, 2009 bad phone number, 3001 QR session unknown or
 * already used, 3002 QR login refused (user unknown, or the code matches no token bound to the user).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlevel.token.enums.IDCardStatus;
import com.torlevel.token.enums.ProtectStatus;
import com.torlevel.token.enums.ProtectType;
import com.torlevel.token.enums.SMSType;
import com.torlevel.token.enums.StateCode;
import com.torlevel.token.enums.ValidateType;
import com.torlevel.token.enums.VipLevel;
import com.torlevel.token.helper.OTOP;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class TokenServer {

	static final String SUCC = StateCode.SUCC.getCode();
	static final String WRONG_PASSWORD = "2001", WRONG_CODE = "2002", NO_TOKEN = "2003", NO_ACCOUNT = "2004",
			NOT_BOUND = "2005", NO_PRODUCT = "2006", BAD_REQUEST = "2007", NO_EMAIL = "2008", BAD_PHONE = "2009",
			QR_INVALID = "3001", QR_REFUSED = "3002";

	/** A passport; bind_tel_and_token may give it a phone. */
	static final class Account {
		String username, password, phone, idcard, email, vip;
	}

	/** An activated token: its serial, its server-side pin, and the passports bound to it. */
	static final class Token {
		final String sn, pin;
		final Map<String, String> bound = new LinkedHashMap<>(); // account username -> name as sent ("@name" for ESALSE)

		Token(String sn, String pin) {
			this.sn = sn;
			this.pin = pin;
		}
	}

	/** One account's protection state for one product. */
	static final class Protection {
		boolean locked, protect;
		long pTime, unpTime;
	}

	/** A website's QR-login session; user is set once a phone logged it in. */
	static final class QrSession {
		final int id;
		String user, authCode;

		QrSession(int id) {
			this.id = id;
		}
	}

	/** A failed request: answered as {state, desc}. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String state;

		Fail(String state, String desc) {
			super(desc, null, false, false);
			this.state = state;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final File dataDir = new File(System.getProperty("stub.data", "stubs/data"));
	private final Random random = new SecureRandom();

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, JSONObject> products = new LinkedHashMap<>(); // p_id -> {p_id, pdt_type, p_name, icon}
	private final JSONObject version;
	private final String ads, gameAds;

	private final Map<String, Token> tokens = new LinkedHashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>(); // phone -> last code sent
	private final Map<String, String> emailCodes = new HashMap<>(); // username -> last code sent
	private final Map<String, String[]> emailSessions = new HashMap<>(); // sessionId -> {username, code}
	private final Map<String, Protection> protections = new HashMap<>(); // username + "/" + p_id
	private final Map<String, QrSession> qrSessions = new HashMap<>(); // token -> session
	private final Map<String, String> lockRecords = new HashMap<>(); // sn -> "type:pwd"
	private final Map<String, List<Map<String, String>>> devices = new HashMap<>(); // sn -> records
	private final List<String> pushClients = new ArrayList<>();
	private final Map<String, Integer> requests = new HashMap<>(); // uri -> how many were posted

	private TokenServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		try {
			JSONArray list = new JSONArray(read("accounts.json"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Account a = new Account();
				a.username = o.getString("username");
				a.password = o.getString("password");
				a.phone = o.optString("phone", "");
				a.idcard = o.optString("idcard", "");
				a.email = o.optString("email", "");
				a.vip = o.getString("vip");
				accounts.put(a.username, a);
			}
			list = new JSONArray(read("products.json"));
			for (int i = 0; i < list.length(); i++) {
				products.put(list.getJSONObject(i).getString("p_id"), list.getJSONObject(i));
			}
			version = new JSONObject(read("version.json"));
			ads = read("ads.json");
			gameAds = read("game_ads.json");
		} catch (JSONException e) {
			throw new IOException("bad data in " + dataDir.getAbsolutePath(), e);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "token-stub");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	// ---------------------------------------------------------------- API for tests and the start command

	/** Serves on 127.0.0.1 at this port (0 = a free one). */
	public static TokenServer start(int port) {
		try {
			return new TokenServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT/", for Request.server. */
	public String url() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The SMS code last sent to this phone, or null. */
	public synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The e-mail code last sent for this account (a leading "@" is ignored), or null. */
	public synchronized String lastEmailCode(String username) {
		return emailCodes.get(strip(username));
	}

	/** Makes a website QR-login session; returns its token, the text a QR code would carry. */
	public synchronized String createQrSession() {
		String token = hex(16);
		qrSessions.put(token, new QrSession(qrSessions.size() + 1));
		return token;
	}

	/** The account (name without "@") that logged this QR session in, or null. */
	public synchronized String qrLoginUser(String token) {
		QrSession s = qrSessions.get(token);
		return s == null ? null : s.user;
	}

	/** The last launch-lock record of this token as "type:pwd", or null. */
	public synchronized String lockRecord(String sn) {
		return lockRecords.get(sn);
	}

	/** How many device records this token has uploaded. */
	public synchronized int deviceRecords(String sn) {
		return devices.getOrDefault(sn, List.of()).size();
	}

	/** The client ids registered with the push server, in order. */
	public synchronized List<String> pushClients() {
		return new ArrayList<>(pushClients);
	}

	/** How many requests were posted to this uri. */
	public synchronized int requests(String uri) {
		return requests.getOrDefault(uri, 0);
	}

	public static void main(String[] args) throws InterruptedException {
		TokenServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Token stand-in server at " + server.url());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			File img = new File(dataDir, path);
			if (path.matches("img/[\\w.-]+\\.png") && img.isFile()) {
				send(ex, 200, "image/png", Files.readAllBytes(img.toPath()));
			} else if (path.startsWith("page/")) {
				send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + xml(path.substring(5))
						+ "</h1><p>token stand-in page</p></body></html>").getBytes(UTF_8));
			} else {
				Map<String, String> p = params(ex);
				String body;
				synchronized (this) {
					requests.merge(path, 1, Integer::sum);
					body = answer(path, p);
				}
				if (body == null) {
					send(ex, 404, "text/plain", ("not found: " + path).getBytes(UTF_8));
				} else {
					send(ex, 200, path.equals("authQRCode") ? "text/xml; charset=UTF-8" : "application/json; charset=UTF-8",
							body.getBytes(UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The answer's text, or null for an unknown uri. */
	private String answer(String uri, Map<String, String> p) throws JSONException {
		if (uri.equals("authQRCode")) {
			return qrCode(p);
		}
		try {
			switch (uri) {
			case "act_t": return activate(p).toString();
			case "sync": token(p); return ok("serverTime", now()).toString();
			case "v_acc": return login(p).toString();
			case "get_m_vcode": return sendSms(p).toString();
			case "bind_t": return bind(p).toString();
			case "un_bind": return unbind(p).toString();
			case "get_ul": return bindingList(p).toString();
			case "tel_query_b": return queryPhone(p).toString();
			case "sendEmail": return sendEmail(p).toString();
			case "verification": return verify(p).toString();
			case "bind_tel_and_token": return bindPhoneAndToken(p).toString();
			case "get_p_u": return protectList(p).toString();
			case "add_p_u": return protect(p, true).toString();
			case "del_p_u": return protect(p, false).toString();
			case "record_lock": return recordLock(p).toString();
			case "recordDevice": return URLEncoder.encode(recordDevice(p).toString(), UTF_8);
			case "version": return URLEncoder.encode(version().toString(), UTF_8);
			case "register": return register(p).toString();
			case "ads": return withState(ads);
			case "game_ads": return withState(gameAds);
			default: return null;
			}
		} catch (Fail f) {
			String json = obj("state", f.state, "desc", f.getMessage()).toString();
			return uri.equals("version") || uri.equals("recordDevice") ? URLEncoder.encode(json, UTF_8) : json;
		}
	}

	// ---------------------------------------------------------------- token, device, version, push

	private JSONObject activate(Map<String, String> p) {
		check(!p.get("ssid").isEmpty(), BAD_REQUEST, "缺少设备标识");
		String sn;
		do {
			sn = (1 + random.nextInt(9)) + digits(11);
		} while (tokens.containsKey(sn));
		tokens.put(sn, new Token(sn, digits(6)));
		return ok("sn", sn, "serverTime", now());
	}

	private JSONObject recordLock(Map<String, String> p) {
		Token t = token(p);
		check(p.get("type").matches("[012]"), BAD_REQUEST, "启动密码类型错误");
		lockRecords.put(t.sn, p.get("type") + ":" + p.get("pwd"));
		return ok();
	}

	private JSONObject recordDevice(Map<String, String> p) {
		Token t = token(p);
		Map<String, String> record = new LinkedHashMap<>(p);
		record.remove("s");
		devices.computeIfAbsent(t.sn, k -> new ArrayList<>()).add(record);
		return ok();
	}

	private JSONObject version() throws JSONException {
		JSONObject r = ok();
		for (Iterator<String> keys = version.keys(); keys.hasNext();) {
			String key = keys.next();
			r.put(key, version.get(key));
		}
		return r;
	}

	private JSONObject register(Map<String, String> p) {
		String id = p.get("clientId");
		check(!id.isEmpty(), BAD_REQUEST, "缺少clientId");
		if (!pushClients.contains(id)) {
			pushClients.add(id);
		}
		return ok();
	}

	// ---------------------------------------------------------------- passports

	private JSONObject login(Map<String, String> p) {
		String name = p.get("username");
		Account a = accounts.get(strip(name));
		check(a != null && p.get("pwd").equals(name.contains("_") ? a.password : md5(a.password)),
				WRONG_PASSWORD, "用户名或密码错误");
		String state = SUCC, desc = "登录成功";
		if (a.phone.isEmpty() && VipLevel.ESALSE.getCode().equals(a.vip)) {
			state = StateCode.ESALSE_NO_BINDING_CELLPHONE.getCode();
			desc = "直营用户未绑定手机";
		} else if (a.phone.isEmpty()) {
			state = StateCode.NO_BINDING_CELLPHONE.getCode();
			desc = "通行证未绑定手机";
		}
		return obj("state", state, "desc", desc, "idcard", a.idcard.isEmpty() ? "0" : IDCardStatus.BINDING.getCode(),
				"email", a.email, "vipLevel", a.vip, "info", obj("username", a.username, "telphone", a.phone));
	}

	private JSONObject sendSms(Map<String, String> p) {
		String type = p.get("type"), value = p.get("value"), phone = value;
		if (SMSType.BY_USERNAME.getCode().equals(type)) {
			Account a = accounts.get(strip(value));
			if (a != null) {
				check(!a.phone.isEmpty(), StateCode.NO_BINDING_CELLPHONE.getCode(), "通行证未绑定手机");
				phone = a.phone;
			} else { // ESALSE users' screens send their cellphone here
				check(accounts.values().stream().anyMatch(x -> value.equals(x.phone) && !value.isEmpty()), NO_ACCOUNT, "通行证不存在");
			}
		} else {
			check(SMSType.BY_CELLPHONE.getCode().equals(type), BAD_REQUEST, "未知的发送方式");
			checkPhone(phone);
		}
		String code = digits(6);
		smsCodes.put(phone, code);
		System.out.println("[sms] to " + phone + ": verification code " + code);
		return ok();
	}

	private JSONObject bind(Map<String, String> p) {
		Account a = account(p);
		Token t = token(p);
		checkSmsCode(p, a);
		return bindTo(a, p.get("username"), t);
	}

	private JSONObject unbind(Map<String, String> p) {
		Account a = account(p);
		Token t = token(p);
		checkSmsCode(p, a);
		check(t.bound.remove(a.username) != null, NOT_BOUND, "通行证未绑定此安全令");
		return ok();
	}

	private JSONObject bindingList(Map<String, String> p) {
		Token t = token(p);
		check(!t.bound.isEmpty(), StateCode.NO_BINDING_PASSPORT.getCode(), "该安全令未绑定通行证");
		JSONArray info = new JSONArray();
		t.bound.forEach((username, asSent) -> info.put(obj("username", asSent, "vipLevel", accounts.get(username).vip)));
		return ok("info", info);
	}

	private JSONObject queryPhone(Map<String, String> p) {
		Account a = account(p);
		check(!a.phone.isEmpty(), StateCode.NO_BINDING_CELLPHONE.getCode(), "通行证未绑定手机");
		return ok("info", obj("username", a.username, "telphone", a.phone));
	}

	private JSONObject sendEmail(Map<String, String> p) {
		Account a = account(p);
		check(!a.email.isEmpty(), NO_EMAIL, "通行证未设置邮箱");
		String code = digits(6), sessionId = hex(16);
		emailCodes.put(a.username, code);
		emailSessions.put(sessionId, new String[] { a.username, code });
		System.out.println("[email] to " + a.email + " (" + a.username + "): verification code " + code);
		return ok("sessionId", sessionId);
	}

	private JSONObject verify(Map<String, String> p) {
		Account a = account(p);
		String type = p.get("type"), value = p.get("value");
		if (ValidateType.idcard.name().equals(type)) {
			check(!a.idcard.isEmpty() && a.idcard.equalsIgnoreCase(value), StateCode.IDCARD_VALIDATE_FAILED.getCode(), "身份证号码不正确");
		} else {
			check(ValidateType.emailCode.name().equals(type), BAD_REQUEST, "未知的验证方式");
			String[] s = emailSessions.get(p.get("sessionId"));
			check(s != null && s[0].equals(a.username) && s[1].equals(value), WRONG_CODE, "邮箱验证码错误");
		}
		return ok();
	}

	private JSONObject bindPhoneAndToken(Map<String, String> p) {
		Account a = account(p);
		Token t = token(p);
		String phone = p.get("telphone");
		checkPhone(phone);
		check(!p.get("vCode").isEmpty() && p.get("vCode").equals(smsCodes.get(phone)), WRONG_CODE, "验证码错误");
		a.phone = phone;
		return bindTo(a, p.get("username"), t);
	}

	/** Binds the account to this token (and to no other) and answers info{username, serverTime, pin}. */
	private JSONObject bindTo(Account a, String nameAsSent, Token t) {
		tokens.values().forEach(other -> other.bound.remove(a.username));
		t.bound.put(a.username, nameAsSent);
		return ok("info", obj("username", nameAsSent, "serverTime", now(), "pin", t.pin));
	}

	/** Staff may send an empty code; "@" names are checked against the given telphone, others against the account's phone. */
	private void checkSmsCode(Map<String, String> p, Account a) {
		String code = p.get("vCode"), phone = p.get("username").startsWith("@") ? p.get("telphone") : a.phone;
		check(code.isEmpty() ? VipLevel.STAFF.getCode().equals(a.vip) : code.equals(smsCodes.get(phone)), WRONG_CODE, "验证码错误");
	}

	// ---------------------------------------------------------------- protections

	private JSONObject protectList(Map<String, String> p) throws JSONException {
		Account a = account(p);
		JSONArray info = new JSONArray();
		for (JSONObject prod : products.values()) {
			Protection pr = protections.getOrDefault(a.username + "/" + prod.getString("p_id"), new Protection());
			info.put(obj("p_id", prod.getString("p_id"), "pdt_type", prod.getString("pdt_type"), "p_name", prod.getString("p_name"),
					"p_time", pr.pTime, "p_type", pr.protect ? ProtectStatus.login_protected.getCode() : "0",
					"unp_time", pr.unpTime, "p_locked", pr.locked ? ProtectStatus.login_locked.getCode() : "0",
					"icon", prod.getString("icon")));
		}
		return ok("info", info);
	}

	private JSONObject protect(Map<String, String> p, boolean on) {
		Account a = account(p);
		Token t = token(p);
		String type = p.get("protectedType"), id = p.get("protectedID");
		check(t.bound.containsKey(a.username), NOT_BOUND, "通行证未绑定此安全令");
		check(products.containsKey(id), NO_PRODUCT, "产品不存在");
		boolean lock = ProtectType.LOGIN_LOCK.getCode().equals(type);
		check(lock || ProtectType.LOGIN_PROTECT.getCode().equals(type) || ProtectType.PAY_PROTECT.getCode().equals(type),
				BAD_REQUEST, "未知的保护类型");
		Protection pr = protections.computeIfAbsent(a.username + "/" + id, k -> new Protection());
		if (lock) {
			pr.locked = on;
		} else {
			pr.protect = on;
		}
		if (on) {
			pr.pTime = now();
		} else {
			pr.unpTime = now();
		}
		return ok();
	}

	// ---------------------------------------------------------------- QR login (XML)

	private String qrCode(Map<String, String> p) {
		String type = p.get("reqType");
		QrSession s = qrSessions.get(p.get("token"));
		String id = s == null ? "" : String.valueOf(s.id);
		if (!type.equals("check") && !type.equals("login")) {
			return qrXml(id, BAD_REQUEST, "未知的请求类型", "");
		} else if (s == null || s.user != null) {
			return qrXml(id, QR_INVALID, "二维码已失效", "");
		} else if (type.equals("check")) {
			return qrXml(id, SUCC, "二维码有效", "");
		}
		Account a = accounts.get(strip(p.get("userName")));
		String code = p.get("mobileToken");
		long now = now();
		for (Token t : tokens.values()) {
			if (a != null && t.bound.containsKey(a.username) && (code.equals(OTOP.generate(t.sn + t.pin, now))
					|| code.equals(OTOP.generate(t.sn + t.pin, now - 30000)))) {
				s.user = a.username;
				s.authCode = hex(16);
				return qrXml(id, SUCC, "登录成功", s.authCode);
			}
		}
		return qrXml(id, QR_REFUSED, a == null ? "通行证不存在" : "动态密码错误", "");
	}

	private static String qrXml(String id, String state, String desc, String authCode) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><id>" + xml(id) + "</id><state>" + xml(state)
				+ "</state><stateDesc>" + xml(desc) + "</stateDesc><authCode>" + xml(authCode) + "</authCode></response>";
	}

	// ---------------------------------------------------------------- helpers

	private static void check(boolean ok, String state, String desc) {
		if (!ok) {
			throw new Fail(state, desc);
		}
	}

	private static void checkPhone(String phone) {
		check(phone.matches("1\\d{10}"), BAD_PHONE, "手机号码格式不正确");
	}

	/** The account named by the "username" parameter (a leading "@", ESALSE, is ignored). */
	private Account account(Map<String, String> p) {
		Account a = accounts.get(strip(p.get("username")));
		check(a != null, NO_ACCOUNT, "通行证不存在");
		return a;
	}

	/** The token named by the "sn" parameter. */
	private Token token(Map<String, String> p) {
		Token t = tokens.get(p.get("sn"));
		check(t != null, NO_TOKEN, "安全令不存在");
		return t;
	}

	private static String strip(String name) {
		return name != null && name.startsWith("@") ? name.substring(1) : name;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static JSONObject obj(Object... kv) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A success answer with these extra keys and values. */
	private static JSONObject ok(Object... kv) {
		JSONObject o = obj("state", SUCC, "desc", "成功");
		for (int i = 0; i < kv.length; i += 2) {
			try {
				o.put((String) kv[i], kv[i + 1]);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return o;
	}

	/** The data file's JSON object as it is, with state and desc put first. */
	private static String withState(String json) {
		return "{\"state\":\"" + SUCC + "\",\"desc\":\"成功\"," + json.trim().substring(1);
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(random.nextInt(10));
		}
		return b.toString();
	}

	private String hex(int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			b.append(String.format("%02x", random.nextInt(256)));
		}
		return b.toString();
	}

	private static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), UTF_8).replace("{base}", base);
	}

	/** The query string and form body; a missing parameter reads as "". */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				return getOrDefault(key, "");
			}
		};
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (!part.isEmpty()) {
				int eq = part.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), UTF_8),
						URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), UTF_8));
			}
		}
		return p;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

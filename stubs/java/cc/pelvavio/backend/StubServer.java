package cc.pelvavio.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's backend, which can't be had: an HTTP server on 127.0.0.1 that answers
 * POST /service/<Class>/<method> with {"errno","message","result"}, computed from the request and
 * its state in memory, seeded from stubs/backend/data.json, whose addresses are paths on this
 * server. GET /files/<path> serves the files of stubs/backend/files/, and under /files/web/ first
 * the web app that the app bundles, from src/main/zip/webbridge/. It also stands in for the cloud
 * storage that uploads go to: PUT /<bucket>/<key> with a token it gave stores the bytes, which
 * GET /<bucket>/<key> serves. Run on its own: java -cp ... cc.pelvavio.backend.StubServer [port].
 */
public class StubServer implements HttpHandler {

	private static final String DATA = "stubs/backend/data.json";
	private static final String FILES = "stubs/backend/files";
	/** the web app that the app bundles, served under /files/web/ ahead of FILES */
	private static final String WEB_APP = "src/main/zip/webbridge";
	private static final String SESSION_HEADER = "X-Session";
	private static final String[] MESSAGES = { "", "用户名已存在", "您还没有登录，无法进行此操作", "参数不正确",
			"用户名或密码错误", "资源缺失", "您还没有登录" };

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final List<JsonObject> users = new ArrayList<JsonObject>();
	private final List<JsonObject> videos = new ArrayList<JsonObject>();
	private final List<JsonObject> classes = new ArrayList<JsonObject>();
	private final List<JsonObject> templates = new ArrayList<JsonObject>();
	/** the latest release, which checkVersion reports */
	public final JsonObject release;
	private final Set<String> likes = new HashSet<String>();
	/** per user: the unread notifications */
	private final Map<String, Integer> unread = new HashMap<String, Integer>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Integer> templateUse = new HashMap<String, Integer>();
	private final Map<String, Integer> reports = new HashMap<String, Integer>();
	private final List<JsonObject> feedback = new ArrayList<JsonObject>();
	private final Set<String> uploadTokens = new HashSet<String>();
	/** the uploaded files, by /bucket/key */
	private final Map<String, byte[]> stored = new HashMap<String, byte[]>();

	/** A server on 127.0.0.1 at port (0 for any free one), not yet started. */
	public StubServer(int port) throws IOException {
		JsonObject data = new JsonParser().parse(new InputStreamReader(new FileInputStream(DATA), "UTF-8"))
				.getAsJsonObject();
		addAll(users, data.getAsJsonArray("users"));
		addAll(videos, data.getAsJsonArray("videos"));
		addAll(classes, data.getAsJsonArray("classes"));
		addAll(templates, data.getAsJsonArray("templates"));
		release = data.getAsJsonObject("release");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	private static void addAll(List<JsonObject> list, JsonArray array) {
		for (JsonElement e : array) {
			list.add(e.getAsJsonObject());
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** http://127.0.0.1:port, for the web4app.server setting */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("backend stand-in at " + s.url());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("PUT".equals(ex.getRequestMethod())) {
				byte[] body = read(ex.getRequestBody());
				synchronized (this) {
					if (!uploadTokens.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
						reply(ex, 401, null, new byte[0]);
						return;
					}
					stored.put(path, body);
				}
				reply(ex, 200, null, new byte[0]);
				return;
			}
			byte[] upload;
			synchronized (this) {
				upload = stored.get(path);
			}
			if (upload != null) {
				reply(ex, 200, null, upload);
				return;
			}
			if (path.startsWith("/files/") && "GET".equals(ex.getRequestMethod())) {
				File file = new File(FILES, path.substring(7));
				if (path.startsWith("/files/web/") && new File(WEB_APP, path.substring(11)).isFile()) {
					file = new File(WEB_APP, path.substring(11));
				}
				if (path.contains("..") || !file.isFile()) {
					reply(ex, 404, null, new byte[0]);
				} else {
					reply(ex, 200, null, read(new FileInputStream(file)));
				}
				return;
			}
			JsonObject params = new JsonParser().parse(new String(read(ex.getRequestBody()), "UTF-8"))
					.getAsJsonObject();
			String session = ex.getRequestHeaders().getFirst(SESSION_HEADER);
			Answer answer = new Answer();
			synchronized (this) {
				call(path.substring(path.lastIndexOf('/') + 1), params, session, answer);
			}
			JsonObject body = new JsonObject();
			body.addProperty("errno", answer.errno);
			body.addProperty("message", MESSAGES.length > answer.errno ? MESSAGES[answer.errno] : "");
			body.add("result", answer.result);
			reply(ex, 200, answer.session, body.toString().getBytes("UTF-8"));
		} catch (RuntimeException e) {
			reply(ex, 500, null, String.valueOf(e).getBytes("UTF-8"));
		}
	}

	static class Answer {
		int errno;
		JsonElement result;
		String session;

		void fail(int errno) {
			this.errno = errno;
		}
	}

	private void call(String method, JsonObject p, String session, Answer a) {
		String uid = str(p, "uid");
		String vuuid = str(p, "vuuid");
		JsonObject video = vuuid == null ? null : find(videos, "V_UUID", vuuid);
		if ("checkVersion".equals(method)) {
			if (!p.has("version")) {
				a.fail(3);
				return;
			}
			JsonObject v = new JsonObject();
			v.add("latestVersion", release.get("latestVersion"));
			v.add("versionInfo", release.get("versionInfo"));
			v.addProperty("downloadURL", url() + release.get("downloadURL").getAsString());
			v.addProperty("mustUpgrade", p.get("version").getAsInt() < release.get("minVersion").getAsInt());
			a.result = v;
		} else if ("getTokenAndBucketName".equals(method)) {
			String token = UUID.randomUUID().toString();
			uploadTokens.add(token);
			JsonObject t = new JsonObject();
			t.addProperty("token", token);
			t.addProperty("bucketName", "videos");
			a.result = t;
		} else if ("login".equals(method)) {
			JsonObject user = find(users, "U_Username", str(p, "username"));
			if (str(p, "username") == null || str(p, "password") == null) {
				a.fail(3);
			} else if (user == null || !user.get("U_Password").getAsString().equals(str(p, "password"))) {
				a.fail(4);
			} else {
				a.session = UUID.randomUUID().toString();
				sessions.put(a.session, user.get("U_ID").getAsString());
				user.addProperty("U_Last_Login_Time", "" + System.currentTimeMillis() / 1000);
				a.result = userOut(user);
			}
		} else if ("logout".equals(method)) {
			if (session == null || sessions.remove(session) == null) {
				a.fail(6);
			} else {
				a.session = "";
				a.result = gson.toJsonTree(0);
			}
		} else if ("statisticsPhoneInfoWithTemplate".equals(method)) {
			String t = str(p, "tTitle");
			if (t == null) {
				a.fail(3);
				return;
			}
			templateUse.put(t, templateUse.containsKey(t) ? templateUse.get(t) + 1 : 1);
			a.result = gson.toJsonTree(templateUse.get(t));
		} else if ("getFindVideoClass".equals(method)) {
			a.result = page(classes, "FVC_ID", p, true);
		} else if ("getTemplate".equals(method)) {
			List<JsonObject> out = new ArrayList<JsonObject>();
			for (JsonObject t : templates) {
				JsonObject copy = t.deepCopy();
				for (String k : new String[] { "nt_url", "nt_music_url", "nt_music_cover" }) {
					copy.addProperty(k, url() + t.get(k).getAsString());
				}
				out.add(copy);
			}
			a.result = page(out, "nt_id", p, true);
		} else if ("feedback".equals(method)) {
			if (str(p, "detail") == null) {
				a.fail(3);
				return;
			}
			feedback.add(p);
			a.result = gson.toJsonTree(feedback.size());
		} else if ("getVideoByUUID".equals(method) || "getFindVideosByClassID".equals(method)
				|| "reportVideo".equals(method)) {
			if ("getFindVideosByClassID".equals(method)) {
				Long fvcid = num(p, "fvcid");
				if (fvcid == null || find(classes, "FVC_ID", fvcid.toString()) == null) {
					a.fail(5);
					return;
				}
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (JsonObject v : videos) {
					if (v.get("V_Is_Private").getAsInt() == 0 && v.getAsJsonArray("classes").contains(new JsonParser().parse(fvcid.toString()))) {
						list.add(videoOut(v));
					}
				}
				a.result = page(list, "V_ID", p, false);
			} else if (p.has("uuid") || vuuid != null) {
				video = find(videos, "V_UUID", p.has("uuid") ? str(p, "uuid") : vuuid);
				if (video == null) {
					a.fail(5);
				} else if ("getVideoByUUID".equals(method)) {
					a.result = videoOut(video);
				} else if (str(p, "reason") == null) {
					a.fail(3);
				} else {
					String id = video.get("V_UUID").getAsString();
					reports.put(id, reports.containsKey(id) ? reports.get(id) + 1 : 1);
					a.result = gson.toJsonTree(reports.get(id));
				}
			} else {
				a.fail(3);
			}
		} else if (uid == null || find(users, "U_ID", uid) == null) {
			// every other call is of a signed-in user
			a.fail(uid == null ? 6 : 5);
		} else if ("getNotificationNum".equals(method)) {
			a.result = gson.toJsonTree(unread.containsKey(uid) ? unread.get(uid) : 0);
		} else if ("cleanNotificationNum".equals(method)) {
			unread.remove(uid);
			a.result = gson.toJsonTree(0);
		} else if ("getMyUserInfo".equals(method)) {
			a.result = userOut(find(users, "U_ID", uid));
		} else if ("checkVideoIsUpload".equals(method)) {
			JsonObject found = null;
			for (JsonObject v : videos) {
				if (v.get("U_ID").getAsString().equals(uid) && v.has("md5") && v.get("md5").getAsString().equals(str(p, "md5"))) {
					found = videoOut(v);
				}
			}
			a.result = found;
		} else if ("uploadVideo".equals(method)) {
			if (str(p, "videoUrl") == null) {
				a.fail(3);
				return;
			}
			long id = 0;
			for (JsonObject v : videos) {
				id = Math.max(id, v.get("V_ID").getAsLong());
			}
			JsonObject v = new JsonObject();
			v.addProperty("V_ID", id + 1);
			v.addProperty("V_UUID", UUID.randomUUID().toString());
			v.addProperty("U_ID", uid);
			v.add("V_Title", p.get("title"));
			v.addProperty("V_Cover", str(p, "cover") == null ? "" : str(p, "cover"));
			v.add("V_Thumbnail", v.get("V_Cover"));
			v.add("V_URL_HD", p.get("videoUrl"));
			v.add("V_URL_SD", p.get("videoUrl"));
			v.addProperty("V_Share_URL", url() + "/share/" + v.get("V_UUID").getAsString());
			v.addProperty("M_Title", str(p, "mTitle") == null ? "" : str(p, "mTitle"));
			v.addProperty("T_Title", str(p, "tTitle") == null ? "" : str(p, "tTitle"));
			v.addProperty("V_Upload_Time", "" + System.currentTimeMillis() / 1000);
			v.addProperty("V_Is_Private", num(p, "isPrivate") == null ? 0 : num(p, "isPrivate"));
			v.addProperty("V_Play_Time", 0);
			v.addProperty("md5", str(p, "md5") == null ? "" : str(p, "md5"));
			v.add("classes", new JsonArray());
			videos.add(v);
			a.result = v.get("V_ID");
		} else if ("getMyVideo".equals(method)) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject v : videos) {
				if (v.get("U_ID").getAsString().equals(uid)) {
					list.add(videoOut(v));
				}
			}
			a.result = page(list, "V_ID", p, false);
		} else if (vuuid == null) {
			a.fail(3);
		} else if (video == null) {
			a.fail(5);
		} else if ("isLike".equals(method)) {
			a.result = gson.toJsonTree(likes.contains(uid + " " + vuuid) ? 1 : 0);
		} else if ("like".equals(method) || "disLike".equals(method)) {
			boolean like = "like".equals(method);
			if (likes.contains(uid + " " + vuuid) == like) {
				a.fail(3);
				return;
			}
			if (like) {
				likes.add(uid + " " + vuuid);
				String owner = video.get("U_ID").getAsString();
				if (!owner.equals(uid)) {
					unread.put(owner, unread.containsKey(owner) ? unread.get(owner) + 1 : 1);
				}
			} else {
				likes.remove(uid + " " + vuuid);
			}
			a.result = gson.toJsonTree(likeCount(vuuid));
		} else if ("deleteVideo".equals(method)) {
			if (!video.get("U_ID").getAsString().equals(uid)) {
				a.fail(2);
				return;
			}
			videos.remove(video);
			for (JsonObject u : users) {
				likes.remove(u.get("U_ID").getAsString() + " " + vuuid);
			}
			a.result = gson.toJsonTree(videoCount(uid));
		} else {
			a.fail(3);
		}
	}

	private JsonObject userOut(JsonObject user) {
		JsonObject out = user.deepCopy();
		out.remove("U_Password");
		out.addProperty("video_num", videoCount(user.get("U_ID").getAsString()));
		return out;
	}

	private JsonObject videoOut(JsonObject video) {
		JsonObject out = video.deepCopy();
		out.remove("classes");
		for (String k : new String[] { "V_URL_HD", "V_URL_SD", "V_Cover", "V_Share_URL" }) {
			// the seeded videos' addresses are paths on this server
			if (out.get(k).getAsString().startsWith("/")) {
				out.addProperty(k, url() + out.get(k).getAsString());
			}
		}
		JsonObject user = find(users, "U_ID", video.get("U_ID").getAsString());
		out.add("U_Username", user.get("U_Username"));
		out.add("U_Nickname", user.get("U_Nickname"));
		out.add("U_Head_Portrait", user.get("U_Head_Portrait"));
		out.addProperty("V_Like", likeCount(video.get("V_UUID").getAsString()));
		return out;
	}

	private int likeCount(String vuuid) {
		int n = 0;
		for (String like : likes) {
			if (like.endsWith(" " + vuuid)) {
				n++;
			}
		}
		return n;
	}

	private int videoCount(String uid) {
		int n = 0;
		for (JsonObject v : videos) {
			if (v.get("U_ID").getAsString().equals(uid)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * At most limit (default 20) items past the cursor startid: ids above it when ascending,
	 * below it otherwise.
	 */
	private JsonArray page(List<JsonObject> list, String idKey, JsonObject p, boolean ascending) {
		Long start = num(p, "startid");
		Long limit = num(p, "limit");
		List<JsonObject> sorted = new ArrayList<JsonObject>(list);
		java.util.Collections.sort(sorted, (x, y) -> Long.compare(x.get(idKey).getAsLong(), y.get(idKey).getAsLong())
				* (ascending ? 1 : -1));
		JsonArray out = new JsonArray();
		for (JsonObject o : sorted) {
			long id = o.get(idKey).getAsLong();
			if (start != null && (ascending ? id <= start : id >= start)) {
				continue;
			}
			if (out.size() == (limit == null ? 20 : limit)) {
				break;
			}
			out.add(o);
		}
		return out;
	}

	private static JsonObject find(List<JsonObject> list, String key, String value) {
		for (JsonObject o : list) {
			if (o.has(key) && o.get(key).getAsString().equals(value)) {
				return o;
			}
		}
		return null;
	}

	private static String str(JsonObject p, String key) {
		return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : null;
	}

	private static Long num(JsonObject p, String key) {
		String s = str(p, key);
		return s == null ? null : Long.valueOf(s);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, String session, byte[] body) throws IOException {
		if (session != null) {
			ex.getResponseHeaders().set(SESSION_HEADER, session);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}

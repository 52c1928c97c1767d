package cn.niven.web4app;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the web4app client, which no registry serves, written from its callers. fire()
 * POSTs the params as JSON to url on a worker thread, one request at a time; the reply
 * {"errno","message","result"} reaches the handler's one method on the main looper, with result
 * decoded into resultType, once both the reply and the handler are there. A failed exchange
 * reaches it as code 999. The session the server gives at login is sent with every request.
 * The system property web4app.server (e.g. http://127.0.0.1:8080) points the app's service hosts
 * at another server.
 */
public class Request<H> {

	public static final String SERVER_PROPERTY = "web4app.server";
	private static final String[] SERVICE_HOSTS = { "http://www.videoapp.example",
			"https://www.videoapp.example", "http://www.service-host.example" };
	private static final String SESSION_HEADER = "X-Session";
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "web4app");
					t.setDaemon(true);
					return t;
				}
			});
	private static final Gson gson = new Gson();
	private static volatile String session;

	public String url;
	public Map<String, Object> params = new HashMap<String, Object>();
	public Class<?> resultInterfaceType;
	public Class<?> resultType;

	private H handler;
	private boolean replied;
	private boolean delivered;
	private int code;
	private String message;
	private Object result;

	public void fire() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				exchange();
				synchronized (Request.this) {
					replied = true;
				}
				post();
			}
		});
	}

	public Request<H> onResult(H handler) {
		synchronized (this) {
			this.handler = handler;
		}
		post();
		return this;
	}

	/**
	 * The handler is kept until its result is delivered in any case.
	 */
	public Request<H> holdListener() {
		return this;
	}

	private void post() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				deliver();
			}
		});
	}

	private void deliver() {
		H h;
		synchronized (this) {
			if (!replied || handler == null || delivered) {
				return;
			}
			delivered = true;
			h = handler;
		}
		for (Method m : resultInterfaceType.getMethods()) {
			if (Modifier.isAbstract(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
				try {
					m.invoke(h, code, message, result);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					throw cause instanceof RuntimeException ? (RuntimeException) cause
							: new RuntimeException(cause);
				}
				return;
			}
		}
	}

	private void exchange() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(target()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (session != null) {
				conn.setRequestProperty(SESSION_HEADER, session);
			}
			OutputStream out = conn.getOutputStream();
			out.write(gson.toJson(params).getBytes("UTF-8"));
			out.close();
			String newSession = conn.getHeaderField(SESSION_HEADER);
			if (newSession != null) {
				session = newSession.isEmpty() ? null : newSession;
			}
			JsonObject reply = new JsonParser().parse(read(conn.getInputStream())).getAsJsonObject();
			code = reply.get("errno").getAsInt();
			message = reply.has("message") && !reply.get("message").isJsonNull()
					? reply.get("message").getAsString() : null;
			if (code == 0 && reply.has("result")) {
				result = gson.fromJson(reply.get("result"), resultType);
			}
		} catch (IOException | JsonParseException | IllegalStateException e) {
			code = 999;
			message = "连接超时,请检查您的网络连接";
			result = null;
		}
	}

	private String target() {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null) {
			for (String host : SERVICE_HOSTS) {
				if (url.startsWith(host + "/")) {
					return server + url.substring(host.length());
				}
			}
		}
		return url;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}

/*
 * Runs a local NanoHTTPD server on port 15301 that an XWalkView loads as its page. The server
 * serves web assets unpacked from a raw zip resource, prefers copies refreshed into a cache from
 * baseUrl, and proxies everything else to baseUrl. A POST ending in ".bridge" becomes a native
 * action: its name and parsed parameters go to the registered BridgeActionHandler on the main
 * handler's thread, and the returned string is handed to the waiting BridgeResponse. exec works in
 * the other direction, running script in the view and polling for its result. The static state
 * (server start flag, handler, weak view reference) ties these calls together, so startInWebView
 * must run before reload or exec can reach a view.
 */
package cc.pelvavio.webbridge;

import android.content.Context;
import android.os.Handler;
import android.webkit.ValueCallback;

import cc.pelvavio.ccplus.PUtil;

import fi.iki.elonen.NanoHTTPD;
import cc.pelvavio.mevideolib.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import org.xwalk.core.XWalkView;

public class WebBridge extends NanoHTTPD {

	/**
	 * Called on the handler's thread with the action name taken from the URL and the request's
	 * parsed parameters.
	 */
	public interface BridgeActionHandler {
		String handleBridgeAction(String action, Map<String, String> params);
	}

	/**
	 * Pairs each served extension with a content type and a cache time in seconds; other is the
	 * fallback for unknown extensions.
	 */
	private static enum MimeType implements IMimeType {
		html("text/html", 60), js("text/javascript", 120), css("text/css", 1200), png("image/png", 1200), jpg("image/jpeg", 1200), other("text/plain", 0);

		private final String mimeString;
		private final int cacheTime;

		private MimeType(String m, int time) {
			mimeString = m;
			cacheTime = time;
		}

		@Override
		public String mimeString() {
			return mimeString;
		}

		@Override
		public int cacheTime() {
			return cacheTime;
		}
	}

	private static interface IMimeType {
		String mimeString();
		int cacheTime();
	}

	/**
	 * Can be overridden with the system property "webbridge.base".
	 */
	static String baseUrl = System.getProperty("webbridge.base", "http://media.example/web");
	private static boolean started = false;
	private static volatile BridgeActionHandler actionHandler = null;
	/**
	 * A Handler created without a Looper binds to the thread that first loads this class, and
	 * every posted task (restart, bridge actions, scripts) runs there.
	 */
	static Handler mainThread = new Handler();
	/**
	 * Volatile so that the unlocked check in serve sees the value set by copyAssets on another
	 * request thread.
	 */
	private volatile boolean assetsCopied = false;
	/**
	 * Held weakly so the bridge does not keep a discarded view alive.
	 */
	private static WeakReference<XWalkView> webview;

	/**
	 * Only the first call creates the server, and the instance is kept reachable by the restart
	 * task it posts to mainThread.
	 */
	static void startup(Context appContext) {
		if (!started) {
			new WebBridge(appContext);
			started = true;
		}
	}

	private final Context appContext;
	private final File cacheDir;
	private final File localDir;

	private WebBridge(Context ctx) {
		super(15301);
		appContext = ctx;
		cacheDir = new File(ctx.getExternalCacheDir(), "WebCache");
		localDir = new File(ctx.getExternalCacheDir(), "WebLocal");
		Debugger.start(ctx);
		this.repeatStart();
	}

	public static void startInWebView(XWalkView wv) {
		final Context ctx = wv.getContext();
		startup(ctx.getApplicationContext());
		// The view's cache is cleared on every load so each page is requested from this server
		// again.
		wv.clearCache(true);
		wv.load("http://localhost:15301", null);
		webview = new WeakReference<XWalkView>(wv);
	}

	public static void reload() {
		try {
			XWalkView wv = webview.get();
			if (wv != null) {
				startInWebView(wv);
			}
		} catch (Exception e) {}
	}

	public static void navigateTo(String pageName, boolean noHistory, XWalkView wv) {
		// The second script argument is the inverse of noHistory.
		wv.evaluateJavascript("navigate.go(\"" + pageName + "\"," + (noHistory ? "false" : "true") + ")", null);
		if ("index".equals(pageName)) {
			wv.getNavigationHistory().clear();
		}
	}

	public static void setBridgeActionHandler(BridgeActionHandler h) {
		actionHandler = h;
	}

	// keeps the server running by retrying every 5 seconds
	private void repeatStart() {
		try {
			if (!isAlive()) {
				start();
			}
		} catch (IOException e) {}
		mainThread.postDelayed(new Runnable() {
			@Override public void run() {
				repeatStart();
			}
		}, 5000);
	}

	@Override
	public Response serve(IHTTPSession session) {
		// copyAssets checks the flag again under the lock, so only one request unpacks the assets;
		// if the unzip fails, the flag stays false and the next request tries again.
		if (!assetsCopied) {
			synchronized (this) {
				copyAssets();
			}
		}
		Response response;
		switch(session.getMethod()) {
		case GET:
			response = get(session);
			break;
		case POST:
			response = post(session);
			break;
		default:
			response = new Response(Response.Status.METHOD_NOT_ALLOWED, "text/html", "Method not supported");
			break;
		}
		return response;
	}

	private void copyAssets() {
		if (!assetsCopied) {
			final long startTime = System.currentTimeMillis();
			InputStream in = appContext.getResources().openRawResource(R.raw.webbridge);
			try {
				// The old tree is removed first so that files dropped from the bundle do not
				// survive.
				PUtil.removeRecursive(localDir);
				PUtil.unzip(in, localDir);
				assetsCopied = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("unzip web assets: " + (System.currentTimeMillis() - startTime));
		}
	}

	public Response get(IHTTPSession session) {
		String uri = session.getUri();
		// For example, "/" becomes "/index.html" and "/a/" becomes "/a/index.html".
		if (uri.endsWith("/")) {
			uri += "index.html";
		}
		System.out.println("GET " + uri);
		File localFile = new File(localDir, uri.substring(1));
		File cacheFile = new File(cacheDir, uri.substring(1));
		// Only paths that resolve inside both directories and exist in the unpacked bundle are
		// served locally; anything else is proxied.
		if (isWithin(localDir, localFile) && isWithin(cacheDir, cacheFile) && localFile.exists()) {
			try {
				boolean download = true;
				// This file is fetched synchronously on every request, and a successful fetch
				// skips the later download.
				if (uri.endsWith("assets/js/mainframe.min.js")) {
					try {
						LocalDownloader.downloadUrlTo(baseUrl + uri, cacheFile);
						download = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A cached copy, once present, is served instead of the bundled one; a copy
				// modified 30 s ago is served as is, while one modified 90 s ago first goes to
				// LocalDownloader.download.
				if (cacheFile.exists()) {
					localFile = cacheFile;
					if (System.currentTimeMillis() - cacheFile.lastModified() < 60000) {
						download = false;
					}
				}
				if (download) {
					cacheFile.getParentFile().mkdirs();
					LocalDownloader.download(baseUrl + uri, cacheFile.getAbsolutePath());
				}
				return new Response(Response.Status.OK, mimeOf(uri).mimeString(), new FileInputStream(localFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return new ProxyResponse(baseUrl + uri + query(session));
	}

	public Response post(IHTTPSession session) {
		String uri = session.getUri();
		Response response;
		if (uri.endsWith(".bridge")) {
			if (actionHandler != null) {
				final BridgeResponse ret = new BridgeResponse();
				response = ret;
				// ".bridge" is 7 characters, so "/api/save.bridge" becomes "/api/save" and then
				// "save".
				uri = uri.substring(0, uri.length() - 7); // remove .bridge
				int pos = uri.lastIndexOf('/');
				if (pos > -1) {
					uri = uri.substring(pos + 1);
				}
				final String action = uri;
				try {
					// Parse errors are logged and the action still runs with whatever parameters
					// were read.
					session.parseBody(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The response is returned at once and filled in later on the handler's thread
				// through send and emit.
				mainThread.post(new Runnable() {
					@Override public void run() {
						String result = "";
						if ("DEBUG-LOG".equals(action)) {
							Debugger.sendMsg(session.getParms().get("content"));
						} else if (actionHandler != null) {
							result = actionHandler.handleBridgeAction(action, session.getParms());
						}
						ret.send(result);
						ret.emit();
					}
				});
			} else {
				response = new Response(Response.Status.NOT_FOUND, "text/plain", "no bridge handler");
			}
		} else {
			response = new ProxyResponse(baseUrl + uri + query(session), body(session));
		}
		return response;
	}

	/** the request's body alone, its content-length bytes: the connection stays open after it */
	private static InputStream body(IHTTPSession session) {
		String length = session.getHeaders().get("content-length");
		// A missing header gives an empty body; "42" reads exactly 42 bytes.
		byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
		try {
			new DataInputStream(session.getInputStream()).readFully(body);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ByteArrayInputStream(body);
	}

	/** the request's query string, with its "?", for the proxied URL */
	private static String query(IHTTPSession session) {
		String q = session.getQueryParameterString();
		return q == null || q.isEmpty() ? "" : "?" + q;
	}

	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator stops "/x/WebLocal2" from matching the base "/x/WebLocal", and
			// canonical paths resolve ".." before the comparison.
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	static final IMimeType mimeOf(String uri) {
		// Case-insensitive, so "LOGO.PNG" maps to png.
		uri = uri.toLowerCase(Locale.ENGLISH);
		return uri.endsWith(".html") ? MimeType.html :
			(uri.endsWith(".js") ? MimeType.js :
				(uri.endsWith(".css") ? MimeType.css :
					(uri.endsWith(".png") ? MimeType.png :
						(uri.endsWith(".jpg") || uri.endsWith(".jpeg") ? MimeType.jpg : MimeType.other))));
	}

	/**
	 * Must be called off the handler's thread, because the posted script cannot run while that
	 * thread is busy polling, so it would return "" after the wait.
	 */
	static String exec(final String cmd) {
		try {
			XWalkView wv = webview.get();
			if (wv != null) {
				// A one-element array lets the callback write the result from inside the anonymous
				// class.
				final String[] result = {null};
				mainThread.post(new Runnable() {
					@Override public void run() {
						wv.evaluateJavascript(cmd, new ValueCallback<String>() {
							@Override public void onReceiveValue(String val) {
								result[0] = val;
							}
						});
					}
				});
				// wait up to about one second for the script result
				int i=0;
				// 100 polls of 10 ms each.
				while (i++ < 100 && result[0] == null) {
					Thread.sleep(10);
				}
				if (result[0] == null) {
					result[0] = "";
				}
				return result[0];
			}
		} catch (Exception e) {}
		return "";
	}
}

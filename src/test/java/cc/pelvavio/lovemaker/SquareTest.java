/*
 * Drives SquareActivity's web bridge over real HTTP. Before each test the bridge's base URL is
 * pointed at the rule's server and the activity is built. Each test then sends requests to the
 * bridge's local port from a worker thread while the test thread keeps the main looper running.
 * Bridge actions are POSTs to "/<action>.bridge" with form bodies. Other paths cover bundled
 * pages, path checks, proxying, the web app fetched from its origin, upstream errors passed
 * through, and templates that must unzip whole. origin() starts a one-answer server wherever a
 * test needs an upstream other than the rule's.
 */
package cc.pelvavio.lovemaker;

import static cc.pelvavio.lovemaker.Backend.await;
import static cc.pelvavio.lovemaker.Backend.dialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cc.pelvavio.lovemaker.create.GalleryActivity;
import cc.pelvavio.lovemaker.create.SquareActivity;
import cc.pelvavio.lovemaker.login.LoginActivity;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.statictemplate.JoinActivity;
import cc.pelvavio.lovemaker.utils.MD5;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.webbridge.WebBridge;
import cc.pelvavio.webbridge.WebBridgeAccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SquareTest {

	@Rule
	public Backend backend = new Backend();
	private SquareActivity square;
	/**
	 * One worker thread carries every request, which leaves the test thread free to idle the main
	 * looper while it waits.
	 */
	private final ExecutorService client = Executors.newSingleThreadExecutor();

	@Before
	public void openSquare() {
		// The base URL is set before the activity is built, so it is in place from setup on.
		WebBridgeAccess.setBaseUrl(backend.server.url() + "/files/web");
		square = Robolectric.buildActivity(SquareActivity.class).setup().get();
	}

	/** The status and body of a request to the bridge, with the main looper running meanwhile. */
	private String[] request(final String method, final String path, final String form) throws Exception {
		Future<String[]> reply = client.submit(new Callable<String[]>() {
			@Override
			public String[] call() throws Exception {
				// The bridge answers on this fixed loopback port; the path is appended as given,
				// ".." segments included.
				HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:15301" + path).openConnection();
				conn.setRequestMethod(method);
				// A body is sent only when form is non-null, as URL-encoded form data in UTF-8;
				// GET requests pass null.
				if (form != null) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.getOutputStream().write(form.getBytes("UTF-8"));
				}
				int status = conn.getResponseCode();
				// For a status of 400 or more getInputStream throws, so the error stream is read
				// instead; that stream can be null, which the loop checks.
				InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int b;
				while (in != null && (b = in.read()) != -1) {
					out.write(b);
				}
				// The status is returned as a string, so tests compare it with "200", "404" or
				// "500".
				return new String[] { "" + status, out.toString("UTF-8") };
			}
		});
		// Work the bridge posts to the main thread runs when the looper is idled here. It is idled
		// every 10 ms until the request finishes, so a reply that waits on that work can arrive.
		while (!reply.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return reply.get();
	}

	/** A server on this machine that answers every request with the status and body. */
	private static HttpServer origin(int status, byte[] body) throws java.io.IOException {
		// Port 0 lets the system pick a free port; tests read it back through
		// getAddress().getPort().
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			// The content length is the body's length, and closing the exchange ends each reply.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		origin.start();
		return origin;
	}

	private String bridge(String action, String form) throws Exception {
		// Only the body is returned; tests that need the status call request directly.
		return request("POST", "/" + action + ".bridge", form)[1];
	}

	@Test
	public void titleBarFollowsThePage() throws Exception {
		// A title change that carries a UUID shows the title_hide view and sets the bar title; one
		// without a UUID hides it again and brings back the option bar.
		bridge("title-changed", "title=%23%E8%A7%86%E9%A2%91%E6%92%AD%E6%94%BE&UUID=v-1");
		assertEquals(View.VISIBLE, square.findViewById(R.id.title_hide).getVisibility());
		assertEquals("视频播放", ((TextView) square.findViewById(R.id.tv_title)).getText().toString());
		bridge("title-changed", "title=%23%E7%83%AD%E9%97%A8");
		assertEquals(View.GONE, square.findViewById(R.id.title_hide).getVisibility());
		assertEquals(View.VISIBLE, square.findViewById(R.id.layout_option_bar).getVisibility());
	}

	@Test
	public void pageAsksForUserIdAndHeightAndUnknownActionsAreRefused() throws Exception {
		// user-id answers an empty string until a user id is stored.
		assertEquals("", bridge("user-id", ""));
		Preference.pref.setUid("u1");
		assertEquals("u1", bridge("user-id", ""));
		// bottom-height is 50 dp in pixels, rounded: 75 at density 1.5 and 100 at density 2.0.
		assertEquals("" + Math.round(50 * square.getResources().getDisplayMetrics().density),
				bridge("bottom-height", ""));
		// An action with no handler is answered with the text "NOT SUPPORTED".
		assertEquals("NOT SUPPORTED", bridge("fly", ""));
	}

	@Test
	public void likeAndLoginGoThroughTheLoginScreen() throws Exception {
		// With no user, like-video answers "false" and opens the login screen, and login opens it
		// and answers "ok"; once a user id is stored, like-video answers "true".
		assertEquals("false", bridge("like-video", ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
		assertEquals("ok", bridge("login", ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
		Preference.pref.setUid("u1");
		assertEquals("true", bridge("like-video", ""));
	}

	@Test
	public void playingVideoIsSharedWithItsDetails() throws Exception {
		// The title change with a UUID sets which video is playing; share-video then opens a
		// dialog with that video's title, awaited because it appears asynchronously.
		bridge("title-changed", "title=%23%E8%A7%86%E9%A2%91%E6%92%AD%E6%94%BE&UUID=v-2");
		bridge("share-video", "");
		await(() -> dialogView("生日") != null);
	}

	@Test
	public void pageIsSharedFromTheShareButton() throws Exception {
		// share-page only shows the share button, and its dialog opens when the button is tapped;
		// direct-share-page opens the dialog at once.
		bridge("share-page", "url=http%3A%2F%2Fpage&thumb=&title=Page");
		View share = square.findViewById(R.id.btn_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		assertNotNull(dialogView("Page"));
		bridge("direct-share-page", "url=http%3A%2F%2Fother&thumb=&title=Other");
		assertNotNull(dialogView("Other"));
	}

	@Test
	public void alertLightsAndSettings() throws Exception {
		// alert shows its msg as a toast, and light-off shows the overlay.
		bridge("alert", "msg=hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		bridge("light-off", "");
		assertEquals(View.VISIBLE, square.findViewById(R.id.title_light_off).getVisibility());
		// the bars dim and take taps, the page between them stays uncovered: a tap on it passes by
		shadowOf(Looper.getMainLooper()).idle();
		// Touches go in at x 100. Halfway down the title bar the overlay consumes the down event,
		// but at the midpoint between the bar's bottom and the line's top it returns false; with
		// the bar ending at 48 and the line at 500, that point is y 274.
		View overlay = square.findViewById(R.id.title_light_off);
		int bar = square.findViewById(R.id.title_bar).getBottom();
		int page = (bar + square.findViewById(R.id.line).getTop()) / 2;
		assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, bar / 2, 0)));
		assertTrue(!overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, page, 0)));
		bridge("light-on", "");
		assertEquals(View.GONE, square.findViewById(R.id.title_light_off).getVisibility());
		bridge("settings", "");
		assertEquals(View.VISIBLE, square.findViewById(R.id.btn_settings).getVisibility());
	}

	@Test
	public void downloadSavesTheVideo() throws Exception {
		// The download URL is an archive path on the bridge's own port. The toast shows at once,
		// and the test then waits for exactly one .mp4 in the video folder.
		String url = "http://127.0.0.1:15301/static/1.zip";
		bridge("download", "url=" + java.net.URLEncoder.encode(url, "UTF-8") + "&save=1");
		assertEquals("已开始下载,请在通知栏查看下载进度", ShadowToast.getTextOfLatestToast());
		final File dir = new File(StorageUtil.VIDEODIR);
		await(() -> dir.list() != null && dir.list().length == 1 && dir.list()[0].endsWith(".mp4"));
	}

	@Test
	public void makeVideoWithTemplateDownloadsUnzipsAndJoins() throws Exception {
		String url = "http://127.0.0.1:15301/static/1.zip";
		// Download and unzip happen before JoinActivity starts, so the test waits for a started
		// activity. The template key it carries is the MD5 of the URL, which also names the
		// unzipped folder holding default/.nomedia.
		bridge("make-video", "template=" + java.net.URLEncoder.encode(url, "UTF-8") + "&topic=t");
		await(() -> shadowOf(square).peekNextStartedActivity() != null);
		Intent join = shadowOf(square).getNextStartedActivity();
		assertEquals(JoinActivity.class.getName(), join.getComponent().getClassName());
		assertEquals(MD5.getMD5(url), join.getStringExtra("template"));
		assertNotNull(StorageUtil.readStaticTemplate(MD5.getMD5(url)));
		assertTrue(new File(StorageUtil.STATICTEMPLATEDIR + MD5.getMD5(url) + "/default/.nomedia").exists());
	}

	@Test
	public void makeVideoWithoutTemplateOpensTheGallery() throws Exception {
		// Without a template the gallery opens at once, with the topic passed on.
		bridge("make-video", "topic=t");
		Intent gallery = shadowOf(square).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("t", gallery.getStringExtra("topic"));
	}

	@Test
	public void tabsAndButtonsNavigateThePage() throws Exception {
		// The hot tab calls into the page by evaluating navigate.go("hot", ...) in the WebView.
		square.findViewById(R.id.tv_hot).performClick();
		assertTrue(shadowOf((android.webkit.WebView) square.findViewById(R.id.webview)).getLastEvaluatedJavascript().startsWith("navigate.go(\"hot\""));
		// The studio button needs a user: without one it opens login, with one it takes the page
		// to the studio.
		square.findViewById(R.id.btn_studio).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
		Preference.pref.setUid("u1");
		square.findViewById(R.id.btn_studio).performClick();
		assertTrue(shadowOf((android.webkit.WebView) square.findViewById(R.id.webview)).getLastEvaluatedJavascript().startsWith("navigate.go(\"studio\""));
	}

	@Test
	public void bundledPageIsServedAndPathsOutsideItAreNot() throws Exception {
		// GET / serves the bundled index, which refers to mainframe.min.js.
		String[] index = request("GET", "/", null);
		assertEquals("200", index[0]);
		assertTrue(index[1].contains("mainframe.min.js"));
		// a real file outside the web folder, wherever the bridge keeps it
		File secret = new File(RuntimeEnvironment.getApplication().getCacheDir(), "secret.txt");
		FileOutputStream out = new FileOutputStream(secret);
		out.write("secret".getBytes("UTF-8"));
		out.close();
		// Enough ".." segments to climb to the root, then the file's absolute path; the bridge
		// must answer 404 and leave the file's text out of the body.
		String[] outside = request("GET", "/../../../../../../../../../../.." + secret.getPath(), null);
		assertEquals("404", outside[0]);
		assertTrue(!outside[1].contains("secret"));
	}

	@Test
	public void webAppComesFromTheCacheOnceTheOriginGaveIt() throws Exception {
		final byte[] newer = "/* newer frame */".getBytes("UTF-8");
		// With the base URL on an origin that serves its own bytes, the web app's script is
		// fetched from there, so the body matches what the origin sent.
		HttpServer origin = origin(200, newer);
		try {
			WebBridgeAccess.setBaseUrl("http://127.0.0.1:" + origin.getAddress().getPort());
			assertEquals("/* newer frame */", request("GET", "/assets/js/mainframe.min.js", null)[1]);
		} finally {
			origin.stop(0);
		}
	}

	@Test
	public void postThroughTheProxyReachesTheBackend() throws Exception {
		// A JSON POST under /service/ is forwarded to the rule's server, and the video record it
		// answers with must come back in the body.
		String[] answer = request("POST", "/service/MeVideo/getVideoByUUID", "{\"uuid\":\"v-1\"}");
		assertEquals("200", answer[0]);
		assertTrue(answer[1].contains("海边"));
	}

	@Test
	public void upstreamErrorReachesThePageAsItCame() throws Exception {
		final byte[] broke = "upstream broke".getBytes("UTF-8");
		// When the origin answers 500, both the status and the body reach the page unchanged.
		HttpServer origin = origin(500, broke);
		try {
			WebBridgeAccess.setBaseUrl("http://127.0.0.1:" + origin.getAddress().getPort());
			String[] answer = request("GET", "/service/down", null);
			assertEquals("500", answer[0]);
			assertEquals("upstream broke", answer[1]);
		} finally {
			origin.stop(0);
		}
	}

	@Test
	public void bridgeWithoutHandlerAnswers404() throws Exception {
		// With the bridge's action handler cleared, even a known action is answered 404.
		WebBridge.setBridgeActionHandler(null);
		assertEquals("404", request("POST", "/user-id.bridge", "")[0]);
	}

	@Test
	public void staticTemplateIsUnzippedOnlyWhenComplete() throws Exception {
		// This archive path is not served, so after a short wait and a second of looper time no
		// activity may start and no folder named by the URL's MD5 may exist.
		String url = "http://127.0.0.1:15301/static/missing.zip";
		bridge("make-video", "template=" + java.net.URLEncoder.encode(url, "UTF-8") + "&topic=t");
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(shadowOf(square).getNextStartedActivity());
		assertTrue(!new File(StorageUtil.STATICTEMPLATEDIR + MD5.getMD5(url)).exists());
	}

	@Test
	public void staticTemplateThatDoesNotUnzipIsNotOpenedNorKept() throws Exception {
		// The real archive from the stubs folder is cut to its first half, so the download
		// completes but the file cannot be unzipped. The failure toast must show, nothing may
		// open, and no folder named by the URL's MD5 may remain.
		byte[] zip = java.nio.file.Files.readAllBytes(new File("stubs/backend/files/web/static/1.zip").toPath());
		final byte[] half = java.util.Arrays.copyOf(zip, zip.length / 2);
		HttpServer origin = origin(200, half);
		try {
			String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/static/cut.zip";
			bridge("make-video", "template=" + java.net.URLEncoder.encode(url, "UTF-8") + "&topic=t");
			await(() -> "模板解压失败".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(square).getNextStartedActivity());
			assertTrue(!new File(StorageUtil.STATICTEMPLATEDIR + MD5.getMD5(url)).exists());
		} finally {
			origin.stop(0);
		}
	}
}

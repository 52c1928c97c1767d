package cc.pelvavio.lovemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.pelvavio.backend.StubServer;
import cc.pelvavio.lovemaker.utils.DownloadUtil;
import cn.niven.web4app.Request;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: the stand-in backend on localhost for one test, with the app pointed at it, and
 * ways to wait for replies and read dialogs.
 */
public class Backend extends ExternalResource {

	public StubServer server;

	@Override
	protected void before() throws Throwable {
		server = new StubServer(0);
		server.start();
		System.setProperty(Request.SERVER_PROPERTY, server.url());
		// as the splash does at start
		DownloadUtil.down.init(RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after() {
		System.clearProperty(Request.SERVER_PROPERTY);
		server.stop();
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * Runs the main looper until the condition holds, giving up after 30 s or more: the app's own
	 * threads, such as PreviewPlayer's watcher with its polls, collections and sleeps, set the pace.
	 */
	public static void await(Condition condition) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The view showing text in the latest dialog, or null. */
	public static View dialogView(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
	}

	public static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

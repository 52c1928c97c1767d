package cc.pelvavio.webbridge;

import android.content.Context;
import android.util.Log;

/**
 * Where the web app's debug messages go: the log.
 */
public class Debugger {

	private static final String TAG = "WebBridge";

	public static void start(Context context) {
		Log.d(TAG, "debugger started");
	}

	public static void sendMsg(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}

package cc.pelvavio.lovemaker;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

/**
 * Runs tasks that worker threads submit on the thread that created it.
 */
@SuppressLint("HandlerLeak")
public class MyHandler extends Handler {

	public MyHandler() {
		super();
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1 && msg.obj != null && msg.obj instanceof Runnable) {
			((Runnable) msg.obj).run();
		}
	}

	public void submitTask(Runnable task) {
		Message message = new Message();
		message.what = 1;
		message.obj = task;
		sendMessage(message);
	}
}

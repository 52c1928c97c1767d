package cc.pelvavio.lovemaker.widget;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;

/**
 * A VideoCutter that plays only a part of the video, from start to end, over and over.
 */
public class CutterPlayer extends VideoCutter {

	private int start;
	private int end;
	private final Handler handler = new Handler();
	private final Runnable watch = new Runnable() {
		@Override
		public void run() {
			if (end > start && isReady() && getCurrentPosition() >= end) {
				seekTo(start);
			}
			handler.postDelayed(this, 100);
		}
	};

	public CutterPlayer(Activity context, String path) {
		super(context, path);
	}

	/**
	 * Plays from startMs to endMs, then again from startMs.
	 */
	public void setDuration(int startMs, int endMs) {
		start = startMs;
		end = endMs;
		if (isReady()) {
			seekTo(start);
			start();
		}
		handler.removeCallbacks(watch);
		handler.post(watch);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		seekTo(start);
		start();
	}

	@Override
	public void stop() {
		handler.removeCallbacks(watch);
		super.stop();
	}
}

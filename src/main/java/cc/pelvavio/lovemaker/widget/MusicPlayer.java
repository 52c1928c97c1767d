package cc.pelvavio.lovemaker.widget;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one music file at a time; it can play again after release.
 */
public class MusicPlayer {

	private MediaPlayer mediaPlayer;

	/**
	 * Stops what is playing and plays the file at path, looping.
	 */
	public void play(String path) {
		release();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.setLooping(true);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			release();
		}
	}

	public void stop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}

/*
 * Plays a rendered preview. Frames and PCM audio arrive through the static playerInterfaceCall,
 * which routes them to the most recently built player, held in a weak reference. Frames are scaled
 * onto the SurfaceView, audio is written to an AudioTrack, and a single static MediaPlayer plays
 * background music kept near the frame time. Each play and stop increments currentKey, and every
 * posted listener callback is dropped if the key has changed, so events from an older run never
 * reach the listener. setBGM only records a request; a background thread applies it by stopping
 * playback, preparing a new MediaPlayer and calling play again.
 */
package cc.pelvavio.ccplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

public class PreviewPlayer {
	private final Context appContext;
    /**
     * Frame rate given to the preview render; RenderController's own default is 18.
     */
    private static final int fps = 9;
    private final SurfaceView displayView;
    private RenderController render;
	private final AudioTrack audioTrack;
	private final OnPreviewPlayerStatusUpdateListener statusListener;
	/**
	 * Run token shared by all players because it is static. play and stop increment it, and every
	 * posted callback compares against it.
	 */
	private static volatile int currentKey = 1;

	/**
	 * Counts bgmPlayAt calls whose delayed pause check has not run yet. Each new BGM load resets
	 * it to 0.
	 */
	private static volatile int bgmPlayCounter = 0;
	/**
	 * The reference is weak, so a discarded player can be collected. Every call through it sits in
	 * a try block, so once it is null or cleared the call is simply skipped.
	 */
	private static volatile WeakReference<PreviewPlayer> activePlayer;
	
	private static volatile boolean prepared = false;
	private static volatile MediaPlayer bgmPlayer;
	private static volatile String currentBGMSrc;
	private static volatile String setSrc;
	private static volatile boolean isSeeking = false;
	
	static volatile boolean loading = true;
	
	private static final Paint drawPaint = new Paint();
	static {
		drawPaint.setAntiAlias(true);
		drawPaint.setFilterBitmap(true);
		
		// Background watcher: applies BGM changes requested through setBGM and restarts playback.
		new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}

					String set = setSrc;
					// Nothing to do while the applied source equals the requested one, null
					// included.
					if (currentBGMSrc == null ? (set == null) : currentBGMSrc.equals(set)) continue;

					try {
						activePlayer.get().stop(false);
					} catch (Exception e) {
					}

					int retry;
					for (retry = 0; retry < 10; retry++) {
						// This attempt is abandoned if setBGM picked another source in the
						// meantime; the outer loop handles the new one on its next pass.
						if (set == null && setSrc != null) break;
						if (set != null && !set.equals(setSrc)) break;

						try {
							doSetBGM(set);
							// -1 marks success so the check below can tell it apart from using up
							// all 10 tries.
							retry = -1;
							break;
						} catch (Exception e) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}

					// After 10 failed tries the request is dropped, so the watcher stops retrying
					// that source; a source chosen meanwhile is kept for the next pass.
					if (retry == 10) {
						setSrc = null;
						currentBGMSrc = null;
					}
					
					try {
						// Playback restarts whether or not the music was applied.
						activePlayer.get().play();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
	
	/**
	 * Bound to the looper of the thread that first loads this class. All listener and pause
	 * callbacks run through it.
	 */
	static final Handler mainThreadHandler = new Handler(); 

	public PreviewPlayer(SurfaceView display, OnPreviewPlayerStatusUpdateListener statusListener) {
		this.statusListener = statusListener;
		Context ctx = display.getContext();
		appContext = ctx.getApplicationContext();
		displayView = display;
		display.setKeepScreenOn(true);
		
		// Mono 16-bit stream at Config.audioFreq. The buffer argument is also 44100 bytes, which
		// at 2 bytes per sample is 0.5 s of audio.
		audioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				Config.audioFreq,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				Config.audioFreq, AudioTrack.MODE_STREAM);
		
		audioTrack.play();
		try {
			// Each new player replaces the previous one as the target of the static callbacks.
			activePlayer = new WeakReference<PreviewPlayer>(this);
		} catch (Exception e) {
		}
	}
	
	public void play() {
		// The pre-increment gives this run a fresh key, so callbacks still queued under the old
		// key are ignored. Loading is reported as 0 at once.
		CCPlay.play(++currentKey, Config.renderTmpDir(appContext).getAbsolutePath());
		progressInterfaceCall_(currentKey, 0);
		try {
			audioTrack.play();
		} catch (Exception e) {
		}
	}
	
	public void stop() {
		stop(true);
	}
	
	/**
	 * The BGM watcher passes false, stopping playback and audio but leaving the render job
	 * running.
	 */
	private void stop(boolean stopRender) {
		currentKey++;
		CCPlay.stop();
		if (stopRender) {
			if (render != null) render.stop();
		}
		try {
			// pause then flush discards audio still queued, so the next run does not begin with
			// stale sound.
			audioTrack.pause();
			audioTrack.flush();
			audioTrack.stop();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Clears the temporary folder, starts a preview-mode render of the project into it, then calls
	 * play on that same folder.
	 */
	public void render(File proj) {
		File tmpDir = Config.renderTmpDir(appContext);
        render = new RenderController();
        render.fps = fps;
        render.inputPath = proj.getAbsolutePath();
        render.outputPath = tmpDir.getAbsolutePath();
        render.mode = CCPlus.PREVIEW_MODE;
        PUtil.removeRecursive(tmpDir);
        tmpDir.mkdirs();
        render.render(appContext);
        play();
	}

	/**
	 * Only records the request; the watcher thread notices it within about 500 ms.
	 */
	public static void setBGM(String bgm) {
		setSrc = bgm;
	}
	
	private static void doSetBGM(String bgm) throws Exception {
		try {
			// When no player exists yet this throws, and the exception is ignored.
			bgmPlayer.stop();
		} catch (Exception e) {
		}
		progressInterfaceCall(currentKey, 0);
		// Cleared before loading, so a failed load leaves no source marked as applied.
		currentBGMSrc = null;
		if (bgm != null) {
			try {
				if (bgmPlayer != null) {
					bgmPlayer.reset();
					bgmPlayer.release();
		            bgmPlayer = null;
					System.gc();
					Thread.sleep(300);
					System.gc();
				}
				MediaPlayer newBgmPlayer = new MediaPlayer();
				newBgmPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Only the current player's seek clears the flag, so a late callback from
						// a replaced player cannot.
						if (mp == bgmPlayer) {
							isSeeking = false;
						}
					}
				});

				// This only logs; loading continues regardless.
				if (!new File(bgm).exists()) {
					System.err.println(bgm + " file do not exist");
				}
				
				Thread.sleep(350);
				newBgmPlayer.setDataSource(bgm);

				Thread.sleep(350);
				newBgmPlayer.prepare();
				// Published only after prepare succeeds, so bgmPlayAt never sees an unprepared player.
				bgmPlayer = newBgmPlayer;
				currentBGMSrc = bgm;
				prepared = true;
	        } catch(Exception e) {
	        	System.err.println(bgm);
	            e.printStackTrace();
	            bgmPlayer = null;
	            throw e;
	        } finally {
	        	// Runs on success and failure alike, resetting seek state and the keep-alive count
	        	// for the new player.
	        	isSeeking = false;
	        	bgmPlayCounter = 0;
	        }
		}
	}

	/**
	 * Keeps the music near the preview time. The time wraps modulo the track length, and a seek
	 * happens only when drift exceeds 3 s, landing 500 ms ahead. For a 60000 ms track and a frame
	 * at 75.2 s, 75200 % 60000 = 15200. If the player is at 11000, the gap of 4200 exceeds 3000,
	 * so it seeks to 15700.
	 */
	private static void bgmPlayAt(float timeSec, float volume) {
		try {
			int time = (int) (timeSec * 1000);
			if (bgmPlayer != null && prepared) {
				time %= bgmPlayer.getDuration();
				// isSeeking blocks further seeks until onSeekComplete clears it.
				if (!isSeeking) {
					int cpos = bgmPlayer.getCurrentPosition();
					if (Math.abs(time - cpos) > 3000) {
						isSeeking = true;
						bgmPlayer.seekTo(time + 500);
					}
				}
				// Volume is set only while the track is already playing; the call that starts
				// playback leaves the volume unchanged.
				if (!bgmPlayer.isPlaying()) {
					bgmPlayer.start();
				} else {
					bgmPlayer.setVolume(volume, volume);
				}
				// Each frame adds one and its delayed task removes one, so the count reaches 0
				// only about 500 ms after the last frame.
				bgmPlayCounter++;
				// Pause the BGM if no new frame keeps it alive within 500 ms.
				mainThreadHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						bgmPlayCounter--;
						if (bgmPlayCounter <= 0 && bgmPlayer != null) bgmPlayer.pause();
					}
				}, 500);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null image and null audio together mark the end of the stream and lead to onPreviewEnded.
	 * Otherwise the music is synced, audio is written, the frame is drawn and the time is
	 * reported.
	 */
	private void playerInterfaceCall_(final int key, final float currentTime, int[] imageData, int width, int height, byte[] audioData, final float bgmVolume) {
		if (imageData == null && audioData == null) {
			if (statusListener != null) {
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (statusListener != null) {
							if (currentKey != key) return;
							statusListener.onPreviewEnded(PreviewPlayer.this);
						}
					}
				});
			}
		} else {
			bgmPlayAt(currentTime, bgmVolume);
			
			if (audioData != null) {
				// In MODE_STREAM this write blocks until the data fits in the buffer, which paces
				// the caller to the audio rate.
				audioTrack.write(audioData, 0, audioData.length);
			}
			if (imageData != null) {
				// Expects width*height ARGB ints. The bitmap is stretched over the whole view
				// without keeping its aspect ratio.
				Bitmap bitmap = Bitmap.createBitmap(imageData, width, height, Bitmap.Config.ARGB_8888);
				Canvas cvs = displayView.getHolder().lockCanvas();
				// lockCanvas gives null when the surface is not ready, and the frame is then
				// dropped.
				if (cvs != null) {
					cvs.drawBitmap(
							bitmap,
							new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), 
							new Rect(0, 0, displayView.getWidth(), displayView.getHeight()),
							drawPaint);
					displayView.getHolder().unlockCanvasAndPost(cvs);
				}
			}
			
			if (statusListener != null) {
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (statusListener != null) {
							if (currentKey != key) return;
							statusListener.onPreviewPlaying(PreviewPlayer.this, currentTime);
						}
					}
				});
			}
		}
	}

	private void progressInterfaceCall_(final int key, final int progress) {
		if (statusListener != null) {
			mainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					if (statusListener != null) {
						if (currentKey != key) return;
						statusListener.onPreviewLoading(PreviewPlayer.this, progress);
					}
				}
			});
		}
	}
	
	/**
	 * Static entry points with no player instance. A null or cleared reference throws inside the
	 * try, and the call is dropped.
	 */
	static void playerInterfaceCall(int key, float currentTime, int[] imageData, int width, int height, byte[] audioData, float bgmVolume) {
		try {
			activePlayer.get().playerInterfaceCall_(key, currentTime, imageData, width, height, audioData, bgmVolume);
		} catch (Exception e) {
		}
	}

	static void progressInterfaceCall(int key, int progress) {
		try {
			activePlayer.get().progressInterfaceCall_(key, progress);
		} catch (Exception e) {
		}
	}
}

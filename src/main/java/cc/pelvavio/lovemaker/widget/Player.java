/*
 * Plays a video in a SurfaceView with a control bar, from a file path or, in home mode, from a
 * content Uri through a MediaPlayer. Creating the surface calls playVideo, which resets any
 * earlier player and prepares a new one asynchronously. Playback starts only once both onPrepared
 * and a nonzero onVideoSizeChanged have arrived, in either order. A Handler hides the control bar
 * 4 seconds after message 0 is posted, and a 100 ms Timer maps the playback position onto a seek
 * bar that runs from 0 to 10000. Home mode skips the loading spinner, the controls and the timer.
 */
package cc.pelvavio.lovemaker.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.utils.TimeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class Player extends RelativeLayout implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnSeekCompleteListener, View.OnClickListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener {

	private static final String TAG = "MediaPlayerDemo";

	private Activity context;
	private String path = null;
	private Uri uri = null;

	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private RelativeLayout controlBar;
	private ImageView loading;

	private ToggleButton btnPlay;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView time;
	private ToggleButton btnFull;

	private MediaPlayer mMediaPlayer;
	private int mVideoWidth;
	private int mVideoHeight;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * These two flags together decide when startVideoPlayback runs; doCleanUp clears both for each
	 * new source.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	/**
	 * True from the start of a seek-bar drag until onSeekComplete, so the timer does not overwrite
	 * the value the user is dragging.
	 */
	private boolean isChanging = false;
	/**
	 * Set by the first onPrepared; reset does not clear it, so it stays true across later
	 * playVideo calls.
	 */
	private boolean isReady = false;
	private boolean shouldHide = true;

	public boolean isSSS = true;
	/**
	 * Last seek-bar value, in the 0 to 10000 range, read when the drag ends.
	 */
	private int progress;
	/**
	 * Display width over height at construction; for example, a 1080 by 1920 display gives 0.5625.
	 */
	private double scaleScreen;
	private double scale;
	private int width;
	private int height;
	/**
	 * Inline size of the preview, set by startVideoPlayback and restored by quitFull.
	 */
	private int h;
	private int w;
	
	private boolean isHomeVideo = false;

	public Player(Activity context, String path) {
		this(context, path, null);
	}
	
	public Player(Activity context, Uri uri) {
		this(context, null, uri);
	}

	/**
	 * Measures the display, finds the child views and wires their listeners to this object.
	 * Nothing plays until the surface callback fires. The loading view's background must be an
	 * AnimationDrawable, or the cast fails.
	 */
	public Player(Activity context, String path, Uri uri) {
		super(context);
		this.context = context;
		this.path = path;
		this.uri = uri;

		View view = View.inflate(context, R.layout.widget_player, null);
		addView(view);

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		scaleScreen = (double) width / height;

		btnPlay = (ToggleButton) view.findViewById(R.id.btn_play);
		btnFull = (ToggleButton) view.findViewById(R.id.btn_full);
		timeCurrent = (TextView) view.findViewById(R.id.time_current);
		time = (TextView) view.findViewById(R.id.time);
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		mPreview = (SurfaceView) view.findViewById(R.id.surface);
		controlBar = (RelativeLayout) view.findViewById(R.id.layout);
		loading = (ImageView) view.findViewById(R.id.loading);

		btnPlay.setOnCheckedChangeListener(this);
		btnFull.setOnCheckedChangeListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		mPreview.setOnClickListener(this);

		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);

		progress = 0;

		AnimationDrawable animationDrawable = (AnimationDrawable) loading.getBackground();
		if (!animationDrawable.isRunning()) {
			animationDrawable.start();
		}
	}

	/**
	 * The no-argument Handler uses the looper of the constructing thread. Message 0 hides the bar
	 * unless setHide(false) was called, and message 1 shows it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				if (shouldHide) {
					controlBar.setVisibility(View.INVISIBLE);
				}
				break;
			}
			case 1: {
				controlBar.setVisibility(View.VISIBLE);
				break;
			}
			}
		}
	};

	public Player(Context context) {
		super(context);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		playVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero dimension is only logged, so playback keeps waiting for a later valid size.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(!isHomeVideo) {
			controlBar.setVisibility(View.VISIBLE);
		}
		
		time.setText(TimeUtil.intToString(getDuration()));
		isReady = true;
		loading.setVisibility(View.GONE);
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
		
		if (listener != null) {
			listener.onPrepared();
		}
		
		// A fresh Timer is made on every prepare, the last one having gone with reset in
		// playVideo, and a home video never schedules the task.
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			public void run() {
				if (isChanging) {
					return;
				}

				if (mMediaPlayer != null) {
					try {
						// Position over duration, scaled to 10000; for example, 30000 ms of 120000
						// ms gives 2500. This runs on the Timer thread, and any exception it
						// raises cancels the timer.
						seekBar.setProgress((int) (10000 * ((float) mMediaPlayer.getCurrentPosition() / getDuration())));
					} catch (Exception e) {
						mTimer.cancel();
					}
				}
			}
		};
		
		if(!isHomeVideo) {
			mTimer.schedule(mTimerTask, 0, 100);
		}
	}

	/**
	 * Unchecking the play button goes through onCheckedChanged. The pending hide message is
	 * dropped so the bar stays visible at the end.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (completeListener != null) {
			completeListener.onComplete();
		}
		
		btnPlay.setChecked(false);
		mHandler.removeMessages(0);
		controlBar.setVisibility(View.VISIBLE);
	}

	public void playVideo() {
		if(!isHomeVideo) {
			loading.setVisibility(View.VISIBLE);
		}
		
		// Releases the last player and its timer and clears the size and ready flags, so a new
		// source waits for fresh callbacks before it starts.
		reset();
		try {
			mMediaPlayer = new MediaPlayer();
			
			if (isHomeVideo) {
				mMediaPlayer.setDataSource(context, uri);
			} else {
				mMediaPlayer.setDataSource(path);
			}
			mMediaPlayer.setDisplay(holder);
			// Preparation is asynchronous, so this method returns before the video is ready;
			// onPrepared continues the flow.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setOnSeekCompleteListener(this);
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
			loading.setVisibility(View.GONE);
			releaseMediaPlayer();
		}
	}

	/**
	 * Replaces the path and restarts preparation right away, without waiting for a surface
	 * callback.
	 */
	public void setDataSource(String path) {
		this.path = path;
		playVideo();
	}

	public void reset() {
		// Before the first onPrepared, mTimer is null, and the catch absorbs the resulting
		// exception.
		try {
			mTimer.cancel();
		} catch (Exception e) {
			System.out.println(e);
		}
		releaseMediaPlayer();
		doCleanUp();
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * Sizes the preview from a fixed height taken from resources and the video's aspect ratio. For
	 * example, a 1280 by 720 video at a height of 200 px gives a scale of 1.78 and w = 355.
	 */
	private void startVideoPlayback() {
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		
		scale = (double) mVideoWidth / mVideoHeight;
		if(isHomeVideo) {
			h = (int) (context.getResources().getDimension(R.dimen.home_video_height));
		} else {
			h = (int) (context.getResources().getDimension(R.dimen.template_video_height));
		}
		w = (int) (h * scale);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		mPreview.setLayoutParams(lp);
		holder.setFixedSize(w, h);
		mMediaPlayer.start();

		// Checking the button goes through onCheckedChanged, which calls start on a player that is
		// already playing.
		btnPlay.setChecked(true);
		if (!isHomeVideo) {
			mHandler.sendEmptyMessageDelayed(0, 4000);
		}
	}

	/**
	 * Returns 0 when there is no player or the call throws, so callers that scale by it see 0 ms.
	 */
	public int getDuration() {
		int duration = 0;
		if (mMediaPlayer != null) {
			try {
				duration = mMediaPlayer.getDuration();
			} catch (Exception e) {
				System.out.println("playe: getduration() exception");
			}
		}
		return duration;
	}

	/**
	 * This method and the playback controls below use mMediaPlayer directly, so they need a player
	 * made by playVideo.
	 */
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	public void seekTo(int time) {
		mMediaPlayer.seekTo(time);
	}

	public void start() {
		mMediaPlayer.start();
		btnPlay.setChecked(true);
	}

	public void pause() {
		mMediaPlayer.pause();
		btnPlay.setChecked(false);
	}

	public void stop() {
		mMediaPlayer.stop();
	}

	public boolean isReady() {
		return isReady;
	}

	/**
	 * Maps 0 to 100 onto the player's 0.0 to 1.0 range; for example, 50 gives 0.5 on both
	 * channels.
	 */
	public void setVolume(int value) {
		float v = (float) value / 100;
		mMediaPlayer.setVolume(v, v);

	}

	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	public void setFullScreenEnabled(boolean isEnabled) {
		if (isEnabled) {
			btnFull.setVisibility(View.VISIBLE);
		} else {
			btnFull.setVisibility(View.GONE);
		}
	}

	private OnCompleteListener completeListener;
	private OnPreparedListener listener;
	private OnFullScreenChangedListener fullListener;

	public void setOnCompleteListener(OnCompleteListener listener) {
		completeListener = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		this.listener = listener;
	}

	public void setOnFullScreenChangedListener(OnFullScreenChangedListener listener) {
		this.fullListener = listener;
	}

	public interface OnCompleteListener {
		public void onComplete();
	}

	public interface OnPreparedListener {
		public void onPrepared();
	}

	public interface OnFullScreenChangedListener {
		public void onStretch();

		public void onShrink();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.btn_play: {
			if (isChecked) {
				try {
					if (!isPlaying() && isReady) {
						if (mMediaPlayer.getCurrentPosition() == getDuration()) {
							seekTo(0);
							mHandler.sendEmptyMessageDelayed(0, 4000);
						}
					}
					start();
				} catch (Exception e) {
					System.out.println(e);
				}
			} else {
				if (isPlaying()) {
					pause();
				}
			}
			break;
		}
		case R.id.btn_full: {
			if (isChecked) {
				if (fullListener != null) {
					fullListener.onStretch();
				}
				setFull();
			} else {
				if (fullListener != null) {
					fullListener.onShrink();
				}
				quitFull();
			}
			break;
		}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		this.progress = progress;
		// Shows the time under the thumb; for example, progress 5000 of a 120000 ms video shows
		// 60000 ms.
		timeCurrent.setText(TimeUtil.intToString((int) (getDuration() * ((float) progress / 10000))));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isChanging = true;
		// Drops any pending hide so the bar stays up while dragging.
		mHandler.removeMessages(0);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to the last tracked progress; isChanging stays true until the seek completes.
		int pos = (int) (getDuration() * ((float) progress / 10000));
		seekTo(pos);
		mHandler.sendEmptyMessageDelayed(0, 4000);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		isChanging = false;
		// After any seek, including the rewind from the play button, a paused and ready player
		// resumes.
		if (!isPlaying() && isReady) {
			start();
		}
	}

	@Override
	public void onClick(View v) {
		// Each tap shows the bar and restarts the 4-second hide countdown.
		if (isReady && !isHomeVideo) {
			mHandler.removeMessages(0);
			controlBar.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(0, 4000);
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Scales the 0 to 100 buffering percent to the seek bar's range; for example, 45 gives
		// 4500.
		seekBar.setSecondaryProgress(percent * 100);
	}

	/**
	 * Compares the video aspect to the screen aspect measured at construction. A wider video
	 * requests landscape, fills the width and sets its height to height / scale; for example, 1920
	 * / 1.78 gives 1080. Otherwise the width is height * scale at full height. setChecked
	 * re-enters onCheckedChanged only when the state changes.
	 */
	public void setFull() {
		LinearLayout.LayoutParams lp = null;

		if (scale > scaleScreen) {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (height / scale));
		} else {
			lp = new LinearLayout.LayoutParams((int) (height * scale), LinearLayout.LayoutParams.MATCH_PARENT);
		}

		mPreview.setLayoutParams(lp);
		btnFull.setChecked(true);
	}

	public void quitFull() {
		// Forces portrait and restores the w by h size computed in startVideoPlayback.
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		mPreview.setLayoutParams(lp);

		btnFull.setChecked(false);
	}
	
	/**
	 * Must be set before the surface is created, since playVideo picks the Uri or the path from
	 * this flag.
	 */
	public void setHomeVideo(boolean isHome) {
		isHomeVideo = isHome;
	}

	public void setHide(boolean shouldHide) {
		this.shouldHide = shouldHide;
	}
}

/*
 * A video player view built on a SurfaceView, with play and full-screen toggles, time labels and a
 * seek bar, all driving one MediaPlayer. Playback begins when the surface is created:
 * surfaceCreated calls playVideo, which tears down the previous player and prepares a new one
 * asynchronously. Playback starts only once both onPrepared and a nonzero onVideoSizeChanged have
 * arrived, in either order. After prepare, a Timer maps the position onto a 0–10000 seek bar every
 * 100 ms, and a Handler hides the control bar 4 seconds after play, seek or tap. The home-video
 * flag selects the Uri source instead of the path, and suppresses the spinner, the control bar and
 * the progress timer.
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

public class SquarePlayer extends RelativeLayout implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnSeekCompleteListener, View.OnClickListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener {

	public SquarePlayer(Context context) {
		super(context);
	}

	public SquarePlayer(Activity context, String path) {
		this(context, path, null);
	}

	public SquarePlayer(Activity context, Uri uri) {
		this(context, null, uri);
	}

	/**
	 * The Activity is kept for its window manager and for changing orientation; path is read only
	 * when not a home video, uri only when it is. Screen width and height are captured once here
	 * and reused by every later sizing step.
	 */
	public SquarePlayer(Activity context, String path, Uri uri) {
		super(context);
		this.context = context;
		this.path = path;
		this.uri = uri;
		// 配置视图布局
		View container = View.inflate(context,
				R.layout.widget_square_player, null);
		addView(container);
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		// For a 1080x1920 portrait screen this gives 0.5625, the ratio setFull compares against
		// the video's own aspect.
		scaleScreen = (double) width / height;
		// 获取关键的UI组件并且设置初始状态
		btnPlay = (ToggleButton) container.findViewById(R.id.btn_play);
		btnFull = (ToggleButton) container.findViewById(R.id.btn_full);

		timeCurrent = (TextView) container.findViewById(R.id.time_current);
		time = (TextView) container.findViewById(R.id.time);
		seekBar = (SeekBar) container.findViewById(R.id.seek_bar);

		mPreview = (SurfaceView) container.findViewById(R.id.surface);
		controlBar = (RelativeLayout) container.findViewById(R.id.layout);
		loading = (ImageView) container.findViewById(R.id.loading);
		// 监听事件绑定
		btnPlay.setOnCheckedChangeListener(this);
		btnFull.setOnCheckedChangeListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		mPreview.setOnClickListener(this);

		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		progress = 0;
		// The cast requires the loading view's background to be an AnimationDrawable; the spinner
		// runs until onPrepared or a setup failure hides it.
		AnimationDrawable drawable = (AnimationDrawable) loading
				.getBackground();
		if (!drawable.isRunning()) {
			drawable.start();
		}
	}

	// 几个接口
	public interface OnPreparedListener {
		public void onPrepared();
	}

	public interface OnFullScreenChangedListener {
		public void onStretch();

		public void onShrink();
	}

	public interface OnCompleteListener {
		public void onComplete();
	}

	private static final String TAG = "MediaPlayerDemo";
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private String path;
	private Uri uri;
	private Activity context;
	// 视频播放Ui组件
	private ToggleButton btnPlay;
	private ToggleButton btnFull;
	private TextView timeCurrent;
	private TextView time;
	private SeekBar seekBar;
	private RelativeLayout controlBar;
	private ImageView loading;
	private OnPreparedListener listener;

	private OnCompleteListener completeListener;
	private OnFullScreenChangedListener fullListener;
	// 计时器
	private Timer mTimer;
	private TimerTask mTimerTask;

	/**
	 * Video width over height, set by startVideoPlayback and 0 until playback first starts.
	 */
	private double scale;
	/**
	 * Inline preview size from startVideoPlayback, restored by quitFull when leaving full screen.
	 */
	private int w, h;
	private double scaleScreen;// 屏幕宽高比
	private int width, height;
	/**
	 * Last seek bar value in the 0–10000 range, read by onStopTrackingTouch to compute the seek
	 * target.
	 */
	private int progress;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	/**
	 * True from the start of a drag until onSeekComplete, so the timer does not move the thumb
	 * under the user's finger.
	 */
	private boolean isChanging = false;
	/**
	 * Set in onPrepared and not cleared by reset, so it stays true across later data sources.
	 */
	private boolean isReady = false;
	private boolean shouldHide = true;
	public boolean isSSS = true;
	private boolean isHomeVideo = false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE:
				if (shouldHide) {
					controlBar.setVisibility(INVISIBLE);
				}
				break;
			case SHOW:
				controlBar.setVisibility(VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	private static final int HIDE = 0;
	private static final int SHOW = 1;

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero size leaves the size unknown, so startVideoPlayback never divides by a zero
		// height.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height
					+ ")");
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
	public void surfaceCreated(SurfaceHolder holder) {
		// A new player is built on every surface creation, so playback restarts from the beginning
		// each time the surface is recreated.
		playVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		if (!isHomeVideo) {
			controlBar.setVisibility(VISIBLE);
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
		// 以下代码实现自动更新播放进度条
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (isChanging) {
					return;
				}
				if (mMediaPlayer == null) {
					return;
				}
				try {
					// Position over duration scaled to 10000, e.g. 30000 of 120000 ms gives 2500;
					// any exception cancels the timer for good.
					seekBar.setProgress((int) (10000.0f * ((float) mMediaPlayer
							.getCurrentPosition() / getDuration())));
				} catch (Exception e) {
					mTimer.cancel();
				}
			}
		};
		// 非主界面视频时才启动计时器
		if (!isHomeVideo) {
			// The timer is created for home videos too, but only scheduled otherwise, firing at
			// once and then every 100 ms.
			mTimer.schedule(mTimerTask, 0, 100);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		if (completeListener != null) {
			completeListener.onComplete();
		}
		// Unchecking re-enters onCheckedChanged, which pauses only if still playing; the pending
		// HIDE is dropped so the bar stays up at the end.
		btnPlay.setChecked(false);
		mHandler.removeMessages(HIDE);
		controlBar.setVisibility(VISIBLE);
	}

	public void playVideo() {
		if (!isHomeVideo) {
			loading.setVisibility(VISIBLE);
		}
		// The last player and its timer go, and the ready flags are cleared, before each new
		// player, so a stale size or prepare from the last source cannot start this one early.
		reset();
		try {
			mMediaPlayer = new MediaPlayer();
			if (isHomeVideo) {
				// Home videos load through the content resolver from the Uri; others load the raw
				// path string.
				mMediaPlayer.setDataSource(context, uri);
			} else {
				mMediaPlayer.setDataSource(path);
			}
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setOnSeekCompleteListener(this);
		} catch (Exception e) {
			// Any setup failure hides the spinner and discards the half-built player, leaving
			// mMediaPlayer null.
			Log.e(TAG, "error: " + e.getMessage(), e);
			loading.setVisibility(View.GONE);
			releaseMediaPlayer();
		}
	}

	public void setDataSource(String path) {
		this.path = path;
		// Changing the path rebuilds the player at once, without waiting for a surface callback.
		playVideo();
	}

	public void reset() {
		try {
			// mTimer is null until the first onPrepared, so the first call lands in the catch.
			mTimer.cancel();// 停止计时器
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

	private void startVideoPlayback() {
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		scale = (double) mVideoWidth / mVideoHeight;
		w = width;
		// Width fills the screen and height follows the aspect, e.g. a 1280x720 video on a
		// 1080-wide screen gives scale 1.78 and h 607.
		h = (int) (w / scale);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		mPreview.setLayoutParams(lp);
		holder.setFixedSize(w, h);
		mMediaPlayer.start();
		// This fires onCheckedChanged, which calls start again; the player is already playing, so
		// no rewind happens.
		btnPlay.setChecked(true);
		if (!isHomeVideo) {
			mHandler.sendEmptyMessageDelayed(HIDE, 4000);
		}
	}

	public int getDuration() {
		// Returns 0 when there is no player or the call throws.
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
	 * 获取播放位置
	 */
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	/**
	 * 定位方法
	 */
	public void seekTo(int time) {
		mMediaPlayer.seekTo(time);
	}

	/**
	 * 开始播放
	 */
	public void start() {
		mMediaPlayer.start();
		btnPlay.setChecked(true);
	}

	/**
	 * 暂停播放
	 */
	public void pause() {
		mMediaPlayer.pause();
		btnPlay.setChecked(false);
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	/**
	 * 判断是否已经准备完毕
	 */
	public boolean isReady() {
		return isReady;
	}

	/**
	 * 设置音量
	 */
	public void setVolume(int vol) {
		// Maps 0–100 onto the player's 0–1 gain for both channels, e.g. 50 gives 0.5.
		float v = vol / 100f;
		mMediaPlayer.setVolume(v, v);
	}

	/**
	 * 判读是否正在播放
	 * 
	 * @return 播放状态true
	 */
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	/**
	 * 设置全屏是否可用
	 */
	public void setFullScreenEnabled(boolean isEnabled) {
		if (isEnabled) {
			btnFull.setVisibility(VISIBLE);
		} else {
			btnFull.setVisibility(GONE);
		}
	}

	/**
	 * 设置播放器监听器
	 */
	public void setOnCompleteListener(OnCompleteListener listener) {
		completeListener = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		this.listener = listener;
	}

	public void setOnFullScreenChangedListener(
			OnFullScreenChangedListener listener) {
		fullListener = listener;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.btn_play:
			if (isChecked) {
				try {
					if (!isPlaying() && isReady) {
						// A finished video sits exactly at its duration, so pressing play rewinds
						// to 0 and rearms the hide timer.
						if (mMediaPlayer.getCurrentPosition() == getDuration()) {
							seekTo(0);
							mHandler.sendEmptyMessageDelayed(HIDE, 4000);
						}
					}
					// Exceptions, such as having no player yet, are caught and only printed.
					start();
				} catch (Exception e) {
					System.out.println(e);
				}
			} else if (isPlaying()) {
				pause();
			}
			break;
		case R.id.btn_full:
			// The listener is told before the layout and orientation change.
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
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,
			boolean fromUser) {
		this.progress = progress;
		// Also runs for timer-driven updates; e.g. 5000 of a 200000 ms video shows 100000 ms.
		timeCurrent.setText(TimeUtil.intToString((int) (getDuration() * (progress / 10000.0f))));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		isChanging = true;
		mHandler.removeMessages(HIDE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// isChanging stays true until onSeekComplete, which also resumes playback if it was
		// paused.
		int pos = (int) (getDuration() * (progress / 10000.0f));
		seekTo(pos);
		mHandler.sendEmptyMessageDelayed(HIDE, 4000);
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaplayer) {
		isChanging = false;
		if (!isPlaying() && isReady) {
			start();
		}
	}

	@Override
	public void onClick(View v) {
		// A tap before prepare, or on a home video, does nothing; otherwise it shows the bar and
		// restarts the 4-second countdown.
		if (isReady && !isHomeVideo) {
			mHandler.removeMessages(HIDE);
			controlBar.setVisibility(VISIBLE);
			mHandler.sendEmptyMessageDelayed(HIDE, 4000);
		}
	}

	/**
	 * 缓冲监听
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
		// Buffer percent 0–100 scaled onto the seek bar's 0–10000 range.
		seekBar.setSecondaryProgress(percent * 100);
	}

	/**
	 * 全屏播放
	 */
	public void setFull() {
		// A video wider than the screen ratio goes landscape at full width; with the captured 1920
		// height and a 16:9 video, the height becomes 1920/1.78, about 1080.
		if (scale > scaleScreen) {
			// 横向全屏
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int) (height / scale));
			mPreview.setLayoutParams(lp);
		} else {
			// 竖向全屏
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(int) (height * scale), LinearLayout.LayoutParams.MATCH_PARENT);
			mPreview.setLayoutParams(lp);
		}
		// When called from the toggle this is already checked and fires nothing; called directly,
		// it fires onCheckedChanged, which runs onStretch and setFull once more.
		btnFull.setChecked(true);

	}

	/**
	 * 退出全屏逻辑
	 */
	public void quitFull() {
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Restores the inline size computed in startVideoPlayback.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		mPreview.setLayoutParams(lp);
		btnFull.setChecked(false);
	}

	/**
	 * 设置是否是主界面视频
	 */
	public void setHomeVideo(boolean isHome) {
		// Read in playVideo and onPrepared, so it must be set before the surface is created to
		// choose the source.
		isHomeVideo = isHome;
	}

	public void setHide(boolean shouldHide) {
		// Passing false keeps the control bar on screen, since queued HIDE messages then do
		// nothing.
		this.shouldHide = shouldHide;
	}

}

/*
 * A RelativeLayout that inflates a player layout and plays the file at path through a MediaPlayer
 * drawing onto its SurfaceView. Creating the surface calls playVideo, which prepares
 * asynchronously. Playback starts when both onPrepared and onVideoSizeChanged have fired, in
 * either order. onPrepared also starts a timer that maps the position onto a 0..10000 seek bar
 * scale; a drag sets isChanging to hold those updates until onSeekComplete. The play toggle and
 * setter button route through onCheckedChanged and onClick to start or pause, or to report the
 * current position.
 */
package cc.pelvavio.lovemaker.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.utils.TimeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LocalPlayer extends RelativeLayout implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnSeekCompleteListener, View.OnClickListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

	private static final String TAG = "MediaPlayerDemo";
	private int mVideoWidth;
	private int mVideoHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Video width divided by height, set in startVideoPlayback; setFull reads it, so it is 0 until
	 * playback has started once.
	 */
	private float scale;
	/**
	 * Screen width over height at construction, e.g. 1080x1920 gives 0.5625.
	 */
	private float scaleScreen;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private ToggleButton btnPlay;
	private ImageButton btnSetter;
	private TextView timeCurrent;
	private TextView time;
	private TextView timeSetter;
	private SeekBar seekBar;
	private RelativeLayout controlBar;
	private String path;
	/**
	 * Together with mIsVideoReadyToBePlayed, this gates startVideoPlayback; doCleanUp clears both
	 * for each new source.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	/**
	 * True from the start of a drag until onSeekComplete; the timer skips its updates meanwhile.
	 */
	private boolean isChanging = false;
	/**
	 * Set by onPrepared; reset and doCleanUp leave it unchanged.
	 */
	private boolean isReady = false;
	public boolean isSSS = true;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private Activity context;
	private Player.OnCompleteListener completeListener;
	private OnPreparedListener listener;
	private OnProgressChangedListener mCallback;
	private OnFullScreenChangedListener fullListener;
	/**
	 * Last seek bar value on the 0..10000 scale, read by onStopTrackingTouch to compute the seek
	 * target.
	 */
	private int progress;
	private int w;
	private int h;
	private OnSetterClickListener setterListener;

	/**
	 * Playback does not begin here: registering the holder callback defers playVideo until the
	 * surface exists.
	 */
	public LocalPlayer(Activity context, String path) {
		super(context);
		this.context = context;
		this.path = path;
		View view = View.inflate(context, R.layout.widget_localplayer, null);
		addView(view);

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		scaleScreen = (float) screenWidth / screenHeight;
		btnPlay = (ToggleButton) view.findViewById(R.id.btn_play);
		btnSetter = (ImageButton) view.findViewById(R.id.btn_setter);
		timeCurrent = (TextView) view.findViewById(R.id.time_current);
		time = (TextView) view.findViewById(R.id.time);
		timeSetter = (TextView) view.findViewById(R.id.time_setter);
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		mPreview = (SurfaceView) view.findViewById(R.id.surface);
		controlBar = (RelativeLayout) view.findViewById(R.id.layout);

		btnPlay.setOnCheckedChangeListener(this);
		btnSetter.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		mPreview.setOnClickListener(this);

		holder = mPreview.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);

		progress = 0;
	}

	/**
	 * Initialises only the base layout; views, holder, path and player stay unset.
	 */
	public LocalPlayer(Context context) {
		super(context);
	}

	/**
	 * 设置进度发生改变时的回调函数
	 */
	public void setOnProgressChangedListener(OnProgressChangedListener listener) {
		mCallback = listener;
	}

	/**
	 * 设置提词点点击时的回调函数
	 */
	public void setOnSetterClickListener(OnSetterClickListener listener) {
		setterListener = listener;
	}

	/**
	 * 设置播放完成的回调函数
	 */
	public void setOnCompleteListener(Player.OnCompleteListener listener) {
		completeListener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surface creation rebuilds the player, so the source restarts from the beginning.
		playVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero dimension is ignored and the flag stays false, so playback waits for a later size
		// report.
		if (width == 0 || height == 0) {
			return;
		} else
			mIsVideoSizeKnown = true;

		mVideoWidth = width;
		mVideoHeight = height;
		// Whichever of this callback and onPrepared arrives second starts playback.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
			startVideoPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		time.setText(TimeUtil.intToString(getDuration()));
		isReady = true;
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
			startVideoPlayback();
		if (listener != null) {
			listener.onPrepared();
		}

		// One timer per prepare; reset cancels it. Its task, including the progress callback, runs
		// on the timer thread, not the UI thread.
		mTimer = new Timer();
		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (isChanging)
					return;
				if (mMediaPlayer != null) {
					// Position is scaled to 0..10000, the seek bar's unit; 30000 ms of a 60000 ms
					// clip gives 5000. Before duration is known getDuration returns 0 and the
					// float division yields NaN or infinity. A player that reset releases meanwhile
					// ends the timer through the catch.
					try {
						int progress = (int) (10000.0F * ((float) mMediaPlayer
								.getCurrentPosition() / getDuration()));
						if (mCallback != null) {
							mCallback.onProgressChanged(progress);
						}
						seekBar.setProgress(progress);
					} catch (Exception e) {
						mTimer.cancel();
					}
				}
			}
		};

		// First tick immediately, then every 100 ms.
		mTimer.schedule(mTimerTask, 0, 100);
	}

	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		if (completeListener != null)
			completeListener.onComplete();
		// Unchecking fires onCheckedChanged, which pauses only if the player still reports
		// playing.
		btnPlay.setChecked(false);
		mHandler.removeMessages(0);
	}

	public void playVideo() {
		// Releases the previous player and its timer and clears the size and ready flags first, so
		// a new source waits for its own callbacks.
		reset();
		// A failure here is only logged; if it occurs before prepareAsync, no onPrepared or timer
		// follows.
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setOnSeekCompleteListener(this);
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	/**
	 * Replaces the source and restarts at once; needs the holder set by the Activity constructor.
	 */
	public void setDataSource(String path) {
		this.path = path;
		playVideo();
	}

	public void reset() {
		try {
			// Before the first onPrepared mTimer is null; the catch absorbs that.
			mTimer.cancel();
		} catch (Exception e) {
			System.out.println(e);
		}
		releaseMediaPlayer();
		doCleanUp();
	}

	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			// Nulling the field makes getDuration return 0 afterwards.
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
		// The shorter side is set to the screen width and the longer side scaled by the ratio:
		// 640x480 gives 1.333, so 1440x1080; 480x640 gives 0.75, so 1080x1440.
		scale = (float) mVideoWidth / mVideoHeight;
		int width = screenWidth;
		int height = screenWidth;
		if (scale > 1) {
			width = (int) (screenWidth * scale);
			height = screenWidth;
		} else {
			width = screenWidth;
			height = (int) (screenWidth / scale);
		}
		holder.setFixedSize(width, height);
		// kept for quitFull
		w = width;
		h = height;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		mPreview.setLayoutParams(lp);
		holder.setFixedSize(width, height);
		mMediaPlayer.start();
		btnPlay.setChecked(true);
		// Message 0 is posted 4 s ahead here and in the seek and click paths, and removed on
		// completion and drag start; handleMessage has an empty body.
		mHandler.sendEmptyMessageDelayed(0, 4000);
	}

	/**
	 * 获取多媒体的总长度
	 */
	public int getDuration() {
		// Returns 0 when there is no player or the query throws.
		int duration = 0;
		if (mMediaPlayer != null) {
			try {
				duration = mMediaPlayer.getDuration();
			} catch (Exception e) {
				System.out.println("exception");
			}
		}
		return duration;
	}

	/**
	 * 获取多媒体的当前播放位置
	 */
	public int getCurrentPosition() {
		// This and the control methods below call the player directly, so playVideo must have
		// created one.
		return mMediaPlayer.getCurrentPosition();
	}

	/**
	 * 跳到多媒体的指定时间
	 */
	public void seekTo(int time) {
		mMediaPlayer.seekTo(time);
	}

	/**
	 * 开始播放多媒体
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
		mMediaPlayer.stop();
	}

	/**
	 * 返回当前多媒体文件是否已经准备好播放
	 * 
	 * @return 多媒体文件已经准备播放返回true，未准备播放返回false
	 */
	public boolean isReady() {
		return isReady;
	}

	/**
	 * 设置音量大小
	 * 
	 * @param value
	 *            音量大小0-100相当于百分比
	 */
	public void setVolume(int value) {
		// 0..100 maps to 0.0..1.0 on both channels, e.g. 50 gives 0.5.
		float v = (float) value / 100;
		mMediaPlayer.setVolume(v, v);
	}

	/**
	 * 返回播放器是否正在播放多媒体文件
	 */
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	/**
	 * 设置多媒体的准备事件
	 */
	public void setOnPreparedListener(OnPreparedListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置全屏监听
	 */
	public void setOnFullScreenChangedListener(
			OnFullScreenChangedListener listener) {
		this.fullListener = listener;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.btn_play:
			if (isChecked) {
				try {
					// A finished clip reports position equal to duration; it is rewound to 0 so
					// the toggle replays it.
					if (!isPlaying() && isReady
							&& mMediaPlayer.getCurrentPosition() == getDuration()) {
						seekTo(0);
						mHandler.sendEmptyMessageDelayed(0, 4000);
					}
					// start sets checked true again; the button already holds that state, so the
					// listener is not re-entered.
					start();
				} catch (Exception e) {
					System.out.println(e);
				}
			} else {
				// Guarded so the setChecked(false) from onCompletion does not pause a finished
				// player.
				if (isPlaying())
					pause();
			}
			break;
		// The full-screen listener is told before the layout changes.
		case R.id.btn_full:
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
		// Runs for timer updates as well as drags: progress 2500 on a 200000 ms clip shows 50000
		// ms.
		timeCurrent.setText(TimeUtil.intToString((int) (getDuration() * (progress / 10000.0f))));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
		// Stops the timer from moving the thumb under the finger.
		isChanging = true;
		mHandler.removeMessages(0);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// isChanging stays true until the seek completes, not when the finger lifts.
		int pos = (int) (getDuration() * (progress / 10000.0f));
		seekTo(pos);
		mHandler.sendEmptyMessageDelayed(0, 4000);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		isChanging = false;
		// Resumes playback after a seek if the player was paused but prepared.
		if (!isPlaying() && isReady)
			start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_setter:
			timeSetter.setText("开始时间为" + TimeUtil.intToString(getCurrentPosition()));
			// setterListener is called without a null check, so it must be set before the button
			// is used.
			setterListener.onClick(getCurrentPosition());
			break;
		// Any other clicked view, the surface here, reposts message 0 once prepared.
		default:
			if (isReady) {
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, 4000);
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffer percent 0..100 scaled to the bar's 0..10000 range, e.g. 40 gives 4000.
		seekBar.setSecondaryProgress(percent * 100);
	}

	public interface OnPreparedListener {
		public void onPrepared();
	}

	public interface OnProgressChangedListener {
		/**
		 * progress is on the 0..10000 scale.
		 */
		public void onProgressChanged(int progress);
	}

	public interface OnFullScreenChangedListener {
		public void onShrink();

		public void onStretch();
	}

	public interface OnSetterClickListener {
		/**
		 * time is the playback position in milliseconds.
		 */
		public void onClick(long time);
	}

	/**
	 * A video wider than the screen ratio forces landscape and a height of screenHeight/scale: on
	 * 1080x1920, scale 1.778 gives 1080. Otherwise the width is screenHeight*scale, e.g. 0.5 gives
	 * 960, and orientation is unchanged.
	 */
	public void setFull() {
		LinearLayout.LayoutParams lp = null;
		if (scale > scaleScreen) {
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight / scale));
		} else {
			lp = new LinearLayout.LayoutParams((int) (screenHeight * scale), LinearLayout.LayoutParams.MATCH_PARENT);
		}
		mPreview.setLayoutParams(lp);
	}

	public void quitFull() {
		// Returns to portrait and restores the preview size from startVideoPlayback.
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// w and h are the size startVideoPlayback gave the preview.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		mPreview.setLayoutParams(lp);
	}

	/**
	 * Shows a given start time without calling setterListener.
	 */
	public void setSetterTime(int time) {
		timeSetter.setText("开始时间为" + TimeUtil.intToString(time));
	}
}

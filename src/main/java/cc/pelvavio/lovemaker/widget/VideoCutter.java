/*
 * Plays one video through MediaPlayer on a SurfaceView inside an inflated layout, with play and
 * full-screen toggles, a seek bar and a control bar that hides itself. Playback begins when the
 * surface is created: playVideo builds a new player and prepares it asynchronously, and onPrepared
 * and onVideoSizeChanged each set a flag, so whichever arrives second calls startVideoPlayback. A
 * Timer copies the playback position into the seek bar on a 0 to 10000 scale. Handler message 0
 * hides the control bar four seconds after playback starts, a seek ends or the surface is tapped.
 * The home-video flag takes the source from the Uri instead of the path and skips the controls,
 * the timer and the auto-hide.
 */
package cc.pelvavio.lovemaker.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.utils.TimeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class VideoCutter extends RelativeLayout implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnSeekCompleteListener, View.OnClickListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener {

    public VideoCutter(Context context) {
        super(context);
    }

    private static final String TAG = "MediaPlayerDemo";
    /**
     * Video width over height, set in startVideoPlayback and compared with scaleScreen in setFull.
     */
    private double scale;
    /**
     * Screen width over height at construction; a 1080x1920 portrait screen gives 0.5625.
     */
    private double scaleScreen;
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    private SurfaceHolder holder;
    private SurfaceView mPreview;
    private MediaPlayer mMediaPlayer;
    private Activity context;
    private ToggleButton btnPlay;
    private ToggleButton btnFull;
    private TextView timeCurrent;
    private TextView time;
    private SeekBar seekBar;
    private String path;
    private Uri uri;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * True from the start of a seek-bar drag until onSeekComplete, so the timer does not overwrite
     * the value the user is dragging.
     */
    private boolean isChanging = false;
    /**
     * Last seek-bar value on the 0 to 10000 scale, read when the drag ends.
     */
    private int progress;
    /**
     * Set in onPrepared and not cleared by reset; gates restart-from-end, resume after a seek and
     * the tap-to-show behaviour.
     */
    private boolean isReady = false;
    private OnCompleteListener completeListener;
    private OnPreparedListener listener;
    private OnFullScreenChangedListener fullListener;
    private GifMovieView loading;
    private RelativeLayout controlBar;
    private boolean shouldHide = true;//是否自动隐藏控制条
    public boolean isSSS = true;
    private boolean isHomeVideo = false;//是否是首页的视频

    public VideoCutter(Activity context, String path) {
        this(context, path, null);
    }

    public VideoCutter(Activity context, Uri uri) {
        this(context, null, uri);
    }

    /**
     * Screen metrics are read here, so width and height are the screen's pixel size at this
     * moment, and setFull keeps using them after an orientation change.
     */
    public VideoCutter(Activity context, String path, Uri uri) {
        super(context);
        this.context = context;
        this.path = path;
        this.uri = uri;
        View view = inflate(context, R.layout.widget_player, null);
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
        loading = (GifMovieView) view.findViewById(R.id.loading);
        btnPlay.setOnCheckedChangeListener(this);
        btnFull.setOnCheckedChangeListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        mPreview.setOnClickListener(this);
        holder = mPreview.getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
        progress = 0;
    }


    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    }

    /**
     * Each new surface restarts from scratch, because playVideo releases any previous player
     * first.
     */
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        playVideo();
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }


    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Zero sizes are ignored, so the size flag only counts a real frame size.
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


    /**
     * Shows the controls and the duration, hides the spinner, then either starts playback now or
     * waits for the video size.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!isHomeVideo) {
            controlBar.setVisibility(VISIBLE);
        }
        time.setText(TimeUtil.intToString(getDuration()));
        isReady = true;
        loading.setVisibility(GONE);
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
        if (listener != null)
            listener.onPrepared();
        // The task runs on the Timer's own thread and only writes the seek bar; an exception
        // cancels the timer, so polling stops for good. Home videos never schedule it.
        mTimer = new Timer();
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                if (isChanging || mMediaPlayer == null) {
                    return;
                } else {
                    try {
                        // For example, 30000 ms into a 120000 ms video gives 10000 * 0.25 = 2500.
                        seekBar.setProgress((int) (10000 * ((float) mMediaPlayer.getCurrentPosition() / getDuration())));
                    } catch (Exception e) {
                        mTimer.cancel();
                    }
                }
            }
        };
        if (!isHomeVideo) {
            mTimer.schedule(mTimerTask, 0, 100);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Unchecking the play button also calls onCheckedChanged, which pauses only if the player
        // still reports playing. Removing message 0 keeps the control bar shown at the end.
        if (completeListener != null) completeListener.onComplete();
        btnPlay.setChecked(false);
        mHandler.removeMessages(0);
        controlBar.setVisibility(VISIBLE);
    }

    public void playVideo() {
        if (!isHomeVideo) {
            loading.setVisibility(VISIBLE);
        }
        // Releases the last player and its timer and clears the size and ready flags, so the gate
        // in onPrepared and onVideoSizeChanged waits for fresh callbacks from the new player.
        reset();
        try {
            mMediaPlayer = new MediaPlayer();
            if (isHomeVideo) {
                mMediaPlayer.setDataSource(context, uri);
            } else {
                mMediaPlayer.setDataSource(path);
            }
            // Binds output to the holder, whose surface exists once surfaceCreated has called this
            // method.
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
            loading.setVisibility(GONE);
            releaseMediaPlayer();
        }
    }

    /**
     * Swaps the file path and restarts playback on it at once.
     */
    public void setDataSource(String path) {
        this.path = path;
        playVideo();
    }

    public void reset() {
        // mTimer is still null before the first onPrepared, so the cancel sits in a try.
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
     * The normal preview size from startVideoPlayback, kept so quitFull can put it back.
     */
    private int videoLayoutWidth;
    private int videoLayoutHeight;

    /**
     * Height comes from a dimension resource and width follows the aspect ratio: a 1280x720 video
     * gives scale 1.778, so a 600 px height becomes a 1066 px width. The second setFixedSize call
     * is the one that takes effect.
     */
    private void startVideoPlayback() {
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        scale = (double) mVideoWidth / mVideoHeight;
        if (isHomeVideo) {
            videoLayoutHeight = (int) context.getResources().getDimension(R.dimen.home_video_height);
        } else {
            videoLayoutHeight = (int) context.getResources().getDimension(R.dimen.template_video_height);
        }
        videoLayoutWidth = (int) (videoLayoutHeight * scale);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(videoLayoutWidth, videoLayoutHeight);
        mPreview.setLayoutParams(lp);
        holder.setFixedSize(videoLayoutWidth, videoLayoutHeight);
        mMediaPlayer.start();
        btnPlay.setChecked(true);
        if (!isHomeVideo) {
            mHandler.sendEmptyMessageDelayed(0, 4000);
        }
    }

    /**
     * Returns 0 when no player exists or the player throws, so callers that scale by it show 0.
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
     * Maps 0 to 100 onto MediaPlayer's 0.0 to 1.0; 50 gives 0.5 for both channels.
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
            btnFull.setVisibility(VISIBLE);
        } else {
            btnFull.setVisibility(GONE);
        }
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

    public void setOnCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        this.listener = listener;
    }

    public void setOnFullScreenChangedListener(OnFullScreenChangedListener listener) {
        fullListener = listener;
    }


    private int mVideoWidth;
    private int mVideoHeight;
    private int width;
    private int height;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked calls from code also land here, not only user taps.
        switch (buttonView.getId()) {
            case R.id.btn_play:
                if (isChecked) {
                    try {
                        // At the end of the video the position equals the duration, so checking
                        // play rewinds to 0 and re-arms the hide. start() calls setChecked(true)
                        // again, but the state is unchanged, so this listener does not fire again.
                        if (!isPlaying() && isReady && getCurrentPosition() == getDuration()) {
                            seekTo(0);
                            mHandler.sendEmptyMessageDelayed(0, 4000);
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
            case R.id.btn_full:
                if (isChecked) {
                    if (fullListener != null) fullListener.onStretch();
                    setFull();
                } else {
                    if (fullListener != null) fullListener.onShrink();
                    quitFull();
                }

                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
        timeCurrent.setText(TimeUtil.intToString((int) (getDuration() * ((float) progress / 10000))));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the timer's updates and keeps the control bar shown while the user drags.
        isChanging = true;
        mHandler.removeMessages(0);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Uses the same 0 to 10000 scale as the timer; isChanging stays true until onSeekComplete.
        int pos = (int) (getDuration() * ((float) progress / 10000));
        seekTo(pos);
        mHandler.sendEmptyMessageDelayed(0, 4000);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        isChanging = false;
        if (!isPlaying() && isReady) {
            start();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (shouldHide) controlBar.setVisibility(INVISIBLE);
                    break;
                case 1:
                    controlBar.setVisibility(VISIBLE);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Clears any pending hide before posting a new one, so each tap restarts the four-second
        // delay.
        if (isReady && !isHomeVideo) {
            mHandler.removeMessages(0);
            controlBar.setVisibility(VISIBLE);
            mHandler.sendEmptyMessageDelayed(0, 4000);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // Turns buffering percent 0 to 100 into the 0 to 10000 scale; 40 percent gives 4000.
        seekBar.setSecondaryProgress(percent * 100);
    }

    public void setFull() {
        LinearLayout.LayoutParams lp;
        // height is the portrait screen height from construction. On a 1080x1920 screen, a 16:9
        // video (1.778 > 0.5625) switches to landscape with full width and a height of 1920 /
        // 1.778 = 1080. A narrower video keeps full height and a width of height * scale.
        if (scale > scaleScreen) {
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (height / scale));
        } else {
            lp = new LinearLayout.LayoutParams((int) (height * scale), LayoutParams.MATCH_PARENT);
        }
        mPreview.setLayoutParams(lp);
        // When called from code with the toggle off, this fires onCheckedChanged, which notifies
        // fullListener and runs setFull once more.
        btnFull.setChecked(true);
    }

    public void quitFull() {
        // Forces portrait and restores the size from startVideoPlayback, so it assumes playback
        // has started.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(videoLayoutWidth, videoLayoutHeight);
        mPreview.setLayoutParams(lp);
        btnFull.setChecked(false);
    }

    /**
     * Must be set before playVideo runs, since it chooses between the Uri and the path source and
     * whether controls appear.
     */
    public void setHomeVideo(boolean isHome) {
        isHomeVideo = isHome;
    }

    /**
     * When false, message 0 leaves the control bar visible.
     */
    public void setHide(boolean shouldHide) {
        this.shouldHide = shouldHide;
    }
}

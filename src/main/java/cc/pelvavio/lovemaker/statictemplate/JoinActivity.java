/*
 * Builds a preview and then an exported video from a static template whose slots the user fills
 * with images or clips. initData reads the template, makes one empty Picto per slot and starts a
 * preview. Both preview and export run setupFiles on a background thread, which writes the project
 * JSON to StorageUtil.JSPATH, then post to mHandler on the main thread. mHandler either loads that
 * JSON into the PreviewPlayer or starts a RenderController with a progress dialog; when rendering
 * ends, handler records the video, registers it in the media store and opens the cover screen.
 * pictoList is shared across these steps and is replaced when the image picker returns.
 */
package cc.pelvavio.lovemaker.statictemplate;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import cc.pelvavio.ccplus.CCPlus;
import cc.pelvavio.ccplus.OnPreviewPlayerStatusUpdateListener;
import cc.pelvavio.ccplus.OnRenderStatusChangedListener;
import cc.pelvavio.ccplus.PreviewPlayer;
import cc.pelvavio.ccplus.RenderController;
import cc.pelvavio.ccplus.VideoInfo;
import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.LocalVideo;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.bean.Media;
import cc.pelvavio.lovemaker.bean.MediaItem;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.bean.StaticTemplate;
import cc.pelvavio.lovemaker.bean.VideoTemplateProject;
import cc.pelvavio.lovemaker.create.CreateDialog;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.utils.FileUtil;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.utils.SystemInfoUtil;
import cc.pelvavio.lovemaker.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片视频拼接
 */

public class JoinActivity extends BaseActivity implements View.OnClickListener,
		OnPreviewPlayerStatusUpdateListener {

	private SurfaceView preview;
	private ImageButton btnReplay;
	private ImageView loading;
	private ImageButton btnImage;
	private ImageButton btnMusic;
	private Button btnCreate;

	private AnimationDrawable animationDrawable; // 加载动画

	/**
	 * Set false after the first onResume, so resume restarts the preview only on later returns;
	 * initData has already started the first one.
	 */
	private boolean isFirst = true;
	/**
	 * When false, onPause keeps the wake lock so it spans the move to the cover screen.
	 */
	private boolean shouldRelease = true;
	/**
	 * True from starting a render until it finishes or the dialog is closed; onPause and onResume
	 * use it to pause or resume CCPlus instead of touching the preview.
	 */
	private boolean isRendering = false;

	private PreviewPlayer player;
	private PowerManager.WakeLock mWakeLock; // 屏幕常亮
	private CreateDialog dialog;
	private RenderController controller;

	private StaticTemplate staticTemplate;
	/**
	 * One entry per template slot, in slot order; type -1 marks an unfilled slot, 0 an image, 1 a
	 * video.
	 */
	private ArrayList<Picto> pictoList;
	private String topic;
	private String template;
	private String videoPath;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_join);
	}

	@Override
	protected void initView() {
		preview = (SurfaceView) findViewById(R.id.preview_player);
		btnReplay = (ImageButton) findViewById(R.id.btn_replay);
		loading = (ImageView) findViewById(R.id.loading);

		btnImage = (ImageButton) findViewById(R.id.btn_image);
		btnMusic = (ImageButton) findViewById(R.id.btn_music);
		btnCreate = (Button) findViewById(R.id.btn_create);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.join_title);

		topic = getIntent().getStringExtra("topic");
		template = getIntent().getStringExtra("template");

		btnImage.setOnClickListener(this);
		btnMusic.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
		btnReplay.setOnClickListener(this);
		animationDrawable = (AnimationDrawable) loading.getDrawable();

		if (!animationDrawable.isRunning()) {
			animationDrawable.start();
		}

		player = new PreviewPlayer(preview, this);
		PreviewPlayer.setBGM(null);

		String jsonString = StorageUtil.readStaticTemplate(template);
		staticTemplate = GsonUtil.getObj(jsonString, StaticTemplate.class);

		// A null result means the stored template JSON could not be parsed; the template is
		// cleared and the activity closes before the slot list or wake lock are made.
		if (staticTemplate == null) {
			showToast("\u6a21\u677f\u5df2\u635f\u574f,\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u6a21\u677f");
			StorageUtil.clearStaticTemplate(template);
			finish();
			return;
		}

		pictoList = new ArrayList<Picto>();
		for (int i = 0; i < staticTemplate.medias.size(); i++) {
			Media media = staticTemplate.medias.get(i);
			// Slot aspect ratio as width over height; the cast keeps the division in float, so a
			// ratio of 16 and 9 gives about 1.78 rather than 1.
			float scale = (float) media.ratio.get(0) / media.ratio.get(1);
			Picto picto = new Picto();
			// type -1 and date 0 mark the slot as empty until the picker returns a filled list.
			picto.type = -1;
			picto.date = 0L;
			picto.scale = scale;
			pictoList.add(picto);
		}

		// 屏幕常亮
		PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is acquired in onResume and released in onPause or onDestroy.
		mWakeLock = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Tag");

		if (staticTemplate.allowmusic) {
			btnMusic.setVisibility(View.VISIBLE);
		} else {
			btnMusic.setVisibility(View.GONE);
		}

		startPreview();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_create:
			if (shouldCreate()) {
				startCreate();
			} else {
				showToast("\u60a8\u8fd8\u6ca1\u6709\u5c06\u56fe\u7247\u586b\u5145\u5b8c\u6bd5,\u4e0d\u80fd\u751f\u6210\u54e6");
			}
			break;
		case R.id.btn_image:
			Bundle bundle = new Bundle();
			bundle.putString("template", template);
			bundle.putSerializable("staticTemplate", staticTemplate);
			bundle.putParcelableArrayList("list", pictoList);
			// Request code 200; the picker's reply is read in onActivityResult.
			startActivityForResult(bundle, StaticImageActivity.class, 200);
			break;
		case R.id.btn_replay:
			player.play();
			btnReplay.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * Player callbacks drive the overlay: loading shows the spinner, playing hides everything, and
	 * ended shows the replay button.
	 */
	public void onPreviewLoading(PreviewPlayer player, int percent) {
		btnReplay.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		if (!animationDrawable.isRunning()) {
			animationDrawable.start();
		}
	}

	public void onPreviewPlaying(PreviewPlayer player, float position) {
		if (animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		btnReplay.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
	}

	public void onPreviewEnded(PreviewPlayer player) {
		if (animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		btnReplay.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}

	/**
	 * setupFiles writes to disk off the main thread; message 1 then makes mHandler load the JSON
	 * into the player on the main thread.
	 */
	private void startPreview() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setupFiles();
				mHandler.sendEmptyMessage(1);
			}
		}).start();
	}

	/**
	 * Same file step as startPreview, but message 2 leads to a full render into a video file.
	 */
	private void startCreate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setupFiles();
				mHandler.sendEmptyMessage(2);
			}
		}).start();
	}

	/**
	 * items has one entry per template slot, filled in slot order from pictoList; the written JSON
	 * is the single input for both preview and render.
	 */
	private void setupFiles() {
		VideoTemplateProject project = new VideoTemplateProject();
		project.templateURL = StorageUtil.STATICTEMPLATEDIR + template
				+ File.separator + "tpl.tml";

		MediaItem[] items = new MediaItem[staticTemplate.medias.size()];
		for (int i = 0; i < pictoList.size(); i++) {
			items[i] = setupItem(i);
		}

		project.medias = items;

		StorageUtil.checkPreviewPath();
		FileUtil.writeJson(GsonUtil.getJson(project), StorageUtil.JSPATH);
	}

	private MediaItem setupItem(int index) {
		Picto picto = pictoList.get(index);
		Media media = staticTemplate.medias.get(index);
		MediaItem item = new MediaItem();
		// Empty slots return a bare item of type none with no file, crop or timing.
		if (picto.type == 0) {
			item.type = "image";
		} else if (picto.type == 1) {
			item.type = "video";
		} else {
			item.type = "none";
			return item;
		}
		item.rotate = picto.orientation;
		item.volume = picto.volume;
		item.mask = picto.maskPosition;

		if (picto.path != null) {
			File file = new File(picto.path);
			if (file.exists()) {
				float w = 0;
				float h = 0;
				if (picto.type == 1) {
					item.start = (int) picto.videoStart;

					if (picto.duration == 0) {
						VideoInfo videoInfo = new VideoInfo(new File(picto.path));
						picto.duration = videoInfo.duration();
					}

					// picto.duration is treated as 1000 times the unit of videoStart and
					// media.duration. E.g. duration 10000, videoStart 2 gives timeLeft 8000, i.e.
					// 8; with a slot duration of 5 the item gets 5, with a slot duration of 12 it
					// gets 8.
					float timeLeft = picto.duration
							- picto.videoStart * 1000f;
					item.duration = timeLeft / 1000f > media.duration ? (int) media.duration
							: (int) (timeLeft / 1000f);

					// If reading the size fails, w and h stay 0.
					try {
						VideoInfo videoInfo = new VideoInfo(
								new File(picto.path));
						w = videoInfo.width();
						h = videoInfo.height();
					} catch (Exception e) {
						System.out.println("fail to get size");
						e.printStackTrace();
					}
				} else {
					w = FileUtil.getImageWidth(picto.path);
					h = FileUtil.getImageHeight(picto.path);
				}
				// no manual crop set: fit the slot's aspect ratio into the source
				if ((Math.abs(picto.eLeft) + Math.abs(picto.eTop)
						+ Math.abs(picto.eHeight) + Math.abs(picto.eWidth)) < 1.0f) {
					float scalePicto = picto.scale;
					float scaleImage = w / h;
					// Source is at least as wide as the slot: keep full height, crop width and
					// centre horizontally. E.g. slot 1.0 and a 1920x1080 image give x 420, w 1080,
					// h 1080.
					if (scalePicto <= scaleImage) {
						item.x = (w - h * scalePicto) / 2;
						item.y = 0;
						item.w = h * scalePicto;
						item.h = h;
					} else {
						item.x = 0;
						item.y = (h - w / scalePicto) / 2;
						item.w = w;
						item.h = w / scalePicto;
					}
				} else {

					// The user's own crop is copied unchanged.
					item.x = picto.eLeft;
					item.y = picto.eTop;
					item.w = picto.eWidth;
					item.h = picto.eHeight;

				}

				// filename is set only when the file exists, so a missing file leaves the item
				// with its type but no source.
				item.filename = picto.path;

			}
		}
		return item;
	}

	private void registerVideo() {
		// Adds the exported file to the external video table of the media store; title and display
		// name come from the current time in milliseconds, and any insert failure is only logged.
		ContentValues values = new ContentValues(7);
		values.put(Video.Media.TITLE, String.valueOf(System.currentTimeMillis()));
		values.put(Images.Media.DISPLAY_NAME,
				String.valueOf(System.currentTimeMillis()) + ".mp4");
		values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(Images.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.MediaColumns.DATA, videoPath);
		Uri table = Video.Media.EXTERNAL_CONTENT_URI;
		File file = new File(videoPath);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		try {
			getContentResolver().insert(table, values);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				player.render(new File(StorageUtil.JSPATH));
				break;
			case 2:
				// The output file is named from the current time through TimeUtil, inside the
				// video directory.
				StorageUtil.checkVideoPath();
				videoPath = StorageUtil.VIDEODIR
						+ TimeUtil.getVideoCreateDate(System
								.currentTimeMillis()) + ".mp4";
				controller = new RenderController();
				controller.inputPath = StorageUtil.JSPATH;
				controller.outputPath = videoPath;
				controller.render(JoinActivity.this);

				dialog = new CreateDialog(JoinActivity.this, true);
				// Closing the dialog stops the render and clears isRendering, so a later resume
				// restarts the preview instead of CCPlus.
				dialog.setOnCloseListener(new CreateDialog.OnCloseListener() {
					public void onClose() {
						if (controller != null) {
							controller.stop();
							isRendering = false;
						}
					}
				});
				dialog.show();
				controller
						.setOnRenderStatusChangedListener(new OnRenderStatusChangedListener() {
							public void onRenderProgress(RenderController render,
									int progress) {
								if (dialog != null)
									dialog.setProgress(progress);
							}

							public void onRenderFinish(RenderController render) {
								// Finishing is posted to the second handler; progress updates go
								// straight to the dialog.
								handler.sendEmptyMessage(1);
								isRendering = false;
							}
						});
				isRendering = true;
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog != null) {
					dialog.setProgress(100);
					dialog.dismiss();
				}
				MeVideo.statisticsPhoneInfoWithTemplate(template, Build.MODEL,
						Build.VERSION.RELEASE,
						SystemInfoUtil.getVersion(JoinActivity.this));

				// A missing list, or a list with a null field, is created so the new entry can
				// always be appended and saved.
				LocalVideos localVideos = readLocalVideos();
				if (localVideos == null) {
					localVideos = new LocalVideos();
				}
				LocalVideo video = new LocalVideo();
				video.videoName = "";
				video.musicName = "";
				video.templateName = topic;
				video.videoPath = videoPath;
				if (localVideos.localVideos == null) {
					localVideos.localVideos = new ArrayList<LocalVideo>();
				}
				localVideos.localVideos.add(video);
				saveLocalVideos(localVideos);

				registerVideo();
				showLongToast("\u89c6\u9891\u5df2\u4fdd\u5b58\u5230\u5b58\u50a8\u76ee\u5f55\u7684MeVideo\u6587\u4ef6\u5939\u4e0b");
				// Keeps onPause from releasing the wake lock while leaving for the cover screen;
				// onDestroy releases it.
				shouldRelease = false;

				Bundle bundle = new Bundle();
				bundle.putString("topic", topic);
				// The filled slots and the topic go on to the cover screen.
				bundle.putParcelableArrayList("list", pictoList);
				Intent intent = new Intent(JoinActivity.this, StaticCoverActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finishRight();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		if (mWakeLock != null) {
			if (shouldRelease) {
				mWakeLock.release();
			}
		}
		if (player != null) {
			player.stop();
		}
		// CCPlus is paused only during a render; the preview is stopped in every case.
		if (isRendering) {
			CCPlus.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
		if (!isFirst) {
			if (isRendering) {
				CCPlus.onResume();
			} else {
				startPreview();
			}
		}
		isFirst = false;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// isHeld prevents a second release when onPause has already let the lock go.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 200 replaces the list; any other code keeps the current slots.
		if (resultCode == 200) {
			pictoList = data.getParcelableArrayListExtra("list");
		}
	}

	/**
	 * Export is allowed only when every slot is filled, i.e. the count of entries with type other
	 * than -1 equals the number of template slots.
	 */
	private boolean shouldCreate() {
		int i = 0;
		for (Picto picto : pictoList) {
			if (picto.type != -1) {
				i++;
			}
		}
		if (staticTemplate.medias.size() == i) {
			return true;
		}
		return false;
	}

}

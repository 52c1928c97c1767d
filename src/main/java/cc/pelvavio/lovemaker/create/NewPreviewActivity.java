/*
 * Shows a preview of a video draft and lets the user pick a template and a background track from
 * two horizontal lists held in tabs. Choosing a template posts message 0 to the handler. That
 * fills in the draft's paths on a worker thread, writes a project JSON built from the draft's
 * items, unzips the template into the preview directory, and then posts message 4 so the player
 * renders that JSON and sets the music. Choosing a built-in track only swaps the music. The extra
 * last entry in each list opens a screen for downloading templates or picking local music. The
 * selection indices, isLocalMusic and the draft are shared by the adapters, the handler and the
 * lifecycle callbacks, and onPause writes the selection back into the saved draft.
 */
package cc.pelvavio.lovemaker.create;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cc.pelvavio.ccplus.OnPreviewPlayerStatusUpdateListener;
import cc.pelvavio.ccplus.PreviewPlayer;
import cc.pelvavio.ccplus.VideoInfo;
import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.MediaItem;
import cc.pelvavio.lovemaker.bean.Music;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.bean.Template;
import cc.pelvavio.lovemaker.bean.VideoTemplateProject;
import cc.pelvavio.lovemaker.utils.FileUtil;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频合成、预览界面
 * 
 */
public class NewPreviewActivity extends BaseActivity implements View.OnClickListener, OnPreviewPlayerStatusUpdateListener {
	private Draft draft;
	private TabHost tabHost;
	private View tabSelectorTemplate;
	private View tabSelectorMusic;
	private RecyclerView templateView;
	private RecyclerView musicView;
	private TemplateRecyclerAdapter tAdapter;
	private MusicRecyclerAdapter mAdapter;

	private ArrayList<Template> templateList;
	private ArrayList<Music> musicList;
	/**
	 * Index into musicList; choosing a template also sets it to the template's index, so the track
	 * at the same position becomes the current one.
	 */
	private int currentSelectedMusic = 0;
	private int currentSelectedTemplate = 0;
	/**
	 * Becomes true after a local track is picked (result 666); while it is true, draft.musicPath
	 * is kept rather than rebuilt from musicList.
	 */
	private boolean isLocalMusic = false;

	private SurfaceView preview;
	private PreviewPlayer player;
	private PowerManager.WakeLock mWakeLock;
	private ImageButton btnReplay;
	/**
	 * Covers currently highlighted in each list, kept so the next selection can reset their
	 * background to transparent.
	 */
	private ImageView lastMCover;
	private ImageView lastTCover;

	private AnimationDrawable animationDrawable;
	private ImageView loading;

	/**
	 * Stops the first onResume from posting message 0, because initData has already posted it.
	 */
	private boolean isFirst = true;

	/**
	 * 音乐列表适配器
	 */

	class MusicRecyclerAdapter extends
			RecyclerView.Adapter<MusicRecyclerAdapter.ViewHolder> {

		public class ViewHolder extends RecyclerView.ViewHolder implements
				android.view.View.OnClickListener {
			public TextView name;
			public TextView artist;
			public ImageView cover;

			public ViewHolder(View view) {
				super(view);
				view.setOnClickListener(this);
				this.cover = (ImageView) view.findViewById(R.id.iv_cover);
				this.name = (TextView) view.findViewById(R.id.tv_name);
				this.artist = (TextView) view.findViewById(R.id.tv_artist);
			}

			@Override
			public void onClick(View v) {
				// The adapter position equal to musicList.size() is the extra trailing entry that
				// getItemCount adds.
				int itemPosition = musicView.getChildPosition(v);
				if (itemPosition != musicList.size()) {
					// Tapping the track that is already selected does nothing, unless a local
					// track is active; then even the same index switches back to the built-in
					// track.
					if (isLocalMusic || currentSelectedMusic != itemPosition) {
						isLocalMusic = false;
						if (!animationDrawable.isRunning()) {
							animationDrawable.start();
						}
						currentSelectedMusic = itemPosition;
						if (lastMCover != null) {
							lastMCover.setBackgroundColor(getResources()
									.getColor(R.color.TransParent));
						}
						lastMCover = (ImageView) v.findViewById(R.id.iv_cover);
						((ImageView) v.findViewById(R.id.iv_cover))
								.setBackgroundColor(getResources().getColor(
										R.color.BaseColor));
						// Only the background music changes here; the preview is not rebuilt
						// through the handler.
						PreviewPlayer.setBGM(StorageUtil.MUSICDIR
								+ musicList.get(itemPosition).musicPath);
					}
				} else {
					// The result comes back to onActivityResult, which reacts to result code 666
					// rather than to this request code.
					startActivityForResult(MusicActivity.class, 999);
				}
			}
		}

		@Override
		public MusicRecyclerAdapter.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_preview_music, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(MusicRecyclerAdapter.ViewHolder holder,
				int position) {
			// The position past the last track is the "本地音乐" entry, which has no Music behind it.
			if (position != musicList.size()) {
				Music music = musicList.get(position);
				holder.name.setText(music.musicName);
				holder.artist.setText(music.musicArtist);
				loadTemplateCoverImage(holder.cover, music.musicCover);
				if (currentSelectedMusic == position) {
					holder.cover.setBackgroundColor(getResources().getColor(
							R.color.BaseColor));
					// Recorded while binding so that the highlight can still be cleared after
					// views are recycled.
					lastMCover = holder.cover;
				} else {
					holder.cover.setBackgroundColor(getResources().getColor(
							R.color.TransParent));
				}
			} else {
				holder.name.setText("本地音乐");
				holder.artist.setText("");
				holder.cover.setImageResource(R.drawable.ic_download_more);
			}
		}

		@Override
		public int getItemCount() {
			// One slot more than the tracks, for the local-music entry.
			return musicList.size() + 1;
		}
	}

	class TemplateRecyclerAdapter extends
			RecyclerView.Adapter<TemplateRecyclerAdapter.ViewHolder> {

		public class ViewHolder extends RecyclerView.ViewHolder implements
				android.view.View.OnClickListener {
			public TextView name;
			public ImageView cover;

			public ViewHolder(View view) {
				super(view);
				view.setOnClickListener(this);
				this.cover = (ImageView) view.findViewById(R.id.iv_cover);
				this.name = (TextView) view.findViewById(R.id.tv_name);
			}

			@Override
			public void onClick(View v) {
				int itemPosition = templateView.getChildPosition(v);
				if (itemPosition != templateList.size()) {
					// A template choice also resets the music to the same index and drops any
					// local track.
					currentSelectedTemplate = itemPosition;
					currentSelectedMusic = itemPosition;
					isLocalMusic = false;
					btnReplay.setVisibility(View.GONE);
					loading.setVisibility(View.VISIBLE);
					if (!animationDrawable.isRunning()) {
						animationDrawable.start();
					}
					if (lastTCover != null) {
						lastTCover.setBackgroundColor(getResources().getColor(
								R.color.TransParent));
					}
					lastTCover = (ImageView) v.findViewById(R.id.iv_cover);
					((ImageView) v.findViewById(R.id.iv_cover))
							.setBackgroundColor(getResources().getColor(
									R.color.BaseColor));
					// Message 0 rebuilds the preview files and then re-renders with the new
					// template.
					handler.sendEmptyMessage(0);
				} else {
					// The trailing "下载更多" entry; on return, onResume reloads both lists and posts
					// a re-render.
					Intent intent = new Intent();
					intent.setClass(NewPreviewActivity.this,
							DownloadTemplateActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			}

		}

		@Override
		public TemplateRecyclerAdapter.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_preview_template, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(
				TemplateRecyclerAdapter.ViewHolder holder, int position) {
			if (position != templateList.size()) {
				Template template = templateList.get(position);
				holder.name.setText(template.templateName);
				if (currentSelectedTemplate == position) {
					holder.cover.setBackgroundColor(getResources().getColor(
							R.color.BaseColor));
					lastTCover = holder.cover;
				} else {
					holder.cover.setBackgroundColor(getResources().getColor(
							R.color.TransParent));
				}
				loadTemplateCoverImage(holder.cover, template.templateCover);
			} else {
				holder.name.setText("下载更多");
				holder.cover.setImageResource(R.drawable.ic_download_more);
			}

		}

		@Override
		public int getItemCount() {
			// One slot more than the templates, for the download entry.
			return templateList.size() + 1;
		}
	}

	/**
	 * Message 0 rebuilds the preview files on a worker thread; message 4 renders them and sets the
	 * music. The handler is created as a field of the activity, so both cases are handled on the
	 * main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// File writing and unzipping run off the main thread, one run at a time, since a
				// result and the resume after it each ask for one; message 4 is posted only after
				// setupFiles returns, so render sees finished files.
				new Thread(new Runnable() {

					@Override
					public void run() {
						synchronized (NewPreviewActivity.this) {
							// The template zip path is rebuilt from the current selection on every
							// run.
							draft.templateUrl = StorageUtil.TEMPLATEDIR
									+ templateList.get(currentSelectedTemplate).templatePath;
							// For a local track, the path that the picker stored in the draft is
							// left untouched.
							if (!isLocalMusic) {
								draft.musicPath = StorageUtil.MUSICDIR
										+ musicList.get(currentSelectedMusic).musicPath;
							}
							StorageUtil.checkPreviewPath();
							setupFiles();
							handler.sendEmptyMessageDelayed(4, 0);
						}
					}
				}).start();
				break;
			case 4:
				File previewDir = new File(StorageUtil.PREVIEWDIR);
				if (previewDir.exists()) {
					previewDir.delete();
					previewDir.mkdir();
				}
				// Render reads the JSON that setupFiles wrote, whose templateURL points at tpl.tml
				// inside the preview directory.
				player.render(new File(StorageUtil.JSPATH));
				// The music source follows isLocalMusic, matching the path chosen in case 0.
				if (!isLocalMusic) {
					PreviewPlayer.setBGM(StorageUtil.MUSICDIR
							+ musicList.get(currentSelectedMusic).musicPath);
				} else {
					PreviewPlayer.setBGM(draft.musicPath);
				}
				break;

			default:
				break;
			}
		}

	};

	// ///////////////////////////
	// 工具条
	// ///////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		int id = item.getItemId();
		if (id == R.id.action_next) {
			startActivity(CreateCoverActivity.class);
			consume = true;
		} else if (id == R.id.action_edit) {
			// Edits come back with result code 777, which reloads the draft and re-renders.
			startActivityForResult(ElementEditActivity.class, 777);
			consume = true;
		} else {
			consume = super.onOptionsItemSelected(item);
		}
		return consume;
	}

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_preview);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void initView() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		tabSelectorTemplate = mInflater.inflate(
				R.layout.tabselector_template, null);
		tabSelectorMusic = mInflater.inflate(R.layout.tabselector_music, null);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		templateView = (RecyclerView) findViewById(R.id.recycler_template);
		musicView = (RecyclerView) findViewById(R.id.recycler_music);
		preview = (SurfaceView) findViewById(R.id.preview_player);
		btnReplay = (ImageButton) findViewById(R.id.btn_replay);
		loading = (ImageView) findViewById(R.id.loading);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The activity is the player's status listener, so the three onPreview callbacks at the
		// end drive the loading and replay views.
		player = new PreviewPlayer(preview, this);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.preview_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("template")
				.setIndicator(tabSelectorTemplate)
				.setContent(R.id.recycler_template));
		tabHost.addTab(tabHost.newTabSpec("music")
				.setIndicator(tabSelectorMusic)
				.setContent(R.id.recycler_music));
		tabHost.setCurrentTab(0);

		// Both lists come from the stored property JSON; a null result means it could not be
		// parsed, and the screen closes.
		Property property = GsonUtil.getObj(StorageUtil.readProperty(),
				Property.class);
		if (property == null) {
			showToast("配置文件已损坏,请重启应用");
			finish();
			return;
		}
		templateList = property.templateList;
		musicList = property.musicList;
		LinearLayoutManager layoutManagerTemplate = new LinearLayoutManager(this);
		layoutManagerTemplate.setOrientation(LinearLayoutManager.HORIZONTAL);
		templateView.setLayoutManager(layoutManagerTemplate);
		LinearLayoutManager layoutManagerMusic = new LinearLayoutManager(this);
		layoutManagerMusic.setOrientation(LinearLayoutManager.HORIZONTAL);
		musicView.setLayoutManager(layoutManagerMusic);
		templateView.setAdapter(tAdapter = new TemplateRecyclerAdapter());
		musicView.setAdapter(mAdapter = new MusicRecyclerAdapter());

		btnReplay.setOnClickListener(this);

		draft = readDraft();
		if (draft == null) {
			showToast("草稿已损坏");
			finish();
			return;
		}
		// With the title cleared, setupFiles writes the placeholder "视频标题".
		draft.videoTitle = "";
		// First render; because of isFirst, onResume does not post it a second time.
		handler.sendEmptyMessage(0);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here, acquired in each onResume and released in onPause.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Tag");
		// The loading view's drawable must be an AnimationDrawable, or this cast throws.
		animationDrawable = (AnimationDrawable) loading.getDrawable();
		if (!animationDrawable.isRunning()) {
			animationDrawable.start();
		}
	}

	/**
	 * Builds the project in this order: title, a template URL inside the preview directory, then
	 * one MediaItem per Picto in draft order. It writes the JSON to JSPATH and unzips the template
	 * there. A failed unzip is only printed, so message 4 still renders.
	 */
	private void setupFiles() {
		VideoTemplateProject vtp = new VideoTemplateProject();
		if (draft.videoTitle == null || draft.videoTitle.length() == 0) {
			vtp.videoTitle = "视频标题";
		} else {
			vtp.videoTitle = draft.videoTitle;
		}
		vtp.templateURL = StorageUtil.PREVIEWDIR + "tpl.tml";
		vtp.version = 1;
		// The array keeps the same size and order as draft.list.
		MediaItem[] items = new MediaItem[draft.list.size()];
		for (int i = 0; i < draft.list.size(); i++) {
			items[i] = setupItem(i);
		}
		vtp.medias = items;
		FileUtil.writeJson(GsonUtil.getJson(vtp), StorageUtil.JSPATH);
		try {
			ZipUtils.upZipFile(new File(draft.templateUrl), StorageUtil.PREVIEWDIR);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Type 0 becomes an image, type 2 text with title and subtitle, and any other type a video.
	 * Position, size, duration and filename are set only when the path names an existing file;
	 * otherwise the item carries only its type, volume and text.
	 */
	private MediaItem setupItem(int i) {
		Picto picto = draft.list.get(i);
		MediaItem item = new MediaItem();
		if (picto.type == 0) {
			item.type = "image";
		} else if (picto.type == 2) {
			item.type = "text";
			item.text = new String[] { picto.title, picto.subTitle };
		} else {
			item.type = "video";
		}
		item.volume = picto.volume;
		if (picto.path != null) {
			File file = new File(picto.path);
			if (file.exists()) {
				float width = 0;
				float height = 0;
				if (picto.type == 1) {
					item.start = (int) picto.videoStart;
					// A zero duration means it is unknown, so it is read from the file and cached
					// on the Picto.
					if (picto.duration == 0) {
						VideoInfo info = new VideoInfo(new File(picto.path));
						picto.duration = info.duration();
					}
					// This is the remaining length in seconds, capped at 10: duration 25000 with
					// start 3 gives 22, capped to 10; duration 8000 with start 2 gives 6.
					item.duration = (int) ((picto.duration - picto.videoStart * 1000) / 1000 > 10 ? 10
							: (picto.duration - picto.videoStart * 1000) / 1000);
					// the window chosen in VideoEditActivity, when there is one
					if (picto.videoDuration != 0) {
						// A non-zero videoDuration replaces the capped value, even when it is
						// longer than 10.
						item.duration = Math.round(picto.videoDuration);
					}
					// If this fails, width and height stay 0 for the crop below.
					try {
						VideoInfo info = new VideoInfo(new File(picto.path));
						width = info.width();
						height = info.height();
					} catch (Exception e) {
						System.out.println("fail to get size");
						e.printStackTrace();
					}
				} else {
					// Images take their size from the file and their rotation from the stored
					// orientation.
					width = FileUtil.getImageWidth(picto.path);
					height = FileUtil.getImageHeight(picto.path);
					item.rotate = picto.orientation;
				}
				// no crop stored: fall back to a centered square
				if (Math.abs(picto.eLeft) + Math.abs(picto.eTop)
						+ Math.abs(picto.eHeight) + Math.abs(picto.eWidth) < 1) {
					float scale = 1;
					float pScale = width / height;
					if (scale <= pScale) {
						item.x = (width - height) / 2;
						item.y = 0;
						item.w = height * scale;
						item.h = height;
					} else {
						item.x = 0;
						item.y = (height - width) / 2;
						item.w = width;
						item.h = width / scale;
					}
				} else {
					// A stored crop is passed through unchanged.
					item.x = picto.eLeft;
					item.y = picto.eTop;
					item.w = picto.eWidth;
					item.h = picto.eHeight;
				}
				item.filename = picto.path;
			}
		}
		return item;
	}

	@Override
	protected void onPause() {
		// Writes the current selection into the draft before saving it. For a local track, the
		// name and path stay as the picker set them.
		mWakeLock.release();
		draft.templateUrl = StorageUtil.TEMPLATEDIR
				+ templateList.get(currentSelectedTemplate).templatePath;
		draft.templateName = templateList.get(currentSelectedTemplate).templateName;
		if (!isLocalMusic) {
			draft.musicPath = StorageUtil.MUSICDIR
					+ musicList.get(currentSelectedMusic).musicPath;
			draft.musicName = musicList.get(currentSelectedMusic).musicName;
		}
		saveDraft(draft);
		if (player != null) {
			System.out.println("stop player");
			player.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Acquired on every resume, to pair with the release in onPause.
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
		// The lists are reloaded so that templates or tracks downloaded elsewhere appear. The
		// adapters exist only once initData has run.
		if (tAdapter != null && mAdapter != null) {
			Property property = GsonUtil.getObj(StorageUtil.readProperty(),
					Property.class);
			templateList = property.templateList;
			musicList = property.musicList;
			tAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();
		}
		// Returning from another screen re-renders, since the draft or the files may have changed.
		if (!isFirst) {
			handler.sendEmptyMessage(0);
		}
		isFirst = false;
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_replay:
			// onPreviewEnded shows this button again.
			player.play();
			btnReplay.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 666 marks a local track pick, 777 an edit of the elements. The draft is re-read because
		// the picker stored the new music path in it, or the editor the new list.
		if (resultCode == 666 || resultCode == 777) {
			// Once a local track is chosen, an edit result (777) keeps it; only a tap on a
			// built-in track or a template clears it.
			isLocalMusic = isLocalMusic || resultCode == 666;
			draft = readDraft();
			// The old playback is stopped before message 0 rebuilds the files it reads.
			player.stop();
			handler.sendEmptyMessage(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPreviewLoading(PreviewPlayer player, int percent) {
		btnReplay.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		if (!animationDrawable.isRunning()) {
			animationDrawable.start();
		}
	}

	@Override
	public void onPreviewPlaying(PreviewPlayer player, float time) {
		if (animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		btnReplay.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
	}

	@Override
	public void onPreviewEnded(PreviewPlayer player) {
		if (animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		btnReplay.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}

}

/*
 * Runs a picker screen where the user checks up to a set number of images and videos from the
 * device's MediaStore and returns them to the caller. On start, a background thread queries both
 * tables, filters and sorts them, then hands the lists to MyHandler, which installs the grid
 * adapter on the main thread and calls reSet to restore earlier picks by path. The grid always
 * shows whichever list is current, and switching tabs swaps both currentList and currentSelection
 * and restores that tab's saved scroll position. Selections are sets of list indices, one per
 * type; saveSelectedList turns them into Picto objects before a result is returned or the recorder
 * opens. Returning from the recorder reloads everything. Thumbnails load on a two-thread pool, and
 * a row's pending load is cancelled when its view is reused.
 */
package cc.pelvavio.lovemaker.statictemplate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.utils.FileUtil;

import com.qd.recorder.FFmpegRecorderActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class StaticGalleryActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Tab identifiers used only inside this screen. Picto.type uses its own values instead: 0 for
	 * images and 1 for videos.
	 */
	private static final int TYPE_VIDEO = 1;
	private static final int TYPE_IMAGE = 2;
	/**
	 * Assigned the running picker in initData.
	 */
	public static BaseActivity instance;
	public int totalCount = 1;// 最多选多少张
	public int minCount = 0;// 最少选多少张
	/**
	 * HEIGHT and WIDTH are read only on API 16 and above.
	 */
	protected String[] imageColumns = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH };
	/**
	 * RESOLUTION is the width and height source for videos below API 16.
	 */
	protected String[] videoColumns = { MediaStore.Video.Media._ID,
			MediaStore.Video.Media.RESOLUTION,
			MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.HEIGHT,
			MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.DURATION,
			MediaStore.Video.Media.DATA };
	/**
	 * Read from the intent and echoed back in the result. A value of -1 selects result code 200,
	 * and anything else selects 202.
	 */
	private int position;
	private int currentType = TYPE_IMAGE;
	private GridView gridView;
	private ArrayList<Picto> imageList;
	private ArrayList<Picto> videoList;
	private GalleryAdapter adapter;
	private ImageButton btnVideo;
	private ImageButton btnImage;
	private ImageButton btnShot;
	/**
	 * Points at imageList or videoList itself, not a copy. The adapter reads it on every bind, so
	 * it must be switched before notifyDataSetChanged.
	 */
	private ArrayList<Picto> currentList;
	/**
	 * Set to the first visible grid position when leaving a tab, and used as the scroll target on
	 * return. reSet overwrites both with the first selected index in each list, or -1 if there is
	 * none.
	 */
	private int imagePosition;
	private int videoPosition;
	/**
	 * Two worker threads decode thumbnails. They are stopped with shutdownNow in onDestroy.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	private MyHandler handler;
	/**
	 * Insertion order is kept, so selectedList lists picks in the order they were checked within
	 * each type.
	 */
	private LinkedHashSet<Integer> imageSelection = new LinkedHashSet<Integer>();
	private LinkedHashSet<Integer> videoSelection = new LinkedHashSet<Integer>();
	/**
	 * Aliases imageSelection or videoSelection once data loads; this initial empty set is replaced
	 * then.
	 */
	private LinkedHashSet<Integer> currentSelection = new LinkedHashSet<Integer>();
	private BadgeView imageBadge;
	private BadgeView videoBadge;
	/**
	 * Holds images first, then videos. It outlives reloads so that reSet can find the picks again
	 * by path.
	 */
	private ArrayList<Picto> selectedList;
	private LinearLayout optionBar;
	/**
	 * Cap on the combined count of image and video picks; also shown in the title.
	 */
	private int totalNum;
	private int allowType = -1; // 允许选择的类型

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_gallery);
	}

	@Override
	protected void initView() {
		btnVideo = (ImageButton) findViewById(R.id.btn_video);
		btnImage = (ImageButton) findViewById(R.id.btn_image);
		btnShot = (ImageButton) findViewById(R.id.btn_shot);
		optionBar = (LinearLayout) findViewById(R.id.option_bar);
		gridView = (GridView) findViewById(R.id.gridview);
		// Badges on the two tab buttons show how many items of each type are checked; setHint
		// updates them.
		videoBadge = new BadgeView(this, btnVideo);
		imageBadge = new BadgeView(this, btnImage);
		videoBadge.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_badge));
		imageBadge.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_badge));
		videoBadge.setGravity(Gravity.CENTER);
		imageBadge.setGravity(Gravity.CENTER);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// 标题栏
		setSupportActionBar(toolbar);

	}

	@Override
	protected void initData() {
		instance = this;
		// An absent "total" defaults to 1, which makes the screen a single pick.
		totalCount = getIntent().getIntExtra("total", 1);
		position = getIntent().getIntExtra("position", 0);
		allowType = getIntent().getIntExtra("allowType", -1);
		// ALLOWIMAGE locks the screen to images and ALLOWVIDEO locks it to videos; in both cases
		// the switch bar is hidden. Any other value, including the default -1, allows both.
		if (allowType == StaticImageActivity.ALLOWIMAGE) {
			currentType = TYPE_IMAGE;
			optionBar.setVisibility(View.GONE);
		} else if (allowType == StaticImageActivity.ALLOWVIDEO) {
			currentType = TYPE_VIDEO;
			optionBar.setVisibility(View.GONE);
		}

		totalNum = totalCount;
		// Shows 0/totalNum before any data is loaded.
		setHint();
		btnVideo.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		btnShot.setOnClickListener(this);
		handler = new MyHandler();
		selectedList = new ArrayList<Picto>();
		// Must come after the handler and selectedList are created, because the worker posts to
		// the handler and reSet reads selectedList.
		getListAndShow();
		gridView.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pick_gallery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.action_ok) {
			// Rebuilds selectedList from the current index sets before the emptiness check.
			saveSelectedList();
			if (selectedList.size() == 0) {
				showToast("至少选择一个哦");
				return true;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			// "list" carries every pick and "picto" carries the first one, which is an image
			// whenever any image was picked.
			bundle.putParcelableArrayList("list", selectedList);
			bundle.putParcelable("picto", selectedList.get(0));
			intent.putExtras(bundle);
			if (position == -1) {
				setResult(200, intent);
			} else {
				setResult(202, intent);
			}
			finish();
		} else {
			// Any other item goes to the base class.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_video:
			// Tapping the tab that is already active does nothing.
			if (currentType == TYPE_IMAGE) {
				btnVideo.setImageResource(R.drawable.gallery_video_p);
				btnImage.setImageResource(R.drawable.gallery_image_n);
				currentType = TYPE_VIDEO;
				// Switched before showVideo, because notifyDataSetChanged makes the grid read
				// currentList.
				currentList = videoList;
				imagePosition = gridView.getFirstVisiblePosition();// 缓存当前显示的位置
				currentSelection = videoSelection;
				showVideo();
			}
			break;
		case R.id.btn_image:
			if (currentType == TYPE_VIDEO) {
				btnVideo.setImageResource(R.drawable.gallery_video_n);
				btnImage.setImageResource(R.drawable.gallery_image_p);
				currentType = TYPE_IMAGE;
				currentList = imageList;
				videoPosition = gridView.getFirstVisiblePosition();
				currentSelection = imageSelection;
				showImage();
			}
			break;
		case R.id.btn_shot:
			// Stores the picks so that reSet can restore them after onActivityResult reloads the
			// lists.
			saveSelectedList();
			startActivityForResult(FFmpegRecorderActivity.class, 200);
			break;
		}
	}

	private void showImage() {
		adapter.notifyDataSetChanged();
		// Posting the scroll defers it to a later turn of the main loop instead of applying it
		// during the data change.
		gridView.post(new Runnable() {
			@Override
			public void run() {
				gridView.setSelection(imagePosition);
			}
		});
	}

	private void showVideo() {
		adapter.notifyDataSetChanged();
		gridView.post(new Runnable() {
			@Override
			public void run() {
				gridView.setSelection(videoPosition);
			}
		});
	}

	private void getListAndShow() {

		// The media queries and sorting run off the main thread. The lists and the adapter are
		// set only on the handler's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Picto> images = getImageList();
				final ArrayList<Picto> videos = getVideoList();
				// The order comes from Picto's own comparison.
				Collections.sort(images);
				Collections.sort(videos);
				handler.submitTask(new Runnable() {

					@Override
					public void run() {
						imageList = images;
						videoList = videos;
						// a video-only slot shows the videos
						currentList = currentType == TYPE_VIDEO ? videoList : imageList;
						currentSelection = currentType == TYPE_VIDEO ? videoSelection : imageSelection;
						// A new adapter is built on each reload. reSet must run after it, because
						// showImage and showVideo call adapter.notifyDataSetChanged.
						adapter = new GalleryAdapter();
						gridView.setAdapter(adapter);
						reSet();
					}
				});
			}
		}).start();

	}

	private ArrayList<Picto> getImageList() {
		Cursor cursor = getImageCursor();
		ArrayList<Picto> list = new ArrayList<Picto>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column indices are looked up again on every row; the values are the same each
				// time.
				int id_idx = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int path_idx = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int dateAdded_idx = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
				long id = cursor.getLong(id_idx);
				String path = cursor.getString(path_idx);
				long date = cursor.getLong(dateAdded_idx);
				Picto p = new Picto();
				p.id = id;
				p.path = path;
				p.date = date;
				// Type 0 marks an image. reSet and findPosition rely on this value.
				p.type = 0;
				// Below API 16, width and height are left at Picto's defaults.
				if (android.os.Build.VERSION.SDK_INT >= 16) {
					int width_idx = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
					int height_idx = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
					p.width = cursor.getInt(width_idx);
					p.height = cursor.getInt(height_idx);
				}
				File file = new File(path);// 过滤小于10kb,gif不要
				if (file.exists() && file.length() > 10240
						&& !path.endsWith("gif")) {
					list.add(p);
				}
			}
			// A null cursor, from a failed or null query, produces an empty list.
			cursor.close();
			return list;
		} else {
			return list;
		}
	}

	private ArrayList<Picto> getVideoList() {
		Cursor cursor = getVideoCursor();
		ArrayList<Picto> list = new ArrayList<Picto>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id_idx = cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				int path_idx = cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				int dateAdded_idx = cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
				int resolution_idx = cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);
				int duration_idx = cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
				long id = cursor.getLong(id_idx);
				String path = cursor.getString(path_idx);
				// Only paths ending in mp4 or 3gp are kept. This check runs before the remaining
				// columns are read.
				if (!path.endsWith("mp4") && !path.endsWith("3gp")) {
					continue;
				}
				String resolution = cursor.getString(resolution_idx);
				long date = cursor.getLong(dateAdded_idx);
				int duration = cursor.getInt(duration_idx);
				Picto p = new Picto();
				p.id = id;
				p.path = path;
				p.date = date;
				p.type = 1;
				p.duration = duration;
				if (android.os.Build.VERSION.SDK_INT >= 16) {
					int width_idx = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
					int height_idx = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
					p.width = cursor.getInt(width_idx);
					p.height = cursor.getInt(height_idx);
				} else if (resolution != null) {
					String[] sizeArr = resolution.split("x");
					p.width = Integer.parseInt(sizeArr[0]);
					p.height = Integer.parseInt(sizeArr[1]);
				}
				File file = new File(path);
				// Uses the same floor as images: a file must be larger than 10240 bytes, so
				// exactly 10240 bytes is dropped.
				if (file.exists() && file.length() > 10240) {
					list.add(p);
				}
			}
			cursor.close();
			return list;
		} else {
			return list;
		}
	}

	private Cursor getImageCursor() {
		Cursor cursor = null;
		try {
			ContentResolver cr = getContentResolver();
			// No selection and no sort order, so every row comes back in the provider's order; the
			// caller does the sorting.
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					imageColumns, null, null, null);
		} catch (Exception e) {
		}
		// Any exception leaves the cursor null, which the callers treat as an empty list.
		return cursor;
	}

	protected Cursor getVideoCursor() {
		Cursor cursor = null;
		try {
			ContentResolver cr = getContentResolver();
			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					videoColumns, null, null, null);
		} catch (Exception e) {
		}

		return cursor;
	}

	private void setHint() {
		int imageCount = imageSelection.size();
		int videoCount = videoSelection.size();
		// Counts both types together. For example, 2 images and 1 video with totalNum 5 shows
		// "(3/5)".
		getSupportActionBar().setTitle(
				"选择元素(" + (imageCount + videoCount) + "/" + totalNum + ")");
		if (imageCount != 0) {
			imageBadge.setText(imageCount + "");
			imageBadge.show();
		} else {
			imageBadge.hide();
		}
		if (videoCount != 0) {
			videoBadge.setText(videoCount + "");
			videoBadge.show();
		} else {
			videoBadge.hide();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
		// position is an index into currentList. Set.remove takes an Object, so the int is boxed
		// and matched by value.
		if (currentSelection.contains(position)) {
			currentSelection.remove(position);
			// Only the tapped row's icon changes; the other rows are not rebound and their
			// thumbnails do not reload.
			checkbox.setImageResource(R.drawable.gallery_checked_nor);
		} else {
			// The cap counts both types. With totalNum 3 and three images checked, no video can be
			// added.
			if (imageSelection.size() + videoSelection.size() < totalNum) {
				currentSelection.add(position);
				checkbox.setImageResource(R.drawable.gallery_checked);
			} else {
				showToast("不能再选择啦");
			}
		}
		setHint();
	}

	/**
	 * Rebuilds both selections from selectedList against freshly loaded lists. This runs after
	 * every reload, including the return from the recorder, so earlier picks stay checked even
	 * when their indices have moved. If selectedList is empty, everything stays cleared and the
	 * tab being shown remains current.
	 */
	private void reSet() {
		imageSelection.clear();
		videoSelection.clear();
		if (selectedList.size() != 0) {
			// The tab shown follows the type of the first picked item.
			int type = selectedList.get(0).type;
			// Refills the two sets cleared above and returns the scroll targets.
			int[] posArr = findPosition();
			imagePosition = posArr[0];
			videoPosition = posArr[1];
			if (type == 0) {
				btnVideo.setImageResource(R.drawable.gallery_video_n);
				btnImage.setImageResource(R.drawable.gallery_image_p);
				currentType = TYPE_IMAGE;
				currentList = imageList;
				currentSelection = imageSelection;
				showImage();
			} else {
				btnVideo.setImageResource(R.drawable.gallery_video_p);
				btnImage.setImageResource(R.drawable.gallery_image_n);
				currentType = TYPE_VIDEO;
				currentList = videoList;
				currentSelection = videoSelection;
				showVideo();
			}
			setHint();
		}
	}

	private int[] findPosition() {
		// Holds the selected paths not yet matched. Each match removes its path, so a path claims
		// at most one index. The removal happens just before break, so iteration never continues
		// after it.
		LinkedList<String> pathList = new LinkedList<String>();
		int count = 0;
		int imagePosition = -1;
		int videoPosition = -1;
		for (Picto p : selectedList) {
			pathList.add(p.path);
		}
		// Example: selected paths a and b with imageList [x, a, y, b] give imageSelection {1, 3},
		// imagePosition 1 and videoPosition -1. Paths no longer present in either list are
		// dropped.
		for (int j = 0; j < imageList.size(); j++) {
			Picto p = imageList.get(j);
			for (String path : pathList) {
				// Once every pick is matched, the inner loops stop at once, though the outer loops
				// still run to the end.
				if (count == selectedList.size()) {
					break;
				}
				if (!p.path.equals(path)) {
					continue;
				}
				if (imagePosition == -1) {
					imagePosition = j;
				}
				imageSelection.add(j);
				pathList.remove(path);
				count++;
				break;
			}

		}
		for (int k = 0; k < videoList.size(); k++) {
			Picto p = videoList.get(k);
			for (String path : pathList) {
				if (count == selectedList.size()) {
					break;
				}
				if (!p.path.equals(path)) {
					continue;
				}
				if (videoPosition == -1) {
					videoPosition = k;
				}
				videoSelection.add(k);
				pathList.remove(path);
				count++;
				break;
			}

		}

		// -1 means nothing matched in that list.
		return new int[] { imagePosition, videoPosition };

	}

	// 按选择顺序收集已选的图片和视频,图片附带旋转角度
	private void saveSelectedList() {
		selectedList.clear();
		// Indices refer to the lists as currently loaded; the sets are rebuilt after each reload.
		for (int i : imageSelection) {
			Picto p = imageList.get(i);
			// Rotation is computed from the file for images only.
			p.orientation = FileUtil.getBitmapDegree(p.path);
			selectedList.add(p);
		}
		for (int i : videoSelection) {
			selectedList.add(videoList.get(i));
		}
	}

	/**
	 * Reads currentList and currentSelection at bind time, so one adapter serves both tabs.
	 */
	class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return currentList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are placeholders; onItemClick uses only the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Picto p = currentList.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.grid_item_gallery, null);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.checkbox = (ImageView) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Cancels the pending load for the item this reused view showed before.
			if (holder.task != null) {
				holder.task.cancel(true);
			}
			if (currentSelection.contains(position)) {
				holder.checkbox.setImageResource(R.drawable.gallery_checked);
			} else {
				holder.checkbox
						.setImageResource(R.drawable.gallery_checked_nor);
			}
			// The placeholder stays until the bitmap arrives.
			holder.image.setImageResource(R.drawable.bg_default_small);
			holder.task = threadPool.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap bmp = getPicture(p, size);
					// The bitmap is set through the handler so that the view is changed on the
					// main thread.
					handler.submitTask(new Runnable() {

						@Override
						public void run() {
							holder.image.setImageBitmap(bmp);
						}

					});
				}
			});
			return convertView;
		}
	}

	class ViewHolder {
		public ImageView image;
		public ImageView checkbox;
		/**
		 * Future of this row's thumbnail load, kept so that it can be cancelled.
		 */
		public Future<?> task;
	}

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		private static final int ADD_TASK = 1;

		/**
		 * Binds to the creating thread's looper. initData creates it on the main thread, so
		 * submitted tasks run there.
		 */
		public MyHandler() {
			super();
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only ADD_TASK messages carrying a Runnable are run; all others are ignored.
			if (msg.what == ADD_TASK) {
				if (msg.obj != null && msg.obj instanceof Runnable) {
					((Runnable) msg.obj).run();
				}
			}
		}

		/**
		 * Tasks run in the order they are submitted.
		 */
		public void submitTask(Runnable task) {
			Message msg = new Message();
			msg.what = ADD_TASK;
			msg.obj = task;
			this.sendMessage(msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads regardless of request and result codes, so a new recording appears; reSet then
		// restores the picks.
		getListAndShow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Leaves without calling setResult, so no picks are returned.
			finishNoAnim();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Interrupts any running thumbnail loads and drops queued ones.
		threadPool.shutdownNow();
		super.onDestroy();
	}
}

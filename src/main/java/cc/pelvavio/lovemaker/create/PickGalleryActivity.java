/*
 * Lets the user pick up to a requested number of images and videos from the device media store and
 * hands them back to the caller. A background thread queries both media tables, filters and sorts
 * the rows into Picto lists, and passes them to the main thread through MyHandler. There the grid
 * adapter is created and earlier picks are restored by matching file paths. Two buttons switch the
 * grid between the image list and the video list; each list has its own set of selected positions
 * and its own saved scroll row. Thumbnails load on a two-thread pool and are posted back to the
 * main thread. Confirming returns the picks with result code 202, and the shoot button saves the
 * picks, opens the recorder and reloads everything when it returns.
 */
package cc.pelvavio.lovemaker.create;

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

@TargetApi(16)
public class PickGalleryActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Tab codes for currentType; they differ from Picto.type, where 0 marks an image and 1 a
	 * video, so reSet maps one onto the other.
	 */
	private static final int TYPE_VIDEO = 1;
	private static final int TYPE_IMAGE = 2;

	/**
	 * Set to the running activity in initData.
	 */
	public static BaseActivity instance;
	/**
	 * Overwritten in initData from the "total" extra, which defaults to 1.
	 */
	public int totalCount = 1;
	public int minCount = 0;
	/**
	 * Projection for the image query; width and height are read from it only on API 16 and up.
	 */
	protected String[] imageColumns = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.HEIGHT,
			MediaStore.Images.Media.WIDTH
			};

	/**
	 * Projection for the video query; RESOLUTION supplies the size below API 16.
	 */
	protected String[] videoColumns = { MediaStore.Video.Media._ID,
			MediaStore.Video.VideoColumns.RESOLUTION,
			MediaStore.Video.Media.DATE_ADDED,
			MediaStore.Video.VideoColumns.HEIGHT,
			MediaStore.Video.VideoColumns.WIDTH,
			MediaStore.Video.Media.DURATION,
			MediaStore.Video.VideoColumns.DATA
			};

	private ImageButton btnVideo, btnImage, btnShot;
	private BadgeView imageBadge, videoBadge;
	private GridView gridView;
	private GalleryAdapter adapter;

	/**
	 * currentList points at imageList or videoList for the adapter; selectedList is rebuilt by
	 * saveSelectedList and read back by reSet.
	 */
	private ArrayList<Picto> imageList, videoList, currentList, selectedList;

	private int currentType;
	/**
	 * Two workers load grid thumbnails; shut down in onDestroy.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	/**
	 * The sets hold grid positions within their own list, in pick order; currentSelection points
	 * at the set of the tab being shown.
	 */
	private LinkedHashSet<Integer> imageSelection, videoSelection,
			currentSelection;
	/**
	 * First visible row saved for each tab when leaving it, and restored by showImage or
	 * showVideo.
	 */
	private int imagePosition, videoPosition;
	private int position;// 启动该Activity的源position
	private int totalNum;// 总共可以选择的数量
	/**
	 * Created on the main thread, so every runnable passed to it runs there.
	 */
	private MyHandler handler;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_gallery);
	}

	@Override
	protected void initView() {
		currentType = TYPE_IMAGE;
		btnVideo = (ImageButton) findViewById(R.id.btn_video);
		btnImage = (ImageButton) findViewById(R.id.btn_image);
		btnShot = (ImageButton) findViewById(R.id.btn_shot);
		gridView = (GridView) findViewById(R.id.gridview);

		videoBadge = new BadgeView(this, btnVideo);
		imageBadge = new BadgeView(this, btnImage);
		videoBadge.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_badge));
		imageBadge.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_badge));
		videoBadge.setGravity(Gravity.CENTER);
		imageBadge.setGravity(Gravity.CENTER);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {
		instance = this;
		imageSelection = new LinkedHashSet<Integer>();
		videoSelection = new LinkedHashSet<Integer>();
		currentSelection = new LinkedHashSet<Integer>();

		// totalNum caps image plus video picks together; onItemClick enforces it and setHint shows
		// it.
		totalCount = getIntent().getIntExtra("total", 1);
		position = getIntent().getIntExtra("position", 0);
		totalNum = totalCount;
		// Runs before any load, so the title reads 0 of the total and both badges are hidden.
		setHint();

		btnVideo.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		btnShot.setOnClickListener(this);
		handler = new MyHandler();
		selectedList = new ArrayList<Picto>();
		getListAndShow();
		gridView.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pick_gallery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;
		if (item.getItemId() == R.id.action_ok) {
			// Rebuilt from the selection sets first, so the empty check and the returned list
			// match what is checked now.
			saveSelectedList();
			if (selectedList.size() == 0) {
				showToast("至少选择一个哦");
	            return true;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putParcelableArrayList("list", selectedList);
			intent.putExtras(bundle);
			// The caller gets the originating position and the picks under "position" and "list".
			setResult(202, intent);
			finish();
		}
		else{
			consume = super.onOptionsItemSelected(item);
		}
		return consume;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_video:
			// Acts only when coming from the image tab: it saves the image scroll row, points the
			// list and selection at the video data, and redraws.
			if (currentType == TYPE_IMAGE) {
				btnVideo.setImageResource(R.drawable.gallery_video_p);
				btnImage.setImageResource(R.drawable.gallery_image_n);
				currentType = TYPE_VIDEO;
				currentList = videoList;
				imagePosition = gridView.getFirstVisiblePosition();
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
			// Picks are saved as Picto objects before leaving, because the reload on return
			// rebuilds the lists and positions may shift; reSet maps them back by path.
			saveSelectedList();
			// Request code 200; onActivityResult does not check it.
			startActivityForResult(FFmpegRecorderActivity.class, 200);
			break;
		}
	}

	private void showImage() {
		adapter.notifyDataSetChanged();
		// Posted to the grid's queue, so the scroll restore runs after the data change is handled.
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

	/**
	 * 获取列表并显示
	 */
	private void getListAndShow() {
		// The media store is queried off the main thread. The lists, under the tab being shown,
		// and the adapter are set only in the Runnable sent through handler, which runs on the
		// main thread. Until that Runnable runs, adapter is null.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Both queries run here one after the other; either gives an empty list when its
				// cursor is null.
				final ArrayList<Picto> images = getImageList();
				final ArrayList<Picto> videos = getVideoList();
				// Order comes from Picto's own comparison.
				Collections.sort(images);
				Collections.sort(videos);
				handler.submitTask(new Runnable() {

					@Override
					public void run() {
						imageList = images;
						videoList = videos;
						// The tab may have changed during the load, so its list and set are chosen
						// here; reSet may then switch tabs to match earlier picks.
						currentList = currentType == TYPE_VIDEO ? videoList : imageList;
						currentSelection = currentType == TYPE_VIDEO ? videoSelection : imageSelection;
						// A new adapter is made on each load; reSet then rebuilds both selection
						// sets from selectedList.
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
		if (cursor == null)
			return list;
		while (cursor.moveToNext()) {
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

			int dataColumn = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int dateColumn = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

			long id = cursor.getLong(idColumn);
			String path = cursor.getString(dataColumn);
			long date = cursor.getLong(dateColumn);
			Picto item = new Picto();
			item.id = id;
			item.path = path;
			item.date = date;
			// Type 0 marks an image; reSet uses it to choose the opening tab.
			item.type = 0;
			// Size columns are read only on API 16 and up; below that width and height are not set
			// here.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				int widthColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
				int heightColumn = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
				item.width = cursor.getInt(widthColumn);
				item.height = cursor.getInt(heightColumn);

			}
			// Keeps files that exist, are larger than 10 KB (10 * 1024 = 10240 bytes) and whose
			// path does not end in gif; a 9000-byte JPEG is dropped.
			if ((new File(path).exists())&&((new File(path)).length()>10*1024)&&!path.endsWith("gif")) {
				list.add(item);
			}
		}
		cursor.close();
		return list;
	}

	private ArrayList<Picto> getVideoList() {
		Cursor cursor = getVideoCursor();

		ArrayList<Picto> list = new ArrayList<Picto>();
		if (cursor == null)
			return list;
		while (cursor.moveToNext()) {
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);

			int dataColumn = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			int dateColumn = cursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);

			int resolutionColumn = cursor
					.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.RESOLUTION);

			int durationColumn = cursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

			long id = cursor.getLong(idColumn);
			String path = cursor.getString(dataColumn);
			// Only paths ending in mp4 or 3gp become items; other rows are skipped before any
			// other column is read.
			if (path.endsWith("mp4") || path.endsWith("3gp")) {
				String resolution = cursor.getString(resolutionColumn);
				long date = cursor.getLong(dateColumn);
				int duration = cursor.getInt(durationColumn);
				Picto item = new Picto();
				item.id = id;
				item.path = path;
				item.date = date;
				item.type = 1;
				item.duration = duration;

				if (android.os.Build.VERSION.SDK_INT >= 16) {
					int widthColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.WIDTH);
					int heightColumn = cursor
							.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.HEIGHT);
					item.width = cursor.getInt(widthColumn);
					item.height = cursor.getInt(heightColumn);
				} else if (resolution != null) {
					String[] arr = resolution.split("x");
					item.width = Integer.parseInt(arr[0]);
					item.height = Integer.parseInt(arr[1]);
				}
				// Same existence and 10 KB filter as for images.
				if ((new File(path).exists())&&((new File(path)).length()>10*1024)) {
					list.add(item);
				}
			}
		}
		cursor.close();
		return list;
	}

	private Cursor getImageCursor() {
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = getContentResolver();
			// No selection or sort order is given, so all image rows come back; any exception is
			// swallowed and null returned, which becomes an empty list.
			cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.imageColumns, null, null, null);
		} catch (Exception e) {

		}
		return cursor;
	}

	protected Cursor getVideoCursor() {
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = getContentResolver();
			// Same query shape as for images, over the video table.
			cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,this.videoColumns, null,null, null);
		} catch (Exception ignored) {
		}
		return cursor;
	}

	private void setHint() {
		int imageCount = imageSelection.size(), videoCount = videoSelection
				.size();
		// Title shows all picks over totalNum: 2 images and 1 video with a cap of 5 reads 3/5.
		// Each badge shows its own count and hides at zero.
		getSupportActionBar().setTitle("选择元素("+(imageCount+videoCount)+"/"+totalNum+")");
		if (imageCount != 0) {
			imageBadge.setText(imageCount + "");
			imageBadge.show();
		} else
			imageBadge.hide();
		if (videoCount != 0) {
			videoBadge.setText(videoCount + "");
			videoBadge.show();
		} else
			videoBadge.hide();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
		// position indexes the shown list, so it goes in the current tab's set. Unchecking always
		// works; checking is refused with a toast once images plus videos reach totalNum, e.g. a
		// cap of 3 with 2 images and 1 video blocks a fourth.
		if (currentSelection.contains(position)) {
			currentSelection.remove(position);
			// The clicked cell's checkbox is changed directly instead of redrawing the grid.
			checkbox.setImageResource(R.drawable.gallery_checked_nor);
		} else {
			if (imageSelection.size() + videoSelection.size() < totalNum) {
				currentSelection.add(position);
				checkbox.setImageResource(R.drawable.gallery_checked);
			} else {
				showToast("不能再选择啦");
			}
		}
		// Runs after every click, including a refused one.
		setHint();
	}

	class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter is set only after the load has assigned currentList.
			return currentList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Picto picto = currentList.get(position);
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
			// A recycled cell may still have a load running for its old item; cancelling it with
			// interrupt stops that load if it has not finished.
			if (holder.task != null) {
				holder.task.cancel(true);
			}
			if (currentSelection.contains(position)) {
				holder.checkbox.setImageResource(R.drawable.gallery_checked);
			} else {
				holder.checkbox.setImageResource(R.drawable.gallery_checked_nor);
			}
			// Placeholder stays until the posted bitmap replaces it.
			holder.image.setImageResource(R.drawable.bg_default_small);
			// The bitmap is set through handler because views are touched only on the main thread;
			// the future is kept so a later bind of this cell can cancel it.
			holder.task = threadPool.submit(new Runnable() {

				@Override
				public void run() {
					final Bitmap bmp = getPicture(picto, size);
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

	/**
	 * Stored on each grid cell with setTag; task is the last thumbnail load started for that cell.
	 */
	class ViewHolder {
		public ImageView image;
		public ImageView checkbox;
		public Future<?> task;
	}

	private void reSet() {
		// Both sets are rebuilt from selectedList after each load, since the new lists may hold or
		// order items differently. With nothing saved they stay empty and the tab is left as it
		// is.
		imageSelection.clear();
		videoSelection.clear();
		if (selectedList.size()==0) {
			return;
		}
		// The first saved item's type picks the tab: 0 opens images, anything else videos.
		// saveSelectedList adds images first, so any saved image opens the image tab.
		int type = selectedList.get(0).type;
		// Each list's first matched index becomes that tab's scroll row.
		int[] positions = findPosition();
		imagePosition = positions[0];
		videoPosition = positions[1];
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

	private int[] findPosition() {
		// Matches saved paths against each list, adds matching indices to the sets, and returns
		// the first match in each list or -1 when none matched. A matched path is removed so it is
		// used once, and the loop breaks straight after removal, so the for-each over paths never
		// continues on the changed list. Paths gone after the reload are not selected.
		LinkedList<String> paths = new LinkedList<String>();
		int imagePosition = -1, videoPosition = -1, count = 0;
		for (Picto picto : selectedList) {
			paths.add(picto.path);
		}
		for (int i = 0; i < imageList.size(); i++) {
			Picto temp = imageList.get(i);
			for (String path : paths) {
				// count stops the scan once every saved item is found. Example: saved a.jpg and
				// v.mp4, imageList [x, a.jpg]: i=1 matches, imagePosition=1, count=1; v.mp4 at
				// video index 0 gives videoPosition=0, count=2.
				if(count == selectedList.size()){
					break;
				}
				if (temp.path.equals(path)) {
					if (imagePosition == -1)
						imagePosition = i;
					imageSelection.add(i);
					paths.remove(path);
					count++;
					break;
				}
			}
		}
		for (int i = 0; i < videoList.size(); i++) {
			Picto temp = videoList.get(i);
			for (String path : paths) {
				if(count == selectedList.size()){
					break;
				}
				if (temp.path.equals(path)) {
					if (videoPosition == -1)
						videoPosition = i;
					videoSelection.add(i);
					paths.remove(path);
					count++;
					break;
				}
			}
		}
		return new int[] { imagePosition, videoPosition };
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request and result code, including a cancelled recording; the reload picks
		// up new media and reSet restores the picks saved before leaving.
		getListAndShow();
	}

	private void saveSelectedList() {
		selectedList.clear();
		// Images go before videos, each in pick order; the indices refer to the current lists, so
		// this must run before a reload replaces them.
		for (int i : imageSelection) {
			Picto temp = imageList.get(i);
			// Each image's rotation from FileUtil.getBitmapDegree is stored on the Picto before it
			// is returned.
			temp.orientation = FileUtil.getBitmapDegree(temp.path);
			selectedList.add(imageList.get(i));
		}
		for (int i : videoSelection) {
			selectedList.add(videoList.get(i));
		}
	}
	
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		/**
		 * Binds to the Looper of the thread that creates it.
		 */
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only messages tagged 1 that carry a Runnable are run; all others are ignored.
			if (msg.what == 1 && msg.obj != null && msg.obj instanceof Runnable) {
				((Runnable) msg.obj).run();
			}
		}

		public void submitTask(Runnable runnable) {
			// Wraps the Runnable in a message tagged 1 and queues it, so tasks run later, in the
			// order sent.
			Message msg = new Message();
			msg.what = 1;
			msg.obj = runnable;
			this.sendMessage(msg);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes through finishNoAnim without calling setResult, so the caller gets the
		// default cancelled result and no picks.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishNoAnim();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Interrupts running thumbnail loads and drops queued ones.
		threadPool.shutdownNow();
		super.onDestroy();
	}
}

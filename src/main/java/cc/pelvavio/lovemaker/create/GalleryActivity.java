/*
 * Lets the user pick up to TOTALNUM images and videos from the device media store and passes the
 * pick on through a saved draft. A background thread queries and sorts both lists, then, through
 * MyHandler, the UI thread installs them, builds the adapter and restores earlier picks from the
 * draft. Picks are kept as index sets into the sorted lists, one set per tab, while currentList
 * and currentSelection point at whichever tab is shown; the adapter and item clicks read only
 * those two. Thumbnails are decoded on a two-thread pool and handed back to the UI thread through
 * the same handler. Both the next action and the shot button collect the picks into selectedList
 * and save them as the draft before opening the preview or the recorder.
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
import cc.pelvavio.lovemaker.bean.Draft;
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
public class GalleryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageButton btnVideo;
	private ImageButton btnImage;
	private GridView gridView;
	private GalleryAdapter adapter;
	
	/**
	 * Points at imageList or videoList, whichever tab is showing; the adapter reads its size and
	 * items from here.
	 */
	private ArrayList<Picto> currentList;
	private ArrayList<Picto> imageList;
	private ArrayList<Picto> videoList;
	
	/**
	 * Tab identifiers held in currentType; they are separate from Picto.type, which getImageList
	 * sets to 0 and getVideoList sets to 1.
	 */
	private static final int TYPE_VIDEO = 1;
	private static final int TYPE_IMAGE = 2;
	
	private int currentType = TYPE_IMAGE;
	
	/**
	 * Decodes grid thumbnails; with two threads at most two decodes run at once and the rest wait
	 * in the queue.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	
	protected String[] imageColumns = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.ORIENTATION, };
	
	protected String[] videoColumns = { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.RESOLUTION, MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.HEIGHT, MediaStore.Video.VideoColumns.WIDTH, MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.DATA, };
	
	private BadgeView videoBadge;
	private BadgeView imageBadge;
	
	/**
	 * First visible grid row for each tab, saved when leaving that tab and set from the draft by
	 * reSet, so switching back scrolls to where it was.
	 */
	private int imagePosition;
	private int videoPosition;
	private ImageButton btnShot;
	public static final int TOTALNUM = 20;
	public static final int MINIMUMNUM = 3;
	/**
	 * Cap on picks across both tabs combined; set from TOTALNUM in initData.
	 */
	private int totalNum;
	
	/**
	 * Indices into the sorted imageList and videoList, not media ids; insertion order is kept, so
	 * selectedList follows the order the user picked within each type. currentSelection is made to
	 * point at one of the first two once the lists load.
	 */
	private LinkedHashSet<Integer> imageSelection = new LinkedHashSet<Integer>();
	private LinkedHashSet<Integer> videoSelection = new LinkedHashSet<Integer>();
	private LinkedHashSet<Integer> currentSelection = new LinkedHashSet<Integer>();
	private Draft draft;
	private String topic;

	/**
	 * Created in initData with the no-arg constructor, so it runs submitted tasks on the looper of
	 * the thread that called initData.
	 */
	private MyHandler handler;
	public static BaseActivity instance;
	/**
	 * Stays true until the first list load finishes, so onResume skips its draft check until the
	 * lists exist.
	 */
	private boolean isFirstStarted = true;
	private ArrayList<Picto> selectedList;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_gallery);	
	}
	
	@Override
	protected void initView() {
		btnVideo = (ImageButton) findViewById(R.id.btn_video);
		btnImage = (ImageButton) findViewById(R.id.btn_image);
		btnShot = (ImageButton) findViewById(R.id.btn_shot);
		gridView = (GridView) findViewById(R.id.gridview);
		
		videoBadge = new BadgeView(this,btnVideo);
		imageBadge = new BadgeView(this,btnImage);
		
		videoBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_badge));
		imageBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_badge));
		
		videoBadge.setGravity(Gravity.CENTER);
		imageBadge.setGravity(Gravity.CENTER);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	@Override
	protected void initData() {
		instance = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		topic = getIntent().getStringExtra("topic");
		
		draft = new Draft();
				
		totalNum = TOTALNUM;
	
		setHint();
		
		btnVideo.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		btnShot.setOnClickListener(this);
		
		handler = new MyHandler();
		selectedList = new ArrayList<Picto>();
		// The grid gets no adapter until the background load posts back, so no item clicks arrive
		// before the lists exist.
		getListAndShow();
		
		gridView.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gallery, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_next) {
			selectedList.clear();
			// Images go first, then videos, each in pick order; only images get their rotation
			// read from the file here.
			for(int i : imageSelection) {
				Picto temp = imageList.get(i);
				temp.orientation = FileUtil.getBitmapDegree(temp.path);
				selectedList.add(temp);
			}
			for(int i : videoSelection) {
				selectedList.add(videoList.get(i));
			}
			
			/**
			 * 用草稿中路径相同的条目替换选中项
			 */
			for(int i=0;i<draft.list.size();i++) {
				// Each draft entry replaces at most the first selected item with the same path, so
				// whatever that draft object already holds carries over instead of the fresh
				// media-store copy.
				for(int j=0;j<selectedList.size();j++) {
					if(draft.list.get(i).path.equals(selectedList.get(j).path)) {
						selectedList.set(j, draft.list.get(i));
						break;
					}
				}
			}
			
			// The draft is saved before the minimum check, so it is kept even when fewer than
			// MINIMUMNUM items are picked and only the toast is shown.
			save();
			
			// Example: two images and no videos give a size of 2, below MINIMUMNUM of 3, so the
			// preview does not open.
			if(selectedList.size() >= MINIMUMNUM) {
				Bundle bundle = new Bundle();
				bundle.putString("topic", topic);
				startActivity(bundle,NewPreviewActivity.class);
			} else {
				showToast("最少选择" + MINIMUMNUM + "个哦");
			}
			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_video:
			// Only acts when switching from the other tab; tapping the active tab does nothing.
			if(currentType == TYPE_IMAGE) {
				btnVideo.setImageResource(R.drawable.gallery_video_p);
				btnImage.setImageResource(R.drawable.gallery_image_n);
				currentType = TYPE_VIDEO;
				currentList = videoList;
				// Remembers where the image tab was scrolled before the grid shows videos.
				imagePosition = gridView.getFirstVisiblePosition();
				currentSelection = videoSelection;
				showVideo();
			}
			break;
		case R.id.btn_image:
			if(currentType == TYPE_VIDEO) {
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
			// Unlike the next action, this does not read image rotation or merge draft entries
			// before saving.
			selectedList.clear();
			for(int i : imageSelection) {
				selectedList.add(imageList.get(i));
			}
			for(int i : videoSelection) {
				selectedList.add(videoList.get(i));
			}
			save();
			// Request code 200; onActivityResult ignores the codes and reloads both lists and the
			// draft picks whatever the result.
			startActivityForResult(FFmpegRecorderActivity.class,200);
			break;
		}
	}

	private void showImage() {
		adapter.notifyDataSetChanged();
		// Posted so setSelection runs after the grid has handled the data change, scrolling to the
		// image tab's saved first row.
		gridView.post(new Runnable() {
			
			@Override
			public void run() {
				gridView.setSelection(imagePosition);
			}
		});
	}
	
	/**
	 * Same as showImage but scrolls to videoPosition.
	 */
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
	 * Reads and sorts the media store off the main thread. The list swap, under the tab being
	 * shown, and the adapter build happen in the UI step, which runs through the handler, so the
	 * grid never sees a list change under it. onActivityResult calls this again, so the lists are
	 * rebuilt and positions reloaded from the draft by reSet.
	 */
	private void getListAndShow() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Both queries run on this worker thread; the activity fields are only assigned in
				// the UI task below.
				final ArrayList<Picto> images = getImageList();
				final ArrayList<Picto> videos = getVideoList();
				
				/**
				 * 升序排列
				 */
				Collections.sort(images);
				Collections.sort(videos);
				
				handler.submitTask(new Runnable() {
		
					@Override
					public void run() {
						imageList = images;
						videoList = videos;
						// Keeps the tab that was showing, unless reSet below switches to the tab
						// of the first draft entry.
						currentList = currentType == TYPE_VIDEO ? videoList : imageList;
						currentSelection = currentType == TYPE_VIDEO ? videoSelection : imageSelection;
						adapter = new GalleryAdapter();
						gridView.setAdapter(adapter);
						
						// Maps draft paths to indices in the new lists; the old indices are
						// cleared there because sorting and new media can shift every index.
						reSet();
						isFirstStarted = false;
					}
				});
				

			}
		}).start();
	}

	/**
	 * Builds image Pictos with type 0; if the query failed and the cursor is null, an empty list
	 * is returned.
	 */
	private ArrayList<Picto> getImageList() {
		Cursor cursor = getImageCursor();
		ArrayList<Picto> list = new ArrayList<Picto>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

				long id = cursor.getLong(idIndex);
				String path = cursor.getString(pathIndex);
				long date = cursor.getLong(dateIndex);
				Picto temp = new Picto();
				temp.id = id;
				temp.path = path;
				temp.date = date;
				temp.type = 0;
				// Width and height are only read on API 16 and up; below that they keep Picto's
				// defaults.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					int widthIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
					int heightIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
					temp.width = cursor.getInt(widthIndex);
					temp.height = cursor.getInt(heightIndex);
				}
				File file = new File(path);
				// Keeps only files that exist, are larger than 10 KB (10240 bytes) and whose path
				// does not end in "gif".
				if(file.exists() && file.length() > 10 * 1024 && !path.endsWith("gif")){
					list.add(temp);
				}
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Like getImageList for videos, with type 1 and the duration read from the store.
	 */
	private ArrayList<Picto> getVideoList() {
		Cursor cursor = getVideoCursor();
		ArrayList<Picto> list = new ArrayList<Picto>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
				int resolutionIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION);
				int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

				long id = cursor.getLong(idIndex);
				String path = cursor.getString(pathIndex);
				// Only paths ending in mp4 or 3gp are kept; others are skipped before the
				// remaining columns are read.
				if(!(path.endsWith("mp4") || path.endsWith("3gp"))){
					continue;
				}
				String resolution = cursor.getString(resolutionIndex);
				long date = cursor.getLong(dateIndex);
				int duration = cursor.getInt(durationIndex);
				Picto temp = new Picto();
				temp.id = id;
				temp.path = path;
				temp.date = date;
				temp.type = 1;
				temp.duration = duration;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					int widthIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH);
					int heightIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT);
					temp.width = cursor.getInt(widthIndex);
					temp.height = cursor.getInt(heightIndex);
				} else if (null != resolution) {
					String wh[] = resolution.split("x");
					temp.width = Integer.parseInt(wh[0]);
					temp.height = Integer.parseInt(wh[1]);
				}
				File file = new File(path);
				// Same 10 KB floor as images, but without the gif check.
				if(file.exists() && file.length() > 10 * 1024){
					list.add(temp);
				}
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Any exception from the query is swallowed and null is returned, which getImageList treats as
	 * an empty list.
	 */
	private Cursor getImageCursor() {
		Cursor cursor = null;
		try {
			ContentResolver cr = getContentResolver();
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, null);
		} catch (Exception e) {

		}
		return cursor;
	}

	protected Cursor getVideoCursor() {
		Cursor cursor = null;
		try {
			ContentResolver cr = getContentResolver();
			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null, null);

		} catch (Exception e) {

		}
		return cursor;
	}

	/**
	 * Reads currentList and currentSelection on every call, so after those fields are repointed,
	 * notifyDataSetChanged is enough to show the other tab.
	 */
	class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Checkbox state comes from currentSelection by position, so a recycled row is redrawn
			// with this position's state.
			final Picto picto = currentList.get(position);
			final ViewHolder viewHolder;
			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView  = getLayoutInflater().inflate(R.layout.grid_item_gallery, null);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
				viewHolder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
				convertView.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// A recycled row may still have a decode queued for its previous item; cancelling it
			// keeps a task that has not started from running for the old item.
			if(viewHolder.task != null) {
				viewHolder.task.cancel(true);
			}
			
			if(currentSelection.contains(position)) {
				viewHolder.checkbox.setImageResource(R.drawable.gallery_checked);
			} else {
				viewHolder.checkbox.setImageResource(R.drawable.gallery_checked_nor);
			}
			
			// Placeholder shown until the decoded bitmap is posted back.
			viewHolder.image.setImageResource(R.drawable.bg_default_small);
			
			viewHolder.task = threadPool.submit(new Runnable() {
				
				@Override
				public void run() {
					
					final Bitmap bmp = getPicture(picto,size);
					// Views may only be touched on the UI thread, so the bitmap goes through the
					// handler instead of being set here.
					handler.submitTask(new Runnable() {
						
						@Override
						public void run() {
							viewHolder.image.setImageBitmap(bmp);
						}
					});
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * Cached in the row view's tag; task is the last thumbnail decode started for that row.
	 */
	class ViewHolder {
		public ImageView image;
		public ImageView checkbox;
		public Future<?> task;
	}
	
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		
		public MyHandler() {
			super();
		}

		public MyHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only messages built by submitTask, with what 1 and a Runnable, are run; others are
			// ignored.
			if (msg.what == 1 && msg.obj != null && msg.obj instanceof Runnable) {
				((Runnable) msg.obj).run();
			}
		}

		public void submitTask(Runnable task) {
			Message message = new Message();
			message.what = 1;
			message.obj = task;
			sendMessage(message);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
		// position indexes the shown tab's list, matching the indices kept in the selection sets.
		if(currentSelection.contains(position)) {
			currentSelection.remove(position);
			checkbox.setImageResource(R.drawable.gallery_checked_nor);
		} else {
			// The cap counts both tabs: with 12 images and 8 videos picked, 20 is not below 20, so
			// nothing more can be added on either tab.
			if(imageSelection.size() + videoSelection.size() < totalNum){
				currentSelection.add(position);
				checkbox.setImageResource(R.drawable.gallery_checked);
			}else{
				showToast("不能再选择啦");
			}
			
		}
		setHint();
	}

	/**
	 * The title shows picks over the cap, e.g. "(5/20)"; each tab badge shows its own count and
	 * hides at zero.
	 */
	private void setHint() {
		int imageNum = imageSelection.size();
		int videoNum = videoSelection.size();
		getSupportActionBar().setTitle("选择元素(" + (imageNum + videoNum) + "/" + totalNum + ")");
		if(imageNum != 0){
			imageBadge.setText(imageNum+"");
			imageBadge.show();
		}else {
			imageBadge.hide();
		}
		
		if(videoNum!=0){
			videoBadge.setText(videoNum+"");	
			videoBadge.show();
		}else {
			videoBadge.hide();
		}
		
	}
	
	private void save() {
		// a copy, so the next pick's clear of selectedList leaves the draft as saved
		draft.list = new ArrayList<Picto>(selectedList);
		saveDraft(draft);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After the first load, re-applies the draft only when it is non-empty and differs from
		// selectedList, compared element by element with equals.
		if(!isFirstStarted) {
			if(draft.list.size() > 0){
				if(!draft.list.equals(selectedList)){
					reSet();
				}
			}
		}
	}
	
	private void reSet() {
		// Both sets are cleared first, so an empty draft leaves nothing picked and the tab
		// unchanged.
		imageSelection.clear();
		videoSelection.clear();
		
		if(draft.list == null || draft.list.size() == 0) return;
		
		// The first draft entry's type picks the tab: 0 for image, anything else for video.
		int type = draft.list.get(0).type;
		
		int[] positions = findPosition();
		imagePosition = positions[0];
		videoPosition = positions[1];
		if(type == 0){
			btnVideo.setImageResource(R.drawable.gallery_video_n);
			btnImage.setImageResource(R.drawable.gallery_image_p);
			currentType = TYPE_IMAGE;
			currentList = imageList;
			currentSelection = imageSelection;
			showImage();
		}else{
			btnVideo.setImageResource(R.drawable.gallery_video_p);
			btnImage.setImageResource(R.drawable.gallery_image_n);
			currentType = TYPE_VIDEO;
			currentList = videoList;
			currentSelection = videoSelection;
			showVideo();
		}
		setHint();
	}

	/**
	 * Fills imageSelection and videoSelection and returns the first matched index in each list, or
	 * -1 for a list with no match.
	 */
	private int[] findPosition() {
		LinkedList<String> paths = new LinkedList<String>();
		int count = 0;
		int imagePosition = -1;
		int videoPosition = -1;
		for(Picto pic:draft.list){
			paths.add(pic.path);
		}
		// Each matched path is removed from paths so one draft entry selects only one item, and
		// count stops the scan once every draft entry is matched; a draft of two images found in
		// imageList leaves the video pass matching nothing.
		for (int i=0;i< imageList.size();i++) {
			Picto picto = imageList.get(i);
			for(String path : paths) {
				if(count == draft.list.size()) 	break;
				if(picto.path.equals(path)) {
					if(imagePosition == -1) {
						imagePosition = i;
					}
				
					imageSelection.add(i);
					paths.remove(path);
					count++;
					break;
				}
			}
		}
		
		
		for (int i=0;i< videoList.size();i++) {
			Picto video = videoList.get(i);
			for(String path : paths) {
				if(count == draft.list.size()) 	break;
				if(video.path.equals(path)) {
					if(videoPosition == -1) {
						videoPosition = i;
					}
				
					videoSelection.add(i);
					paths.remove(path);
					count++;
					break;
				}
			}
		}
		
		return new int[]{imagePosition,videoPosition};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the request or result code.
		getListAndShow();
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts running decodes and drops queued ones.
		threadPool.shutdownNow();
		super.onDestroy();
	}
}

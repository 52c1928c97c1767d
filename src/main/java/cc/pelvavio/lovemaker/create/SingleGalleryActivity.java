/*
 * Lets the user pick one image or video from the device's media store and hands it back to the
 * calling screen as the activity result. A background thread queries the media store for both
 * kinds, keeps files that exist and are over 10 KB, keeps only videos whose path ends in mp4 or
 * 3gp, and sorts both lists. It then posts creation of the single grid adapter to the main thread
 * through MyHandler. The two tab buttons point currentList at one list or the other, which the
 * adapter and the click handler both read, and each tab's scroll position is saved and restored.
 * Grid cells decode thumbnails on a two-thread pool and set the bitmap on the main thread.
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
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Picto;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@TargetApi(16)
public class SingleGalleryActivity extends BaseActivity implements OnClickListener,OnItemClickListener{
	private ImageButton btnVideo,btnImage,btnShot;
	/**
	 * Column order does not matter, because every reader looks columns up by name with
	 * getColumnIndexOrThrow.
	 */
	protected String[]	imageColumns = new String[] {Media._ID, Media.DATE_ADDED,Media.DATA,
			 Media.HEIGHT,  Media.WIDTH};
	/**
	 * The image column constants come from the shared MediaColumns interface, so they name the
	 * same columns in the video table.
	 */
	protected String[]	videoColumns = new String[] {Media._ID, Video.Media.RESOLUTION,
			 Media.DATE_ADDED,Media.HEIGHT,  Media.WIDTH,
			 Video.Media.DURATION,Media.DATA};
	private GridView gridView;
	private GalleryAdapter adapter;
	/**
	 * currentList is only a reference to imageList or videoList, never a copy.
	 */
	private ArrayList<Picto> currentList,imageList,videoList;
	private static final int TYPE_VIDEO = 1;
	private static final int TYPE_IMAGE = 2;
	/**
	 * Starts as the image tab to match the background loader, which first sets currentList to
	 * imageList.
	 */
	private int currentType = TYPE_IMAGE;
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);//最多只有两个线程在执行
	private MyHandler handler;
	/**
	 * First visible grid positions saved for each tab; both start at 0, the top.
	 */
	private int imagePosition;
	private int videoPosition;
	private BadgeView videoBadge,imageBadge;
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
		videoBadge = new BadgeView(this, btnVideo);
		imageBadge = new BadgeView(this, btnImage);
		videoBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_badge));
		imageBadge.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_badge));
		videoBadge.setGravity(Gravity.CENTER);
		imageBadge.setGravity(Gravity.CENTER);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	@Override
	protected void initData() {
		// Relies on the toolbar installed by setSupportActionBar in initView; without it
		// getSupportActionBar would return null here.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		btnVideo.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		btnShot.setOnClickListener(this);
		// Created before getListAndShow because the loader thread posts through it; the
		// no-argument Handler binds to the calling thread's Looper.
		handler = new MyHandler();
		getListAndShow();
		gridView.setOnItemClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_video:
			// Switching only acts when the other tab is showing, so tapping the active tab does
			// not overwrite its saved scroll position, and once the lists are loaded.
			if(currentType==TYPE_IMAGE && adapter != null){
				btnVideo.setImageResource(R.drawable.gallery_video_p);
				btnImage.setImageResource(R.drawable.gallery_image_n);
				currentType = TYPE_VIDEO;
				// Swapping the reference is enough: the adapter reads currentList again after
				// notifyDataSetChanged in showVideo.
				currentList = videoList;
				//记录下切换前的状态
				imagePosition = gridView.getFirstVisiblePosition();
				//然后回复到下次界面时候的位置
				showVideo();
			}
			break;
		case R.id.btn_image:
			// No adapter check is needed here: currentType only becomes TYPE_VIDEO in the branch
			// above, which already requires the adapter.
			if(currentType==TYPE_VIDEO){
				btnVideo.setImageResource(R.drawable.gallery_video_n);
				btnImage.setImageResource(R.drawable.gallery_image_p);
				currentType = TYPE_IMAGE;
				currentList = imageList;
				//记录下切换前的状态
				videoPosition = gridView.getFirstVisiblePosition();
				//然后回复到下次界面时候的位置
				showImage();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * The selection is posted rather than set at once, so it runs after the grid has taken in the
	 * changed data.
	 */
	private void showImage() {
		adapter.notifyDataSetChanged();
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
		new Thread(new Runnable() {
			@Override
			public void run() {
				imageList = getImageList();			//获取图库里面的图片
				videoList = getVideoList();			//获取tuku里面的 视频
				// Sorting uses Picto's own natural ordering; the cursors are queried with no sort
				// order.
				Collections.sort(imageList);		//然后将其排序
				Collections.sort(videoList);	
				
				currentList = imageList;
				// The adapter is created here, not in initData, because the lists are only ready
				// at this point; the video tab waits for it, since showVideo calls adapter methods.
				handler.submitTask(new Runnable() {
					@Override
					public void run() {
						adapter = new GalleryAdapter();
						gridView.setAdapter(adapter);
					}
				});
			}
		}).start();
	}
	/**
	 * Returns an empty list when the cursor is null. Each row becomes a Picto with type 0, and it
	 * is added only when its file passes the size check below.
	 */
	private ArrayList<Picto> getImageList() {
		Cursor imageCursor = getImageCursor();
		ArrayList<Picto> list = new ArrayList<Picto>();
        if (imageCursor!=null) {
            while (imageCursor.moveToNext()) {
                int id_index = imageCursor.getColumnIndexOrThrow( Media._ID);
                int path_index = imageCursor.getColumnIndexOrThrow(Media.DATA);
                int date_index = imageCursor.getColumnIndexOrThrow(Media.DATE_ADDED);
                long id = imageCursor.getLong(id_index);
                String path = imageCursor.getString(path_index);
                long date = imageCursor.getLong(date_index);
                Picto picto = new Picto();
                picto.id = id;
                picto.path = path;
                picto.date = date;
                picto.type = 0;
                picto.values = new float[]{1,0,0,0,1,0,0,0,1};	//初始化记录变化的矩阵信息
                // Below API 16, width and height are not set here.
                if (Build.VERSION.SDK_INT>=16) {
                    int width_index = imageCursor.getColumnIndexOrThrow(Media.WIDTH);
                    int height_index = imageCursor.getColumnIndexOrThrow(Media.HEIGHT);
                    picto.width = imageCursor.getInt(width_index);
                    picto.height = imageCursor.getInt(height_index);
                }
                File file = new File(path);
                // 1024l*10 is 10240 bytes and the test is strict, so a file of exactly 10240 bytes
                // is dropped while one of 10241 is kept.
                if (file.exists()&&file.length()>1024l*10) {//判断是否存在而且大小比10kb大
                	 list.add(picto);
				}
            }
            imageCursor.close();
        }
        return list;
    }
	/**
	 * Builds video Pictos with type 1 and their duration. The suffix test is case-sensitive, so a
	 * path ending in "MP4" is skipped.
	 */
	private ArrayList<Picto> getVideoList() {
		Cursor videoCursor = getVideoCursor();
		ArrayList<Picto> list = new ArrayList<Picto>();
		if (videoCursor != null) {
			while (videoCursor.moveToNext()) {
				int id_index = videoCursor.getColumnIndexOrThrow(Media._ID);
				int path_index = videoCursor.getColumnIndexOrThrow(Media.DATA);
				int date_index = videoCursor.getColumnIndexOrThrow(Media.DATE_ADDED);
				int resolution_index = videoCursor.getColumnIndexOrThrow(Video.Media.RESOLUTION);
				int duration_index = videoCursor.getColumnIndexOrThrow(Video.Media.DURATION);
				
                long id = videoCursor.getLong(id_index);
                String path = videoCursor.getString(path_index);
                if (path.endsWith("mp4")||path.endsWith("3gp")) {//添加的视频仅为这2种格式
                	
                	String resolution = videoCursor.getString(resolution_index);
                	long date = videoCursor.getLong(date_index);
                	int duration = videoCursor.getInt(duration_index);
                	
                	Picto picto = new Picto();
                	picto.id = id;
                	picto.path = path;
                	picto.date = date;
                	picto.type = 1;
                	picto.duration = duration;
                	
                	if (android.os.Build.VERSION.SDK_INT >= 16){
                		int width_index = videoCursor.getColumnIndexOrThrow(Media.WIDTH);
                		int height_index = videoCursor.getColumnIndexOrThrow(Media.HEIGHT);
                		picto.width = videoCursor.getInt(width_index);
                		picto.height = videoCursor.getInt(height_index);
                	}else if(resolution != null){
                		String[] sizeArr = resolution.split("x");
                		picto.width = Integer.parseInt(sizeArr[0]);
                		picto.height = Integer.parseInt(sizeArr[1]);
                	}
                	File file = new File(path);
                	if(file.exists() && file.length() > 1024l * 10){
                		list.add(picto);
                	}
                }
			}
            videoCursor.close();
        }
		return list;
	}

    /**
     * Queries every external image with no filter or sort. Any exception is swallowed and yields
     * null, which getImageList turns into an empty list.
     */
    private Cursor getImageCursor(){
        Cursor cursor = null;
	    try {
	        ContentResolver cr = getContentResolver();
            cursor = cr.query(Media.EXTERNAL_CONTENT_URI, imageColumns, /*selection*/null,
                    /*selectionArgs*/null, /*sortOrder*/null);
		} catch (Exception e) {
		}
		return cursor;
	}
    /**
     * Same contract as getImageCursor, but for the external video table.
     */
    protected Cursor getVideoCursor() {
    	Cursor cursor = null;
    	try {
    		ContentResolver cr = getContentResolver();
    		cursor = cr.query(Video.Media.EXTERNAL_CONTENT_URI, videoColumns,null,
    				null, null);
    	} catch (Exception e) {
    	}
    	return cursor;
    }
	/**
	 * The position indexes currentList directly, which lines up with the grid because the adapter
	 * reads the same list. The chosen Picto goes back under the key "picto" with result code 200,
	 * and then the screen closes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Picto picto = currentList.get(position);
		Intent mIntent = new Intent();   
		Bundle bundle = new Bundle();
		bundle.putParcelable("picto",picto);
		mIntent.putExtras(bundle);
		setResult(200, mIntent); 
		finish();
	}
	/**
	 * getCount and getView read currentList, so switching tabs only needs the reference swap plus
	 * notifyDataSetChanged. getItem and getItemId return fixed values, so item lookup goes through
	 * currentList instead.
	 */
	class GalleryAdapter extends BaseAdapter{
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final Picto picto = currentList.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.grid_item_gallery, null);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			// A recycled cell may still have a load queued or running for the item it showed
			// before. cancel(true) keeps a queued load from running and interrupts one already
			// running.
			if (holder.task!=null) {
				holder.task.cancel(true);
			}
			// Decoding runs on the pool, but the bitmap is applied through the handler because
			// views may only be changed on the main thread.
			holder.task = threadPool.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap bmp = getPicture(picto, size);// 获取图片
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
	 * Stored as the cell view's tag, so a recycled cell brings back its views and its last load
	 * Future.
	 */
	class ViewHolder{
		public ImageView image,checkbox;//分别是缩略图和选择框
		public Future<?> task;//加载图片的异步任务
	}
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler
	//主线程中的handler，用于接受子线程执行结果，直接在这里操作控件
	{
		private static final int MSG_EXEC_TASK = 0x01;
		public MyHandler() {
		}
		public MyHandler(Looper looper) {
			super(looper);
		}
		/**
		 * 因为子线程中无法直接操作UI，因此将Runnable丢入主线程中执行，将执行结果显示到控件上
		 */
		@Override
		public void handleMessage(Message msg) {
			// Messages with another code, or whose obj is not a Runnable (including null), are
			// ignored.
			if (msg.what==MyHandler.MSG_EXEC_TASK && msg.obj!=null && msg.obj instanceof Runnable) {
				((Runnable)msg.obj).run();
			}
		}
		/**
		 * 将runnable丢入handler，在主线程中执行 
		 */
		public void submitTask(Runnable runnable){
			Message msg = new Message();
			msg.what = MyHandler.MSG_EXEC_TASK;
			msg.obj = runnable;
			// sendMessage queues at the end of the Looper's queue, so submitted tasks run in the
			// order they were submitted.
			sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// shutdownNow drops queued thumbnail loads and interrupts running ones. Runnables already
		// posted to the handler can still run afterwards.
		threadPool.shutdownNow();
		super.onDestroy();
	}
}

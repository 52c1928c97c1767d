/*
 * Lets the user pick a cover from the draft's items and name the video, then renders the video and
 * records it. initData reads the draft and decodes the first cover on a worker thread, and the
 * switch button cycles covers on the UI thread. Pressing create sends message 0 to handler, which
 * writes the project JSON and unzips the template on a worker thread, then sends message 4 to
 * start RenderController with a progress CreateDialog. The render finish callback sends message 1
 * to mHandler, which saves the cover and video record, registers the file with MediaStore, deletes
 * the draft and returns to MainActivity. A full wake lock is taken in onResume and let go in
 * onPause or onStop.
 */
package cc.pelvavio.lovemaker.create;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import cc.pelvavio.ccplus.OnRenderStatusChangedListener;
import cc.pelvavio.ccplus.RenderController;
import cc.pelvavio.ccplus.VideoInfo;
import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.LocalVideo;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.bean.MediaItem;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.bean.VideoTemplateProject;
import cc.pelvavio.lovemaker.main.MainActivity;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.utils.FileUtil;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.utils.SystemInfoUtil;
import cc.pelvavio.lovemaker.utils.TimeUtil;
import cc.pelvavio.lovemaker.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;

// 创建视频前选封面的页面
public class CreateCoverActivity extends BaseActivity implements View.OnClickListener {
	private ImageView cover;
	private ImageButton btnSwitch;
	/**
	 * Same list object as draft.list, so widths and heights measured here are written back into
	 * the Picto objects that setupItem later reads.
	 */
	private ArrayList<Picto> list;
	/**
	 * Index of the item shown as cover; it wraps to 0 after the last item.
	 */
	private int currentIndex = 0;
	private EditText editTitle;
	private Button btnCreate;
	private Draft draft;
	/**
	 * Cover currently on screen; it is also the image saved as the video's cover when rendering
	 * finishes.
	 */
	private Bitmap bmp;
	/**
	 * Created with the activity on the UI thread, so message 4, sent from the worker thread in
	 * case 0, is handled on the UI thread.
	 */
	private Handler handler = new Handler(){
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: //生成视频前先生成json文件并将模板解压到preview文件夹中
				// Message 4 is sent only after setupFiles returns, and it is sent even when
				// unzipping failed inside it.
				new Thread(new Runnable() {
					public void run() {
						StorageUtil.checkPreviewPath();	
						setupFiles();
						handler.sendEmptyMessageDelayed(4, 0);
					}
				}).start();
				break;
			case 4: //生成视频配置文件中的视频存入video文件夹下
				File file = new File(StorageUtil.PREVIEWDIR);
				if(file.exists()){
					file.delete();
					file.mkdir();
				}
				StorageUtil.checkVideoPath();
				// For the title "trip" this is VIDEODIR + "trip_" + the formatted creation time +
				// ".mp4"; the same path is later stored in the LocalVideo record and in
				// MediaStore.
				videoPath = StorageUtil.VIDEODIR + draft.videoTitle + "_" + TimeUtil.getVideoCreateDate(System.currentTimeMillis()) + ".mp4"; 
				controller = new RenderController(); 
				// Render input is the JSON that setupFiles wrote to JSPATH.
				controller.inputPath = StorageUtil.JSPATH;  //输入视频配置文件路径
				controller.outputPath = videoPath; //输出视频路径
				controller.render(CreateCoverActivity.this);
				dialog = new CreateDialog(CreateCoverActivity.this, true);
				// Closing the dialog stops the controller.
				dialog.setOnCloseListener(new CreateDialog.OnCloseListener() {
					
					@Override
					public void onClose() {
						System.out.println("close");
						if(controller != null){
							controller.stop();
						}
					}
				});
				dialog.show();
				controller.setOnRenderStatusChangedListener(new OnRenderStatusChangedListener() {				
					@Override
					public void onRenderProgress(RenderController controller, int progress) {
						if(dialog != null){
							dialog.setProgress(progress);
						}
					}
					
					@Override
					public void onRenderFinish(RenderController controller) {
						mHandler.sendEmptyMessage(1);
					}
				});				
				break;
			default:
				break;
			}
		};
	}; 
	private RenderController controller;
	private String videoPath;
	/**
	 * Full wake lock created in initData; it stays null when initData ends early on a broken
	 * draft, and every lifecycle method checks for that.
	 */
	private PowerManager.WakeLock mWakeLock;
	private CreateDialog dialog;
	/**
	 * Static handler used by the cover loader thread in initData to set the decoded bitmap.
	 */
	public static Handler mainThread = new Handler();
	private boolean shouldRelease = true;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nothing, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_create_cover);
	}

	@Override
	protected void initView() {
		cover = (ImageView) findViewById(R.id.iv_cover);
		btnSwitch = (ImageButton) findViewById(R.id.btn_switch);
		editTitle = (EditText) findViewById(R.id.et_title);
		btnCreate = (Button) findViewById(R.id.btn_create);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.create_cover_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A null draft ends the activity before listeners or the wake lock are set up.
		draft = readDraft(); 
		if(draft == null){
			showToast("草稿已损坏");
			finish();
			return;
		}
		list = draft.list;
		btnSwitch.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
		
		/** 耗时操作，放在子线程 **/
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Missing dimensions are measured from the file and stored on the Picto before
				// getCover runs.
				Picto picto = list.get(currentIndex);
				if(picto.width == 0 || picto.height == 0){
					picto.width = (int) FileUtil.getImageWidth(picto.path);
					picto.height = (int) FileUtil.getImageHeight(picto.path);
				}
				bmp = getCover(picto);
				
				mainThread.post(new Runnable() { 
					@Override
					public void run() {
						cover.setImageBitmap(bmp);
					}
				});

			}
		}).start();
		
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_switch: {
			// With three items the index runs 0, 1, 2, 0; unlike initData, this decodes the cover
			// on the UI thread.
			if(currentIndex < list.size() - 1){
				currentIndex ++;
			}else{
				currentIndex = 0;
			}
			Picto picto = list.get(currentIndex);
			if(picto.width == 0 || picto.height == 0){
				picto.width = (int) FileUtil.getImageWidth(picto.path);
				picto.height = (int) FileUtil.getImageHeight(picto.path);
			}
			bmp = getCover(picto);
			cover.setImageBitmap(bmp);
			break;
		}
		case R.id.btn_create: { 
			String videoTitle = editTitle.getText().toString();
			// Whitespace-only titles are rejected first; xLen then caps the weighted length at 20,
			// which is ten Chinese characters.
			if(TextUtils.getTrimmedLength(videoTitle) == 0){ //视频标题为空时提示
				showToast("视频标题长度应该1到10个汉字之间");
			}else if(xLen(videoTitle) > 20 || xLen(videoTitle) == 0){ //超过10个汉字时提示
				showToast("视频标题长度应该1到10个汉字之间");
			}else{
				draft.videoTitle = videoTitle;
				handler.sendEmptyMessage(0);
			}
			break;
		}
		default:
			break;
		}
	}
	
	// 标题长度：字母数字和常见符号算1，其他字符（如汉字）算2
	private int xLen(String s){
		int len = s.length();
		int fuhao = s.replaceAll("[ 0-9a-zA-Z\\.,\\<\\>\\[\\]\\-\\+\\=\\_\\{\\}\\:\\;\\'\\\"]", "").length();
		return len+fuhao;
	}
	
	/**
	 * Runs on the worker thread from message 0. Builds a VideoTemplateProject with one MediaItem
	 * per draft item, in draft order, and writes it as JSON to JSPATH. Then it unzips the draft's
	 * template into PREVIEWDIR, where templateURL expects tpl.tml. A blank title falls back to a
	 * default text, and unzip errors are printed and not rethrown.
	 */
	private void setupFiles() {	
		VideoTemplateProject project = new VideoTemplateProject(); 
		if(draft.videoTitle != null && draft.videoTitle.length() != 0){
			project.videoTitle = draft.videoTitle;
		}else{
			project.videoTitle = "视频标题";
		}
		project.templateURL = StorageUtil.PREVIEWDIR + "tpl.tml";
		project.version = 1;
		MediaItem[] items = new MediaItem[draft.list.size()];
		for (int i = 0; i < draft.list.size(); i++) {
			items[i] = setupItem(i);
		}
		project.medias = items;
		project.musicURL = draft.musicPath;
		System.out.println("music:" + project.musicURL);
		String jsonStr = GsonUtil.getJson(project);
		FileUtil.writeJson(jsonStr, StorageUtil.JSPATH);  //在preview文件夹下生成video.json
		try {
			ZipUtils.upZipFile(new File(draft.templateUrl), StorageUtil.PREVIEWDIR);  //模板文件解压到preview文件下
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Geometry, filename and timing are filled only when the path is set and the file exists;
	 * otherwise the item carries just its type, volume and any caption text.
	 */
	private MediaItem setupItem(int index) {
		Picto picto = draft.list.get(index);
		MediaItem item = new MediaItem();
		if (picto.type == 0) {
			// Picto type 0 is written as an image and type 2 (a caption) as text; every other type
			// value is treated as video, though only type 1 gets start, duration and video
			// dimensions below.
			item.type = "image";
		} else if (picto.type == 2) {
			item.type = "text";
			item.text = new String[] { picto.title, picto.subTitle };
		} else {
			item.type = "video";
		}
		item.volume = picto.volume;
		float width = 0;
		float height = 0;
		if (picto.path != null) {
			File file = new File(picto.path);
			if (file.exists()) {
				if (picto.type == 1) {
					item.start = (int) picto.videoStart;

					if (picto.duration == 0) {
						// Duration is probed only when unset, then kept on the Picto.
						VideoInfo info = new VideoInfo(new File(picto.path));
						picto.duration = info.duration();
					}
					// Example: duration 25000 with videoStart 3 gives (25000 - 3000) / 1000 = 22,
					// capped to 10; duration 8000 with start 2 gives 6.
					item.duration = (int) ((picto.duration - picto.videoStart * 1000) / 1000 > 10 ? 10 : (picto.duration - picto.videoStart * 1000) / 1000);
					// the window chosen in VideoEditActivity, when there is one
					if (picto.videoDuration != 0) {
						item.duration = Math.round(picto.videoDuration);
					}
					 
					try {
						// If probing the size fails, width and height stay 0.
						VideoInfo info = new VideoInfo(new File(picto.path));
						width = info.width();
						height = info.height();
					} catch (Exception e) {
						System.out.println("fail to get size");
						e.printStackTrace();
					}
					System.out.println(width + " " + height);

				} else {
					// Items that are not type 1 are measured as images and carry their rotation.
					width = FileUtil.getImageWidth(picto.path);
					height = FileUtil.getImageHeight(picto.path);
					item.rotate = picto.orientation;
				}
						
				// An edit rectangle whose four absolute values sum below 1 counts as unset, and a
				// centred square crop (rate 1) is used instead.
				if((Math.abs(picto.eLeft)+Math.abs(picto.eTop)+Math.abs(picto.eHeight)+Math.abs(picto.eWidth)) < 1){
					float rate = 1f;
					float picRate = width/height;
				
					// Example: 1920×1080 gives picRate about 1.78, so x = 420, y = 0, w = h =
					// 1080; 1080×1920 goes to the else branch with x = 0, y = 420, w = h = 1080.
					if(rate <= picRate){ //图片的宽比要求的大，会被裁剪
						item.x = (width - height)/2;
						item.y = 0;
						item.w = height * rate;
						item.h = height;
					}else{
						item.x = 0;
						item.y = (height - width)/2;
						item.w = width;
						item.h = item.w / rate;
					}
				}else{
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
	protected void onStop() {
		// Stops a render still running when the screen leaves view.
		if(controller != null){
			controller.stop();
		}
		// the lock kept through the exit to the studio goes once the screen is hidden
		if(mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
		}
		super.onStop();
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Progress is forced to 100 before the dialog closes.
				if (dialog != null) {
					dialog.setProgress(100);
					dialog.dismiss();
				}
				
				// Then, in order: save the draft, append the new LocalVideo to the stored list,
				// register with MediaStore, delete the draft, and open MainActivity.
				MeVideo.statisticsPhoneInfoWithTemplate(draft.templateName, Build.MODEL, Build.VERSION.RELEASE, SystemInfoUtil.getVersion(CreateCoverActivity.this));
				
				saveDrafts(draft, System.currentTimeMillis()+"");
				LocalVideos localVideos = readLocalVideos();
				// A missing store or list is created empty so the first video can be appended.
				if(localVideos == null){
					localVideos = new LocalVideos();
				}
				// Written from bmp, the cover shown when create was pressed.
				String coverName = FileUtil.saveCover(bmp);
				LocalVideo video = new LocalVideo();
				video.videoName = draft.videoTitle;
				video.musicName = draft.musicName;
				video.templateName = draft.templateName;
				video.videoPath = videoPath;
				video.videoCoverPath = StorageUtil.COVERDIR + coverName;
				if(localVideos.localVideos == null){
					localVideos.localVideos = new ArrayList<LocalVideo>();
				}
				localVideos.localVideos.add(video);
				saveLocalVideos(localVideos);
				registerVideo();
				deleteDraft();
				
				Intent intent = new Intent(CreateCoverActivity.this, MainActivity.class);
				intent.putExtra("shouldSwitch", true);
				// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops the
				// activities above it, passing shouldSwitch in the intent.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				showLongToast("视频已保存到存储目录的MeVideo文件夹下");
				// Cleared before leaving so onPause does not release the wake lock on this exit;
				// onStop does.
				shouldRelease = false;
				startActivity(intent);
				break;
				
			default:
				break;
			}
		};
	};
	
	/**
	 * Adds the rendered file to the external MediaStore video table. SIZE is read from the file at
	 * this moment, and any insert failure is printed and ignored.
	 */
	private void registerVideo(){
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Video.Media.TITLE, draft.videoTitle);
		values.put(MediaStore.Video.Media.DISPLAY_NAME, draft.videoTitle + ".mp4");
		values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DATA, videoPath);
		Uri videoTable = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		values.put(MediaStore.Video.Media.SIZE, new File(videoPath).length());
		try {
			getContentResolver().insert(videoTable, values);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onPause() {
		if(mWakeLock != null && shouldRelease){
			mWakeLock.release();
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Acquired on every resume, paired with the release in onPause or onStop.
		if(mWakeLock != null){
			mWakeLock.acquire();	
		}
		super.onResume();
	}
		
}

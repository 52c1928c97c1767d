/*
 * Keeps two lists: the queue read back from DaoImpl, which showQueue redraws after every change,
 * and the local videos from readLocalVideos. A task runs through start, which asks MeVideo whether
 * the file's MD5 is already uploaded and otherwise fetches a storage token, and then through send.
 * send PUTs the video and its cover on a background thread and posts back to the main thread to
 * register the video with MeVideo.uploadVideo. Each failing step goes through fail, and a finished
 * task is deleted from the queue.
 */
package cc.pelvavio.lovemaker.upload;

import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cc.pelvavio.ccplus.PUtil;
import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.LocalVideo;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.bean.TaskInfo;
import cc.pelvavio.lovemaker.database.DaoImpl;
import cc.pelvavio.lovemaker.login.LoginActivity;
import cc.pelvavio.lovemaker.net.bean.TokenAndBucketName;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.net.service.Token;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.MD5;
import cc.pelvavio.lovemaker.utils.SystemInfoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The upload queue kept by DaoImpl, and the videos made on this device: a tap on a video queues
 * and uploads it, a tap on a failed task tries it again. A video the server already has is not
 * sent again. The files go to the cloud storage the token is for (the setting upload.server
 * points it elsewhere), then the video is registered with the server.
 */
public class UploadActivity extends BaseActivity {

	private static final String STORAGE = "http://v0.api.upyun.com";
	/**
	 * showQueue indexes this array with task.status, so a status outside 0 to 2 throws.
	 */
	private static final String[] STATES = { "已暂停", "上传中", "上传失败" };
	/**
	 * Created on the main thread, so runnables posted from the upload thread run there, where dao
	 * and the views are used.
	 */
	private final Handler mainThread = new Handler();
	private DaoImpl dao;
	private ListView queueView;
	private ListView localView;
	private ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
	private ArrayList<LocalVideo> videos = new ArrayList<LocalVideo>();

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_upload);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		queueView = (ListView) findViewById(R.id.listview);
		localView = (ListView) findViewById(R.id.lv_local);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.upload_title);
		dao = new DaoImpl(this);
		LocalVideos local = readLocalVideos();
		if (local != null && local.localVideos != null) {
			videos = local.localVideos;
		}
		ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (LocalVideo video : videos) {
			names.add(video.videoName);
		}
		localView.setAdapter(names);
		localView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				enqueue(videos.get(position));
			}
		});
		queueView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TaskInfo task = tasks.get(position);
				// A running task is ignored, so a tap can't start it twice. A paused or failed
				// task is marked RUNNING and saved before it restarts.
				if (task.status != TaskInfo.RUNNING && checkLogin()) {
					task.status = TaskInfo.RUNNING;
					dao.update(task);
					showQueue();
					start(task);
				}
			}
		});
		showQueue();
	}

	private void showQueue() {
		// Re-reads every task, so the list shows the saved status and progress. tasks is replaced,
		// and the click listener indexes this new list.
		tasks = dao.queryAll();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (TaskInfo task : tasks) {
			adapter.add(task.taskName + "  " + STATES[task.status] + " " + task.progress + "%");
		}
		queueView.setAdapter(adapter);
	}

	private boolean checkLogin() {
		// Opens the login screen when signed out. The state is read again afterwards, so the
		// result is false unless a login has already happened.
		if (!isLogin()) {
			showToast("请先登录");
			startActivity(LoginActivity.class);
		}
		return isLogin();
	}

	private void enqueue(LocalVideo video) {
		if (!checkLogin()) {
			return;
		}
		File file = new File(video.videoPath);
		TaskInfo task = new TaskInfo();
		// The current time in milliseconds becomes the task id, which delete uses later.
		task.id = System.currentTimeMillis();
		task.taskName = video.videoName;
		task.filePath = video.videoPath;
		task.extra = video.videoCoverPath;
		task.fileSize = file.length();
		task.musicName = video.musicName;
		task.templateName = video.templateName;
		task.status = TaskInfo.RUNNING;
		try {
			// The MD5 of the file's content is the key: the server check looks it up, and the
			// stored files are named key.mp4 and key.png.
			task.key = MD5.getMD5(file);
		} catch (IOException e) {
			showToast("视频文件无法读取");
			return;
		}
		dao.insert(task);
		showQueue();
		start(task);
	}

	private void start(final TaskInfo task) {
		final String uid = Preference.pref.getUid();
		// The uid is read once and reused for the upload, so the task stays with the user who
		// started it.
		MeVideo.checkVideoIsUpload(uid, task.key, 1).onResult(new MeVideo.OnCheckVideoIsUploadHandler() {
			@Override
			public void onCheckVideoIsUpload(int errno, String message, Video result) {
				if (errno != 0) {
					fail(task, message);
				} else if (result != null) {
					dao.delete(task.id);
					showQueue();
					showToast("该视频已上传");
				} else {
					Token.getTokenAndBucketName().onResult(new Token.OnGetTokenAndBucketNameHandler() {
						@Override
						public void onGetTokenAndBucketName(int code, String msg, TokenAndBucketName token) {
							if (code != 0) {
								fail(task, msg);
							} else {
								send(task, uid, token);
							}
						}
					});
				}
			}
		});
	}

	/** Puts the video and its cover into the storage, then registers the video. */
	private void send(final TaskInfo task, final String uid, final TokenAndBucketName token) {
		// The PUTs block, so they run off the main thread; dao and MeVideo calls are posted back
		// through mainThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String videoUrl = put(new File(task.filePath), token, task.key + ".mp4");
					// The cover is sent only when its path is set and the file exists; otherwise
					// the video is registered with an empty cover URL.
					final String coverUrl = task.extra != null && new File(task.extra).exists()
							? put(new File(task.extra), token, task.key + ".png") : "";
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							// Progress goes straight to 100 once both files are stored; no partial
							// progress is recorded.
							task.progress = 100;
							dao.update(task);
							MeVideo.uploadVideo(uid, task.taskName, coverUrl, videoUrl, task.privacy,
									task.musicName, task.templateName, Build.MODEL, Build.VERSION.RELEASE,
									SystemInfoUtil.getVersion(UploadActivity.this), task.key, 1)
									.onResult(new MeVideo.OnUploadVideoHandler() {
										@Override
										public void onUploadVideo(int errno, String message, Integer result) {
											if (errno != 0) {
												fail(task, message);
												return;
											}
											// The task is removed only after the server has
											// registered the video.
											dao.delete(task.id);
											showQueue();
											showToast("上传成功");
										}
									});
						}
					});
				} catch (final IOException e) {
					// Any I/O failure, including a reply other than 200 from put, marks the task
					// failed on the main thread.
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							fail(task, "上传失败");
						}
					});
				}
			}
		}).start();
	}

	private void fail(TaskInfo task, String message) {
		// FAILED is saved to the database, so the task shows as failed on a later visit and a tap
		// retries it.
		task.status = TaskInfo.FAILED;
		dao.update(task);
		showQueue();
		showToast(message);
	}

	/** The file's address in the storage once it is there. */
	private static String put(File file, TokenAndBucketName token, String key) throws IOException {
		// The upload.server system property, when set, replaces the default host; the path is the
		// bucket, then the key.
		String url = System.getProperty("upload.server", STORAGE) + "/" + token.bucketName + "/" + key;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		// The body is streamed with a fixed length instead of being buffered, so the bytes copied
		// must equal the file's length.
		conn.setFixedLengthStreamingMode(file.length());
		conn.setRequestProperty("Authorization", token.token);
		InputStream in = new FileInputStream(file);
		OutputStream out = conn.getOutputStream();
		try {
			PUtil.copyStream(in, out);
		} finally {
			in.close();
			out.close();
		}
		// Only 200 counts as stored; any other code throws and fails the task.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
		}
		return url;
	}
}

package cc.pelvavio.lovemaker.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cc.pelvavio.ccplus.PUtil;
import cc.pelvavio.lovemaker.net.bean.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads files over HTTP on its own threads. Each download has an id; its progress can be
 * asked for, it can be cancelled, and when it is complete the app is told by the
 * DOWNLOAD_COMPLETE broadcast with that id, as the system download manager would.
 */
public class DownloadUtil {

	public static final DownloadUtil down = new DownloadUtil();

	/** the templates being downloaded, with the ids of their three downloads */
	public static final Map<Template, DownloadBean> templateMap = new HashMap<Template, DownloadBean>();

	public static class DownloadBean {
		/** ids of the cover, music and template zip downloads */
		public long mcid, mid, tid;
		/** how many of the three are complete */
		public int flag;
	}

	private Context context;
	private final AtomicLong nextId = new AtomicLong(1);
	private final Map<Long, Integer> progress = new ConcurrentHashMap<Long, Integer>();
	private final ExecutorService executor = Executors.newFixedThreadPool(3);

	private DownloadUtil() { }

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public void downloadVideo(String url, String name) {
		StorageUtil.checkVideoPath();
		download(url, StorageUtil.VIDEODIR + name + ".mp4");
	}

	/**
	 * The zip goes to DATATEMPDIR with the MD5 of its URL as name.
	 */
	public long downloadStaticTemplate(String url, String name) {
		return download(url, StorageUtil.DATATEMPDIR + MD5.getMD5(url) + ".zip");
	}

	/**
	 * 0 to 100; 100 only once the file is complete.
	 */
	public int getStaticTemplateDownloadProgress(long id) {
		Integer p = progress.get(id);
		return p == null ? 0 : p;
	}

	/**
	 * Downloads a template's cover, music and zip into DATATEMPDIR, where the receiver picks
	 * each up by its id.
	 */
	public void downloadTemplate(Template t) {
		DownloadBean bean = new DownloadBean();
		bean.mcid = download(t.nt_music_cover, StorageUtil.DATATEMPDIR + "music_" + t.nt_id + ".png");
		bean.mid = download(t.nt_music_url, StorageUtil.DATATEMPDIR + t.nt_id + ".mp3");
		bean.tid = download(t.nt_url, StorageUtil.DATATEMPDIR + t.nt_id + ".zip");
		synchronized (templateMap) {
			templateMap.put(t, bean);
		}
	}

	public void cancelDownload(long id) {
		progress.remove(id);
	}

	public void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private long download(final String url, final String path) {
		final long id = nextId.getAndIncrement();
		progress.put(id, 0);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				File part = new File(path + ".part");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
					}
					long total = conn.getContentLength();
					part.getParentFile().mkdirs();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[8192];
						long done = 0;
						int n;
						while ((n = in.read(buffer)) != -1) {
							if (!progress.containsKey(id)) {
								return;
							}
							out.write(buffer, 0, n);
							done += n;
							if (total > 0) {
								progress.put(id, (int) Math.min(99, done * 100 / total));
							}
						}
					} finally {
						in.close();
						out.close();
					}
					File file = new File(path);
					file.delete();
					if (progress.containsKey(id) && part.renameTo(file)) {
						progress.put(id, 100);
						Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
						intent.setPackage(context.getPackageName());
						intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
						context.sendBroadcast(intent);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					PUtil.removeRecursive(part);
				}
			}
		});
		return id;
	}
}

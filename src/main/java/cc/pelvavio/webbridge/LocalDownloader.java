package cc.pelvavio.webbridge;

import cc.pelvavio.ccplus.PUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the web app's cached files up to date from its server. A file is replaced only by a
 * complete download with status 200, through a temporary file, since the server may be reading it.
 */
public class LocalDownloader {

	public static void downloadUrlTo(String url, File dest) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			dest.getParentFile().mkdirs();
			File part = new File(dest.getPath() + ".part");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				PUtil.copyStream(in, out);
			} finally {
				in.close();
				out.close();
			}
			if (!part.renameTo(dest)) {
				part.delete();
				throw new IOException("can't replace " + dest);
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The same in the background; a failure leaves the old file.
	 */
	public static void download(final String url, final String destPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					downloadUrlTo(url, new File(destPath));
				} catch (IOException e) {
					System.out.println("download failed: " + e);
				}
			}
		}).start();
	}
}

/*
 * Reads a video file's width, height and duration through native calls, once per object and only
 * when first asked, and builds thumbnails on demand. The first getter triggers loadInfo, which
 * holds a lock shared by all instances while native code opens the file. It copies the three
 * values into fields and releases the native state, so only one load runs at a time across the
 * class.
 */
package cc.pelvavio.ccplus;

import android.graphics.Bitmap;

import java.io.File;

public class VideoInfo {
	static {
		System.loadLibrary("ccplus");
	}

	private static final Object sync = new Object();
	private boolean loaded = false;

	private int width;
	private int height;
	private int duration;
	private String path = null;
	
	public VideoInfo(File input) {
		this.path = input.getAbsolutePath();
	}

	public int width() {
		loadInfo();
		return width;
	}

	public int height() {
		loadInfo();
		return height;
	}

	public int duration() {
		loadInfo();
		return duration;
	}

	public Bitmap thumb(int xresolution, int yresolution) {
		try {
			if (path != null) {
				// Expects xresolution*yresolution ARGB pixels. Any failure, including a null
				// array, is printed and null is returned.
				int[] data = loadThumb(path, xresolution, yresolution);
				return Bitmap.createBitmap(data, xresolution, yresolution, Bitmap.Config.ARGB_8888);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void loadInfo() {
		if (path != null && !loaded) {
			synchronized (sync) {
				// Checked again inside the lock, so a thread that waited does not load the file a
				// second time.
				if (!loaded) {
					loadInfo(path);
					width = getWidth();
					height = getHeight();
					duration = getDuration();
					releaseLoadInfo();
					loaded = true;
				}
			}
		}
	}

	private native void loadInfo(String path);
	private native int getDuration();
	private native int getWidth();
	private native int getHeight();
	private native int[] loadThumb(String path, int xresolution, int yresolution);
	private native void releaseLoadInfo();
}

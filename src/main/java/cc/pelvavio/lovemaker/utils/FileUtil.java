/*
 * Small file helpers for images, JSON text and cover bitmaps. Image sizes are read from the file
 * header only, without decoding the pixels. Text is written as UTF-8 after creating the parent
 * folders, and a bitmap is saved as a PNG cover named by the current time. Failures are caught
 * rather than thrown: the rotation falls back to 0, writeJson only prints the stack trace, and
 * saveCover returns null.
 */
package cc.pelvavio.lovemaker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil {

	/**
	 * The rotation that the image's EXIF data asks for: 0, 90, 180 or 270; 0 when it has none.
	 */
	public static int getBitmapDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static float getImageWidth(String path) {
		return bounds(path).outWidth;
	}

	public static float getImageHeight(String path) {
		return bounds(path).outHeight;
	}

	private static BitmapFactory.Options bounds(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so width and height are filled in, no pixel memory is allocated
		// and decodeFile returns no bitmap.
		options.inJustDecodeBounds = true;
		// When path is null nothing is decoded, and the Options keep their default size.
		if (path != null) {
			BitmapFactory.decodeFile(path, options);
		}
		return options;
	}

	public static void writeJson(String json, String path) {
		try {
			new File(path).getParentFile().mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			try {
				out.write(json);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap as a new PNG in the cover folder and gives its file name, or null when
	 * there is nothing to write.
	 */
	public static String saveCover(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		// The millisecond time keeps names apart unless two covers are saved in the same
		// millisecond, in which case the later one overwrites the earlier.
		String name = "cover_" + System.currentTimeMillis() + ".png";
		try {
			new File(StorageUtil.COVERDIR).mkdirs();
			FileOutputStream out = new FileOutputStream(StorageUtil.COVERDIR + name);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return name;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

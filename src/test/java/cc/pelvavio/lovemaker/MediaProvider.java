/*
 * Keeps an in-memory media store for tests. register() installs this class under
 * MediaStore.AUTHORITY, and photo() writes a real PNG to the camera folder and inserts its row
 * through the app's content resolver. Queries then hand back every row of the matching table. Rows
 * only accumulate, since delete and update change nothing.
 */
package cc.pelvavio.lovemaker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test fixture: the device's media store, which Robolectric leaves empty, as rows in memory
 * (images, video and audio tables), queried and added to as the app does.
 */
public class MediaProvider extends ContentProvider {

	/**
	 * One fixed DATE_ADDED value shared by every photo row; the rows differ only in path and size.
	 */
	private static final long ADDED = 1500000000L;
	private final List<ContentValues> images = new ArrayList<ContentValues>();
	private final List<ContentValues> videos = new ArrayList<ContentValues>();
	private final List<ContentValues> audio = new ArrayList<ContentValues>();

	public static MediaProvider register() {
		return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * A photo of the given size in the camera folder, listed in the media store. All are added in
	 * one second, so the gallery lists them in the order they were made, however slow the machine.
	 */
	public static String photo(int width, int height) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		// createTempFile gives each photo a unique name in the camera folder, and that name seeds
		// the random pixels below, so a photo's contents follow from its name.
		File file = File.createTempFile("IMG_", ".png", dir);
		int[] pixels = new int[width * height];
		Random random = new Random(file.getName().hashCode());
		for (int i = 0; i < pixels.length; i++) {
			// The OR forces the alpha byte to 0xFF, so every pixel is opaque whatever nextInt
			// returns.
			pixels[i] = 0xFF000000 | random.nextInt();
		}
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DATE_ADDED, ADDED);
		values.put(MediaStore.Images.Media.WIDTH, width);
		values.put(MediaStore.Images.Media.HEIGHT, height);
		// The insert goes through the resolver, so it reaches this provider only after register()
		// has installed it for the media authority.
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	private List<ContentValues> table(Uri uri) {
		String path = uri.getPath();
		// Picks the table by URI path: a path containing "/images/" or "/video/" gets its own
		// list, and any other path, audio included, falls to the audio list.
		return path.contains("/images/") ? images : path.contains("/video/") ? videos : audio;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// selection, args and order are ignored: every row of the table comes back in insertion
		// order with only the projected columns, and a column a row lacks reads as null.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : table(uri)) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = table(uri);
		// The id is the row's 1-based position: the first row inserted into an empty table gets
		// _ID 1 and the returned URI ends in /1; the second row gets 2.
		values.put(MediaStore.MediaColumns._ID, (long) rows.size() + 1);
		rows.add(values);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

package cc.pelvavio.lovemaker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test fixture: the device's media store, which Robolectric leaves empty, as rows in memory
 * (images, video and audio tables), queried and added to as the app does.
 */
public class MediaProvider extends ContentProvider {

	private final List<ContentValues> images = new ArrayList<ContentValues>();
	private final List<ContentValues> videos = new ArrayList<ContentValues>();
	private final List<ContentValues> audio = new ArrayList<ContentValues>();

	public static MediaProvider register() {
		return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private List<ContentValues> table(Uri uri) {
		String path = uri.getPath();
		return path.contains("/images/") ? images : path.contains("/video/") ? videos : audio;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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

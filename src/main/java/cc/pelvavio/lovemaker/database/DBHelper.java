/*
 * Creates the upload table the first time the database opens, and on an upgrade drops it and
 * creates it again, so a version change loses every queued task.
 */
package cc.pelvavio.lovemaker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds the upload task table that DaoImpl reads and writes.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String NAME = "lovemaker.db";
	private static final int VERSION = 1;

	public DBHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The key column is quoted because KEY is an SQLite keyword.
		db.execSQL("CREATE TABLE upload (id INTEGER PRIMARY KEY, taskId INTEGER, progress INTEGER,"
				+ " status INTEGER, taskName TEXT, filePath TEXT, extra TEXT, \"key\" TEXT,"
				+ " privacy INTEGER, templateId INTEGER, fileSize INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS upload");
		onCreate(db);
	}
}

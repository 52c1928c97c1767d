/*
 * Keeps upload task records in the "upload" table of the SQLite database that DBHelper opens,
 * mapping eleven TaskInfo fields to columns of the same names. Each data method gets a database
 * from the helper, runs one insert, update, delete or select, and closes the database before it
 * returns, so no connection is held between calls. Rows are addressed by id. The three readers
 * copy every column back into a new TaskInfo the same way.
 */
package cc.pelvavio.lovemaker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cc.pelvavio.lovemaker.bean.TaskInfo;

import java.util.ArrayList;

public class DaoImpl {
	/**
	 * Helper that creates and opens the database; each data method asks it for a database and
	 * closes that database afterwards.
	 */
	private DBHelper db;

	public DaoImpl(Context context) {
		db = new DBHelper(context);
	}

	/**
	 * Writes every TaskInfo field, id included, to the same-named column of a new row; these
	 * column names must match the ones read back in query, queryAll and queryActive.
	 */
	public void insert(TaskInfo taskInfo) {
		SQLiteDatabase dataBase = db.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", taskInfo.id);
		cv.put("taskId", taskInfo.taskId);
		cv.put("progress", taskInfo.progress);
		cv.put("status", taskInfo.status);
		cv.put("taskName", taskInfo.taskName);
		cv.put("filePath", taskInfo.filePath);
		cv.put("extra", taskInfo.extra);
		cv.put("key", taskInfo.key);
		cv.put("privacy", taskInfo.privacy);
		cv.put("templateId", taskInfo.templateId);
		cv.put("fileSize", taskInfo.fileSize);
		// The nullColumnHack argument is null; all eleven values are always put, so the row is
		// never empty.
		dataBase.insert("upload", null, cv);
		dataBase.close();
	}

	/**
	 * Rewrites all columns of the row with this id, including id itself with the same value; if no
	 * row has that id, nothing changes.
	 */
	public void update(TaskInfo taskInfo) {
		SQLiteDatabase dataBase = db.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", taskInfo.id);
		cv.put("taskId", taskInfo.taskId);
		cv.put("progress", taskInfo.progress);
		cv.put("status", taskInfo.status);
		cv.put("taskName", taskInfo.taskName);
		cv.put("filePath", taskInfo.filePath);
		cv.put("extra", taskInfo.extra);
		cv.put("key", taskInfo.key);
		cv.put("privacy", taskInfo.privacy);
		cv.put("templateId", taskInfo.templateId);
		cv.put("fileSize", taskInfo.fileSize);
		// The id is a long, so concatenating it yields a numeric literal in the where clause.
		dataBase.update("upload", cv, "id=" + taskInfo.id, null);
		dataBase.close();
	}

	/**
	 * Removes the row with this id; deleting an absent id changes nothing.
	 */
	public void delete(long id) {
		SQLiteDatabase dataBase = db.getWritableDatabase();
		dataBase.delete("upload", "id=" + id, null);
		dataBase.close();
	}

	/**
	 * True when at least one row has this id; it runs the same select as query but only counts the
	 * rows.
	 */
	public boolean isExist(long id) {
		boolean result;
		SQLiteDatabase dataBase = db.getWritableDatabase();
		Cursor cursor = dataBase.rawQuery("select * from upload where id=?",
				new String[] { id + "" });
		// Both branches close the cursor and the database before returning.
		if (cursor.getCount() == 0) {
			cursor.close();
			dataBase.close();
			result = false;
		} else {
			cursor.close();
			dataBase.close();
			result = true;
		}
		return result;
	}

	/**
	 * Returns the row with this id as a new TaskInfo, or null when there is no such row.
	 */
	public TaskInfo query(long id) {
		TaskInfo taskInfo;
		SQLiteDatabase dataBase = db.getReadableDatabase();
		Cursor cursor = dataBase.rawQuery("select * from upload where id=?",
				new String[] { id + "" });
		if (cursor.getCount() != 0) {
			// Moves to the first row; when several rows share the id, only that one is read.
			cursor.moveToNext();
			taskInfo = new TaskInfo();
			taskInfo.id = cursor.getLong(cursor.getColumnIndex("id"));
			taskInfo.taskId = cursor.getInt(cursor.getColumnIndex("taskId"));
			taskInfo.progress = cursor.getInt(cursor.getColumnIndex("progress"));
			taskInfo.status = cursor.getInt(cursor.getColumnIndex("status"));
			taskInfo.taskName = cursor.getString(cursor
					.getColumnIndex("taskName"));
			taskInfo.filePath = cursor.getString(cursor
					.getColumnIndex("filePath"));
			taskInfo.extra = cursor.getString(cursor.getColumnIndex("extra"));
			taskInfo.key = cursor.getString(cursor.getColumnIndex("key"));
			taskInfo.privacy = cursor.getInt(cursor.getColumnIndex("privacy"));
			taskInfo.templateId = cursor.getLong(cursor
					.getColumnIndex("templateId"));
			taskInfo.fileSize = cursor.getLong(cursor
					.getColumnIndex("fileSize"));
			cursor.close();
			dataBase.close();
		} else {
			cursor.close();
			dataBase.close();
			taskInfo = null;
		}
		return taskInfo;
	}

	/**
	 * Reads every row into a new list, which is empty when the table is empty; the column-to-field
	 * copy is the same as in query and queryActive.
	 */
	public ArrayList<TaskInfo> queryAll() {
		SQLiteDatabase dataBase = db.getReadableDatabase();
		Cursor cursor = dataBase.rawQuery("select * from upload", null);
		ArrayList<TaskInfo> taskInfos = new ArrayList<TaskInfo>();
		// The cursor starts before the first row, so the first call lands on row one and the loop
		// ends after the last row.
		while (cursor.moveToNext()) {
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.id = cursor.getLong(cursor.getColumnIndex("id"));
			taskInfo.taskId = cursor.getInt(cursor.getColumnIndex("taskId"));
			taskInfo.progress = cursor.getInt(cursor.getColumnIndex("progress"));
			taskInfo.status = cursor.getInt(cursor.getColumnIndex("status"));
			taskInfo.taskName = cursor.getString(cursor
					.getColumnIndex("taskName"));
			taskInfo.filePath = cursor.getString(cursor
					.getColumnIndex("filePath"));
			taskInfo.extra = cursor.getString(cursor.getColumnIndex("extra"));
			taskInfo.key = cursor.getString(cursor.getColumnIndex("key"));
			taskInfo.privacy = cursor.getInt(cursor.getColumnIndex("privacy"));
			taskInfo.templateId = cursor.getLong(cursor
					.getColumnIndex("templateId"));
			taskInfo.fileSize = cursor.getLong(cursor
					.getColumnIndex("fileSize"));
			taskInfos.add(taskInfo);
		}
		cursor.close();
		dataBase.close();
		return taskInfos;
	}

	/**
	 * Returns only tasks whose status is RUNNING, in table order, or an empty list when none match.
	 */
	public ArrayList<TaskInfo> queryActive() {
		SQLiteDatabase dataBase = db.getReadableDatabase();
		// RUNNING is bound as a string argument for the status comparison; the rows are copied the
		// same way as in queryAll.
		Cursor cursor = dataBase.rawQuery("select * from upload where status=?",
				new String[] { TaskInfo.RUNNING + "" });
		ArrayList<TaskInfo> taskInfos = new ArrayList<TaskInfo>();
		while (cursor.moveToNext()) {
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.id = cursor.getLong(cursor.getColumnIndex("id"));
			taskInfo.taskId = cursor.getInt(cursor.getColumnIndex("taskId"));
			taskInfo.progress = cursor.getInt(cursor.getColumnIndex("progress"));
			taskInfo.status = cursor.getInt(cursor.getColumnIndex("status"));
			taskInfo.taskName = cursor.getString(cursor
					.getColumnIndex("taskName"));
			taskInfo.filePath = cursor.getString(cursor
					.getColumnIndex("filePath"));
			taskInfo.extra = cursor.getString(cursor.getColumnIndex("extra"));
			taskInfo.key = cursor.getString(cursor.getColumnIndex("key"));
			taskInfo.privacy = cursor.getInt(cursor.getColumnIndex("privacy"));
			taskInfo.templateId = cursor.getLong(cursor
					.getColumnIndex("templateId"));
			taskInfo.fileSize = cursor.getLong(cursor
					.getColumnIndex("fileSize"));
			taskInfos.add(taskInfo);
		}
		cursor.close();
		dataBase.close();
		return taskInfos;
	}

	/**
	 * Closes the helper's database; each data method already closes its own after every call.
	 */
	public void close() {
		db.close();
	}

}

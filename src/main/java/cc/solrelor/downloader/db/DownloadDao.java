package cc.solrelor.downloader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Keeps the status of each downloaded url: 1 running, 2 done, 3 paused or failed. */
public class DownloadDao {

	private final SQLiteOpenHelper mHelper;

	public DownloadDao(Context context) {
		mHelper = new SQLiteOpenHelper(context, "downloader.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE download (url TEXT PRIMARY KEY, status INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** The status a dialog starts from: 0 for an unknown url, 5 (check the file) once done, else 3 (continue). */
	public int initStatusByUrl(String url) {
		Cursor cursor = mHelper.getReadableDatabase().rawQuery(
				"SELECT status FROM download WHERE url = ?", new String[] { url });
		try {
			if (!cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(0) == 2 ? 5 : 3;
		} finally {
			cursor.close();
		}
	}

	public void updateStatus(String url, int status) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("status", status);
		mHelper.getWritableDatabase().replace("download", null, values);
	}
}

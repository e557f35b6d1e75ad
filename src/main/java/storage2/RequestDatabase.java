/*
 * Owns the on-device "requests" SQLite database. onCreate makes the table and an index on (id,
 * priority). getDatabase hands out one shared writable connection, reopening it when it is closed,
 * with a 100 MB size cap and WAL journaling.
 */
package storage2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of queued requests on the device.
 */
public class RequestDatabase extends SQLiteOpenHelper {
	public SQLiteDatabase database;
	
	public RequestDatabase(Context context) {
		super(context, "requests", null, 1);
		getDatabase().compileStatement("UPDATE requests SET payload=payload||? WHERE type=? AND length(payload) < ?").close();
        getDatabase().close();
	}
	
	/**
	 * Being synchronized keeps two threads from opening separate connections at once.
	 */
	public final synchronized SQLiteDatabase getDatabase() {
		if(database==null || !database.isOpen()) {
			database = getWritableDatabase();
			database.setMaximumSize(100*1024*1024);
			try (Cursor pragma = database.rawQuery("PRAGMA journal_mode = WAL", null)) {
				pragma.moveToFirst();
			}
		}
		return database;
	}

	@Override
	public synchronized void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
	}

	@Override
    public synchronized void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE requests (id INTEGER PRIMARY KEY AUTOINCREMENT, priority INTEGER, type TEXT, payload TEXT);");
		database.execSQL("CREATE INDEX idx1 ON requests(id, priority);");
	}
}

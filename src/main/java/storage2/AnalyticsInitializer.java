/*
 * Compacts the "requests" table by merging small queued payloads of one type into larger rows.
 * flushRequests starts a thread that locks the shared RequestDatabase and opens a single
 * transaction. It then keeps reading up to MAX_TO_FLUSH rows under 32 KB, deleting each one and
 * appending its payload plus CRLF to a buffer, which is written back as a new row with the
 * priority of the last row read. The loop ends once a pass finds fewer than two small rows; the
 * transaction is then committed and the database closed.
 */
package storage2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AnalyticsInitializer {
	public final RequestDatabase dbHelper;


	/**
	 * When size reaches this, the pass stops after writing its buffer, and a fresh query starts
	 * the next pass.
	 */
	private static final int TARGET_IN_BYTES = 768*1024;
	private static final int MAX_TO_FLUSH = 512;

	public AnalyticsInitializer(Context context, RequestDatabase dbHelper) {
		// The caller's helper, so flushes serialize with its own use; without one, a new helper.
		this.dbHelper = dbHelper != null ? dbHelper : new RequestDatabase(context);
	}

	/**
	 * Merges small queued requests of the given type into larger payloads on a background thread.
	 */
	public void flushRequests(final String type){


		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(dbHelper) {
					SQLiteDatabase database = dbHelper.getDatabase();
					try {
						database.beginTransaction();
						while(true) {
							// Rows come oldest id first. Merged rows get new, higher ids and are
							// merged again in later passes while still under 32 KB.
							try(Cursor requestsToProcess = database.query("requests", new String[] {"id, priority, payload"}, "length(payload) < " + 32*1024 + " AND type=?", new String[] {type}, null, null, "id ASC LIMIT " + MAX_TO_FLUSH)) {
								int count = requestsToProcess.getCount();
								// A lone small row has nothing to merge with, so zero or one row
								// ends the outer loop.
								if(count>=2) {
									StringBuilder buffer = new StringBuilder();
									boolean more = requestsToProcess.moveToNext();
									int size = 0;
									while(more) {
										int id = requestsToProcess.getInt(0);
										int priority = requestsToProcess.getInt(1);
										// The delete runs inside the transaction, so an exception
										// before setTransactionSuccessful rolls back both the
										// deletes and the inserts.
										int removed = database.delete("requests", "id="+id, new String[]{});
										if(removed==1) {
											Log.i("RequestDatabaseHelper", "Removed id: " + id);
										} else {
											Log.e("RequestDatabaseHelper", "Couldn't remove id " + id);
										}
										buffer.append(requestsToProcess.getString(2));
										buffer.append("\r\n");
										more = requestsToProcess.moveToNext();
										size += buffer.length();

										// 32 KB max per merged payload
										if(buffer.length()>32*1024 || !more) {
											// Writing when the cursor runs out makes sure every
											// row deleted in a pass is written back before the
											// pass ends.
											ContentValues values = new ContentValues();
											values.put("priority", priority);
											values.put("type", type);
											values.put("payload", buffer.toString());
											long insertedId = database.insert("requests", null, values);
											Log.i("RequestDatabaseHelper", "Inserted id: " + insertedId);
											buffer = new StringBuilder();
											if(size >= TARGET_IN_BYTES) {
												break;
											}
										}
									}
								} else {
									break;
								}
							}
						}
						database.setTransactionSuccessful();
					} finally {
						try {
							database.endTransaction();
						} finally {
							// The inner finally closes the connection even if endTransaction
							// throws; getDatabase reopens it on the next call.
							database.close();
						}
					}
				}
			}
		}).start();
	}
}

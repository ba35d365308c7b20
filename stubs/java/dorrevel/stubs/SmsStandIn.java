// Stand-in for the phone's SMS/MMS provider (authorities sms, mms, mms-sms): its sms, threads and canonical_addresses tables in SQLite.
package dorrevel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Register it once for all three authorities: Robolectric.setupContentProvider(SmsStandIn.class, "sms;mms;mms-sms").
 * Like the phone's provider, it puts the caller's projection into its SELECT as given, so a projection may carry
 * its own FROM clause ("* from threads--"), and triggers keep each thread's count, date and snippet in step with
 * its messages; a thread left with no message goes.
 */
public class SmsStandIn extends ContentProvider {

	private static final String STATS = "UPDATE threads SET"
			+ " message_count=(SELECT count(*) FROM sms WHERE thread_id=threads._id),"
			+ " date=coalesce((SELECT max(date) FROM sms WHERE thread_id=threads._id), date),"
			+ " snippet=(SELECT body FROM sms WHERE thread_id=threads._id ORDER BY date DESC LIMIT 1),"
			+ " read=(SELECT count(*)=0 FROM sms WHERE thread_id=threads._id AND read=0)"
			+ " WHERE _id=%1$s.thread_id; DELETE FROM threads WHERE _id=%1$s.thread_id AND message_count=0;";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
						+ " date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT)");
				d.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
						+ " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
						+ " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
				d.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
				d.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER)");
				d.execSQL("CREATE TRIGGER sms_ins AFTER INSERT ON sms BEGIN " + String.format(STATS, "new") + " END");
				d.execSQL("CREATE TRIGGER sms_upd AFTER UPDATE ON sms BEGIN " + String.format(STATS, "old")
						+ String.format(STATS, "new") + " END");
				d.execSQL("CREATE TRIGGER sms_del AFTER DELETE ON sms BEGIN " + String.format(STATS, "old") + " END");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** The thread of these recipients, made with their canonical addresses when there is none yet. */
	private long threadId(List<String> recipients) {
		TreeSet<Long> ids = new TreeSet<Long>();
		for (String a : recipients) {
			Cursor c = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address=?", new String[] { a });
			ContentValues v = new ContentValues();
			v.put("address", a);
			ids.add(c.moveToFirst() ? c.getLong(0) : db.insert("canonical_addresses", null, v));
			c.close();
		}
		String list = ids.toString().replaceAll("[\\[\\],]", "");
		Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", new String[] { list });
		ContentValues v = new ContentValues();
		v.put("recipient_ids", list);
		v.put("date", System.currentTimeMillis());
		long id = c.moveToFirst() ? c.getLong(0) : db.insert("threads", null, v);
		c.close();
		return id;
	}

	/** The table a URI names; narrows the selection for a URI that ends in an id. */
	private String table(Uri uri, String[] where) {
		List<String> seg = uri.getPathSegments();
		if ("mms-sms".equals(uri.getAuthority()))
			return "threads";
		if ("mms".equals(uri.getAuthority()))
			return "pdu";
		if (seg.size() > 0 && seg.get(seg.size() - 1).matches("\\d+")) {
			where[0] = (where[0] == null ? "" : "(" + where[0] + ") AND ") + (seg.get(0).equals("conversations") ? "thread_id" : "_id") + "=?";
			where[1] = seg.get(seg.size() - 1);
		}
		// Here the snippet is the body of any one message of the thread; the phone's provider
		// gives the latest.
		return seg.size() == 1 && seg.get(0).equals("conversations")
				? "(SELECT thread_id, count(*) AS msg_count, body AS snippet FROM sms GROUP BY thread_id)" : "sms";
	}

	private static String[] args(String[] args, String[] where) {
		if (where[1] == null)
			return args;
		String[] r = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
		r[r.length - 1] = where[1];
		return r;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		if (uri.getPathSegments().contains("threadID")) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			c.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
			return c;
		}
		String[] where = { selection, null };
		String table = table(uri, where);
		return db.query(table, projection, where[0], args(args, where), null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every insert goes to sms and keeps its given type, whatever the URI; the phone's
		// provider sets the type from URIs such as sms/inbox or sms/sent.
		ContentValues v = new ContentValues(values);
		if (!v.containsKey("thread_id") && v.getAsString("address") != null)
			v.put("thread_id", threadId(Arrays.asList(v.getAsString("address"))));
		if (!v.containsKey("date"))
			v.put("date", System.currentTimeMillis());
		long id = db.insert("sms", null, v);
		return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] where = { selection, null };
		return db.delete(table(uri, where), where[0], args(args, where));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] where = { selection, null };
		return db.update(table(uri, where), values, where[0], args(args, where));
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, unlike the phone's provider, which returns a MIME type.
		return null;
	}
}

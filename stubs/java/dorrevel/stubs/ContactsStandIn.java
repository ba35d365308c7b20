// Stand-in for the phone's contacts provider (com.android.contacts) and SIM list (icc/adn): SQLite tables raw_contacts and data, contacts a view over them.
package dorrevel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {
	private SQLiteDatabase db;

	/** Registers an empty contacts provider and an empty SIM list; returns the contacts provider. */
	public static ContactsStandIn install() {
		Robolectric.setupContentProvider(ContactsStandIn.class, "icc");
		return Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder cols = new StringBuilder();
		for (int i = 1; i <= 15; i++) cols.append(", data").append(i).append(" TEXT");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL" + cols + ")");
		db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, contact_id AS lookup,"
				+ " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM raw_contacts r");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, c.display_name AS display_name"
				+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts c ON c._id = r.contact_id");
		db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, contact_id AS lookup, display_name, data1 AS number, data2 AS type"
				+ " FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		db.execSQL("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, number TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> seg = uri.getPathSegments();
		String path = seg.isEmpty() ? "" : seg.get(0);
		if (uri.getAuthority().equals("icc"))
			return db.query("(SELECT _id, tag AS name, number FROM adn)", projection, selection, args, null, null, sortOrder);
		if (path.equals("contacts") || path.equals("raw_contacts"))
			return db.query(path, projection, selection, args, null, null, sortOrder);
		if (path.equals("phone_lookup")) {
			// Numbers match as the phone dials them: spaces and dashes don't count.
			String number = seg.get(1).replace(" ", "").replace("-", "");
			return db.query(path, projection, "replace(replace(number, ' ', ''), '-', '') = ?", new String[] { number }, null, null, sortOrder);
		}
		if (!path.equals("data")) return null;
		if (seg.size() == 1) return db.query("view_data", projection, selection, args, null, null, sortOrder);
		String type = seg.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE
				: seg.get(1).equals("emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : null;
		if (type == null) return null;
		String[] all = new String[(args == null ? 0 : args.length) + 1];
		all[0] = type;
		if (args != null) System.arraycopy(args, 0, all, 1, args.length);
		return db.query("view_data", projection, "mimetype = ?" + (selection == null ? "" : " AND (" + selection + ")"),
				all, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		long id;
		if (uri.getAuthority().equals("icc")) {
			id = db.insert("adn", null, values);
		} else if (path.equals("raw_contacts")) {
			// Each new raw contact becomes a contact of its own.
			id = db.insert("raw_contacts", "contact_id", values);
			// The phone's provider may instead join a new raw contact to an existing contact with
			// a matching name.
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
		} else if (path.equals("data")) {
			values = new ContentValues(values);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) && values.getAsString(StructuredName.DISPLAY_NAME) == null)
				values.put(StructuredName.DISPLAY_NAME, join(values, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME));
			id = db.insert("data", null, values);
		} else {
			return null;
		}
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	private static String join(ContentValues v, String... keys) {
		StringBuilder s = new StringBuilder();
		for (String k : keys) {
			String part = v.getAsString(k);
			if (part != null && part.length() > 0) s.append(s.length() > 0 ? " " : "").append(part);
		}
		return s.toString();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return uri.getPathSegments().get(0).equals("data") ? db.update("data", values, selection, args) : 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		if (uri.getAuthority().equals("icc")) return db.delete("adn", selection, args);
		List<String> seg = uri.getPathSegments();
		// Only contacts/lookup/<key> deletes here; the phone's provider also takes lookup URIs
		// ending in an id, and raw contact and data URIs.
		if (seg.size() != 3 || !seg.get(1).equals("lookup")) return 0;
		// The lookup key is the contact id: the contact goes with its raw contacts and their data.
		String[] key = { seg.get(2) };
		db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", key);
		return db.delete("raw_contacts", "contact_id = ?", key);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, unlike the phone's provider, which returns a MIME type.
		return null;
	}
}

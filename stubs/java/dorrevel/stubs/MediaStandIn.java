// Stand-in for the phone's media store (authority "media"): images, audio, video and thumbnails in SQLite.
package dorrevel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Serves content://media/external/{images,audio,video}/media and .../{images,video}/thumbnails.
 * A row needs only _data: like the phone's provider, the name, title, bucket, size and date are
 * taken from the file. MediaScannerConnection's scan ("scan_file") adds the file to the table of
 * its kind.
 */
public class MediaStandIn extends ContentProvider {
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
	private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "ogg", "aac", "flac", "wma", "amr");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "wmv", "mpg", "mov", "rmvb");
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String t : new String[] { "images", "audio", "video" })
			db.execSQL("create table " + t + " (_id integer primary key autoincrement, _data text, _display_name text,"
					+ " title text, bucket_display_name text, _size integer, date_modified integer, mime_type text)");
		db.execSQL("create table images_thumbnails (_id integer primary key autoincrement, _data text, image_id integer)");
		db.execSQL("create table video_thumbnails (_id integer primary key autoincrement, _data text, video_id integer)");
		return true;
	}

	// external/images/media -> images, external/video/thumbnails -> video_thumbnails
	private static String table(Uri uri) {
		List<String> p = uri.getPathSegments();
		if (p.size() < 3 || !"external".equals(p.get(0)))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return p.get(2).equals("media") ? p.get(1) : p.get(1) + "_" + p.get(2);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String t = table(uri);
		String path = values.getAsString("_data");
		if (!t.contains("_") && path != null) {
			File f = new File(path);
			String name = f.getName();
			values.put("_display_name", name);
			values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
			values.put("bucket_display_name", f.getParentFile().getName());
			values.put("_size", f.length());
			values.put("date_modified", f.lastModified() / 1000);
		}
		return ContentUris.withAppendedId(uri, db.insert(t, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, unlike the phone's media store, which returns the MIME type of the row
		// or table.
		return null;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			String ext = arg.substring(arg.lastIndexOf('.') + 1).toLowerCase();
			String kind = IMAGES.contains(ext) ? "images" : AUDIO.contains(ext) ? "audio" : VIDEO.contains(ext) ? "video" : null;
			if (kind != null && new File(arg).isFile()) {
				ContentValues v = new ContentValues();
				v.put("_data", arg);
				db.delete(kind, "_data=?", new String[] { arg });
				out.putParcelable(Intent.EXTRA_STREAM, insert(Uri.parse("content://media/external/" + kind + "/media"), v));
			}
		}
		return out;
	}
}

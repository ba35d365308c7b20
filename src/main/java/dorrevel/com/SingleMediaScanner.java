package dorrevel.com;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

import java.io.File;

/**
 * Scans one file into the media library; the scan starts as soon as the object is made.
 */
public class SingleMediaScanner implements MediaScannerConnectionClient {
	private MediaScannerConnection m_conn;
	private File m_file;
	
	public SingleMediaScanner(Context context, File f) {
		m_file = f;
		m_conn = new MediaScannerConnection(context, this);
		// scanFile can only run once the connection is up, in onMediaScannerConnected.
		m_conn.connect();
	}
	
	@Override
	public void onMediaScannerConnected() {
		// A null MIME type lets the scanner decide from the file's extension.
		m_conn.scanFile(m_file.getAbsolutePath(), null);
	}
	
	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Each object scans one file, so the connection is closed after that scan.
		m_conn.disconnect();
	}
}

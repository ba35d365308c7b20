/*
 * Scans device storage on a background thread for files with common image extensions, recursing
 * into subdirectories whose names don't start with a dot. Found paths collect in m_arPictures.
 * Each time the list reaches the limit, the scan publishes progress, and the UI thread drains the
 * list into the adapter's appendFile and refreshes it. Any paths left when the scan ends are
 * drained in onPostExecute.
 */
package dorrevel.com;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class PicFileTask extends AsyncTask<PicFileAdapter, Integer, Void> {
	@SuppressWarnings("unused")
	private Context m_context;
	private PicFileAdapter m_adapter;
	private ArrayList<String> m_arPictures = new ArrayList<String>();

	PicFileTask(Context ctx) {
		m_context = ctx;
	}

	public void filterFiles(String dirPath, ArrayList<String> arExts,
			ArrayList<String> arFiles, int nLimit) {
		File parentDir = new File(dirPath);
		File[] files = parentDir.listFiles();
		// listFiles gives null for an unreadable path or a non-directory, which ends this branch.
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			// Checked per entry, so cancellation stops the current directory and each enclosing
			// loop at its next check.
			if (isCancelled()) {
				break;
			}

			if (files[i].isDirectory()) {
				String s = files[i].getAbsolutePath();
				// skip hidden directories
				if (files[i].getName().charAt(0) != '.') {
					filterFiles(s, arExts, arFiles, nLimit);
				}
			} else {
				String strExt = FileData.getFileExt(files[i]);
				if (arExts.contains(strExt)) {
					synchronized (arFiles) {
						arFiles.add(files[i].getAbsolutePath());
						// With the limit of 1 used by doInBackground, the size is at least 1 after
						// every add, so each found file publishes progress.
						if (arFiles.size() >= nLimit) {
							publishProgress(nLimit);
						}
					}
				}
			}
		}
	}

	public void scanPictures(int nLimit) {
		ArrayList<String> arExts = new ArrayList<String>();
		arExts.add(".png");
		arExts.add(".gif");
		arExts.add(".jpg");
		arExts.add(".jpeg");
		arExts.add(".jpe");
		arExts.add(".jfif");
		arExts.add(".tif");
		arExts.add(".tiff");
		arExts.add(".bmp");

		String strDir = "/mnt";
		File f = new File(strDir);
		// Falls back to the external storage directory when /mnt is absent.
		if (!f.exists()) {
			strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		filterFiles(strDir, arExts, m_arPictures, nLimit);
	}

	@Override
	protected Void doInBackground(PicFileAdapter... adapter) {
		if (adapter[0] != null) {
			m_adapter = adapter[0];

			// Progress callbacks read and clear m_arPictures on the UI thread; both sides lock it
			// only around each access.
			scanPictures(1);
		}
		return null;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void Result) {
		// Runs after doInBackground has returned, so nothing else adds to the list during this
		// drain.
		for (int i = 0; i < m_arPictures.size(); i++) {
			m_adapter.appendFile(m_arPictures.get(i));
		}

		m_arPictures.clear();
		m_adapter.notifyDataSetChanged();
		m_adapter.hideLoading();
	}

	@Override
	protected void onProgressUpdate(Integer... Results) {
		synchronized (m_arPictures) {
			for (int i = 0; i < m_arPictures.size(); i++) {
				m_adapter.appendFile(m_arPictures.get(i));
			}

			m_arPictures.clear();
		}
		m_adapter.notifyDataSetChanged();
	}

}

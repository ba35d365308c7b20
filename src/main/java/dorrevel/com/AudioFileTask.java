/*
 * Scans the file tree on a background thread for files with audio extensions and hands the found
 * paths to an AudioFileAdapter in batches. filterFiles adds each match to the shared m_arMusics
 * under its lock and publishes progress once the batch reaches nLimit. onProgressUpdate drains the
 * batch into the adapter on the UI thread, and onPostExecute drains whatever is left.
 */
package dorrevel.com;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class AudioFileTask extends AsyncTask<AudioFileAdapter, Integer, Void>{
	private AudioFileAdapter m_adapter;
	private ArrayList<String> m_arMusics = new ArrayList<String>();

	private Context m_context = null;

	AudioFileTask(Context ctx) {
		m_context = ctx;
	}

	public void filterFiles(String strDir, ArrayList<String> arExts, ArrayList<String> arFiles, int nLimit) {
		File fileDir = new File(strDir);
		File[] filelist = fileDir.listFiles();
		if (filelist != null) {
			int i = 0;
			for (i = 0; i < filelist.length; i++) {
				if (isCancelled()) {
					break;
				}
				if (filelist[i].isDirectory()) {
					filterFiles(filelist[i].getAbsolutePath(), arExts, arFiles, nLimit);
				} else {
					String strExt = FileData.getFileExt(filelist[i]);
					// Extensions are compared with equals, so a match must be exact.
					if (arExts.contains(strExt)) {
						synchronized (arFiles) {
							arFiles.add(filelist[i].getAbsolutePath());
							// With nLimit 1, as doInBackground uses, every match triggers an
							// update.
							if (arFiles.size() >= nLimit) {
								publishProgress(nLimit);
							}
						}
					}
				}
			}
		}
	}

	public void scanMusics(int nLimit) {
		ArrayList<String> arExts = new ArrayList<String>();
		arExts.add(".mp3");
		arExts.add(".wav");
		arExts.add(".aac");
		arExts.add(".ogg");
		arExts.add(".wma");
		arExts.add(".flac");
		
		String strDir = "/mnt";
		File f = new File(strDir);
		if (!f.exists()) {
			strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		filterFiles(strDir, arExts, m_arMusics, nLimit);
	}

	@Override
	protected Void doInBackground(AudioFileAdapter... strings) {		
		if (strings[0] != null) {
			m_adapter = strings[0];
			
			scanMusics(1);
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
		for (int i = 0; i < m_arMusics.size(); i++) {
			m_adapter.appendFile(m_arMusics.get(i));
		}
		m_arMusics.clear();
		m_adapter.notifyDataSetChanged();
		m_adapter.hideLoading();
	}

	@Override
	protected void onProgressUpdate(Integer... Results) {
		synchronized (m_arMusics) {
			for (int i = 0; i < m_arMusics.size(); i++) {
				m_adapter.appendFile(m_arMusics.get(i));
			}
			m_arMusics.clear();
		}
		m_adapter.notifyDataSetChanged();
	}
}

/*
 * Drains the adapter's database cursor in batches on a worker thread. Each batch is staged in
 * m_pnList and moved into the adapter on the UI thread by onProgressUpdate, while a scanning toast
 * shows from onPreExecute until onPostExecute. Both sides lock m_pnList, so a batch is never read
 * while it is half-added.
 */
package dorrevel.com;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

public class DeAudioFileTask extends AsyncTask<DeAudioFileAdapter, Integer, Void>{
	ArrayList<FileData> m_pnList = new ArrayList<FileData>();		
	ProgressDialog m_progressDlg;
	Context m_context;
	DeAudioFileAdapter m_adapter;
	Toast m_toast;
	
	public DeAudioFileTask(Context context) {
		m_context = context;
		m_progressDlg = new ProgressDialog(context);
		
	}
	@Override
	protected Void doInBackground(DeAudioFileAdapter... adapter) {
		
		if(adapter[0] != null) {
			m_adapter = adapter[0];
			boolean bResult;
			do {
				synchronized (m_pnList) {
					// Each call adds up to six rows and returns true only after the cursor is
					// closed, which ends the loop.
					bResult = m_adapter.nextFileData(m_pnList, 5);
				}
				publishProgress(0);
			} while(bResult == false);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		m_toast.cancel();
		m_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPreExecute() {
		m_toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strScanning), 60000);
		m_toast.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Moves every staged row into the adapter in order and empties the list, then refreshes
		// the view once per batch.
		synchronized (m_pnList) {
			while( m_pnList.size() > 0) {
				
				FileData fd = m_pnList.get(0);
				m_adapter.appendFileData(fd);
				m_pnList.remove(0);
			}
		}
		m_adapter.notifyDataSetChanged();
	}
}

package dorrevel.com;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Loads all remaining rows into the adapter while a scanning toast is shown.
 */
public class DeFileTask extends AsyncTask<DeFileListAdapter, Integer, Void>{
	ArrayList<FileData> m_pnList = new ArrayList<FileData>();		
	ProgressDialog m_progressDlg;
	DeFileActivity m_activity;
	DeFileListAdapter m_adapter;
	Toast m_toast;
	
	public DeFileTask(DeFileActivity activity) {
		m_activity = activity;
		m_progressDlg = new ProgressDialog(activity);
		
	}
	@Override
	protected Void doInBackground(DeFileListAdapter... adapter) {
		
		m_adapter = adapter[0];
		// The scan runs here, off the UI thread; its rows stay staged in m_pnList until
		// onPostExecute moves them into the adapter, so adapter data is only touched there.
		boolean bResult;
		do {
			bResult = m_adapter.nextFileData(m_pnList, 5);
		} while(bResult == false);
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		m_toast.cancel();
		while( m_pnList.size() > 0) {
			
			FileData fd = m_pnList.get(0);
			m_adapter.appendFileData(fd);
			m_pnList.remove(0);
		}	
		m_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPreExecute() {
		m_toast = Toast.makeText(m_activity, m_activity.getResources().getString(R.string.strScanning), 60000);
		m_toast.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}
}

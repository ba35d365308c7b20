package dorrevel.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

public class DePicFileTask extends AsyncTask<DePicFileAdapter, Integer, Void> {

	ProgressDialog m_progressDlg;
	Activity m_context;
	DePicFileAdapter m_adapter;
	ArrayList<FileData> m_pnList = new ArrayList<FileData>();
	Toast m_toast;
	
	public DePicFileTask(Activity context) {
		m_context = context;
		
		m_progressDlg = new ProgressDialog(context);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPreExecute() {
		m_toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strScanning), 60000);
		m_toast.show();
	}


	@Override
	protected Void doInBackground(DePicFileAdapter... params) {
		// The cursor is read here, off the UI thread; the list is only touched on the UI thread.
		m_adapter = params[0];
		boolean bResult = true;
		// Rows collect in m_pnList across batches. onPostExecute appends them once the cursor
		// reports exhaustion, so the list grows in one step.
		do {
			bResult = m_adapter.nextFileData(m_pnList, 5);			
		}while(bResult == false);
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		m_toast.cancel();
		while(m_pnList.size() > 0) {
			m_adapter.appendFileData(m_pnList.get(0));
			m_pnList.remove(0);
		}
		m_adapter.notifyDataSetChanged();
	}
		
}

/*
 * Streams the remaining rows of a DeVideoFileAdapter's cursor into its list. doInBackground reads
 * batches into m_pnList and publishes progress after each one. onProgressUpdate runs on the UI
 * thread, moves the batch into the adapter and refreshes it. A toast is shown from onPreExecute
 * until onPostExecute cancels it.
 */
package dorrevel.com;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

public class DeVideoFileTask extends AsyncTask<DeVideoFileAdapter, Integer, Void> {
	Context m_context;
    ProgressDialog m_progressDlg;
    Toast m_toast;
    ArrayList <FileData> m_pnList = new ArrayList<FileData>();
    DeVideoFileAdapter m_adapter;
    
     
    public DeVideoFileTask(Context context) {
     this.m_context = context;
     this.m_progressDlg = new ProgressDialog(context);
    }
   
    @Override
    protected Void doInBackground(DeVideoFileAdapter... adapter) {
     if (adapter[0] != null) {
    	 m_adapter = adapter[0];
    	 boolean bResult;
    	 // Loops until nextFileData reports the cursor exhausted; m_pnList is locked because the
    	 // UI thread drains it at the same time.
    	 do {
    		synchronized (m_pnList) {
    			bResult = m_adapter.nextFileData(m_pnList, 5);
    		}
    		this.publishProgress(0);
    	 } while(bResult == false);
     } else {
         return null;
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
    	synchronized (m_pnList) {
    		while (m_pnList.size() > 0) {
    			m_adapter.appendFileData(m_pnList.get(0));
    			m_pnList.remove(0);
    		}
    	}
        m_adapter.notifyDataSetChanged();
	}

}

/*
 * Sends two strings to the same server as a command-8 packet off the UI thread, and hands the
 * reply status to GetbackPwdActivity tagged 1. It follows the same sequence as GetbackSettingTask:
 * a spinner the user cannot dismiss, a connect with a 5000 ms timeout, one write, and one read
 * bounded by 8000 ms. onPostExecute then closes the spinner and calls notifyGetbackResult. Only
 * the reply header is examined, and its cmd must echo 8 for its status to be used.
 */
package dorrevel.com;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GetbackTask extends AsyncTask<String, Integer, Void> {
	
	private ProgressDialog m_progressDlg;
	private GetbackPwdActivity m_context;
	private int m_errStatus = 0;
	
	public GetbackTask(GetbackPwdActivity context) {
		m_context = context;
		m_progressDlg = new ProgressDialog(context);
		
	}
	
	@Override
	protected Void doInBackground(String... params) {
		
		try {
			Socket socket = new Socket();
			InetAddress inetHost = InetAddress.getByName("server.example");
			
			InetSocketAddress addr = new InetSocketAddress(inetHost.getHostAddress(), 7676);
			// connect throws if it fails or takes over 5000 ms, so the IOException path sets
			// 0xFFFF and skips the connected branch.
			socket.connect(addr, 5000);
			if (socket.isConnected()) {
				PacketWrapper p = new PacketWrapper(0, 0, 8, 0,0);
				p.pushString(params[0]);
				p.pushString(params[1]);
				socket.getOutputStream().write(p.getBytes(),0,p.GetLength());    					
	            
				byte[] readBuf = new byte[4096];
				socket.setSoTimeout(8000);
	            int nReadLen = socket.getInputStream().read(readBuf,0,4096);
	            if (nReadLen>0) {
	            	PacketWrapper r = new PacketWrapper(readBuf, nReadLen);
	            	PacketHeader h = new PacketHeader();
	        		r.popHeader(h);
	        		// A header carrying any other command gives -1 rather than its status. For
	        		// example, cmd 7 with status 0 yields -1.
	        		switch (h.cmd) {
	        		case 8:
	        			m_errStatus = h.status;
	        			break;
	        		default:
	        			m_errStatus = -1;
	        			break;
	        		}
	            }
	            else
	            {
	                m_errStatus = 0xFFFF; //no reply
	            }

				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			m_errStatus = 0xFFFF;
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		if (m_progressDlg.isShowing())
    	{
    		m_progressDlg.dismiss();     
    	}
		m_context.notifyGetbackResult(m_errStatus,1);
    }

   @Override
    protected void onPreExecute() {
	   m_progressDlg.setMessage(m_context.getResources().getString(R.string.strPwdGetbacking));
	   m_progressDlg.setCancelable(false);
	   m_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	   m_progressDlg.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        
    }
}

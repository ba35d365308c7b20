/*
 * Same flow as RegTask, but it sends and expects command 9. A spinner shows on the UI thread while
 * a packet with two strings goes to the server over TCP in the background. One reply is read, and
 * its status reaches LicenseActivity.notifyRegResult after the spinner is dismissed.
 */
package dorrevel.com;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class RegTaskEx  extends AsyncTask<String, Integer, Void> {
	private ProgressDialog m_progressDlg;
	private LicenseActivity m_context;
	/**
	 * Stays 0 unless the exchange sets it; a failed connect throws before anything is written and
	 * ends as 0xFFFF.
	 */
	private int m_errStatus = 0;
	public RegTaskEx(LicenseActivity context) {
		super();
		m_context = context;
		m_progressDlg = new ProgressDialog(m_context);
	}
	
	@Override
	protected Void doInBackground(String... params) {
		// 网络客户端类，用于连接网络
		Socket socket = null;
		try {
			socket = new Socket();
			InetAddress inetHost = InetAddress.getByName("reg-server.example");
		    // 服务器地址
		    SocketAddress remoteAddress = new InetSocketAddress(inetHost.getHostAddress(), 7676);
		    // 连接超时
		    socket.connect(remoteAddress, 5000);
			if(socket.isConnected()){
			    PacketWrapper pw = new PacketWrapper(0, 0, 9, 0, 0);
			    pw.pushInt(0);
			    pw.pushString(params[0]);
			    // params[0] and params[1] follow the leading int 0; with fewer than two params
			    // this throws ArrayIndexOutOfBoundsException, which the IOException catch does not
			    // handle.
			    pw.pushString(params[1]);
			    OutputStream os = socket.getOutputStream();
				os.write(pw.getBytes(), 0, pw.GetLength());

			    final int nBufLen = 4096;
			    byte[] buf = new byte[nBufLen];
				// 接收超时
				socket.setSoTimeout(8000);
				InputStream is = socket.getInputStream();
				int nReadLen = is.read(buf, 0, buf.length);
				if(nReadLen > 0){
					pw = new PacketWrapper(buf, nReadLen);
					PacketHeader ph = new PacketHeader();
					pw.popHeader(ph);
					switch (ph.cmd) {
					// Only a reply whose header command is 9 supplies the status; any other
					// command maps to -1, and an empty read maps to 0xFFFF.
					case 9:
					{
						m_errStatus = ph.status;
					}
					break;
					default:
						m_errStatus = -1;
						break;
					}
				}
				else{
					m_errStatus = 0xFFFF;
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
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(Void result) {
		// 执行完，得到返回结果result后
		// 关闭progressDialog
		if(m_progressDlg.isShowing()){
			m_progressDlg.dismiss();
		}
		m_context.notifyRegResult(m_errStatus);
	}

	@Override
	protected void onPreExecute() {
		// 执行前显示提示
		m_progressDlg.setMessage(m_context.getResources().getString(R.string.strRegstring));
		m_progressDlg.setCancelable(false);
		m_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_progressDlg.show();
	}
}

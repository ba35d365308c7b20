/*
 * A background task that shows a horizontal progress dialog while it runs. The dialog cannot be
 * cancelled and is labelled with the encrypt or decrypt string plus the file path. onPreExecute
 * creates the dialog on the UI thread and onPostExecute dismisses it, so it exists only between
 * those two calls. Progress reaches it through updateProgress as pairs of an action code and a
 * number.
 */
package dorrevel.com;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class TaskEndecrypt extends AsyncTask<String, Integer, Integer> 
{	
	private ProgressDialog m_dlgProgress = null;
	private Context m_ctx = null; 
	
	private String m_strFile = null;
	private String m_strUser = null;
	private String m_strPwd = null;
	
	/**
	 * True selects the encrypt label and false the decrypt one. It must not be null, because it is
	 * unboxed when the dialog is built.
	 */
	private Boolean m_bEnOrDe = null;
	
	TaskEndecrypt(Context ctx, Boolean bEnOrDe, String strFile, String strUser, String strPwd)
	{
		m_ctx = ctx;
		
		//attributes
		m_strFile = strFile;
		m_bEnOrDe = bEnOrDe;
		
		//user name & password
		m_strUser = strUser;
		m_strPwd = strPwd;
	}
	
	/**
	 * publishProgress is protected, so this public wrapper lets other code in the package report
	 * progress while the work runs.
	 */
	public void updateProgress(Integer... values)
	{
		publishProgress(values);
		return;
	}
	 
	@Override
	protected void onPreExecute() 
	{ 
		showProgressDialog();
		return; 
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		// The first value 0 sets the maximum to the second value, and any other code sets the
		// current progress. A non-empty call needs two values. For example, updateProgress(0, 200)
		// then updateProgress(1, 50) shows 50 of 200.
		if (progress.length > 0)
		{
			if (progress[0].intValue() == 0)
				m_dlgProgress.setMax(progress[1].intValue());
			else
				m_dlgProgress.setProgress(progress[1].intValue());
		}
		
		return; 
	}
	
	@Override
	protected void onPostExecute(Integer result) 
	{ 		
		result.intValue();
		
		m_dlgProgress.dismiss();
		// Dropping the reference after dismissing leaves no handle to a closed dialog.
		m_dlgProgress = null;
		
		return; 
	}
	
	@Override
	protected Integer doInBackground(String... params) 
	{
		int nResult = 0;
		new AESCryptFile(m_ctx);
		
		m_bEnOrDe.booleanValue();
			
		return nResult;
	}
	
	private void showProgressDialog() 
	{
		m_dlgProgress = new ProgressDialog(m_ctx);
		
		m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		String s;
		if (m_bEnOrDe.booleanValue())
			s = m_ctx.getResources().getString(R.string.strEncrypt);
		else
			s = m_ctx.getResources().getString(R.string.strDecrypt); 
					
		// The label and path are joined with no separator, so the label string supplies any
		// spacing.
		m_dlgProgress.setMessage(s + m_strFile);
		m_dlgProgress.setIndeterminate(false);
		m_dlgProgress.setCancelable(false);
		m_dlgProgress.show();
		
		return; 
	}
}

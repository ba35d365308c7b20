/*
 * Walks a storage tree for files with common video extensions and passes the paths to a
 * VideoFileAdapter in batches. doInBackground scans from /mnt, or from the external storage root
 * when /mnt is absent. Matching absolute paths collect in m_arMovies, and a progress update is
 * published when the list reaches the limit. onProgressUpdate and onPostExecute empty that list on
 * the UI thread into the adapter and refresh it. onPostExecute also calls hideLoading.
 */
package dorrevel.com;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class VideoFileTask extends AsyncTask<VideoFileAdapter, Integer, Void> 
{	
	private ArrayList<String> m_arMovies = new ArrayList<String>();
	
	private VideoFileAdapter m_adapter;
	
	@SuppressWarnings("unused")
	private Context m_context;
	
	VideoFileTask(Context ctx)
	{
		m_context = ctx;
	}
	
	/**
	 * Recurses depth-first into subfolders. listFiles returns null for unreadable folders and
	 * non-folders, and those are skipped.
	 */
	public void filterFiles(String dirPath, ArrayList<String> arExts, ArrayList<String> arFiles, int nLimit)
	{
		File parentDir = new File(dirPath);
		File[] files = parentDir.listFiles();
		
		if (files != null)
		{
			int i = 0;
		
			for (i=0; i<files.length; i++)
			{
				if (files[i].isDirectory())
				{
					filterFiles(files[i].getAbsolutePath(), arExts, arFiles, nLimit);
				}
				else
				{
					String strExt = FileData.getFileExt(files[i]);
					if (arExts.contains(strExt))
					{
						synchronized(arFiles)
						{
							arFiles.add(files[i].getAbsolutePath());
						
							// The size counts paths the UI has not yet drained. With a limit of
							// 10, every match after the tenth publishes again until
							// onProgressUpdate clears the list.
							if (arFiles.size() >= nLimit)
							{
								Integer[] progress = { nLimit };
								publishProgress(progress);
							}
						}
					}
				}
			}
			
		}
		
		return;
	}
	
	public void scanMovies(int nLimit)
	{
		ArrayList<String> arExts = new ArrayList<String>();
		arExts.add(".mp4");
		arExts.add(".3gp");
		arExts.add(".avi");
		arExts.add(".mkv");
		arExts.add(".wmv");
		arExts.add(".mov");
		arExts.add(".mpg");
		arExts.add(".rmvb");
		
		// The scan starts at this fixed path whenever it exists.
		String strDir = "/mnt";
		File f = new File(strDir);
		if (f.exists() == false)
			strDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		filterFiles(strDir, arExts, m_arMovies, nLimit);
	}
	
	@Override
	protected Void doInBackground(VideoFileAdapter... adapter) 
	{			
		if (adapter[0] != null)
		{
			m_adapter = adapter[0];
			
			// Scans with nLimit 1, so each match is published right away; onProgressUpdate reads
			// the same list on the UI thread, so every access holds the list's lock.
			scanMovies(1);
		}
		
		return null;
	}
	
	@Override
	protected void onPreExecute() 
	{ 
		return; 
	}
	
	@Override
	protected void onPostExecute(Void Result) 
	{ 	
		// This final drain picks up paths added after the last progress update was handled.
		synchronized(m_arMovies)
		{
			for (int i=0; i<m_arMovies.size(); i++)
				m_adapter.appendFile(m_arMovies.get(i));
					
			m_arMovies.clear();
		}
		m_adapter.notifyDataSetChanged();
		m_adapter.hideLoading();
		
		return; 
	}
	
	@Override
	protected void onProgressUpdate(Integer... Results) 
	{  
		synchronized(m_arMovies)
		{
			for (int i=0; i<m_arMovies.size(); i++)
				m_adapter.appendFile(m_arMovies.get(i));
		
			m_arMovies.clear();
		}
		m_adapter.notifyDataSetChanged();
		
		return; 
	}
}

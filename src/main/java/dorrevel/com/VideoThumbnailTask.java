/*
 * Goes through each item of a VideoFileAdapter and calls getBitmapEx on each FileData off the UI
 * thread. After every item it asks the adapter to redraw, so rows show results as they arrive.
 */
package dorrevel.com;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class VideoThumbnailTask extends AsyncTask<VideoFileAdapter, Integer, Void> 
{	
	private VideoFileAdapter m_adapter;
	
	private Toast		m_toast;
	
	@SuppressWarnings("unused")
	private Context m_context;
	
	VideoThumbnailTask(Context ctx)
	{
		m_context = ctx;
	}
	
	@Override
	protected Void doInBackground(VideoFileAdapter... adapter) 
	{			
		if (adapter[0] != null)
		{
			m_adapter = adapter[0];
			
			// getCount is read on every pass, so the loop follows the list size at each step.
			for (int i = 0; i < m_adapter.getCount(); i++) 
			{
				FileData fd = (FileData)m_adapter.getItem(i);					
				fd.getBitmapEx();
				
				// The index published is not read by onProgressUpdate. Each update only triggers a
				// redraw.
				Integer[] progress = { i };
				publishProgress(progress);
			}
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
		// A last redraw covers the final item's result.
		m_adapter.notifyDataSetChanged();		
		return; 
	}
	
	@Override
	protected void onProgressUpdate(Integer... Results) 
	{  
		m_adapter.notifyDataSetChanged();
		return; 
	}
}

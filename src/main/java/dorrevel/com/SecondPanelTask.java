/*
 * Counts items in the background and hands each count to a MenuPicAdapter as a pair of slot index
 * and count. With selection 0 it counts device contacts, SMS messages and external audio, image
 * and video entries into slots 0 to 4. With selection 1 it asks PrivateDB for per-user counts of
 * contacts, SMS, three file kinds and a file total, filling slots 0 to 5. Each pair goes through
 * publishProgress, so onProgressUpdate applies it to the adapter and refreshes it on the UI
 * thread. The adapter must be passed as the first execute argument.
 */
package dorrevel.com;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;

public class SecondPanelTask extends AsyncTask<MenuPicAdapter,Integer,Void> {

	/**
	 * Picks the branch doInBackground runs; any value other than 0 or 1 publishes nothing.
	 */
	private int m_nSel = 0;
	private  Context   	m_context;
	/**
	 * Set in doInBackground before the first publishProgress, then read by onProgressUpdate.
	 */
	private MenuPicAdapter m_adapter = null;
	
	private ArrayList<String> m_arMusics = new ArrayList<String>();
	private ArrayList<String> m_arPictures = new ArrayList<String>();
	private ArrayList<String> m_arMovies = new ArrayList<String>();
	
    /**
     * nSel 0 counts device content and nSel 1 counts the current user's PrivateDB records.
     */
    SecondPanelTask(Context  ctx, int nSel){
        this.m_context = ctx;
        this.m_nSel = nSel;
    }

	@Override
	protected Void doInBackground(MenuPicAdapter... arg0) {
		// With a null adapter the task ends at once and publishes no progress, so onProgressUpdate
		// never reads the null field.
		if ( arg0[0] == null )
			return null;
	
		m_adapter = arg0[0];
		
		if ( m_nSel == 0 ){
			// Only below KitKat does it send the media-mounted broadcast for the external storage
			// root before MediaStore is queried.
			if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
				m_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			ContactReader   rdr = new ContactReader(m_context);
			int count = rdr.getCount();
			rdr.Dispose();
			// In this branch slot 0 is contacts, 1 is SMS, 2 is audio, 3 is images and 4 is
			// videos.
			publishProgress(new Integer[] {0,count});
			SMSReader   smsreader = new SMSReader( m_context );
			count = smsreader.getCount();
			smsreader.Dispose();
			publishProgress(new Integer[] {1,count});
			
			Cursor cursor;
			cursor = m_context.getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
																null,
																null,
																null,
																null);
			// A null cursor publishes nothing, so that slot keeps whatever count the adapter
			// already had.
			if ( cursor != null ){
				publishProgress(new Integer[] {2,cursor.getCount()});	
				cursor.close();
			}
			
			// Cancellation is checked only between the media queries, so the contact and SMS
			// counts are still published after an early cancel.
			if ( this.isCancelled() == true )
				return null;
			
			cursor = m_context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
														  null,
														  null,
														  null,
														  null);
			if ( cursor != null ){
				cursor.requery();
				publishProgress(new Integer[] {3,cursor.getCount()});	
				cursor.close();
			}
			
			
			if ( this.isCancelled() == true )
				return null;
			
			cursor = m_context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
														null,
														null,
														null,
														null);
			if ( cursor != null ){
				cursor.requery();
				publishProgress(new Integer[] {4,cursor.getCount()});	
				cursor.close();
			}
			
			
			if ( this.isCancelled() == true )
				return null;				
		}
		else if ( m_nSel == 1 ){
			int count = PrivateDB.GetDB(m_context).countContactByUser(SettingInfo.getInstance().UserName);
			publishProgress(new Integer[] {0,count});
			count = PrivateDB.GetDB(m_context).countSmsByUser(SettingInfo.getInstance().UserName);
			publishProgress(new Integer[] {1,count});
			// Slots 2, 3 and 4 take countFile for kinds 0, 1 and 2. Slot 5 takes the overload
			// without a kind. All are filtered by the current user name.
			count = PrivateDB.GetDB(null).countFile(0,SettingInfo.getInstance().UserName);
			publishProgress(new Integer[] {2,count});
			count = PrivateDB.GetDB(null).countFile(1,SettingInfo.getInstance().UserName);
			publishProgress(new Integer[] {3,count});
			count = PrivateDB.GetDB(null).countFile(2,SettingInfo.getInstance().UserName);
			publishProgress(new Integer[] {4,count});
			count = PrivateDB.GetDB(null).countFile(SettingInfo.getInstance().UserName);
			publishProgress(new Integer[] {5,count});	
		}
		return null;
	}
	
	@Override
	protected void onPreExecute()
	{

	}
	
	@Override
	protected void onProgressUpdate(Integer... i )
	{
		// Runs on the UI thread once per publishProgress call, with i[0] as the slot and i[1] as
		// the count.
		m_adapter.setDataCount(i[0], i[1]);
		m_adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPostExecute(Void  r)
	{

	}
	
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

}

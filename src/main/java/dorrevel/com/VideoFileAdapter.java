/*
 * Lists the device's videos from the MediaStore as checkable rows. Each row shows name, date,
 * size, a bitmap or type icon, and a lock mark for encrypted entries. The constructor starts a
 * PicBkThread, then runs the MediaStore query on the calling thread, newest first. Each file that
 * exists becomes a FileData, is added to the list and is submitted to that thread. getView shows a
 * bitmap once the FileData has one. Selection lives in each FileData and is walked with
 * getFirstSelected, then getNextSelected, through the shared currSel cursor.
 */
package dorrevel.com;

import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VideoFileAdapter extends BaseAdapter 
{	
	VideoFileActivity m_activity;
	LayoutInflater m_inflater;
	ArrayList<FileData> m_listData = new ArrayList<FileData>();
	Handler m_handler;
	/**
	 * Cursor for the selection walk. -1 means none is running.
	 */
	int currSel = -1;
	
	PicBkThread m_bkThread;
		
	public VideoFileAdapter(VideoFileActivity activity, Handler handler, ArrayList<String> arDir) 
	{						
		m_activity = activity;
		m_handler = handler;
		m_inflater = LayoutInflater.from(activity);	
		
		// The thread is started before loading, because loading submits every item to it.
		m_bkThread = new PicBkThread(m_activity, false);
		m_bkThread.start();
		
		LoadMediaStoreVideos();
	}
	
	private FileData getFileData(File f)
	{
		FileData fd = new FileData();
		fd.setFilePath(f.getAbsolutePath());
		fd.setSelected(false);
		fd.setEncrypted(false);
		
		// Groups digits by the default locale. For example, 1234567 bytes shows as "1,234,567" in
		// an English locale.
		String strSize = String.format("%,d", Long.valueOf(f.length()));
		fd.setFileSize(strSize);
	
		Date d = new Date(Long.valueOf(f.lastModified())); 			
		// "yy" gives a two-digit year and "hh" a 12-hour clock with no AM/PM mark, so 14:05 shows
		// as 02:05.
		SimpleDateFormat strToDate = new SimpleDateFormat("yy-MM-dd hh:mm:ss"); 			
		fd.setFileDate(strToDate.format(d));    
		fd.setAlias(f.getName());
		fd.setIsDir(f.isDirectory());
		
		return fd;
	}
	
	private FileData getFileData(String strFile)
	{
		File f = new File(strFile);
		
		// Returns null for a missing file, so MediaStore rows whose file is gone are skipped when
		// loading.
		if (f.exists())
			return getFileData(f);
		else
			return null;
	}
	
	public void appendFile(String strFile)
	{
		return;
	}
		
	public void delFile(int i)
	{
		// A bad index is ignored without a message.
		try {
			m_listData.remove(i);
		} catch (Exception e) {}
		
		return;
	}
	
	public void setSelected(int position, boolean b)
	{
		if (position >= 0 && position < m_listData.size())
			m_listData.get(position).setSelected(b);
		return;
	}
	
	public boolean isSelected(int position)
	{
		if (position >= 0 && position < m_listData.size())
			return m_listData.get(position).isSelected();
		return false;
	}
	
	public int getFirstSelected()
	{
		for (int i=0; i<m_listData.size(); i++) 
		{
			if (m_listData.get(i).isSelected()) 
			{
				currSel = i;
				return i;
			}
		}
		return -1;
	}
	
	public int getNextSelected()
	{
		if (currSel < 0 || currSel >= m_listData.size())
			return -1;
		
		int nNextSel = -1;
		for (int i=currSel+1; i<m_listData.size(); i++)
		{
			if (m_listData.get(i).isSelected()) 
			{
				nNextSel = i;
				break;
			}
		}
		
		//no next selected item
		if (currSel == nNextSel)
			currSel = -1;
		else
			currSel = nNextSel;
		
		return currSel;
	}
	
	/**
	 * Rebuilds the entry from the file at its new path. If that file is missing, getFileData
	 * returns null. The resulting exception is logged and the old entry stays.
	 */
	void updateFile(int i, String newPath, boolean encrypted)
	{
		try
		{
			FileData fd = getFileData(newPath);
			fd.setEncrypted(encrypted);
			
			m_listData.set(i, fd);
		}
		catch(Exception e) { e.printStackTrace(); }
		
		return;
	}
	
	void LoadMediaStoreVideos()
	{
		//sorted by date modified
		Cursor c = m_activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC");

	    while (c.moveToNext()) 
	    {
	    	long id = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
	    	c.getString(c.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
	    	String strData = c.getString(c.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
	    	
	    	FileData fd = getFileData(strData);
	    	if (fd != null)
	    	{
	    		fd.setMediaStoreId(id);
	    		
	    		m_listData.add(fd);
	    		
	    		m_bkThread.submit(fd);
	    	}
	    }
	    
	    // The cursor is closed once every row has been read.
	    c.close();
	}
	
	public void hideLoading()
	{
		return;
	}
	
	public void stopBkThread()
	{
		// exit is called only on a thread that is still running.
		if (m_bkThread.isAlive())
			m_bkThread.exit();
		return;
	}
	
	@Override
	public int getCount() 
	{
		return m_listData.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return m_listData.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		FileViewHolder viewHolder = null;
		
		if (convertView == null) 
		{ 
			convertView = m_inflater.inflate(R.layout.pic_file_item, null); 
			viewHolder = new FileViewHolder(); 
			
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.fileChecked);
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			viewHolder.fileDate = (TextView) convertView.findViewById(R.id.fileDate);
			viewHolder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.fileIcon);
			viewHolder.imgEnc = (ImageView) convertView.findViewById(R.id.fileEncrypted); 
			
			convertView.setTag(viewHolder); 
		} 
		else 
			viewHolder = (FileViewHolder) convertView.getTag();
		
		// The listener is replaced before setChecked for the same reason as in the SMS adapter.
		// Otherwise a recycled row's old listener would update the wrong FileData.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				m_listData.get(position).setSelected(isChecked);
			}	
		});
		
		Boolean b = m_listData.get(position).isSelected();
		viewHolder.checkbox.setChecked(b.booleanValue());
		
		viewHolder.fileName.setText(m_listData.get(position).getAlias());
		viewHolder.fileDate.setText(m_listData.get(position).getFileDate());
		viewHolder.fileSize.setText(m_listData.get(position).getFileSize());
		 
		// Shows the item's bitmap once it has one. Until then it shows an icon chosen by file
		// extension.
		if (!m_listData.get(position).noBitmap())
		{
			viewHolder.image.setImageBitmap(m_listData.get(position).getBitmap());
		}
		else
		{
			String strExt = FileData.getFileExt(new File(m_listData.get(position).getFilePath()));
			viewHolder.image.setImageResource(FileData.getFileIcon(strExt));
		}
		if (m_listData.get(position).isEncrypted())
			viewHolder.imgEnc.setBackgroundResource(R.drawable.lock);
		else
			viewHolder.imgEnc.setBackgroundResource(0);
			
		return convertView;
	}
}

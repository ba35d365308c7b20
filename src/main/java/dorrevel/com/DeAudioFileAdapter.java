/*
 * Backs a list view of encrypted audio entries that are read from PrivateDB in batches, and tracks
 * a check state for each row. The constructor opens the cursor and loads the first batch straight
 * into m_listData. DeAudioFileTask then calls nextFileData again and again on a worker thread,
 * fills its own staging list, and moves those rows in through appendFileData. getFirstSelected and
 * getNextSelected share currSel as the cursor of one walk over the checked rows, and getView keeps
 * each row's CheckBox in step with its FileData.
 */
package dorrevel.com;

import android.content.Context;
import android.database.Cursor;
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

public class DeAudioFileAdapter extends BaseAdapter{
	LayoutInflater m_inflater;
	/**
	 * Stays open from LoadEncAudioFiles until nextFileData reaches the last row and closes it.
	 */
	Cursor m_fileCursor;
	/**
	 * Index of the last checked row handed out by getFirstSelected or getNextSelected; -1 means no
	 * walk is in progress.
	 */
	int currSel = -1;
	ArrayList<FileData> m_listData = new ArrayList<FileData>();
	Context m_context;
	public DeAudioFileAdapter(Context context) {
		m_context = context;
		m_inflater = LayoutInflater.from(context);
		LoadEncAudioFiles();
	}
	/**
	 * Builds display data for one file on disk: absolute path, name as alias, size with grouping
	 * separators (1234567 becomes "1,234,567" in an English locale) and modification time using
	 * the 12-hour hh field. The selection and encryption flags start false, and callers set them
	 * afterwards.
	 */
	private FileData getFileData(File f) {
		FileData fd = new FileData();
		fd.setFilePath(f.getAbsolutePath());
		fd.setSelected(false);
		fd.setEncrypted(false);
		
		String strSize = String.format("%,d",f.length());
		fd.setFileSize(strSize);
		
		Date d = new Date( new Long(f.lastModified()) );
		SimpleDateFormat strToDate = new SimpleDateFormat("yy-MM-dd hh:mm:ss");
        String strDateTime = strToDate.format(d);
        fd.setFileDate(strDateTime);
		fd.setAlias(f.getName());
		fd.setIsDir(f.isDirectory());
		
		return fd;
	}
	
	private FileData getFileData(String strFile) {
		File f = new File(strFile);
		return getFileData(f);
	}
	/**
	 * Used for hidden entries. Size, time and directory flag come from the hidden copy at
	 * strHidePath, while the stored path and shown name come from the original strPath, so the row
	 * reads as the original file.
	 */
	private FileData getFileData(String strHidePath,String strPath) {
		FileData fd = new FileData();
		File f = new File(strHidePath);
		File f_org = new File(strPath);
		fd.setFilePath(f_org.getAbsolutePath());
		fd.setSelected(false);
		fd.setEncrypted(false);
		
		String strSize = String.format("%,d",f.length());
		fd.setFileSize(strSize);
		
		Date d = new Date( new Long(f.lastModified()) );
		SimpleDateFormat strToDate = new SimpleDateFormat("yy-MM-dd hh:mm:ss");
        String strDateTime = strToDate.format(d);
        fd.setFileDate(strDateTime);
		fd.setAlias(f_org.getName());
		fd.setIsDir(f.isDirectory());
		
		return fd;
	}	
	public void setSelected(int position, boolean b) {
		if(position >= 0 && position < m_listData.size()) {
			m_listData.get(position).setSelected(b);
		}
	}
	public boolean isSelected(int position) {
		if(position >= 0 && position < m_listData.size()) {
			return m_listData.get(position).isSelected();
		} else {
			return false;
		}
	}
	/**
	 * Starts a walk over checked rows: returns the lowest checked index and stores it in currSel,
	 * or returns -1 if no row is checked.
	 */
	public int getFirstSelected() {
		for(int i=0; i<m_listData.size(); i++) {
			if(m_listData.get(i).isSelected()) {
				currSel = i;
				return i;
			}
		}
		return -1;
	}
	/**
	 * Continues the walk from currSel: returns the next checked index after it and advances
	 * currSel, or returns -1 and resets currSel once none remain. With rows 1 and 4 checked,
	 * getFirstSelected gives 1, then this gives 4, then -1.
	 */
	public int getNextSelected() {
		if(currSel >= 0 && currSel < m_listData.size()) {
			int nextSel = -1;
			for(int i=currSel + 1; i<m_listData.size(); i++) {
				if(m_listData.get(i).isSelected()) {
					nextSel = i;
					break;
				}
			}
			if(currSel == nextSel) {
				currSel = -1;
			} else {
				currSel = nextSel;
			}
			
			return currSel;
		} else {
			return -1;
		}
	}
	/**
	 * Replaces entry i with fresh data for newPath plus the given encryption flag. A bad index is
	 * caught and printed, and the list is left unchanged.
	 */
	void updateFile(int i, String newPath, boolean encrypted) {
		try {
			FileData fd = getFileData(newPath);
			fd.setEncrypted(encrypted);
			m_listData.set(i, fd);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * An out-of-range index is ignored silently. After a removal, later positions shift down by
	 * one.
	 */
	public void delFile(int i){
		try{
			m_listData.remove(i);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Fills the first batch directly, so the list has rows before any background scan runs.
	 */
	void LoadEncAudioFiles() {
		m_fileCursor = PrivateDB.GetDB(m_context).fileCursor(0, SettingInfo.getInstance().UserName);
		nextFileData(m_listData, 5);
	}
	
	/**
	 * Reads rows from m_fileCursor into fdList and marks each one encrypted. The post-increment
	 * check stops after nCount+1 rows: with nCount 5 it returns false after the sixth row and
	 * leaves the cursor open for the next call. Once moveToNext fails it closes the cursor and
	 * returns true, so callers loop until they get true.
	 */
	boolean nextFileData(ArrayList<FileData> fdList,int nCount) {
		int i=0;
		
		while(m_fileCursor.moveToNext()) {
			String strPath = m_fileCursor.getString(m_fileCursor.getColumnIndex("filePath"));
			String strHidePath = m_fileCursor.getString(m_fileCursor.getColumnIndex("hidePath"));
			int hide = m_fileCursor.getInt(m_fileCursor.getColumnIndex("hide"));
			int hideTag = m_fileCursor.getInt(m_fileCursor.getColumnIndex("hideTag"));
			FileData fd;
			
			if(hide == 1) {
				fd = getFileData(strHidePath, strPath); 
			} else {
				fd = getFileData(strPath); 
			}
			fd.setHidePath(strHidePath);
			fd.setHide(hide == 1);
			fd.setHideTag(hideTag);
			fd.setEncrypted(true);
			fdList.add(fd);
			if(i++ >= nCount) return false;
		}
		m_fileCursor.close();
		return true;
	}
	
	void appendFileData(FileData fd) {
		m_listData.add(fd);
	}
	@Override
	public int getCount() {
		return m_listData.size();
	}

	@Override
	public Object getItem(int position) {
		return m_listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder; 
		
		// Rows are recycled: a new view caches its child views in a FileViewHolder tag, so later
		// calls skip findViewById.
		if(convertView == null) {		
			convertView = m_inflater.inflate(R.layout.deaudio_file_item, null);
			viewHolder = new FileViewHolder();
			viewHolder.checkbox = (CheckBox)convertView.findViewById(R.id.fileChecked);
			viewHolder.fileName = (TextView)convertView.findViewById(R.id.fileName);
			viewHolder.fileDate = (TextView)convertView.findViewById(R.id.fileDate);
			viewHolder.fileSize = (TextView)convertView.findViewById(R.id.fileSize);
			viewHolder.image = (ImageView)convertView.findViewById(R.id.fileIcon);
			viewHolder.imgEnc = (ImageView)convertView.findViewById(R.id.fileEncrypted);
			convertView.setTag(viewHolder);
		} else 
			viewHolder = (FileViewHolder)convertView.getTag();
		// The listener is replaced before setChecked below, so the programmatic check updates this
		// position's item rather than the item a recycled row showed before.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){ //新增一个CheckBox选择监听器 
			@Override 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
				if(isChecked){ 
					m_listData.get(position).setSelected(true);
				}else{ 
					m_listData.get(position).setSelected(false); 
				} 
			} 
		}); 
		Boolean b = m_listData.get(position).isSelected(); 
		viewHolder.checkbox.setChecked(b);
		viewHolder.fileName.setText(m_listData.get(position).getAlias());
		viewHolder.fileDate.setText(m_listData.get(position).getFileDate());
		viewHolder.fileSize.setText(m_listData.get(position).getFileSize());
		
		// Encrypted rows get crypt_icon. Other rows get an icon looked up by extension, with
		// file_icon_2 used when the lookup returns null.
		if( m_listData.get(position).isEncrypted()) {
			viewHolder.image.setImageResource(R.drawable.crypt_icon);
		} else {
			String strFile = m_listData.get(position).getFilePath();
			File file = new File(strFile);
			String strExt = FileData.getFileExt(file);
			Integer nIconIndex = FileData.getFileIcon(strExt);
			
			if(nIconIndex != null) {
				viewHolder.image.setImageResource(nIconIndex);
			} else {
				viewHolder.image.setImageResource(R.drawable.file_icon_2);
			}
		}
		
		return convertView;
	}


}

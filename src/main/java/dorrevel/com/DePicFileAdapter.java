/*
 * Shows encrypted picture files for the current user as a checkable list, read from a PrivateDB
 * file cursor in batches. The constructor starts a PicBkThread and reads a first batch into the
 * list, and each row read is also submitted to that thread. The cursor stays open between
 * nextFileData calls, so each call resumes where the last stopped, and it is closed once
 * exhausted; rows collected outside the list enter it through appendFileData. Selection lives on
 * each FileData and is walked with getFirstSelected and then getNextSelected, which share currSel.
 */
package dorrevel.com;

import android.database.Cursor;
import android.os.Handler;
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

public class DePicFileAdapter extends BaseAdapter {
	
	DePicFileActivity m_activity;
	ArrayList<FileData> m_listData = new ArrayList<FileData>();
	LayoutInflater m_inflater;
	/**
	 * Receives every row read from the cursor; stopBkThread ends it only while it is still alive.
	 */
	PicBkThread m_bkThread;
	/**
	 * Left open between batches and closed only by nextFileData when no rows remain.
	 */
	Cursor m_fileCursor;
	public DePicFileAdapter(DePicFileActivity activity, String strImageType, Handler handler) {
		
		m_activity = activity;
		m_inflater = LayoutInflater.from(activity.getBaseContext());
		
		LoadEncPicFiles(strImageType);
	}
	
	/**
	 * Builds a fresh entry that is unselected and unencrypted; callers such as updateFile set the
	 * encryption flag afterwards.
	 */
	private FileData getFileData(File f) {
		
		FileData fd = new FileData();
		
		fd.setFilePath(f.getAbsolutePath());
		
		fd.setSelected(false);
		fd.setEncrypted(false);
		
		//file size		
		String strSize = String.format("%,d", f.length());
		// strSize holds the byte count with the default locale's grouping separators, so 1234567
		// bytes becomes "1,234,567" where the separator is a comma.
		fd.setFileSize(strSize);
		
		//file date
		Date d = new Date(Long.valueOf(f.lastModified()));
		SimpleDateFormat strToDate = new SimpleDateFormat("yy-MM-dd hh:mm:ss");
		fd.setFileDate(strToDate.format(d));
		
		fd.setAlias(f.getName());
		
		fd.setIsDir(f.isDirectory());
		
		return fd;
	}
	
	private FileData getFileData(String strFile) {
		File f = new File(strFile);
		return getFileData(f);
	}
	
	public void setSelected(int position, boolean b) {
		if((position >= 0) && (position < m_listData.size())) {
			m_listData.get(position).setSelected(b);
		}
	}
	
	public boolean isSelected(int position) {
		if((position >= 0) && (position < m_listData.size())) {
			return m_listData.get(position).isSelected(); 
		} else
			return false;
	}

	/**
	 * Position of the selection walk, shared by getFirstSelected and getNextSelected.
	 */
	int currSel = -1;
	public int getFirstSelected() {

		for(int i = 0; i < m_listData.size(); i++) {
			if(m_listData.get(i).isSelected()) {
				currSel = i;
				return i;
			}
		}
		return -1;
	}
	
	public int getNextSelected() {
		// With rows 1 and 4 checked, getFirstSelected gives 1, this call gives 4, and the next
		// gives -1.
		if((currSel >= 0) && (currSel < m_listData.size())) {
			int nextSel = -1;
			for(int i = currSel + 1; i < m_listData.size(); i++) {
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
		} else
			return -1;
	}
	
	/**
	 * An invalid index is caught and ignored, leaving the list unchanged.
	 */
	public void delFile(int i) {
		try {
			m_listData.remove(i);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Replaces entry i with data read from newPath, so its checked state is cleared; on any
	 * exception the stack trace is printed and the old entry stays.
	 */
	void updateFile(int i, String newPath, boolean encrypted) {
		try {
			FileData fd = getFileData(newPath);
			fd.setEncrypted(encrypted);
			m_listData.set(i, fd);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	public void stopBkThread() {
		if((m_bkThread != null) && m_bkThread.isAlive()) {
			m_bkThread.exit();
		}
	}
	
	void LoadEncPicFiles(String strImageType) {
		
		// The thread is started before the first batch so it is running when nextFileData submits
		// rows to it.
		m_bkThread = new PicBkThread(m_activity, true);
		m_bkThread.start();				
		
		m_fileCursor = PrivateDB.GetDB(m_activity).fileCursor(1, strImageType, SettingInfo.getInstance().UserName);
			
        // Reads the first rows on the calling thread; the cursor stays open for later calls.
        nextFileData(m_listData, 5);
	}
	
	// Returns true once the cursor is exhausted and closed, false if more rows remain.
	boolean nextFileData(ArrayList<FileData> fdList, int nCount) {
		// i counts rows added in this call, and the check after each add is i++ >= nCount, so a
		// call adds up to nCount + 1 rows: with nCount 5 it returns false right after the sixth
		// row.
		int i = 0;
		while(m_fileCursor.moveToNext()) {
			String strPath = m_fileCursor.getString(m_fileCursor.getColumnIndex("filePath"));
			String strHidePath = m_fileCursor.getString(m_fileCursor.getColumnIndex("hidePath"));
			int hide = m_fileCursor.getInt(m_fileCursor.getColumnIndex("hide"));
			int hideTag = m_fileCursor.getInt(m_fileCursor.getColumnIndex("hideTag"));
			FileData fd;
			// Rows with hide == 1 are built from both hidePath and filePath, others from filePath
			// alone; either way the row is marked encrypted and carries its hide fields.
			if(hide == 1) {
				fd = FileData.getFileData(strHidePath, strPath);
			} else {
				fd = FileData.getFileData(strPath);
			}
			
			fd.setHidePath(strHidePath);
			fd.setHide(hide == 1);
			fd.setHideTag(hideTag);
			fd.setEncrypted(true);
			// The same FileData object goes to the background thread and to fdList.
			m_bkThread.submit(fd);
			fdList.add(fd);
			
			if(i++ >= nCount) return false;
			
		}
		// Reached only when moveToNext finds no more rows.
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
	public Object getItem(int index) {
		
		return m_listData.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder;
		
		
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.depic_file_item, null);		
			viewHolder = new FileViewHolder();
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.fileChecked);
			viewHolder.fileDate = (TextView) convertView.findViewById(R.id.fileDate);
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			viewHolder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.fileIcon);
			viewHolder.imgEnc = (ImageView) convertView.findViewById(R.id.fileEncrypted);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FileViewHolder) convertView.getTag();
		}
		
		// The listener is replaced before setChecked so a recycled row writes to this position;
		// setChecked then reports the item's own value back.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
				m_listData.get(position).setSelected(isChecked);				
			}
			
		});
		
		Boolean b = m_listData.get(position).isSelected();
				
		viewHolder.checkbox.setChecked(b);
		viewHolder.fileName.setText(m_listData.get(position).getAlias());
		viewHolder.fileDate.setText(m_listData.get(position).getFileDate());
		viewHolder.fileSize.setText(m_listData.get(position).getFileSize());
		
		// Encrypted rows that are not hidden show the crypt icon; other rows show their bitmap, or
		// an icon chosen by file extension when noBitmap reports none.
		if(m_listData.get(position).isEncrypted() && !m_listData.get(position).isHide()) {
			viewHolder.image.setImageResource(R.drawable.crypt_icon);
		}
		else if (m_listData.get(position).noBitmap()) {
			String strExt = FileData.getFileExt(new File(m_listData.get(position).getFilePath()));
			viewHolder.image.setImageResource(FileData.getFileIcon(strExt));
		}
		else
			viewHolder.image.setImageBitmap(m_listData.get(position).getBitmap());
		return convertView;
	}
	
}

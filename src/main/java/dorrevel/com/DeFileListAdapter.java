/*
 * Backs a list view of encrypted file entries that are read from PrivateDB in batches, with a
 * check state and an optional bitmap for each row. The constructor starts PicBkThread before
 * loading the first batch, because nextFileData hands some rows to that thread; stopBkThread ends
 * it. A scan task keeps calling nextFileData and adds the rows through appendFileData.
 * getFirstSelected and getNextSelected share currSel to walk the checked rows, and getView picks
 * each row's icon from its encryption, hide flag, type and bitmap.
 */
package dorrevel.com;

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
import java.util.ArrayList;

public class DeFileListAdapter extends BaseAdapter{
	LayoutInflater m_inflater;
	Cursor m_fileCursor;
	int currSel = -1;
	ArrayList<FileData> m_listData = new ArrayList<FileData>();	
	PicBkThread m_bkThread;
	DeFileActivity m_activity;
	
	public DeFileListAdapter(DeFileActivity context) {
		m_activity = context;
		m_inflater = LayoutInflater.from(context.getBaseContext());
		m_bkThread = new PicBkThread(m_activity, true);
		m_bkThread.start();
		LoadEncFiles();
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
	 * Starts a walk over checked rows: stores the lowest checked index in currSel and returns it,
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
	 * Returns the next checked index after currSel and advances currSel, or returns -1 and resets
	 * currSel once none remain. With rows 0 and 2 checked, getFirstSelected gives 0, then this
	 * gives 2, then -1.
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
	 * Replaces entry i with data for newPath plus the given encryption flag. A bad index is caught
	 * and printed, and the list is left unchanged.
	 */
	void updateFile(int i, String newPath, boolean encrypted) {
		try {
			FileData fd = FileData.getFileData(newPath);			
			fd.setEncrypted(encrypted);
			m_listData.set(i, fd);
		} catch(Exception e) {
			e.printStackTrace();
		}				
	}
	/**
	 * Loads the first batch straight into m_listData, so rows exist before any scan task runs.
	 */
	void LoadEncFiles() {
		m_fileCursor = PrivateDB.GetDB(m_activity).fileCursor(SettingInfo.getInstance().UserName);
		nextFileData(m_listData, 5);
	}
	
	/**
	 * Reads up to nCount+1 rows into fdList per call (six for nCount 5) and returns false with the
	 * cursor still open. Once the rows run out, it closes the cursor and returns true.
	 */
	boolean nextFileData(ArrayList<FileData> fdList,int nCount) {
		int i=0;
		
		while(m_fileCursor.moveToNext()) {
			String strPath = m_fileCursor.getString(m_fileCursor.getColumnIndex("filePath"));
			String strHidePath = m_fileCursor.getString(m_fileCursor.getColumnIndex("hidePath"));
			int hide = m_fileCursor.getInt(m_fileCursor.getColumnIndex("hide"));
			int hideTag = m_fileCursor.getInt(m_fileCursor.getColumnIndex("hideTag"));
			int type = m_fileCursor.getInt(m_fileCursor.getColumnIndex("type"));
			FileData fd;
			// For hidden rows, size and date come from the hidden copy, while the alias and path
			// are switched back to the original file.
			if(hide == 1) {
				fd = FileData.getFileData(strHidePath); 
				File pnFile = new File(strPath);
				fd.setAlias(pnFile.getName());
				fd.setHide(true);
				fd.setHideTag(hideTag);
				fd.setFilePath(strPath);
				fd.setHidePath(strHidePath);
			} else {
				fd = FileData.getFileData(strPath); 
			}
			
			// These lines apply to every row, so for hidden rows they set the same values again;
			// every row is marked encrypted.
			fd.setHidePath(strHidePath);
			fd.setHide(hide == 1);
			fd.setHideTag(hideTag);
			fd.setEncrypted(true);
			fd.setFileType(type);
			// types 1 and 2 are handed to the background thread
			if(type == 1 || type == 2) {
				m_bkThread.submit(fd);
			}
			fdList.add(fd);
			if(i++ >= nCount) return false;
		}
		m_fileCursor.close();
		return true;
	}
	
	void appendFileData(FileData fd) {
		m_listData.add(fd);
	}
	/**
	 * Ends the background thread only if it is still running.
	 */
	public void stopBkThread() {
		if(m_bkThread.isAlive()) {
			m_bkThread.exit();
		}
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
		
		if(convertView == null) {		
			convertView = m_inflater.inflate(R.layout.defile_item, null);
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
		// Set before setChecked, so the programmatic check updates this position's item and not
		// the item a recycled row last showed.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){ //新增一个CheckBox选择监听器 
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
		
		// Rows whose type is not 1, or that are encrypted and not hidden, get crypt_icon or
		// decrypt_icon depending on encryption. A hidden type 1 row shows its bitmap once it has
		// one, and an extension icon until then. A non-hidden type 1 row loaded by nextFileData is
		// marked encrypted, so it shows crypt_icon.
		int type = m_listData.get(position).getFileType();
		if( (m_listData.get(position).isEncrypted() && !m_listData.get(position).isHide()) || type != 1) {
			if(m_listData.get(position).isEncrypted()) {
				viewHolder.image.setImageResource(R.drawable.crypt_icon);
			} else {
				viewHolder.image.setImageResource(R.drawable.decrypt_icon);
			}
		} else {
			if(m_listData.get(position).noBitmap()) {
				File file = new File(m_listData.get(position).getFilePath());
				String strExt = FileData.getFileExt(file);
				int nIconIndex = FileData.getFileIcon(strExt);
				viewHolder.image.setImageResource(nIconIndex);
			} else {
				
				viewHolder.image.setImageBitmap(m_listData.get(position).getBitmap());
			}
		}
		
		return convertView;
		
	}

}

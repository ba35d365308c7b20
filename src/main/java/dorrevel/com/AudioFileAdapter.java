/*
 * Backs a list of audio files with one FileData per row, filled from the platform's media store
 * when the adapter is built, most recently changed first. Each row carries a selection flag, set
 * by its row checkbox or by setSelected. Callers walk the selected rows with getFirstSelected
 * followed by repeated getNextSelected calls, which share the cursor currSel. updateFile swaps a
 * row for a new FileData after the file at that position has been renamed or its encryption has
 * changed.
 */
package dorrevel.com;

import android.database.Cursor;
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
import java.util.ArrayList;

public class AudioFileAdapter extends BaseAdapter{
	
	AudioFileActivity m_activity;
	ArrayList<FileData> m_listData = new ArrayList<FileData>();
	
	LayoutInflater m_inflater = null;
	
	public AudioFileAdapter(AudioFileActivity a) {
		m_activity = a;
		m_inflater = LayoutInflater.from(a);
		LoadMediaStoreAudios();
	}
	
	public void appendFile(String strFile) {
	}
	
	/**
	 * An out-of-range index makes remove throw, and the exception is swallowed, so the list stays
	 * unchanged.
	 */
	public void delFile(int i) {
		try {
			m_listData.remove(i);
		} catch (Exception e) {
		}
	}
	
	public void setSelected(int nPos, boolean bSel) {
		if (nPos >= 0 && nPos < m_listData.size()) {
			m_listData.get(nPos).setSelected(bSel);
		}
	}
	
	public boolean isSelected(int nPos) {
		boolean bRet = false;
		
		if (nPos >= 0 && nPos < m_listData.size()) {
			bRet = m_listData.get(nPos).isSelected();
		}
		
		return bRet;
	}
	
	/**
	 * Cursor of the selection walk: it starts at -1, getFirstSelected sets it, and it becomes -1
	 * when getNextSelected finds no later selected row.
	 */
	int currSel = -1;
	public int getFirstSelected() {
		int nRet = -1;
		
		for (int i = 0; i < m_listData.size(); i++) {
			if (m_listData.get(i).isSelected()) {
				nRet = i;
				this.currSel = i;
				break;
			}
		}
		
		return nRet;
	}
	
	/**
	 * Returns the first selected index after currSel, or -1. Once -1 is returned, currSel fails
	 * the range check, so later calls keep returning -1 until getFirstSelected restarts the walk.
	 * Example: with rows 1 and 4 selected, the calls give 1, then 4, then -1.
	 */
	public int getNextSelected() {
		int nRet = -1;
		
		if (currSel >=0 && currSel < m_listData.size()) {
			int nTmp = -1;
			for (int i = currSel + 1; i < m_listData.size(); i++) {
				if (m_listData.get(i).isSelected()) {
					nTmp = i;
					break;
				}
			}
			
			if (currSel == nTmp) {
				currSel = -1;
			} else {
				currSel = nTmp;
			}
			
			nRet = currSel;
		}
		
		return nRet;
	}
	
	/**
	 * Any exception, such as a bad position, is printed and leaves the old row in place.
	 */
	void updateFile(int nPos, String strPath, boolean bEncrypted) {
		try {
			FileData fd = FileData.getFileData(strPath);
			fd.setEncrypted(bEncrypted);
			m_listData.set(nPos, fd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads every external audio row ordered by date_modified descending and appends one FileData
	 * per row. When a FileData was built, it is tagged with the media store _ID. The cursor is
	 * closed after the loop.
	 */
	void LoadMediaStoreAudios() {
		
	    Cursor c = m_activity.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "date_modified DESC");
			
	    while (c.moveToNext()) {
	    	long nId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
	    	c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
	    	String strData = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
	    	FileData fd = FileData.getFileData(strData);
	    	if (fd != null) {
	    		fd.setMediaStoreId(nId);
	    	}
	    	m_listData.add(fd);
	    }
	    
	    c.close();	    
	}
	
	public void hideLoading() {
		
	}

	@Override
	public int getCount() {
		return m_listData.size();
	}

	@Override
	public Object getItem(int pos) {
		return m_listData.get(pos);
	}

	@Override
	public long getItemId(int itemId) {
		return itemId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileViewHolder holder;
		
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.audio_file_item, null);
			holder = new FileViewHolder();
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.fileChecked);
			holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			holder.fileDate = (TextView) convertView.findViewById(R.id.fileDate);
			holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			holder.image = (ImageView) convertView.findViewById(R.id.fileIcon);
			holder.imgEnc = (ImageView) convertView.findViewById(R.id.fileEncrypted);
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}
		
		// The listener is replaced before setChecked below, so that call and later taps write to
		// this position; otherwise a recycled view's old listener would update the row it showed
		// before.
		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_listData.get(position).setSelected(isChecked);
			}
		});
		
		Boolean bSelected = m_listData.get(position).isSelected();
		holder.checkbox.setChecked(bSelected);
		holder.fileName.setText(m_listData.get(position).getAlias());
		holder.fileDate.setText(m_listData.get(position).getFileDate());
		holder.fileSize.setText(m_listData.get(position).getFileSize());
		// The icon comes from the extension of the row's file path, passed through
		// FileData.getFileIcon.
		String strExt = FileData.getFileExt(new File(m_listData.get(position).getFilePath()));
		holder.image.setImageResource(FileData.getFileIcon(strExt));
		// Resource 0 clears the lock badge, so a view recycled from an encrypted row does not keep
		// it.
		if (m_listData.get(position).isEncrypted())
			holder.imgEnc.setBackgroundResource(R.drawable.lock);
		else
			holder.imgEnc.setBackgroundResource(0);
		
		return convertView;
	}

}

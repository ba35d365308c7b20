/*
 * Backs a list of stored video entries read from a PrivateDB cursor. Each row becomes a FileData
 * with a formatted size, date and name, and is drawn as a checkbox row with an icon. The
 * constructor opens the cursor and loads the first batch; later batches come from nextFileData and
 * reach m_listData through appendFileData. To read the selection, call getFirstSelected once, then
 * call getNextSelected until it returns -1, since both share currSel.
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
import java.util.HashMap;

public class DeVideoFileAdapter extends BaseAdapter {
    ArrayList <FileData> m_listData = new ArrayList <FileData>();
    /**
     * Position of the selection walk; -1 means no walk is running or the last one ended.
     */
    int currSel = -1;
    LayoutInflater m_inflater;
    Context m_context;
    HashMap<String, Object> m_iconData;
    /**
     * Stays open between nextFileData calls and is closed only after its last row has been read.
     */
    Cursor m_fileCursor;

	public DeVideoFileAdapter(Context context) {
		super();
        m_context = context;
        m_inflater = LayoutInflater.from(context);
		LoadEncVideoFiles();
	}

    /**
     * Builds an unselected, unencrypted entry from the file's own metadata; %,d groups the byte
     * count, so 1234567 becomes 1,234,567 with the default locale's separator.
     */
    private FileData getFileData(File f) {
    	FileData fd = new FileData();
    	fd.setFilePath(f.getAbsolutePath());
    	fd.setSelected(false);
    	fd.setEncrypted(false);
    	String strSize = String.format("%,d", f.length());
    	fd.setFileSize(strSize);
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

    /**
     * For hidden entries the size, date and directory flag come from the file at strHidePath,
     * while the stored path and displayed name come from strPath.
     */
    private FileData getFileData(String strHidePath, String strPath) {
    	FileData fd = new FileData();
    	File f = new File(strHidePath);
    	File f_org = new File(strPath);
    	fd.setFilePath(f_org.getAbsolutePath());
    	fd.setSelected(false);
    	fd.setEncrypted(false);
    	String strSize = String.format("%,d", f.length());
    	fd.setFileSize(strSize);
    	Date d = new Date(Long.valueOf(f.lastModified()));
    	SimpleDateFormat strToDate = new SimpleDateFormat("yy-MM-dd hh:mm:ss");
    	fd.setFileDate(strToDate.format(d));
    	fd.setAlias(f_org.getName());
    	fd.setIsDir(f.isDirectory());
    	return fd;
	}

	public void setSelected(int position, boolean b) {
		if (position >=0 && position < m_listData.size() )
			m_listData.get(position).setSelected(b);
	}

	public boolean isSelected(int position) {
		if (position >=0 && position < m_listData.size() )
			return m_listData.get(position).isSelected();
		else
			return false;
	}

	public int getFirstSelected() {
		for(int i = 0; i < m_listData.size(); i++){
			if (m_listData.get(i).isSelected() ) {
				currSel = i;
				return i;
			}
		}
		return -1;
	}

	public int getNextSelected() {
	    // Without a prior successful getFirstSelected, or after the walk has ended, currSel is out
	    // of range and the walk yields nothing more.
	    if (currSel < 0 || currSel >= m_listData.size() ) {
	    	return -1;
	    }

	    int nextSel = -1;
		for(int i = currSel+1; i < m_listData.size(); i++){
			if (m_listData.get(i).isSelected() ) {
				nextSel = i;
				break;
			}
		}
		// When no later selected row exists, nextSel stays -1, so currSel becomes -1 and the walk
		// ends; selections at 1 and 4 yield 1, then 4, then -1.
		if (currSel == nextSel)
			currSel = -1;
		else
			currSel = nextSel;

		return currSel;
	}

    /**
     * Replaces entry i with a new FileData built from newPath, so its selection is cleared; a bad
     * index is caught and only logged.
     */
    void updateFile(int i, String newPath, boolean encrypted) {
		try {
	    	FileData fd = getFileData(newPath);
	    	fd.setEncrypted(encrypted);
	    	m_listData.set(i, fd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * An out-of-range index is caught and ignored, leaving the list unchanged.
     */
    public void delFile(int i) {
		try {
	    	m_listData.remove(i);
		} catch (Exception e) {
		}
	}

    /**
     * Runs from the constructor, so the first batch is read synchronously and later reads continue
     * from the same cursor position.
     */
    void LoadEncVideoFiles() {
    	PrivateDB db = PrivateDB.GetDB(m_context);
    	m_fileCursor = db.fileCursor(2, SettingInfo.getInstance().UserName);
        nextFileData(m_listData, 5);
   	}

    /**
     * Adds up to nCount+1 rows per call because the check follows the add and i starts at 0: with
     * nCount 5, the sixth row makes it return false. false means rows may remain; true means the
     * cursor ran out and was closed, so callers stop there.
     */
    boolean nextFileData(ArrayList <FileData> fdList, int nCount) {
		int nIdxPath = m_fileCursor.getColumnIndex("filePath");
		int nIdxHidePath = m_fileCursor.getColumnIndex("hidePath");
		int nIdxHide = m_fileCursor.getColumnIndex("hide");
		int nIdxHideTag = m_fileCursor.getColumnIndex("hideTag");
		int i = 0;
		while( m_fileCursor.moveToNext()) {
			String strPath = m_fileCursor.getString(nIdxPath);
			String strHidePath = m_fileCursor.getString(nIdxHidePath);
			int hide = m_fileCursor.getInt(nIdxHide);
			int hideTag = m_fileCursor.getInt(nIdxHideTag);
			//add to filedata list
			FileData fd;
			if (hide == 1) {
				fd = getFileData(strHidePath, strPath);
			} else {
				fd = getFileData(strPath);
			}
			fd.setHidePath(strHidePath);
			fd.setHide(hide==1 ? true: false);
			fd.setHideTag(hideTag);
			// Every row from the cursor is marked encrypted, so getView shows the crypt icon for
			// it.
			fd.setEncrypted(true);
			fdList.add(fd);
			if (i++ >= nCount) {
				return false;
			}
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

        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.devideo_file_item, null);
            viewHolder = new FileViewHolder();
            viewHolder.checkbox = (CheckBox)convertView.findViewById(R.id.fileChecked);
            viewHolder.fileName = (TextView)convertView.findViewById(R.id.fileName);
            viewHolder.fileDate = (TextView)convertView.findViewById(R.id.fileDate);
            viewHolder.fileSize = (TextView)convertView.findViewById(R.id.fileSize);
            viewHolder.image = (ImageView)convertView.findViewById(R.id.fileIcon);
            viewHolder.imgEnc = (ImageView)convertView.findViewById(R.id.fileEncrypted);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileViewHolder)convertView.getTag();
        }
        
        // The listener is replaced before setChecked, so the check below writes to this position
        // and not to the row this recycled view showed before.
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		m_listData.get(position).setSelected(isChecked);
        	}
        });

        Boolean b = m_listData.get(position).isSelected();
        viewHolder.checkbox.setChecked(b);
        
        String strName = m_listData.get(position).getAlias();
        viewHolder.fileName.setText(strName);
        viewHolder.fileDate.setText(m_listData.get(position).getFileDate());
        viewHolder.fileSize.setText(m_listData.get(position).getFileSize());
        	
        if (m_listData.get(position).isEncrypted()) {
        	viewHolder.image.setImageResource(R.drawable.crypt_icon);
        } else {
        	// Unencrypted entries, such as those replaced through updateFile, get an icon chosen
        	// by file extension, with a generic icon when FileData has none for it.
        	String strFile = m_listData.get(position).getFilePath();
        	String strExt = FileData.getFileExt(new File(strFile));
        	Integer nIconIndex = FileData.getFileIcon(strExt);
        	if( nIconIndex != null )
        		viewHolder.image.setImageResource(nIconIndex);
        	else
        		viewHolder.image.setImageResource(R.drawable.file_icon_2);
        }

        return convertView;
    }
}

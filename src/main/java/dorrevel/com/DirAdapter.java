/*
 * Lists the subdirectories of a folder, sorted by name ignoring case, as rows with a radio button
 * so that one folder can be picked. ChangeDir refills the list when the user goes down or up, and
 * m_nDepth counts levels below the root, so climbing back to depth 0 reloads m_topDirs. The picked
 * row is tracked by m_nSeledPos and its button by m_btnSeled, and getView forces each bound row's
 * selected flag to agree with m_nSeledPos.
 */
package dorrevel.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class DirAdapter extends BaseAdapter {
    ArrayList <FileData> m_listData = new ArrayList <FileData>();
    int currSel = -1;
    LayoutInflater m_inflater;
    Context m_context;
    /**
     * Levels below the root; ChangeDir keeps it from going below 0.
     */
    int m_nDepth = 0;
    int m_nSeledPos = -1;
    RadioButton m_btnSeled = null;
    String m_topDirs = "/";

	public DirAdapter(Context context, String strRoot) {
		super();
        m_context = context;
        m_inflater = LayoutInflater.from(context);
        m_topDirs = strRoot;
		m_nDepth = 0;
		fillTopDir(strRoot);
	}

    private void fillDir(String strDir) {
        File parent = new File(strDir);
        File[] files = parent.listFiles();
        // listFiles returns null for a non-directory or an I/O error, and the list then stays as
        // the caller cleared it, empty.
        if (files == null) {
            return;
        }

        if (files.length > 0) {
            Arrays.sort(files, FILE_NAME_ORDER);
        }

        for (int i=0; i < files.length; i++) {
        	FileData fd = getFileData(files[i]);
        	if (fd != null) {
        		m_listData.add(fd);
        	}
        }
	}

    private void fillTopDir(String strRoot) {
        m_listData.clear();
		m_nDepth = 0;
        fillDir(strRoot);
	}

    /**
     * Returns null for anything that is not a directory, which is how fillDir leaves plain files
     * out.
     */
    private FileData getFileData(File f) {
    	FileData fd = null;
    	if (f.isDirectory()) {
    		fd = new FileData();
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
    	}
    	return fd;
	}

    private FileData getFileData(String strFile) {
    	File f = new File(strFile);
    	return getFileData(f);
	}

	void ChangeDir(String dirPath, boolean toParent) {
		m_nSeledPos = -1;
		m_btnSeled = null;
        // Going up: after descending from the root to A to B (depth 2), going up to A gives depth
        // 1 and lists A; going up again gives depth 0 and relists the root, ignoring dirPath.
        if (toParent) {
        	if (m_nDepth > 0)
        		m_nDepth--;
        	if (m_nDepth > 0) {
        		m_listData.clear();
        		fillDir(dirPath);
        	}
        	else {
        		fillTopDir(m_topDirs);
        	}
        } else {
    		m_listData.clear();
            fillDir(dirPath);
    		m_nDepth++;
        }
    }

	/**
	 * Toggles rather than sets the flag; getView overwrites it from m_nSeledPos the next time that
	 * row is bound.
	 */
	public void setSelected(int position) {
		if (position >=0 && position < m_listData.size() ) {
			boolean b = !m_listData.get(position).isSelected();
			m_listData.get(position).setSelected(b);
		}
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

	/**
	 * Returns -1 and ends the walk once no selected row follows currSel.
	 */
	public int getNextSelected() {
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
		if (currSel == nextSel)
			currSel = -1;
		else
			currSel = nextSel;

		return currSel;
	}

	/**
	 * Names that differ only in case compare equal and keep the order listFiles gave them, since
	 * Arrays.sort on objects is stable.
	 */
	final Comparator<File> FILE_NAME_ORDER = new Comparator<File>() {
		public int compare(File n1, File n2) {
			return n1.getName().compareToIgnoreCase(n2.getName());
		}
	};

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
        DirViewHolder viewHolder;

        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.folder_view_item, null);
            viewHolder = new DirViewHolder();
            viewHolder.imgDir = (ImageView)convertView.findViewById(R.id.dirIcon);
            viewHolder.txtName = (TextView)convertView.findViewById(R.id.dirName);
            viewHolder.radioSel = (RadioButton)convertView.findViewById(R.id.dirSeled);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DirViewHolder)convertView.getTag();
        }
        
        // Clicking a different row unchecks the remembered button and clears the old row's flag
        // before the new one is recorded.
        viewHolder.radioSel.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (position != m_nSeledPos) {
        			if (m_btnSeled != null)
        				m_btnSeled.setChecked(false);
        			if (m_nSeledPos >= 0 && m_nSeledPos < m_listData.size())
        				m_listData.get(m_nSeledPos).setSelected(false);
        		}

        		m_nSeledPos = position;
        		m_btnSeled = (RadioButton)v;
        		m_listData.get(position).setSelected(true);
        	}
        });

        // Bound rows are reconciled with m_nSeledPos; when the selected row is rebound into a
        // recycled view, a non-null m_btnSeled is pointed at this view's button so that a later
        // click unchecks the right one.
        if (position != m_nSeledPos) {
        	viewHolder.radioSel.setChecked(false);
        	m_listData.get(position).setSelected(false);
        } else {
        	viewHolder.radioSel.setChecked(true);
        	m_listData.get(position).setSelected(true);
    		if (m_btnSeled != null) {
				if (viewHolder.radioSel != m_btnSeled)
					m_btnSeled = viewHolder.radioSel;
    		}
        }
    		
        viewHolder.radioSel.setChecked(m_listData.get(position).isSelected());
        viewHolder.txtName.setText(m_listData.get(position).getAlias());
        viewHolder.imgDir.setImageResource(R.drawable.folder_icon);

        return convertView;
    }
}

/*
 * Backs a file-browser list: it keeps one FileData row per visible file or folder, builds the rows
 * from disk listings, and binds them to item views showing a checkbox, name, date, size, type icon
 * and lock badge. The constructor shows the top-level directories, and ChangeDir refills the rows
 * as the user moves down or up. Depth is tracked in m_nDepth, so going back to depth zero restores
 * the top view. Selection lives in each row's flag, set by setSelected or the checkbox, and is
 * walked with getFirstSelected followed by repeated getNextSelected calls.
 */
package dorrevel.com;

import android.content.Context;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class BrFileListAdapter extends BaseAdapter {
    /**
     * Cursor shared by getFirstSelected and getNextSelected; -1 means no walk is in progress or
     * the walk has ended.
     */
    int currSel = -1;

    ArrayList<FileData> m_listData = new ArrayList<FileData>();
    ArrayList<String> m_topDirs = new ArrayList<String>();
    /**
     * Levels below the top view; 0 means the rows show the top directories from m_topDirs.
     */
    int m_nDepth = 0;
    LayoutInflater m_inflater;
    Context m_context;

    public BrFileListAdapter(Context context, ArrayList<String> arDir) {
        m_context = context;
        m_inflater = LayoutInflater.from(context);

        m_topDirs = arDir;
        m_nDepth = 0;

        fillTopDir(arDir);

    }

    /**
     * Sorts by name ignoring case, so "b.txt" and "A.txt" list as A.txt, then b.txt.
     */
    final Comparator<File> FILE_NAME_ORDER = new Comparator<File>() {
        public int compare(File n1, File n2) {
            return n1.getName().compareToIgnoreCase(n2.getName());
        }
    };

    /**
     * Appends to m_listData without clearing it, so every caller clears the list first or the new
     * rows are added to the old ones.
     */
    private void fillDir(String strDir) {
        try {
            File parent = new File(strDir);

            File[] files = parent.listFiles();
            // listFiles returns null when the path is not a readable directory; the list is then
            // left as the caller prepared it.
            if (files == null)
                return;

            if (files.length > 0)
                Arrays.sort(files, FILE_NAME_ORDER);
            int i = 0;
            // Skips names starting with a dot and the exact names "asec" and "secure"; every other
            // entry becomes one row, in sorted order.
            while (i < files.length) {
                // exclude hidden and system file items.
                if (files[i].getName().charAt(0) == '.'
                        || files[i].getName().compareTo("asec") == 0
                        || files[i].getName().compareTo("secure") == 0) {
                    i++;
                    continue;
                }
                m_listData.add(getFileData(files[i]));

                i++;
            }
        } catch (Exception e) {
            // Any exception stops the listing, and the rows already appended stay in the list.
            e.printStackTrace();
        }

    }

    /**
     * An empty list leaves the current rows unchanged. With several top directories each one
     * becomes a row; with exactly one, its contents are listed directly at depth 0.
     */
    private void fillTopDir(ArrayList<String> arDirs) {
        if (arDirs.size() > 0) {
            m_listData.clear();
            m_nDepth = 0;
            if (arDirs.size() > 1) {
                for (int i = 0; i < arDirs.size(); i++) {
                    if (arDirs.get(i).charAt(0) == '.'
                            || arDirs.get(i).compareTo("asec") == 0
                            || arDirs.get(i).compareTo("secure") == 0)
                        continue;
                    m_listData.add(getFileData(arDirs.get(i)));
                }
            } else
                fillDir(arDirs.get(0));
        }
    }

    /**
     * Each row starts unselected and unencrypted; updateFile sets the encrypted flag afterwards.
     */
    private FileData getFileData(File f) {
        FileData fd = new FileData();
        fd.setFilePath(f.getAbsolutePath());
        fd.setSelected(false);
        fd.setEncrypted(false);
        // The size gets grouping separators, for example 1234567 bytes becomes "1,234,567" with
        // the default locale's separator.
        String strSize = String.format("%,d", f.length());
        fd.setFileSize(strSize);

        Date d = new Date(Long.valueOf(f.lastModified()));
        // The date uses a two-digit year and the 12-hour "hh" field, so a file modified at
        // 15:04:05 shows its hour as 03.
        SimpleDateFormat strToDate = new SimpleDateFormat("yy-MM-dd hh:mm:ss");
        strSize = strToDate.format(d);
        fd.setFileDate(strSize);
        fd.setAlias(f.getName());
        fd.setIsDir(f.isDirectory());

        return fd;
    }

    private FileData getFileData(String strFile) {
        File f = new File(strFile);

        return getFileData(f);
    }

    /**
     * Entering a folder clears the rows, lists dirPath and adds one level. Going up first drops a
     * level: from depth 2 it lands on depth 1 and lists dirPath, so the caller must pass the
     * parent path; from depth 1 it reaches 0 and rebuilds the top view, ignoring dirPath.
     */
    void ChangeDir(String dirPath, boolean toParent) {
        if (toParent) {
            if (m_nDepth > 0)
                m_nDepth--;
            if (m_nDepth > 0) {
                m_listData.clear();
                fillDir(dirPath);
            } else
                fillTopDir(m_topDirs);
        } else {
            m_listData.clear();
            fillDir(dirPath);
            m_nDepth++;
        }
    }

    public void setSelected(int position) {
        if (position >= 0 && position < m_listData.size()) {
            // Toggles the flag; an out-of-range position is ignored.
            Boolean bSelected = !m_listData.get(position).isSelected();
            m_listData.get(position).setSelected(bSelected);
        }
    }

    public boolean isSelected(int position) {
        if (position >= 0 && position < m_listData.size())
            return m_listData.get(position).isSelected();
        else
            return false;
    }

    /**
     * Starts a walk at the lowest selected row and stores it in currSel.
     */
    public int getFirstSelected() {
        for (int i = 0; i < m_listData.size(); i++) {
            if (m_listData.get(i).isSelected()) {
                currSel = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * With rows 1 and 4 selected, getFirstSelected returns 1, the next call returns 4, and the one
     * after that returns -1. That sets currSel to -1, so later calls keep returning -1 until
     * getFirstSelected is called again.
     */
    public int getNextSelected() {
        if (currSel < 0 || currSel >= m_listData.size())
            return -1;
        int nextSel = -1;
        for (int i = currSel + 1; i < m_listData.size(); i++) {
            if (m_listData.get(i).isSelected()) {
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
     * Rebuilds row i from newPath so its name, size and date match the file on disk. An
     * out-of-range index throws inside the try block and is only printed.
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

    public int getCount() {
        return m_listData.size();
    }

    public Object getItem(int position) {
        return m_listData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled views keep their FileViewHolder in the view tag, which saves repeating the
     * findViewById lookups.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileViewHolder viewHolder;
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.brfile_item, null);
            viewHolder = new FileViewHolder();
            viewHolder.checkbox = (CheckBox) convertView
                    .findViewById(R.id.fileChecked);
            viewHolder.fileName = (TextView) convertView
                    .findViewById(R.id.fileName);
            viewHolder.fileDate = (TextView) convertView
                    .findViewById(R.id.fileDate);
            viewHolder.fileSize = (TextView) convertView
                    .findViewById(R.id.fileSize);
            viewHolder.image = (ImageView) convertView
                    .findViewById(R.id.fileIcon);
            viewHolder.imgEnc = (ImageView) convertView
                    .findViewById(R.id.fileEncrypted);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FileViewHolder) convertView.getTag();
        }

        // The listener is replaced before setChecked. The recycled checkbox's old listener would
        // otherwise write this row's state into the row it last showed; with the new listener in
        // place, setChecked only writes the same value back to this row.
        viewHolder.checkbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        m_listData.get(position).setSelected(isChecked);

                    }
                });
        Boolean b = m_listData.get(position).isSelected();
        viewHolder.checkbox.setChecked(b);
        viewHolder.fileName.setText(m_listData.get(position).getAlias());
        viewHolder.fileDate.setText(m_listData.get(position).getFileDate());
        viewHolder.fileSize.setText(m_listData.get(position).getFileSize());
        // Folders hide the size but keep its space, because INVISIBLE still holds the layout slot;
        // files get an icon looked up by extension.
        if (m_listData.get(position).isDirectory()) {
            viewHolder.fileSize.setVisibility(View.INVISIBLE);
            viewHolder.image.setImageResource(R.drawable.folder_icon);
        } else {
            viewHolder.fileSize.setVisibility(View.VISIBLE);
            String strFile = m_listData.get(position).getFilePath();
            String strExt = FileData.getFileExt(new File(strFile));
            Integer nIconIndex = FileData.getFileIcon(strExt);
            // Falls back to a generic file icon when no icon is mapped to the extension.
            if (nIconIndex != null)
                viewHolder.image.setImageResource(nIconIndex);
            else
                viewHolder.image.setImageResource(R.drawable.file_icon_2);
        }

        // Resource 0 clears the lock badge so a recycled view does not keep it from an encrypted
        // row.
        if (viewHolder.imgEnc != null) {
            if (m_listData.get(position).isEncrypted())
                viewHolder.imgEnc.setBackgroundResource(R.drawable.lock);
            else
                viewHolder.imgEnc.setBackgroundResource(0);
        }

        return convertView;
    }
}

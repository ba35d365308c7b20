/*
 * Shows a file list in a ListView, one row per file with a checkbox, date, size, type icon and
 * lock mark. At the top level the rows are the given directories themselves, or, when exactly one
 * is given, that directory's contents sorted by name. ChangeDir refills m_listData as the user
 * moves down or up, and it tracks the depth so that going up to depth 0 restores the top level.
 * Selection is stored in each FileData and is read by calling getFirstSelected and then
 * getNextSelected repeatedly, which share the cursor currSel. delFile and updateFile change
 * m_listData without calling notifyDataSetChanged.
 */
package dorrevel.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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

public class FileExpAdapter extends BaseAdapter {

	/**
	 * Cursor for the getFirstSelected/getNextSelected walk; -1 means no walk has started or the
	 * last one ran out of selected rows.
	 */
	int currSel = -1; // 当前选中索引
	
	ArrayList<FileData> m_listData = new ArrayList<FileData>();//保存文件数据
	ArrayList<String> m_topDirs = new ArrayList<String>(); //保存最上层的目录
	/**
	 * Goes up by one on each descent and down by one on each ascent; at 0 the list holds the top
	 * level built from m_topDirs.
	 */
	int m_nDepth = 0; // 当前扫描目录的深度，0为首层
	
	/**
	 * Case-insensitive name order, so "b.txt" sorts before "C.txt" even though 'C' comes before
	 * 'b' in a plain comparison.
	 */
	final Comparator<File> FILE_NAME_ORDER = new Comparator<File>() {
		public int compare(File n1, File n2) {
			return n1.getName().compareToIgnoreCase(n2.getName());
		}
	};
	
	Context m_context;
	LayoutInflater m_inflater;
	
	public FileExpAdapter(Context context, final ArrayList<String> arDir) { // 数据来源是一个文件列表
		m_context = context;
		m_inflater = LayoutInflater.from(context);

		// The caller's list is kept by reference, so returning to the top level later rebuilds
		// from whatever that list holds at that time.
		m_topDirs = arDir;
		m_nDepth = 0;
		this.fillTopDir(arDir);
	}
	
	/**
	 * Appends and never clears, so callers clear m_listData first. listFiles returns null for a
	 * path that is not a readable directory, which leaves the list unchanged.
	 */
	private void fillDir(String strDir) { // 扫描子目录
		File[] files;
		try {
			File parent = new File(strDir);
			files = parent.listFiles();
			if(files != null) {
				if(files.length > 0)
					Arrays.sort(files, FILE_NAME_ORDER);
				for(int i=0;i<files.length;i++) {
					m_listData.add(this.getFileData(files[i]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fillTopDir(final ArrayList<String> arDirs) { // 扫描最上层目录
		// An empty directory list leaves both m_listData and m_nDepth as they were.
		if(arDirs.size() > 0) {
			m_listData.clear();
			m_nDepth = 0;
			
			if(arDirs.size() > 1) { // 有多个目录
				for (int i = 0; i < arDirs.size(); i++) {
					m_listData.add(this.getFileData(arDirs.get(i)));
				}
			} else// 仅一个目录	
				fillDir(arDirs.get(0));
		}
	}

	private FileData getFileData(File f){
		FileData fd = new FileData();
		fd.setFilePath(f.getAbsolutePath());
		fd.setSelected(false);
		fd.setEncrypted(false);
		
		// Size with locale digit grouping, e.g. 1234567 bytes gives "1,234,567" in an English
		// locale; directories get a size too, but getView hides it.
		String strSize = String.format("%,d", f.length());
		fd.setFileSize(strSize);
		Date d = new Date(Long.valueOf(f.lastModified()));
		
		SimpleDateFormat strToDate = new SimpleDateFormat("yy-MM-dd hh:mm:ss");  
		fd.setFileDate(strToDate.format(d));
		fd.setAlias(f.getName());
		
		fd.setIsDir(f.isDirectory());
		return fd;
	}
	private FileData getFileData(String strFile){
		File f = new File(strFile);
		return this.getFileData(f);
	}
	
	/**
	 * dirPath must be the directory to show after the move, even when going to a parent; this
	 * method does not compute the parent. Example: at depth 2, going up lists dirPath at depth 1;
	 * going up again drops to depth 0, ignores dirPath and rebuilds the top level.
	 */
	void ChangeDir(String dirPath, boolean toParent) { // 转换目录
		if(toParent) {
			if(m_nDepth > 0) --m_nDepth;
			if (m_nDepth > 0) {
				m_listData.clear();
				this.fillDir(dirPath);
			}
			else fillTopDir(m_topDirs);
		}
		else {
			m_listData.clear();
			this.fillDir(dirPath);
			// Depth rises after the fill even when dirPath cannot be listed and the list stays
			// empty.
			m_nDepth++;
		}
	}

	public void setSelected(int position, boolean b) {
		if(position >=0 && position<m_listData.size()) {
			m_listData.get(position).setSelected(b);
		}
	}
	
	public boolean isSelected(int position) {
		if(position >=0 && position<m_listData.size()) {
			return m_listData.get(position).isSelected();
		}
		return false;
	}
	
	public int getFirstSelected() {
		for(int i=0;i<m_listData.size();i++) {
			if(m_listData.get(i).isSelected()) {
				currSel = i;
				return i;
			}
		}
		return -1;
	}
	/**
	 * Depends on getFirstSelected having set currSel. With rows 1 and 4 selected, the first call
	 * gives 1 and the next gives 4. The call after that finds nothing, stores -1 in currSel and
	 * returns -1, and every later call returns -1 until getFirstSelected runs again.
	 */
	public int getNextSelected() {
		if(currSel < 0 || currSel >= m_listData.size())
			return -1;
		
		int nextSel = -1;
		for(int i=currSel+1;i<m_listData.size();i++) {
			if(m_listData.get(i).isSelected()) {
				nextSel = i;
				break;
			}
		}
		if(currSel == nextSel)
			currSel = -1;
		else
			currSel = nextSel;
		
		return currSel;
	}
	/**
	 * An out-of-range index throws inside remove and is swallowed, leaving the list unchanged;
	 * after a removal, later rows shift up by one.
	 */
	public void delFile(int i) { // 删除文件
		try {
			m_listData.remove(i);
		} catch (Exception e) {
		}
	}
	/**
	 * Rebuilds the row from the file now at newPath and then applies the caller's encrypted flag,
	 * because getFileData always sets it to false; an out-of-range i is caught and logged.
	 */
	void updateFile(int i, String newPath, boolean encrypted) {
		try {
			FileData fd = this.getFileData(newPath);
			fd.setEncrypted(encrypted);
			m_listData.set(i, fd);
		} catch (Exception e) {
			e.printStackTrace();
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
		// The row position serves as the id, so ids change whenever rows are removed or the list
		// is refilled.
		return position;
	}

	/**
	 * Rows are recycled: the holder stored as the view's tag caches the child views, so
	 * findViewById runs only when a row is first inflated.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.fileexp_item, null);
			viewHolder = new FileViewHolder();
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.fileChecked);
			viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			viewHolder.fileDate = (TextView) convertView.findViewById(R.id.fileDate);
			viewHolder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.fileIcon);
			viewHolder.imgEnc = (ImageView) convertView.findViewById(R.id.fileEncrypted);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FileViewHolder) convertView.getTag();
		}

		// The listener is replaced before the setChecked call below, so restoring a recycled
		// checkbox's state writes into this row's FileData, not into the row the view showed
		// before.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						m_listData.get(position).setSelected(isChecked);
					}
				});

		Boolean b = m_listData.get(position).isSelected();
		viewHolder.checkbox.setChecked(b);

		viewHolder.fileName.setText(m_listData.get(position).getAlias());
		viewHolder.fileDate.setText(m_listData.get(position).getFileDate());
		viewHolder.fileSize.setText(m_listData.get(position).getFileSize());

		if(m_listData.get(position).isDirectory()) { // 是目录
			viewHolder.fileSize.setVisibility(View.INVISIBLE);
			viewHolder.image.setImageResource(R.drawable.folder_icon);
		}
		else { // 文件，根据扩展名获取相应的图标
			viewHolder.fileSize.setVisibility(View.VISIBLE);
			
			String strFile = m_listData.get(position).getFilePath();
			String strExt = FileData.getFileExt(new File(strFile));
			// A null from getFileIcon means no icon is known for the extension, so the generic
			// file icon is used.
			Integer nIconIndex = FileData.getFileIcon(strExt);
			if(nIconIndex != null)
				viewHolder.image.setImageResource(nIconIndex);
			else
				viewHolder.image.setImageResource(R.drawable.file_icon_2);
		}
		
		// The lock view is checked for null before use; background 0 clears a lock left over from
		// a recycled row.
		if(viewHolder.imgEnc != null) {
			if(m_listData.get(position).isEncrypted())
				viewHolder.imgEnc.setBackgroundResource(R.drawable.lock);
			else
				viewHolder.imgEnc.setBackgroundResource(0);
		}
		return convertView;
	}

	/**
	 * Scales each axis on its own, so the aspect ratio can change: a 200x100 bitmap scaled to
	 * 100x100 uses factors 0.5 and 1.0. The float casts stop 100/200 from truncating to 0, and the
	 * final true turns on filtering while resampling.
	 */
	public static Bitmap zoomBitmap(Bitmap target, int TARGET_WIDTH, int TARGET_HEIGHT) {
		int width = target.getWidth();
		int height = target.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) TARGET_WIDTH / width);
		float scaleHeight = ((float) TARGET_HEIGHT / height);
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap result = Bitmap.createBitmap(target, 0, 0, width, height, matrix, true);
		return result;
	}
}

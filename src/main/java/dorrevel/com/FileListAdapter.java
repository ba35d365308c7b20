/*
 * Lists files for selection in a ListView using the file_item row layout, one row per entry with a
 * checkbox, date, size, type icon and lock mark. The top level is either the given roots
 * themselves or, with exactly one root, that root's children. Hidden names and the names "asec"
 * and "secure" are left out both there and in each directory opened through ChangeDir. ChangeDir
 * keeps a depth counter so that climbing back to depth 0 rebuilds the top level from m_topDirs.
 * Selected rows are collected by calling getFirstSelected once and then getNextSelected until it
 * returns -1; the two calls share the cursor currSel.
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

public class FileListAdapter extends BaseAdapter {

	/**
	 * Position reached by the selection walk; -1 before getFirstSelected finds a row and after
	 * getNextSelected runs out of rows.
	 */
	int currSel = -1; // 当前选中索引
	
	ArrayList<FileData> m_listData = new ArrayList<FileData>();//保存文件数据
	ArrayList<String> m_topDirs = new ArrayList<String>(); //保存最上层的目录
	/**
	 * Counts levels below the top; ChangeDir uses it to decide whether going up lists a directory
	 * or restores the roots.
	 */
	int m_nDepth = 0; // 当前扫描目录的深度，0为首层
	
	/**
	 * Orders entries by name ignoring case, so "apps" and "Apps" sort next to each other rather
	 * than by character code.
	 */
	final Comparator<File> FILE_NAME_ORDER = new Comparator<File>() {
		public int compare(File n1, File n2) {
			return n1.getName().compareToIgnoreCase(n2.getName());
		}
	};
	
	Context m_context;
	LayoutInflater m_inflater;
	
	public FileListAdapter(Context context, final ArrayList<String> arDir) { // 数据来源是一个文件列表
		m_context = context;
		m_inflater = LayoutInflater.from(context);

		// The same list object is reused on every return to the top level, so changes the caller
		// makes to it appear then.
		m_topDirs = arDir;
		m_nDepth = 0;
		this.fillTopDir(arDir);
	}
	
	/**
	 * Adds to m_listData without clearing it; ChangeDir and fillTopDir clear first. A path that
	 * cannot be listed gives null from listFiles and adds nothing.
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
					// Skips names starting with '.' and names exactly equal to "asec" or "secure";
					// the match is case-sensitive, so "Secure" is still listed.
					if(files[i].getName().charAt(0) == '.')
						continue; // 忽略隐藏文件和目录
					else if(files[i].getName().compareTo("asec") == 0) 
						continue; // 忽略系统的asec目录
					else if(files[i].getName().compareTo("secure") == 0)
						continue; // 忽略系统的secure目录
					m_listData.add(this.getFileData(files[i]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fillTopDir(final ArrayList<String> arDirs) { // 扫描最上层目录
		// An empty root list leaves the current rows and depth untouched.
		if(arDirs.size() > 0) {
			m_listData.clear();
			m_nDepth = 0;
			
			if(arDirs.size() > 1) { // 有多个目录
				for (int i = 0; i < arDirs.size(); i++) {
					// With several roots these tests apply to each whole configured string, not to
					// its last path segment, so "/mnt/secure" is kept while a root given as just
					// "secure" is dropped.
					if(arDirs.get(i).charAt(0) == '.')
						continue; // 忽略隐藏文件和目录
					else if(arDirs.get(i).compareTo("asec") == 0) 
						continue; // 忽略系统的asec目录
					else if(arDirs.get(i).compareTo("secure") == 0)
						continue; // 忽略系统的secure目录
					m_listData.add(this.getFileData(arDirs.get(i)));
				}
			}
			else {// 仅一个目录	
				// The single-root case goes through fillDir, so the same hidden-name and
				// system-name filtering applies to that root's children.
				fillDir(arDirs.get(0));
			}
		}
	}
	
	private FileData getFileData(File f){
		FileData fd = new FileData();
		fd.setFilePath(f.getAbsolutePath());
		fd.setSelected(false);
		fd.setEncrypted(false);
		
		// Digit-grouped byte count, e.g. 1048576 bytes becomes "1,048,576" in an English locale.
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
	 * The caller supplies the target directory in both directions. Example: from depth 1, going up
	 * decrements to 0 and rebuilds the roots without using dirPath; entering a child clears, lists
	 * dirPath and moves to depth 2.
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
			// Depth is counted even if the listing failed, so one later step up is still needed to
			// return.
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
	 * Returns the next selected index after currSel, so getFirstSelected must run first. Once
	 * nothing more is found, currSel becomes -1 and every further call returns -1.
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
	 * Swallows the out-of-range exception, so a bad index is ignored; the view refreshes only when
	 * the caller notifies the adapter.
	 */
	public void delFile(int i) { // 删除文件
		try {
			m_listData.remove(i);
		} catch (Exception e) {
		}
	}
	/**
	 * The row's date, size and name come fresh from newPath, and the encrypted flag comes from the
	 * caller; a bad index is logged and the old row stays.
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
		// Ids follow positions and are not tied to particular files.
		return position;
	}

	/**
	 * A recycled row keeps its holder in the view tag; every field is rewritten below, so no state
	 * from the previous row survives.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.file_item, null);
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

		// The new listener is installed before the state is restored, so that setChecked updates
		// this position's FileData and not the row the recycled view showed before.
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
			// Extensions without a known icon get the generic file icon instead.
			Integer nIconIndex = FileData.getFileIcon(strExt);
			if(nIconIndex != null)
				viewHolder.image.setImageResource(nIconIndex);
			else
				viewHolder.image.setImageResource(R.drawable.file_icon_2);
		}
		
		// Clearing the background with 0 removes a lock image that a recycled row may still show.
		if(viewHolder.imgEnc != null) {
			if(m_listData.get(position).isEncrypted())
				viewHolder.imgEnc.setBackgroundResource(R.drawable.lock);
			else
				viewHolder.imgEnc.setBackgroundResource(0);
		}
		return convertView;
	}

	/**
	 * Builds a new bitmap stretched to the target size with separate x and y factors, e.g. 50x50
	 * to 100x25 gives 2.0 and 0.5; the float casts avoid integer division, and true turns on
	 * filtering.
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

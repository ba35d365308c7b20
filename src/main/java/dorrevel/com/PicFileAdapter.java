/*
 * Backs a picture list with FileData rows built from a MediaStore image query, optionally limited
 * to one bucket, largest files first. Each row found goes to a PicBkThread that loads its bitmap
 * in the background. Until then, getView shows an icon chosen by extension, plus a lock mark for
 * encrypted rows. Selection lives on the FileData objects, and getFirstSelected/getNextSelected
 * walk it through the shared currSel cursor, so getFirstSelected must start each walk. The
 * background thread runs until stopBkThread is called.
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

public class PicFileAdapter extends BaseAdapter {
	ArrayList<FileData> m_listData = new ArrayList<FileData>();
	ArrayList<String> m_topDirs = new ArrayList<String>();

	int m_nDepth = 0;
	/**
	 * Cursor for the selection walk; -1 means no walk is in progress.
	 */
	int currSel = -1;

	String m_strImageBucket = "";
	PicFileActivity m_activity;
	Handler m_handler;
	LayoutInflater m_inflater;

	PicBkThread m_bkThread = null;

	public PicFileAdapter(PicFileActivity activity, Handler handler,
			String strBucket) {
		m_activity = activity;
		m_handler = handler;

		m_inflater = LayoutInflater.from(activity);
		m_strImageBucket = strBucket;
		// Started before the query so bitmaps begin loading while later rows are still being read.
		m_bkThread = new PicBkThread(m_activity, true);
		m_bkThread.start();

		LoadMediaStorePics();
	}

	private FileData getFileData(File f) {
		FileData fd = new FileData();

		fd.setFilePath(f.getAbsolutePath()); // set path
		fd.setSelected(false);
		fd.setEncrypted(false);
		// Grouped digits in the default locale, e.g. 1234567 bytes gives "1,234,567".
		String strSize = String.format("%,d", new Long(f.length()));
		fd.setFileSize(strSize); // file size

		// file's last modified date
		Date d = new Date(Long.valueOf(f.lastModified()));
		SimpleDateFormat strToDate = new SimpleDateFormat("yy-MM-dd hh:mm:ss");
		fd.setFileDate(strToDate.format(d));
		fd.setAlias(f.getName()); // file name
		fd.setIsDir(f.isDirectory()); // folder?

		return fd;
	}

	private FileData getFileData(String strFile) {
		File f = new File(strFile);
		// Returns null for a path that no longer exists, which callers must handle.
		if (f.exists()) {
			return getFileData(f);
		}

		return null;
	}

	public void appendFile(String strFile) {
	}

	public void delFile(int i) {
		try {
			m_listData.remove(i);
		} catch (Exception e) {
		}
	}

	public void setSelected(int position, boolean b) {
		if (position >= 0 && position < m_listData.size()) {
			m_listData.get(position).setSelected(b);
		}
	}

	public boolean isSelected(int position) {
		if (position >= 0 && position < m_listData.size()) {
			return m_listData.get(position).isSelected();
		}
		return false;
	}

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
	 * Returns the next selected index after currSel, or -1 and resets currSel when none remains;
	 * e.g. with rows 1 and 4 selected, getFirstSelected gives 1, then this gives 4, then -1.
	 */
	public int getNextSelected() {
		int nextSel = -1;
		if (currSel >= 0 && currSel < m_listData.size()) {
			for (int i = currSel + 1; i < m_listData.size(); i++) {
				if (m_listData.get(i).isSelected()) {
					nextSel = i;
					break;
				}
			}
			if (currSel == nextSel) {
				currSel = -1;
			} else {
				currSel = nextSel;
			}
			return currSel;
		}

		return -1;
	}

	// 用来更新数据
	void updateFile(int i, String newPath, boolean encrypted) {
		// A missing newPath yields null and a bad index throws; both are caught and printed,
		// leaving the row unchanged.
		try {
			FileData fd = getFileData(newPath);
			fd.setEncrypted(encrypted);
			m_listData.set(i, fd);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	void LoadMediaStorePics() {
		String strWhere = "";
		String[] whereArgs = null;
		// An empty bucket name means no WHERE clause, so every external image is listed.
		if (m_strImageBucket.length() > 0) {
			// WHERE clause; which images to query
			strWhere = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
			whereArgs = new String[] { m_strImageBucket };
		}

		// Query for all images on the SD, in 'ImageBucket', ordered by
		// picture size in descending order
		Cursor c = m_activity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media.SIZE,
						MediaStore.Images.Media.TITLE,
						MediaStore.Images.Media.DATA }, strWhere, whereArgs,
				MediaStore.Images.Media.SIZE + " DESC");

		while (c.moveToNext()) {
			// this is actually the image id read from media storage
			long id = c.getLong(c
					.getColumnIndex(MediaStore.Images.Media._ID));
			c.getString(c
					.getColumnIndex(MediaStore.Images.Media.TITLE));
			String strData = c.getString(c
					.getColumnIndex(MediaStore.Images.Media.DATA));

			// Rows whose file is missing on disk are skipped rather than added without data.
			FileData fd = getFileData(strData);
			if (fd != null) {
				fd.setMediaStoreId(id);
				m_listData.add(fd);
				m_bkThread.submit(fd);
			}
		}

		c.close();
	}

	public void hideLoading() {

	}

	public void stopBkThread() {
		// exit is only requested while the thread is alive.
		if (m_bkThread.isAlive())
			m_bkThread.exit();
	}

	@Override
	public int getCount() {
		return m_listData.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= 0 && position < m_listData.size())
			return m_listData.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift when delFile removes a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.pic_file_item, null);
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

		// Replaced before setChecked: a recycled view still holds the listener for its old
		// position, and setChecked would otherwise write this row's state into that other row.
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

		// Until the background thread has loaded a bitmap, the row shows the icon for its file
		// extension.
		if (m_listData.get(position).noBitmap() == false) {
			viewHolder.image.setImageBitmap(m_listData.get(position)
					.getBitmap());
		} else {
			String strExt = FileData.getFileExt(new File(m_listData.get(
					position).getFilePath()));
			viewHolder.image.setImageResource(FileData.getFileIcon(strExt));
		}
		if (m_listData.get(position).isEncrypted()) {
			viewHolder.imgEnc.setBackgroundResource(R.drawable.lock);
		} else {
			// Resource 0 clears the lock background a recycled view may still carry.
			viewHolder.imgEnc.setBackgroundResource(0);
		}

		return convertView;
	}

}

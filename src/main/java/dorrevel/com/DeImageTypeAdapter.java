/*
 * Turns the current user's image buckets, read from PrivateDB, into ListView rows with a checkbox,
 * a thumbnail, the bucket name and its image count. Checkboxes write the selection flag into each
 * ImageTypeInfo, and the activity reads those flags. ReGetBuckets reloads the list.
 * getFirstSelected and getNextSelected walk the flags using the shared index m_currSel.
 */
package dorrevel.com;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DeImageTypeAdapter extends BaseAdapter {
	private LayoutInflater	m_inflater;
	private ArrayList<ImageTypeInfo> m_arImgTypes = new ArrayList<>();
	private DeImageTypeActivity m_activity;
	/**
	 * Index last returned by the selection walk; -1 means none.
	 */
	private int m_currSel = -1;
	
	DeImageTypeAdapter(DeImageTypeActivity ctx) {
		m_activity = ctx;
		m_inflater = LayoutInflater.from(ctx.getBaseContext());
		getBuckets();
    }
	
	public void ReGetBuckets()
	{
		m_arImgTypes.clear();
		getBuckets();
	}
	
	public void delItem(int i) {
		if (m_arImgTypes != null)
        	m_arImgTypes.remove(i);
    }
	
	public void getBuckets() {
		// Replaces the whole list with the one the database returns.
		m_arImgTypes = PrivateDB.GetDB(m_activity.getBaseContext()).getDeImageTypes(1, SettingInfo.getInstance().UserName);
    }

	@Override
	public int getCount() {
		return m_arImgTypes.size();
	}

	@Override
	public ImageTypeInfo getItem(int position) {
		return m_arImgTypes.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.img_type_item, null);
			viewHolder = new FileViewHolder();
			viewHolder.checkbox = (CheckBox) convertView
					.findViewById(R.id.fileChecked);
			viewHolder.fileName = (TextView) convertView
					.findViewById(R.id.bucketName);
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.fileIcon);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FileViewHolder) convertView.getTag();
		}
		final ImageTypeInfo iti = m_arImgTypes.get(position);
		// The listener is set before setChecked because a recycled row still holds the previous
		// item's listener; setting the state first would write it into that other item.
		viewHolder.checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						iti.setSelected(isChecked);
					}
				});
		viewHolder.checkbox.setChecked(iti.isSelected());
		
		Bitmap bmp = iti.getTypeBitmap();
		if (bmp == null)
			viewHolder.image.setImageResource(R.drawable.img_bucket);
		else
			viewHolder.image.setImageBitmap(bmp);
		
		viewHolder.fileName.setText(iti.getType() + " (" + iti.getImageCount() + ")");
		return convertView;
	}
	
	/**
	 * Starts the walk by remembering and returning the first checked index. With rows 1 and 3
	 * checked, this returns 1, then getNextSelected returns 3, then -1.
	 */
	public int getFirstSelected() {
		for (int i=0; i<m_arImgTypes.size(); i++)
			if (m_arImgTypes.get(i).isSelected()) {
				m_currSel = i;
				return i;
			}
		return -1;
	}
	
	public int getNextSelected() {
		// There is nothing to continue from before getFirstSelected or after the walk has ended.
		if (m_currSel < 0 || m_currSel >= m_arImgTypes.size())
			return -1;
		int nextSel = -1;
		for (int i=m_currSel+1; i<m_arImgTypes.size(); i++)
			if (m_arImgTypes.get(i).isSelected()) {
				nextSel = i;
				break;
			}
		if (m_currSel == nextSel)
			m_currSel = -1;
		else
			m_currSel = nextSel;
		return m_currSel;
	}
}

/*
 * Backs a checkable list of contacts, loaded once from PrivateDB for the current SettingInfo user,
 * with each row's checked state held on its Contact object. Check box clicks in getView and calls
 * to setSelected write to that same flag. Callers walk the checked rows by calling
 * getFirstSelected once and then getNextSelected until it returns -1, since both share m_currSel.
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

import dorrevel.com.contact.objects.Contact;

import java.util.ArrayList;

public class DeNewContactAdapter extends BaseAdapter {
	
	private LayoutInflater m_inflater;
	private ArrayList<Contact> m_contactlist;	
	private DeNewContactActivity m_activity;
	private Cursor m_cursor;
	/**
	 * Index of the last row returned by the selection walk, or -1 when no walk is in progress or
	 * the walk has ended.
	 */
	private int m_currSel = -1;
	
	DeNewContactAdapter(DeNewContactActivity activity) {
		m_activity = activity;
		m_inflater = LayoutInflater.from(activity);	
		String userName = SettingInfo.getInstance().UserName;
		// The list is fetched once; afterwards rows are only removed through delItem, never
		// reloaded.
		m_contactlist = PrivateDB.GetDB(activity).newContactList(userName, "").getContacts();
	}
	
	/**
	 * Out-of-range positions are ignored instead of throwing.
	 */
	public void setSelected(int position, boolean b) {
		if((position >= 0) && (position < m_contactlist.size())) {
			m_contactlist.get(position).setSelected(b);
		}
	}
	
	/**
	 * Rows after position shift down by one, and an invalid position throws
	 * IndexOutOfBoundsException from ArrayList.
	 */
	public void delItem(int position) {
		m_contactlist.remove(position);
	}
	
	public boolean isSelected(int position) {
		if(position >= 0 && position < m_contactlist.size())
			return m_contactlist.get(position).isSelected();
		else
			return false;
	}
	
	public int getFirstSelected() {
		m_currSel = -1;
		for(int i = 0; i < m_contactlist.size(); i++) {
			if(m_contactlist.get(i).isSelected()) {
				m_currSel = i;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Scans from the row after m_currSel; with rows 2 and 5 checked, getFirstSelected gives 2,
	 * this gives 5, then -1, and later calls keep returning -1 until getFirstSelected runs again.
	 */
	public int getNextSelected() {
		if((m_currSel >= 0) && (m_currSel < m_contactlist.size())) {
			int nextSel = -1;
			for(int i = m_currSel + 1; i < m_contactlist.size(); i++) {
				if(m_contactlist.get(i).isSelected()) {
					nextSel = i;
					break;
				}
				
			}
			if(m_currSel == nextSel) {
				m_currSel = -1;
			} else {
				m_currSel = nextSel;
			}
			
			return m_currSel;
		} else
			return -1;
	}
	
	@Override
	public int getCount() {
		return m_contactlist.size();
	}

	@Override
	public Contact getItem(int position) {
		return m_contactlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GridViewHolder viewHolder;
		
		
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.denewcontact_item, null);		
			viewHolder = new GridViewHolder();
			
			viewHolder.title = (TextView) convertView.findViewById(R.id.contactName);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.contactImage);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.contactChecked);
			viewHolder.imageEnc = (ImageView) convertView.findViewById(R.id.contactEncrypted);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (GridViewHolder) convertView.getTag();
		}
		
		Contact c = m_contactlist.get(position);		
		
		viewHolder.title.setText(c.getDisplayName());
		// The listener is replaced before setChecked so a recycled view writes into this position,
		// not the one it showed before; setChecked then reports the item's own value back, which
		// changes nothing.
		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	
				m_contactlist.get(position).setSelected(isChecked);				
			}
			
		});
		
		viewHolder.checkBox.setChecked(c.isSelected());
		
		
		return convertView;
	}
	
}

/*
 * Shows the contacts loaded from ContactAPI as rows with a name and a checkbox, and keeps each
 * row's tick in that contact's own selected flag. The list is filled once, in the constructor, and
 * every method indexes the same list by position. Callers read the ticked rows by calling
 * getFirstSelected and then getNextSelected repeatedly, and the two share m_currSel as their
 * cursor. getNextSelected returns -1 until getFirstSelected has found a ticked row.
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

import dorrevel.com.contact.contactapi.ContactAPI;
import dorrevel.com.contact.objects.Contact;

import java.util.ArrayList;

public class NewContactAdapter extends BaseAdapter {
	private LayoutInflater m_inflater;
	private Cursor m_cursor;
	
	private ArrayList<Contact>m_contactlist;
	private NewContactActivity m_activity;
	private int m_currSel = -1;
	
	NewContactAdapter(NewContactActivity activity) {
		m_activity = activity;
		m_inflater = LayoutInflater.from(activity);
		// The shared API gets its context before the list is built, because newContactList runs on
		// that context.
		ContactAPI.getAPI().setContext(activity.getBaseContext());
		m_contactlist = ContactAPI.getAPI().newContactList(false).getContacts();
	}
	
	/**
	 * A position outside the list is ignored.
	 */
	public void setSelected(int position, boolean b) {
		if (position >= 0 && position < m_contactlist.size()) {
			m_contactlist.get(position).setSelected(b);
		}
	}
	
	/**
	 * There is no bounds check, so a bad position throws. Later rows shift down by one, and
	 * getItemId results shift with them.
	 */
	public void delItem(int position){
		m_contactlist.remove(position);
	}
	
	public boolean isSelected(int position) {
		if (position >= 0 && position < m_contactlist.size()) {
			return m_contactlist.get(position).isSelected();
		}
		else {
			return false;
		}
	}
	
	/**
	 * Resets the shared cursor, so an earlier walk starts over from the top.
	 */
	public int getFirstSelected() {
		int res;
		
		m_currSel = -1;
		for (res = 0; res < m_contactlist.size(); res++) {
			if (m_contactlist.get(res).isSelected()) {
				m_currSel = res;
				return res;
			}
		}
		
		return -1;
	}
	
	/**
	 * Scans forward from the last returned index. With rows 2 and 5 ticked, the calls after
	 * getFirstSelected return 5, then -1, and then -1 again because m_currSel is now -1.
	 */
	public int getNextSelected() {
		if (m_currSel >= 0 && m_currSel < m_contactlist.size()) {
			int res = -1;
			for (int i = m_currSel + 1; i < m_contactlist.size(); i++) {
				if (m_contactlist.get(i).isSelected()) {
					res = i;
					break;
				}
			}
			if (m_currSel == res) {
				m_currSel = -1;
			}
			else {
				m_currSel = res;
			}
			return m_currSel;
		}
		else {
			return -1;
		}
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
		final GridViewHolder viewHolder;
		if(convertView==null){
            convertView=m_inflater.inflate(R.layout.newcontact_item, null);

            viewHolder=new GridViewHolder();
            viewHolder.title = (TextView)convertView.findViewById(R.id.contactName);
            viewHolder.image = (ImageView)convertView.findViewById(R.id.contactImage);
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.contactChecked);
			viewHolder.imageEnc = (ImageView)convertView.findViewById(R.id.contactEncrypted);
            convertView.setTag(viewHolder);
        } else {
            viewHolder=(GridViewHolder)convertView.getTag();
        }
		Contact c = m_contactlist.get(position);
		viewHolder.title.setText(c.getDisplayName());
		// The listener is replaced before setChecked, so the change fired by setChecked goes to
		// this row. Otherwise a recycled view's old listener would write this row's state into a
		// different contact.
		viewHolder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			 @Override  
             public void onCheckedChanged(CompoundButton buttonView, 
                     boolean isChecked) {
				 m_contactlist.get(position).setSelected(isChecked);
			 }
		});
		viewHolder.checkBox.setChecked(c.isSelected());
		
		return convertView;
	}
}

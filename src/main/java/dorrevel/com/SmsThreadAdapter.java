/*
 * Backs a list of SMS messages from one thread. It draws each row with a checkbox, sender, body,
 * icon and date, and stores each message's selection inside its Sms object. A caller walks the
 * selection by calling getFirstSelected once and then getNextSelected repeatedly, and both share
 * the m_currSel cursor. The constructor keeps the list reference it is given, so delItem also
 * changes the caller's list. The view only shows such changes after notifyDataSetChanged.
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

import dorrevel.com.contact.objects.Sms;

import java.util.ArrayList;

public class SmsThreadAdapter extends BaseAdapter 
{	
	private SmsThreadActivity m_activity;
	private LayoutInflater m_inflater;
	private ArrayList<Sms> m_smsList = null;
	/**
	 * Cursor for the selection walk. -1 means no walk has started or the last one has ended.
	 */
	private int m_currSel = -1;
		
	SmsThreadAdapter(SmsThreadActivity activity, ArrayList<Sms> smsList) 
	{			
		m_activity = activity;
		m_inflater = LayoutInflater.from(activity);	
		m_smsList = smsList;
	}
	
	public void delItem(int position)
	{
		// An out-of-range position throws IndexOutOfBoundsException. Later items shift down by
		// one, so positions and ids held elsewhere then point one row further on.
		m_smsList.remove(position);
		return;
	}
	
	public void setSelected(int position, boolean b)
	{
		// Positions outside the list are ignored rather than throwing.
		if (position >= 0 && position < m_smsList.size())
			m_smsList.get(position).setSelected(b);
		return;
	}
	
	public boolean isSelected(int position)
	{
		if (position >= 0 && position < m_smsList.size())
			return m_smsList.get(position).isSelected();
		return false;
	}
	
	public int getFirstSelected()
	{
		for (int i=0; i<m_smsList.size(); i++) 
		{
			if (m_smsList.get(i).isSelected()) 
			{
				// Recording the hit here is what lets getNextSelected continue after it.
				m_currSel = i;
				return i;
			}
		}
		return -1;
	}
	
	public int getNextSelected()
	{
		// Returns -1 when getFirstSelected has not yet found an item, when the walk has ended, or
		// when the list has shrunk below the cursor.
		if (m_currSel < 0 || m_currSel >= m_smsList.size())
			return -1;
		
		int nNextSel = -1;
		// Scans only after the cursor. With items 1 and 4 selected, getFirstSelected gives 1, the
		// next call gives 4, and the call after that finds nothing, so it stores and returns -1.
		for (int i=m_currSel+1; i<m_smsList.size(); i++)
		{
			if (m_smsList.get(i).isSelected()) 
			{
				nNextSel = i;
				break;
			}
		}
		
		//no next selected item
		if (m_currSel == nNextSel)
			m_currSel = -1;
		else
			m_currSel = nNextSel;
		
		return m_currSel;
	}
	
	@Override
	public int getCount() 
	{
		return m_smsList.size();
	}

	@Override
	public Sms getItem(int position) 
	{
		return m_smsList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so it changes when earlier items are deleted.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		SmsViewHolder viewHolder = null;
		
		if (convertView == null) 
		{ 
			convertView = m_inflater.inflate(R.layout.smsthread_item, null); 
			viewHolder = new SmsViewHolder(); 
			
			viewHolder.smsFrom = (TextView) convertView.findViewById(R.id.smsFrom);
			viewHolder.smsBody = (TextView) convertView.findViewById(R.id.smsBody);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.smsImage); 
			viewHolder.smsName = (TextView) convertView.findViewById(R.id.smsName);
			viewHolder.smsDate = (TextView) convertView.findViewById(R.id.smsDate);
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.smsChecked);

			convertView.setTag(viewHolder); 
		} 
		else 
			viewHolder = (SmsViewHolder) convertView.getTag();
		
		// The listener must be replaced before setChecked below. A recycled row still carries the
		// listener of the position it last showed. Calling setChecked first would write this row's
		// state into that other message.
		viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				m_smsList.get(position).setSelected(isChecked);
			}	
		});
		
		Boolean b = m_smsList.get(position).isSelected();
		viewHolder.checkbox.setChecked(b.booleanValue());
		
		// An empty contact name means the name has not been looked up yet. The name found is
		// stored back into the Sms, so later redraws of the row skip the database query.
		if (m_smsList.get(position).getContact() != null && m_smsList.get(position).getContact().length() == 0) 
		{
			Context c = m_activity.getBaseContext();

			m_smsList.get(position).setContact(PrivateDB.GetDB(c).queryNameByNum(c, m_smsList.get(position).getFromNO()));
		}	
		
		// Falls back to the sender number when no contact name was found.
		if (m_smsList.get(position).getContact().length() > 0) 
			viewHolder.smsFrom.setText(m_smsList.get(position).getContact());
		else
			viewHolder.smsFrom.setText(m_smsList.get(position).getFromNO());
		
		viewHolder.smsBody.setText(m_smsList.get(position).getBody());
		viewHolder.image.setImageResource(R.drawable.sms);	
		viewHolder.smsDate.setText(m_smsList.get(position).getDate());
			
		return convertView;
	}
}

/*
 * Adapts the current user's message threads for a list view, with one entry per contact name read
 * from PrivateDB, each filled in by a second database call. Each row shows an unread or read icon,
 * a checkbox tied to the entry's selection flag, a shortened preview and the date part of the
 * message time. Selection state lives in the JimaoInfo objects themselves. getFirstSelected must
 * run before getNextSelected, because both share the m_currSel cursor. Refresh and deleteSelected
 * change only the backing list, so the rows update only after the adapter is notified.
 */
package dorrevel.com;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class JimaoThreadAdapter extends BaseAdapter {
	private JimaoThreadActivity m_ctx;
	private LayoutInflater m_inflater;
	private ArrayList<JimaoInfo> m_list = new ArrayList<JimaoInfo>();
	/**
	 * Cursor for getFirstSelected/getNextSelected iteration; -1 means no current position.
	 */
	private int m_currSel = -1;
	JimaoThreadAdapter(JimaoThreadActivity act) {
		m_ctx = act;
		m_inflater = LayoutInflater.from(m_ctx);
		
		m_list = getJimaoList();
	}
	
	public void Refresh() {
		m_list = getJimaoList();
	}
	ArrayList<JimaoInfo> getJimaoList() {
		ArrayList<JimaoInfo> jimaoList = new ArrayList<JimaoInfo>();
		
	    // One query fetches the thread names, then each name gets its own getJimaoInfo call to
	    // fill in count, text, time and unread state.
	    ArrayList<String> arNames = PrivateDB.GetDB(m_ctx.getBaseContext()).getJimaoPhoneNames(SettingInfo.getInstance().UserName);
	    for (int i = 0; i < arNames.size(); i++) {
	    	JimaoInfo ji = new JimaoInfo();
	    	ji.setPalName(arNames.get(i));
	    	PrivateDB.GetDB(m_ctx.getBaseContext()).getJimaoInfo(SettingInfo.getInstance().UserName, ji);
	    	jimaoList.add(ji);
	    }
	    return jimaoList;
	}

	public void deleteSelected() {
		ArrayList<Integer> arDels = new ArrayList<Integer>();
		for (int i = 0; i < m_list.size(); i++) {
			JimaoInfo ji = m_list.get(i);
			if (ji.isSelected()) {
				// Only entries whose database deletion returns true are marked for removal, so
				// failed ones stay in the list and remain selected.
				if (PrivateDB.GetDB(null).delJimao(ji.getPalName(), null, null)) {
					arDels.add(i);
				}
			}
		}
		// Delete marked records from the end, because the earlier records are deleted,the later record number will change.
		for (int i = arDels.size() - 1; i >= 0; i--) {
			// intValue forces remove(int), which removes by index; passing the Integer would call
			// remove(Object) instead.
			m_list.remove(arDels.get(i).intValue());
		}
	}
	
	public void setSelected(int position, boolean b) {
		// Out-of-range positions are ignored rather than throwing.
		if (position >= 0 && position < m_list.size())
			m_list.get(position).setSelected(b);
	}
	public boolean isSelected(int position) {
		if (position >= 0 && position < m_list.size())
			return m_list.get(position).isSelected();
		return false;
	}
	public int getFirstSelected() {
		for (int i = 0; i < m_list.size(); i++) {
			if (m_list.get(i).isSelected()) {
				// Remembers the hit so getNextSelected continues scanning after it.
				m_currSel = i;
				return i;
			}
		}
		return -1;
	}
	/**
	 * Scans forward from m_currSel; with entries 1 and 4 selected, getFirstSelected gives 1, then
	 * this gives 4, then -1, and it keeps returning -1 until getFirstSelected is called again.
	 */
	public int getNextSelected() {
		int nextSel = -1;
		if (m_currSel >= 0 && m_currSel < m_list.size()) {
			for (int i = m_currSel + 1; i < m_list.size(); i++) {
				if (m_list.get(i).isSelected()) {
					nextSel = i;
					break;
				}
			}
			if (m_currSel == nextSel)
				m_currSel = -1;
			else
				m_currSel = nextSel;
			return m_currSel;
		}
		return -1;
	}
	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public JimaoInfo getItem(int position) {
		return m_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across Refresh or deletion.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JimaoViewHolder viewHolder;
	    // Recycled rows reuse the holder stored in the view tag instead of calling findViewById
	    // again.
	    if (convertView == null) {
	    	convertView = m_inflater.inflate(R.layout.jimao_thread_item, null);

	        viewHolder = new JimaoViewHolder();
	        viewHolder.image = (ImageView)convertView.findViewById(R.id.jimaoImage);
	        viewHolder.jimaoFrom = (TextView)convertView.findViewById(R.id.jimaoFrom);
	        viewHolder.jimaoBody = (TextView)convertView.findViewById(R.id.jimaoBody);
	        viewHolder.checkbox = (CheckBox)convertView.findViewById(R.id.jimaoChecked);  
	        viewHolder.jimaoDate = (TextView)convertView.findViewById(R.id.jimaoDate);

	        convertView.setTag(viewHolder);
	    }
		else
	        viewHolder = (JimaoViewHolder) convertView.getTag();
		
		final int n = position;
		if (m_list.get(n).hasUnread()) {
			viewHolder.image.setImageResource(R.drawable.sms_new);
		}
		else
		{
			viewHolder.image.setImageResource(R.drawable.sms);
		}

        // The listener is replaced before setChecked, so a recycled checkbox's old listener cannot
        // write this row's state into the previous row's entry.
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){  
            	m_list.get(n).setSelected(isChecked);
            }  
        });  

		viewHolder.checkbox.setChecked(isSelected(n));
		
		JimaoInfo ji = m_list.get(position);
		String strDispName = ji.getPalName() + "(" + ji.getMsgCount() + ")";
		viewHolder.jimaoFrom.setText(strDispName);
		
		String strBody = ji.getMsgText();
		if (strBody != null) {
			// Previews longer than 10 characters keep the first 10 plus "...", so a 15-character
			// text shows 10 characters and an ellipsis; a null text shows the strCheckSIM string
			// instead.
			if (strBody.length() > 10) {
				strBody = strBody.substring(0, 10) + "...";
			}
		}
		else {
			strBody = m_ctx.getBaseContext().getString(R.string.strCheckSIM);
		}
		viewHolder.jimaoBody.setText(strBody);

		String strDate = ji.getMsgTime();
		// Only the text before the first space of the message time is shown.
		int nSpace = strDate.indexOf(' ');
		viewHolder.jimaoDate.setText(strDate.substring(0, nSpace));

		return convertView;
	}
}

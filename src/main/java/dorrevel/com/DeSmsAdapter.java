/*
 * Supplies the rows of DeSmsActivity's list from the SMS threads that the private database holds
 * for the current user, loaded once in the constructor. Each row's check state lives on its
 * SmsThread. getFirstSelected and getNextSelected share m_currSel as a cursor, so a walk must
 * begin with getFirstSelected. getView fills each row and, when a thread has no name, looks one up
 * by number and stores it on the thread.
 */
package dorrevel.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import dorrevel.com.contact.objects.SmsThread;

import java.util.ArrayList;

public class DeSmsAdapter extends BaseAdapter {
	private DeSmsActivity m_activity;
	private LayoutInflater m_inflater;
	private ArrayList<SmsThread> m_smsList = new ArrayList<SmsThread>();
	/**
	 * Cursor for getNextSelected; -1 means no walk is in progress or the last walk has ended.
	 */
	private int m_currSel = -1;

	public DeSmsAdapter(DeSmsActivity activity) {
		m_activity = activity;
		m_inflater = LayoutInflater.from(activity);
		m_smsList = PrivateDB.GetDB(activity)
				.newSmsThreadList(SettingInfo.getInstance().UserName)
				.getSmsThreads();
	}

	/**
	 * Does no bounds check and no refresh. Callers remove higher indices first and call
	 * notifyDataSetChanged themselves.
	 */
	public void delItem(int position) {
		m_smsList.remove(position);
	}

	@Override
	public int getCount() {
		return (m_smsList != null) ? m_smsList.size() : 0;
	}

	@Override
	public SmsThread getItem(int position) {
		return m_smsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when rows are removed.
		return position;
	}

	public void setSelected(int position, boolean b) {
		if (position >= 0 && position < m_smsList.size()) {
			m_smsList.get(position).setSelected(b);
		}
	}

	public boolean isSelected(int position) {
		return (position >= 0 && position < m_smsList.size()) ? m_smsList.get(
				position).isSelected() : false;
	}

	/**
	 * Returns the lowest checked index and moves the cursor there, or returns -1 when nothing is
	 * checked.
	 */
	public int getFirstSelected() {
		for (int i = 0; i < m_smsList.size(); i++) {
			if (m_smsList.get(i).isSelected()) {
				m_currSel = i;
				return m_currSel;
			}
		}
		return -1;
	}

	/**
	 * Returns the next checked index after the cursor and advances to it. When none is left it
	 * returns -1 and clears the cursor, so later calls keep returning -1. With rows 1 and 4
	 * checked, getFirstSelected gives 1, then this gives 4, then -1.
	 */
	public int getNextSelected() {
		int nSel;
		if (m_currSel >= 0 && m_currSel < m_smsList.size()) {
			nSel = -1;
			for (int i = m_currSel + 1; i < m_smsList.size(); i++) {
				if (m_smsList.get(i).isSelected()) {
					nSel = i;
					break;
				}
			}
			if (m_currSel == nSel)
				m_currSel = -1;
			else
				m_currSel = nSel;
			return m_currSel;
		}
		return -1;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SmsViewHolder viewHolder;
		if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.desms_item, null);
			viewHolder = new SmsViewHolder();
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.smsImage);
			viewHolder.smsFrom = (TextView) convertView
					.findViewById(R.id.smsFrom);
			viewHolder.smsName = (TextView) convertView
					.findViewById(R.id.smsName);
			viewHolder.smsBody = (TextView) convertView
					.findViewById(R.id.smsBody);
			viewHolder.checkbox = (CheckBox) convertView
					.findViewById(R.id.smsChecked);
			viewHolder.smsDate = (TextView) convertView
					.findViewById(R.id.smsDate);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SmsViewHolder) convertView.getTag();
		}
		// A blank name triggers a contact lookup by number, and the result is stored on the thread
		// so that later redraws can reuse it.
		if (0 == m_smsList.get(position).getName().length()) {
			Context c = m_activity.getBaseContext();
			m_smsList.get(position).setName(
					PrivateDB.GetDB(c).queryNameByNum(c,
							m_smsList.get(position).getRecipientAddr()));
		}
		viewHolder.image.setImageResource(R.drawable.sms);
		String strFrom;
		// The row title is the name, or the number when no name is known, followed by the message
		// count, such as "Ann(3)".
		if (0 == m_smsList.get(position).getName().length()) {
			strFrom = m_smsList.get(position).getRecipientAddr() + "("
					+ Integer.toString(m_smsList.get(position).getMessageCount())
					+ ")";
		} else {
			strFrom = m_smsList.get(position).getName() + "("
					+ Integer.toString(m_smsList.get(position).getMessageCount())
					+ ")";
		}
		viewHolder.smsFrom.setText(strFrom);
		String strBody = m_smsList.get(position).getSnippet();
		// The snippet is cut to ten characters plus an ellipsis.
		if (strBody.length() > 10) {
			strBody = strBody.substring(0, 10) + "...";
		}
		viewHolder.smsBody.setText(strBody);
		// Only the text before the first space of the date is shown. An empty date gives no parts,
		// and then the date view is not set.
		String[] dt = TextUtils.split(m_smsList.get(position).getDate(), " ");
		if (dt.length > 0) {
			viewHolder.smsDate.setText(dt[0]);
		}
		// The listener is attached before setChecked. On a recycled row, the check change then
		// writes to this position rather than to the row the view showed before.
		viewHolder.checkbox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						m_smsList.get(position).setSelected(isChecked);
					}
				});
		Boolean b = m_smsList.get(position).isSelected();
		viewHolder.checkbox.setChecked(b);
		return convertView;
	}
}

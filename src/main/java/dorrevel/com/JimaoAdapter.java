/*
 * Cursor-backed list adapter for one contact's stored messages that also tracks a checked flag per
 * row. m_arChecked holds 0 or 1 for each cursor position; it is sized to the cursor in the
 * constructor and rebuilt after deleteSelected requeries. Bodies are stored encoded: get and
 * bindView both run DesUtils.decStr and then an XOR decryption keyed by a phone number chosen from
 * the row's direction column.
 */
package dorrevel.com;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class JimaoAdapter extends CursorAdapter
{

	/**
	 * One entry per cursor row; setSelected ignores positions outside 0..count-1 and isSelected
	 * reports them as false.
	 */
	private ArrayList<Integer> m_arChecked = new ArrayList<Integer>();
	private Context m_ctx;

	public JimaoAdapter(Context context, Cursor c)
	{
		super(context, c);
		m_ctx = context;
		for (int i = 0; i < c.getCount(); i++)
			m_arChecked.add(0);

	}

	public void setSelected(int position, boolean bSel)
	{
		if (position < 0 || position >= getCursor().getCount())
			return;
		m_arChecked.set(position, bSel ? 1 : 0);
	}

	public boolean hasSelected()
	{
		boolean result = false;
		// Stops at the first checked row.
		for (int i = 0; i < getCursor().getCount(); i++)
		{
			if (m_arChecked.get(i) != 0)
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isSelected(int position)
	{
		if (position < 0 || position >= getCursor().getCount())
			return false;
		return m_arChecked.get(position) != 0;
	}

	public void deleteSelected()
	{
		for (int i = 0; i < getCursor().getCount(); i++)
		{
			if (m_arChecked.get(i) != 0)
			{
				// Rows are read before the requery, so the indexes still match the flags; each row
				// is deleted by name, number and time.
				JimaoInfo jinfo = get(i);
				PrivateDB.GetDB(m_ctx).delJimao(jinfo.getPalName(),
						jinfo.getPalNum(), jinfo.getMsgTime());
			}
		}
		// The requery changes the row count, so every flag is rebuilt as unchecked.
		getCursor().requery();
		m_arChecked.clear();
		for (int i = 0; i < getCursor().getCount(); i++)
			m_arChecked.add(0);
	}

	public JimaoInfo get(int position)
	{
		JimaoInfo jinfo = new JimaoInfo();
		Cursor c = getCursor();

		// This moves the shared cursor, so its position afterwards is this row.
		c.moveToPosition(position);

		String strMsgTime = c.getString(c.getColumnIndex("smsTime"));
		jinfo.setMsgTime(strMsgTime);
		String strPhoneName = c.getString(c.getColumnIndex("phoneName"));
		jinfo.setPalName(strPhoneName);
		String strPhoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
		jinfo.setPalNum(strPhoneNumber);
		String strBody = c.getString(c.getColumnIndex("sms"));
		strBody = DesUtils.decStr(strBody);
		String strDesNumber = PrivateDB.GetDB(null).getNativePhoneNumber();
		// the XOR key is the contact's number for direction 0, otherwise the local number
		int direction = c.getInt(c.getColumnIndex("direction"));
		// When the chosen key is empty, the text is left unset.
		if (direction == 0)
		{
			if (strPhoneNumber.length() > 0)
			{
				strBody = DesUtils.decryptStringXor(strBody, strPhoneNumber);
				jinfo.setMsgText(strBody);
			}
		} else
		{
			if (strDesNumber.length() > 0)
			{
				strBody = DesUtils.decryptStringXor(strBody, strDesNumber);
				jinfo.setMsgText(strBody);
			}
		}
		int iread = c.getInt(c.getColumnIndex("read"));
		// A read value of 0 marks the message unread.
		jinfo.setUnread(iread == 0);
		return jinfo;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor)
	{
		ImageView image = (ImageView) v.findViewById(R.id.jimaoImage);
		TextView jimaoFrom = (TextView) v.findViewById(R.id.jimaoFrom);
		TextView jimaoBody = (TextView) v.findViewById(R.id.jimaoBody);
		final CheckBox checkBox = (CheckBox) v.findViewById(R.id.jimaoChecked);
		TextView jimaoDate = (TextView) v.findViewById(R.id.jimaoDate);
		final int position = cursor.getPosition();
		// The listener is set before setChecked, so a recycled checkbox writes into this row's
		// slot, not the slot of the row it showed before.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				m_arChecked.set(position, isChecked ? 1 : 0);
			}
		});

		checkBox.setChecked(isSelected(position));
		int iread = cursor.getInt(cursor.getColumnIndex("read"));
		// Unread rows get the sms_new icon, read rows the plain one.
		if (iread == 0)
			image.setImageResource(R.drawable.sms_new);
		else
			image.setImageResource(R.drawable.sms);
		String strFrom = cursor.getString(cursor.getColumnIndex("phoneName"));
		jimaoFrom.setText(strFrom);
		String strDestNumber = cursor.getString(cursor
				.getColumnIndex("phoneNumber"));
		String strBody = cursor.getString(cursor.getColumnIndex("sms"));
		strBody = DesUtils.decStr(strBody);
		String strDate = cursor.getString(cursor.getColumnIndex("smsTime"));
		jimaoDate.setText(strDate);
		String strPhoneNumber = "";
		try
		{
			// If the local number lookup throws, the number stays empty.
			strPhoneNumber = PrivateDB.GetDB(context)
					.getNativePhoneNumber();
		} catch (Exception e)
		{
		}
		int direction = cursor.getInt(cursor.getColumnIndex("direction"));
		// For direction 0 the sender label shows the local number; for other directions an empty
		// local number shows the strCheckSIM text instead of the body.
		if (direction == 0)
		{
			jimaoFrom.setText(strPhoneNumber);
			strBody = DesUtils.decryptStringXor(strBody, strDestNumber);
			jimaoBody.setText(strBody);
		} else
		{
			if (strPhoneNumber.length() > 0)
			{
				strBody = DesUtils.decryptStringXor(strBody, strPhoneNumber);
				jimaoBody.setText(strBody);
			} else
				jimaoBody.setText(m_ctx.getString(R.string.strCheckSIM));
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflated with no parent; the ListView attaches the row itself.
		View v = layoutInflater.inflate(R.layout.jimao_item, null);
		return v;
	}
}

/*
 * Shows the stored messages for one contact, named by the "phoneName" and "phoneNumber" extras,
 * loaded from PrivateDB through JimaoAdapter. Buttons and a context menu drive search, select all,
 * invert selection, deletion of checked rows and composing a message in SendSmsActivity. Search
 * keeps its filter and start index between presses, so pressing again steps to the next match.
 * Leaving by the exit button or Back marks the contact's messages read for the current SettingInfo
 * user.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class JimaoActivity extends Activity
{
	private ImageButton m_btnCloseFind;
	private ImageButton m_btnFind;
	private EditText m_txtFindInfo;
	private ListView m_listview;
	private JimaoAdapter m_adapter;
	private String m_strPhoneName;
	private String m_strPhoneNumber;
	private RelativeLayout m_vwFind;
	/**
	 * Lowercased filter of the last search; empty means no search has run yet.
	 */
	private String m_strSearchFilter = "";
	/**
	 * Row where the next search begins; it moves past each match and returns to 0 when nothing is
	 * found or the filter changes.
	 */
	private int m_nSearchStart = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires this request before setContentView; the title layout can only be
		// installed after the content view is set.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.jimao_panel);
		int id = R.layout.window_title;
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, id);

		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(this.getString(R.string.app_name));
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Opens the messaging app with the share text and an empty address, so the user
				// picks the recipients.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				String shareText = getString(R.string.strShare);
				sendIntent1.putExtra("sms_body", shareText);
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			m_strPhoneName = bundle.getString("phoneName");
			m_strPhoneNumber = bundle.getString("phoneNumber");
			Cursor cursor = PrivateDB.GetDB(getBaseContext()).jimaoCursorEx(
					m_strPhoneName, m_strPhoneNumber);
			m_adapter = new JimaoAdapter(getBaseContext(), cursor);
			m_listview = (ListView) findViewById(R.id.dataView);
			m_listview.setAdapter(m_adapter);

			// Long press on a row, and the menu button below, both open the sms_menu context menu.
			registerForContextMenu(m_listview);

			ImageButton btnExit = (ImageButton) findViewById(R.id.btnExit);
			btnExit.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Marks this contact's messages read before closing; onBackPressed does the
					// same.
					PrivateDB.GetDB(getBaseContext()).updateJimaoRead(
							SettingInfo.getInstance().UserName, m_strPhoneName);
					finish();
				}
			});
			ImageButton btnSendSms = (ImageButton) findViewById(R.id.btnDial);
			btnSendSms.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					sendSms();
				}
			});
			m_vwFind = (RelativeLayout) findViewById(R.id.vwFind);
			m_txtFindInfo = (EditText) findViewById(R.id.txtFindInfo);
			m_btnFind = (ImageButton) findViewById(R.id.btnFind);
			m_btnFind.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					doFind();
				}
			});
			m_btnCloseFind = (ImageButton) findViewById(R.id.btnCloseFind);
			m_btnCloseFind.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Hides the search bar but keeps the stored filter and start index.
					m_vwFind.setVisibility(View.INVISIBLE);
					m_listview.requestFocus();
				}
			});

			ImageButton m_btnMenu = (ImageButton) findViewById(R.id.btnMenu);
			m_btnMenu.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					m_listview.showContextMenu();
				}
			});

		} else
			finish();

	}

	void doFind()
	{
		String strFilter = m_txtFindInfo.getText().toString();
		// Restarts at row 0 when no filter is stored or the text differs ignoring case; otherwise
		// it resumes. Example: "ab" matches row 3, so pressing again with "AB" resumes at row 4.
		if ((m_strSearchFilter.length() == 0)
				|| (strFilter.compareToIgnoreCase(m_strSearchFilter) != 0))
		{
			m_nSearchStart = 0;
			m_strSearchFilter = strFilter.toLowerCase();
		}
		new SMSData();
		boolean bFoundOne = false;
		int nEnd = m_adapter.getCount();
		for (int index = m_nSearchStart; index < nEnd; index++)
		{
			JimaoInfo jinfo = m_adapter.get(index);
			String strAddress = jinfo.getPalNum();
			String strInfo = jinfo.getMsgText();
			strInfo = strInfo.toLowerCase();

			// Only the message text is lowercased; the number is compared as stored against the
			// lowercased filter.
			if (strAddress.contains(m_strSearchFilter)
					|| (strInfo.contains(m_strSearchFilter)))
			{
				final int position = index;
				// A match is also checked, so repeated finds add to the selection that delete acts
				// on.
				m_adapter.setSelected(position, true);
				m_adapter.notifyDataSetChanged();
				m_listview.clearFocus();
				// setSelection is posted so it runs after the list handles the data change just
				// signalled.
				m_listview.post(new Runnable()
				{
					@Override
					public void run()
					{
						m_listview.setSelection(position);
					}
				});
				// the next search continues after this match
				m_nSearchStart = position + 1;
				bFoundOne = true;
				break;
			}
		}
		// Reaching the end without a match wraps the next search back to row 0.
		if (!bFoundOne)
		{
			m_nSearchStart = 0;
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.strNotFound),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.sms_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId())
		{
		case R.id.sendsms_item:
		{
			sendSms();
		}
			break;

		case R.id.find_item:
		{
			m_vwFind.setVisibility(View.VISIBLE);
			m_txtFindInfo.requestFocus();
		}
			break;
		case R.id.sel_all_item:
		{
			// Every row is counted, so with 5 rows the toast shows the prefix, 5 and the suffix.
			int nSelCount = 0;
			for (int index = 0; index < m_adapter.getCount(); index++)
			{
				nSelCount++;
				m_adapter.setSelected(index, true);
			}
			m_adapter.notifyDataSetChanged();
			String strSelCount = getResources()
					.getString(R.string.strSelPrefix);
			strSelCount += nSelCount;
			strSelCount += getResources().getString(R.string.strSelSuffix);
			Toast.makeText(getBaseContext(), strSelCount, Toast.LENGTH_SHORT)
					.show();
		}
			break;
		case R.id.sel_rev_item:
		{
			int nSelCount = 0;
			for (int index = 0; index < m_adapter.getCount(); index++)
			{
				// Counts only rows going from unchecked to checked: 5 rows with 2 checked gives 3.
				if (!m_adapter.isSelected(index))
					nSelCount++;
				m_adapter.setSelected(index, !m_adapter.isSelected(index));
			}
			m_adapter.notifyDataSetChanged();
			String strSelCount = getResources()
					.getString(R.string.strSelPrefix);
			strSelCount += nSelCount;
			strSelCount += getResources().getString(R.string.strSelSuffix);
			Toast.makeText(getBaseContext(), strSelCount, Toast.LENGTH_SHORT)
					.show();
		}
			break;

		case R.id.delsms_item:
		{
			doDel();
		}
			break;
		}
		return false;
	}

	void sendSms()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// SendSmsActivity receives only the contact number, under "phoneNumber".
		bundle.putString("phoneNumber", m_strPhoneNumber);
		intent.putExtras(bundle);
		intent.setClass(getBaseContext(), SendSmsActivity.class);
		startActivity(intent);
	}

	void doDel()
	{
		// With nothing checked, a toast asks the user to choose; otherwise deletion waits for the
		// OK button of a dialog.
		boolean hasSelect = m_adapter.hasSelected();
		if (hasSelect)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.strTip));
			builder.setMessage(getString(R.string.strDelJimaoTip));
			builder.setPositiveButton(getString(R.string.strOK),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							doRealDel();
						}
					});
			builder.setNegativeButton(getString(R.string.strCancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			builder.show();
		} else
		{
			Toast.makeText(this,
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		}

	}

	void doRealDel()
	{
		// Deletes the checked rows from the database, requeries, clears every check and redraws
		// the list.
		m_adapter.deleteSelected();
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed()
	{
		PrivateDB.GetDB(getBaseContext()).updateJimaoRead(
				SettingInfo.getInstance().UserName, m_strPhoneName);
		super.onBackPressed();
	}

}

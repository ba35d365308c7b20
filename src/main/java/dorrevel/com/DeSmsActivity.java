/*
 * Lists the SMS threads that the private database holds for the current user and lets the user
 * check, search, open, reply to, delete or move them back through ContactAPI.addSms. The check
 * state lives on each SmsThread, and the batch actions walk it through the adapter's
 * getFirstSelected/getNextSelected cursor. Moving runs on a worker thread started with the
 * progress dialog: it sends progress text and a close request to m_handler on the main thread, and
 * it checks m_bContinue before each item. The dialog's Cancel button clears that flag. Rows leave
 * the adapter only after their database delete succeeds, and both batch loops remove them from the
 * highest index down.
 */
package dorrevel.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import dorrevel.com.contact.contactapi.ContactAPI;
import dorrevel.com.contact.objects.SmsThread;

import java.util.ArrayList;

public class DeSmsActivity extends Activity implements OnItemClickListener {
	/**
	 * Dialog id for showDialog. It shares the value 100 with PM_UPDATETEXT, but one is a dialog id
	 * and the other a Message.what code, so they never meet.
	 */
	private static final int PROGRESS_DIALOG = 100;
	/**
	 * Last search text, kept lowercased. While it is empty, the next find always restarts from the
	 * top.
	 */
	private String m_strSearchFilter = "";
	/**
	 * Index where the next find resumes. A hit sets it to one past that row, and it goes back to 0
	 * when a search finds nothing or the text changes.
	 */
	private int m_nSearchStart = 0;
	/**
	 * Run flag for the worker. It is set true when a run starts, cleared by the progress dialog's
	 * Cancel button, and checked before each checked item, so a cancel takes effect only after the
	 * current item finishes.
	 */
	private boolean m_bContinue = false;
	private ProgressDialog m_dlgProgress;
	/**
	 * Message codes the worker sends to m_handler. PM_UPDATETEXT carries the progress line under
	 * the key "MsgInfo"; PM_CLOSE dismisses the dialog and refreshes the list.
	 */
	private static final int PM_UPDATETEXT = 100;
	private static final int PM_CLOSE = 101;
	private Handler m_handler;
	private ImageButton m_btnFind;
	private ImageButton m_btnCloseFind;
	private RelativeLayout m_vwFind;
	private EditText m_txtFindInfo;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.desms_panel);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.PrivateDataCmd) + " - "
				+ getString(R.string.SMSCmd));
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("")
					.setContent(new TabContentFactory() {
						public View createTabContent(String tag) {
							return view;
						}
					}));
		}
		m_listView = (ListView) findViewById(R.id.dataView);
		m_adapter = new DeSmsAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
		registerForContextMenu(m_listView);
		ImageButton m_btnReturn = (ImageButton) findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton btnEnc = (ImageButton) findViewById(R.id.btnEnc);
		btnEnc.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// From KITKAT on, this button only shows a notice and never starts the move.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							DeSmsActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strDesmsOnKitkat));

					b.setPositiveButton(getString(R.string.strOK),
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					b.show();
				} else {
					// When the private database has no user row, this offers to open
					// NewUserActivity with StartFrom 2 instead of processing. The No button only
					// closes the dialog.
					if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {
						AlertDialog.Builder b = new AlertDialog.Builder(
								DeSmsActivity.this);
						b.setTitle(getString(R.string.strTip));
						b.setMessage(getString(R.string.strNoUserChoice));
						b.setPositiveButton(getString(R.string.strYes),
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent it = new Intent();
										Bundle b = new Bundle();
										b.putInt("StartFrom", 2);
										it.putExtras(b);
										it.setClass(getBaseContext(),
												NewUserActivity.class);
										startActivity(it);
									}
								});
						b.setNegativeButton(getString(R.string.strNo),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						b.create().show();
					} else {
						// At least one thread must be checked before processing can start;
						// doDecrypt restarts the cursor itself.
						int i = m_adapter.getFirstSelected();
						if (i < 0) {
							Toast.makeText(
									v.getContext(),
									getResources().getString(
											R.string.strChooseItem),
									Toast.LENGTH_SHORT).show();
						} else {
							startProcessing();
						}
					}
				}
			}
		});
		ImageButton btnDial = (ImageButton) findViewById(R.id.btnDial);
		btnDial.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendSms();
			}
		});
		// The handler is created in onCreate, so it handles messages on the main thread. This is
		// how the worker reaches the dialog and the adapter without calling views from its own
		// thread.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				switch (m.what) {
				case PM_UPDATETEXT:
					String s = m.getData().getString("MsgInfo");
					m_dlgProgress.setMessage(s);
					break;
				case PM_CLOSE:
					// PM_CLOSE is the worker's last message, so the deletions it posted just
					// before have already run when the list refreshes here.
					m_dlgProgress.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
				}
			}
		};
		m_vwFind = (RelativeLayout) findViewById(R.id.vwFind);
		m_txtFindInfo = (EditText) findViewById(R.id.txtFindInfo);
		m_btnFind = (ImageButton) findViewById(R.id.btnFind);
		m_btnFind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doFind();
			}
		});
		m_btnCloseFind = (ImageButton) findViewById(R.id.btnCloseFind);
		m_btnCloseFind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the find bar keeps the search position, so searching the same text again
				// continues after the last hit.
				m_vwFind.setVisibility(View.INVISIBLE);
				m_listView.requestFocus();
			}
		});
		ImageButton m_btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the list's context menu from a button, giving the same actions as a long
				// press.
				m_listView.showContextMenu();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		doShow(position);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// onPrepareDialog runs on every showDialog, while onCreateDialog runs only the first time.
		// From FROYO on, the worker is therefore started here so that each request gets a new run.
		// This three-argument form is not called below FROYO, so there onCreateDialog starts the
		// thread instead.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case PROGRESS_DIALOG:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

				// The thread is kept in m_worker so that startProcessing can refuse a second run
				// while this one is alive.
				m_worker = new Thread(new Runnable() {
					public void run() {
						m_bContinue = true;
						doDecrypt();
					}
				});
				m_worker.start();

			}
			break;
		default:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dlgProgress = null;
		switch (id) {
		case PROGRESS_DIALOG:
			m_dlgProgress = new ProgressDialog(DeSmsActivity.this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_dlgProgress.setTitle(getString(R.string.strDecing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			// The dialog cannot be closed with Back, so the Cancel button is the only way to stop
			// a run. Cancel clears m_bContinue and the dialog closes, but the worker still
			// finishes its current item and posts its deletions.
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_bContinue = false;
						}
					});
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				new Thread(new Runnable() {
					public void run() {
						m_bContinue = true;
						doDecrypt();
					}
				}).start();
			}
			dlgProgress = m_dlgProgress;
			break;
		default:
			break;
		}
		return dlgProgress;
	}

	private Thread m_worker;

	public void startProcessing() {
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		showDialog(PROGRESS_DIALOG);
	}

	/**
	 * Runs on the worker thread. For each checked thread it sends a progress line and adds the
	 * thread's messages through ContactAPI.addSms. Only if that succeeds does it delete the thread
	 * from the private database for the current user, and an index is kept for removal only when
	 * both steps return true. The list is not changed inside the loop, because the adapter's
	 * cursor walks by index and a removal would shift the rest.
	 */
	void doDecrypt() {
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
		for (int i = m_adapter.getFirstSelected(); i >= 0 && m_bContinue; i = m_adapter
				.getNextSelected()) {
			SmsThread st = m_adapter.getItem(i);
			Message m = new Message();
			m.what = PM_UPDATETEXT;
			Bundle b = new Bundle();
			// The snippet is cut to six characters plus an ellipsis, so "Hello world" shows as
			// "Hello ..." in the dialog.
			String strBody = st.getSnippet();
			if (strBody.length() > 6) {
				strBody = strBody.substring(0, 6) + "...";
			}
			b.putString(
					"MsgInfo",
					getResources().getString(R.string.strDecrypt)
							+ st.getRecipientAddr() + " " + strBody);
			m.setData(b);
			m_handler.sendMessage(m);

			if (ContactAPI.getAPI().addSms(st, st.getSmsList())) {
				if (PrivateDB.GetDB(getBaseContext()).delSms(
						SettingInfo.getInstance().UserName, st)) {
					arDels.add(Integer.valueOf(i));
				}
			}
		}
		// Removal is posted to the main thread before PM_CLOSE, and the handler runs them in that
		// order. Indices go from the end down: with arDels [1, 3], removing 3 first leaves index 1
		// in place, whereas removing 1 first would shift the old item 3 to index 2.
		m_handler.post(new Runnable() {
			public void run() {
				for (int j = arDels.size() - 1; j >= 0; j--) {
					m_adapter.delItem(arDels.get(j).intValue());
				}
			}
		});
		Message m = new Message();
		m.what = PM_CLOSE;
		m_handler.sendMessage(m);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Inflates the same sms_menu for a long press and for the menu button.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.sms_menu, menu);
	}

	// Listen for context menu selection
	public boolean onContextItemSelected(MenuItem item) {

		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.sendsms_item:
			sendSms();
			break;
		case R.id.find_item: {
			m_vwFind.setVisibility(View.VISIBLE);
			m_txtFindInfo.requestFocus();
		}
			break;
		// Checks every thread, so the toast count is simply the number of rows.
		case R.id.sel_all_item:
			int nSelCount = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				SmsThread st = m_adapter.getItem(i);
				st.setSelected(true);
				nSelCount++;
			}
			m_adapter.notifyDataSetChanged();
			String strSelCount = getResources().getString(
					R.string.strSelPrefix)
					+ nSelCount
					+ getResources().getString(R.string.strSelSuffix);
			Toast.makeText(getBaseContext(), strSelCount, Toast.LENGTH_SHORT)
					.show();
			break;
		// Flips every thread's check. The count is the number of rows that were unchecked before,
		// which is how many are checked now: 5 rows with 2 checked report 3.
		case R.id.sel_rev_item:
			nSelCount = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				SmsThread st = m_adapter.getItem(i);
				if (!st.isSelected())
					nSelCount++;
				st.setSelected(!st.isSelected());
			}
			m_adapter.notifyDataSetChanged();
			strSelCount = getResources().getString(R.string.strSelPrefix)
					+ nSelCount + getResources().getString(R.string.strSelSuffix);
			Toast.makeText(getBaseContext(), strSelCount, Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.delsms_item:
			doDel();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Opens the messaging compose screen addressed to the first checked thread's number, with an
	 * empty body. Any exception from startActivity is dropped, and other checked threads are
	 * ignored.
	 */
	void sendSms() {
		int i = m_adapter.getFirstSelected();
		if (i >= 0) {
			SmsThread st = m_adapter.getItem(i);
			try {
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", "");
				sendIntent1.putExtra("address", st.getRecipientAddr());
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			} catch (Exception ex) {
			}

		} else {
			Toast.makeText(getBaseContext(),
					getString(R.string.strChooseItem), Toast.LENGTH_LONG)
					.show();

		}
	}

	/**
	 * Searches forward from m_nSearchStart for the first thread whose address or lowercased
	 * snippet contains the filter, then checks that row and scrolls to it. Repeating the same
	 * text, compared ignoring case, resumes after the last hit; new text restarts at 0. With hits
	 * at rows 2 and 7, presses select 2, then 7, then report not found and reset to 0, so a fourth
	 * press selects 2 again. Hits stay checked, so they join later batch actions.
	 */
	void doFind() {
		String strFilter = m_txtFindInfo.getText().toString();
		if (m_strSearchFilter.length() == 0
				|| strFilter.compareToIgnoreCase(m_strSearchFilter) != 0) {
			m_nSearchStart = 0;
			m_strSearchFilter = strFilter.toLowerCase();
		}
		new SMSData();
		boolean bFoundOne = false;
		for (int k = m_nSearchStart, nEnd = m_adapter.getCount(); k < nEnd; k++) {
			SmsThread st = m_adapter.getItem(k);
			String strAddress = st.getRecipientAddr();
			final int k1 = k;
			String strInfo = st.getSnippet();
			strInfo = strInfo.toLowerCase();

			if (strAddress.contains(m_strSearchFilter)
					|| strInfo.contains(m_strSearchFilter)) {
				m_adapter.setSelected(k, true);
				m_adapter.notifyDataSetChanged();
				m_listView.clearFocus();
				// setSelection is posted so that it runs after the current pass, once the list has
				// handled the data change above.
				m_listView.post(new Runnable() {
					public void run() {
						m_listView.setSelection(k1);
					}
				});
				m_nSearchStart = k + 1;
				bFoundOne = true;
				break;
			}
		}
		if (!bFoundOne) {
			m_nSearchStart = 0;
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.strNotFound),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens SmsThreadActivity for the tapped thread, passing it as toXml text under "smsList" with
	 * EnOrDe false. The tap does not change the check state.
	 */
	void doShow(int position) {
		SmsThread smsThread = m_adapter.getItem(position);
		Intent it = new Intent();
		new Bundle();
		it.putExtra("smsList", smsThread.toXml());
		it.putExtra("EnOrDe", false);
		it.setClass(getBaseContext(), SmsThreadActivity.class);
		startActivity(it);
	}

	/**
	 * Asks for confirmation before doRealDel runs. With nothing checked, it only shows a toast.
	 */
	void doDel() {
		int i = m_adapter.getFirstSelected();
		if (i >= 0) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.strTip));
			b.setMessage(getString(R.string.strDelSmsTip));
			b.setPositiveButton(getString(R.string.strOK),
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doRealDel();
						}
					});
			b.setNegativeButton(getString(R.string.strCancel),
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			b.show();
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on the main thread and only deletes from the private database, without adding the
	 * messages anywhere first. Indices are collected while the cursor walks, then removed from the
	 * highest down for the same shifting reason as in doDecrypt. A thread whose delete fails stays
	 * in the list.
	 */
	void doRealDel() {
		ArrayList<Integer> arDels = new ArrayList<Integer>();
		for (int i = m_adapter.getFirstSelected(); i >= 0; i = m_adapter
				.getNextSelected()) {
			SmsThread st = m_adapter.getItem(i);
			if (PrivateDB.GetDB(getBaseContext()).delSms(
					SettingInfo.getInstance().UserName, st)) {
				arDels.add(Integer.valueOf(i));
			}
		}
		for (int j = arDels.size() - 1; j >= 0; j--) {
			m_adapter.delItem(arDels.get(j).intValue());
		}
		m_adapter.notifyDataSetChanged();
	}

	private ListView m_listView;
	/**
	 * Holds the thread list and the selection cursor that every action here reads.
	 */
	private DeSmsAdapter m_adapter;
}

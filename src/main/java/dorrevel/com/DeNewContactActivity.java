/*
 * Lists contacts held in the private database through DeNewContactAdapter and moves the selected
 * ones back into the phone book, removing each from the private store once it is added. The move
 * runs on a worker thread started from the progress dialog's create or prepare callback, and the
 * worker reports to the UI thread through m_handler with PM_UPDATETEXT messages, a posted
 * row-removal task and a final PM_CLOSE. The same selection also drives dialing, SMS, deleting,
 * select-all and invert, reached from buttons or the context menu. The Cancel flag m_bContinue is
 * shared between the dialog button and the worker. The dial and SMS choice dialogs share
 * m_nSelWhich, and repeated finds keep their place in m_strSearchFilter and m_nSearchStart.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import dorrevel.com.contact.contactapi.ContactAPI;
import dorrevel.com.contact.objects.Contact;
import dorrevel.com.contact.objects.Phone;

import java.util.ArrayList;

public class DeNewContactActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * Id passed to showDialog; onCreateDialog and onPrepareDialog both switch on it to build the
	 * progress dialog and start the worker.
	 */
	private static final int PROGRESS_DIALOG = 100;

	/** Dialog that shows the progress of a long running task. */
	private ProgressDialog m_dlgProgress;
	private ListView m_listView;
	private DeNewContactAdapter m_adapter;
	private ImageButton m_btnFind;
	private ImageButton m_btnCloseFind;
	private EditText m_txtFindInfo;
	private RelativeLayout m_vwFind;

	/**
	 * Index checked in the open dial or SMS number list; the positive button reads it to pick the
	 * number from its local array.
	 */
	private int m_nSelWhich = 0;

	private Handler m_handler;
	/**
	 * What-codes understood by m_handler; they are matched only in handleMessage, so sharing the
	 * value 100 with PROGRESS_DIALOG does not clash.
	 */
	private static final int PM_UPDATETEXT = 100;
	private static final int PM_CLOSE = 101;
	/**
	 * Lower-cased text of the last find; m_nSearchStart is the row after the last match, so
	 * pressing find again with the same text continues down the list.
	 */
	private String m_strSearchFilter = "";
	private int m_nSearchStart = 0;

	/**
	 * Set to true by the worker as it starts and to false by the dialog's Cancel button; doDecrypt
	 * tests it before each contact, so Cancel stops the run only after the current contact is
	 * finished.
	 */
	private boolean m_bContinue = false;

	/**
	 * Only assigned on the FROYO-and-later path in onPrepareDialog; startProcessing reads it to
	 * refuse a second run while one is alive.
	 */
	private Thread m_worker;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		/*
		 * To make a custom title, we must request the feature before setting
		 * the content view.
		 */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.denewcontact_panel);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);

		// Set up informative title

		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(this.getString(R.string.app_name));
		// Set up subTitle

		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + this.getString(R.string.PrivateDataCmd)
				+ " - " + this.getString(R.string.PhoneBookCmd));

		ImageButton btnShare = (ImageButton) this.findViewById(R.id.btnShare);
		// Opens the SMS composer with the share text as body and an empty recipient for the user
		// to fill in.
		btnShare.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View arg0) {
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});

		// Below FROYO the layout's TabHost is set up with a single tab whose content is a hidden
		// empty TextView.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("")
					.setIndicator("")
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return view;
						}
					}));
		}

		m_listView = (ListView) this.findViewById(R.id.dataView);
		m_adapter = new DeNewContactAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
		// The menu opens on a long press here or through btnMenu, and every item works on the
		// adapter's selected rows rather than on the row pressed.
		this.registerForContextMenu(m_listView);

		ImageButton btnExit = (ImageButton) this.findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btnRule = (ImageButton) this.findViewById(R.id.btnRule);
		btnRule.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				doSetting();
			}
		});

		ImageButton btnDial = (ImageButton) this.findViewById(R.id.btnDial);
		btnDial.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				doDial();
			}
		});

		ImageButton btnEnc = (ImageButton) this.findViewById(R.id.btnEnc);
		btnEnc.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				// With no user in the private database the move cannot proceed, so the user is
				// offered the screen that creates one instead.
				if (PrivateDB.GetDB(DeNewContactActivity.this
						.getBaseContext()).isUserTblEmpty()) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							DeNewContactActivity.this);

					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strNoUserChoice));
					b.setPositiveButton(getString(R.string.strYes),
							new DialogInterface.OnClickListener() {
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
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					AlertDialog ad = b.create();
					ad.show();
					return;
				}

				// getFirstSelected returns -1 when no row is selected, which is the case that
				// shows the hint toast.
				if (m_adapter.getFirstSelected() != -1) {
					startProcessing();
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.strChooseItem),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// init handler

		m_handler = new Handler() {
			// The Handler is built on the UI thread in onCreate, so messages sent by the worker
			// thread are handled here, where the dialog and adapter may be touched.
			public void handleMessage(Message m) {
				switch (m.what) {
				case PM_UPDATETEXT:
					String s = m.getData().getString("MsgInfo");
					// m_dlgProgress is assigned in onCreateDialog before any worker starts, so it
					// exists by the time the first message arrives.
					m_dlgProgress.setMessage(s);
					break;
				case PM_CLOSE:
					m_dlgProgress.dismiss();
					// The worker's row removals were posted before this message, so they are done
					// by this point. The list redraws only after the dialog is gone.
					m_adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};

		// Set up find panel
		m_vwFind = (RelativeLayout) this.findViewById(R.id.vwFind);
		m_txtFindInfo = (EditText) this.findViewById(R.id.txtFindInfo);

		m_btnFind = (ImageButton) this.findViewById(R.id.btnFind);
		m_btnFind.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				doFind();
			}
		});

		m_btnCloseFind = (ImageButton) this.findViewById(R.id.btnCloseFind);
		m_btnCloseFind.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				// Only hides the panel; the search position is kept, so reopening and searching
				// the same text continues from the last match.
				m_vwFind.setVisibility(View.INVISIBLE);
				m_listView.requestFocus();
			}
		});
		
		ImageButton m_btnMenu = (ImageButton) this.findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new ImageButton.OnClickListener() {

			public void onClick(View v) {
				m_listView.showContextMenu();
			}
		});
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		doShow(position);
	}

	/**
	 * This three-argument overload arrives with FROYO and runs on every showDialog, so newer
	 * systems start a fresh worker for each run here, while older ones start it in onCreateDialog.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case PROGRESS_DIALOG:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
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

	/**
	 * Builds the non-cancelable spinner whose Cancel button only clears m_bContinue; the dialog
	 * stays up until the worker sends PM_CLOSE. Android calls this only when the dialog is first
	 * built and reuses it after dismiss.
	 */
	public Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		case PROGRESS_DIALOG:

			m_dlgProgress = new ProgressDialog(DeNewContactActivity.this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_dlgProgress.setTitle(getString(R.string.strDecing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(this.getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							m_bContinue = false;
						}
					});

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			{
			new Thread(new Runnable() {
				public void run() {
					m_bContinue = true;
					doDecrypt();
				}
			}).start();
			}
			dialog = m_dlgProgress;
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	public void startProcessing() {

		// A decrypt still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive()) {
			return;
		}
		// Builds or reuses the progress dialog, which in turn starts doDecrypt on a worker thread.
		showDialog(PROGRESS_DIALOG);

	}

	/**
	 * Runs on the worker thread. getNextSelected takes no index, so the walk relies on the
	 * position the adapter keeps from getFirstSelected. A contact counts as moved only when
	 * addContact returns a non-negative value and delContact then succeeds; otherwise its row is
	 * left in the list. Rows collected before a Cancel are still removed.
	 */
	void doDecrypt() {
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
		int i = m_adapter.getFirstSelected();
		while (i >= 0 && m_bContinue) {
			Contact c = m_adapter.getItem(i);

			Message m = new Message();
			m.what = PM_UPDATETEXT;
			Bundle b = new Bundle();
			b.putString(
					"MsgInfo",
					new StringBuilder(this.getResources().getString(
							R.string.strDecrypt))
							.append(c.getDisplayName()).toString());
			m.setData(b);
			// Sends the current contact's name to the dialog before the slow add and delete, so
			// the message shows which contact is in progress.
			m_handler.sendMessage(m);

			if (ContactAPI.getAPI().addContact(c) >= 0) {
				if (PrivateDB
						.GetDB(DeNewContactActivity.this.getBaseContext())
						.delContact(SettingInfo.getInstance().UserName, c)) {
					arDels.add(i);
				}
			}
			i = m_adapter.getNextSelected();
		}
		// Rows are removed on the UI thread from the highest collected index down, because arDels
		// fills in ascending order and each delItem shifts later rows. For example, with rows 2
		// and 5 selected, removing 5 first leaves row 2 where it was.
		m_handler.post(new Runnable() {
			public void run() {
				for (int i = arDels.size() - 1; i >= 0; --i) {
					m_adapter.delItem(arDels.get(i));
				}
			}
		});
		// Sent after the removal task, so the handler's queue runs the removals first and the
		// dialog closes last.
		Message m = new Message();
		m.what = PM_CLOSE;
		m_handler.sendMessage(m);
	}

	/**
	 * Branches on the number count: none shows a toast, one calls it directly with ACTION_CALL,
	 * and two or more show a single-choice list. For example, with three numbers and the second
	 * tapped, m_nSelWhich becomes 1 and nos[1] is called.
	 */
	void showDialDialog(Contact c) {
		int nPhoneNum = c.getPhones().size();
		switch (nPhoneNum) {
		case 0:
			Toast.makeText(
					this,
					new StringBuilder(String.valueOf(c.getDisplayName())).append(" ")
							.append(getString(R.string.strNoPhoneNumber))
							.toString(), Toast.LENGTH_LONG).show();
			break;

		case 1: {
			String no = c.getPhones().get(0).getNumber();
			Uri uri = Uri.parse("tel:" + no);
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			startActivity(it);
		}
			break;

		default: {
			final String[] nos = new String[c.getPhones().size()];
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(R.string.strDial);
			for (int i = 0; i < c.getPhones().size(); ++i) {
				nos[i] = c.getPhones().get(i).getNumber();
			}
			// the list starts with the first number checked
			m_nSelWhich = 0;
			b.setSingleChoiceItems(nos, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_nSelWhich = which;
						}
					});
			b.setPositiveButton(this.getString(R.string.strDial),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// If the user never taps a row, m_nSelWhich stays at the 0 set above
							// and the first number is called.
							String no = nos[m_nSelWhich];
							Uri uri = Uri.parse("tel:" + no);
							Intent it = new Intent(Intent.ACTION_CALL, uri);
							startActivity(it);
						}
					});
			b.setNegativeButton(this.getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			b.show();
		}
			break;
		}
	}
	
	public void onCreateContextMenu(ContextMenu menu,
							View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.layout.contact_menu, menu);
	}

	/**
	 * menuInfo is null when the menu comes from btnMenu, which does not matter because no case
	 * reads it; every case returns false.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.dial_item:
			this.doDial();
			break;
		case R.id.sendsms_item:
			this.doSendsms();
			break;
		case R.id.find_item:
			m_vwFind.setVisibility(View.VISIBLE);
			m_txtFindInfo.requestFocus();
			break;
		case R.id.del_item:
			this.doDel();
			break;
		case R.id.sel_all_item:
			this.doSelAll();
			break;
		case R.id.sel_rev_item:
			this.doSelRev();
			break;
		}
		return false;
	}

	/**
	 * Each call selects the next row at or after m_nSearchStart whose lower-cased name contains
	 * the filter. A changed filter restarts from row 0. With rows Anna, Bob and Dan and filter
	 * "an", calls match rows 0 and then 2, and the third finds nothing, shows a toast and resets
	 * to 0. An empty filter always restarts and matches row 0.
	 */
	void doFind() {
		String strFilter = m_txtFindInfo.getText().toString();

		// The text is compared ignoring case, so typing the same word in another case keeps the
		// search position.
		if (m_strSearchFilter.length() == 0
				|| strFilter.compareToIgnoreCase(m_strSearchFilter) != 0) {
			m_nSearchStart = 0;
			m_strSearchFilter = strFilter.toLowerCase();
		}

		PhoneNum phone = new PhoneNum();
		boolean bFoundOne = false;
		int nEnd = m_adapter.getCount();
		for (int i = m_nSearchStart; i < nEnd; ++i) {
			Contact c = m_adapter.getItem(i);

			String strName = c.getDisplayName();
			strName = strName.toLowerCase();
			if (strName.contains(m_strSearchFilter)) {
				final int k = i;
				// The match is marked selected and stays so; later finds add to the selection
				// rather than moving it.
				m_adapter.setSelected(k, true);
				m_adapter.notifyDataSetChanged();
				m_listView.clearFocus();
				// setSelection is posted so it runs after the list has handled the data change
				// just signalled.
				m_listView.post(new Runnable() {
					public void run() {
						m_listView.setSelection(k);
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
					this.getResources().getString(R.string.strNotFound),
					Toast.LENGTH_LONG).show();
		}
	}

	void doSetting() {
		Intent it = new Intent();
		it.setClass(getBaseContext(), EncContactSettingActivity.class);
		startActivity(it);
	}

	/**
	 * Acts on the first selected row only; retrieveInfo is called before the phones are read, as
	 * in doShow and doSendsms.
	 */
	void doDial() {
		int i = m_adapter.getFirstSelected();
		if (i == -1) {
			Toast.makeText(getBaseContext(),
					getString(R.string.strChooseItem), Toast.LENGTH_LONG)
					.show();
		} else {
			Contact c = m_adapter.getItem(i);
			c.retrieveInfo();
			showDialDialog(c);
		}
	}
	
	/**
	 * Marks every row selected, then redraws once.
	 */
	void doSelAll() {
		int nSelCount = 0;

		for (int i = 0; i < m_adapter.getCount(); ++i) {
			Contact c = m_adapter.getItem(i);
			c.setSelected(true);
			++nSelCount;
		}
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Flips every row's selection, so selected rows become unselected and the rest become
	 * selected.
	 */
	void doSelRev() {
		int nSelCount = 0;
		for (int i = 0; i < m_adapter.getCount(); ++i) {
			Contact c = m_adapter.getItem(i);
			if (!c.isSelected()) {
				++nSelCount;
			}
			c.setSelected(!c.isSelected());
		}
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the details text as labeled sections for name, number, email, address and
	 * organization. Each entry ends with CRLF, and an empty section adds one CRLF so the next
	 * label starts on its own line. Address parts are joined by spaces in the order PO box,
	 * street, city, state, postal code, country.
	 */
	void doShow(int pos) {
		Contact c = m_adapter.getItem(pos);
		c.retrieveInfo();
		String s = "姓名: ";
		s += c.getDisplayName();
		s += "\r\n";
		s += "号码: ";
		if (c.getPhones().size() == 0) {
			s += "\r\n";
		}
		for (int j = 0; j < c.getPhones().size(); ++j) {
			s += c.getPhones().get(j).getNumber();
			s += "\r\n";
		}
		s += "邮箱: ";
		if (c.getEmail().size() == 0) {
			s += "\r\n";
		}
		for (int j = 0; j < c.getEmail().size(); ++j) {
			s += c.getEmail().get(j).getAddress();
			s += "\r\n";
		}
		s += "地址: ";
		if (c.getAddresses().size() == 0) {
			s += "\r\n";
		}
		for (int j = 0; j < c.getAddresses().size(); ++j) {
			s += c.getAddresses().get(j).getPoBox();
			s += " ";
			s += c.getAddresses().get(j).getStreet();
			s += " ";
			s += c.getAddresses().get(j).getCity();
			s += " ";
			s += c.getAddresses().get(j).getState();
			s += " ";
			s += c.getAddresses().get(j).getPostalCode();
			s += " ";
			s += c.getAddresses().get(j).getCountry();
			s += "\r\n";
		}
		s += "组织: ";
		if (c.getOrganization().size() == 0) {
			s += "\r\n";
		}
		for (int j = 0; j < c.getOrganization().size(); ++j) {
			s += c.getOrganization().get(j).getTitle();
			s += " ";
			s += c.getOrganization().get(j).getOrganization();
			s += "\r\n";
		}
		AlertDialog.Builder b = new AlertDialog.Builder(DeNewContactActivity.this);

		b.setTitle(getString(R.string.DetailStr));
		b.setMessage(s);
		b.setPositiveButton(getString(R.string.strOK),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		b.show();
	}

	/**
	 * Asks for confirmation only when something is selected; the deletion itself runs in doRealDel
	 * on OK.
	 */
	void doDel() {
		int i = m_adapter.getFirstSelected();
		if (i < 0 ) {
			Toast.makeText(this,
					this.getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(DeNewContactActivity.this);

		b.setTitle(getString(R.string.strTip));
		b.setMessage(getString(R.string.strDelContactTip));
		b.setPositiveButton(getString(R.string.strOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doRealDel();
					}
				});
		b.setNegativeButton(getString(R.string.strCancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		b.show();
	}

	/**
	 * Runs on the UI thread and only removes rows from the private database, without adding them
	 * to the phone book. Rows whose delete fails stay in the list. Indices are removed from
	 * highest to lowest for the same reason as in doDecrypt, and the list is redrawn once at the
	 * end.
	 */
	void doRealDel() {
		ArrayList<Integer> arDels = new ArrayList<Integer>();
		for (int i = m_adapter.getFirstSelected(); i >= 0; i = m_adapter.getNextSelected()) {
			Contact c = m_adapter.getItem(i);
			if (PrivateDB.GetDB(DeNewContactActivity.this.getApplication())
					.delContact(SettingInfo.getInstance().UserName, c)) {
				arDels.add(i);
			}
		}
		for (int i = arDels.size() - 1; i >= 0; --i) {
			m_adapter.delItem(arDels.get(i));
		}
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Mirrors doDial, but opens an SMS to the first selected contact.
	 */
	void doSendsms() {
		int i = m_adapter.getFirstSelected();
		if (i == -1) {
			Toast.makeText(getBaseContext(),
					getString(R.string.strChooseItem), Toast.LENGTH_LONG)
					.show();
		} else {
			Contact c = m_adapter.getItem(i);
			c.retrieveInfo();
			showSendsmsDialog(c);
		}
	}

	/**
	 * Same branching as showDialDialog, but each path opens the SMS composer with an empty body
	 * and the chosen number as recipient. In the single-number case, exceptions from starting the
	 * composer are caught and ignored.
	 */
	void showSendsmsDialog(Contact c) {
		int nPhoneNum = c.getPhones().size();
		switch (nPhoneNum) {
		case 0:
			Toast.makeText(
					this,
					new StringBuilder(String.valueOf(c.getDisplayName())).append(" ")
							.append(getString(R.string.strNoPhoneNumber))
							.toString(), Toast.LENGTH_LONG).show();
			break;

		case 1: {
			try {
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", "");
				sendIntent1.putExtra("address", c.getPhones().get(0)
						.getNumber());
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			} catch (Exception e) {
			}
		}
			break;

		default: {
			final String[] nos = new String[c.getPhones().size()];
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(R.string.strSendSms);
			for (int i = 0; i < c.getPhones().size(); ++i) {
				nos[i] = c.getPhones().get(i).getNumber();
			}
			// the list starts with the first number checked
			m_nSelWhich = 0;
			b.setSingleChoiceItems(nos, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_nSelWhich = which;
						}
					});
			b.setPositiveButton(this.getString(R.string.strSendSms),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// m_nSelWhich was reset to 0 above, so without a tap the first number
							// is used.
							String no = nos[m_nSelWhich];
							Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
							sendIntent1.putExtra("sms_body", "");
							sendIntent1.putExtra("address", no);
							sendIntent1.setType("vnd.android-dir/mms-sms");
							startActivity(sendIntent1);
						}
					});
			b.setNegativeButton(this.getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			b.show();
		}
			break;
		}
	}

}

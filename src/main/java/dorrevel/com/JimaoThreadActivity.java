/*
 * Shows a list of message threads and acts as one tab of a five-button bottom bar; the other
 * buttons start different activities and finish this one. On start it checks for a stored own
 * phone number. With no number, it asks for one and does not scan. With a number, a background
 * PickEncSmsThread reads every SMS thread, moves each message wrapped in '^' into PrivateDB
 * (encrypted with the current user's credentials) and deletes it from the phone. That thread, and
 * an 800 ms timer that opens the quick-action menu, report back only through m_handler, which
 * updates the progress dialog, list adapter and menu on the main thread.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorrevel.com.actionbar.ActionItem;
import dorrevel.com.actionbar.QuickAction;
import dorrevel.com.contact.contactapi.ContactAPI;
import dorrevel.com.contact.objects.Contact;
import dorrevel.com.contact.objects.Phone;
import dorrevel.com.contact.objects.SmsThread;
import dorrevel.com.contact.objects.SmsThreadList;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class JimaoThreadActivity extends Activity implements OnItemClickListener{

	private ImageButton m_btnEncCmd;
	private ImageButton m_btnDecCmd;
	private ImageButton m_btnLockCmd;
	private ImageButton m_btnJimaoCmd;
	private ImageButton m_btnMoreCmd;
	private ListView m_listView;
	private JimaoThreadAdapter m_adapter;
	private QuickAction m_QuickAction;
	/**
	 * Back presses counted over the whole life of the activity; onBackPressed acts only when the
	 * count is exactly 1 or 2.
	 */
	private int m_nPressedCount = 0;
	private RelativeLayout m_vwFind;
	private EditText m_txtFindInfo;
	private ImageButton m_btnFind;	
	private ImageButton m_btnCloseFind;
	
	/**
	 * Last search text, stored lower-cased, and the row index where the next Find press resumes,
	 * so repeated presses step through the matches.
	 */
	private String m_strSearchFilter = "";
	private int m_nSearchStart = 0;
	/**
	 * Message 0 opens the quick-action menu; message 1 ends the SMS scan and reloads the list.
	 */
	private Handler m_handler;
	private PickEncSmsThread m_pickEncSmsThread;
	/**
	 * Created only on the branch that starts the scan, so it stays null when the own-number prompt
	 * is shown instead.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	        // A custom title feature must be requested before setContentView, and setFeatureInt
	        // can only apply the title layout after it.
	        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.jimao_thread_panel);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
			
		TextView txtTitle = (TextView)findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		
		TextView txtSubTitle = (TextView)findViewById(R.id.subTitle);
		String strSubTitle = " - " + getString(R.string.JimaoCmd);
		txtSubTitle.setText(strSubTitle);
		
		ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the platform SMS composer with the share text as body and no recipient
				// filled in.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address", "");   
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
		
		m_btnEncCmd = (ImageButton)findViewById(R.id.btnEncCmd);
		m_btnDecCmd = (ImageButton)findViewById(R.id.btnDecCmd);
		m_btnLockCmd = (ImageButton)findViewById(R.id.btnAppLock);
		m_btnJimaoCmd = (ImageButton)findViewById(R.id.btnFileMgr);
		m_btnMoreCmd = (ImageButton)findViewById(R.id.btnExit);
		
		// Marks the button for this screen as selected; the others are cleared.
		switchTo(m_btnJimaoCmd);
		m_btnEncCmd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				// Each bar button other than the menu button starts its own activity and finishes
				// this one, so this screen is replaced rather than kept underneath.
				b.putInt("parentSel", 0);
				Intent it = new Intent();
				it.putExtras(b);
				it.setClass(getBaseContext(), SecondPanelActivity.class);
				startActivity(it);
				finish();
			}
		});
		
		m_btnDecCmd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("parentSel", 1);
				Intent it = new Intent();
				it.putExtras(b);
				it.setClass(getBaseContext(), SecondPanelActivity.class);
				startActivity(it);
				finish();
			}
		});
		
		m_btnLockCmd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// With no user created yet, the lock screen is not opened; the user is offered
				// NewUserActivity (StartFrom 2) instead, and this activity stays open.
				if ( PrivateDB.GetDB(getBaseContext()).isUserTblEmpty() ) {
					AlertDialog.Builder b = new AlertDialog.Builder(JimaoThreadActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strNoUserChoiceLock));
					b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent();
							Bundle b = new Bundle();
							b.putInt("StartFrom", 2);
							it.putExtras(b);
							it.setClass(getBaseContext(), NewUserActivity.class);
							startActivity(it);
						}
					});
					b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					b.create().show();
				}
				else {
					Intent it = new Intent();
					it.setClass(getBaseContext(), PackageActivity.class);
					startActivity(it);
					finish();
				}
			}
		});
		
		// Must run before the listener is attached below, because m_QuickAction is only created
		// inside addActionBar.
		addActionBar();
		m_btnJimaoCmd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_QuickAction.show(v);
			}
		});
		
		m_QuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Positions follow the order of the addActionItem calls in addActionBar, so
				// reordering those calls changes which action each item runs; actionId is not
				// used.
				switch( pos ) {
				case 0:
					sendSms();
					break;
				case 1:
					doDel();
					break;
				case 2:
					doFind();
					break;
				case 3:
					doSelAll();
					break;
				case 4:
					doSelRev();
					break;
				case 5:
					doResetNumber();
					break;
				}
			}
		});
		
		m_btnMoreCmd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(getBaseContext(), HelpActivity.class);
				startActivity(it);
				finish();
			}
		});
		
		m_listView = (ListView)findViewById(R.id.dataView);
		m_adapter = new JimaoThreadAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
		
		// Built in onCreate, so handleMessage runs on the main thread; the scan thread and the
		// startup timer post here instead of touching views themselves.
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				switch( msg.what ) {
				case 0:
					m_btnJimaoCmd.performClick();
					break;
				case 1:
					// Guarded because the progress dialog exists only when the scan was started.
					if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
						mProgressDialog.dismiss();
					}
					m_adapter.Refresh();
					m_adapter.notifyDataSetChanged();
					break;
				}
			};
		};
		
		// An empty stored number means the first-run prompt is shown and no scan starts from this
		// call; onResume likewise skips the refresh until a number exists.
		String strPhoneNumber = PrivateDB.GetDB(getBaseContext()).getNativePhoneNumber();
		if ( strPhoneNumber.length() == 0 ) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(R.string.strInputSelfNumberEx);
			View v = LayoutInflater.from(this).inflate(R.layout.input_layout, null);
			final EditText edtInput = (EditText)v.findViewById(R.id.inputName);
			edtInput.setInputType( InputType.TYPE_CLASS_NUMBER );
			b.setView(v);
			b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogParent, int which) {
					String strMyNumber = edtInput.getText().toString();
					strMyNumber.trim();
					if ( strMyNumber.length() == 0 ) {
						try {
							Toast.makeText(getBaseContext(), getString(R.string.strSelfNumberEmpty), Toast.LENGTH_SHORT).show();
							// Setting the dialog superclass's private mShowing field to false
							// makes the automatic dismiss after this button do nothing, so the
							// prompt stays open for another try.
							Field field = dialogParent.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialogParent, false);//dialog is not shown
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					else {
						// Three outcomes: empty input keeps the prompt open with a toast; a number
						// failing isValidNumber keeps it open and asks for confirmation; a valid
						// number lets the prompt close.
						if ( !isValidNumber(strMyNumber) ) {
							try {
								Field field = dialogParent.getClass().getSuperclass()
												.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialogParent, false);//dialog is not shown
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							AlertDialog.Builder b = new AlertDialog.Builder(JimaoThreadActivity.this);
							b.setMessage(R.string.strInvalidNumberTip);
							b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Saved under user AllUser, key IMSI, as the typed number, a
									// '|' and the subscriber id read from TelephonyManager.
									String strIMSI = strMyNumber+"|"+getIMSI(getBaseContext());
									PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "IMSI", strIMSI);
									try {
										Field field = dialogParent.getClass().getSuperclass()
														.getDeclaredField("mShowing");
										field.setAccessible(true);
										// mShowing is restored to true before dismiss, because
										// dismiss does nothing while that flag is false.
										field.set(dialogParent, true);//dialog is shown
										dialogParent.dismiss();
									}
									catch(Exception e) {
										e.printStackTrace();
									}
								}
							});
							b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							b.create().show();
						}
						else {
							try {
								Field field = dialogParent.getClass().getSuperclass()
												.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialogParent, true);//dialog is shown
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						
						// Only a valid number is saved here; an invalid one is saved only if the
						// user confirms it in the nested dialog.
						if ( isValidNumber(strMyNumber) ) {
							String strIMSI = strMyNumber+"|"+getIMSI(getBaseContext());
							PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "IMSI", strIMSI);
						}
					}
				}
			});
			b.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.create().show();
		}
		else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage( getString(R.string.strScanSms) );
			mProgressDialog.show();
			// The scan thread gets the handler so it can send message 1 when it finishes.
			m_pickEncSmsThread = new PickEncSmsThread(m_handler);
			m_pickEncSmsThread.start();
		}

		m_vwFind = (RelativeLayout)findViewById(R.id.vwFind);
		m_txtFindInfo = (EditText)findViewById(R.id.txtFindInfo);
		m_btnFind = (ImageButton)findViewById(R.id.btnFind);
		m_btnFind.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doRealFind();
			}
		});
		
		m_btnCloseFind = (ImageButton)findViewById(R.id.btnCloseFind);
		m_btnCloseFind.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_vwFind.setVisibility(View.INVISIBLE);
				m_listView.requestFocus();
			}
		});
		
		// Open the action menu shortly after start
		new Thread() {
			public void run() {
				try {
					// The delay runs on a separate thread, so the main thread is not blocked; the
					// click itself is routed back through message 0.
					Thread.sleep(800);
				}
				catch(InterruptedException ie) {
					ie.printStackTrace();
				}
				m_handler.sendEmptyMessage(0);
			};
		}.start();
	}

	/**
	 * Accepts only strings of exactly 11 characters that start with 13, 15 or 18; indexOf(...) ==
	 * 0 acts as a prefix test. Example: a 10-character string fails the length check, and an
	 * 11-character string starting with 12 fails the prefix test.
	 */
	boolean isValidNumber(String n)
	{
		if ( n.length() != 11 )
			return false;
		if ( n.indexOf("13") == 0 || n.indexOf("15") == 0 || n.indexOf("18") == 0 )
			return true;
		return false;
	}
	
	/**
	 * Compares the view id against each bar button and selects only the match; an id that matches
	 * none of the five leaves every button unchanged.
	 */
	void switchTo(ImageButton v)
	{
		if ( v.getId() == m_btnEncCmd.getId() ) {
			m_btnEncCmd.setSelected(true);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if ( v.getId() == m_btnDecCmd.getId() ) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(true);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if ( v.getId() == m_btnLockCmd.getId() ) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(true);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if ( v.getId() == m_btnJimaoCmd.getId() ) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(true);
			m_btnMoreCmd.setSelected(false);
		}
		else if ( v.getId() == m_btnMoreCmd.getId() ) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(true);
		}
	}
	
	
	/**
	 * First press only shows a hint toast; second press runs the normal back handling; presses
	 * after the second do nothing, because the counter is never reset.
	 */
	@Override
	public void onBackPressed() {
		m_nPressedCount ++;
		if ( m_nPressedCount == 1 ) {
			String strPress = getString(R.string.strPressMore);
			Toast.makeText(getBaseContext(), strPress, Toast.LENGTH_SHORT).show();
		}
		else if ( m_nPressedCount == 2 ) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reloads the list whenever the screen returns to the foreground, but only once an own
		// number has been stored.
		String strMyNumber = PrivateDB.GetDB(getBaseContext()).getNativePhoneNumber();
		if ( strMyNumber.length() > 0 ) {
			m_adapter.Refresh();
			m_adapter.notifyDataSetChanged();
		}
	}
	
	String getIMSI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager.getSubscriberId needs phone-state permission and can return null when
		// no subscriber id is available.
		return telephonyManager.getSubscriberId();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the tapped row's name and number to JimaoActivity; this activity stays in the
		// back stack.
		if ( position >= 0 ) {
			JimaoInfo sk = m_adapter.getItem(position);
			Intent it = new Intent();
			Bundle b = new Bundle();
			b.putString("phoneName", sk.getPalName());
			b.putString("phoneNumber", sk.getPalNum());
			it.putExtras(b);
			it.setClass(getBaseContext(), JimaoActivity.class);
			startActivity(it);
		}
	}
	
	void addActionBar()
	{
		// Item order here fixes the positions 0 to 5 that the click listener in onCreate switches
		// on.
		m_QuickAction 	= new QuickAction(this);
		
		ActionItem sendAction 	= new ActionItem();
		sendAction.setTitle(getString(R.string.SendJimaoCmd));
		sendAction.setIcon(getResources().getDrawable(R.drawable.m_send_sms));
		
		ActionItem delAction 	= new ActionItem();
		delAction.setTitle(getString(R.string.strDel));
		delAction.setIcon(getResources().getDrawable(R.drawable.m_del));
		
		ActionItem findAction 	= new ActionItem();
		findAction.setTitle(getString(R.string.strFind));
		findAction.setIcon(getResources().getDrawable(R.drawable.m_find));
		
		ActionItem selAllAction = new ActionItem();
		selAllAction.setTitle(getString(R.string.strSelAll));
		selAllAction.setIcon(getResources().getDrawable(R.drawable.m_sel_all));
		
		ActionItem selRevAction = new ActionItem();
		selRevAction.setTitle(getString(R.string.strSelRev));
		selRevAction.setIcon(getResources().getDrawable(R.drawable.m_sel_rev));
		
		ActionItem resetNumAction = new ActionItem();
		resetNumAction.setTitle(getString(R.string.strResetNum));
		resetNumAction.setIcon(getResources().getDrawable(R.drawable.m_setting));
		
		m_QuickAction.addActionItem(sendAction);
		m_QuickAction.addActionItem(delAction);
		m_QuickAction.addActionItem(findAction);
		m_QuickAction.addActionItem(selAllAction);
		m_QuickAction.addActionItem(selRevAction);
		m_QuickAction.addActionItem(resetNumAction);
	}
	
	void sendSms()
	{
		Intent it = new Intent();
		it.setClass(getBaseContext(), SendSmsActivity.class);
		startActivity(it);
	}
	
	void doFind()
	{
		// Only reveals the search bar and focuses its text box; the search itself runs from the
		// find button through doRealFind.
		m_vwFind.setVisibility(View.VISIBLE);
		m_txtFindInfo.requestFocus();
	}
	
	void doRealFind()
	{
		String strFilter = m_txtFindInfo.getText().toString();
		// The scan restarts at row 0 when no search is stored or the text differs ignoring case;
		// otherwise it continues after the last hit. Example: with hits at rows 1 and 3 of 5,
		// presses select row 1 (next start 2), then row 3 (next start 4), then show not found and
		// reset to 0.
		if ( m_strSearchFilter.length() == 0 || strFilter.compareToIgnoreCase(m_strSearchFilter) != 0 )
		{
			m_nSearchStart = 0;
			m_strSearchFilter = strFilter.toLowerCase();
		}

		boolean bFoundOne = false;
		int nEnd = m_adapter.getCount();
		for(int i=m_nSearchStart; i<nEnd; i++) {
			JimaoInfo ji = m_adapter.getItem(i);
			// Both the display name and the message text are lower-cased, so matching against the
			// lower-cased filter ignores case.
			String strAddress = ji.getPalName().toLowerCase();
			String strInfo = ji.getMsgText();
			strInfo = strInfo.toLowerCase();
			if ( strAddress.contains(m_strSearchFilter) || strInfo.contains(m_strSearchFilter) )
			{
				final int k = i;
				// The hit row is marked selected in the adapter, so it is also affected by later
				// delete or invert-selection actions.
				m_adapter.setSelected(k, true);
				m_adapter.notifyDataSetChanged();
				
				m_listView.clearFocus();
				// Posting defers the selection until after the relayout triggered by
				// notifyDataSetChanged, so it is applied to the updated list.
				m_listView.post(new Runnable() {
				    @Override
				    public void run() {
				        // Select the found row so it scrolls into view
				        m_listView.setSelection(k);
				    }
				});
				m_nSearchStart = k + 1;
				bFoundOne = true;
				break;
			}
		}
		if ( !bFoundOne )
		{
			String strFound = getResources().getString(R.string.strNotFound);
			m_nSearchStart = 0;
			Toast.makeText(getBaseContext(), strFound, Toast.LENGTH_LONG).show();
		}
	}
	
	void doDel()
	{
		// A negative index from getFirstSelected means nothing is selected; the delete is then
		// refused with a toast, and no confirmation is asked.
		int i = m_adapter.getFirstSelected();
		if ( i >= 0 )
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.strTip));
			b.setMessage(getString(R.string.strDelJimaoFriendTip));
			b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doRealDel();
				}
			});
			b.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.show();
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
		}
	}
	
	void doRealDel()
	{
		// Deletion goes through the adapter, which decides what removal means for the selected
		// rows; the list is then redrawn.
		m_adapter.deleteSelected();
		m_adapter.notifyDataSetChanged();
	}
	
	void doSelAll()
	{
		// The count shown is simply the number of rows, since every row is selected regardless of
		// its previous state.
		int nSelCount = 0;
		for(int i=0; i<m_adapter.getCount(); i++) {
			m_adapter.getItem(i).setSelected(true);
			nSelCount ++;
		}
		m_adapter.notifyDataSetChanged();
		String strSelCount = getResources().getString(R.string.strSelPrefix) + nSelCount + getResources().getString(R.string.strSelSuffix);
		Toast.makeText(getBaseContext(), strSelCount, Toast.LENGTH_SHORT).show();
	}
	
	void doSelRev()
	{
		int nSelCount = 0;
		for(int i=0; i<m_adapter.getCount(); i++) {
			JimaoInfo ji = m_adapter.getItem(i);
			// Counts rows that were unselected before flipping, which equals the number selected
			// afterwards. Example: 5 rows with 2 selected gives a toast count of 3.
			if ( !ji.isSelected() ) ++nSelCount;
			ji.setSelected(!ji.isSelected());
		}
		m_adapter.notifyDataSetChanged();
		String strSelCount = getResources().getString(R.string.strSelPrefix) + nSelCount + getResources().getString(R.string.strSelSuffix);
		Toast.makeText(getBaseContext(), strSelCount, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Same input, validation and save flow as the first-run prompt in onCreate, with a different
	 * message, and it never starts the SMS scan.
	 */
	void doResetNumber()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		b.setMessage(R.string.strResetNumTip);
		View v = LayoutInflater.from(this).inflate(R.layout.input_layout, null);
		final EditText edtInput = (EditText)v.findViewById(R.id.inputName);
		edtInput.setInputType( InputType.TYPE_CLASS_NUMBER );
		b.setView(v);
		
		b.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogParent, int which) {
				String strMyNumber = edtInput.getText().toString();
				strMyNumber.trim();
				if ( strMyNumber.length() == 0 ) {
					try {
						Toast.makeText(getBaseContext(), getString(R.string.strSelfNumberEmpty), Toast.LENGTH_SHORT).show();
						Field field = dialogParent.getClass().getSuperclass()
								.getDeclaredField("mShowing");
						field.setAccessible(true);
						// As in onCreate, clearing mShowing keeps this prompt open after the
						// button click; it is restored before the prompt may close.
						field.set(dialogParent, false);//dialog is not shown
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				else {
					if ( !isValidNumber(strMyNumber) ) {
						try {
							Field field = dialogParent.getClass().getSuperclass()
											.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialogParent, false);//dialog is not shown
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						
						AlertDialog.Builder b = new AlertDialog.Builder(JimaoThreadActivity.this);
						b.setMessage(R.string.strInvalidNumberTip);
						b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String strIMSI = strMyNumber+"|"+getIMSI(getBaseContext());
								PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "IMSI", strIMSI);
								try {
									Field field = dialogParent.getClass().getSuperclass()
													.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialogParent, true);//dialog is shown
									dialogParent.dismiss();
								}
								catch(Exception e) {
									e.printStackTrace();
								}
							}
						});
						b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						b.create().show();
					}
					else {
						try {
							Field field = dialogParent.getClass().getSuperclass()
											.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialogParent, true);//dialog is shown
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					if ( isValidNumber(strMyNumber) ) {
						String strIMSI = strMyNumber+"|"+getIMSI(getBaseContext());
						PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "IMSI", strIMSI);
					}
				}
			}
		});
		
		b.create().show();
	}
	
	/**
	 * Looks up a display name for a number in two forms, as given and with the '+86' prefix
	 * toggled; returns an empty string when neither source has a match.
	 */
	String queryNameByNum(String num, String strUser, String strPassword, Context context) {
		String phoneName = "";
		String strNum1, strNum2;

		// Example: "+86" followed by digits gives that string and the digits alone; digits alone
		// give themselves and the same digits with "+86" in front.
		if (num.indexOf("+86") == 0) {
			strNum1 = num;
			strNum2 = strNum1.substring(3);
		} else {
			strNum1 = num;
			strNum2 = "+86" + strNum1;
		}

		// Matches the contacts provider's NUMBER column exactly against either form; only the
		// first matching row's display name is used.
		Cursor cursorOriginal = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
				ContactsContract.CommonDataKinds.Phone.NUMBER + "=? or "
						+ ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
				new String[] { strNum1, strNum2 }, null);
		if (cursorOriginal != null) {
			if (cursorOriginal.getCount() > 0 && cursorOriginal.moveToFirst()) {
				phoneName = cursorOriginal
						.getString(cursorOriginal
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			}
			// The cursor is closed whether or not a row matched.
			cursorOriginal.close();
		}

		if ( phoneName.length() == 0 ) {
			// Fallback source is the private contact list opened with the given user name and
			// password, checked only when the provider gave no name.
			ArrayList<Contact> list = PrivateDB.GetDB(context).newContactList(strUser, strPassword).getContacts();
			
			for (int i = 0; i < list.size(); i++) {
				for (int j = 0; j < list.get(i).getPhones().size(); j++) {
					String s = list.get(i).getPhones().get(j).getNumber();
					if (s.equals(strNum1) || s.equals(strNum2)) {
						phoneName = list.get(i).getDisplayName();
						// This break leaves only the phone loop; the check after it also stops the
						// contact loop at the first contact with a matching phone.
						break;
					}
				}
				
				if (phoneName.length() > 0)
					break;
			}
			// Clears the list that newContactList returned once the search is finished.
			list.clear();
		}
		
		return phoneName;
	}

	/**
	 * Runs on its own thread so scanning and database writes stay off the main thread; all it does
	 * to the screen is send message 1 through the handler it is given.
	 */
	class PickEncSmsThread extends Thread 
	{
		Handler m_h = null;
		PickEncSmsThread(Handler h)
		{
			m_h = h;
		}
		
		public void run()
		{
			try
			{
				// Indexes the threads and each thread's messages directly; retrieveInfo is called
				// on each thread before its message list is read.
				SmsThreadList list = ContactAPI.getAPI().newSmsThreadList();
				for(int i=0; i<list.getSmsThreads().size(); i++) {
					SmsThread t = list.getSmsThreads().get(i);
					t.retrieveInfo();
					for(int j=0; j<t.getSmsList().size(); j++) {
						// Messages with a null body are skipped before the marker test.
						if ( t.getSmsList().get(j).getBody() == null )
							continue;
						String b = t.getSmsList().get(j).getBody();
						// Encrypted messages are wrapped in '^' markers
						if ( b.length() > 0 && b.charAt(0) == '^' && b.charAt(b.length()-1) == '^' )
						{
							// A null sender becomes an empty string, and a leading +86 is removed,
							// so the stored number and the name lookup use the form without the
							// prefix.
							String strTrimed = t.getSmsList().get(j).getFromNO();
							if ( strTrimed == null )
								strTrimed = "";
							if ( strTrimed.indexOf("+86") == 0 )
							{
								strTrimed = strTrimed.substring(3);
							}
							String strPhoneName = queryNameByNum(strTrimed, SettingInfo.getInstance().UserName, SettingInfo.getInstance().Password, getBaseContext());
							// If no contact name is found, the sender number is stored as the
							// name.
							if ( strPhoneName.length() == 0 )
								strPhoneName = strTrimed;
							// Drops the first and last characters, the '^' markers; for example
							// "^abc^" becomes "abc".
							b = b.substring(1, b.length()-1);
							// The text is encrypted with DesUtils using the current user name and
							// password before it goes to PrivateDB under that user, with a final
							// argument of 1.
							PrivateDB.GetDB(getBaseContext()).saveJimao(SettingInfo.getInstance().UserName, 
									strPhoneName, 
									strTrimed, 
									DesUtils.encStr(b, SettingInfo.getInstance().UserName, SettingInfo.getInstance().Password),
											1);
							// The message is removed from the phone's store only after saveJimao
							// has returned.
							ContactAPI.getAPI().delSms(t.getSmsList().get(j).getId());
						}
					}
				}
			}
			catch(Exception e)
			{
				// Any exception stops the rest of the scan, but the completion message below is
				// still sent.
				e.printStackTrace();
			}
			
			// Sent whether or not the scan succeeded, so the progress dialog is always dismissed
			// and the list reloaded.
			m_h.sendEmptyMessage(1);
		}
	}
}

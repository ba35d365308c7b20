/*
 * Shows the device's SMS threads in a list backed by SmsAdapter and lets the user select threads,
 * then encrypt them (save each into PrivateDB and delete it from the system store), delete them,
 * search them, message a contact or open one thread. Encryption runs as follows: the Encrypt
 * button checks that a user exists, that something is selected and whether a reminder is due, then
 * calls startProcessing. That shows the progress dialog, whose callbacks start a worker thread
 * running doEncrypt. The worker reports to the UI thread through m_handler messages and finally
 * sends PM_CLOSE. Selection is walked with the adapter's shared getFirstSelected/getNextSelected
 * cursor, and the m_bContinue flag is shared between the worker and the dialog's Cancel button.
 */
package dorrevel.com;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import dorrevel.com.contact.contactapi.ContactAPI;
import dorrevel.com.contact.objects.SmsThread;

import java.util.ArrayList;

public class SmsActivity extends Activity implements OnItemClickListener {

	private SmsAdapter m_adapter;
	private ListView m_listView;
	private ImageButton m_btnCloseFind;
	private EditText m_txtFindInfo;
    private ImageButton m_btnFind;
	private RelativeLayout m_vwFind;
	private Handler m_handler;
	private ProgressDialog m_dlgProgress;
    /**
     * PROGRESS_DIALOG is a dialog id while the PM_ values are Message.what codes, so sharing the
     * value 100 with PM_UPDATETEXT does not clash.
     */
    private static final int PROGRESS_DIALOG = 100;
	private static final int PM_UPDATETEXT = 100;
	private static final int PM_CLOSE = 101;

	/**
	 * Lower-cased filter of the last search; an empty value makes the next search restart from
	 * index 0.
	 */
	private String m_strSearchFilter = "";
	/**
	 * Index where the next search resumes, one past the last match.
	 */
	private int m_nSearchStart = 0;
	/**
	 * Set true by the worker when a run starts and cleared by the progress dialog's Cancel button;
	 * doEncrypt checks it before each thread, so the thread in progress still finishes.
	 */
	private boolean m_bContinue = false;

	@Override
	public void onCreate(Bundle savedInstanceState){  
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sms_panel);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.EncryptCmd) + " - "
				+ getString(R.string.SMSCmd));

		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {  
            public void onClick(View v) {  
            	
            	Intent  sendIntent1 = new Intent(Intent.ACTION_VIEW);  
            	sendIntent1.putExtra("sms_body", getString(R.string.strShare));   
                sendIntent1.putExtra("address",  "");  
                sendIntent1.setType("vnd.android-dir/mms-sms");  
                startActivity(sendIntent1);
            }  
        });
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO){
			//android 1.6上如果不要标签界面，那么需要设计特殊的处理才可以
			TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
			tabHost.setup();
			// Gives the one tab an invisible, empty content view, so the tab host has a tab set up
			// without showing any tab content.
			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("")
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String s) {
							return view;
						}
					}));
		}
		
		m_listView = (ListView)findViewById(R.id.dataView);
		m_adapter = new SmsAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
		registerForContextMenu(m_listView);
		
		ImageButton m_btnReturn = (ImageButton)findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton btnEnc = (ImageButton)findViewById(R.id.btnEnc);
		btnEnc.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	//用户表为空，需要先创建一个用户
	        		if ( PrivateDB.GetDB(getBaseContext()).isUserTblEmpty() ) {
	        			// With no user in the table nothing can be saved, so this asks whether to
	        			// create one; Yes opens NewUserActivity with the StartFrom extra set.
	        			AlertDialog.Builder b = new AlertDialog.Builder(SmsActivity.this);
	        			b.setTitle(getString(R.string.strTip));
	        			b.setMessage(getString(R.string.strNoUserChoice));
	        			b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					Intent it = new Intent();
	                            Bundle b1 = new Bundle();
	                            b1.putInt("StartFrom", 2);
	                            it.putExtras(b1);
	                            it.setClass(getBaseContext(), NewUserActivity.class); 
	        					startActivity(it);
	        				}
	        			});
	        			b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        				}
	        			});
	        			b.create().show();
	        			return;
	        		}
	        		
	            	// Encrypting needs at least one selected thread; -1 means none is selected.
	            	int i = m_adapter.getFirstSelected();
	            	if (i<0){
	            		Toast.makeText( v.getContext(), 
	            				getResources().getString(R.string.strChooseItem), 
	            				Toast.LENGTH_SHORT)
	                        .show();
	            		return;
	            	}
	            	
	            	//判断是否需要显示提示对话框
	            	String strData = PrivateDB.GetDB(getBaseContext())
	            		.getOneUserSetting(SettingInfo.getInstance().UserName, 
	            				"NeverRemindEncSms", "0");
	            	// The setting defaults to "0", so the tip appears until the user ticks the
	            	// checkbox, which stores "1".
	            	if ( Integer.parseInt(strData) == 0 ) {
	        			AlertDialog.Builder b = new AlertDialog.Builder(SmsActivity.this);
	        			b.setTitle(getString(R.string.strTip));
	        			b.setMessage(R.string.strSmsEncTip);
	        			CheckBox checkBox = new CheckBox(SmsActivity.this);
	        			checkBox.setText(getString(R.string.strNeverRemindEnc));
	        			b.setView(checkBox);
	        			// The choice is saved on every toggle, straight away, whether the dialog
	        			// then ends with OK or Cancel.
	        			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        				public void onCheckedChanged(CompoundButton buttonView,
	        						boolean isChecked) {
	                        	PrivateDB
	                        	.GetDB(getBaseContext())
	                        	.saveOneUserSetting(SettingInfo.getInstance().UserName, 
	                        			"NeverRemindEncSms", isChecked?"1":"0");
	        				}
	        			});
	        			b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					startProcessing(); 
	        				}
	        			});
	        			b.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					dialog.dismiss();
	        				}
	        			});
	        			b.show();
	        			return;
	            	}
	            	else
	            		startProcessing();
	            }  
	        }); 
	    
		ImageButton btnDial = (ImageButton)findViewById(R.id.btnDial);
		btnDial.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	sendSms(); 
	            }  
	        });
		
		// The handler is created on the UI thread, so the worker's messages and posted runnables
		// run there. m_dlgProgress already exists by then because onCreateDialog builds it before
		// any worker starts.
		m_handler = new Handler(){
			public void handleMessage(Message m) {
				switch( m.what ) {
				case PM_UPDATETEXT:
				{
					Bundle b = m.getData();
					String s = b.getString("MsgInfo");
					m_dlgProgress.setMessage(s);
				}
				break;
				case PM_CLOSE:
					m_dlgProgress.dismiss();
					m_adapter.notifyDataSetChanged();
				    // On KitKat and later an extra tip dialog is shown after every run, after the
				    // list has been refreshed.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				    	AlertDialog.Builder b = new AlertDialog.Builder(SmsActivity.this);
				        b.setMessage(getResources().getString(R.string.strSmsOnKitkat));
				        b.setTitle(getString(R.string.strTip));
				        b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int which) {
				        		dialog.dismiss();
				        	}
				        });
				        b.show();
				    }
					break;
				}
			}
		};
		m_vwFind = (RelativeLayout)findViewById(R.id.vwFind);
    	m_txtFindInfo = (EditText)findViewById(R.id.txtFindInfo);
    	m_btnFind = (ImageButton)findViewById(R.id.btnFind);
    	m_btnFind.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	doFind();
            }
        } );
    	m_btnCloseFind = (ImageButton)findViewById(R.id.btnCloseFind);
    	m_btnCloseFind.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// INVISIBLE hides the find bar but keeps its layout space; focus returns to the
            	// list.
            	m_vwFind.setVisibility(View.INVISIBLE);
            	m_listView.requestFocus();
            }
        } );
    	
		ImageButton m_btnMenu = (ImageButton)findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Opens the list's context menu without a long press; none of the menu actions
				// read the adapter position from the menu info.
				m_listView.showContextMenu();
			}
		});
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
		doShow( position );
    }
	
	/**
	 * This three-argument overload exists only from API 8. It runs on every showDialog, not just
	 * the first, so on API 8 and later each showDialog starts a fresh worker here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case PROGRESS_DIALOG: 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				// Kept in m_worker so startProcessing can see whether a run is still alive; the
				// pre-API 8 thread is not stored there.
				m_worker = new Thread( new Runnable() {
					public void run() {
						m_bContinue = true;
						doEncrypt(); 
					}
				});
				m_worker.start();
			}
			break; 
	    }
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case PROGRESS_DIALOG:
			m_dlgProgress = new ProgressDialog(SmsActivity.this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
			m_dlgProgress.setTitle(getString(R.string.strEncing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			// The back key cannot close the dialog, so its Cancel button is the only way to stop.
			// The button dismisses the dialog and clears m_bContinue, and the worker's later
			// PM_CLOSE dismisses it again.
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					m_bContinue = false;
				}
			});
			// below API 8 the work is started here instead of in onPrepareDialog
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO){
				new Thread( new Runnable() {
					public void run() {
						m_bContinue = true;
						doEncrypt(); 
					}
				}).start();
			}

			dialog = m_dlgProgress;
			break;
	    }
	    return dialog;
    }
	
	private Thread m_worker;

	public void startProcessing() {  
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		showDialog(PROGRESS_DIALOG);
	}
	
	/**
	 * Runs on the worker thread. For each selected thread it posts a progress line, loads the full
	 * thread, saves it into PrivateDB and, only if that save succeeds, deletes it from the system
	 * store. It records the index only when the delete also succeeds. Rows are removed from the
	 * adapter later, on the UI thread.
	 */
	void doEncrypt(){
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
    	for ( int i=m_adapter.getFirstSelected(); i>=0&&m_bContinue; i=m_adapter.getNextSelected() ){
    		SmsThread st = m_adapter.getItem(i); 
			Message m = new Message();
			m.what = PM_UPDATETEXT;
			Bundle b = new Bundle();
			String strBody = st.getSnippet();
			// Keeps the progress line short: for example, the snippet "Hello world" becomes "Hello
			// ..." (the first 6 characters plus "...").
			if ( strBody.length() > 6 )
				strBody = strBody.substring(0, 6)+"...";
			b.putString("MsgInfo", getResources().getString(R.string.strEncrypt)
    				+ st.getRecipientAddr() + " "
    				+ strBody);
			m.setData(b);
			m_handler.sendMessage(m);
    		st.retrieveInfo();
    		if ( PrivateDB.GetDB(getBaseContext())
					.saveSms(SettingInfo.getInstance().UserName, st) ) {
    			if ( ContactAPI.getAPI().delSmsThread(st.getId()) )
    				arDels.add(i);
    		}
    	}
    	// Removal runs from the highest index down so earlier indices stay valid. For indices [1,
    	// 4], removing 4 first leaves 1 in place, while removing 1 first would shift 4 to 3. This
    	// runnable is queued before PM_CLOSE, so the rows are gone before PM_CLOSE calls
    	// notifyDataSetChanged.
    	m_handler.post(new Runnable() {
    		public void run() {
    			for(int j=arDels.size()-1; j>=0; j--){
    				m_adapter.delItem(arDels.get(j));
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
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                     ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.sms_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()) {
	    case R.id.sendsms_item:
	    	sendSms();
	        break;
	    case R.id.find_item:
			m_vwFind.setVisibility(View.VISIBLE);
			m_txtFindInfo.requestFocus();
	        break;
	    case R.id.sel_all_item:
	    	{
		    	int nSelCount = 0;
				// Every row ends up selected, so the count shown equals getCount().
				for ( int i=0; i<m_adapter.getCount(); i++ ){
					SmsThread st = m_adapter.getItem(i);
					st.setSelected(true);
					nSelCount++;
				}
		    	m_adapter.notifyDataSetChanged();
		    	String strSelCount = getResources().getString(R.string.strSelPrefix)
		    			+ nSelCount + getResources().getString(R.string.strSelSuffix);
		    	Toast.makeText( getBaseContext(), strSelCount, 
		    			Toast.LENGTH_SHORT).show();
	    	}
	        break;
	    case R.id.sel_rev_item:
	    	{
		    	// Counts only the rows that become selected: with 5 rows of which 2 are selected,
		    	// the toast reports 3.
		    	int nSelCount = 0;
				for ( int i=0; i<m_adapter.getCount(); i++ ){
					SmsThread st = m_adapter.getItem(i);
					if ( !st.isSelected() )
						nSelCount++;
					st.setSelected(!st.isSelected());
				}
		    	m_adapter.notifyDataSetChanged();
		    	String strSelCount = getResources().getString(R.string.strSelPrefix)
		    			+ nSelCount + getResources().getString(R.string.strSelSuffix);
		    	Toast.makeText( getBaseContext(), strSelCount, 
		    			Toast.LENGTH_SHORT).show();
	    	}
	    	break;
	    case R.id.delsms_item:
	    	doDel();
	    	break;
		}
		return false;
	}
	
	/**
	 * Opens the SMS composer addressed to the first selected thread only; other selected threads
	 * are ignored. The toast duration 1 is Toast.LENGTH_LONG.
	 */
	void sendSms(){
    	int i = m_adapter.getFirstSelected();
    	if ( i>= 0 ){
    		SmsThread st = m_adapter.getItem(i); 
	    	try{  
            	Intent  sendIntent1 = new Intent(Intent.ACTION_VIEW);  
                sendIntent1.putExtra("sms_body", "");   
                sendIntent1.putExtra("address",  st.getRecipientAddr());  
                sendIntent1.setType("vnd.android-dir/mms-sms");  
                startActivity(sendIntent1);
	        }catch(Exception e){  
	           
	        }
    	}
    	else{
    		Toast.makeText(getBaseContext(), 
    				getString(R.string.strChooseItem), 
    				1).show();
    	}
	}
	
	/**
	 * Finds the next thread whose address or snippet contains the filter, starting at
	 * m_nSearchStart. A filter differing from the last one, ignoring case, restarts at 0. With
	 * matches at 2 and 7: the first press selects 2 (start becomes 3), the next selects 7 (start
	 * 8), the next finds nothing, toasts and resets to 0, and the one after selects 2 again. An
	 * empty filter matches every row and always restarts at 0, so it always picks row 0.
	 */
	void doFind(){
		String strFilter = m_txtFindInfo.getText().toString();
		if ( m_strSearchFilter.length() == 0
				|| strFilter.compareToIgnoreCase(m_strSearchFilter) != 0 ){
			m_nSearchStart = 0;
			m_strSearchFilter = strFilter.toLowerCase();
		}
		SMSData smsdata = new SMSData();
		boolean bFoundOne = false;
		int nEnd = m_adapter.getCount();
		for ( int i=m_nSearchStart; i<nEnd; i++ ){
			SmsThread st = m_adapter.getItem(i);
			String strAddress = st.getRecipientAddr();
			String strInfo = st.getSnippet();
			// Only the snippet is lower-cased; the address is compared as stored.
			strInfo = strInfo.toLowerCase();
			if ( strAddress.contains(m_strSearchFilter) || strInfo.contains(m_strSearchFilter) ){
				// A match is added to the current selection; rows selected earlier stay selected.
				m_adapter.setSelected(i, true);
    			m_adapter.notifyDataSetChanged();
    			m_listView.clearFocus();
				final int k = i;
				// Scrolling is posted so it runs later on the UI thread, after this method
				// returns.
				m_listView.post(new Runnable(){
			        public void run() {
			        	m_listView.setSelection(k);
			        }
			    });
    			m_nSearchStart = i + 1;
    			bFoundOne = true;
    			break;
			}
		}
		if ( !bFoundOne ){
			m_nSearchStart = 0;
			Toast.makeText(getBaseContext(), 
					getResources().getString(R.string.strNotFound), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the full thread and hands it to SmsThreadActivity as XML in the "smsList" extra, with
	 * "EnOrDe" set to true.
	 */
	void doShow( int position ){
		SmsThread smsThread = m_adapter.getItem(position);
		smsThread.retrieveInfo();
        Intent it = new Intent();
        Bundle b = new Bundle();
        it.putExtra("smsList", smsThread.toXml());  
        it.putExtra("EnOrDe", true); 
        it.setClass(getBaseContext(), SmsThreadActivity.class);
        startActivity(it); 
	}
	
	/**
	 * Asks for confirmation first; only OK reaches doRealDel, and with nothing selected it only
	 * shows a toast.
	 */
	void doDel(){
		int i = m_adapter.getFirstSelected();
		if ( i>= 0 ){
        	AlertDialog.Builder b = new AlertDialog.Builder(SmsActivity.this);
        	b.setTitle(getString(R.string.strTip));
        	b.setMessage(getString(R.string.strDelSmsTip));
        	b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			doRealDel();
        		}
        	});
        	b.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}
        	});
        	b.show();
		}
		else{
			Toast.makeText( this, 
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT)
        		.show();
		}
	}
	
	/**
	 * Deletes the selected threads from the system store on the UI thread without saving them to
	 * PrivateDB. It drops only the rows whose delete succeeded, removing from the highest index
	 * down for the same index-shift reason as doEncrypt.
	 */
	void doRealDel(){
		ArrayList<Integer> arDels = new ArrayList<Integer>();
    	for ( int i=m_adapter.getFirstSelected(); i>=0; i=m_adapter.getNextSelected() ){
    		SmsThread st = m_adapter.getItem(i);
    		st.retrieveInfo();
    		if ( ContactAPI.getAPI().delSmsThread(st.getId()) )
    			arDels.add(i);
    	}
    	for(int j=arDels.size()-1; j>=0; j--){
    		m_adapter.delItem(arDels.get(j));
    	}
    	m_adapter.notifyDataSetChanged();
	}
}

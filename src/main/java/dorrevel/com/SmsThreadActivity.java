/*
 * Shows one SMS conversation as a selectable list and moves the selected messages between the
 * system SMS store and the app's private database. The conversation arrives as an XML string in
 * the launching intent. The "EnOrDe" extra sets the direction: true saves each message in
 * PrivateDB and then deletes it through ContactAPI, while false re-adds it through ContactAPI and
 * then deletes it from PrivateDB. The encrypt button passes through user and reminder checks to
 * startProcessing, which shows the progress dialog; the dialog callbacks start a worker thread
 * running doEnDecrypt, which reports to m_handler on the UI thread and stops early once Cancel
 * clears m_bContinue. The context menu, opened by a long press or the menu button, offers
 * selection, replying, forwarding, deleting and a find bar whose position persists between taps.
 */
package dorrevel.com;

import android.annotation.TargetApi;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import dorrevel.com.contact.contactapi.ContactAPI;
import dorrevel.com.contact.objects.Sms;
import dorrevel.com.contact.objects.SmsThread;

import java.util.ArrayList;

public class SmsThreadActivity extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Dialog id for showDialog; it shares the value 100 with PM_UPDATETEXT without conflict,
	 * because dialog ids and Message.what codes are separate namespaces.
	 */
	private static final int PROGRESS_DIALOG = 100;
	/**
	 * Message.what codes handled by m_handler: PM_UPDATETEXT carries a new progress line under the
	 * "MsgInfo" key, and PM_CLOSE ends a run.
	 */
	private static final int PM_UPDATETEXT = 100;
	private static final int PM_CLOSE = 101;
    private SmsThreadAdapter m_adapter = null;
    private ListView m_listView = null;
	/**
	 * Created in onCreate on the UI thread, so the messages and runnables the worker sends to it
	 * run on the UI thread, where the dialog and adapter may be touched.
	 */
	private Handler m_handler = null;
	private ProgressDialog		m_dlgProgress = null;
	/**
	 * Parsed conversation; doEnDecrypt passes it to PrivateDB.saveSms and reads its recipient
	 * address when restoring messages.
	 */
	private SmsThread			m_smsThread = null;
	private ArrayList<Sms>	 	m_smsList = null;
	/**
	 * Find state: the last filter, stored lowercased, and the row the next Find starts at; doFind
	 * resets the row to 0 when the filter changes or nothing more is found.
	 */
	private String m_strSearchFilter = "";
	private int m_nSearchStart = 0;
	private RelativeLayout		m_vwFind = null;
	private EditText 			m_txtFindInfo	= null;
	private ImageButton			m_btnFind		= null;
	private ImageButton			m_btnCloseFind	= null;
	/**
	 * Set true by the worker as it starts and false by the progress dialog's Cancel button;
	 * doEnDecrypt checks it before each message, so Cancel stops after the message in progress.
	 */
	private boolean       		m_bContinue = false;
	/**
	 * True when the conversation holds messages to encrypt (move into the private database), false
	 * when it holds stored ones to decrypt (move back); it picks the button icon, context menu,
	 * dialog title and the store each operation uses.
	 */
	private boolean	      m_bEnOrDe = false;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smsthread_panel);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);  
        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setText(getString(R.string.app_name));
        ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
        
        
        btnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {	
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
				sendIntent.putExtra("sms_body", getString(R.string.strShare));   
				sendIntent.putExtra("address", "");   
				sendIntent.setType("vnd.android-dir/mms-sms");   
				startActivity(sendIntent);  
				
			}
		});
        // The launching intent must supply "smsList" with the conversation as XML and may supply
        // "EnOrDe"; a launch with no extras leaves b null and throws here.
        Bundle b = this.getIntent().getExtras(); 
        String xmlStr = b.getString("smsList");
        m_bEnOrDe = b.getBoolean("EnOrDe");
        TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
        String strSubTitle = "";
        if(m_bEnOrDe)
        {
        	strSubTitle = getString(R.string.EncryptCmd) + " - " + getString(R.string.SMSCmd);
        }
        else
        {
        	strSubTitle = getString(R.string.PrivateDataCmd) + " - " + getString(R.string.SMSCmd);
        }
        strSubTitle = " - " + getString(R.string.SmsThreadCmd);
        txtSubTitle.setText(strSubTitle);
        // On platforms older than Froyo, the TabHost in the layout gets one tab with an empty tag
        // and indicator, whose content is a hidden TextView.
        if(android.os.Build.VERSION.SDK_INT <android.os.Build.VERSION_CODES.FROYO)
        {
	        TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
	        tabHost.setup();
	        
	        final TextView view = new TextView(this);
	        view.setVisibility(View.GONE);
	        
	        tabHost.addTab(tabHost.newTabSpec("").setIndicator("").
	        					setContent(new TabHost.TabContentFactory(){

										public View createTabContent(String tag) {
											return view;
										}
	        					
	        					}));
        }
        
        m_smsThread = new SmsThread();
        // The parsed message list goes to the adapter; every later operation addresses messages by
        // their adapter position.
        m_smsThread.parseXml(xmlStr, true);
        m_smsList = m_smsThread.getSmsList();
        
        m_listView = (ListView) this.findViewById(R.id.dataView);
        // Registering the list lets a long press, or the menu button calling showContextMenu, open
        // the menu built in onCreateContextMenu.
        this.registerForContextMenu(m_listView);
        m_adapter = new SmsThreadAdapter(this, m_smsList);
       
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(this);    
        
        ImageButton btnExit = (ImageButton) this.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SmsThreadActivity.this.finish();
			}
		});
        
        ImageButton btnEnc = (ImageButton) this.findViewById(R.id.btnEnc);
        
        if(m_bEnOrDe)
        	btnEnc.setImageResource(R.drawable.s_encrypt);
        else
        	btnEnc.setImageResource(R.drawable.s_decrypt);
        	
		btnEnc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@SuppressWarnings("deprecation")
			@TargetApi(19)
			public void onClick(View v) 
			{
				// In decrypt mode on KitKat or later, the button only shows a tip and returns, so
				// nothing is restored.
				if(m_bEnOrDe == false)
				{
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
					{
						AlertDialog.Builder b1 = new AlertDialog.Builder(SmsThreadActivity.this);
						b1.setTitle(SmsThreadActivity.this.getString(R.string.strTip));
						b1.setMessage(SmsThreadActivity.this.getString(R.string.strDesmsOnKitkat));
						b1.setPositiveButton(SmsThreadActivity.this.getString(R.string.strOK),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										dialog.dismiss();
									} 
						});
						b1.show();
						return;
					}
				}
				// With no user in the private database, processing does not start; Yes opens
				// NewUserActivity with StartFrom 2, and No does nothing.
				if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
				{
					AlertDialog.Builder b = new AlertDialog.Builder(SmsThreadActivity.this);
					b.setTitle(SmsThreadActivity.this.getString(R.string.strTip));
					b.setMessage(SmsThreadActivity.this.getString(R.string.strNoUserChoice));
					b.setPositiveButton(SmsThreadActivity.this.getString(R.string.strYes),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent it = new Intent();
									Bundle b = new Bundle();
									b.putInt("StartFrom", 2);
									it.putExtras(b);
									it.setClass(getBaseContext(), NewUserActivity.class);
									SmsThreadActivity.this.startActivity(it);
								}
							});
					b.setNegativeButton(SmsThreadActivity.this.getString(R.string.strNo), 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					b.create().show();
				}
				else
				{
					// getFirstSelected returns a negative index when no message is selected, which
					// only raises a toast.
					int i =  m_adapter.getFirstSelected();
					if(i < 0)
					{
						Toast.makeText(v.getContext(), SmsThreadActivity.this.getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
					}
					else
					{
						if(m_bEnOrDe)
						{
							// The per-user setting NeverRemindEncSms defaults to "0", which shows
							// the encryption tip before processing; "1" goes straight to
							// startProcessing.
							String strData = PrivateDB.GetDB(getBaseContext()).
									getOneUserSetting(SettingInfo.getInstance().UserName, "NeverRemindEncSms", "0");
							if(Integer.parseInt(strData) == 0)
							{
								AlertDialog.Builder b = new AlertDialog.Builder(SmsThreadActivity.this);
								b.setTitle(SmsThreadActivity.this.getString(R.string.strTip));
								b.setMessage(R.string.strSmsEncTip);
								
								CheckBox checkBox = new CheckBox(SmsThreadActivity.this);
								checkBox.setText(SmsThreadActivity.this.getString(R.string.strNeverRemindEnc));
								b.setView(checkBox);
								// The checkbox writes the setting as soon as it changes, so
								// ticking it and then pressing Cancel still suppresses later tips.
								checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
									
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "NeverRemindEncSms", isChecked ? "1" : "0");
									}
								});
								b.setPositiveButton(SmsThreadActivity.this.getString(R.string.strOK),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												startProcessing();
											} 
								});
								b.setNegativeButton(SmsThreadActivity.this.getString(R.string.strCancel), 
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								b.show();
							}
							else
							{
								startProcessing();
							}
						}
						else
						{
							startProcessing();
						}
					}
				}
			}
		});
        
		// The dial button opens the SMS composer addressed to the first selected sender, the same
		// as the context menu's send item.
		ImageButton btnDail = (ImageButton) this.findViewById(R.id.btnDial);
		btnDail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{	
				sendSms();
			}
		});
		
		
		m_handler = new Handler()
        {
			@Override    
			public void handleMessage(Message m) 
			{       
				switch(m.what)
				{          
					case PM_UPDATETEXT:
					{
						// Runs on the UI thread, where the progress dialog's message may be set;
						// the worker thread cannot set it directly.
						Bundle b = m.getData();
	                	String s = b.getString("MsgInfo");
	                	m_dlgProgress.setMessage(s);
	                	
	                	break;
					}
					case PM_CLOSE:
					{
						// The dismiss and refresh happen after the deletion runnable that
						// doEnDecrypt posts just before this message, because both go through the
						// same queue in order.
						m_dlgProgress.dismiss();	
						m_adapter.notifyDataSetChanged();
						
						if(m_bEnOrDe)
						{
							// After an encryption run on KitKat or later, a tip is shown once the
							// run ends.
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
							{
								AlertDialog.Builder b = new AlertDialog.Builder(SmsThreadActivity.this);
								b.setMessage(SmsThreadActivity.this.getResources().getString(R.string.strSmsOnKitkat));
								b.setTitle(SmsThreadActivity.this.getString(R.string.strTip));
								b.setPositiveButton(SmsThreadActivity.this.getString(R.string.strOK), 
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();										
									}
								});
								b.show();
							}
						}
						
						break;
					}
				}
			}
        };   

		m_vwFind = (RelativeLayout) this.findViewById(R.id.vwFind);
		
		m_txtFindInfo = (EditText) this.findViewById(R.id.txtFindInfo);
		
		m_btnFind = (ImageButton) this.findViewById(R.id.btnFind);
		m_btnFind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doFind();
			}
		});
		
		m_btnCloseFind = (ImageButton) this.findViewById(R.id.btnCloseFind);
		m_btnCloseFind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hiding the bar keeps the filter and search position; the next Find continues
				// from there unless the text changed.
				m_vwFind.setVisibility(View.INVISIBLE);
				m_listView.requestFocus();
			}
		});
		
		ImageButton m_btnMenu = (ImageButton) this.findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_listView.showContextMenu();	
			}
		});
    }
	   
    public void onItemClick(AdapterView<?> arg0, View arg1, int positon, long arg3) {
	     
    	doShow(positon);   
	}	           
	    
	/**
	 * The three-argument onPrepareDialog exists from Froyo on and runs on every showDialog, so
	 * each opening of the progress dialog starts a fresh worker, kept in m_worker for the check in
	 * startProcessing.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
	{         
		super.onPrepareDialog(id, dialog);
		switch (id) 
		{
			case PROGRESS_DIALOG:
			{
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
				{
		            m_worker = new Thread(new Runnable()
		            {
						@Override
						public void run()
						{
							m_bContinue = true;
		                	doEnDecrypt();
						}
		            });
		            m_worker.start();
				}
				break;               
			}        
		}
	}
	   
	@Override
	public Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
			case PROGRESS_DIALOG:
			{
				// Runs only the first time PROGRESS_DIALOG is shown; the Activity keeps this
				// dialog and reuses it afterwards.
				m_dlgProgress = new ProgressDialog(this);     
				     
				m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);        
				m_dlgProgress.setTitle(m_bEnOrDe
						? getString(R.string.strEncing) : getString(R.string.strDecing)); 
				m_dlgProgress.setMessage(" ");
				     
				m_dlgProgress.setIndeterminate(false);
				// Back and outside touches cannot cancel it, so the only way to stop early is the
				// Cancel button, which just clears m_bContinue and lets the worker finish its
				// current message.
				m_dlgProgress.setCancelable(false);
				m_dlgProgress.setButton(getString(R.string.strCancel), 
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1) 
					{
						m_bContinue = false;
					}
				});
				// Before Froyo the three-argument onPrepareDialog is never called, so the worker
				// starts here instead, and it is not stored in m_worker.
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
				{
		            new Thread(new Runnable()
		            {
						@Override
						public void run()
						{
							m_bContinue = true;
		                	doEnDecrypt();
						}
		            }).start();
				}
				return m_dlgProgress;               
			}        
		}     
		return null; 
	} 
	
	/**
	 * Last worker started from onPrepareDialog on Froyo and later.
	 */
	private Thread m_worker;

	public void startProcessing()
	{
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		this.showDialog(PROGRESS_DIALOG);
	}
    
	/**
	 * Runs on a worker thread: it walks the selected messages through the adapter's first/next
	 * selection calls, moves each one between stores, and touches the UI only through m_handler.
	 */
	void doEnDecrypt()
	{
		// Final so the posted runnable below can read it; holds the adapter positions of messages
		// whose move fully succeeded.
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
    	int i = m_adapter.getFirstSelected();
    	while(i >= 0 && m_bContinue)
    	{
			Sms s = m_adapter.getItem(i);
    	
	    	String strBody;
			// update the text for our wait dialog.   
	        Message m = new Message();   
	        m.what = PM_UPDATETEXT; 
	        Bundle b = new Bundle();
           
	        strBody = s.getBody(); 
	        // The progress line shows at most six characters of the body: "Hello world" becomes
	        // "Hello ...", while a six-character body is shown whole.
	        if(strBody.length() > 6)
	        {
	        	strBody = strBody.substring(0, 6) + "...";
	        }
	        String strEnde;
	        if(m_bEnOrDe)
	        {
	        	strEnde = getString(R.string.strEncrypt);
	        }
	        else
	        {
	        	strEnde = getString(R.string.strDecrypt);
	        }
	        b.putString("MsgInfo", strEnde + " " + s.getFromNO() + " " + strBody);
	        m.setData(b);
	        m_handler.sendMessage(m);
        	// Encrypting saves a copy in the private database first and deletes the system copy
        	// only if the save succeeded; a failed delete leaves the message in both stores and in
        	// the list.
        	if(m_bEnOrDe)
        	{
        		if(PrivateDB.GetDB(getBaseContext()).saveSms(SettingInfo.getInstance().UserName,
        				m_smsThread, s))
        		{
        			if(ContactAPI.getAPI().delSms(s.getId()))
        				arDels.add(i);
        		}
        	}
        	else
        	{
        		// Decrypting works the other way: the message is added to the system store under
        		// the conversation's recipient address, then removed from the private database,
        		// and the row leaves the list only when both steps succeed.
        		if(ContactAPI.getAPI().addSms(m_smsThread.getRecipientAddr(), s))
        		{
        			if(PrivateDB.GetDB(getBaseContext()).delSms(SettingInfo.getInstance().UserName, s.getId()))
        				arDels.add(i);
        		}
        	}
        	i = m_adapter.getNextSelected();
    	}
    	// The list changes on the UI thread. Removing from the last recorded position backwards
    	// keeps the smaller positions still to be removed valid when they were recorded in
    	// increasing order; for [1,3], row 3 is removed first, then row 1.
    	m_handler.post(new Runnable() {
    		public void run() {
    			for(int j = arDels.size() - 1; j >= 0; j--)
    			{
    				m_adapter.delItem(arDels.get(j)); 
    			}
    		}
    	});
        // Sent after the post above, so PM_CLOSE refreshes the list once the rows are gone; a
        // cancelled run sends it too.
        Message m = new Message();   
        m.what = PM_CLOSE;
        m_handler.sendMessage(m);
	}
    
    protected void onStop() 
    {         
    	super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();   
		// Each direction has its own menu resource; onContextItemSelected handles the item ids of
		// both.
		if(this.m_bEnOrDe)
			inflater.inflate(R.layout.sms_menu, menu);   
		else
			inflater.inflate(R.layout.desms_menu, menu);   
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); 
        switch (item.getItemId()) 
        {   
                case R.id.sendsms_item:
                	sendSms();
                	
                	break;
                	
                case R.id.find_item:
                {
                	m_vwFind.setVisibility(View.VISIBLE);
                	m_txtFindInfo.requestFocus();
                	break;
                }
                case R.id.sel_all_item:
                {
                	int nSelCount = 0;
                	
                	// Selects every row, so the toast count is the row total; 5 rows give prefix +
                	// 5 + suffix.
                	for(int i = 0; i < m_adapter.getCount(); i++)
                	{
                		Sms s = m_adapter.getItem(i);
				
                		s.setSelected(true);
                		
                		nSelCount++;
                	}
                	
                	m_adapter.notifyDataSetChanged();
                	
                	String strSelCount = this.getResources().getString(R.string.strSelPrefix)+ nSelCount + this.getResources().getString(R.string.strSelSuffix);
                	Toast.makeText(getBaseContext(), strSelCount, Toast.LENGTH_SHORT).show();
                		
                	break;                		
                }
                    	
                case R.id.sel_rev_item:
                {
                	int nSelCount = 0;
                	   
                	// Inverts each row and counts the rows that were unselected before, which is
                	// the new selection size; 5 rows with 2 selected become 3 selected, and the
                	// toast reports 3.
                	for(int i = 0; i < m_adapter.getCount(); i++)
                	{
                		Sms s = m_adapter.getItem(i);
                		
                		if(s.isSelected() == false)
                			nSelCount++;
                		
                		s.setSelected(s.isSelected() == true ? false : true);
                	}
                	   
                	m_adapter.notifyDataSetChanged();
                		
                	String strSelCount = this.getResources().getString(R.string.strSelPrefix)+ nSelCount + this.getResources().getString(R.string.strSelSuffix);
                	Toast.makeText(getBaseContext(), strSelCount, Toast.LENGTH_SHORT).show();	
                		
                	break;                           		
                }
                
                case R.id.forward_item:
                	forwardSms();
                	break;
                	
                case R.id.delsms_item:
                	doDel();
                	break;
        }   
       
		return false;
	}
	
	/**
	 * Uses only the first selected message: opens the SMS composer with an empty body, addressed
	 * to its sender. Any exception from startActivity, such as no app handling the intent, is
	 * swallowed.
	 */
	void sendSms()
	{
		int i =  m_adapter.getFirstSelected();
		if(i >= 0)
		{
			Sms s = m_adapter.getItem(i);
			try{
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
					sendIntent.putExtra("sms_body", "");   
					sendIntent.putExtra("address", s.getFromNO());   
					sendIntent.setType("vnd.android-dir/mms-sms");   
					startActivity(sendIntent);  
			}
			catch(Exception ex)
			{
				
			}
		}
		else
		{
			Toast.makeText(getBaseContext(), getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();	
		}
	}
	
	/**
	 * Counterpart of sendSms: the body of the first selected message is prefilled, and the address
	 * is left empty for the user to choose.
	 */
	void forwardSms()
	{
		int i =  m_adapter.getFirstSelected();
		if(i >= 0)
		{
			Sms s = m_adapter.getItem(i);
			try{
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
					sendIntent.putExtra("sms_body", s.getBody());   
					sendIntent.putExtra("address", "");   
					sendIntent.setType("vnd.android-dir/mms-sms");   
					startActivity(sendIntent);  
			}
			catch(Exception ex)
			{
				
			}
		}
		else
		{
			Toast.makeText(getBaseContext(), getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();	
		}
	}
	
	/**
	 * Finds the next row at or after m_nSearchStart whose sender number or lowercased body
	 * contains the filter, then selects it and scrolls to it. With matches at rows 2 and 7, taps
	 * select 2, then 7, then report not found and reset to 0, so a fourth tap selects 2 again.
	 */
	void doFind()
	{
		String strFilter = m_txtFindInfo.getText().toString();
		
		// The stored filter is lowercase, so compareToIgnoreCase treats a case-only change in the
		// typed text as the same search and keeps the position; an empty stored filter always
		// restarts at 0.
		if(m_strSearchFilter.length() == 0 || strFilter.compareToIgnoreCase(m_strSearchFilter) != 0)
		{
			m_nSearchStart = 0;
			
			m_strSearchFilter = strFilter.toLowerCase();
		}
		
		new SMSData();
		
		boolean bFoundOne = false;
	
		int nEnd = m_adapter.getCount();
		
		for(int i = m_nSearchStart; i < nEnd; i++)
		{	
			Sms s = m_adapter.getItem(i);

			String strAddress = s.getFromNO();
			
			String strInfo = s.getBody();

			strInfo = strInfo.toLowerCase();
			
			// Only the body is lowercased, so the number is matched as stored against the
			// lowercased filter. An empty filter is contained in every string and matches the
			// first row searched.
			if(strAddress.contains(m_strSearchFilter)  || strInfo.contains(m_strSearchFilter) )
			{
				m_adapter.setSelected(i, true);
				m_adapter.notifyDataSetChanged();
					
				final int k = i;
				
			    m_listView.clearFocus();
			         
				// The scroll is posted to the list's queue, so it runs after this handler returns
				// and after the data-change notification above.
				m_listView.post(new Runnable() {
						
					@Override
					public void run() {
						m_listView.setSelection(k);
					}
				});
				
		   		m_nSearchStart = i + 1;
		    			 
		   		bFoundOne = true;
		   		
    			break;
		   	}      
		}
		
		if(bFoundOne == false)
		{
			m_nSearchStart = 0;
			
			Toast.makeText(getBaseContext(), getResources().getString(R.string.strNotFound), Toast.LENGTH_LONG).show();
		}
	}

	void doShow(int position)
	{
		
	}
	
	/**
	 * Asks for confirmation when something is selected; OK runs doRealDel directly on the UI
	 * thread, with no progress dialog.
	 */
	void doDel()
	{
		int i =  m_adapter.getFirstSelected();
		if(i >= 0)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(SmsThreadActivity.this);
			b.setTitle(SmsThreadActivity.this.getString(R.string.strTip));
			b.setMessage(SmsThreadActivity.this.getString(R.string.strDelSmsTip));
			b.setPositiveButton(SmsThreadActivity.this.getString(R.string.strOK),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doRealDel();							
						} 
			});
			b.setNegativeButton(SmsThreadActivity.this.getString(R.string.strCancel), 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			b.show();
		}
		else
		{
			Toast.makeText(this, this.getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Deletes the selected messages from the store this screen's list comes from: the system store
	 * in encrypt mode, the user's private database in decrypt mode. Only rows whose deletion
	 * returned true are removed, last position first, as in doEnDecrypt.
	 */
	void doRealDel()
	{
		ArrayList<Integer> arDels = new ArrayList<Integer>();
    	int i = m_adapter.getFirstSelected();
    	while(i >= 0)
    	{
    		Sms s = m_adapter.getItem(i);
    		if(m_bEnOrDe)
    		{
    			if(ContactAPI.getAPI().delSms(s.getId()) == true)
    				arDels.add(i);
    		}
    		else
    		{
    			if(PrivateDB.GetDB(getBaseContext()).delSms(
    					SettingInfo.getInstance().UserName, s.getId()) == true)
    			{
    				arDels.add(i);
    			}
    		}
    		i = m_adapter.getNextSelected();
    	}
    	for(int j = arDels.size() - 1; j >= 0; j--)
    	{
    		m_adapter.delItem(arDels.get(j)); 
    	}
		m_adapter.notifyDataSetChanged();
	}
}

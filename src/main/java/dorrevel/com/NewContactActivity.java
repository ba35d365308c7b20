/*
 * Lists phone-book contacts and lets the user select entries to dial, text, view, find, delete, or
 * encrypt. Encrypting moves each selected contact into PrivateDB and then removes it from the
 * phone. The Encrypt button leads to startProcessing, which shows the progress dialog. A worker
 * thread then runs doEncrypt, and that thread touches the UI only through m_handler. The Cancel
 * button and the worker share the m_bContinue flag. The dial and SMS chooser dialogs share
 * m_nSelWhich, and successive doFind calls share the search position.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import dorrevel.com.contact.contactapi.ContactAPI;
import dorrevel.com.contact.objects.Contact;

import java.util.ArrayList;

/**
 * Selection state lives in the adapter's Contact objects. Nearly every action starts from
 * m_adapter.getFirstSelected(), which returns -1 when nothing is selected.
 */
public class NewContactActivity extends Activity implements OnItemClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView, or the window rejects
		// it. setFeatureInt can only load the title layout after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.newcontact_panel);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		TextView txtTitle = (TextView)findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));	
		TextView txtSubTitle = (TextView)findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.EncryptCmd) + " - " + getString(R.string.PhoneBookCmd));			
		ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
		// Opens the SMS composer with the share text filled in and an empty address, so the user
		// picks the recipient.
		btnShare.setOnClickListener(new OnClickListener() {
 
				@Override
				public void onClick(View arg0) {
					Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
					sendIntent1.putExtra("sms_body", getString(R.string.strShare));
					sendIntent1.putExtra("address", "");
					sendIntent1.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent1);				
				}
	    });	
		
		 // Below API 8 (Froyo), the layout's TabHost gets one tab with an empty tag and indicator.
		 // Its content is a GONE TextView, so it shows nothing. setup() must run before addTab.
		 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		 {
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
						
	        final TextView view = new TextView(this);
	        view.setVisibility(View.GONE);
	        tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(
	                new TabContentFactory() {

				@Override
				public View createTabContent(String tag) {

					 return view;

				}	        
	             }));
		 }
 
		m_listView = (ListView) findViewById(R.id.dataView);
		m_adapter = new NewContactAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
		// Long-press on a row opens contact_menu. The menu button below opens the same menu
		// through showContextMenu.
		this.registerForContextMenu(m_listView);

		
        ImageButton btnExit = (ImageButton)findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        ImageButton btnDial = (ImageButton)findViewById(R.id.btnDial);
        btnDial.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doDial();				
			}
		});
        
        ImageButton btnRule = (ImageButton)findViewById(R.id.btnRule);
        btnRule.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSetting();				
			}
		});        
        
        ImageButton btnEnc = (ImageButton)findViewById(R.id.btnEnc);
        btnEnc.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in order. With no user in PrivateDB, the app offers
				// NewUserActivity with StartFrom=2. With no selected contact, it shows a toast.
				// Otherwise the encrypt flow begins.
				if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()){	
					Builder  b=new AlertDialog.Builder(NewContactActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strNoUserChoice));
					b.setPositiveButton(getString(R.string.strYes),new DialogInterface. OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent it = new Intent();
							Bundle b = new Bundle();
							b.putInt("StartFrom", 2);
							it.putExtras(b);
							it.setClass(getBaseContext(), NewUserActivity.class);
							startActivity(it);	
						}
					});
					b.setNegativeButton(getString(R.string.strNo),new DialogInterface. OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});	
					b.create().show();					
				}else if(m_adapter.getFirstSelected()==-1){
        			Toast.makeText(getBaseContext(), getString(R.string.strChooseItem),Toast.LENGTH_LONG).show();							 				
				}else{
					
			        // The default "0" makes the reminder appear until the setting holds a nonzero
			        // value. parseInt needs a numeric string; the checkbox below only ever stores
			        // "1" or "0".
			        String strData = PrivateDB.GetDB(getBaseContext()).getOneUserSetting(SettingInfo.getInstance().UserName,"NeverRemindEncContact","0");
			        if(Integer.parseInt(strData) == 0) {
						Builder  b=new AlertDialog.Builder(NewContactActivity.this);
						b.setTitle(getString(R.string.strTip));
						b.setMessage(R.string.strContactEncTip);			
						CheckBox checkBox = new CheckBox(NewContactActivity.this);
						checkBox.setText(getString(R.string.strNeverRemindEnc));
						b.setView(checkBox);	
						checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The setting is written on every toggle, not on OK. Ticking the
								// box and then pressing Cancel still suppresses future reminders.
								PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName,"NeverRemindEncContact", isChecked?"1":"0");
							}
						});		         
						b.setPositiveButton(getString(R.string.strOK),new DialogInterface. OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								startProcessing();				
							}
						});
						b.setNegativeButton(getString(R.string.strCancel),new DialogInterface. OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						});	
						b.show();			    
					}else{
						startProcessing();
					}
				}
			}
		});	
     		
		// The handler is created here on the UI thread, so handleMessage runs on the main thread.
		// That makes it the worker's only path to the dialog and the list. PM_CLOSE comes after
		// the posted deletion runnable in the same queue, so notifyDataSetChanged sees the list
		// with the rows already removed.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				switch(m.what){
					case PM_UPDATETEXT:
					{
						String s = m.getData().getString("MsgInfo");
						m_dlgProgress.setMessage(s);		    			
					}
					break;
					case PM_CLOSE:
					{
						m_dlgProgress.dismiss();
						m_adapter.notifyDataSetChanged();
					}
					break;
					default:
					break;
				}
			}
		};
		
		// Closing the find bar uses INVISIBLE, which keeps its layout space, and hands focus back
		// to the list.
		m_vwFind = (RelativeLayout)findViewById(R.id.vwFind);
		m_txtFindInfo = (EditText)findViewById(R.id.txtFindInfo);
		m_btnFind = (ImageButton)findViewById(R.id.btnFind);
		m_btnFind.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				doFind();				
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
		
		ImageButton m_btnMenu = (ImageButton)findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				m_listView.showContextMenu();
			}
		});	
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		doShow(position);
	}

	/**
	 * This dialog id shares the value 100 with PM_UPDATETEXT. They never clash because one is a
	 * dialog id and the other is a Message.what code.
	 */
	private static final int PROGRESS_DIALOG = 100;	
	/**
	 * Index of the number picked in the dial or SMS chooser. The chooser resets it to 0 each time
	 * it opens, and the radio clicks update it.
	 */
	private int m_nSelWhich = 0;
	private static final int PM_UPDATETEXT = 100;
	private static final int PM_CLOSE = 101;

	/**
	 * The Activity calls onPrepareDialog on every showDialog, but onCreateDialog only when it
	 * first builds the dialog. On API 8 and above, a new worker is started here on each showing
	 * and kept in m_worker, so startProcessing can check whether it is still alive.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case PROGRESS_DIALOG:
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)//Android2.2
        		{
        			m_worker = new Thread(new Runnable() {
        				@Override
        				public void run() {
        					// The flag is reset inside the worker, so a Cancel from an earlier run
        					// does not stop this one.
        					m_bContinue = true;
        					doEncrypt();
        				}
        			});
        			m_worker.start();
        		}
            break;
        }
    }
	
	  //请求显示Progress
	private ProgressDialog m_dlgProgress;
	/**
	 * The dialog cannot be dismissed with Back (setCancelable(false)). Its Cancel button only
	 * clears m_bContinue. The encrypt loop then stops before the next contact, and PM_CLOSE closes
	 * the dialog when doEncrypt returns.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case PROGRESS_DIALOG:
			m_dlgProgress = new ProgressDialog(NewContactActivity.this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_dlgProgress.setTitle(getString(R.string.strEncing));
			m_dlgProgress.setMessage(getString(R.string.strPreparing));
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(getString(R.string.strCancel), new 
					DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							m_bContinue = false;
						}
					});
			// Below API 8, the worker starts here, when the dialog is first built, instead of in
			// onPrepareDialog.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)//Android2.2
			{
				new Thread(new Runnable() {
					@Override
					public void run() {
						m_bContinue = true;
						doEncrypt();
					}
				}).start();
			}
			dialog = m_dlgProgress;
			break;
		default:
			dialog = null;
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Only the API 8+ path assigns this, so below API 8 it stays null.
	 */
	private Thread m_worker;

	public void startProcessing() {
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		showDialog(PROGRESS_DIALOG);
	}
	
	private Handler m_handler;
	private ListView m_listView;
	private NewContactAdapter m_adapter;
	private RelativeLayout m_vwFind;
	private EditText m_txtFindInfo;
	private ImageButton m_btnFind;
	private ImageButton m_btnCloseFind;
	private boolean m_bContinue = false;
	/**
	 * Runs on a worker thread started from the progress dialog. It walks the adapter's selection
	 * with getFirstSelected/getNextSelected and stops early once m_bContinue is cleared by the
	 * dialog's Cancel button. UI changes, including the adapter deletions at the end, go through
	 * m_handler.
	 */
	void doEncrypt()
	{
		// Indices are kept in the order the selection walk returns them. The removal loop later
		// walks this list backwards, so for an ascending walk each removal leaves lower indices
		// valid. With rows 2 and 5 selected, removing 5 first keeps 2 correct. Removing 2 first
		// would shift the old row 5 to 4.
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
		
		for(int i = m_adapter.getFirstSelected();i >= 0 && m_bContinue;i = m_adapter.getNextSelected()){
			Contact c = m_adapter.getItem(i);
			c.retrieveInfo();

			Message m = new Message();
			m.what = PM_UPDATETEXT;
			Bundle b = new Bundle();
			b.putString("MsgInfo", getResources().getString(R.string.strEncrypt) + c.getDisplayName());
			m.setData(b);
			m_handler.sendMessage(m);
				
			// The phone copy is deleted only after PrivateDB.saveContact returns true. The SIM
			// copy is deleted only after ContactAPI deletion succeeds. Only contacts that pass
			// both steps go into arDels, so a failed save or delete leaves the row in the list.
			if(PrivateDB.GetDB(getBaseContext()).saveContact(SettingInfo.getInstance().UserName, c)) {
				if(ContactAPI.getAPI().delContact(c.getId())) {
					if(c.isFromSimCard())
						Contact.SimDelete(this.getContentResolver(),
							c.getDisplayName(),c.getPhones().get(0).getNumber());
					arDels.add(i);
				}
			}
		}
		
		// Adapter rows are removed on the UI thread, because the adapter backs the ListView.
		// arDels is final so this runnable can capture it.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for(int j = arDels.size() - 1;j >= 0;j--)
					m_adapter.delItem(arDels.get(j));
			}
		});
		
		Message m = new Message();
		m.what = PM_CLOSE;
		m_handler.sendMessage(m);
	}
	
	void showDialDialog(final Contact c)
	{
        // The phone count picks the path: 0 shows a toast, 1 calls at once, and more opens a
        // chooser.
        switch(c.getPhones().size()){
    	case 0:
    	{    
        	Toast.makeText(this, c.getDisplayName() + " " + getString(R.string.strNoPhoneNumber), 
        			Toast.LENGTH_LONG).show();
    	}
    	break;
    	case 1:
    	{    
    		String no = c.getPhones().get(0).getNumber();
    		Uri uri = Uri.parse("tel:" + no);
    		// ACTION_CALL places the call directly, without a dialer confirmation step.
    		Intent it =  new Intent(Intent.ACTION_CALL, uri);
    		startActivity(it); 
    	}
    	break;
    	default:
    	{
    		Builder b = new AlertDialog.Builder(this);
    		b.setTitle(R.string.strDial);
    		final String[] nos = new String[c.getPhones().size()];
    		for(int i = 0;i < c.getPhones().size();i++)
    			nos[i] = c.getPhones().get(i).getNumber();
    		// the list starts with the first number checked
    		m_nSelWhich = 0;
    		b.setSingleChoiceItems(nos,0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_nSelWhich = which;
				}
			});
    		b.setPositiveButton(getString(R.string.strDial), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// nos is a snapshot of the numbers taken when the dialog was built.
					// m_nSelWhich indexes into it.
					String no = nos[m_nSelWhich];
		    		Uri uri = Uri.parse("tel:" + no);
		    		Intent it =  new Intent(Intent.ACTION_CALL, uri);
		    		startActivity(it); 
				}
			});
    		b.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
    		b.show();
    	}
        }
	}
	
    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {  
      super.onCreateContextMenu(menu, v, menuInfo);  
      MenuInflater menuInflater = getMenuInflater();  
      menuInflater.inflate(R.layout.contact_menu, menu);
    }  
	  
    /**
     * Every action here works from the adapter's current selection. Find only reveals the search
     * bar and focuses its text field; the search itself runs from the Find button.
     */
    @Override  
    public boolean onContextItemSelected(MenuItem item) {  
      AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();  
  
      switch (item.getItemId()) {  
      case R.id.dial_item:
    	  doDial();
       break;
      case R.id.sendsms_item:
    	  doSendsms();
       break;
      case R.id.find_item:
    	  m_vwFind.setVisibility(View.VISIBLE);
    	  m_txtFindInfo.requestFocus();
       break;
      case R.id.del_item:  
    	  doDel();
       break;
      case R.id.sel_all_item:  
    	  doSelAll();
       break;
      case R.id.sel_rev_item:
    	  doSelRev();
       break;
      default:
       break;
      }  
      return false;  
    }  

    /**
     * The last filter, stored in lower case, and the index where the next search begins. Both
     * persist between Find taps, so repeated taps step through the matches.
     */
    private String m_strSearchFilter = ""; 
    private int m_nSearchStart = 0;
    void doFind()
    {
		String strFilter = m_txtFindInfo.getText().toString();
    	// The comparison ignores case, so retyping the same text in another case continues the
    	// search instead of restarting it.
    	if(m_strSearchFilter.length() == 0 || strFilter.compareToIgnoreCase(m_strSearchFilter) != 0){
    		m_nSearchStart = 0;
    		m_strSearchFilter = strFilter.toLowerCase();
    	}

    	new PhoneNum();
    	boolean bFoundOne = false;
    	int nEnd = m_adapter.getCount();
    	// Example: filter "an" with names Ann, Bob, Dan. The first tap selects row 0 and sets the
    	// start to 1. The next tap selects row 2. The third tap finds nothing, shows the toast,
    	// and wraps the start back to 0.
    	for(int i = m_nSearchStart;i < nEnd;i++){
    		Contact c = m_adapter.getItem(i);
    		String strName = c.getDisplayName();
    		strName = strName.toLowerCase();
    		if(strName.contains(m_strSearchFilter)){
    			final int k = i;
    			// The match is added to the selection without clearing earlier selections, so
    			// matches accumulate.
    			m_adapter.setSelected(k, true);
    			m_adapter.notifyDataSetChanged();
    			m_listView.clearFocus();
    			// setSelection is posted so that it runs after the list has processed
    			// notifyDataSetChanged and scrolls to row k.
    			m_listView.post( new Runnable() 
    			{
    				public void run() 
    				{
    					m_listView.setSelection(k);
    				}
    			});
    			m_nSearchStart = k + 1;
    			bFoundOne = true;
    			break;
    		}
    	}
    	if(!bFoundOne){
    		m_nSearchStart = 0;
    		Toast.makeText(getBaseContext(),
    				getResources().getString(R.string.strNotFound),
                    Toast.LENGTH_LONG).show();
    	}
    }
    
    void doDial()
    {
		// Only the first selected contact is used. retrieveInfo must run before getPhones so the
		// phone list is loaded.
		int i = m_adapter.getFirstSelected();
		if(i == -1) {
			Toast.makeText(getBaseContext(),
					getString(R.string.strChooseItem),
                    Toast.LENGTH_LONG).show();		
		} else {
			Contact c = m_adapter.getItem(i);
			c.retrieveInfo();
			
			showDialDialog(c);
		}    	
    }
    
    void doSelAll()
    {
    	int nSelCount = 0;
		for(int i = 0;i < m_adapter.getCount();i++){
			// Selection is set directly on each Contact, and notifyDataSetChanged redraws the
			// check states.
			m_adapter.getItem(i).setSelected(true); 
			nSelCount++;
		}
		m_adapter.notifyDataSetChanged();    	
    }
    
    void doSelRev()
    {
    	int nSelCount = 0;
		for(int i = 0;i < m_adapter.getCount();i++){
			Contact c = m_adapter.getItem(i);
			if(!c.isSelected())
				nSelCount++;
			// Every row's selection is inverted, so with rows 0 and 2 of 3 selected, only row 1
			// ends up selected.
			c.setSelected(!c.isSelected());  
		}
		m_adapter.notifyDataSetChanged();    	
    }
    
    /**
     * Builds a plain-text card with CRLF line breaks under the name, number, email, address, and
     * organization labels. An empty section still gets its line break, so each label sits on its
     * own line. Each address joins PO box, street, city, state, postal code, and country with
     * spaces.
     */
    void doShow(int pos)
    {
		Contact c = m_adapter.getItem(pos);
		c.retrieveInfo();
		String s = "姓名: ";
		s += c.getDisplayName();
		s += "\r\n";
		s += "号码: ";
		if(c.getPhones().size() == 0)
			s += "\r\n";
		for(int j = 0;j < c.getPhones().size(); j++){
			s += c.getPhones().get(j).getNumber();
			s += "\r\n";
		}
		s += "邮箱: ";
		if(c.getEmail().size() == 0)
			s += "\r\n";
		for(int j = 0;j < c.getEmail().size(); j++){
			s += c.getEmail().get(j).getAddress();
			s += "\r\n";
		}
		s += "地址: ";
		if(c.getAddresses().size() == 0)
			s += "\r\n";
		for(int j = 0;j < c.getAddresses().size(); j++){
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
		if(c.getOrganization().size() == 0)
			s += "\r\n";
		for(int j = 0;j < c.getOrganization().size(); j++){
			s += c.getOrganization().get(j).getTitle();
			s += " ";
			s += c.getOrganization().get(j).getOrganization();
			s += "\r\n";
		}
		Builder b=new AlertDialog.Builder(this);   
		b.setTitle(getString(R.string.DetailStr));
		b.setMessage(s);
		b.setPositiveButton(getString(R.string.strOK),new DialogInterface. OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		b.show();
    }
    
    void doDel()
    {
		// The confirmation appears only when something is selected; its OK button runs doRealDel.
		int i = m_adapter.getFirstSelected();
		if(i >= 0){
			Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.strTip));
			b.setMessage(getString(R.string.strDelContactTip));
			b.setPositiveButton(getString(R.string.strOK),new DialogInterface. OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doRealDel();
				}
			});
			b.setNegativeButton(getString(R.string.strCancel),new DialogInterface. OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});	
			b.show();     	
		}else{
			Toast.makeText(this, getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
		}   	
    }
    
    /**
     * Runs on the UI thread, unlike doEncrypt. It deletes from the phone and SIM without saving to
     * PrivateDB. The same rule applies: only rows whose ContactAPI deletion succeeded are removed,
     * in reverse order.
     */
    void doRealDel()
    {
		ArrayList<Integer> arDels = new ArrayList<Integer>();
		
		for(int i = m_adapter.getFirstSelected();i >= 0;i = m_adapter.getNextSelected()){			
			Contact c = m_adapter.getItem(i);
			c.retrieveInfo();
			if(ContactAPI.getAPI().delContact(c.getId())) {
				if(c.isFromSimCard())
					Contact.SimDelete(this.getContentResolver(),
								c.getDisplayName(),
								c.getPhones().get(0).getNumber());
					
				arDels.add(i);
			}
		}
		
		for(int j = arDels.size() - 1;j >= 0;j--)
			m_adapter.delItem(arDels.get(j));
		
		m_adapter.notifyDataSetChanged();
    }
    
    void doSendsms()
    {
		// Like doDial, this acts only on the first selected contact.
		int i = m_adapter.getFirstSelected();
		if(i == -1) {
			Toast.makeText(getBaseContext(),
					getString(R.string.strChooseItem),
                    Toast.LENGTH_LONG).show();		
		} else {
			Contact c = m_adapter.getItem(i);
			c.retrieveInfo();
			
			showSendsmsDialog(c);
		}
    }
    
	void showSendsmsDialog(final Contact c)
	{
        switch(c.getPhones().size()){
    	case 0:
    	{    
        	Toast.makeText(this, c.getDisplayName() + " " + getString(R.string.strNoPhoneNumber), 
        			Toast.LENGTH_LONG).show();
    	}
    	break;
    	case 1:
    	{
    		// Opens the SMS composer addressed to the single number with an empty body. Any
    		// exception from startActivity is caught and dropped, so nothing is shown if the
    		// composer cannot open.
    		try{
		        Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
		        sendIntent1.putExtra("sms_body", "");
		        sendIntent1.putExtra("address", c.getPhones().get(0).getNumber());
		        sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
    		}catch (Exception e){    		}
		}
    	break;
    	default:
    	{
    		Builder b = new AlertDialog.Builder(this);
    		b.setTitle(R.string.strSendSms);
    		final String[] nos = new String[c.getPhones().size()];
    		for(int i = 0;i < c.getPhones().size();i++)
    			nos[i] = c.getPhones().get(i).getNumber();
    		// the list starts with the first number checked
    		m_nSelWhich = 0;
    		b.setSingleChoiceItems(nos,0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_nSelWhich = which;
				}
			});
    		b.setPositiveButton(getString(R.string.strSendSms), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// The choice is read from the snapshot nos at the index set by the radio list.
					// It starts at 0 when the user does not tap a number.
					String no = nos[m_nSelWhich];
					Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
					sendIntent1.putExtra("sms_body", "");
					sendIntent1.putExtra("address", no);
					sendIntent1.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent1);
				}
			});
    		b.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
    		b.show();
    	}
        }
	}
	
	/**
	 * Opens the encrypt-contact settings screen with no extras.
	 */
	void doSetting()
	{	
		Intent it = new Intent();
		it.setClass(getBaseContext(), EncContactSettingActivity.class);
		startActivity(it);		
	}
  
}

/*
 * Lists the installed apps in two sections, personal and system, and lets the user switch a lock
 * flag on each app, plus a hide flag on non-system rows. At creation it reads the stored lock and
 * hide package lists for the current user from PrivateDB, marks the matching entries, and moves
 * untouched apps to the end of each list. Toggle buttons in PackageAdapter call PostLockHide,
 * which posts a message to m_handler. The handler starts LockTask or HideTask, and each task
 * writes the app's combined state back to PrivateDB and redraws the list. The bottom buttons open
 * the other panels of the program.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PackageActivity extends Activity implements OnItemClickListener
{
	/**
	 * Package names returned by getAppList with type 1, compared in setAppLockedState; when null,
	 * every app stays unlocked.
	 */
	private String[] m_arLockPkgs;
	/**
	 * Package names returned by getAppList with type 2, compared in setAppHideState.
	 */
	private String[] m_arHidePkgs;
	private ArrayList<PkgLockData> m_arPersonalPkgs;
	private ArrayList<PkgLockData> m_arSysPkgs;
	/**
	 * Counts back presses; see onBackPressed.
	 */
	private int m_nPressedCount = 0;
	private ListView m_listView;
	/**
	 * Outer adapter holding both sections; the tasks call notifyDataSetChanged on it to redraw
	 * rows after a change.
	 */
	private SeparatedListAdapter m_adapter;
	
	private PackageAdapter m_sysAdapter;
	private PackageAdapter m_personalAdapter;
	/**
	 * Built lazily by showProgressDialog and set back to null by dismissProgressDialog.
	 */
	private ProgressDialog m_progressDialog;
	
	/**
	 * Created on the UI thread at the end of onCreate, so handleMessage and the task launches run
	 * there.
	 */
	private Handler m_handler;
	/**
	 * Message codes chosen by PostLockHide from its lock_hide argument.
	 */
	public static final int LOCK_APP_MSG = 0x301;
	public static final int HIDE_APP_MSG = 0x302;
	
	private ImageButton m_btnEncCmd;
	private ImageButton m_btnDecCmd;
	private ImageButton m_btnLockCmd;
	private ImageButton m_btnJimaoCmd;
	private ImageButton m_btnMoreCmd;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // Must come before setContentView; the custom title layout is then applied just after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.package_panel);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        TextView txtTitle = (TextView) this.findViewById(R.id.title);  
        txtTitle.setText(this.getString(R.string.app_name));
        TextView txtSubTitle = (TextView) this.findViewById(R.id.subTitle);
        String s1 = " - " + this.getString(R.string.AppLockCmd);
        txtSubTitle.setText(s1);
        ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				// Opens a messaging screen with the share text filled in and an empty recipient.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);         
				sendIntent1.putExtra("sms_body", PackageActivity.this.getString(R.string.strShare));       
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
        // Highlights the app-lock tab; switchTo reads all five button fields, so it must follow
        // their assignment.
        this.switchTo(m_btnLockCmd);
        
        m_btnEncCmd.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Bundle b = new Bundle();
				// Tells SecondPanelActivity which mode to open: 0 from this button, 1 from the
				// decrypt button.
				b.putInt("parentSel", 0);
				Intent it = new Intent();
		    	it.putExtras(b);
				it.setClass(PackageActivity.this.getBaseContext(), SecondPanelActivity.class);
				startActivity(it);
				// finish keeps this panel off the back stack when the user moves to another tab.
				PackageActivity.this.finish();
			}
        });
        m_btnDecCmd.setOnClickListener(new OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				Bundle b = new Bundle();
				b.putInt("parentSel", 1);
				Intent it = new Intent();
		    	it.putExtras(b);
				it.setClass(PackageActivity.this.getBaseContext(), SecondPanelActivity.class);
				startActivity(it);
				PackageActivity.this.finish();
			}
        });
        // This is the current tab, so the click does nothing.
        m_btnLockCmd.setOnClickListener(new OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
			}
        });
        m_btnJimaoCmd.setOnClickListener(new OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				// With no user rows, offers to create one first; NewUserActivity gets StartFrom 2
				// and this activity stays open.
				if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
				{
					AlertDialog.Builder b = new AlertDialog.Builder(PackageActivity.this);
					b.setTitle(PackageActivity.this.getString(R.string.strTip));
					b.setMessage(PackageActivity.this.getString(R.string.strNoUserChoiceJimao));
					b.setPositiveButton(PackageActivity.this.getString(R.string.strYes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent it = new Intent();
							Bundle b = new Bundle();
							b.putInt("StartFrom", 2);
							it.putExtras(b);
							it.setClass(getBaseContext(), NewUserActivity.class);
							startActivity(it);
						}
					});
					b.setNegativeButton(PackageActivity.this.getString(R.string.strNo), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					b.create().show();
				}
				else
				{
					Intent it = new Intent();
			    	it.setClass(getBaseContext(), JimaoThreadActivity.class);
			    	startActivity(it);
			    	PackageActivity.this.finish();
				}
			}
        });
        m_btnMoreCmd.setOnClickListener(new OnClickListener()
        {	
			@Override
			public void onClick(View v)
			{
				Intent it = new Intent();
		    	it.setClass(getBaseContext(), HelpActivity.class);
		    	startActivity(it);
		    	PackageActivity.this.finish();				
			}
        });
        
        // Read before the app lists are built, because setAppLockedState and setAppHideState
        // compare against these arrays.
        m_arLockPkgs = PrivateDB.GetDB(this.getBaseContext()).getAppList(SettingInfo.getInstance().UserName, 1);
        m_arHidePkgs = PrivateDB.GetDB(this.getBaseContext()).getAppList(SettingInfo.getInstance().UserName, 2);
        
        m_listView = (ListView) findViewById(R.id.dataView);
        m_adapter = new SeparatedListAdapter(this);
        ArrayList<PkgLockData> lstNotLocked = new ArrayList<PkgLockData>();
        m_arPersonalPkgs = loadPersonalApp();
        this.setAppLockedState(m_arPersonalPkgs);
        this.setAppHideState(m_arPersonalPkgs);
        // Move apps that are neither locked nor hidden to the end of the list
        int i=0;
        // remove(i) shifts the next item into slot i, so i only moves on when an item stays; e.g.
        // [A locked, B, C hidden] keeps A and C, then appends B, giving [A, C, B], with order kept
        // inside each group.
        while (i<m_arPersonalPkgs.size())
        {
        	if ((!m_arPersonalPkgs.get(i).isLocked()) && (!m_arPersonalPkgs.get(i).isHide()))
        		lstNotLocked.add(m_arPersonalPkgs.remove(i));
        	else
        		i++;
        }
        m_arPersonalPkgs.addAll(lstNotLocked);
        // Cleared so the same buffer can collect the system list.
        lstNotLocked.clear();
        m_arSysPkgs = loadSysApp();
        // Only lock state is applied to system apps, so isHide stays false from loadSysApp and the
        // loop below groups them by lock alone.
        this.setAppLockedState(m_arSysPkgs);
        i=0;
        while (i<m_arSysPkgs.size())
        {
        	if ((!m_arSysPkgs.get(i).isLocked()) && (!m_arSysPkgs.get(i).isHide()))
        		lstNotLocked.add(m_arSysPkgs.remove(i));
        	else
        		i++;
        }
        m_arSysPkgs.addAll(lstNotLocked);
        // m_sysAdapter wraps the personal list and sits under the personal heading, while
        // m_personalAdapter wraps the system list; sections appear in addSection order.
        m_sysAdapter = new PackageAdapter(this, m_arPersonalPkgs);
        m_adapter.addSection(getResources().getString(R.string.strPersonalApp), m_sysAdapter);
        m_personalAdapter = new PackageAdapter(this, m_arSysPkgs);
        m_adapter.addSection(getResources().getString(R.string.strSysApp), m_personalAdapter);
        m_listView.setAdapter(this.m_adapter);
        m_listView.setOnItemClickListener(this);
        
        // The prompt shows while the stored count is below 1; ticking the box saves "1" in both
        // PrivateDB and SettingInfo so later launches skip it, and unticking saves "0".
        if (SettingInfo.getInstance().UnlockPwdPromptCount < 1)
        {
        	AlertDialog.Builder b = new AlertDialog.Builder(PackageActivity.this);
        	b.setTitle(this.getString(R.string.strTip));
        	b.setMessage(this.getString(R.string.strSetUnlockPwdMsg));
        	CheckBox checkBox = new CheckBox(this);
        	checkBox.setText(this.getString(R.string.strNeverRemindEnc));
        	b.setView(checkBox);
        	checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
        	{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked)
				{
					PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "UnlockPwdPromptCount", isChecked ? "1" : "0");
					SettingInfo.getInstance().UnlockPwdPromptCount = isChecked ? 1 : 0;
				}
        	});
        	b.setNegativeButton(this.getString(R.string.strContinue), new DialogInterface.OnClickListener()
        	{	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
        	});
        	// Opens ConfigActivity without finishing, so back returns to this list.
        	b.setPositiveButton(this.getString(R.string.strResetHide), new DialogInterface.OnClickListener()
        	{	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
		        	Intent it = new Intent();
		        	it.setClass(getBaseContext(), ConfigActivity.class);
		        	startActivity(it);
				}
        	});
        	b.create().show();
        }
        
        m_handler = new Handler()
        {
        	@Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // showProgressDialog does nothing while the dialog is already up, so this call and
                // the one in PostLockHide leave a single dialog.
                showProgressDialog();
                switch(msg.what)
                {
                case LOCK_APP_MSG:
                	{
                		PkgLockData pld = (PkgLockData)msg.obj;
                		new LockTask().execute(pld);
                	}
                	break;
                case HIDE_APP_MSG:
                	{
                		// Hiding needs root; without it the dialog closes and the redraw resets
                		// the hide button from the unchanged flag before the notice appears.
                		if (!PkgLockData.isRooted())
                    	{
                    		dismissProgressDialog();
                    		m_adapter.notifyDataSetChanged();
                    		AlertDialog.Builder b = new AlertDialog.Builder(PackageActivity.this);
                			b.setTitle(PackageActivity.this.getString(R.string.strTip));
                			b.setMessage(PackageActivity.this.getString(R.string.strPleaseRoot));
                			b.setPositiveButton(PackageActivity.this.getString(R.string.strOK), new DialogInterface.OnClickListener()
                			{
                				@Override
                				public void onClick(DialogInterface dialog, int which)
                				{
                				}
                				});
                			b.create().show();
                    	}
                		else 
                		{
                			PkgLockData pld = (PkgLockData)msg.obj;
                			new HideTask().execute(pld);
                		}
                	}
                	break;
                }
            }
        };
    }
	
    
	/**
	 * Sets the locked flag on each app whose package name appears in m_arLockPkgs, at a cost of
	 * apps times names; it never clears a flag, so entries should come in fresh from a load
	 * method.
	 */
	void setAppLockedState(ArrayList<PkgLockData> appList)
	{
		if (m_arLockPkgs == null)
			return;
		
		for (int j=0; j<appList.size(); j++)
		{
			for (int i=0; i<m_arLockPkgs.length; i++)
			{
				if (m_arLockPkgs[i].equals(appList.get(j).getPI().applicationInfo.packageName))
					appList.get(j).setLocked(true);
			}
		}				
	}
	
	/**
	 * Same matching as setAppLockedState, against m_arHidePkgs and the hide flag.
	 */
	void setAppHideState(ArrayList<PkgLockData> appList)
	{
		if (m_arHidePkgs == null)
			return;
		
		for (int j=0; j<appList.size(); j++)
		{
			for (int i=0; i<m_arHidePkgs.length; i++)
			{
				if (m_arHidePkgs[i].equals(appList.get(j).getPI().applicationInfo.packageName))
					appList.get(j).setHide(true);
			}
		}				
	}	
	
	/**
	 * Keeps packages with neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP and leaves out this
	 * app's own package; every entry starts unlocked, unhidden and non-system.
	 */
	ArrayList<PkgLockData> loadPersonalApp()
	{
		PackageManager pm = this.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		ArrayList<PkgLockData> listPld = new ArrayList<PkgLockData>();
		for(PackageInfo pi : packs)
		{
			if( ((pi.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) == 0) &&
				((pi.applicationInfo.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) &&
				(pi.applicationInfo.packageName.compareTo(this.getPackageName())!=0)
				)
			{
				PkgLockData pld = new PkgLockData();
				pld.setSysApp(false);
				pld.setHide(false);
				pld.setLocked(false);
				pld.setLockInfoLoaded(false);
				pld.setPI(pi);
				listPld.add(pld);
			}
		}
		return listPld;
	}
	
	/**
	 * Takes the complement on the flags: a package with either flag set counts as system and is
	 * marked so, which hides its hide button in PackageAdapter.
	 */
	ArrayList<PkgLockData> loadSysApp()
	{
		PackageManager pm = this.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		ArrayList<PkgLockData> listPld = new ArrayList<PkgLockData>();
		for(PackageInfo pi : packs)
		{
			if( ((pi.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) != 0) ||
				((pi.applicationInfo.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				)
			{
				PkgLockData pld = new PkgLockData();
				pld.setSysApp(true);
				pld.setHide(false);
				pld.setLocked(false);
				pld.setLockInfoLoaded(false);
				pld.setPI(pi);
				listPld.add(pld);
			}
		}
		return listPld;
	}
	
	/**
	 * Selects the button whose id matches v and deselects the other four; an id matching none of
	 * them changes nothing.
	 */
	void switchTo(ImageButton v)
	{
		if (v.getId() == m_btnEncCmd.getId())
		{
			m_btnEncCmd.setSelected(true);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if (v.getId() == m_btnDecCmd.getId())
		{
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(true);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if (v.getId() == m_btnLockCmd.getId())
		{
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(true);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if (v.getId() == m_btnJimaoCmd.getId())
		{
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(true);
			m_btnMoreCmd.setSelected(false);
		}
		else if (v.getId() == m_btnMoreCmd.getId())
		{
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(true);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// The first press only shows a hint toast; only the second reaches the default back
		// handling.
		m_nPressedCount++;
		if (m_nPressedCount == 1)
			Toast.makeText(this.getBaseContext(), this.getString(R.string.strPressMore), Toast.LENGTH_SHORT).show();
		else if (m_nPressedCount == 2)
			super.onBackPressed();
	}
	
	
	/**
	 * Toggles hiding through disableApp off the UI thread; the in-memory flag and the stored state
	 * change only when disableApp reports success.
	 */
	class HideTask extends AsyncTask
	<Object, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params)
		{
			PkgLockData pld1 = (PkgLockData)params[0];
			boolean bNewState = !pld1.isHide();
			Boolean bExecResult = PkgLockData.disableApp(pld1.getPI().packageName, bNewState);
			if (bExecResult)
			{
				pld1.setHide(bNewState);
				// Packs both flags into one value, bit 1 for locked and bit 2 for hidden: an app
				// both locked and hidden stores 3, one only hidden stores 2.
				int state = 0;
				if (pld1.isLocked())
					state |= 1;
				if (pld1.isHide())
					state |= 2;
				PrivateDB.GetDB(getBaseContext()).lockApp(SettingInfo.getInstance().UserName, pld1.getPI().packageName, "", state);
			}
			return bExecResult;
		}
		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			dismissProgressDialog();
			m_adapter.notifyDataSetChanged();
			// On failure the flag is unchanged, so the redraw puts the toggle back and a toast
			// reports it.
			if (!result)
			{
				Toast.makeText(getBaseContext(), getString(R.string.strAppHideFail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Flips the lock flag and stores the combined state with the same bits as HideTask; there is
	 * no failure path, so it returns null.
	 */
	class LockTask extends AsyncTask
	<Object, Integer, Object>
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			PkgLockData pld = (PkgLockData)params[0];
			pld.setLocked(!pld.isLocked());
			int state = 0;
			if (pld.isLocked())
				state |= 1;
			if (pld.isHide())
				state |= 2;
			PrivateDB.GetDB(getBaseContext()).lockApp(SettingInfo.getInstance().UserName, pld.getPI().packageName, "", state);
			return null;
		}
		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			
		}
		@Override
		protected void onPostExecute(Object result)
		{
			dismissProgressDialog();
			m_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Row taps do nothing; changes come only through the toggle buttons that PackageAdapter wires
	 * up.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) 
	{
	}
	
	/**
	 * Called by PackageAdapter's buttons: 1 means lock and any other value means hide. The dialog
	 * is shown before posting, so it is already up while the message waits in the queue.
	 */
	public void PostLockHide(int lock_hide, PkgLockData pld)
	{
		this.showProgressDialog();
		Message m = m_handler.obtainMessage();
		m.what = (lock_hide == 1) ? LOCK_APP_MSG : HIDE_APP_MSG;
		m.obj = pld;
		m.sendToTarget();
	}
	
	/**
	 * Builds one indeterminate, non-cancelable dialog when none exists and shows it only if not
	 * already showing, so repeated calls don't stack dialogs.
	 */
	private void showProgressDialog()
	{
		if (m_progressDialog == null)
		{
			m_progressDialog = new ProgressDialog(this);
			m_progressDialog.setIndeterminate(true);
			m_progressDialog.setCancelable(false);
			m_progressDialog.setMessage(this.getString(R.string.strWaiting));
		}
		if (!m_progressDialog.isShowing())
			m_progressDialog.show();
	}
	
	/**
	 * The reference is cleared only after a visible dialog is dismissed, so the next
	 * showProgressDialog builds a fresh one.
	 */
	public void dismissProgressDialog()
	{
		if (m_progressDialog != null)
		{
			if (m_progressDialog.isShowing())
			{
				m_progressDialog.dismiss();
				m_progressDialog = null;
			}
		}
	}
}

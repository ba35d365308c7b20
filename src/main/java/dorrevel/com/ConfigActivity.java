/*
 * Settings screen for four options: hiding the launcher icon behind a password, hiding files above
 * a size, logging in by a dialled number, and a custom unlock password. onCreate reads each option
 * from PrivateDB, decrypts stored secrets with DesUtils, and fills each checkbox and its edit
 * field. It then attaches listeners that enable or gray out a field when its checkbox changes and
 * set m_bChanged on any edit. Leaving through the back key or the exit button goes through
 * askToSaveConfig, which prompts only when something changed. On Yes, saveConfig validates every
 * field, writes the database and mirrors some values into SettingInfo, and then switchToEx
 * finishes this screen or opens another one.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class ConfigActivity extends Activity 
{
	/**
	 * Set by every checkbox listener and text watcher, read by askToSaveConfig to decide whether
	 * to show the save prompt, and cleared only after a successful save.
	 */
	private boolean m_bChanged = false; // 是否有变更
	private int m_nPressedCount = 0; // 点击次数
	/**
	 * Each checkbox gates the edit field that follows it: the field is enabled only while the box
	 * is checked, and saveConfig checks it for blank input only in that case.
	 */
	private CheckBox m_chkHideIcon = null;
	private EditText m_edtHidePassword = null; 
	private CheckBox m_chkHideFile = null;
	private EditText m_edtHideSize = null;
	private CheckBox m_chkDialLogin = null;
	private EditText m_edtDialLoginNum = null;
	private CheckBox m_chkSelfUnlockPwd = null;
	private EditText m_edtSelfUnlockPwd = null;
	
    private ImageButton m_btnEncCmd;
    private ImageButton m_btnDecCmd;
    private ImageButton m_btnLockCmd;
    private ImageButton m_btnSettingCmd;
    private ImageButton m_btnMoreCmd;
	
    /**
     * Action codes passed to askToSaveConfig and dispatched by the switch in switchToEx after the
     * save decision.
     */
    final private int SWITCH_TO_ENC = 0;
    final private int SWITCH_TO_DEC = 1;
    final private int SWITCH_TO_LOCK = 2;
    final private int SWITCH_TO_MORE = 3;
    final private int SWITCH_TO_EXIT = 4;
    final private int SWITCH_TO_NONE = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	// requestWindowFeature must come before setContentView, or Android rejects the request;
    	// the custom title layout is then installed after the content.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings);

       	// 自定义标题行
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
       	TextView txtTitle = (TextView) findViewById(R.id.title);
       	txtTitle.setText( getString(R.string.app_name) );
       	TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
       	txtSubTitle.setText( " - " + getString(R.string.SettingCmd) );
         
    	ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
    	btnShare.setOnClickListener(
    		new OnClickListener()
    		{
				@Override
				public void onClick(View arg0) 
				{
					// Opens the messaging composer with the share text already filled in and no
					// recipient set.
					Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
            		sendIntent1.putExtra("sms_body", getString(R.string.strShare));
            		sendIntent1.putExtra("address", "");
            		sendIntent1.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent1);				
				}    			
    		}
    	);
        
        String strHideIcon = "0";
        String strHidePassword = "";

     	boolean bHideIcon = false;

     	// The icon flag and its password are stored under the shared key "AllUser", not the
     	// current user name, so every user sees the same values; the other three options below are
     	// stored per user.
     	strHideIcon = PrivateDB.GetDB(getBaseContext()).getOneUserSetting("AllUser", "HideIcon", "0");
		strHidePassword = PrivateDB.GetDB(getBaseContext()).getOneUserSetting("AllUser", "HidePassword", "");
		// A stored "1" checks the box; the default "0", used when no row exists, leaves it clear.
		bHideIcon = (Integer.parseInt(strHideIcon) == 1);
		// Only non-empty values are decrypted, so a missing password stays empty and falls through
		// to the default below.
		if (strHidePassword.length() > 0)
			strHidePassword = DesUtils.decStrEx(strHidePassword);
		// An empty result shows the fixed default "##12345", the same value saveConfig writes when
		// icon hiding is turned off.
		if (strHidePassword.length() <= 0)
			strHidePassword = "##12345";
		
     	// 设置图标隐藏
		m_edtHidePassword = (EditText) findViewById(R.id.edtHidePassword);
		m_edtHidePassword.setText(strHidePassword);
		     	
		m_chkHideIcon = (CheckBox) findViewById(R.id.chkHideIcon);
		m_chkHideIcon.setChecked( bHideIcon );
		final TextView txtHideIconTip = (TextView)findViewById(R.id.txtHideIconTip);
     	// Initial styling matches what the listener applies later: black text and an enabled field
     	// when checked, gray text and a disabled field otherwise. The other three sections follow
     	// the same pattern.
     	if (bHideIcon)
     	{
     		txtHideIconTip.setTextColor( Color.BLACK );
     		m_edtHidePassword.setEnabled( true );
     	}
     	else
     	{
     		txtHideIconTip.setTextColor( Color.GRAY );
     		m_edtHidePassword.setEnabled( false );
     	}
     	
		m_chkHideIcon.setOnCheckedChangeListener( new OnCheckedChangeListener() 
     	{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Any toggle counts as an unsaved change, even one that returns the box to its
				// loaded state. Checking the box also moves focus to the newly enabled field.
				m_bChanged = true;
				m_nPressedCount = 0;
				if (isChecked)
				{
					txtHideIconTip.setTextColor( Color.BLACK );
					m_edtHidePassword.setEnabled( true );
					m_edtHidePassword.requestFocus();
				}
				else
				{ 
					txtHideIconTip.setTextColor( Color.GRAY );
					m_edtHidePassword.setEnabled( false );
				}
			}
     	});  	

     	// 设置大文件隐藏
     	String strHideFile = "1";
     	String strHideSize = "0";
     	
		// For the current user, file hiding defaults to on ("1") and the size to "0" when nothing
		// is stored.
		strHideFile = PrivateDB.GetDB(getBaseContext()).getOneUserSetting(SettingInfo.getInstance().UserName, "HideFile", "1");
		strHideSize = PrivateDB.GetDB(getBaseContext()).getOneUserSetting(SettingInfo.getInstance().UserName, "HideSize", "0");
     	final boolean bHideFile = (Integer.parseInt(strHideFile) == 1);
		
		m_chkHideFile = (CheckBox)findViewById(R.id.chkHideFile);
		m_chkHideFile.setChecked( bHideFile );
		final TextView txtFileTip1 = (TextView)findViewById(R.id.txtHideFileTip1);
		final TextView txtFileTip2 = (TextView)findViewById(R.id.txtHideFileTip2);
		m_edtHideSize = (EditText)findViewById(R.id.edtHideSize);
		// The size is shown as stored text. saveConfig multiplies it by 1000 * 1000, so "5"
		// becomes 5,000,000 bytes in SettingInfo.
		m_edtHideSize.setText( strHideSize );
     	final TextView txtHideExplaination = (TextView) findViewById(R.id.txtHideExplaination);
		if (bHideFile)
		{
			txtFileTip1.setTextColor( Color.BLACK );
			txtFileTip2.setTextColor( Color.BLACK );
			txtHideExplaination.setTextColor( Color.BLACK );
			m_edtHideSize.setEnabled( true );
		}
		else
		{
			txtFileTip1.setTextColor( Color.GRAY );
			txtFileTip2.setTextColor( Color.GRAY );
			txtHideExplaination.setTextColor( Color.GRAY );
			m_edtHideSize.setEnabled( false );
		}
		
		m_chkHideFile.setOnCheckedChangeListener( new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) 
			{
				m_bChanged = true;
				m_nPressedCount = 0;
				if (isChecked)
				{
					txtFileTip1.setTextColor( Color.BLACK );
					txtFileTip2.setTextColor( Color.BLACK );
					txtHideExplaination.setTextColor( Color.BLACK );
					m_edtHideSize.setEnabled( true );
					m_edtHideSize.requestFocus();
				}
				else
				{
					txtFileTip1.setTextColor( Color.GRAY );
					txtFileTip2.setTextColor( Color.GRAY );
					txtHideExplaination.setTextColor( Color.GRAY );
					m_edtHideSize.setEnabled( false );
				}
			}
		});
		
     	// Touching the field clears the error marker that saveConfig may have set. Returning false
     	// lets the EditText still handle the touch itself, placing focus and the cursor.
     	m_edtHideSize.setOnTouchListener( new OnTouchListener() 
     	{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				m_edtHideSize.setError( null );
				return false;
			}    		
     	});

     	// 设置拨号登录
     	String strDialLogin = "0";
     	String strDialLoginNum = "";
     	
		strDialLogin = PrivateDB.GetDB(getBaseContext()).getOneUserSetting(SettingInfo.getInstance().UserName, "DialLogin", "0");
		strDialLoginNum = PrivateDB.GetDB(getBaseContext()).getOneUserSetting(SettingInfo.getInstance().UserName, "DialLoginNum", "");
     	boolean bDialLogin = (Integer.parseInt(strDialLogin) == 1);

		m_chkDialLogin = (CheckBox)findViewById(R.id.chkDialLogin);
		m_chkDialLogin.setChecked(bDialLogin);
		final TextView txtDialLoginTip = (TextView)findViewById(R.id.txtDialLoginTip);
		m_edtDialLoginNum = (EditText)findViewById(R.id.edtDialLoginNum);
		// The dialled number is stored encrypted; an empty stored value is shown as an empty field
		// without decrypting.
		if (strDialLoginNum.length() > 0)
			strDialLoginNum = DesUtils.decStrEx(strDialLoginNum);
		m_edtDialLoginNum.setText( strDialLoginNum );
		if (bDialLogin)
		{
			txtDialLoginTip.setTextColor( Color.BLACK );
			m_edtDialLoginNum.setEnabled( true );
		}
		else
		{
			txtDialLoginTip.setTextColor( Color.GRAY );
			m_edtDialLoginNum.setEnabled( false );
		}

		m_chkDialLogin.setOnCheckedChangeListener( new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				m_bChanged = true;
				m_nPressedCount = 0;
				if (isChecked)
				{
					txtDialLoginTip.setTextColor( Color.BLACK );
					m_edtDialLoginNum.setEnabled( true );
					m_edtDialLoginNum.requestFocus();
				}
				else
				{
					txtDialLoginTip.setTextColor( Color.GRAY );
					m_edtDialLoginNum.setEnabled( false );
				}
			}
		});
		
     	m_edtDialLoginNum.setOnTouchListener( new OnTouchListener() 
     	{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				m_edtDialLoginNum.setError( null );
				return false;
			}    		
     	});
      	
     	// 设置自定义解锁密码
     	String strUseSelfUnlockPwd = "0";
     	String strSelfUnlockPwd = "";
     	
		// For the current user, the custom unlock password defaults to off with an empty password.
		strUseSelfUnlockPwd = PrivateDB.GetDB(getBaseContext()).getOneUserSetting(SettingInfo.getInstance().UserName, "UseSelfUnlockPwd", "0");
		strSelfUnlockPwd = PrivateDB.GetDB(getBaseContext()).getOneUserSetting(SettingInfo.getInstance().UserName, "SelfUnlockPwd", "");
     	boolean bUseSelfUnlockPwd = (Integer.parseInt(strUseSelfUnlockPwd) == 1);

		m_chkSelfUnlockPwd = (CheckBox)findViewById(R.id.chkDefineUnlockPwd);
		m_chkSelfUnlockPwd.setChecked(bUseSelfUnlockPwd);
		final TextView txtSelfUnlockPwdTip = (TextView)findViewById(R.id.txtUnlockPwd);
		m_edtSelfUnlockPwd = (EditText)findViewById(R.id.edtUnlockPwd);
		if (strSelfUnlockPwd.length() > 0)
			strSelfUnlockPwd = DesUtils.decStrEx(strSelfUnlockPwd);
		m_edtSelfUnlockPwd.setText( strSelfUnlockPwd );
		if (bUseSelfUnlockPwd)
		{
			txtSelfUnlockPwdTip.setTextColor( Color.BLACK );
			m_edtSelfUnlockPwd.setEnabled( true );
		}
		else
		{
			txtSelfUnlockPwdTip.setTextColor( Color.GRAY );
			m_edtSelfUnlockPwd.setEnabled( false );
		}

		m_chkSelfUnlockPwd.setOnCheckedChangeListener( new OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				m_bChanged = true;
				m_nPressedCount = 0;
				if (isChecked)
				{
					txtSelfUnlockPwdTip.setTextColor( Color.BLACK );
					m_edtSelfUnlockPwd.setEnabled( true );
					m_edtSelfUnlockPwd.requestFocus();
				}
				else
				{
					txtSelfUnlockPwdTip.setTextColor( Color.GRAY );
					m_edtSelfUnlockPwd.setEnabled( false );
				}
			}
		});
		
     	m_edtSelfUnlockPwd.setOnTouchListener( new OnTouchListener() 
     	{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				m_edtSelfUnlockPwd.setError( null );
				return false;
			}    		
     	});	
     	
     	// The text watchers are attached after every setText above, so filling the fields from
     	// stored values does not set m_bChanged; only later typing in any of the four fields does.
     	m_edtDialLoginNum.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) 
    		{
    			m_bChanged = true;
    			m_nPressedCount = 0;
    		}
    		@Override
    		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    		@Override
    		public void afterTextChanged(Editable arg0) {}
    	});
     	
     	m_edtHidePassword.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) 
    		{
    			m_bChanged = true;
    			m_nPressedCount = 0;
    		}
    		@Override
    		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    		@Override
    		public void afterTextChanged(Editable arg0) {}
    	});
     	 
     	m_edtHideSize.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) 
    		{
    			m_bChanged = true;
    			m_nPressedCount = 0;
    		}
    		@Override
    		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    		@Override
    		public void afterTextChanged(Editable arg0) {}
    	});
     	
     	m_edtSelfUnlockPwd.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) 
    		{
    			m_bChanged = true;
    			m_nPressedCount = 0;
    		}
    		@Override
    		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    		@Override
    		public void afterTextChanged(Editable arg0) {}
    	});
     	    	 
    	// The exit button goes through the same save prompt as the back key.
    	ImageButton btnExit = (ImageButton)findViewById(R.id.btnExit);
    	btnExit.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v)
    		{
    			askToSaveConfig(SWITCH_TO_EXIT);
    		}
    	});
	}
	
	/**
	 * Performs the navigation once the save question is settled. The encrypt and decrypt codes
	 * open SecondPanelActivity with parentSel 0 or 1, the lock code depends on the user table, the
	 * more code opens HelpActivity, exit only finishes, and any other code does nothing. Every
	 * branch that opens another screen finishes this one, except the dialog shown when there are
	 * no users.
	 */
	void switchToEx( int action )
	{
		switch( action ) 
		{
		case SWITCH_TO_ENC:
			{
				Bundle bd = new Bundle();
		        bd.putInt("parentSel", 0);
		    	Intent it = new Intent();
		    	it.putExtras(bd);
		    	it.setClass(getBaseContext(), SecondPanelActivity.class);
		        startActivity(it);
		    	finish();
			}
			break;
			
		case SWITCH_TO_DEC:
			{
				Bundle bd = new Bundle();
		        bd.putInt("parentSel", 1);
		    	Intent it = new Intent();
		    	it.putExtras(bd);
		    	it.setClass(getBaseContext(), SecondPanelActivity.class);
		        startActivity(it);
		    	finish();
			}
			break;
			
		case SWITCH_TO_LOCK:
			{
		    	// With no user entries, the user is asked whether to create one. Yes starts
		    	// NewUserActivity with StartFrom set to 2 and leaves this screen open; No only
		    	// dismisses the dialog.
		    	if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
		    	{
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setTitle(getString(R.string.strTip));
			    	builder.setMessage(getString(R.string.strNoUserChoice));
			    	builder.setPositiveButton(getString(R.string.strYes), 
			    		new DialogInterface.OnClickListener() 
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
			    		}
			    	);
			    	builder.setNegativeButton(getString(R.string.strNo), 
			    		new DialogInterface.OnClickListener() 
			    		{
			    			@Override
							public void onClick(DialogInterface dialog, int which) 
			    			{
							}		
			    		}
			    	);
			    	
			    	builder.create().show();
		    	}
		    	else
		    	{
		    		// When users exist, the lock list opens directly and the settings screen
		    		// closes.
		    		Intent it = new Intent();
		        	it.setClass(getBaseContext(), PackageActivity.class);
	            	startActivity(it);
	            	finish();
		    	}
			}
			break;
			
		case SWITCH_TO_MORE:
			{
				Intent it = new Intent();
	        	it.setClass(getBaseContext(), HelpActivity.class);
            	startActivity(it);
            	finish();
			}
			break;		
			
		case SWITCH_TO_EXIT:
			finish();
			break;
			
		default:
			break;
		}	
	}
	
	void switchTo( ImageButton v )
	{
		if (v.getId() == m_btnEncCmd.getId())
		{
			m_btnEncCmd.setSelected( true );
			m_btnDecCmd.setSelected( false );
			m_btnLockCmd.setSelected( false );
			m_btnSettingCmd.setSelected( false );
			m_btnMoreCmd.setSelected( false );
		}
		else if (v.getId() == m_btnDecCmd.getId())
		{
			m_btnEncCmd.setSelected( false );
			m_btnDecCmd.setSelected( true );
			m_btnLockCmd.setSelected( false );
			m_btnSettingCmd.setSelected( false );
			m_btnMoreCmd.setSelected( false );
		}
		else if (v.getId() == m_btnLockCmd.getId())
		{
			m_btnEncCmd.setSelected( false );
			m_btnDecCmd.setSelected( false );
			m_btnLockCmd.setSelected( true );
			m_btnSettingCmd.setSelected( false );
			m_btnMoreCmd.setSelected( false );
		}
		else if (v.getId() == m_btnSettingCmd.getId())
		{
			m_btnEncCmd.setSelected( false );
			m_btnDecCmd.setSelected( false );
			m_btnLockCmd.setSelected( false );
			m_btnSettingCmd.setSelected( true );
			m_btnMoreCmd.setSelected( false );
		}
		else if (v.getId() == m_btnMoreCmd.getId())
		{
			m_btnEncCmd.setSelected( false );
			m_btnDecCmd.setSelected( false );
			m_btnLockCmd.setSelected( false );
			m_btnSettingCmd.setSelected( false );
			m_btnMoreCmd.setSelected( true );
		}
	}
	
	/**
	 * With no changes, it goes straight to switchToEx. Otherwise a dialog asks whether to save: No
	 * discards the edits and continues, while Yes continues only if saveConfig succeeds. On a
	 * failed save the dialog closes, the error shows on the offending field, and the user stays on
	 * this screen.
	 */
	void askToSaveConfig( final int action )
	{
		if (m_bChanged)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage( getString(R.string.strSavePrompt) );
			ad.setPositiveButton( getString(R.string.strYes), 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// On a false result nothing has been written to the database, because
						// saveConfig stops before its writes when any check fails.
						if (saveConfig())
						{
							m_bChanged = false;
							switchToEx( action );
						}
					}
				}	
			);
			
			ad.setNegativeButton( getString(R.string.strNo), 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switchToEx( action );
					}
				}	
			);
			
			ad.create().show();
			// The flag is cleared only when Yes saves successfully, so a failed save prompts again
			// on the next exit.
		}
		else
			switchToEx( action );
	}

	/**
	 * Validates first and writes only after every check passes. It returns false at the first
	 * failure, with the error message shown on that field, and returns true once all settings are
	 * stored.
	 */
	boolean saveConfig()
	{
     	// Blank fields are rejected only for checked options; an unchecked option's field may be
     	// empty.
     	if (m_chkHideIcon.isChecked())
		{
	     	String str = m_edtHidePassword.getText().toString();
	    	if (str.length() == 0)
	    	{
	        	m_edtHidePassword.setError( getString(R.string.strNumberBlank) );
	    		return false;
	    	}
		}
     	if (m_chkHideFile.isChecked())
     	{
     		String str = m_edtHideSize.getText().toString();
     		if (str.length() == 0)
     		{
     			m_edtHideSize.setError( getString(R.string.strSizeBlank) );
     			return false;
     		}
     	}
     	if (m_chkDialLogin.isChecked())
     	{
     		String str = m_edtDialLoginNum.getText().toString();
     		if (str.length() == 0)
     		{
     			m_edtDialLoginNum.setError( getString(R.string.strDialLoginNumBlank) );
     			return false;
     		}
     	}
     	if (m_chkSelfUnlockPwd.isChecked())
     	{
     		String str = m_edtSelfUnlockPwd.getText().toString();
     		if (str.length() == 0)
     		{
     			m_edtSelfUnlockPwd.setError( getString(R.string.strSelfUnlockPwdBlank) );
     			return false;
     		}
     	}

		// Both values are trimmed before comparing, so "1234" and " 1234 " count as the same
		// number. This check runs whether or not either option is checked; an empty icon password
		// never triggers it.
		String strNum1 = m_edtHidePassword.getText().toString();
		strNum1 = strNum1.trim();
		String strNum2 = m_edtDialLoginNum.getText().toString();
		strNum2 = strNum2.trim();
	    if (strNum1.length() > 0 && strNum1.equals(strNum2))
		{
			m_edtDialLoginNum.setError( getString(R.string.strDupDialLoginNum1) );
			return false;
		}
	    
	    // Scans the stored dial-login numbers of all users. The current user's own row is skipped,
	    // and a match with any other user's decrypted number rejects the save. The cursor is
	    // closed both on this early return and after the loop.
	    Cursor c = PrivateDB.GetDB(getBaseContext()).dialLoginNumCursor();
	    while (c.moveToNext())
		{
	    	String strUserName = c.getString( c.getColumnIndex("userName") );
	    	if (strUserName.equals(SettingInfo.getInstance().UserName))
	    		continue; // 跳过
	    	
	    	String strNumber = c.getString( c.getColumnIndex("data") );
	    	if (strNumber.length() > 0)
	    		strNumber = DesUtils.decStrEx(strNumber);
			if (strNumber.equals(strNum2))
			{
				c.close();
				m_edtDialLoginNum.setError( getString(R.string.strDupDialLoginNum2) );
				return false;
			}
		}
	    c.close();
				    
		// Checking the option disables the SplashActivity component, removing its launcher entry,
		// and DONT_KILL_APP keeps the running process alive. Unchecking it re-enables the entry
		// and resets the stored password to the default. The HideIcon flag is written in both
		// branches.
		if (m_chkHideIcon.isChecked())
		{
			ComponentName componentToEnable = new ComponentName(getApplicationContext(), SplashActivity.class);
			getApplicationContext().getPackageManager().setComponentEnabledSetting(componentToEnable, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			
			PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "HideIcon", m_chkHideIcon.isChecked() ? "1" : "0");
			PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "HidePassword", DesUtils.encStrEx(m_edtHidePassword.getText().toString()));
		}
		else 
		{	 
			ComponentName componentToEnable = new ComponentName(getApplicationContext(), SplashActivity.class);
			PackageManager pm = getApplicationContext().getPackageManager();
			pm.setComponentEnabledSetting(componentToEnable, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			
			PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "HideIcon", m_chkHideIcon.isChecked() ? "1" : "0");
			PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "HidePassword", DesUtils.encStrEx("##12345"));
		}
		
		// The HideFile flag is always written and mirrored into SettingInfo for in-memory use. The
		// size is written only when the option is checked, so turning it off keeps the previously
		// stored size.
		PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "HideFile", m_chkHideFile.isChecked() ? "1" : "0");
		SettingInfo.getInstance().HideBigFile = m_chkHideFile.isChecked();
		if (m_chkHideFile.isChecked())
		{
			PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "HideSize", m_edtHideSize.getText().toString());
			// Converts the size to bytes: "5" becomes 5 * 1000 * 1000 = 5,000,000 in
			// MinFileHideSize.
			SettingInfo.getInstance().MinFileHideSize = Integer.parseInt(m_edtHideSize.getText().toString()) * 1000 * 1000;
		}
		
		// The DialLogin flag is always written, but the number is written, encrypted, only when
		// the option is checked; turning the option off leaves the old number stored.
		PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "DialLogin", m_chkDialLogin.isChecked() ? "1" : "0");
		if (m_chkDialLogin.isChecked())
		{
			PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "DialLoginNum", DesUtils.encStrEx(m_edtDialLoginNum.getText().toString()));
		}
		
		// SettingInfo keeps the custom unlock password as plain text in memory, while the database
		// copy is encrypted with DesUtils.
		PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "UseSelfUnlockPwd", m_chkSelfUnlockPwd.isChecked() ? "1" : "0");
		SettingInfo.getInstance().UseSelfDefinedUnlockPwd = m_chkSelfUnlockPwd.isChecked();
		if (m_chkSelfUnlockPwd.isChecked())
		{
			SettingInfo.getInstance().SelfDefinedUnlockPwd = m_edtSelfUnlockPwd.getText().toString();
			PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "SelfUnlockPwd", DesUtils.encStrEx(m_edtSelfUnlockPwd.getText().toString()));
		}
		
		return true;
	}
	
	/**
	 * The back key goes through the save prompt instead of closing the screen straight away, so
	 * unsaved edits are not silently lost.
	 */
	@Override
	public void onBackPressed()
	{
		 askToSaveConfig( SWITCH_TO_EXIT );
	}
}

/*
 * Runs a license check and then a login screen. onCreate reads the "skipLicense" and "skipLogin"
 * extras. Unless the license check is skipped, it loads the registration settings, stores
 * encrypted first-use and last-use times in both PrivateDB and the XML file, and may redirect to
 * LicenseActivity and stop. Otherwise it either goes straight to SecondPanelActivity through
 * startMain, or wires the login form. On a match, the login button copies the user's name,
 * password and settings into the SettingInfo singleton before leaving.
 */
package dorrevel.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity {
	/**
	 * Global registration settings used only by the license check; filled from XML or the
	 * "AllUser" database row, then written back to both stores.
	 */
	private SettingItem m_siGlobal = new SettingItem();// 程序中包含的所有用户的配置
	private EditText editUserName;
	private EditText editPassword;
	private Button btnClearName;
	private Button btnClearPwd;
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.strLogin));
		
		// 分享
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address",""); // 电话号码
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
		
		// Both flags default to false, so an Intent with no extras runs the full license check and
		// then shows the login form.
		boolean bSkipLicense = false;
		boolean bSkipLogin = false;
		
    	Bundle b = this.getIntent().getExtras();
    	if (b != null) {
    		bSkipLicense = b.getBoolean("skipLicense");
    		bSkipLogin = b.getBoolean("skipLogin");
    	}
        
		if (!bSkipLicense) {
	    	// The XML copy wins; the database row is read only when loadRegInfoFromXml returns
	    	// false.
	    	if(!SettingInfo.loadRegInfoFromXml(m_siGlobal))
	    	{
	    		// 用户配置
	    		PrivateDB.GetDB(getBaseContext()).getUserSetting("AllUser", m_siGlobal);
	    	}
	    		
    		// 判断是否过期, 到期转入软件激活界面
	    	if(SettingInfo.isExipred(30, m_siGlobal))
	    	{
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        	Date dtCurrent = new Date(System.currentTimeMillis());
	        	String strTime = sdf.format(dtCurrent);
	    		// First-use time is written once, on the first launch that finds none, and is kept
	    		// only in its DesUtils-encrypted form.
	    		if(!m_siGlobal.FirstUseTimeExist)
	    		{
	    			m_siGlobal.FirstUseTime = DesUtils.encStrEx(strTime);
	    			m_siGlobal.FirstUseTimeExist = true;
	    		}
	    		
	    		try {					
			    	Date dtFirstUseTime = sdf.parse(DesUtils.decStrEx(m_siGlobal.FirstUseTime));	    	
					// Stores a last-use time 100 ms before the first-use time. If the decrypt or
					// parse fails, LastUseTime keeps its old value and the method still saves and
					// redirects below.
					Date dtLastUseTime = new Date(dtFirstUseTime.getTime() - 100); // 100ms 
					String strLastUseTime = sdf.format(dtLastUseTime);
					m_siGlobal.LastUseTime = DesUtils.encStrEx(strLastUseTime);
					m_siGlobal.LastUseTimeExist = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		
	    		// Settings are saved to both the database and XML before leaving, so the next
	    		// launch reads the same state whichever store it loads.
	    		PrivateDB.GetDB(getBaseContext()).saveGlobalSetting(m_siGlobal);
	    		SettingInfo.saveRegInfo2Xml(m_siGlobal);
	        	
				Intent it = new Intent();
				it.setClass(getBaseContext(), LicenseActivity.class);
				Bundle b2 = new Bundle();
				b2.putBoolean("Expired", true);
				// Trying is true when no license number exists; the serial number and AvailDays
				// are passed as they are.
				b2.putBoolean("Trying", !m_siGlobal.LicenseNOExist);
				b2.putBoolean("Remind", m_siGlobal.ReachRemindDay);
				b2.putString("CurrentSerialNO", m_siGlobal.LicenseNO);
				b2.putInt("AvailDays", m_siGlobal.AvailDays);
				it.putExtras(b2);
				startActivity(it);
				// finish plus return ends onCreate here, so the login views are never wired and
				// Back does not return to this screen.
				finish();
	    		
	    		return;
	    	}
	    	
	    	// 设置使用时间
	       	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	String strTime = sdf.format(new Date(System.currentTimeMillis()));
	    	if(!m_siGlobal.FirstUseTimeExist)
    		{
    			m_siGlobal.FirstUseTime = DesUtils.encStrEx(strTime);
    			m_siGlobal.FirstUseTimeExist = true;
    		}
	    	// On every launch that is not expired, the last-use time is refreshed to now, while
	    	// the first-use time is kept if it already exists.
	    	m_siGlobal.LastUseTime = DesUtils.encStrEx(strTime);
	    	m_siGlobal.LastUseTimeExist = true;
	    	
	    	PrivateDB.GetDB(getBaseContext()).saveGlobalSetting(m_siGlobal);
	    	SettingInfo.saveRegInfo2Xml(m_siGlobal);
	    	
			// Same extras as the expired path, except Expired is false.
			if(m_siGlobal.ReachRemindDay){    
				// 提醒激活软件
				Intent it = new Intent();
				it.setClass(getBaseContext(), LicenseActivity.class);
				Bundle b2 = new Bundle();
				b2.putBoolean("Expired", false);
				b2.putBoolean("Trying", !m_siGlobal.LicenseNOExist);
				b2.putBoolean("Remind", m_siGlobal.ReachRemindDay);
				b2.putString("CurrentSerialNO", m_siGlobal.LicenseNO);
				b2.putInt("AvailDays", m_siGlobal.AvailDays);
				it.putExtras(b2);
				startActivity(it);
				finish();
				
				return;
			}
			
		}
	    		    	
	    // Reached only when the license check was skipped or passed without a redirect; skipLogin
	    // then bypasses the form entirely.
	    if(bSkipLogin)
	    {
	    	// 直接转入主界面
	    	startMain();
	    	finish();
	    }
	    else
	    {
			// 用户登录
			editUserName = (EditText) findViewById(R.id.editUserName);
			editPassword = (EditText) findViewById(R.id.editPassword);
			btnClearName = (Button) findViewById(R.id.btnClearName);
			btnClearPwd = (Button) findViewById(R.id.btnClearPassword);
			
			// Pre-fills the name saved under "AllUser"/"LastUserName" by the last successful
			// login. When one exists, focus moves to the password field.
			String strLastUserName = PrivateDB.GetDB(getBaseContext()).getOneUserSetting("AllUser", "LastUserName", "");
			if( strLastUserName.length() > 0) {
				editUserName.setText(strLastUserName);
				editPassword.requestFocus();
			}
			
			Button btnClearUser = (Button) findViewById(R.id.btnClearName);
			btnClearUser.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					editUserName.setText("");
					editUserName.requestFocus();
				}
			}); 
			
			Button btnClearPassword = (Button) findViewById(R.id.btnClearPassword);
			btnClearPassword.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					editPassword.setText("");
					editPassword.requestFocus();
				}
			});
			
			Button btnNewUser = (Button) findViewById(R.id.btnNewUser);
			btnNewUser.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	             	imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
					// 开始new user
        			Intent it = new Intent();
          			Bundle b = new Bundle();
    				b.putInt("StartFrom", 0);		
    				it.putExtras(b);		
        			it.setClass(getBaseContext(), NewUserActivity.class);
        			startActivity(it);
				}
			});
		        
			Button btnGetbackPwd = (Button) findViewById(R.id.btnGetbackPwd);
			btnGetbackPwd.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					// 找回密码
	  				Intent it = new Intent();
	  				it.setClass(getBaseContext(), GetbackPwdActivity.class);
	  				startActivity(it);
				}
			});				
			
			// Focus is captured now and used by the timer task 300 ms later.
			View v = getCurrentFocus();
        	
			// The Timer runs its task once on its own background thread after 300 ms, forcing the
			// soft keyboard up and then toggling it.
			Timer timer = new Timer();
	        timer.schedule(new TimerTask(){
	            public void run() {
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	             	// 强制显示键盘
	            	imm.showSoftInput(v, imm.SHOW_FORCED);
	             	// 切换软键盘显示状态
	     			imm.toggleSoftInput(imm.SHOW_FORCED, imm.SHOW_FORCED);
	            }
	        }, 300);


			
			Button btnLogin = (Button) findViewById(R.id.btnLogin);
			btnLogin.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {       									
					String userName = editUserName.getText().toString();
					String password = editPassword.getText().toString();
					
					// Trimming the name means " bob " is looked up as "bob".
					userName = userName.trim();
					password.trim();
					
					// 用户登录检查：用户名是否有效；密码
					if(userName.length() == 0) {
						String s = getResources().getString(R.string.strBlankUser);
						btnClearName.setVisibility(View.GONE);
						editUserName.setError(s);
					}
					else if(password.length() == 0) {
						String s = getResources().getString(R.string.strBlankPassword);
						btnClearPwd.setVisibility(View.GONE);
						editPassword.setError(s);
					}
					else {
						// 用户名和密码至少有1位有效字符
						// 从数据库中检查用户名和密码是否匹配
						if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {
							String s = getString(R.string.strInvalidUser);
							btnClearName.setVisibility(View.GONE);
							editUserName.setError(s);
						}
						else {
							// An empty stored password is treated as "no such user".
							String strEncPwd = PrivateDB.GetDB(getBaseContext()).getUserPassword(userName);
							if(strEncPwd.length() == 0) {
								String s = getString(R.string.strInvalidUser);
								btnClearName.setVisibility(View.GONE);
								editUserName.setError(s);
							}
							else {
								String strDecPwd = "";
								// If decryption throws, strDecPwd stays "". Because the typed
								// password is non-empty here, the comparison then fails and the
								// failure reads as a wrong password.
								try {
									strDecPwd = SettingInfo.getDecryptedPwd(strEncPwd);
								}catch(Exception e) { }
								
								if(password.compareTo(strDecPwd) == 0) {
									// 更新登录用户名、快速加密规则等到缺省用户
									SettingInfo.getInstance().UserName = userName;
									SettingInfo.getInstance().Password = strDecPwd;
									
									// 读取该用户的配置信息到缺省用户
									PrivateDB.GetDB(getBaseContext()).getUserSetting(userName, SettingInfo.getInstance());
									// Remembers this user for the pre-fill on the next launch.
									PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "LastUserName", userName);
									
									// 读取快速加密规则
									if(PrivateDB.GetDB(getBaseContext()).getEncContactRule(userName, SettingInfo.getInstance().ContactRule))
									{
										SettingInfo.getInstance().EncContactRuleGot = true;
										
										if(SettingInfo.getInstance().ContactRule.m_strPhoneToSms.length() == 0)
											SettingInfo.getInstance().ContactRule.m_strPhoneToSms = getString(R.string.strPhoneToSms);
									}
									
	             					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	             					imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
									// Main
									startMain();
									finish();
								}
								else { // 不匹配
									try {
										String s = getResources().getString(R.string.strInvalidUser);
										btnClearPwd.setVisibility(View.GONE);
										editPassword.setError(s);
									}catch (Exception e) {}
								}
							}				
						}			
					}
				}
			});  		    	
					
			// Touching the field clears its error and shows its clear button again. Returning
			// false lets normal touch handling, such as focus and cursor placement, continue.
			editUserName.setOnTouchListener(new EditText.OnTouchListener(){
	            public boolean onTouch(View arg0, MotionEvent arg1) {
	                     btnClearName.setVisibility(View.VISIBLE);
	                     editUserName.setError(null);
	                     return false;
	            }
	        });
	 			
			editPassword.setOnTouchListener(new EditText.OnTouchListener(){
	            public boolean onTouch(View arg0, MotionEvent arg1) {
	                    btnClearPwd.setVisibility(View.VISIBLE);
	                    editPassword.setError(null);
	                    return false;
	            }
	        });	    	
	    }    
	}
    
    /**
     * Opens SecondPanelActivity with parentSel 0, the same extra MainActivity sends for its first
     * grid item. It does not finish this activity; both callers call finish themselves.
     */
    public void startMain() {
		// 编码-主菜单
		Intent it = new Intent(); 
		Bundle bundle = new Bundle(); 
		bundle.putInt("parentSel", 0);
		it.putExtras(bundle);
		it.setClass(LoginActivity.this, SecondPanelActivity.class); 
		startActivity(it);

    }
    
    public void showToast(String str) {
    	Toast t = Toast.makeText(this, str, Toast.LENGTH_SHORT);
    	t.show();
    }
}

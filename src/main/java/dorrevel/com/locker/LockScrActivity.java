/*
 * Password screen shown over a locked app. It receives the flattened top and base component names
 * from LockUtils; Unlock compares the typed text with either a separate unlock password or the
 * user's main password, and on a match posts code 2 with the top component to the LockUtils
 * handler before finishing. Cancel finishes without posting, and Back opens the home screen rather
 * than returning to the locked app.
 */
package dorrevel.com.locker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import dorrevel.com.DesUtils;
import dorrevel.com.PrivateDB;
import dorrevel.com.R;
import dorrevel.com.SettingInfo;

public class LockScrActivity extends Activity {
	
	public static final String ACTION_APPLICATION_PASSED = "dorrevel.com.locker.applicationpassedtest";
	public static final String EXTRA_PACKAGE_NAME = "dorrevel.com.locker.extra.package.name";
	public static final String BlockedPackageName = "locked package name";
	public static final String BlockedActivityName = "locked activity name";
	
	/**
	 * Flattened ComponentName strings from the "top_component_name" and "base_component_name"
	 * extras set in LockUtils.ShowPasswordLockActivity.
	 */
	private String m_strTopPkgName = "";
	private String m_strBasePkgName = "";
	private EditText m_txtPwd = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Lets the screen appear over the keyguard, turns the display on and keeps it on while the
		// password is asked for.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
				WindowManager.LayoutParams.FLAG_FULLSCREEN|
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.lock_pwd);
		
		m_strTopPkgName = getIntent().getExtras().getString("top_component_name");
		m_strBasePkgName = getIntent().getExtras().getString("base_component_name");
		
		m_txtPwd = (EditText) findViewById(R.id.editUnlockPwd);
		
		Button btnUnlock = (Button) findViewById(R.id.btnUnlock);
		btnUnlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				boolean bUseSelfPwd = true;
				String strTemp = m_txtPwd.getText().toString();
				strTemp.trim();
				// An empty entry only shows an error; nothing is sent to the work thread.
				if (strTemp.length() == 0) {
					m_txtPwd.setError(getResources().getString(R.string.strUnlockPwdEmpty));
					m_txtPwd.requestFocus();
					return ;
				}
				
				// check password
				String strTemp2 = PrivateDB.GetDB(getBaseContext())
						.getOneUserSetting(SettingInfo.getInstance().UserName,
								"UseSelfUnlockPwd", "0");
				String strMyPwd = PrivateDB.GetDB(getBaseContext())
						.getOneUserSetting(SettingInfo.getInstance().UserName,
								"SelfUnlockPwd", "");
				// The separate password is used only when UseSelfUnlockPwd reads 1 and
				// SelfUnlockPwd is non-empty; for example, flag "1" with an empty stored value
				// falls back to the main password.
				if (Integer.parseInt(strTemp2) == 1) {
					bUseSelfPwd = true;
				} else {
					bUseSelfPwd = false;
				}
				if (strMyPwd.length() > 0) {
					// The stored value goes through DesUtils.decStrEx before the comparison.
					strMyPwd = DesUtils.decStrEx(strMyPwd);
				} else {
					bUseSelfPwd = false;
				}
				
				Log.v("-----", String.valueOf(SettingInfo.getInstance().UserName));
				if (bUseSelfPwd) {
					// compareTo returning 0 means an exact, case-sensitive match.
					if (strMyPwd.compareTo(strTemp) == 0) {
						// hide IME
						InputMethodManager imm =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						
						ComponentName.unflattenFromString(m_strTopPkgName);
						// finish locking
						LockUtils.getInstance(getBaseContext()).handler
							.obtainMessage(2, m_strTopPkgName).sendToTarget();
						// setToUnlock receives the top component, records its package so the
						// monitor's repeated code 1 does not relock it, and relaunches it if it
						// left while locked; finish then drops this screen.
						finish();
					} else {
						m_txtPwd.setError(getResources().getString(R.string.strUnlockPwdError));
						m_txtPwd.requestFocus();
					}
				} else {
					// The fallback compares against the main password from PrivateDB as returned,
					// with no decryption step.
					String strAppPwd = PrivateDB.GetDB(getBaseContext()).getUserPassword();
					if (strAppPwd.compareTo(strTemp) == 0) {
						// hide IME
						InputMethodManager imm =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						
						ComponentName.unflattenFromString(m_strTopPkgName);
						// finish locking
						LockUtils.getInstance(getBaseContext()).handler
							.obtainMessage(2, m_strTopPkgName).sendToTarget();
						finish();
					} else {
						m_txtPwd.setError(getResources().getString(R.string.strUnlockPwdError));
						m_txtPwd.requestFocus();
					}
				}
			}
		});
		
		// Cancel only closes this screen; no unlock message is posted from here.
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Open Home when user press the Back key
		
		Intent intent=new Intent();
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		finish();
	}
}

/*
 * Registration screen that reads its state from launch extras and offers a share button and a
 * continue button. While not expired, continue leaves the screen and starts LoginActivity unless
 * the screen was opened with from_click set. Once expired, continue runs RegTaskEx with an empty
 * string and the Android id. The result comes back through notifyRegResult. The back key is
 * consumed, so the buttons are the only way out.
 */
package dorrevel.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class LicenseActivity extends Activity {
	private RegTaskEx m_task;
	
	private boolean m_bTrying = false;
	private boolean m_bExpired = false;
	private String  m_strOldSerialNO = "";  // current serial NO
	private String  m_strSerialNO = "";  // new serial NO
	private int m_nAdClickCount = 0;
	private boolean m_bRemind = false;
	/**
	 * When true, leaving this screen does not start LoginActivity.
	 */
	private boolean m_bFromClick = false;
	private int m_nAvailDays;
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    this.setContentView(R.layout.license);        
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        TextView txtTitle = (TextView)findViewById(R.id.title);
        txtTitle.setText(getString(R.string.app_name));

        TextView txtSubTitle = (TextView)findViewById(R.id.subTitle);
        txtSubTitle.setText(" - " + getString(R.string.RegCmd));

		ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A VIEW intent with the mms-sms type opens a messaging screen with the share text
				// prefilled and no recipient.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms"); 
				startActivity(sendIntent1);
			}
		});		
		final Button btnContinueTry = (Button)findViewById(R.id.btnContinueTry);
		Intent it = getIntent();
		Bundle b = it.getExtras();
		// Missing keys read as Bundle defaults: false, 0 or null.
		m_bFromClick = b.getBoolean("from_click");
		m_bTrying = b.getBoolean("Trying");
		m_bExpired = b.getBoolean("Expired");
		m_strOldSerialNO = b.getString("CurrentSerialNO");
		m_bRemind = b.getBoolean("Remind");
		m_nAvailDays = b.getInt("AvailDays");
		btnContinueTry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Unexpired: return to login, skipping the license check, then close this screen;
                // expired: attempt online registration.
                if (!m_bExpired) {
                	if (!m_bFromClick)
                		startActivity(new Intent(getBaseContext(), LoginActivity.class).putExtra("skipLicense", true));
                	finish();
                }
                else {
					// Each click creates and runs a new task.
					m_task = new RegTaskEx(LicenseActivity.this);
					m_task.execute("", SettingInfo.getAndroidId(LicenseActivity.this));
                }
			}
		});
	  }
	
	  
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // Returning true consumes Back so the registration screen cannot be skipped.
	    if (keyCode == KeyEvent.KEYCODE_BACK)  
	    	return true;  
	    return super.onKeyDown(keyCode, event);  
	}  
	/**
	 * Callback for RegTaskEx; status 0 means success and any other value shows the error toast and
	 * keeps the screen open.
	 */
	public void notifyRegResult(int status) {
    	switch (status) {
    	case 0:
    		Toast.makeText(this, getResources().getString(R.string.strRegSuccess), Toast.LENGTH_LONG).show();
    		
    		// Records the successful registration in SettingInfo before any navigation.
    		SettingInfo.afterOnlineRegEx("", false, true);
    		break;
    	default:
    		Toast.makeText(this, getResources().getString(R.string.strRegErrorEx), Toast.LENGTH_LONG).show();
    		break;
    	}
    	if (status == 0) {
    		// After success, the login screen is opened only when not started from a click, with
    		// skipLicense set so this screen is not shown again.
    		if (!m_bFromClick) {
	        	Intent it = new Intent();
	        	Bundle b = new Bundle();
	    		b.putBoolean("skipLogin", false);
	    		b.putBoolean("skipLicense", true);
	    		it.putExtras(b);
	        	it.setClass(getBaseContext(), LoginActivity.class);
	        	startActivity(it);
    		}
        	finish();
    	}
	}	
}

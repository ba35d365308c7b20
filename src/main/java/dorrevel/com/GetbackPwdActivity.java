/*
 * Screen with two forms. The first passes an email, a user name and a password tip to
 * GetbackSettingTask; the second passes an email and a user name to GetbackTask. Each button trims
 * and checks its fields in a fixed order and stops at the first blank or unknown value, showing a
 * toast and focusing that field. notifyGetbackResult turns a result code plus an action flag (0
 * for the setting form, anything else for recovery) into a toast. The share button opens the SMS
 * composer with the share text.
 */
package dorrevel.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class GetbackPwdActivity extends Activity {

	private GetbackSettingTask m_task; // 设置找回密码
	private GetbackTask m_task1; // 找回密码
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, and setFeatureInt after it, for the
		// custom title layout to take effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.getback_pwd);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.strGetbackPwd)); 
		
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Opens the messaging composer through the SMS MIME type, prefilled with the share
				// text and with no recipient.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);  
				sendIntent1.putExtra("sms_body",getString(R.string.strShare)); 
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
		
		final EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
		final EditText edtUserName = (EditText) findViewById(R.id.edtUserName);
		final EditText edtEmail1 = (EditText) findViewById(R.id.edtEmail1);
		final EditText edtUserName1 = (EditText) findViewById(R.id.edtUserName1);
		final EditText edtPwdTip = (EditText) findViewById(R.id.edtPwdTip);
		LinearLayout btnGetbackSetting = (LinearLayout) findViewById(R.id.btnGetbackSetting);
		LinearLayout btnGetback = (LinearLayout) findViewById(R.id.btnGetBack);
		
		ImageButton btnExit = (ImageButton) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnGetbackSetting.setOnClickListener(new OnClickListener() { // 设置找回密码
			@Override
			public void onClick(View v) {
				String strEmail = edtEmail.getText().toString();
				String strUserName = edtUserName.getText().toString();
				String strPwdTip = edtPwdTip.getText().toString();
				
				// Checks run as email, user name, user present in PrivateDB, then tip, and only
				// the first failure is reported; the email is only checked for being blank, not
				// for its form.
				strEmail = strEmail.trim();
				if(strEmail.length() == 0) {
					Toast.makeText(GetbackPwdActivity.this.getBaseContext(), GetbackPwdActivity.this.getString(R.string.strBlankEmail), Toast.LENGTH_LONG).show();
					edtEmail.requestFocus();
					return;
				}
				strUserName = strUserName.trim();
				if(strUserName.length() == 0) {
					Toast.makeText(GetbackPwdActivity.this.getBaseContext(), GetbackPwdActivity.this.getString(R.string.strBlankUser), Toast.LENGTH_LONG).show();
					edtUserName.requestFocus();
					return;
				}
				if(PrivateDB.GetDB(GetbackPwdActivity.this.getBaseContext()).isUserExist(strUserName) == false) {
					Toast.makeText(GetbackPwdActivity.this.getBaseContext(), GetbackPwdActivity.this.getString(R.string.strUserNotExist), Toast.LENGTH_LONG).show();
					edtUserName.requestFocus();
					return;
				}
				strPwdTip = strPwdTip.trim();
				if(strPwdTip.length() == 0) {
					Toast.makeText(GetbackPwdActivity.this.getBaseContext(), GetbackPwdActivity.this.getString(R.string.strBlankPwdTip), Toast.LENGTH_LONG).show();
					edtPwdTip.requestFocus();
					return;
				}
				
				// Parameters are passed in the order email, user name, tip; each valid click
				// creates and starts a new task.
				m_task = new GetbackSettingTask(GetbackPwdActivity.this);
				m_task.execute(
					new String[]{strEmail, strUserName, strPwdTip}
				);
			}
		});
		btnGetback.setOnClickListener(new OnClickListener() {// 找回密码
			@Override
			public void onClick(View v) {
				// Same checks as the setting form but without the tip, and read from the second
				// email and user name fields.
				String strEmail = edtEmail1.getText().toString();
				String strUserName = edtUserName1.getText().toString();
				
				strEmail = strEmail.trim();
				if(strEmail.length() == 0) {
					Toast.makeText(GetbackPwdActivity.this.getBaseContext(), GetbackPwdActivity.this.getString(R.string.strBlankEmail), Toast.LENGTH_LONG).show();
					edtEmail1.requestFocus();
					return;
				}
				strUserName = strUserName.trim();
				if(strUserName.length() == 0) {
					Toast.makeText(GetbackPwdActivity.this.getBaseContext(), GetbackPwdActivity.this.getString(R.string.strBlankUser), Toast.LENGTH_LONG).show();
					edtUserName1.requestFocus();
					return;
				}
				if(PrivateDB.GetDB(GetbackPwdActivity.this.getBaseContext()).isUserExist(strUserName) == false) {
					Toast.makeText(GetbackPwdActivity.this.getBaseContext(), GetbackPwdActivity.this.getString(R.string.strUserNotExist), Toast.LENGTH_LONG).show();
					edtUserName1.requestFocus();
					return;
				}
				
				// Parameters are passed in the order email, user name.
				m_task1 = new GetbackTask(GetbackPwdActivity.this);
				m_task1.execute(
					new String[]{strEmail, strUserName}
				);
			}
		});
		
	}
	
	/**
	 * action 0 selects the setting-form messages for codes 0 and -1, and any other action selects
	 * the recovery messages. Codes 65535, 4 and 5 show the same message for either action, and
	 * unlisted codes show nothing. Example: (0, 1) shows the recovered-password message, and (-1,
	 * 0) shows the save-failed message.
	 */
	void notifyGetbackResult(int errStatus, int action) { // 通知找回密码/设置找回密码的结果
		switch(errStatus) {
		case 65535:
			Toast.makeText(GetbackPwdActivity.this,
					getResources().getString(R.string.strNetworkFailure),
					Toast.LENGTH_LONG).show();
			break;
		case 0:  
			if (action == 0)
				Toast.makeText(GetbackPwdActivity.this,
						getResources().getString(R.string.strPwdSaved),
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(GetbackPwdActivity.this,
						getResources().getString(R.string.strPwdGetbacked),
						Toast.LENGTH_LONG).show();
			break;
		case -1: // 操作失败
			if (action == 0)
				Toast.makeText(this,
						getResources().getString(R.string.strPwdSavedFailed),
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this,
						getResources().getString(R.string.strPwdGetbackedFailed),
						Toast.LENGTH_LONG).show();
			break;
		case 4: // 已经设置过找回密码
			Toast.makeText(this,
					getResources().getString(R.string.strPwdSavedAlready),
					Toast.LENGTH_LONG).show();
			break;
		case 5: // 没有设置找回密码
			Toast.makeText(this,
					getResources().getString(R.string.strPwdNotSaved),
					Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
}

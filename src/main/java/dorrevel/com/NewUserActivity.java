/*
 * Builds a new account from a user name, a password with its confirmation, and an optional dial
 * login number. Each input is validated, and the first failure shows a toast and stops. When all
 * checks pass, the user and an encrypted password are saved in PrivateDB, along with the encrypted
 * dial number settings if a number was entered. The "StartFrom" extra then decides where the
 * screen goes when it closes. A share button opens an SMS composer with a preset message.
 */
package dorrevel.com;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class NewUserActivity extends Activity
{
	private EditText editUserName;
	private EditText editPassword;
	private EditText editAckPassword;

	private int nStartFrom = 0;	// caller of this screen, read from the "StartFrom" extra; 1 returns to login
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, and the custom title layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.newuser);
		
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
	    TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText( " - " + getString(R.string.strNewUser) );
		
		ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
			    // Opens the messaging app with the body filled in and no recipient.
			    Intent sendIntent1 = new Intent( android.content.Intent.ACTION_VIEW );
			    sendIntent1.putExtra("sms_body", NewUserActivity.this.getString(R.string.strShare));
			    sendIntent1.putExtra("address", "");
			    sendIntent1.setType("vnd.android-dir/mms-sms");
			    startActivity(sendIntent1);
			}
		});
		
		// Get Start From
		Intent it = getIntent();
		// Extras are null when the screen is started without any. A Bundle without the key returns
		// 0 from getInt, so nStartFrom stays in the default case.
		Bundle b = it.getExtras();
		if (b != null)	{
			nStartFrom = b.getInt("StartFrom");
		}
		
		editUserName = (EditText)findViewById(R.id.editUserName);
		editPassword = (EditText)findViewById(R.id.editPassword);
		editAckPassword = (EditText)findViewById(R.id.editAckPassword);
		
		// Kept as a final local because the clear and OK listeners capture it.
		final EditText edtDialNum = (EditText)findViewById(R.id.edtDialNum);
		
		Button btnClearName = (Button)findViewById(R.id.btnClearName);
		btnClearName.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				editUserName.setText("");
				editUserName.requestFocus();
			}
		});
		
		Button btnClearPwd = (Button)findViewById(R.id.btnClearPwd);
		btnClearPwd.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				editPassword.setText("");
				editPassword.requestFocus();
			}
		});
		
		Button btnClearAck = (Button)findViewById(R.id.btnClearAck);
		btnClearAck.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				editAckPassword.setText("");
				editAckPassword.requestFocus();
			}
		});
		
		Button btnClearNum = (Button)findViewById(R.id.btnClearNum);
		btnClearNum.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				edtDialNum.setText("");
				edtDialNum.requestFocus();
			}
		});
			
		Button btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Checks run in this order: blank name, name under 4 characters, blank password,
				// password under 6 characters, duplicate dial number, existing user, blank
				// confirmation, and mismatched confirmation. For example, "  bob " trims to "bob",
				// which has length 3 and gets the too-short toast.
				String userName = editUserName.getText().toString();
				String password = editPassword.getText().toString();
				String ackPassword = editAckPassword.getText().toString();
				String dialNum = edtDialNum.getText().toString();
				
				boolean bFillDialNum = false;
				// A number made only of spaces counts as not entered.
				dialNum = dialNum.trim();
				if (dialNum.length() > 0 )	{
					bFillDialNum = true;
				}

				userName = userName.trim();
				password.trim();
				ackPassword.trim();
				dialNum.trim();
				
				if (userName.length() == 0)
				{
					String s5 = getResources().getString(R.string.strBlankUser);
					showToast(s5);
					return;
				}
				
				if (userName.length() < 4)
				{
					String s5 = getResources().getString(R.string.strNameTooShort);
					showToast(s5);
					return;
				}

				if (password.length() == 0)
				{
					String s5 = getResources().getString(R.string.strBlankPassword);
					showToast(s5);
					return;
				}
				
				if (password.length() < 6)
				{
					String s5 = getResources().getString(R.string.strPasswordTooShort);
					showToast(s5);
					return;
				}

				if (bFillDialNum)	{
					if (dialNum.length() == 0)
					{
						String s5 = getResources().getString(R.string.strDialLoginNumBlank);
						showToast(s5);
						return;
					}

					// Compared against every stored dial login number after decryption.
					if (isDialNumDup(dialNum))
					{
						String s5 = getResources().getString(R.string.strDupDialLoginNum2);
						showToast(s5);
						return;
					}
				}
				
				if (PrivateDB.GetDB(getBaseContext()).isUserExist(userName) == true)
				{
					String s5 = getResources().getString(R.string.strUserExist);
					showToast(s5);
					return;
				}

				if (ackPassword.length() == 0)
				{
					String s5 = getResources().getString(R.string.strNoAckPassword);
					showToast(s5);
					return;
				}
				
				// The match is exact and case-sensitive.
				if (password.compareTo(ackPassword) != 0)
				{
					String s5 = getResources().getString(R.string.strPasswordNotSame);
					showToast(s5);
					return;
				}

				boolean bSaved = false;
				
				try {
					// A trailing newline on the encrypted text is removed before storing, so
					// "xyz\n" is stored as "xyz".
					String strEncPwd = SettingInfo.getEncryptedPwd(password);
					if (strEncPwd.charAt(strEncPwd.length() - 1 ) == '\n' )	{
						strEncPwd = strEncPwd.substring(0, strEncPwd.length() - 1);
					}
					bSaved = PrivateDB.GetDB(getBaseContext()).saveUserAndPassword(userName, strEncPwd);
					// When a number is given, bSaved holds the result of the last setting write.
					if (bFillDialNum)	{
						bSaved = PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(userName, "DialLogin", "1");
						bSaved = PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(userName, "DialLoginNum", DesUtils.encStrEx(dialNum));
					}
				} catch (Exception ex) {
				}
				// An exception inside the try leaves bSaved false, so it also ends here with the
				// save-error toast.
				if (bSaved == false){
					String s5 = getResources().getString(R.string.strSaveUserErr);
					showToast(s5);
					return;
				}
				
				// Save the new user name and password to Option
				switch (nStartFrom) {
					// Value 1 opens the login screen and finishes. Value 2 copies the new name and
					// the password as typed into the SettingInfo singleton before finishing. Any
					// other value just finishes.
					case 1:	{
						Intent it = new Intent();
						it.setClass(getBaseContext(), LoginActivity.class);							
						startActivity(it);
						NewUserActivity.this.finish();
						return;
					}
					case 2:	{
						SettingInfo.getInstance().UserName = userName;
						SettingInfo.getInstance().Password = password;
						
						break;
					}
					default:	{
						break;
					}
				}

				// Finish
				finish();
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Only value 1 returns to the login screen. Every case closes this screen.
				switch (nStartFrom) {
					case 1:	{
						Intent it = new Intent();
						it.setClass(getBaseContext(), LoginActivity.class);							
						startActivity(it);
						break;
					}
				}

				NewUserActivity.this.finish();
			}
		});
	}
	
	public void  showToast(String s)
	{
		Toast t = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		t.show();
	}
	
	/**
	 * Walks the stored dial login numbers in the "data" column and decrypts each non-empty one
	 * before the exact comparison. The cursor is closed on both the match path and the no-match
	 * path.
	 */
	boolean	isDialNumDup(String strDialNum)	{
		
		Cursor c = PrivateDB.GetDB(getBaseContext()).dialLoginNumCursor();
		while(c.moveToNext()){
			String strNumber = c.getString( c.getColumnIndex("data"));
			if (strNumber.length() > 0)
				strNumber = DesUtils.decStrEx(strNumber);
			if (strNumber.equals(strDialNum)) {
				c.close();
				return true;
			}
		}
		c.close();
		
		return false;
	}
}

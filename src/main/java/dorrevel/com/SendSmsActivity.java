/*
 * Composes a message, shows a live encrypted preview, and sends it to one number as encrypted SMS
 * parts. The recipient comes from a "phoneNumber" extra, the system contact picker, or
 * ChooseEncContactActivity. Both pickers return through onActivityResult, where several numbers
 * open a chooser dialog and a single number is filled in directly with dashes removed. Sending
 * checks the number length and that the body is non-empty. SendEncryptSms then splits the text,
 * encrypts, sends and stores each part, and the activity finishes.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SendSmsActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Request codes that let onActivityResult tell the system contact picker's result from the
	 * ChooseEncContactActivity result.
	 */
	static final int 			CONTACT_PICKER_RESULT = 1234;
	static final int			CONTACT_SECRET_RESULT = 2345;
	
	private EditText 			edtSMSTo = null;
	private EditText 			edtContent = null;
	private Button   			btnSent = null;
	private TextView 			txtEncrypted = null;
	private Button   			btnContact = null;
	private	String   			SMSTo = null;
	private String   			SMSContent = null;
	/**
	 * Contact id taken from the last path segment of the picked contact's Uri, used to select that
	 * contact's phone rows.
	 */
	private	String				m_strPhoneId = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.send_sms);
	    
	    // The custom title must be requested before setContentView and its layout set after it;
	    // the framework rejects a feature request made after content is set.
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.window_title);
	    TextView txtTitle = (TextView)findViewById(R.id.title);
	    txtTitle.setText(getString(R.string.app_name));
	    TextView txtSubTitle = (TextView)findViewById(R.id.subTitle);
	    String subTitle = " - " + getString(R.string.SendJimaoCmd);
	    txtSubTitle.setText(subTitle);
	    ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
	    btnShare.setOnClickListener(new View.OnClickListener(){
	    		public void onClick(View v){
	    			// Opens the SMS app with the share text prefilled and an empty recipient.
	    			Intent smsIntent = new Intent( Intent.ACTION_VIEW );
	    			smsIntent.putExtra( "sms_body", getString(R.string.strShare) );
	    			smsIntent.putExtra( "address", "" );
	    			smsIntent.setType("vnd.android-dir/mms-sms");
	    			startActivity(smsIntent);
	    		}
	    });
	    
	    edtSMSTo = (EditText)this.findViewById(R.id.edtSMSTo);
	    edtContent = (EditText)this.findViewById(R.id.edtContent);
	    btnSent = (Button)this.findViewById(R.id.btnSent);
	    btnContact = (Button)this.findViewById(R.id.btnContact);
	    txtEncrypted = (TextView)this.findViewById(R.id.txtEncrypted);
	    
	    Intent it = this.getIntent();
	    if ( it != null ){
	    	Bundle extras = it.getExtras();
	    	if ( extras != null ){
	    		// A caller can prefill the recipient through the "phoneNumber" extra; focus then
	    		// moves to the message body.
	    		String strPhoneNumber = extras.getString("phoneNumber");
	    		if ( strPhoneNumber != null ){
	    			edtSMSTo.setText(strPhoneNumber);
	    			edtContent.requestFocus();
	    		}
	    	}
	    }
	    
	  
	    btnSent.setOnClickListener(this);
	    btnContact.setOnClickListener(this);
	    
	    // The preview refreshes only while both fields are non-empty, so clearing either field
	    // leaves the last preview on screen.
	    edtSMSTo.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				String strDestNumber = edtSMSTo.getText().toString();
				strDestNumber.trim();
				String strSms = edtContent.getText().toString();
				strSms.trim();
				if ( strDestNumber.length() > 0 && strSms.length() > 0 ){
					// The preview encrypts the whole text in one call, whereas SendEncryptSms
					// encrypts each 68-character part separately.
					txtEncrypted.setText(EncryptedSms(strSms, strDestNumber));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
	    
	    // Same rule as the recipient watcher, so editing either field refreshes the preview.
	    edtContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				String strDestNumber = edtSMSTo.getText().toString();
				strDestNumber.trim();
				String strSms = edtContent.getText().toString();
				strSms.trim();
				if ( strDestNumber.length() > 0 && strSms.length() > 0 ){
					txtEncrypted.setText(EncryptedSms(strSms, strDestNumber));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
	    
	    Button btnSecret = (Button)findViewById(R.id.btnSecret);
	    // The chosen contact's numbers come back in onActivityResult under CONTACT_SECRET_RESULT
	    // as a "phoneNumbers" string array.
	    btnSecret.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v){
	    		Intent it = new Intent( );
	    		it.setClass(getBaseContext(), ChooseEncContactActivity.class);
	    		startActivityForResult(it,CONTACT_SECRET_RESULT);
	    	}
	    });
    }
	
	/**
	 * Handles the contact and send buttons registered in onCreate; clicks from any other view do
	 * nothing.
	 */
	public void onClick(View v) {
    	switch( v.getId() ){
    	case R.id.btnContact:{
    			// The picked contact's Uri arrives in onActivityResult under
    			// CONTACT_PICKER_RESULT.
    			Intent intent = new Intent(Intent.ACTION_PICK);
    			intent.setType("vnd.android.cursor.dir/contact");
    			startActivityForResult(intent, CONTACT_PICKER_RESULT);
    	}
    		break;
    	case R.id.btnSent:
    	{
    		SMSTo = edtSMSTo.getText().toString();
    		
    		// An invalid number shows a toast and keeps the activity open; break leaves the switch
    		// without sending.
    		if ( !IsValidDestNumber(SMSTo) ){
    			Toast.makeText(this, getString(R.string.strInvalidNumber),Toast.LENGTH_SHORT).show();
    			break;
    		}
    		
    		SMSContent = edtContent.getText().toString();
    		SMSContent.trim();
    		
    		if ( SMSContent.length() == 0 ){
    			Toast.makeText(this, getString(R.string.strSmsEmpty),Toast.LENGTH_SHORT).show();
    			break;
    		}
    		
    		// The success toast and finish follow without waiting for any delivery result.
    		SendEncryptSms(SMSContent,SMSTo);
    		Toast.makeText(this, getString(R.string.strSmsSent), Toast.LENGTH_SHORT).show();
    		this.finish();
    	}
    		break;
    	default:
    		break;
    	}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // Final so the chooser dialog's click listeners can write the chosen number into the field.
      final EditText phoneInput = (EditText)findViewById(R.id.edtSMSTo);
      String strPhoneNumber = "";
      
      switch( requestCode ){
      case CONTACT_PICKER_RESULT:
      {
    	  if (resultCode == Activity.RESULT_OK) {
	      		Cursor cursor = null;
	      		strPhoneNumber = "";
	    	  List<String> contactPhone = new ArrayList<String>();
	    	  try{
	
	    		Uri result = data.getData();
	          	// get the contact id from the Uri
	          	m_strPhoneId = result.getLastPathSegment();
	          	
	          	// Rows are selected by CONTACT_ID, so a contact with several numbers yields one
	          	// row per number.
	          	cursor = getContentResolver().query(  
	    	    			  ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
	    	    			  null, 
	    	    			  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", 
	    	    			  new String[]{ m_strPhoneId },
	    	    			  null);
	    		
	    		//利用Uri查询记录，返回记录集
	          	int phoneNumberIdx = cursor.getColumnIndex(
	          	ContactsContract.CommonDataKinds.Phone.NUMBER);
	          	cursor.getColumnIndex(
	          	ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
	          	// if the cursor returned is valid, get the phone number
	          	if (cursor.moveToFirst()) {
	          		    // collect every phone number of the contact
	          		    while (!cursor.isAfterLast()) {
	          		   	     // strPhoneNumber holds the last number read; it is used directly when
	          		   	     // the contact has only one number.
	          		   	     strPhoneNumber = cursor.getString(phoneNumberIdx);
	          		   	     contactPhone.add(strPhoneNumber);
	          		   	     cursor.moveToNext();
	          		    }
	          	}
	    	  }
	    	  catch(Exception e){
	    		  	// On an Exception the cursor is closed, any numbers collected before the
	    		  	// failure are still offered, and the method returns.
	    		  	if ( cursor != null ){
	    		  		cursor.close();
	    		  	}

	    		  	final CharSequence[] items = contactPhone.toArray(new String[ contactPhone.size() ]);
	    		  	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		  	builder.setTitle(getString(R.string.strChooseNumber));
	    		  	builder.setItems(items, new DialogInterface.OnClickListener() {
	    		  		public void onClick(DialogInterface dialog, int item) {
	    		  			String pNumber = items[item].toString().replace("-", "");
	    		  		    phoneInput.setText(pNumber);
	    		  		}
	    		  	});
	    		  	AlertDialog alert = builder.create();
	    		  	if ( contactPhone.size() > 1 ){
	    		  		alert.show();
		    		}
	    		  	else{
	    		  		String selectedNumber = strPhoneNumber.toString();
	    		  		selectedNumber = selectedNumber.replace("-", "");
	    		  		phoneInput.setText(selectedNumber);
	    		  	}	  	
	    		  	
	    		  	if ( strPhoneNumber.length() == 0 ){
	    		  		Toast.makeText(getBaseContext(), getString(R.string.strNoNumber),Toast.LENGTH_SHORT).show();
	    		  	}	    		  	
	    	  		return;
	    	  }
	    	  catch(Throwable p){
	    		  	// Gets the same handling as the Exception branch, but the Throwable is then
	    		  	// rethrown.
	    		  	if ( cursor != null ){
	    		  		cursor.close();
	    		  	}

	    		  	final CharSequence[] items = contactPhone.toArray(new String[ contactPhone.size() ]);
	    		  	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		  	builder.setTitle(getString(R.string.strChooseNumber));
	    		  	builder.setItems(items, new DialogInterface.OnClickListener() {
    		  		public void onClick(DialogInterface dialog, int item) {
    		  			String pNumber = items[item].toString().replace("-", "");
    		  		    phoneInput.setText(pNumber);
    		  		}
    		  	});
	    		  	AlertDialog alert = builder.create();
	    		  	if ( contactPhone.size() > 1 ){
	    		  		alert.show();
	    		  	}
	    		  	else{
	    		  		String selectedNumber = strPhoneNumber.toString();
	    		  		selectedNumber = selectedNumber.replace("-", "");
	    		  		phoneInput.setText(selectedNumber);
	    		  	}	  	
	    		  	
	    		  	if ( strPhoneNumber.length() == 0 ){
	    		  		Toast.makeText(getBaseContext(), getString(R.string.strNoNumber),Toast.LENGTH_SHORT).show();
	    		  	} 
	    		  	
	    		  	throw p; 	  		
	    	  }

	    	  //关闭游标
	    	  if (cursor != null) {
	         	 	cursor.close();
	    	  }

	    	  // Normal path after the cursor is closed: the collected numbers become the chooser
	    	  // items.
	    	  final CharSequence[] items = contactPhone.toArray(new String[ contactPhone.size() ]);
	    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	  builder.setTitle(getString(R.string.strChooseNumber));
	    	  builder.setItems(items, new DialogInterface.OnClickListener() {
	    		  public void onClick(DialogInterface dialog, int item) {
	    			  String pNumber = items[item].toString().replace("-", "");
	    		  	  phoneInput.setText(pNumber);
	    		  }
	    	  });
	    	  AlertDialog alert = builder.create();
	    	  // Two or more numbers open the chooser. One number is written directly, so
	    	  // "138-0000-0000" becomes "13800000000". With none, the field is set to the empty
	    	  // string.
	    	  if ( contactPhone.size() > 1 ){
	    		  alert.show();
	    	  }
	    	  else{
	    		  String selectedNumber = strPhoneNumber.toString();
	    		  selectedNumber = selectedNumber.replace("-", "");
	    		  phoneInput.setText(selectedNumber);
	    	  }	  	  	
	    	  
	    	  // An empty strPhoneNumber means no row was read, so the user is told the contact has
	    	  // no number.
	    	  if ( strPhoneNumber.length() == 0 ){
	    		  Toast.makeText(getBaseContext(), getString(R.string.strNoNumber),Toast.LENGTH_SHORT).show();
	    	  }
    	  }
      }
      	break;
      case	CONTACT_SECRET_RESULT:
      {
    	  if ( resultCode == Activity.RESULT_OK ){
    		  final String []phoneNumbers = data.getStringArrayExtra("phoneNumbers");
    		  // A missing or empty array shows the no-number toast and leaves the recipient field
    		  // unchanged.
    		  if ( phoneNumbers == null || phoneNumbers.length <= 0 ){
    			  Toast.makeText(getBaseContext(), getString(R.string.strNoNumber),Toast.LENGTH_SHORT).show();
    			  break;
    		  }
    		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		  builder.setTitle(getString(R.string.strChooseNumber));
    		  builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
    		  		public void onClick(DialogInterface dialog, int item) {
    		  			String pNumber = phoneNumbers[item].replace("-", "");
    		  		    phoneInput.setText(pNumber);
    		  		}
    		  	});
    		  	AlertDialog alert = builder.create();
    		  	// Several numbers open the chooser; a single number is stripped of dashes and
    		  	// written directly.
    		  	if ( phoneNumbers.length > 1 ){
    		  		alert.show();
    		  	}
    		  	else{
    		  		strPhoneNumber = phoneNumbers[0];
    		  		strPhoneNumber = strPhoneNumber.replace("-", "");
    		  		phoneInput.setText(strPhoneNumber);
    		  	}	
    	  }
      }
      	break;
      default:
    	  break;
      }
    }
    
	/**
	 * check the number is a valid number or not.
	 * after an optional leading "+86", the number should be 11 characters long.
	 */
	boolean		IsValidDestNumber(String strDestNumber){
		// Only a "+86" at position 0 is stripped, then only the length is checked. For example,
		// "+8613800000000" becomes "13800000000", which is 11 long and passes, while
		// "138-0000-0000" is 13 long and fails.
		String strTmpDestNumber = strDestNumber;
		if ( strTmpDestNumber.indexOf("+86") == 0 ){
			strTmpDestNumber = strTmpDestNumber.substring(3);
		}
		
		if ( strTmpDestNumber.length() == 11 )
			return true;
		return false;
	}
	
	public static String EncryptedSms(String strSms, String strDestNumber){
		// Frames the encrypted text with '^' on both sides, the same framing SendEncryptSms gives
		// each part; here the result is used only for the preview.
		String strFinal = "^";
		strFinal += DesUtils.encryptStringXor(strSms,strDestNumber);
		strFinal += "^";
		return strFinal;
	}
	
	void	SendEncryptSms(String strSms, String strDestNumber){
		// strPhoneName starts empty, so the PrivateDB name lookup always runs; if the lookup
		// returns empty, the number itself is used as the name.
		String strPhoneName = "";
		if( strPhoneName.length() == 0 ){
			strPhoneName = PrivateDB.GetDB(getBaseContext()).queryNameByNum(getBaseContext(), strDestNumber); 
			if ( strPhoneName.length() == 0 ){
				strPhoneName = strDestNumber;
			}
		}
		// split the text into parts of at most 68 characters, one SMS each
		for( int i = 0; i < strSms.length(); i+=68 ){
			int nLen = 68;
			if ( (i+68) > strSms.length() ){
				nLen = strSms.length()-i;
			}
			String strOneSms = strSms.substring(i, i + nLen);
			// Each part is encrypted with the destination number as the second argument, then
			// framed with '^' before sending.
			strOneSms = DesUtils.encryptStringXor(strOneSms,strDestNumber);
			String strSmsFinal = "^";
			strSmsFinal += strOneSms;
			strSmsFinal += "^";
			SendSms(strSmsFinal,strDestNumber);
			// The stored copy is the encrypted part without the '^' framing, passed again through
			// DesUtils.encStr and saved with the user name, contact name, number and 0.
			strOneSms = DesUtils.encStr(strOneSms);
			PrivateDB.GetDB(getBaseContext()).saveJimao(SettingInfo.getInstance().UserName, strPhoneName,strDestNumber,strOneSms,0);
		}
	}
	
	/**
	 * send sms to someone.
	 */
	void	SendSms(String strSms, String strDestNumber){
		SmsManager smsManager = SmsManager.getDefault();  
		// A null service center uses the default, and null sent and delivery intents mean no
		// sending result is reported back.
		smsManager.sendTextMessage(strDestNumber, null, strSms, null, null);  
	}

}

/*
 * Shows an incoming encrypted message from the launch extras in a dialog that cannot be cancelled,
 * and on confirmation saves it to PrivateDB after passing the text through DesUtils.encStr with a
 * user name and password. When the caller passes an empty own number, the dialog is a form that
 * also asks for that number and saves it with the subscriber id as a user setting before storing.
 * The sender's display name comes from a contacts lookup by number, or is the raw number if no
 * contact matches. Every button path closes the dialog and finishes the activity.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class JimaoShowActivity extends Activity {
	static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String LOG_TAG = "SMSReceiver";

	public static final int NOTIFICATION_ID_RECEIVED = 4641;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras myNumber, fromNumber and encryptSms all go straight to displayAlert; the activity
		// finishes only when there is no intent at all.
		Intent it = getIntent();
		if (it != null) {
			Bundle b = it.getExtras();
			if (b != null) {
				String strMyNumber = b.getString("myNumber");
				String strFromNumber = b.getString("fromNumber");
				String strMsg = b.getString("encryptSms");
				displayAlert(strMyNumber, strFromNumber, strMsg);
			}
		}
		else {
			finish();
		}		
	}
	private void displayAlert(final String myNumber, final String fromNumber, final String sms) {
		// An empty own number selects the form variant with an input field; any other value
		// selects the plain message dialog further down.
		if (myNumber.length() == 0) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.JimaoCmd));
		    // Not cancellable, so the dialog can only close through its buttons, and both buttons
		    // finish the activity.
		    builder.setCancelable(false);
		    View v = LayoutInflater.from(this).inflate(R.layout.jimao_show, null);
		    builder.setView(v);
		    final EditText edtSelfNumber = (EditText)v.findViewById(R.id.edtSelfNumber);
		    final TextView txtFrom = (TextView)v.findViewById(R.id.txtFrom);
		    final TextView txtSms = (TextView)v.findViewById(R.id.txtSms);
			String strFmt = getString(R.string.strJimaoFrom);
			String strFrom = String.format(strFmt, fromNumber); 
		    txtFrom.setText(strFrom);
		    txtSms.setText(sms);
		    
		    final String strOrgAddr = fromNumber;
			// queryNameByNum returns an empty string when no contact row matches, so the sender
			// number itself becomes the stored name.
			String strPhoneName = queryNameByNum(strOrgAddr, this.getBaseContext());
			if (strPhoneName.length() == 0)
				strPhoneName = strOrgAddr;
			// A final copy is needed because the anonymous click listener captures it.
			final String strSenderName = strPhoneName;

			builder.setPositiveButton(getString(R.string.strView),
		       		new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int which) {   
		                	String strMyNumber = edtSelfNumber.getText().toString();
		                    // A click on a dialog button dismisses the dialog, so on blank input
		                    // the same dialog is rebuilt by calling displayAlert again with the
		                    // original arguments.
		                    if (strMyNumber.trim().length() == 0) {
		                    	Toast.makeText(getBaseContext(), 
		                        		getString(R.string.strSelfNumberEmpty), Toast.LENGTH_SHORT).show();
		                    	displayAlert(myNumber, fromNumber, sms);
		                    }
		                    else {
			            		
			            		// The setting value is the typed number, a bar, then the
			            		// subscriber id; if getSubscriberId returns null, string
			            		// concatenation appends the text "null".
			            		String strIMSI = strMyNumber + "|" + getIMSI(getBaseContext());
								PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "IMSI", strIMSI);

			            		String strUser = SettingInfo.getInstance().UserName;
			            		String strPassword = SettingInfo.getInstance().Password;
								// With the user name "#", the first two entries of
								// getUserPasswords replace the user and password; with fewer than
								// two entries, "#" and the stored password are used unchanged.
								if (SettingInfo.getInstance().UserName.compareTo("#") == 0) {
									ArrayList<String> lstUserPwds = PrivateDB.GetDB(getBaseContext()).getUserPasswords();
							        if (lstUserPwds.size() >= 2) {
							        	strUser = lstUserPwds.get(0);
							        	strPassword = lstUserPwds.get(1);
							        }
								}
			            		PrivateDB.GetDB(getBaseContext()).saveJimao(strUser, strSenderName, strOrgAddr, DesUtils.encStr(sms, strUser, strPassword), 1);
			            		
			        	    	// The dialog is closed before finish so it is not left attached to
			        	    	// a finishing activity.
			        	    	dialog.cancel();
								finish();
		                    }
		                    
		                   }
		           });    
		    	
			builder.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {          
	               public void onClick(DialogInterface dialog, int which) {              
	            	    dialog.cancel();
						finish();
	               }
	           });    

	    	final AlertDialog alert = builder.create();
	    	alert.show();
		}
		else {
			// The formatted sender line and the message body are joined with a newline into one
			// dialog message.
			String strFmt = getString(R.string.strJimaoFrom);
			String strFrom = String.format(strFmt, fromNumber); 
			strFrom += "\n";
			strFrom += sms;
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.JimaoCmd));
			builder.setMessage(strFrom);
		    builder.setCancelable(false);
		    
		    final String strOrgAddr = fromNumber;
			String strPhoneName = queryNameByNum(strOrgAddr, this.getBaseContext());
			if (strPhoneName.length() == 0)
				strPhoneName = strOrgAddr;
			final String strSenderName = strPhoneName;
			
			// Stores the message the same way as the form branch, but without saving the own
			// number.
			builder.setPositiveButton(getString(R.string.strOK),
		       		new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int which) {   
			            		String strUser = SettingInfo.getInstance().UserName;
			            		String strPassword = SettingInfo.getInstance().Password;
								if (SettingInfo.getInstance().UserName.compareTo("#") == 0) {
									ArrayList<String> lstUserPwds = PrivateDB.GetDB(getBaseContext()).getUserPasswords();
							        if (lstUserPwds.size() >= 2) {
							        	strUser = lstUserPwds.get(0);
							        	strPassword = lstUserPwds.get(1);
							        }
								}
			            		PrivateDB.GetDB(getBaseContext()).saveJimao(strUser, strSenderName, strOrgAddr, DesUtils.encStr(sms, strUser, strPassword), 1);
		        	    	
			        	    	dialog.cancel();
								finish();
		                    
		                   }
		           });    
		    
	    	final AlertDialog alert = builder.create();
	    	alert.show();
		}
	}
	/**
	 * Looks up phone data rows whose DATA1 equals num exactly and returns the DISPLAY_NAME of the
	 * first row; it returns an empty string for a null num, a null cursor or zero rows.
	 */
	String queryNameByNum(String num,Context context){
        String phoneName="";
        if (num == null)
            return phoneName;
        ContentResolver contentResolverOriginal = context.getContentResolver();
        Cursor cursorOriginal= contentResolverOriginal.query( Phone.CONTENT_URI,
               new String[]{  Phone._ID,Phone.DISPLAY_NAME },Phone.DATA1+"=?",
               new String[]{ num }, null);
        if (cursorOriginal != null) {
            if (cursorOriginal.getCount() > 0) {
                if (cursorOriginal.moveToFirst()) {
					phoneName = cursorOriginal.getString(cursorOriginal.getColumnIndex(Phone.DISPLAY_NAME));
                }
            }
            // The cursor is closed whenever the query returned one, whether or not a row was read.
            cursorOriginal.close();
        }
        return phoneName;
    }
	/**
	 * Returns the subscriber id exactly as TelephonyManager reports it, which may be null.
	 */
	String getIMSI(Context context) { 
		TelephonyManager telecomManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		String imsi = telecomManager.getSubscriberId();
	    return imsi; 
	}

}

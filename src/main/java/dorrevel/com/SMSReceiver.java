package dorrevel.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/** Opens JimaoShowActivity for a secret SMS (wrapped in '^' markers) as it arrives. */
public class SMSReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		String strFrom = "", strBody = "";
		// A long message arrives split over several PDUs. The bodies are joined in order, and the
		// sender is taken from the last PDU.
		for (Object pdu : pdus) {
			SmsMessage m = SmsMessage.createFromPdu((byte[]) pdu);
			strFrom = m.getOriginatingAddress();
			strBody += m.getMessageBody();
		}
		// length > 1 keeps a lone "^" from counting as both markers.
		if (strBody.length() > 1 && strBody.charAt(0) == '^' && strBody.charAt(strBody.length()-1) == '^') {
			// The +86 prefix is dropped so the number is passed in its local form.
			if (strFrom.indexOf("+86") == 0)
				strFrom = strFrom.substring(3);
			Intent it = new Intent(context, JimaoShowActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("myNumber", PrivateDB.GetDB(context).getNativePhoneNumber());
			it.putExtra("fromNumber", strFrom);
			// The markers are stripped, so "^abc^" passes "abc".
			it.putExtra("encryptSms", strBody.substring(1, strBody.length()-1));
			context.startActivity(it);
		}
	}
}

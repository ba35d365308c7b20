package dorrevel.com;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

/**
 * Opens the app for a dialled number instead of placing the call: the hidden icon's number opens
 * SplashActivity, a user's dial-login number opens it with that user's name and password.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String strNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		PrivateDB db = PrivateDB.GetDB(context.getApplicationContext());
		if (strNumber == null || !db.isOpened())
			return;
		db.CreateTables();

		Intent it = null;
		String strHide = db.getOneUserSetting("AllUser", "HidePassword", "");
		// The stored numbers are encrypted, so each is decrypted before the compare. An empty
		// stored value never matches.
		if (strHide.length() > 0 && strNumber.equals(DesUtils.decStrEx(strHide)))
			it = new Intent(context, SplashActivity.class);
		Cursor c = db.dialLoginNumCursor();
		// The loop stops at the first match, and the hidden icon's number takes precedence over
		// any user's number.
		while (it == null && c.moveToNext()) {
			String strUser = c.getString(c.getColumnIndex("userName"));
			String strData = c.getString(c.getColumnIndex("data"));
			if (strData.length() > 0 && strNumber.equals(DesUtils.decStrEx(strData))
					&& db.getOneUserSetting(strUser, "DialLogin", "0").equals("1")) {
				it = new Intent(context, SplashActivity.class);
				it.putExtra("userName", strUser);
				it.putExtra("password", db.getUserPassword(strUser));
			}
		}
		c.close();
		if (it == null)
			return;

		// Null result data cancels the outgoing call, so the number is never dialled.
		setResultData(null);
		// Android starts no disabled activity; SplashActivity hides itself again on create.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SplashActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		// A receiver's context is not an activity, so starting one needs a new task.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
}

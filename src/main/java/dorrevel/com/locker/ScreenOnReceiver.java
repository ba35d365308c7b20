/*
 * Receiver that AppVaultService registers for screen on and screen off broadcasts at priority 999,
 * holding the service that created it.
 */
package dorrevel.com.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnReceiver extends BroadcastReceiver {
	final AppVaultService vaultService;
	
	ScreenOnReceiver(AppVaultService service) {
		vaultService = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (null != intent) {
			if ((Intent.ACTION_SCREEN_ON != intent.getAction()) &&
					(Intent.ACTION_SCREEN_OFF != intent.getAction())) {
			}
		}
	}
}

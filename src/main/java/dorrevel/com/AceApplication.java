/*
 * Starts the app-lock background service when the application process is created.
 */
package dorrevel.com;

import android.app.Application;
import android.content.Intent;

import dorrevel.com.locker.AppVaultService;
import dorrevel.com.locker.LockConfig;

public class AceApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		Intent intent = new Intent(this, AppVaultService.class);
		// Passes the value from LockConfig under the notification-icon extra.
		intent.putExtra("hide_notification_icon", LockConfig.getConfig(getApplicationContext()));
		startService(intent);
	}
	
	
}

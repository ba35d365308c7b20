/*
 * Stores and reads one flag, "hide_notification_icon", in the default shared preferences; it reads
 * false when unsaved, and AppVaultService reads it when relaunching itself.
 */
package dorrevel.com.locker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LockConfig {
	public static void saveConfig(Context ctx, boolean hide) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("hide_notification_icon", hide);
		edit.commit();
	}

	public static boolean getConfig(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		return prefs.getBoolean("hide_notification_icon", false);
	}
}

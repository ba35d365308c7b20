/*
 * Keeps the app-locking machinery running as a sticky background service. onCreate looks up the
 * foreground-service methods by reflection, starts the LockUtils work and monitor threads,
 * registers ScreenOnReceiver for screen on/off broadcasts and starts a thread that checks the
 * trial status once a day. onStartCommand shows or hides an ongoing status-bar notification
 * according to the "hide_notification_icon" extra. onDestroy undoes these steps in turn and then
 * starts the service again, passing the saved LockConfig choice so the new instance treats the
 * notification the same way.
 */
package dorrevel.com.locker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import dorrevel.com.PrivateDB;
import dorrevel.com.R;
import dorrevel.com.SettingInfo;
import dorrevel.com.SettingItem;
import dorrevel.com.SplashActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class AppVaultService extends Service {
	/**
	 * Parameter types for Service.startForeground(int, Notification), looked up by reflection so
	 * the class still loads where that method is absent.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	
	/**
	 * Null when the platform lacks startForeground; startForegroundCompat then falls back to
	 * setForeground plus its own notify call.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on every reflective call instead of being allocated each time.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	private NotificationManager notificationMgr = null;

	public ActivityManager activityMgr = null;
	public LockUtils lockUtils = null;

	/**
	 * Daily trial-reminder thread; interrupted and cleared in onDestroy.
	 */
	private Thread mTrialThread = null;
	
	private BroadcastReceiver screenOnReceiver = new ScreenOnReceiver(this);
	
	private static final String myClassName = "dorrevel.com.locker.AppVaultService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(myClassName, "onCreate");
		
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// On NoSuchMethodException both references become null together, so the start and stop
		// helpers take the old-API path alike.
		try {
			mStartForeground = AppVaultService.class.getMethod("startForeground",
					mStartForegroundSignature);
		    mStopForeground = AppVaultService.class.getMethod("stopForeground",
	                mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
		    // Running on an older platform.
		    mStartForeground = mStopForeground = null;
		}
		
		activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		// init lockUtils and start work thread
		lockUtils = LockUtils.getInstance(getApplicationContext());
		// Starts the work thread, which creates the Handler, and the activity monitor thread;
		// onDestroy stops the work thread through lockUtils.stop().
		lockUtils.start();
		
		// register screen on/off receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.setPriority(999);
		registerReceiver(screenOnReceiver, filter);
		
		if (null != mTrialThread)
			mTrialThread.interrupt();
		
		mTrialThread = new TrialThread();  
        mTrialThread.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i(myClassName, "onDestroy");
		
		// The interrupt wakes TrialThread from its one-second sleep, and its catch block returns,
		// ending the thread.
		if (null != mTrialThread)
		{
			mTrialThread.interrupt();
			mTrialThread = null;
		}

		unregisterReceiver(screenOnReceiver);
		
		// stop work thread
		lockUtils.stop();
		// clear notification
		stopForegroundCompat(R.string.service_running);
		
		// re-launch self
		Intent intent= new Intent(this, AppVaultService.class);
		// getConfig returns false when nothing was saved, so by default the restarted service's
		// onStartCommand shows the notification.
		intent.putExtra("hide_notification_icon", LockConfig.getConfig(getApplicationContext()));
		startService(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		Log.i(myClassName, "onStartCommand");
		// set notification
		ShowHideNotfication(intent);
		
		// START_STICKY asks the system to recreate the service after it is killed; that call may
		// get a null intent, which ShowHideNotfication ignores, leaving the notification
		// unchanged.
		return START_STICKY;
	}
	
	/**
	 * The id is also the notification id, and stopForegroundCompat must be called with the same id
	 * to remove it.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            // An exception thrown inside startForeground arrives wrapped in
	            // InvocationTargetException and is only logged, so the service carries on without
	            // foreground status.
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke startForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
	    setForeground(true);
	    // Old path: setForeground shows nothing, so the notification is posted under the same id
	    // here.
	    notificationMgr.notify(id, notification);
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        // TRUE makes stopForeground also remove the notification, matching the cancel in the
	        // fallback path.
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke stopForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API; cancel before changing the foreground state.
	    notificationMgr.cancel(id);
	    setForeground(false);
	}
	
	/**
	 * A missing extra reads as false and so shows the notification; a null intent changes nothing.
	 */
	private void ShowHideNotfication(Intent intent){
		if (null != intent)
		{
			if (intent.getBooleanExtra("hide_notification_icon", false))
			{
				// hide notification icon
				stopForegroundCompat(R.string.service_running);
			}
			else
			{
				// show
				NewNotification();
			}
		}
	}
	
	/**
	 * Keyed by R.string.service_running, the same id onDestroy and ShowHideNotfication pass to
	 * stopForegroundCompat to clear it.
	 */
	void NewNotification() {
		// Same text for the ticker and the expanded notification
		CharSequence text = getText(R.string.service_running);

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.statusbar_icon, text,
		        System.currentTimeMillis());
		// FLAG_ONGOING_EVENT keeps the user from clearing the notification.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Empty PendingIntent; selecting the notification opens nothing
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		        new Intent(), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, "",
		                               text, contentIntent);

		startForegroundCompat(R.string.service_running, notification);
	}
	
	/**
	 * Polls the clock every second and runs the trial check at most once per day, during the 7
	 * o'clock hour.
	 */
	private class TrialThread extends Thread {
		/**
		 * DAY_OF_WEEK runs from 1 to 7, so the initial 8 never matches and the first poll that
		 * falls in the 7 o'clock hour goes ahead.
		 */
		int day = 8;
		
		@Override  
        public void run() {
            while(true){
                try {
                	Calendar now = Calendar.getInstance();
                	// Example: started on a Tuesday at 07:15, day is 8, not 3, and the hour is 7,
                	// so the check runs and day becomes 3; later polls that Tuesday skip, and the
                	// next check comes on Wednesday (4) once the hour reaches 7.
                	if (day != now.get(Calendar.DAY_OF_WEEK)) {
                		int hour = now.get(Calendar.HOUR_OF_DAY);
                		int minute = now.get(Calendar.MINUTE);
                		if (7 == hour && minute >= 0) {
	                		SettingItem settingItem = new SettingItem();
	                		// The same SettingItem is filled from XML first, and from the
	                		// "AllUser" row of PrivateDB only when loadRegInfoFromXml returns
	                		// false.
	                		if (!SettingInfo.loadRegInfoFromXml(settingItem)) {
	                			PrivateDB.GetDB(AppVaultService.this.getBaseContext()).getUserSetting("AllUser", settingItem);
	                		}
	                		// The reminder shows only when isExipred(30, ...) is false and
	                		// ReachRemindDay is set; AvailDays supplies the day count shown.
	                		if (!SettingInfo.isExipred(30, settingItem) 
	                				&& settingItem.ReachRemindDay) {
	                			TrialExpireNotification(settingItem.AvailDays);
	                		}
	                		
	                		// Recorded whether or not a reminder was shown, so the check runs once
	                		// per day.
	                		day = now.get(Calendar.DAY_OF_WEEK);
                		}
                	}
                	
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
		}
	}
	
	/**
	 * Posts a notification with the trial tip formatted with the day count; tapping it opens
	 * SplashActivity and FLAG_AUTO_CANCEL then removes it.
	 */
	void TrialExpireNotification(int days) {
		final String str = getString(R.string.trial_expire_tip);
		String con = String.format(str, days);
		CharSequence text = con.subSequence(0, con.length());
		
		Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.number = days;
		
		Intent goto_intent = new Intent(this, SplashActivity.class);
		goto_intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		PendingIntent app_intent=PendingIntent.getActivity(this, 0, goto_intent, 0);
		notification.setLatestEventInfo(this, getString(R.string.app_name), text, app_intent);
		
		// Keyed by R.string.trial_expire_tip, distinct from the running-service id, so a later
		// reminder replaces an earlier one without touching the foreground notification.
		notificationMgr.notify(R.string.trial_expire_tip, notification);
	}
}

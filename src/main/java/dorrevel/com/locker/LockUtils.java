/*
 * Holds the shared lock state, and the actions on it, as a process-wide singleton. start()
 * launches the work thread, which creates the handler, and the monitor thread, which posts task
 * changes to that handler. The static helpers LockHandler calls decide whether to show
 * LockScrActivity and update the locking flag, the last running package and the exit-while-locking
 * flag. Those fields are volatile because the work thread writes them while the monitor thread
 * reads them.
 */
package dorrevel.com.locker;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import dorrevel.com.PrivateDB;

/**
 * module, start work thread "handlerThread" and the monitor thread,
 *  and handle the message
 * 		the threads are created in start(),
 * 		and the work thread is stopped in stop()
 *
 */
public class LockUtils {
	private final static String myClassName = "dorrevel.com.locker.LockUtils";
	/**
	 * Created by the first getInstance call and kept for the process; later calls ignore their
	 * context.
	 */
	private static LockUtils instance = null;
	// set in work thread, read in monitor thread
	private volatile boolean mLocking;
	/**
	 * Set by code 3 when the locked app's activity left while the lock screen was up;
	 * setLocking(true) clears it for each new lock.
	 */
	private volatile boolean mLastRunningPkgExitWhileLocking;
	/**
	 * setToLock tries a new lock only when the front package differs from this one; it starts as
	 * "", so the first foreign app is always checked.
	 */
	private volatile String mLastRunningPkg;
	
	private Context context;
	private ActivityManager activityMgr;
	
	WindowManager wndMgr;
	/**
	 * Assigned inside LockHandlerThread.run, so it stays null until the work thread has run;
	 * LockMonitor and LockScrActivity post to it.
	 */
	Handler handler;
	
	private SharedPreferences config;
	
	private volatile LockHandlerThread handlerThread;
	
	// monitor thread
	private volatile Thread monitorThread;
	
	private boolean started;	
	
	// singleton pattern
	public static LockUtils getInstance(Context ctx) {
		if (null == instance) {
			instance = new LockUtils(ctx);
		}
		
		return instance;
	}
	
	// singleton
	private LockUtils(Context ctx) {
		mLocking = false;
		mLastRunningPkgExitWhileLocking = false;
		mLastRunningPkg = "";
		
		handler = null;
		monitorThread = null;
		started = false;
		handlerThread = null;
		
        context = ctx;
        activityMgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        wndMgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        
        config = ctx.getSharedPreferences("app_vault", Context.MODE_PRIVATE);
	}
	
	/**
	 * Must come before stop(), which dereferences handlerThread; a second call replaces both
	 * thread references, and the old monitor then returns because getThread no longer names it.
	 */
	public void start() {
        started = true;
        
        handlerThread = new LockHandlerThread(this, null);
        handlerThread.setName("WorkingTask");
        handlerThread.start();

        monitorThread = new Thread(new LockMonitor(this, null));
        monitorThread.setName("ActivityMonitorTask");
        monitorThread.start();
	}
	
	public void stop() {
        started = false;
        
        // looper is set by the work thread itself, so this waits until that thread has run
        // Looper.prepare.
        handlerThread.getLooper().quit();
	}
	
	public boolean isLocking() {
		return mLocking;
	}
	
	/**
	 * Turning locking on also clears the exit flag; turning it off leaves the flag, so setToUnlock
	 * can still read it afterwards.
	 */
	public void setLocking(boolean state) {
		mLocking = state;
		if (mLocking){
			setExitWhileLocking(false);
		}
	}
	
	public void setExitWhileLocking(boolean state) {
		mLastRunningPkgExitWhileLocking = state;
	}
	
	public boolean isExitWhileLocking() {
		return mLastRunningPkgExitWhileLocking;
	}
	
	public String getLastRunningPkg() {
		return mLastRunningPkg;
	}
	
	public void setLastRunningPkg(String pkg) {
		mLastRunningPkg = pkg;
	}
	
	private void showErrorDialog(String pkg) {
		Intent intent = new Intent(context, AppErrorDialog.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("package_name", pkg);
		intent.putExtras(bundle);
		
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
	
	private void showHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(intent);
	}
	
	private void ShowPasswordLockActivity(String strFlatTopCom, String strFlatBaseCom) {
		Intent intent = new Intent(context, LockScrActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("top_component_name", strFlatTopCom);
		bundle.putString("base_component_name", strFlatBaseCom);
		intent.putExtras(bundle);
        // Starting an activity from a non-Activity context, such as the application context the
        // service passes in, requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the lock screen out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
	
	/**
	 * Any failure to start the component is only printed.
	 */
	void ViewTopPkg(ComponentName com) {
		try{
			Intent intent= new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setComponent(com);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	static String getClassName() {
		return myClassName;
	}
	
	static ActivityManager getActivityMgr(LockUtils l) {
		return l.activityMgr;
	}
	
	static Context getContext(LockUtils l) {
		return l.context;
	}
	
	static SharedPreferences getConfig(LockUtils l) {
		return l.config;
	}
	
	static Thread getThread(LockUtils l) {
		return l.monitorThread;
	}
	
	static void ShowError(LockUtils l, String pkg) {
		l.showErrorDialog(pkg);
	}
	
	static void ShowMain(LockUtils l) {
		l.showHome();
	}
	
	static boolean isStarted(LockUtils l) {
		return l.started;
	}
	
	static void showLock(LockUtils l, String top, String base) {
		l.ShowPasswordLockActivity(top, base);
	}
	
	/**
	 * Locks only apps in PrivateDB's list from getAppList(null, 1), whose entries are matched
	 * case-insensitively against the top component's package. Example: top
	 * "com.example.mail/.Inbox" has package com.example.mail, so the entry "COM.EXAMPLE.MAIL"
	 * matches, the lock screen opens, locking turns on and true is returned; a null or empty list,
	 * or no match, returns false.
	 */
	public static boolean ShowLockEx(LockUtils l, String strTopPkgName, String strBasePkgName) {
		boolean bResult = false;
		
		// get app list, which need to lock.
		String[] appList = PrivateDB.GetDB(LockUtils.getContext(l))
				.getAppList(null, 1);
		if (null != appList && appList.length > 0) {
			for (int i=0; i<appList.length; ++i) {
				ComponentName comName = ComponentName.unflattenFromString(strTopPkgName);
				if (appList[i].equalsIgnoreCase(comName.getPackageName())) {
					LockUtils.showLock(l, strTopPkgName, strBasePkgName);
					l.setLocking(true);
					return true;
				}
			}
			return bResult;
		} else {
			return bResult;
		}
	}
	
	/**
	 * Runs for every code 1, which the monitor sends about every 500 ms while another app is in
	 * front. Example: after mail is unlocked, the last package is mail and locking is false, so
	 * the repeated code 1 for mail does nothing; switching to another app and back makes the
	 * package differ, so a lock is tried again.
	 */
	public static void setToLock(LockUtils l, ComponentName topActivity, ComponentName baseActivity) {
		String strTopPkg = topActivity.getPackageName();
		if (!strTopPkg.equalsIgnoreCase(l.getLastRunningPkg())) {
			// While locking, the recorded package stays that of the app being locked.
			if (!l.isLocking())
				l.setLastRunningPkg(strTopPkg);
			Log.v("=====", "lock " + strTopPkg);
			LockUtils.ShowLockEx(l, topActivity.flattenToShortString(),
					baseActivity.flattenToShortString());
		} else {
			// Same package while still locking: the lock screen is launched again, bringing it
			// back in front of the app.
			if (l.isLocking()) {
				Log.v("=====", "lock " + topActivity.flattenToShortString());
				LockUtils.ShowLockEx(l, topActivity.flattenToShortString(),
						baseActivity.flattenToShortString());
			}
		}
	}
	
	public static void setToUnlock(LockUtils l, String flatTopActivity) {
		Log.v("=====", "unlock " + flatTopActivity);
		// The monitor sends the empty string when the lock screen left the front; the last running
		// package keeps its value.
		if (0 == flatTopActivity.length()) {
			// another app came to the front while locking
			l.setLocking(false);
			l.setExitWhileLocking(false);
		} else {
			ComponentName cn = ComponentName.unflattenFromString(flatTopActivity);
			// Recording the package stops the next code 1 for it from relocking.
			l.setLastRunningPkg(cn.getPackageName());
			l.setLocking(false);
			
			// if the app exited while locking, then view the top activity
			if (l.isExitWhileLocking())
				l.ViewTopPkg(cn);
		}
	}
	
	/**
	 * Only the exit flag changes; setToUnlock reads it to decide whether to relaunch the app.
	 */
	public static void setExitLocking(LockUtils l, String flatTopActivity) {
		l.setExitWhileLocking(true);
	}
}

/*
 * Applies lock-state messages on the work thread: LockHandlerThread builds it inside its own
 * run(), binding it to that thread's looper, so the LockUtils calls it makes run one at a time in
 * arrival order.
 */
package dorrevel.com.locker;

import android.app.ActivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * process message:
 * 		start other app,
 * 		finish locking,
 * 		exit app while locking
 *
 */
public class LockHandler extends Handler {
	final LockHandlerThread thread;
	
	LockHandler(LockHandlerThread h) {
		thread = h;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Code 1 carries a RunningTaskInfo, 2 and 4 a flattened component string, 3 the activity
		// that left; 0 ends the work thread's loop.
		switch (msg.what) {
		case 1: // new task
			// A new task is considered for locking only while external storage is mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    	ActivityManager.RunningTaskInfo taskInfo = (ActivityManager.RunningTaskInfo) msg.obj;
		    	
		    	LockUtils.setToLock(thread.lockUtils, taskInfo.topActivity, taskInfo.baseActivity);
			}
			break;
			
		case 2: // finish locking
		case 4: // success pass the locking
			LockUtils.setToUnlock(thread.lockUtils, (String) msg.obj);
			break;
			
		case 3: // exit while locking
			LockUtils.setExitLocking(thread.lockUtils, (String) msg.obj);
			Log.v("-----", ((String) msg.obj) + " exit while locking");
			break;
		case 0:
			Looper.myLooper().quit();
			Log.e(LockUtils.getClassName(), "exit!!!!!!!!!!!!!!!!!");
			
			break;
		default:
			break;
		}
	}
}

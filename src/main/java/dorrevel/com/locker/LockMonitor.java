/*
 * Polls the running-task list and posts what it sees to the work thread's handler. While not
 * locking it checks the top task every 500 ms and posts code 1 for any front activity outside this
 * app; while locking it checks the top two tasks every 200 ms, posting 2 once the lock screen is
 * no longer in front and 3 when the activity under it differs from the one that triggered the
 * lock. It ends once LockUtils no longer names the current thread as its monitor.
 */
package dorrevel.com.locker;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.util.Log;

import java.util.List;

/**
 * monitor the top activity,
 * 		it will destroy itself while destroying the locker
 *
 */
public class LockMonitor implements Runnable {
	final LockUtils lockUtils;
	
	private LockMonitor(LockUtils l) {
		lockUtils = l;
	}
	
	LockMonitor(LockUtils l, DumbClass p) {
		this(l);
	}
	
	@Override
	public void run() {
		ComponentName activityOpened = null;
		
		// An interrupted 500 ms sleep lands in the outer catch and the loop resumes, so only the
		// thread check ends the monitor.
		while (true) {
			try {
				while (Thread.currentThread() == LockUtils.getThread(lockUtils)) {
					while (lockUtils.isLocking()) {
						List<ActivityManager.RunningTaskInfo> tasks = LockUtils.getActivityMgr(lockUtils).getRunningTasks(2);
						// check the top activity and the one below it
						if (tasks.size() > 1) {
							ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
							ComponentName cn = taskInfo.topActivity;
							
							// A top activity outside this app means the lock screen has left the
							// front; the empty string tells setToUnlock to clear locking without
							// recording a package.
							if (!cn.getPackageName().equalsIgnoreCase(LockUtils.getContext(lockUtils).getPackageName())) {
								Log.v("=====", cn.flattenToShortString());
								lockUtils.handler.obtainMessage(2, "").sendToTarget();
								activityOpened = null;
								break;
							}
							
							taskInfo = tasks.get(1);
							cn = taskInfo.topActivity;
							if (activityOpened != null){
								if (!activityOpened.flattenToShortString().equals(cn.flattenToShortString())) {
									lockUtils.handler.obtainMessage(3,
											activityOpened.flattenToShortString()).sendToTarget();
								}
							}
						}
						
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// Running
					List<ActivityManager.RunningTaskInfo> tasks = LockUtils.getActivityMgr(lockUtils).getRunningTasks(1);
					if (null != tasks && tasks.size() > 0) {
						ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
						
						// skip tasks with id -1
						if (-1 != taskInfo.id) {
							ComponentName cn = taskInfo.topActivity;
							if (null != cn) {
								if (!cn.getPackageName().equalsIgnoreCase(LockUtils.getContext(lockUtils).getPackageName())) {
									lockUtils.handler.obtainMessage(1, taskInfo).sendToTarget();
									activityOpened = cn;
								}
							}
						}
					}
					Thread.sleep(500);
				}
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

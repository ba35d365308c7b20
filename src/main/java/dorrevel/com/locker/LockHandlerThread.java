package dorrevel.com.locker;

import android.os.Looper;

/**
 * Work thread whose looper runs LockHandler; quitting that looper ends run().
 */
public class LockHandlerThread extends Thread {
	final LockUtils lockUtils;
	public Looper looper;
	
	private LockHandlerThread(LockUtils l) {
		lockUtils = l;
		looper = null;
	}
	
	LockHandlerThread(LockUtils l, DumbClass p) {
		this (l);
	}
	
	@Override
	public void run() {
		Looper.prepare();
		looper = Looper.myLooper();
		
		// lockUtils.handler stays null until this thread reaches this line.
		lockUtils.handler = new LockHandler(this);
		
		Looper.loop();
	}
}

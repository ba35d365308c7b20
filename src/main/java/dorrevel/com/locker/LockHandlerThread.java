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
		synchronized (this) {
			looper = Looper.myLooper();
			notifyAll();
		}
		
		// lockUtils.handler stays null until this thread reaches this line.
		lockUtils.handler = new LockHandler(this);
		
		Looper.loop();
	}

	/** Waits until run() has prepared the looper, so that a stop right after the start can quit it. */
	synchronized Looper getLooper() {
		while (looper == null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return looper;
	}
}

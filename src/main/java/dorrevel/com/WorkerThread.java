/*
 * Runs a single background thread that takes queued items in submission order and hands each to
 * processItem, then afterRun. submit and run share the workItems list as their lock: submit
 * appends and wakes the thread, and run sleeps while the list is empty. exit sets stopping, wakes
 * the thread and joins it; the item in progress finishes, and items still queued are not
 * processed.
 */
package dorrevel.com;

import java.util.ArrayList;
import java.util.List;

/*
 * 请关注并发列表
 * */
public abstract class WorkerThread<T> extends Thread{
	protected List<T> workItems = new ArrayList<T>();
	protected boolean stopping = false;
	
	public void submit(T work) {
		synchronized (workItems) {
			workItems.add(work);
			workItems.notify();
		}
	}
	
	public void exit( ) {
		stopping = true;
		synchronized(workItems) {
			workItems.notifyAll();
		}
		try {
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while ( !stopping ) {
			T workItem;
			synchronized (workItems) {
				if ( stopping ) {
					break;
				}
				if ( workItems.isEmpty() ) {
					try {
						workItems.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// After waking, the loop goes back to check stopping and emptiness again
					// instead of assuming an item is there.
					continue;
				} else {
					workItem = workItems.remove(0);
				}
			}
			processItem(workItem);
			afterRun();
		}
	}
	
	public void afterRun() {	}
	
	protected abstract void processItem(T workItem);
}

package dorrevel.com.contact.objects;

import java.util.ArrayList;

public class SmsThreadList {
	private ArrayList<SmsThread> smsthreads = null;
	
	public SmsThreadList()
	{
		smsthreads = new ArrayList<SmsThread>();
	}

	public ArrayList<SmsThread> getSmsThreads() {
		return smsthreads;
	}

	public void setSmsThreads(ArrayList<SmsThread> smsthreads) {
		this.smsthreads = smsthreads;
	}
	
	public void addSmsThread(SmsThread node) {
		this.smsthreads.add(node);
	}
}

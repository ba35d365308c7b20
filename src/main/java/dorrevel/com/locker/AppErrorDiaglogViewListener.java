package dorrevel.com.locker;

import android.view.View;

//Event Listener;
public class AppErrorDiaglogViewListener implements android.view.View.OnClickListener {
	final AppErrorDialog dialog;

	AppErrorDiaglogViewListener(AppErrorDialog d) 
	{
		this.dialog = d;
	}
	
	@Override
	public void onClick(View v) 
	{
		this.dialog.finish();
	}
}

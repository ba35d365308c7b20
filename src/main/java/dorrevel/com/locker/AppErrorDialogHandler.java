package dorrevel.com.locker;

import android.os.Handler;
import android.os.Message;

public class AppErrorDialogHandler extends Handler {
	final AppErrorDialog dialog;
	
	AppErrorDialogHandler(AppErrorDialog d)
	{
		this.dialog = d;
	}
	
	@Override
	public void
    handleMessage(Message msg)
    {
		this.dialog.finish();
    }
};

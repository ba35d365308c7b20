package dorrevel.com.locker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dorrevel.com.R;

public class AppErrorDialog extends Activity {	
	private final Handler handler = new AppErrorDialogHandler(this);
	private String packageName = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        
        // hides the titlebar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.audio_file_item);
        
        Intent thisIntent = this.getIntent();
        if (thisIntent != null)
        {
        	this.packageName = thisIntent.getExtras().getString("package_name");
        	try
        	{
        		CharSequence szAppLabel = this.getPackageManager().getApplicationInfo(this.packageName, PackageManager.GET_ACTIVITIES).loadLabel(this.getPackageManager());
                String error_message = this.getString(R.string.strAppError);
                error_message = String.format(error_message, szAppLabel);
                
                ((TextView)this.findViewById(2131230731)).setText(error_message);
        	}
        	catch (PackageManager.NameNotFoundException lnfe)
        	{
        		lnfe.printStackTrace();
        	}
        }
        
        ((Button)this.findViewById(2131230733)).setOnClickListener(new AppErrorDiaglogViewListener(this));
        
        // auto-close the dialog after 5 minutes
        this.handler.sendMessageDelayed(handler.obtainMessage(0), 300000);
    }

    @Override
    public void
    onStop()
    {
        super.onStop();
    }
}

package dorrevel.com.locker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import dorrevel.com.PrivateDB;
import dorrevel.com.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppMonitorService extends Service {

	private static Pattern ActivityNamePattern;
	private static String LogCatCommand;
	private static String ClearLogCatCommand;
	public static final String ACTION_RESTART_SERVICE = "dorrevel.com.locker.restartservice";
	public static final String APPMON_SERVICE_NAME = "dorrevel.com.locker.AppMonitorService";
	
	private static Thread mThread = null;
	private static Intent mLockIntent = null;
	private static String mLastRunningPkg = "";
	private static boolean mLocking = false;
	private static BroadcastReceiver mReceiver = null;
	private static boolean constantInited = false;
	
	private NotificationManager mNM;
	private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};
    
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke startForeground", e);
            }
            return;
        }
        
        // Fall back on the old API.
        setForeground(true);
        mNM.notify(id, notification);
    }

    /**
     * Calls stopForeground through reflection when the platform has it,
     * otherwise cancels the notification and leaves the foreground state.
     * @param id the notification id to cancel on older platforms
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("ApiDemos", "Unable to invoke stopForeground", e);
            }
            return;
        }
        
        // Fall back on the old API.  Note to cancel BEFORE changing the
        // foreground state, since we could be killed at that point.
        mNM.cancel(id);
        setForeground(false);
    }
    
    private Handler mHandler;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		initConstant();
		
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message m)
			{
				switch (m.what) {
				case 0:
					// Only act while the external storage is mounted.
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state))
					{
						String strTopPkg = m.getData().getString("topPkg");
						String strMyPkg = getApplication().getApplicationInfo().packageName;
			    		
			    		if (!strTopPkg.equals(strMyPkg) && !strTopPkg.equals(mLastRunningPkg))
			    		{
			    			ShowBlockActivity(strTopPkg, "");
			    				
			    			if( !mLocking )
			    				mLastRunningPkg = strTopPkg;
			    		}
			    		else if (mLocking && !strTopPkg.equals(strMyPkg))
			    		{
			    			ShowBlockActivity(strTopPkg, "");
			    		}
 
					}
				}
		
			}
		};
		
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try {
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
	}
	
	@Override
	public void onDestroy()
	{
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		if( mThread != null )
		{
			mThread.interrupt();
			mThread = null;
		}
		
		Intent broadcastIntent = new Intent(ACTION_RESTART_SERVICE);
		sendBroadcast(broadcastIntent);

		stopForegroundCompat(R.string.service_running);
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		handleCommand(intent);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleCommand(intent);
        return START_STICKY;
    }

    private void handleCommand(Intent intent)
    {
    	CharSequence text = getText(R.string.service_running);

        // Notification
        Notification notification = new Notification(R.drawable.statusbar_icon,
                text, System.currentTimeMillis());
        
        // Empty PendingIntent for the notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(), 0);

        notification.setLatestEventInfo(this, "", text, contentIntent);
        startForegroundCompat(R.string.service_starting, notification);
    	
		mLocking = false;
		mLastRunningPkg = "";
    	
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context ctx, Intent it) {
				if (it.getAction().equals("dorrevel.com.locker.applicationpassedtest"))
				{
    				mLocking = false;
    				mLastRunningPkg = it.getStringExtra("dorrevel.com.locker.extra.package.name");
				}
			}};
		
		registerReceiver(mReceiver, new IntentFilter("dorrevel.com.locker.applicationpassedtest"));
		
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        startMonitorThread(am);
    }
    
    private void startMonitorThread(ActivityManager am)
    {
		if( mThread != null )
    	{
    		mThread.interrupt();
    	}
		mThread = new MonitorLogThread();
		mThread.start();
    }
    
    private void initConstant()
    {
    	if (!constantInited) 
    	{
    		ActivityNamePattern = Pattern.compile(getResources().getString(R.string.activity_name_pattern), Pattern.CASE_INSENSITIVE);
			LogCatCommand = getResources().getString(R.string.logcat_command);
			ClearLogCatCommand = getResources().getString(R.string.logcat_clear_command);
			mLockIntent = new Intent(this, LockScrActivity.class);
			
			constantInited = true;
		}
	}
    
    boolean ShowBlockActivity(String strPkgName, String strActivityName)
	{
		boolean bResult = false;
		String[] list = PrivateDB.GetDB(null).getAppList(null, 1);
		if (list != null && list.length > 0)
		{
			for (int i = 0; i < list.length; ++i)
			{
				if (list[i].equals(strPkgName))
				{
					mLockIntent.putExtra("locked activity name", strActivityName)
						.putExtra("locked package name", strPkgName);
					mLockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mLockIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					
					startActivity(mLockIntent);
					mLocking = true;
					bResult = true;
					break;
				}
			}
		}
		
		return bResult;
	}
    
    private class MonitorLogThread extends Thread
    {
    	BufferedReader br;
    	ActivityStartingListener mListener;
    	
    	public MonitorLogThread()
	    {
    		
    	}

		public void run()
	    {
			boolean bDontUseLogMethod = true;
			Process mProcess = null;
			try {
				mProcess = Runtime.getRuntime().exec(ClearLogCatCommand);
				mProcess.waitFor();
				mProcess.destroy();
				mProcess = Runtime.getRuntime().exec(LogCatCommand);
				
				if (mProcess == null)
				{
					bDontUseLogMethod = true;
				}
			} catch(Exception e)
			{
			}
			
			String strMyPkg = getApplication().getApplicationInfo().packageName;
			ActivityManager mgr = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    		
    		if (bDontUseLogMethod)
    		{
    			// poll the top task and let the handler decide whether to lock it
    			for (; !isInterrupted();)
    			{
    				try
    				{
    					List<ActivityManager.RunningTaskInfo> listTasks = mgr.getRunningTasks(1);
						if ( listTasks != null && listTasks.size() > 0 ) 
						{
							ActivityManager.RunningTaskInfo task = listTasks.get(0);
							
							String strTopPkgName = task.topActivity.getPackageName();
							String strTopClass = task.topActivity.getClassName();
							
							Message m = new Message();
							m.what = 0;
							Bundle bundle = new Bundle();
							bundle.putString("topPkg", strTopPkgName);
							bundle.putString("topActivity", strTopClass);
							m.setData(bundle);
							mHandler.sendMessage(m);
							
						}
						Thread.sleep(200);
    				}
					catch (InterruptedException e)
					{
						break;
					}
					catch (Exception e)
					{}
    			}
    		}
    		else if (mProcess != null)
			{
				try
				{
					br = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
					Matcher m;
					String strTopPkgName;
					for (;;)
					{
						String line = br.readLine();
						if (line == null || isInterrupted())
						{
							break;
						}
						// ignore launches of the home screen
						if (line.contains("cat=[android.intent.category.HOME]"))
						{
							continue;
						}
						
						m = ActivityNamePattern.matcher(line);
						if (m.find()&&m.groupCount() >= 2)
						{
							strTopPkgName = m.group(1);
				    		
				    		if (!strTopPkgName.equals(strMyPkg) && !strTopPkgName.equals(mLastRunningPkg))
				    		{
				    			ShowBlockActivity(strTopPkgName, "");
				    			mLastRunningPkg = strTopPkgName;
				    		}
				    		else if (mLocking && !strTopPkgName.equals(strMyPkg))
				    		{
				    			ShowBlockActivity(strTopPkgName, "");
				    		}
							
				    		mLastRunningPkg = m.group(1);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}		
			}
			if (mProcess != null)
			{
				mProcess.destroy();
			}
	    }
    };
}

/*
 * The entry screen. It prepares storage, then either forwards at once or shows an introduction
 * flipper. onCreate first applies the hide-icon setting to this activity's component, copies a
 * bundled database asset to external storage if it is absent, and creates tables. It then loads
 * the shared "AllUser" settings and gives ContactAPI the application context. Intent extras
 * carrying a user name and encrypted password send it straight to LoginActivity with login
 * skipped. Otherwise the introduction appears only while ShowIntroductionOnce is set. The flag is
 * then cleared, so later launches go directly to SecondPanelActivity (no users) or LoginActivity.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import dorrevel.com.contact.contactapi.ContactAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SplashActivity extends Activity
{
	private boolean m_bShowOnce = false;
	/**
	 * Filled at the settings load below and read when deciding whether to show the introduction.
	 */
	private SettingItem m_siSettings = new SettingItem();
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        
        // The setting is stored as a string that defaults to "0". A value that is not numeric
        // makes parseInt throw NumberFormatException, which ends onCreate.
        String strHideIcon = PrivateDB.GetDB(getBaseContext()).getOneUserSetting("AllUser", "HideIcon", "0");
        boolean bHideIcon = false;
        if (Integer.parseInt(strHideIcon) == 1) bHideIcon = true;
        
        // Disabling this activity's component stops the package manager from starting it by that
        // component. The else branch enables it again, so turning the setting off restores it.
        // DONT_KILL_APP keeps the running process alive while the change applies.
        if (bHideIcon)
        {
            ComponentName componentToEnable = new ComponentName(getApplicationContext(), SplashActivity.class);			
            getApplicationContext().getPackageManager().setComponentEnabledSetting(componentToEnable, 
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP); 
        }    
        else
        {
            ComponentName componentToEnable = new ComponentName(getApplicationContext(), SplashActivity.class);			
            getApplicationContext().getPackageManager().setComponentEnabledSetting(componentToEnable, 
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); 
        }
        
        // A failed copy is only logged, and table creation still goes ahead.
        try 
        {   
            CopyEmptyDatabase();
        } 
        catch (IOException e) 
        {   
            e.printStackTrace(); 
        }      
        
        // Tables must exist before the settings query on the next line reads them.
        PrivateDB.GetDB(getApplicationContext()).CreateTables();
        PrivateDB.GetDB(getApplicationContext()).getUserSetting("AllUser", m_siSettings);
              
        ContactAPI.getAPI().setContext(getApplicationContext());
        
        Bundle b = this.getIntent().getExtras();
        if (b != null)
        {      
            String strUserName = b.getString("userName");
            String strEncPwd = b.getString("password");
            
            try
            {
                // If decryption or loading throws, the empty catch drops into the normal splash
                // flow below.
                String strDecPwd = SettingInfo.getDecryptedPwd(strEncPwd);
                
                SettingInfo.getInstance().UserName = strUserName;
                SettingInfo.getInstance().Password = strDecPwd;
                PrivateDB.GetDB(getBaseContext()).getUserSetting(strUserName, SettingInfo.getInstance());
                
                //load encrypted rule
                PrivateDB.GetDB(getBaseContext()).getEncContactRule(strUserName, SettingInfo.getInstance().ContactRule);
            
                Intent it = new Intent();
                Bundle b1 = new Bundle();
                b1.putBoolean("skipLogin", true);
                b1.putBoolean("skipLicense", false);
                it.putExtras(b1);
                
                it.setClass(getBaseContext(), LoginActivity.class);
                startActivity(it);
                // Returning right after finish keeps the flipper setup below from running for an
                // activity that is closing.
                this.finish();   
                return;
            }    
            catch(Exception e) { }  
        }
        
        final ViewFlipper vf = (ViewFlipper) findViewById(R.id.viewFipper01);
        // A plain tap moves to the next introduction page.
        vf.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                vf.showNext();
            }
        });
        vf.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean bRet = false;
                
                // The two tap zones exist only on the last page, linearlayout6.
                if (vf.getCurrentView().getId() == R.id.linearlayout6)
                {
                    ImageView iv = (ImageView)findViewById(R.id.desc6);
                    
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // r and h are the sums of the image's opposite edges. With left 0, right
                        // 480, top 0 and bottom 800, the continue zone is x > 340.8 and y > 744.
                        // The agreement zone is x < 288 at the same height.
                        int r = iv.getRight() + iv.getLeft();
                        int h = iv.getTop() + iv.getBottom();
                        
                        if (event.getX() > r * 0.71 && event.getY() > h * 0.93)
                        {
                            synchronized(this)
                            {
                                m_bShowOnce = false;
                                PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "ShowIntroductionOnce", m_bShowOnce ? "1" : "0");
                            
                                if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
                                {
                                    Intent it = new Intent();
                                    it.setClass(getBaseContext(), SecondPanelActivity.class);
                    
                                    startActivity(it);
                                    finish();
                                    // Returning true uses up the touch, so the click listener does
                                    // not also flip the page. Other touches return false and reach
                                    // onClick.
                                    bRet = true;
                                }
                                else
                                {
                                    Intent it = new Intent();
                                    it.setClass(getBaseContext(), LoginActivity.class);
                                                    
                                    startActivity(it);
                                    finish(); 
                                    bRet = true;
                                }
                            }
                        }
                        else if (event.getX() < r * 0.6 && event.getY() > h * 0.93)
                        {
                            try 
                            {
                                // The agreement string is opened as a URI. Any failure, such as no
                                // app to view it, is ignored.
                                Uri uri = Uri.parse(getString(R.string.strAgreement));
                                
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(it);
                            } 
                            catch (Exception e) {}
                        }
                    }
                }   
                
                return bRet;
            }
        });
        
        vf.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left));
        vf.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_out_right));
        
        // When the flag is already off, the splash forwards and closes at once without showing the
        // flipper.
        if (m_siSettings.ShowIntroductionOnce == false)
        {
            if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
            {
                Intent it = new Intent();
                it.setClass(getBaseContext(), SecondPanelActivity.class);
                startActivity(it);
                
                finish();
            }
            else
            {
                Intent it = new Intent();
                it.setClass(getBaseContext(), LoginActivity.class);
                startActivity(it);
                
                finish();      
            }            
        }
        else
        {
            // Clearing the flag now means the introduction is shown on this launch only.
            m_bShowOnce = false;
            PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "ShowIntroductionOnce", m_bShowOnce ? "1" : "0");
        }
    }
    
    /**
     * Copies the bundled empty database into a hidden folder on external storage. mkdir creates
     * only that one folder level, so the storage root must already exist. An existing file is
     * never overwritten, so stored data survives later launches.
     */
    void CopyEmptyDatabase() throws IOException 
    {
        final String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.zj";
        final String DATABASE_FILENAME = "ace_enc.db";
        
        // check if the database exists
        String databaseFilename = DATABASE_PATH + "/" + DATABASE_FILENAME;
        File dir = new File(DATABASE_PATH);
        if (!dir.exists()) 
        { 
            dir.mkdir(); 
        }
        
        if (!(new File(databaseFilename)).exists()) 
        {
            // open the empty db as the input stream
            InputStream is = getAssets().open(DATABASE_FILENAME);
            
            // open the output stream
            FileOutputStream fos = new FileOutputStream(databaseFilename);
            
            byte[] buffer = new byte[8192];
            int count = 0;
            
            // copy the asset into the output file
            while ((count = is.read(buffer)) > 0) 
            {
                fos.write(buffer, 0, count);
            }
            
            // close the streams
            fos.close();
            is.close();
        }
    }
    
    /**
     * Looks through up to 255 running services for the named class. It reports true only when that
     * service runs in this same process. The loop stops at the first match whatever its pid.
     */
    public boolean isAppMonitorRunning() 
    {
        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> vals = (ArrayList<ActivityManager.RunningServiceInfo>) am.getRunningServices(255);
        boolean bRet = false;
        
        for (int i = 0; i < vals.size(); i++) 
        {
            ActivityManager.RunningServiceInfo app = vals.get(i);
            
            String strService = app.service.getClassName().toString();
            if (strService.equals("dorrevel.com.locker.AppMonitorService")) 
            {
                if (app.pid == android.os.Process.myPid()) {
                    bRet = true;
                }
                break;
            }
        }
        
        return bRet;
    }
}

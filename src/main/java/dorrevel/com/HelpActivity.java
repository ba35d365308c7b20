/*
 * Builds a help and "more" screen with a six-command grid, a share button and a five-button bottom
 * tab bar that jumps to other screens. Settings, the lock tab and the Jimao tab first check
 * whether PrivateDB's user table is empty; if it is, they offer to open NewUserActivity instead.
 * The update command runs CheckVersionTask on a worker thread, which compares the server version
 * with m_strLocalVersion and posts a result code to m_handler. On the main thread, m_handler shows
 * the update dialog, and confirming it starts downLoadApk on another thread. That thread checks
 * the package's signature and then calls installApk. m_handler and m_updateInfo are shared between
 * these threads, and onCreate must create the handler before any worker can post to it.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class HelpActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Grid labels, kept parallel with images: index i of both arrays describes grid cell i, and
	 * onItemClick switches on the same index.
	 */
	private String[] titles;
	private int[] images;
	private GridView gridView;
	private ImageButton m_btnEncCmd;
	private ImageButton m_btnDecCmd;
	private ImageButton m_btnLockCmd;
	private ImageButton m_btnJimaoCmd;
	private ImageButton m_btnMoreCmd;
	/**
	 * Counts back presses so that onBackPressed can ask for a second press before leaving.
	 */
	private int m_nPressedCount = 0;
	
	
	/**
	 * Sets up the custom title, share button, grid, tab bar, local version and result handler;
	 * every click handler below depends on the fields assigned here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
	    // Android requires custom window features to be requested before setContentView, and
	    // setFeatureInt after it, so these three calls must stay in this order.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.help_panel);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		
		ImageButton btnShare = (ImageButton) this.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent sendIntent1 = null;

				// Opens the messaging app with the share text as the message body and an empty
				// recipient for the user to fill in.
				sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
		
	    // The order here fixes grid positions 0 to 5 (settings, explorer, manual, registration,
	    // version, update), and it must match both images and the case labels in onItemClick.
	    titles = new String[] {  this.getString(R.string.SettingCmd), //设置
	    						this.getString(R.string.ExplorerCmd), //文件浏览器
	    						this.getString(R.string.ManualCmd), //使用手册
	    						this.getString(R.string.RegStr),  //注册说明
	    						this.getString(R.string.VersionStr),    //版本	    						
	    						this.getString(R.string.UpdateStr)    //立即升级
	    						};
		images = new int[]{ R.drawable.main_setting,
							R.drawable.help_fileexp,
							R.drawable.help_man,
							R.drawable.help_reg,							
							R.drawable.help_ver,
							R.drawable.help_update
							};
	    
	    gridView = (GridView) findViewById(R.id.cmdView);
	    MenuPicAdapter adapter = new MenuPicAdapter(titles, images, this);
	    gridView.setAdapter(adapter);
	    gridView.setOnItemClickListener(this);	    
	    
	    m_btnEncCmd =   (ImageButton) findViewById(R.id.btnEncCmd);
		m_btnDecCmd =   (ImageButton) findViewById(R.id.btnDecCmd);
		m_btnLockCmd =   (ImageButton) findViewById(R.id.btnAppLock);
		m_btnJimaoCmd =   (ImageButton) findViewById(R.id.btnFileMgr);
		m_btnMoreCmd =   (ImageButton) findViewById(R.id.btnExit);
		
		// This screen is the last tab, so that button is shown selected and the other four are
		// cleared.
		switchTo(m_btnMoreCmd);
		
		// The first two tabs open the same SecondPanelActivity, told apart by parentSel 0 or 1,
		// and finish this activity so it does not stay underneath.
		m_btnEncCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Bundle b = new Bundle();
				b.putInt("parentSel",0);
				Intent it = new Intent();
				it.putExtras(b);
				it.setClass(getBaseContext(), SecondPanelActivity.class);
				startActivity(it); 
				HelpActivity.this.finish();
            }
		});
		m_btnDecCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Bundle b = new Bundle();
				b.putInt("parentSel",1);
				Intent it = new Intent();
				it.putExtras(b);
				it.setClass(getBaseContext(), SecondPanelActivity.class);
				startActivity(it); 
				HelpActivity.this.finish();
            }
		});
		// With no stored user, the user gets a yes/no prompt: yes opens NewUserActivity with
		// StartFrom 2 and keeps this screen alive, while no just closes the dialog. With a user,
		// PackageActivity opens and this screen finishes.
		m_btnLockCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
            	{
            		AlertDialog.Builder b = new AlertDialog.Builder(HelpActivity.this);
	           		 b.setTitle(HelpActivity.this.getString(R.string.strTip));
	           		 b.setMessage(HelpActivity.this.getString(R.string.strNoUserChoice));
	           		 b.setPositiveButton(HelpActivity.this.getString(R.string.strYes), new DialogInterface.OnClickListener() {
		           	      @Override
		           	      public void onClick(DialogInterface dialog, int which) {
		           	    		Intent it = new Intent();
		           	    		Bundle b = new Bundle();
		           	    		b.putInt("StartFrom",2);
		           	    		it.putExtras(b);
		           	    	 	it.setClass(HelpActivity.this.getBaseContext(), NewUserActivity.class);
		           	    	 	HelpActivity.this.startActivity(it);
		           	      }
		           	 	});	           		 
	           		 b.setNegativeButton(HelpActivity.this.getString(R.string.strNo), new DialogInterface.OnClickListener() {
		           	      @Override
		           	      public void onClick(DialogInterface dialog, int which) {
		           	    	  
		           	      }
		           	 	}); 		
	           		 	b.create().show();
            	}
            	else
	           	{
	               	 	Intent it = new Intent();
	           	 	it.setClass(getBaseContext(), PackageActivity.class);
	           	 	HelpActivity.this.startActivity(it);
	           	 	HelpActivity.this.finish();
            	}
            }
		});
		// Same gate as the lock tab, with its own prompt text, leading to JimaoThreadActivity when
		// a user exists.
		m_btnJimaoCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
            	{
            		AlertDialog.Builder b = new AlertDialog.Builder(HelpActivity.this);
	           		 b.setTitle(HelpActivity.this.getString(R.string.strTip));
	           		 b.setMessage(HelpActivity.this.getString(R.string.strNoUserChoiceJimao));
	           		 b.setPositiveButton(HelpActivity.this.getString(R.string.strYes), new DialogInterface.OnClickListener() {
		           	      @Override
		           	      public void onClick(DialogInterface dialog, int which) {
		           	    		Intent it = new Intent();
		           	    		Bundle b = new Bundle();
		           	    		b.putInt("StartFrom",2);
		           	    		it.putExtras(b);
		           	    	 	it.setClass(HelpActivity.this.getBaseContext(), NewUserActivity.class);
		           	    	 	HelpActivity.this.startActivity(it);
		           	      }
		           	 	});	           		 
	           		 b.setNegativeButton(HelpActivity.this.getString(R.string.strNo), new DialogInterface.OnClickListener() {
		           	      @Override
		           	      public void onClick(DialogInterface dialog, int which) {
		           	    	  
		           	      }
		           	 	}); 		
	           		 	b.create().show();
            	}
            	else
	           	{
	               	 	Intent it = new Intent();
	           	 	it.setClass(getBaseContext(), JimaoThreadActivity.class);
	           	 	HelpActivity.this.startActivity(it);
	           	 	HelpActivity.this.finish();
            	}
            }
		});
		// The tab for this screen is already current, so a tap on it does nothing.
		m_btnMoreCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
		});

		// The local version is read once here. If the lookup throws, m_strLocalVersion keeps its
		// "" initializer, so any non-empty server version will then count as different and offer
		// an update.
		try {
			m_strLocalVersion = this.getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Created on the main thread, so handleMessage runs there even though the CheckVersionTask
		// and download threads send the messages; UI work for those results therefore happens only
		// in this switch.
		m_handler = new Handler() {
            public void handleMessage(Message msg) { 
                super.handleMessage(msg); 
                switch (msg.what) { 
                case UPDATA_CLIENT: 
                    //对话框通知用户升级程序 
                	if (!isFinishing()) showUpdataDialog();
                    break; 
                case GET_UNDATAINFO_ERROR: 
                	LoginMain();
                    break; 
                case DOWN_ERROR: 
                	LoginMain();
                	Toast.makeText(getBaseContext(), getString(R.string.strDownFailed), Toast.LENGTH_LONG).show();
                    break; 
                case SAME_VERSION_ERROR: 
                	Toast.makeText(getBaseContext(),
        					HelpActivity.this.getString(R.string.strSameVerion),
        					Toast.LENGTH_LONG).show();
                    break;
                }
            }
            
        };
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position is the grid index laid out in onCreate; indexes outside 0 to 5 match no case
		// and are ignored.
		switch(position) {
		case 0:
			{
				if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
				{
					AlertDialog.Builder b = new AlertDialog.Builder(this);
		       		 b.setTitle(this.getString(R.string.strTip));
		       		 b.setMessage(this.getString(R.string.strNoUserChoiceSetting));
		       		 b.setPositiveButton(this.getString(R.string.strYes), new DialogInterface.OnClickListener() {
		          	      @Override
		          	      public void onClick(DialogInterface dialog, int which) {
		          	    		Intent it = new Intent();
		          	    		Bundle b = new Bundle();
		          	    		b.putInt("StartFrom",2);
		          	    		it.putExtras(b);
		          	    	 	it.setClass(HelpActivity.this.getBaseContext(), NewUserActivity.class);
		          	    	 	HelpActivity.this.startActivity(it);
		          	      }
		          	 	});	           		 
		       		 b.setNegativeButton(this.getString(R.string.strNo), new DialogInterface.OnClickListener() {
		          	      @Override
		          	      public void onClick(DialogInterface dialog, int which) {
		          	    	  
		          	      }
		          	 	}); 		
		       		 	b.create().show();
				}
				else
				{
					Intent it = new Intent();
					it.setClass(getBaseContext(), ConfigActivity.class);
					startActivity(it);
				}
						
				break;	
			}
		case 1:
			{
				Intent it = new Intent();
				it.setClass(getBaseContext(), FileExpActivity.class);
				startActivity(it);
				break;	
			}
		case 2:
			{
				Intent it = new Intent();
				it.setClass(getBaseContext(), HelpManActivity.class);
				startActivity(it);
				break;	
			}
		case 3:
			{
				Intent it = new Intent();
				it.setClass(getBaseContext(), LicenseActivity.class );
				Bundle b = new Bundle();
				SettingItem si = new SettingItem();
				PrivateDB db = PrivateDB.GetDB(getBaseContext());
				// Fills si from the "AllUser" settings row, which supplies the license fields
				// passed on below.
				db.getUserSetting("AllUser", si);
				
				b.putBoolean("from_click", true);
				
				b.putBoolean("Expired", false);
				// Trying is true exactly when si.LicenseNOExist is false, and Expired is always
				// false when the screen is opened from here.
				b.putBoolean("Trying",si.LicenseNOExist ? false : true);
				b.putString("CurrentSerialNO", si.LicenseNO);
				
				
				
				it.putExtras(b);
				startActivity(it);
				break;	
			}
		case 4:
			{
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.strVersionInfo));
				builder.setIcon(this.getApplication().getApplicationInfo().icon);
				
				PackageManager pm=this.getPackageManager();
				PackageInfo info=pm.getPackageArchiveInfo(this.getApplication().getPackageCodePath(),0);
				String s = getString(R.string.strVersion);
				s += info.versionName;
				s += " ";
				s += info.versionCode;
				s += "\r\n";
				s += getString(R.string.strCopyright);
				builder.setMessage(s);
	        
	        
				builder.setPositiveButton(getString(R.string.strOK),  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						}
					});
	        
				builder.create().show();
				break;	
			}
		case 5:
		{
			// Checks connectivity before starting the thread, so an offline device gets a toast
			// instead of a failed request.
			if (isNetworkAvailable(this) == false) {
				Toast.makeText(getBaseContext(),
  					getString(R.string.strNetworkAvailTip),
   					Toast.LENGTH_LONG).show(); 
			}
			else
			{
				 // The request runs off the main thread because Android does not allow network
				 // access on the UI thread.
				 Thread t = new Thread(new CheckVersionTask());  
	             t.start();
			}
			break;
		}
		}	
	}
	/**
	 * Returns true as soon as any network reported by ConnectivityManager is CONNECTED; a missing
	 * service, a null array or no connected entry all give false.
	 */
	public static boolean isNetworkAvailable(Activity mActivity) {
	    Context context = mActivity.getApplicationContext();
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity == null) {
	        return false;
	    } else {
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null) {
	            for (int i = 0; i < info.length; i++) {
	                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
	
	private String m_strLocalVersion = ""; 
	/*** 
     * 从服务器获取xml解析并进行比对版本号 
     */  
	
	public class CheckVersionTask implements Runnable {  
		  
        /**
         * Fetches and parses the server's update info, stores it in m_updateInfo for
         * showUpdataDialog, and reports one of three codes to m_handler. Any exception, including
         * a timeout, a parse failure or a null version, is reported as GET_UNDATAINFO_ERROR.
         */
        public void run() {  
            try {  
                //从资源文件获取服务器 地址  
                String path = HelpActivity.this.getResources().getString(R.string.strServerUrl);  
                //包装成url的对象  
                URL url = new URL(path);  
                HttpURLConnection conn =(HttpURLConnection) url.openConnection();  
                // The 5000 ms limit covers only establishing the connection, not reading the
                // response.
                conn.setConnectTimeout(5000);  
                InputStream is =conn.getInputStream();  
                m_updateInfo = UpdateInfo.getUpdateInfo(is);
                // Versions are compared as exact strings, not numerically, so "1.0" and "1.0.0"
                // count as different and lead to an update prompt.
                if(m_updateInfo.getVersion().equals(m_strLocalVersion)){  
                    Message msg = new Message(); 
                    msg.what = SAME_VERSION_ERROR; 
                    m_handler.sendMessage(msg); 
                }else{  
                	// 版本号不同，需要升级 
                    Message msg = new Message(); 
                    msg.what = UPDATA_CLIENT; 
                    m_handler.sendMessage(msg);
                }  
            } catch (Exception e) {  
            	Message msg = new Message();   
                msg.what = GET_UNDATAINFO_ERROR;   
                m_handler.sendMessage(msg);                
                e.printStackTrace();  
            }  
        }  
    }
	  
    /*** 
     * 获取当前程序的版本号 
     */  
    private String getVersionName() throws Exception{  
          
        //获取packagemanager的实例  
        PackageManager packageManager = getPackageManager();  
        //getPackageName()是当前程序的包名  
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);  
        // Reads the installed version name; onCreate stores it in m_strLocalVersion.
        return packInfo.versionName; 
    }  
    
    /*
     * 是否升级
     */
    protected void showUpdataDialog() {
	    // Shows the description from m_updateInfo, which CheckVersionTask set before posting
	    // UPDATA_CLIENT; confirming starts the download and cancelling calls LoginMain.
	    AlertDialog.Builder builer = new AlertDialog.Builder(this) ; 
	    builer.setTitle("版本升级"); 
	    builer.setMessage(m_updateInfo.getDescription()); 
	     //当点确定按钮时从服务器上下载 新的apk 然后安装 
	        builer.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) { 
	                downLoadApk(); 
	            }                 
	        }); 
	        //当点取消按钮时进行登录 
	        builer.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) { 
	                LoginMain(); 
	            }             
	        }) ;
	        AlertDialog dialog = builer.create(); 
	        dialog.show(); 
    }
    
    /*
     * 下载APK
     */
    protected void downLoadApk() {
        final ProgressDialog pd;    //进度条对话框 
        // The progress dialog is created and shown on the main thread, then passed to
        // UpdateInfo.getFileFromServer together with the download URL.
        pd = new  ProgressDialog(this); 
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
        pd.setMessage("正在下载更新");
        pd.show();
        new Thread() { 
            @Override 
            public void run() { 
                try { 
                    File file = UpdateInfo.getFileFromServer(m_updateInfo.getUrl(), pd); 
                    // An archive whose package name or signatures differ from the installed app is
                    // deleted, and the thrown exception goes to the catch below, which reports
                    // DOWN_ERROR.
                    if (!isSignedLikeInstalled(file)) {
                        file.delete();
                        throw new Exception("Downloaded package is not signed like the installed one");
                    }
                    // Waits three seconds before launching the installer.
                    sleep(3000); 
                    installApk(file); 
                    pd.dismiss(); //结束掉进度条对话框             
                } catch (Exception e) { 
                	pd.dismiss();
                	Message msg = new Message();   
                    msg.what = DOWN_ERROR;   
                    m_handler.sendMessage(msg);
                    e.printStackTrace();
                } 
            }}.start(); 
    }

    /**
     * Result codes that the worker threads send to m_handler; they only need to be distinct from
     * one another within its switch.
     */
    public static final int UPDATA_CLIENT = 100; 
    public static final int GET_UNDATAINFO_ERROR = 105; 
    public static final int DOWN_ERROR = 106; 
    public static final int SAME_VERSION_ERROR = 107; 
    private Handler m_handler; 
    private UpdateInfo m_updateInfo;
    /**
     * Returns false if the archive cannot be parsed, has no signatures, names a different package,
     * or the installed package cannot be found. Otherwise it compares the two signature arrays
     * with Arrays.equals, which requires the same count and order as well as equal signatures.
     */
    private boolean isSignedLikeInstalled(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Hands the downloaded file to the system installer using a file Uri and the Android
     * package-archive MIME type.
     */
    protected void installApk(File file) { 
        Intent intent = new Intent(); 
        //执行动作 
        intent.setAction(Intent.ACTION_VIEW); 
        //执行的数据类型 
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
        startActivity(intent); 
    }
	private void LoginMain() {
	}
	/**
	 * Compares view ids with the five tab buttons in order and marks only the first match as
	 * selected, clearing the others; an id that matches none leaves all five unchanged.
	 */
	void switchTo(ImageButton v) {
		if (v.getId() == m_btnEncCmd.getId()) {
			m_btnEncCmd.setSelected(true);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if (v.getId() == m_btnDecCmd.getId()) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(true);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if (v.getId() == m_btnLockCmd.getId()) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(true);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		}
		else if (v.getId() == m_btnJimaoCmd.getId()) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(true);
			m_btnMoreCmd.setSelected(false);
		}
		else if (v.getId() == m_btnMoreCmd.getId()) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(true);
		}
	}
	
	/**
	 * The first press only shows a hint and is consumed, and the second press runs the default
	 * back action. Nothing here resets the count, so the second press exits however long after the
	 * first it comes.
	 */
	public void onBackPressed() {    
	    m_nPressedCount ++;
	    if (m_nPressedCount==1)
	    {
	    	Toast.makeText(getBaseContext(), getString(R.string.strPressMore), Toast.LENGTH_SHORT).show();
	    	return;
	    }
	    if (m_nPressedCount==2)
	    	super.onBackPressed();
	}
	
}

/*
 * Main menu with a four-item grid, a share button and an exit button. onCreate starts two
 * background threads. CheckVersionTask fetches update info from the strServerUrl resource and
 * compares its version with the installed versionName. On a mismatch it posts UPDATA_CLIENT to
 * m_handler, which shows an upgrade dialog on the UI thread. Confirming downloads the package,
 * requires the same package name and signer set as the installed app, then opens the installer.
 * SendRunlog separately sends license state, SDK and version to a fixed host and records the reply
 * status. Failures post GET_UNDATAINFO_ERROR or DOWN_ERROR, whose handler calls LoginMain, an
 * empty method.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

// 主界面
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
	private GridView gridView;
	/**
	 * images and titles are parallel arrays; the grid position indexes both and drives
	 * onItemClick.
	 */
	private int[] images;
	private String[] titles;
	private UpdateInfo m_updateInfo;
	private Handler m_handler;
	/**
	 * Stays "" if getVersionName throws, so any non-empty server version then counts as different
	 * and triggers the upgrade prompt.
	 */
	private String m_strLocalVersion = "";
	/**
	 * Message codes posted by worker threads and dispatched in m_handler.
	 */
	public static final int UPDATA_CLIENT = 100;
	public static final int GET_UNDATAINFO_ERROR = 105;
	public static final int DOWN_ERROR = 106;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		// 分享
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address",""); // 电话号码
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
        
        // 菜单
        titles = new String[] {getString(R.string.EncryptCmd),
        			        	getString(R.string.PrivateDataCmd),
        			        	getString(R.string.SettingCmd),
        			        	getString(R.string.HelpCmd)};
        images = new int[] {R.drawable.main_encrypt,
        					R.drawable.main_private,
        					R.drawable.main_setting,
        					R.drawable.main_help};
        
        gridView = (GridView) findViewById(R.id.cmdView);      
        MenuPicAdapter adapter = new MenuPicAdapter(titles, images, this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        
        ImageButton btnExit = (ImageButton) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 点击退出
				MainActivity.this.finish();			
			}
		}); 

    	try {
    		m_strLocalVersion = this.getVersionName();
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
        // Created in onCreate, so handleMessage runs on the UI thread where the dialog must be
        // shown. It must exist before the threads below start, because they send to it.
        m_handler = new Handler(){
			public void handleMessage(Message msg) {
				// 在消息页进行控件更新
				super.handleMessage(msg);
				switch (msg.what) {
				case UPDATA_CLIENT:
					showUpdataDialog();
					break;
				case GET_UNDATAINFO_ERROR:
					// 版本更新失败
					LoginMain();
					break;
				case DOWN_ERROR:
					// 下载apk失败
					LoginMain();
					break;
				}
			}
        };
        
        new Thread(new CheckVersionTask()).start();
        
        new Thread(new SendRunlog()).start();
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	// Positions 0 and 1 both open SecondPanelActivity with parentSel equal to the position; 2
    	// opens ConfigActivity, 3 opens HelpActivity, and any other position is ignored.
    	switch(position)
    	{
    	case 0:	// 编码
    	case 1: // 私密数据
    	{
    		// 二级界面
    		Intent it = new Intent();
    		it.setClass(view.getContext(), SecondPanelActivity.class);
    		Bundle bundle = new Bundle(); 
    		bundle.putInt("parentSel", position);
    		it.putExtras(bundle);
    		startActivity(it);			
    		break;
    	}
    	case 2: // 系统配置
    	{
    		Intent it = new Intent();
    		it.setClass(view.getContext(), ConfigActivity.class);
    		startActivity(it);
    		break;
    	}
    	case 3: // 帮助
    	{
    		Intent it = new Intent();
    		it.setClass(view.getContext(), HelpActivity.class);
    		startActivity(it);
    		break;
    	}    	
    	}
	}
    
	@Override
	protected void onResume() {
		super.onResume();
				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public class CheckVersionTask implements Runnable{
		public void run() {
			try  {
			String path = getResources().getString(R.string.strServerUrl);
			// 创建一个URL对象
			URL url = new URL(path);
			// 创建一个HTTP连接
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 设置连接超时
			conn.setConnectTimeout(5000);
			// 获取返回的数据
			InputStream is = conn.getInputStream();
			
			/* 获取最新版本的信息 */
			m_updateInfo = UpdateInfo.getUpdateInfo(is);
			// 版本号相同
			if(m_updateInfo.getVersion().equals(m_strLocalVersion)) {
				// 不需要下载
				LoginMain();
			}
			else // 提示更新
			{
				Message msg = new Message();
				msg.what = UPDATA_CLIENT;
				m_handler.sendMessage(msg);
			}
			
			} catch (Exception e) {
				// 下载失败
				Message msg = new Message();
				msg.what = GET_UNDATAINFO_ERROR;
				m_handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
    }
    
	private void LoginMain() {
		// 登录主界面
			
	}
    private String getVersionName() throws Exception {
		// 获取packageManager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		
		// The versionName of this app's installed package, as declared in its manifest.
		return packInfo.versionName;
    }    

    /**
     * Runs on the UI thread via m_handler; m_updateInfo was set by CheckVersionTask before it
     * posted UPDATA_CLIENT.
     */
    protected void showUpdataDialog() {
    	AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本升级");//版本升级
		builer.setMessage(m_updateInfo.getDescription());
		// 更新
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		// 取消
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LoginMain();
			}
		});
		
		AlertDialog dialog = builer.create();
		dialog.show();
    }
    protected void downLoadApk() {
    	// 进度条
    	final ProgressDialog pd = new ProgressDialog(this);
    	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	pd.setMessage("正在下载更新");
    	pd.show();
    	// The download runs off the UI thread; the progress dialog is passed to getFileFromServer.
    	new Thread(){
    		public void run() {
    			try {
    			File file = UpdateInfo.getFileFromServer(m_updateInfo.getUrl(), pd);    			
    			// A package that fails the signer check is deleted, and the thrown IOException
    			// routes to the catch block, which posts DOWN_ERROR.
    			if (!isSignedAsInstalled(file)) {
    				file.delete();
    				throw new IOException("package signature mismatch");
    			}
        		// Waits 3 s, opens the installer, then dismisses the progress dialog.
        		sleep(3000);
        		installApk(file);
        		pd.dismiss();
    			}catch(Exception e)
    			{
    				// 下载失败
    				Message msg = new Message();
    				msg.what = DOWN_ERROR;
    				m_handler.sendMessage(msg);
    				e.printStackTrace();
    			}
    		}
    	}.start();
	} 
    
    /**
     * Returns false if the archive cannot be read, has no signatures, or names a different
     * package. Otherwise it compares both signer lists as sets, ignoring order. Installed {A}
     * against archive {A, B} returns false.
     */
    private boolean isSignedAsInstalled(File file) {
    	PackageManager pm = getPackageManager();
    	PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
    	if (archive == null || archive.signatures == null || archive.signatures.length == 0
    			|| !getPackageName().equals(archive.packageName)) {
    		return false;
    	}
    	try {
    		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    		if (installed.signatures == null) {
    			return false;
    		}
    		return new HashSet<Signature>(Arrays.asList(installed.signatures))
    				.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }
    
    /**
     * Hands the file URI to the system package installer through the package-archive MIME type.
     */
    protected void installApk(File file) {
    	Intent intent = new Intent();
    	// 执行动作
    	intent.setAction(Intent.ACTION_VIEW);
    	// 执行的数据类型
    	intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    	startActivity(intent);
	}  
    
    /**
     * errStatus ends as the reply header's status when the reply command is 5, -1 for any other
     * command, and 0xffff (65535) when nothing is read or an IOException occurs.
     */
    public class SendRunlog implements Runnable {
    	int errStatus;
    	
    	public void run() {
    		try {
      			Socket socket = new Socket();
      			InetAddress inetHost = InetAddress.getByName("runlog.example");
      			InetSocketAddress addr = new InetSocketAddress(inetHost.getHostAddress(), 7676);
    			socket.connect(addr, 5000);
    			if(socket.isConnected())
    			{
    				// Payload order: an int license flag (1 or 0), the license number or "U" when
    				// it is empty, the SDK string, then the versionName.
    				PacketWrapper p = new PacketWrapper(0, 0, 5, 0, 0);
    				
    				// 终端信息
    				p.pushInt(SettingInfo.getInstance().LicenseNOExist ? 1 : 0);
    				if(SettingInfo.getInstance().LicenseNO.length() == 0)
    					p.pushString("U"); // UserID
    				else
    					p.pushString(SettingInfo.getInstance().LicenseNO);
    				
    		        p.pushString(Build.VERSION.SDK);  // SDK
    		              
    		        // 获取packageManager的实例
    		        PackageManager pkgMgr = getPackageManager();
    		        // The version is read from the app's own package file at its code path.
    		        PackageInfo info = pkgMgr.getPackageArchiveInfo(getApplication().getPackageCodePath(), 0);
    		        p.pushString(info.versionName); // 版本
    		        
    				// 发送
    				socket.getOutputStream().write(p.getBytes(), 0, p.GetLength());
    				
    				byte[] readBuf = new byte[4096];
    				socket.setSoTimeout(5000);
    				// A single read of up to 4096 bytes with a 5000 ms timeout. A timeout throws
    				// SocketTimeoutException, an IOException, so it ends with errStatus 0xffff.
    				int nReadLen = socket.getInputStream().read(readBuf, 0, 4096);
    				
    				if(nReadLen > 0)
    				{
    					PacketWrapper r = new PacketWrapper(readBuf, nReadLen);
    		      		PacketHeader h = new PacketHeader();
    		      		
    		      		r.popHeader(h);
    		      		switch(h.cmd)
    		      		{
    		      		case 5:
    		      			errStatus = h.status;
    		      			break;
    		      			
    		      		default:
    		      			errStatus = -1;
    		      			break;	        			              			
    		      		}
    				}
    				else
    				{
    					errStatus = 0xffff;
    				}
    				
    				// Closes the socket after the reply has been handled.
    				socket.close();
    			}
    		} catch (IOException e1) {
    			e1.printStackTrace();
    			errStatus = 0xffff;
    		}      		
    	}
    }    
}

/*
 * Serves as the second-level menu for the app's encrypt and private-data modes, using the
 * "parentSel" extra to pick which mode the grid of six categories opens into. Tapping a category
 * starts the matching activity: the encrypt set in mode 0, the "De…" set in mode 1. Each time the
 * activity comes to the front, a SecondPanelTask refreshes the grid adapter. It also runs a
 * version check on a worker thread, whose result reaches the UI through m_handler and may lead to
 * an update dialog, a download, a signature check and an install request. Each launch also sends
 * one run-log packet over a socket.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class SecondPanelActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * The mode read from the launching intent: 0 is encrypt and 1 is private data. Any other value
	 * gets no subtitle and no grid dispatch.
	 */
	private int m_parentSel = 0;
	private String[] m_titles;
	private int[] m_images;
	private ArrayList<String> m_arMusics = new ArrayList<String>();
	private ArrayList<String> m_arPictures = new ArrayList<String>();
	private ArrayList<String> m_arMovies = new ArrayList<String>();
	/**
	 * Holds the version-check thread until its handler message clears it, so onStop only
	 * interrupts a check still in flight.
	 */
	private Thread m_checkThread;
	
	/**
	 * Ordinal order matters: a grid position is used as an index into values(), so position 0 is
	 * cata_contact and position 5 is cata_files.
	 */
	enum SecCatalog { cata_contact, cata_sms, cata_music, cata_photo, cata_video, 
   		cata_files, cata_separator, cata_return };

	/**
	 * Values of Message.what sent from the worker threads to m_handler.
	 */
	public static final int UPDATA_CLIENT = 100;
	public static final int GET_UNDATAINFO_ERROR = 105;
	public static final int DOWN_ERROR = 106;
  	private Handler m_handler;
	private UpdateInfo m_updateInfo;
	private int m_nLocalVersion = 0;
	/**
	 * Counts back presses for the two-press exit; the encrypt and private-data buttons reset it to
	 * 0.
	 */
	private int m_nPressedCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		// Without extras the mode stays 0, so the panel opens in encrypt mode.
		if(bundle != null) { m_parentSel = bundle.getInt("parentSel"); }
		
		// The custom-title feature must be requested before setContentView, and its layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.second);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	// Opens the system messaging composer with the share text prefilled and no
		    	// recipient.
		    	Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
		    	sendIntent1.putExtra("sms_body", getString(R.string.strShare)); 
		    	sendIntent1.putExtra("address", ""); 
		    	sendIntent1.setType("vnd.android-dir/mms-sms");
		    	startActivity(sendIntent1);
			}
		});
		final TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		if(m_parentSel == 0) {
			txtSubTitle.setText(" - " + getString(R.string.EncryptCmd));
		} else if(m_parentSel == 1) {
			txtSubTitle.setText(" - " + getString(R.string.PrivateDataCmd));
		}
		// m_titles and m_images are parallel: entry i of each forms grid cell i, in SecCatalog
		// order.
		m_titles = new String[] {
			getString(R.string.PhoneBookCmd), getString(R.string.SMSCmd),
			getString(R.string.MusicCmd), getString(R.string.PhotoCmd),
			getString(R.string.VideoCmd), getString(R.string.AllFilesCmd) };
		m_images = new int[] {
			R.drawable.sec_contact, R.drawable.sec_sms,
			R.drawable.sec_music, R.drawable.sec_pic,
			R.drawable.sec_video, R.drawable.sec_allfile };

		m_gridView = (GridView) findViewById(R.id.cmdView);
		m_adapter = new MenuPicAdapter(m_titles, m_images, this);
		m_gridView.setAdapter(m_adapter);
		m_gridView.setOnItemClickListener(this);

		m_btnEncCmd = (ImageButton) findViewById(R.id.btnEncCmd);
		m_btnDecCmd = (ImageButton) findViewById(R.id.btnDecCmd);
		m_btnLockCmd = (ImageButton) findViewById(R.id.btnAppLock);
		m_btnJimaoCmd = (ImageButton) findViewById(R.id.btnFileMgr);
		m_btnMoreCmd = (ImageButton) findViewById(R.id.btnExit);
		// Mode 0 highlights the encrypt button; any other mode highlights the private-data button.
		if(m_parentSel == 0) { switchTo(m_btnEncCmd); } else { switchTo(m_btnDecCmd); }

		m_btnEncCmd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTo(m_btnEncCmd);
				m_nPressedCount = 0;
				m_parentSel = 0;
         		// With six titles this passes 5 and -1 to the adapter before the task reloads it.
         		m_adapter.setDataCount(m_titles.length - 1, -1);
				txtSubTitle.setText(" - " + getString(R.string.EncryptCmd));
				// A running task is cancelled before a new one is started on the same adapter, so
				// two tasks never fill it at once.
				if(m_task.getStatus()!=AsyncTask.Status.FINISHED) { m_task.cancel(true); }
            	m_task = new SecondPanelTask(SecondPanelActivity.this, m_parentSel);
            	m_task.execute(m_adapter);
			}
		});
		m_btnDecCmd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTo(m_btnDecCmd);
				m_nPressedCount = 0;
				m_parentSel = 1;
				txtSubTitle.setText(" - " + getString(R.string.PrivateDataCmd));
				if(m_task.getStatus()!=AsyncTask.Status.FINISHED) { m_task.cancel(true); }
            	m_task = new SecondPanelTask(SecondPanelActivity.this, m_parentSel);
            	m_task.execute(m_adapter);
			}
		});
		m_btnLockCmd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // With no user record yet, the user is asked to create one first instead of
			    // opening the app-lock screen.
			    if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {
				    AlertDialog.Builder b = new AlertDialog.Builder(SecondPanelActivity.this);
				    b.setTitle(getString(R.string.strTip));
				    b.setMessage(getString(R.string.strNoUserChoice));
				    b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent();
							Bundle b = new Bundle();
							// Tells NewUserActivity it was started from this panel.
							b.putInt("StartFrom", 2);
							it.putExtras(b);
							it.setClass(getBaseContext(), NewUserActivity.class);
							startActivity(it);
						}
					});
				    b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				    b.create().show();
		    	} else {
                    // The panel finishes after handing over, so back from the next screen does not
                    // return here.
                    Intent it = new Intent();
                    it.setClass(getBaseContext(), PackageActivity.class);
                    startActivity(it);
        		    finish();
		    	}
			}
		});
		m_btnJimaoCmd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {
				    AlertDialog.Builder b = new AlertDialog.Builder(SecondPanelActivity.this);
				    b.setTitle(getString(R.string.strTip));
				    b.setMessage(getString(R.string.strNoUserChoiceJimao));
				    b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent();
							Bundle b = new Bundle();
							b.putInt("StartFrom", 2);
							it.putExtras(b);
							it.setClass(getBaseContext(), NewUserActivity.class);
							startActivity(it);
						}
					});
				    b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				    b.create().show();
			    } else {
                    Intent it = new Intent();
                    it.setClass(getBaseContext(), JimaoThreadActivity.class);
                    startActivity(it);
        		    finish();
			    }
			}
		});
		m_btnMoreCmd.setOnClickListener(
	        new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                Intent it = new Intent();
	                it.setClass(getBaseContext(), HelpActivity.class);
	                startActivity(it);
        		    finish();
				}
			}
		);
		
        // If the version code cannot be read, m_nLocalVersion stays 0 and any positive server
        // version counts as newer.
        try {
  			m_nLocalVersion = getVersionCode();
  		} catch (Exception e) {
  			e.printStackTrace();
  		} 
		// Created on the UI thread in onCreate, so handleMessage runs there and can show dialogs
		// and toasts for the worker threads.
		m_handler = new Handler() {
  			public void handleMessage(Message msg) {
  				super.handleMessage(msg);
  				switch(msg.what) {
				case UPDATA_CLIENT:
					// A home already left shows no dialog: its window is gone.
					if (!isFinishing()) showUpdataDialog();
    				// Clearing the reference marks the check as done, so onStop will not try to
    				// interrupt it.
    				m_checkThread = null;
					break;
				case GET_UNDATAINFO_ERROR:
    				m_checkThread = null;
					break;
				case DOWN_ERROR:
					// The download's worker has dismissed its progress dialog; the failure is told here.
					Toast.makeText(getBaseContext(), getString(R.string.strDownFailed), Toast.LENGTH_LONG).show();
					break;
  				}
  			}
  		};

    	// Started only after m_handler exists, because the check reports through it.
    	m_checkThread = new Thread(new CheckVersionTask());
        m_checkThread.start();
        
        // Fire-and-forget: its result stays in the runnable's errStatus and is not handed back to
        // the activity.
        new Thread(new SendRunlog()).start();
	}
	/**
	 * Highlights exactly one of the five bottom buttons by comparing view ids; an unknown view
	 * changes nothing.
	 */
	void switchTo(ImageButton v) {
		if(v.getId() == m_btnEncCmd.getId()) {
			m_btnEncCmd.setSelected(true);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		} else if(v.getId() == m_btnDecCmd.getId()) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(true);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		} else if(v.getId() == m_btnLockCmd.getId()) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(true);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(false);
		} else if(v.getId() == m_btnJimaoCmd.getId()) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(true);
			m_btnMoreCmd.setSelected(false);
		} else if(v.getId() == m_btnMoreCmd.getId()) {
			m_btnEncCmd.setSelected(false);
			m_btnDecCmd.setSelected(false);
			m_btnLockCmd.setSelected(false);
			m_btnJimaoCmd.setSelected(false);
			m_btnMoreCmd.setSelected(true);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// The same grid position leads to a different activity depending on the current mode.
		switch(m_parentSel) {
			case 0: dispatchEncrypt(position); break;
			case 1: dispatchPrivateData(position); break;
			default: break;
		}
	}
	public void dispatchEncrypt(int position) {
		// For example, position 2 maps to cata_music and opens AudioFileActivity.
		switch(SecCatalog.values()[position]) {
    		case cata_contact: { Intent it = new Intent(); it.setClass(getBaseContext(), NewContactActivity.class); startActivity(it); } break; 
    		case cata_sms: { Intent it = new Intent(); it.setClass(getBaseContext(), SmsActivity.class); startActivity(it); } break; 
    		case cata_music: { Intent it = new Intent(); it.setClass(getBaseContext(), AudioFileActivity.class); startActivity(it); } break; 
    		case cata_photo: { Intent it = new Intent(); it.setClass(getBaseContext(), ImageTypeActivity.class); startActivity(it); } break; 
    		case cata_video: { Intent it = new Intent(); it.setClass(getBaseContext(), VideoFileActivity.class); startActivity(it); } break; 
    		case cata_files: { Intent it = new Intent(); it.setClass(getBaseContext(), FileActivity.class); startActivity(it); } break;
    		case cata_return: finish(); break; 
		}
	}
	public void dispatchPrivateData(int position) {
		switch(SecCatalog.values()[position]) {
			case cata_contact: { Intent it = new Intent(); it.setClass(getBaseContext(), DeNewContactActivity.class); startActivity(it); } break;
			case cata_sms: { Intent it = new Intent(); it.setClass(getBaseContext(), DeSmsActivity.class); startActivity(it); } break;
			case cata_music: { Intent it = new Intent(); it.setClass(getBaseContext(), DeAudioFileActivity.class); startActivity(it); } break;
			case cata_photo: { Intent it = new Intent(); it.setClass(getBaseContext(), DeImageTypeActivity.class); startActivity(it); } break; 
			case cata_video: { Intent it = new Intent(); it.setClass(getBaseContext(), DeVideoFileActivity.class); startActivity(it); } break; 
			case cata_files: { Intent it = new Intent(); it.setClass(getBaseContext(), DeFileActivity.class); startActivity(it); } break;
    		case cata_return: finish(); break; 
		}
	}

	/**
	 * Interrupting and dropping the check thread here ends its handle with the visible lifetime,
	 * and onResume restarts the grid task.
	 */
	@Override
	protected void onStop() {
    	if(m_checkThread != null){
    		if(m_checkThread.isAlive()) { m_checkThread.interrupt(); }
          	m_checkThread = null;
        }
			
		// onResume always runs before onStop, so m_task is set by this point.
		if(m_task.getStatus()!=AsyncTask.Status.FINISHED) { m_task.cancel(true); }
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// An AsyncTask instance can execute only once, so every resume builds a new task after
		// cancelling any unfinished one.
		if(m_task != null) {
			if(m_task.getStatus()!=AsyncTask.Status.FINISHED) { m_task.cancel(true); }
		}
        m_task = new SecondPanelTask(this, m_parentSel);
        m_task.execute(m_adapter);
	}
	private GridView m_gridView;
	private MenuPicAdapter m_adapter;
	private SecondPanelTask m_task;
	private ImageButton m_btnEncCmd, m_btnDecCmd, m_btnLockCmd, m_btnJimaoCmd, m_btnMoreCmd;
	
	/**
	 * Reads this package's own versionCode for comparison with the server's version string.
	 */
	private int getVersionCode() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo.versionCode;
	}
	
	/**
	 * Called from m_handler only when the server version is newer; the confirm button starts
	 * downLoadApk and the other just closes the dialog.
	 */
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本升级");
		builer.setMessage(m_updateInfo.getDescription());
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}
	/**
	 * Shows a horizontal progress dialog on the UI thread, then does the network and file work on
	 * a new thread.
	 */
	protected void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// The progress dialog is passed along to UpdateInfo.getFileFromServer together
					// with the URL from m_updateInfo.
					File file = UpdateInfo.getFileFromServer(m_updateInfo.getUrl(), pd);
					sleep(3000);
					// A downloaded package whose signature differs from the installed app's is
					// rejected by throwing, so it takes the same failure path as a download error.
					if(!hasInstalledSignature(file)) {
						throw new IOException("Package signature does not match installed application");
					}
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					// Every failure dismisses the dialog and sends DOWN_ERROR so the handler shows
					// the failure toast.
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					m_handler.sendMessage(msg);
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	/**
	 * Returns false when the archive cannot be parsed, has no signatures, or declares a package
	 * name other than this app's.
	 */
	private boolean hasInstalledSignature(File file) throws Exception {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if(archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		// Arrays.equals matches the signature arrays element by element, so both count and order
		// must agree.
		return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
	}

	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Hands the file to the system package installer; the user still confirms the install
		// there.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		// The first press only shows a hint; the second performs the normal back action.
		m_nPressedCount++;
		if(m_nPressedCount == 1) { 
			Toast.makeText(getBaseContext(), getString(R.string.strPressMore), Toast.LENGTH_SHORT).show();
		} else if(m_nPressedCount == 2) { 
			super.onBackPressed();
		}
	}

	/**
	 * Fetches update info from the URL in strServerUrl with a 5-second connect timeout and stores
	 * it in m_updateInfo for showUpdataDialog.
	 */
	public class CheckVersionTask implements Runnable {
		@Override
		public void run() {
			try {
				String path = getResources().getString(R.string.strServerUrl);
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				m_updateInfo = UpdateInfo.getUpdateInfo(is);
				Log.i("----",m_updateInfo.getVersion());
				// The server version must parse as an integer; for example "12" against a local
				// code of 11 sends UPDATA_CLIENT. A non-numeric value throws and is reported as
				// GET_UNDATAINFO_ERROR.
				if(Integer.parseInt(m_updateInfo.getVersion()) > m_nLocalVersion) {
					Message msg = new Message();
					msg.what = UPDATA_CLIENT;
					m_handler.sendMessage(msg);
				}
				// When the server version is not newer, no message is sent, so m_checkThread stays
				// set until onStop.
				conn.disconnect();
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = GET_UNDATAINFO_ERROR;
				m_handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a single log packet and records the outcome in errStatus: the reply's status for a
	 * command 5 reply, -1 for any other command, and 65535 for an empty read or an IOException.
	 */
	public class SendRunlog implements Runnable {
		int errStatus;
		@Override
		public void run() {
			try {
				Socket socket = new Socket();
				InetAddress inetHost = InetAddress.getByName("log.server.example");
				InetSocketAddress addr = new InetSocketAddress(inetHost.getHostAddress(), 7676);
				// Both the connect and the later read are limited to 5 seconds.
				socket.connect(addr, 5000);
				if(socket.isConnected()) {
					PacketWrapper p = new PacketWrapper(0, 0, 5, 0, 0);
					// Fields in push order: license-exists flag as 1 or 0, license number (or "U"
					// when empty), SDK string, then the app's version name.
					p.pushInt(SettingInfo.getInstance().LicenseNOExist ? 1 : 0);
					if(SettingInfo.getInstance().LicenseNO.length() == 0) { p.pushString("U"); }
					else { p.pushString(SettingInfo.getInstance().LicenseNO); } 
					p.pushString(Build.VERSION.SDK); 
					// The version name is read from the app's own installed package file.
					PackageInfo info=getPackageManager().getPackageArchiveInfo(getApplication().getPackageCodePath(), 0);
					p.pushString(info.versionName);
					socket.getOutputStream().write(p.getBytes(), 0, p.GetLength());
					byte[] readBuf = new byte[4096];
					socket.setSoTimeout(5000);
					// Only one read is made, so just the first chunk of the reply, at most 4096
					// bytes, is parsed.
					int nReadLen = socket.getInputStream().read(readBuf, 0, 4096);
					if(nReadLen>0) { 
						PacketWrapper r = new PacketWrapper(readBuf, nReadLen);
						PacketHeader h = new PacketHeader(); 
						r.popHeader(h);
						// popHeader fills h from the start of the reply buffer.
						switch(h.cmd) {
							case 5: errStatus = h.status; break;
							default: errStatus = -1; break;
						}
					} else { errStatus = 65535; } 
					socket.close(); 
				}
			} catch (IOException e1) { 
	    		e1.printStackTrace();
				errStatus = 65535;
			} 
		}
	}

}

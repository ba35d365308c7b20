/*
 * Browses storage directories in a list and decrypts the selected entries, running the work on a
 * worker thread and driving the UI through managed dialogs and m_handler. Opening a directory sets
 * m_strCurrDir and shows the loading dialog, whose setup runs loadDirToList to reload the adapter
 * and then posts PM_LOADINGFIN to close it. Once a user exists and a row is selected, the Enc
 * button calls startProcessing. Its progress dialog starts a thread that walks the selected rows,
 * runs each file through AESCryptFile, records the result in PrivateDB and rewrites the row on the
 * UI thread.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class BrFileActivity extends Activity implements AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.brfile_panel);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		TextView txtTitle = (TextView) this.findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) this.findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + this.getString(R.string.PrivateDataCmd) + " - " + this.getString(R.string.strBrowse));
		
		ImageButton btnShare = (ImageButton) this.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View  arg0) {
				// Opens an SMS composer with the share text as the body and no recipient.
				Intent  sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address"  , "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(
					new TabHost.TabContentFactory() {
						public View createTabContent(String arg0) {
							return view;
						}
					}));
		}
		
		m_listView = (ListView) findViewById(R.id.dataView);
		// The adapter starts from a one-item list holding the external storage root, which is also
		// shown as the current directory.
		m_arFiles = new ArrayList<String>();
		m_arFiles.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		m_adapter = new BrFileListAdapter(getBaseContext(), m_arFiles);
		TextView txtDir = (TextView) findViewById(R.id.txtDir);
		txtDir.setText((new StringBuilder(String.valueOf(getResources().getString(
				R.string.strCurrentDir))) + m_arFiles.get(0)));
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
		
		ImageButton m_btnReturn = (ImageButton) findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		m_btnUpFolder = (ImageButton) findViewById(R.id.btnUpFolder);
		m_btnUpFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// m_strCurrDir stays null until a directory row has been opened, so the button
				// does nothing before that. It also stops going up once the parent would be the
				// filesystem root "/".
				if (m_strCurrDir != null && m_strCurrDir.length() > 0) {
					File f = new File(m_strCurrDir);
					String s = f.getParent();
					if (!s.equals("/")) {
						m_strCurrDir = s;
						showDialog(LOADING_DIALOG);
					}
				}
			}
		});
		
		ImageButton m_btnDial = (ImageButton) findViewById(R.id.btnDial);
		m_btnDial.setVisibility(View.INVISIBLE);
		
		m_btnEnc = (ImageButton) findViewById(R.id.btnEnc);
		m_btnEnc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no user in PrivateDB, the user is offered NewUserActivity with StartFrom 2;
				// otherwise at least one row must be selected before processing starts.
				if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {
					AlertDialog.Builder b = new AlertDialog.Builder(BrFileActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strNoUserChoice));
					b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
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
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					b.create().show();
				} else if (m_adapter.getFirstSelected() == -1) {
					Toast mToast = Toast.makeText(v.getContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT);
					mToast.show();
				} else {
					// false makes doEndecrypt call decryptFile.
					startProcessing(false);
				}
			}
		});
		
		// Runs on the UI thread, and the worker reaches the dialogs only through it. The same
		// handler also goes into each file's EndeContext, so the crypt code receives it as
		// ctx.handler.
		m_handler = new Handler() {
			public void handleMessage(Message m) {
				switch (m.what) {
				case HANDLER_PROGRESS_MAX:
					m_dlgProgress.setMax(m.arg1);
					break;
				case HANDLER_PROGRESS:
					m_dlgProgress.setProgress(m.arg1);
					break;
				case HANDLER_MSG_INFO:
					String strInfo = m.getData().getString("MsgInfo");
					m_dlgProgress.setMessage(strInfo);
					break;
				case HANDLER_PROGRESS_FIN:
					m_dlgProgress.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
				case PM_LOADINGSTART:
					// Skipped when the activity is finishing.
					if (!BrFileActivity.this.isFinishing()) {
						showDialog(LOADING_DIALOG);
					}
					break;
				case PM_LOADINGFIN:
					m_dlgLoading.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog runs
	 * on every showDialog call.
	 */
	private static final int LOADING_DIALOG = 530;
	private static final int PROGRESS_DIALOG = 531;
	private static final int PM_LOADINGSTART = 200;
	private static final int PM_LOADINGFIN = 201;
	private ListView m_listView;
	private BrFileListAdapter m_adapter;
	private ArrayList<String> m_arFiles;
	private String m_strCurrDir;
	private ProgressDialog m_dlgLoading;
	private ImageButton m_btnUpFolder;
	private ImageButton m_btnEnc;

	/**
	 * Only directory rows react to a tap: the path becomes m_strCurrDir and the loading dialog
	 * loads it.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		FileData fd = (FileData) m_adapter.getItem(position);
		if (fd.isDirectory()) {
			m_strCurrDir = fd.getFilePath();
			showDialog(LOADING_DIALOG);
		}
	}

	/**
	 * Called through runOnUiThread from dialog setup on the UI thread, where it runs at once,
	 * before the dialog is shown. The dismiss is therefore posted as a message instead of being
	 * done here.
	 */
	void loadDirToList() {
		m_adapter.ChangeDir(m_strCurrDir, false);

		TextView txtDir = (TextView) findViewById(R.id.txtDir);
		txtDir.setText("当前目录:" + m_strCurrDir);
		Message m = new Message();
		m.what = PM_LOADINGFIN;
		m_handler.sendMessage(m);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		// Before FROYO, the directory load and the worker start here instead of in
		// onPrepareDialog, because the Bundle overloads of showDialog and onPrepareDialog came
		// with FROYO.
		case LOADING_DIALOG:
			m_dlgLoading = new ProgressDialog(this);
			m_dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_dlgLoading.setMessage(getResources().getString(
					R.string.strLoading));
			m_dlgLoading.setIndeterminate(true);
			m_dlgLoading.setCancelable(false);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				runOnUiThread(new Runnable() {
					public void run() {
						loadDirToList();
					}
				});
			}
			dlg = m_dlgLoading;
			break;
		case PROGRESS_DIALOG:
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(getString(R.string.strDecing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			// Cancel only clears m_bContinue, which doEndecrypt copies into the context of each
			// file it starts after that.
			m_dlgProgress.setButton(getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							m_bContinue = false;
						}
					});
			// On this path the flag is always false, so the pre-FROYO worker only decrypts.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
				new Thread() {
					public void run() {
						m_bContinue = true;
						doEndecrypt(m_dlgProgress, false);						
					}
				}.start();			
			}
			dlg = m_dlgProgress;
			break;
		default:
			dlg = null;
			break;
		}
		return dlg;
	}

	@Override
	public void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
		super.onPrepareDialog(id,dialog);
		switch (id) {
		case LOADING_DIALOG:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				runOnUiThread(new Runnable() {
					public void run() {
						loadDirToList();
					}
				});
			}
			break;
		case PROGRESS_DIALOG:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// The dialog object is reused between shows, so its progress is reset to 0 before
				// a new run.
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
				// The thread is kept in m_worker so startProcessing can refuse a second run while
				// it is alive.
				m_worker = new Thread() {
					public void run() {
						m_bContinue = true;
						Boolean bEnOrDe = args.getBoolean("isEncryptAction");
						doEndecrypt((ProgressDialog) dialog, bEnOrDe);						
					}
				};			
				m_worker.start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Message codes for m_handler; they must stay distinct from each other and from
	 * PM_LOADINGSTART and PM_LOADINGFIN.
	 */
	private final static int HANDLER_PROGRESS_MAX = 0;
	private final static int HANDLER_PROGRESS = 2;
	private final static int HANDLER_MSG_INFO = 1;
	private final static int HANDLER_PROGRESS_FIN = 4;
	private ProgressDialog m_dlgProgress;
	private Handler m_handler;
	/**
	 * Written by the UI thread on Cancel and read by the worker thread.
	 */
	private boolean m_bContinue = false;
	
	private Thread m_worker;

	public void startProcessing(Boolean bEnOrDe) {
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Bundle b = new Bundle();
			b.putBoolean("isEncryptAction", bEnOrDe);
			showDialog(PROGRESS_DIALOG, b);	
		} else {
			showDialog(PROGRESS_DIALOG);
		}
	}
	
	/**
	 * Handles one path. A directory is walked recursively, and a file is encrypted or decrypted
	 * with the current user's name and password and the ".zj" extension. For a directory it
	 * returns -1 whatever the children gave, so only results for single files reach the caller.
	 */
	int doEndecrypt(String filePath, Boolean bEnOrDe) {
		int nResult = -1;
		EndeContext ctx = new EndeContext();
		File f = new File(filePath);
		if (f.isDirectory()) {
			File[] fileList = f.listFiles();
			if (fileList != null) {
				for (int j = 0; j < fileList.length; j++) {
					doEndecrypt(fileList[j].getAbsolutePath(), bEnOrDe);
				}
			}
		} else {					
			// The file's path goes to the dialog as its message before the work starts.
			Message m = new Message();
			m.what = HANDLER_MSG_INFO;
			Bundle b = new Bundle();
			m.setData(b);
			b.putString("MsgInfo", filePath);					
			m_handler.sendMessage(m);

			ctx.bContinue = m_bContinue;
			ctx.strUserName = SettingInfo.getInstance().UserName;
			ctx.strPassword = SettingInfo.getInstance().Password;
			ctx.strCryptExt = ".zj";
			ctx.handler = m_handler;
			ctx.strPath = filePath;					
			AESCryptFile acf = new AESCryptFile(this);

			if (bEnOrDe) {
				nResult = acf.encryptFile(ctx);
			} else {
				nResult = acf.decryptFile(ctx);
			}

			if (nResult < 0) {
				Message m1 = new Message();
				m1.what = HANDLER_MSG_INFO;
				Bundle b1 = new Bundle();
				m1.setData(b1);
				b1.putString("MsgInfo", filePath + "\r\n Error:" + acf.getLastError());
				m_handler.sendMessage(m1);    				
				// Keeps the error text in the dialog for 1.5 s before the next file's path
				// replaces it.
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// On failure the partial output is removed: path + ".zj" after encryption, or the
				// path with ".zj" trimmed after decryption, but never the chosen file itself nor a
				// file that was there before (-9).
				if (bEnOrDe) {
					File fExted = new File(f.getAbsolutePath() + ".zj");
					if (fExted != null && nResult != -9) {
						fExted.delete();
					}
				} else {
					String strFilePath = f.getAbsolutePath();
					String strNoExtPath = FileData.trimFileExt(strFilePath, ".zj");
					File fNoExt = new File(strNoExtPath);
					if (!strNoExtPath.equals(strFilePath) && nResult != -9) {
						fNoExt.delete();
					}
				}
			} else {
				// On success, encryption records the new file in PrivateDB under the user: for
				// example, /sdcard/a.mp3 is stored as name a.mp3.zj at /sdcard/a.mp3.zj.
				// Decryption deletes the record keyed by the encrypted path.
				if (bEnOrDe) {
					PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, f.getName() + ".zj", f.getAbsolutePath() + ".zj", 1, true);
				} else {
					PrivateDB.GetDB(getBaseContext()).delFile(f.getAbsolutePath());
				}
			}
		}
		return nResult;
	}
	
	/** Renames a row from the worker thread: the adapter is changed on the UI thread only. */
	void updateFileOnUiThread(final int nRow, final String strPath, final boolean bEncrypted) {
		runOnUiThread(new Runnable() {
			public void run() {
				m_adapter.updateFile(nRow, strPath, bEncrypted);
			}
		});
	}

	/**
	 * Runs on the worker thread and walks the selected rows with getFirstSelected and
	 * getNextSelected, whose shared cursor means no other walk may run meanwhile. Directory rows
	 * are processed but never rewritten. A file row that succeeds gets its new path, so a.mp3.zj
	 * becomes a.mp3 with the lock cleared after decryption. HANDLER_PROGRESS_FIN always ends the
	 * run and closes the dialog.
	 */
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe) {
		int k = m_adapter.getFirstSelected();
		FileData fd;
		while (k >= 0) {
			fd = (FileData) m_adapter.getItem(k);
			if (fd.isDirectory()) {
				doEndecrypt(fd.getFilePath(), bEnOrDe);
			} else {
				if (doEndecrypt(fd.getFilePath(), bEnOrDe) >= 0) {
					if (bEnOrDe) {
						updateFileOnUiThread(k, fd.getFilePath() + ".zj", true);
					} else {
						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						updateFileOnUiThread(k, strNoExtPath, false);
					}
				}
			}
			// The walk ends when getNextSelected returns -1.
			k = m_adapter.getNextSelected();
		}
		Message m = new Message();
		m.what = HANDLER_PROGRESS_FIN;
		m_handler.sendMessage(m);
		return 0;
	}
}

/*
 * Lets the user browse external storage, select entries and encrypt them. Each file is either
 * encrypted with AESCryptFile or, when the hide setting is on and the file exceeds
 * MinFileHideSize, moved into a hidden folder with its first byte altered. Navigation and
 * processing both run through managed dialogs: showing LOADING_DIALOG reloads the list for
 * m_strCurrDir, and showing PROGRESS_DIALOG starts a worker thread that walks the adapter's
 * selection. The worker reports progress through m_handler, which runs on the main thread, and
 * changes list rows with runOnUiThread. The shared EndeContext carries per-file settings to
 * AESCryptFile and the bContinue flag that Cancel clears, while rename and delete keep PrivateDB
 * records of encrypted files in step.
 */
package dorrevel.com;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FileActivity extends Activity implements OnClickListener, OnItemClickListener {

	private ImageButton m_btnUpFolder;
	private ImageButton m_btnEnc;
	private ListView m_listView;
	private ImageButton m_btnMenu;
	private FileListAdapter m_adapter;
	/**
	 * Folder currently listed in the main view. It stays null until a directory row is tapped, so
	 * the Up button does nothing before then; Up and row taps set it and then show LOADING_DIALOG,
	 * which reloads the list from it.
	 */
	private String m_strCurrDir;
	/**
	 * Backing list handed to FileListAdapter; it starts with a single entry, the external storage
	 * root path, which the directory label also shows at start.
	 */
	private ArrayList<String> m_arFiles;
	/**
	 * Lower-cased text of the last search; while it is empty, every search starts again from the
	 * top.
	 */
	private String m_strSearchFilter = "";
	/**
	 * Row index where the next Find continues; set to one past the last match, and reset to 0 when
	 * nothing more is found or the text changes.
	 */
	private int m_nSearchStart = 0;
	
	private ListView m_adVwFolder;
	private TextView m_adTxtCurrentDir = null;
	private ImageButton m_adBtnUpFolder = null;
	/**
	 * Folder shown in the copy dialog's browser; the Up handler in onClick stops once this is
	 * "/mnt".
	 */
	private String m_adStrCurrentDir = "/mnt";
	private DirAdapter m_adDirAdapter;
	
	/**
	 * Private message codes for m_handler; they must differ from the AESCryptFile codes used in
	 * the same switch, or handleMessage would not compile.
	 */
	private static final int PM_LOADINGSTART = 200;
	private static final int PM_LOADINGFIN = 201;
	
	private int m_encryptMethod = 0;// 0 AES, 1 hide
	
	/**
	 * Managed dialog ids passed to showDialog; the framework calls onCreateDialog the first time
	 * an id is shown and onPrepareDialog before each showing.
	 */
	private static final int LOADING_DIALOG = 530;
	private static final int PROGRESS_DIALOG = 531;
	
	private Handler m_handler;
	private ProgressDialog m_dlgProgress;
	private ProgressDialog m_dlgLoading;
	
	/**
	 * Shared between the UI thread and the worker: Cancel clears bContinue, and doEndecrypt
	 * refills the user, password, extension, handler and path fields before each file is handed to
	 * AESCryptFile.
	 */
	private EndeContext m_endeContext = new EndeContext();

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 自定义标题显示
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Window features must be requested before setContentView, and the custom title layout can
		// only be set with setFeatureInt after it, so these calls keep this order.
		setContentView(R.layout.file_panel);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
				
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.EncryptCmd) + " - " + getString(R.string.AllFilesCmd));

		ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the messaging app with a prefilled body and no recipient, using the SMS
				// content type on an ACTION_VIEW intent.
				Intent sendIntent1=new Intent(Intent.ACTION_VIEW);  
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));   
				sendIntent1.putExtra("address", "");     
				sendIntent1.setType("vnd.android-dir/mms-sms");     
				startActivity(sendIntent1);       
			}			
		});
		
		// Before API 8 the layout's TabHost is set up with one tab whose indicator is empty and
		// whose content is a hidden TextView.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			// 创建 TabHost
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();

			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(new TabContentFactory() {			
				@Override
				public View createTabContent(String tag) {
					return view;
				}
			}));			
		}

		// get the listview
		m_listView = (ListView) findViewById(R.id.dataView);		
		
		m_arFiles = new ArrayList<String>();

		// The list starts with one row for the external storage root; tapping it sets m_strCurrDir
		// and loads that folder through LOADING_DIALOG.
		m_arFiles.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		m_adapter = new FileListAdapter(getBaseContext(), m_arFiles);

		TextView txtDir = (TextView) findViewById(R.id.txtDir);
		txtDir.setText(getResources().getString(R.string.strCurrentDir) + m_arFiles.get(0));
		
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
		// The same context menu also opens from the menu button, which calls showContextMenu on
		// this list.
		this.registerForContextMenu(m_listView);
		
		ImageButton m_btnReturn = (ImageButton) findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});		

		m_btnUpFolder = (ImageButton) findViewById(R.id.btnUpFolder);
		m_btnUpFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes one level up by replacing m_strCurrDir with its parent and reloading; a
				// parent of "/" stops there, so "/mnt/sdcard/DCIM" becomes "/mnt/sdcard" but
				// "/mnt" stays as it is.
				if (m_strCurrDir != null && m_strCurrDir.length() > 0) {
					File f = new File(m_strCurrDir);
					String s = f.getParent();
					if (s.equals("/")) {
						return;
					}

					m_strCurrDir = s;
					showDialog(LOADING_DIALOG);
				}
			}
		});

		m_btnEnc = (ImageButton) findViewById(R.id.btnEnc);
		m_btnEnc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Encryption needs a user row in PrivateDB; with none, the user is offered
				// NewUserActivity, started with StartFrom set to 2, and nothing is processed on
				// this tap.
				if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()){
					AlertDialog.Builder b = new AlertDialog.Builder(FileActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strNoUserChoice));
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
					return;
				}

				// At least one row must be selected; getFirstSelected returns -1 when none is.
				if (m_adapter.getFirstSelected() == -1) {
					Toast.makeText(v.getContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
					return;
				}				
				
				// The HideBigFile setting picks the method for the whole run: with 1, files larger
				// than MinFileHideSize are moved to the hidden folder and smaller ones are still
				// encrypted; with 0, every file is encrypted.
				m_encryptMethod = (SettingInfo.getInstance().HideBigFile)?1:0;
				// The hide notice appears while HidePromptCount is below 3, and each showing adds
				// one and saves it, so from 0 it appears on three taps and then stops. Checking
				// the box saves 4, which stops it at once; unchecking saves 0, which restarts the
				// count.
				if(SettingInfo.getInstance().HidePromptCount<3){
					SettingInfo.getInstance().HidePromptCount++;					
					PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "HidePromptCount", Integer.toString(SettingInfo.getInstance().HidePromptCount));
					
					AlertDialog.Builder b = new AlertDialog.Builder(FileActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strHideMsg));
					CheckBox checkBox = new CheckBox(FileActivity.this);
					checkBox.setText(getString(R.string.strNeverRemindEnc));
					b.setView(checkBox);
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
							PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "HidePromptCount", isChecked?"4":"0");							
							SettingInfo.getInstance().HidePromptCount = isChecked?4:0;}
					});
					// Continue starts the encryption; the other button opens ConfigActivity
					// instead and leaves the selection unprocessed.
					b.setNegativeButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startProcessing(true);
						}						
					});
					b.setPositiveButton(getString(R.string.strResetHide), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent();
			    			it.setClass(getBaseContext(), ConfigActivity.class);
			    			startActivity(it);
						}
					});
					b.create().show();
				}else
					startProcessing(true);
			}
		});
		
		m_btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_listView.showContextMenu();
			}
			
		});

		// The message handler
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// This handler was created on the main thread, so worker threads send dialog and
				// list updates here instead of touching views themselves.
				switch (msg.what) {
				
				case AESCryptFile.PM_START:
					// arg1 becomes the progress maximum; the hide path sends 1, so a single
					// PM_INPROGRESS of 1 fills the bar.
					m_dlgProgress.setMax(msg.arg1);
					break;
				
				case AESCryptFile.PM_SETTEXT:
					String s = msg.getData().getString("MsgInfo");
					m_dlgProgress.setMessage(s);
					break;
				
				case AESCryptFile.PM_INPROGRESS:
					m_dlgProgress.setProgress(msg.arg1);
					break;
					
				// Sent by the worker after its last item; dismissing here and refreshing the
				// adapter shows the renamed and removed rows.
				case AESCryptFile.PM_ALLFIN:					
					m_dlgProgress.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
					
				case PM_LOADINGSTART:
					if(!isFinishing())
						showDialog(LOADING_DIALOG);
					break;
				
				case PM_LOADINGFIN:
					// m_dlgLoading is set in onCreateDialog, so this message is only expected
					// after LOADING_DIALOG has been shown.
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
	 * Called on the UI thread from the dialog callbacks while LOADING_DIALOG is being shown. The
	 * adapter switches to m_strCurrDir here, but the dismiss is sent as a message, so it is
	 * handled after showDialog has returned and the dialog is up.
	 */
	void loadDirToList() {
		m_adapter.ChangeDir(m_strCurrDir, false);
		TextView txtDir = (TextView) findViewById(R.id.txtDir);
		txtDir.setText(getResources().getString(R.string.strCurrentDir) +  m_strCurrDir);
		
		Message m = new Message();
		m.what = PM_LOADINGFIN;
		m_handler.sendMessage(m);
	}
	
	@Override
	public Dialog onCreateDialog(int whichDialog) {
		// Builds each dialog the first time its id is shown. The framework only calls the
		// three-argument onPrepareDialog from API 8 on, so older systems start the list load and
		// the worker here instead.
		switch (whichDialog) {
		case LOADING_DIALOG:
			m_dlgLoading = new ProgressDialog(this);
			m_dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			m_dlgLoading.setMessage(getResources().getString(R.string.strLoading));
			m_dlgLoading.setIndeterminate(true);
			m_dlgLoading.setCancelable(false);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
				this.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						loadDirToList();
					}
				});
			}
			return m_dlgLoading;
			
		case PROGRESS_DIALOG:
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(getString(R.string.strEncing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			// Cancel only clears bContinue and closes the dialog; the worker stops at its next
			// check of the flag, and its loop still removes finished rows and sends PM_ALLFIN.
			m_dlgProgress.setButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_endeContext.bContinue = false;
					m_dlgProgress.dismiss();
				}
			});
			// Before API 8 the run is always an encryption, and the thread is not kept in
			// m_worker.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());	
				Thread thread = new Thread() {
					public void run() {
						m_endeContext.bContinue = true;					
						doEndecrypt(m_dlgProgress, true);
					}
				};
				thread.start();
			}			
			
			return m_dlgProgress;
			
		default:
			return null;
		}
	}
	
	@Override
	public void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		// Called before every showing, so reloading and starting the worker happen here on API 8
		// and later, each time showDialog is called.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case LOADING_DIALOG:
			// runOnUiThread called from the UI thread runs the load at once, before the dialog is
			// displayed; the finishing message sent by loadDirToList then dismisses it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				this.runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						loadDirToList();
					}
				});				
			}			
			break;
			
		case PROGRESS_DIALOG:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				// The dialog object is reused between runs, so its progress is brought back to 0
				// by subtracting the current value.
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());	
				Thread thread = new Thread() {
					public void run() {
						m_endeContext.bContinue = true;
						// The direction comes from the Bundle that startProcessing passed to
						// showDialog; a missing key reads as false.
						Boolean bEnOrDe = args.getBoolean("isEncryptAction");
						
						doEndecrypt((ProgressDialog) dialog, bEnOrDe);
					}
				};
				thread.start();
				// Kept so that startProcessing can tell whether the previous run's thread is still
				// alive.
				m_worker = thread;
			}
			break;

		default:
			break;
		}
	}

	private Thread m_worker;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void startProcessing(Boolean bEnOrDe) {
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		// Only API 8 and later can hand a Bundle to showDialog; on older systems bEnOrDe is not
		// passed on, and the dialog code encrypts.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Bundle b = new Bundle();
			b.putBoolean("isEncryptAction", bEnOrDe);
			showDialog(PROGRESS_DIALOG, b);
		} else {
			showDialog(PROGRESS_DIALOG);
		}
	}
	
	/**
	 * Walks the selection with getFirstSelected and getNextSelected and returns true at the first
	 * selected entry that is, or contains, a big file.
	 */
	boolean HasBigFile() {
		int i = m_adapter.getFirstSelected();
		while (i >= 0) {
			FileData fd = (FileData) m_adapter.getItem(i);
			
			if (HasBigFile(fd.getFilePath()))
				return true;
			
			i = m_adapter.getNextSelected();
		}
		return false;
	}

	/**
	 * A plain file is big when its length is strictly greater than MinFileHideSize, so one of
	 * exactly that size is not. Directories are searched depth-first and stop at the first hit; a
	 * directory whose listing returns null counts as holding none.
	 */
	boolean HasBigFile(String filePath) {
		
		File f = new File(filePath);
		
		// Check directory
		if (f.isDirectory()) {
			File[] fileList = f.listFiles();
			if (fileList != null) {
				for (int j = 0; j < fileList.length; j++) {
					if(HasBigFile(fileList[j].getAbsolutePath()))
						return true;
				}
			}			
		} else if(f.length() > SettingInfo.getInstance().MinFileHideSize)
			return true;

		return false;
	}	

	/**
	 * Handles one path on the worker thread and returns its result: 0 or more for success, the
	 * negative AESCryptFile code, -10 when the hidden folder is not writable, or -1 when nothing
	 * was done. Directories recurse into each child and ignore the children's results, so a walked
	 * directory returns -1.
	 */
	int doEndecrypt(String filePath, Boolean bEnOrDe) {		

		int nResult = -1;
		String strEnDe;
	
		if (bEnOrDe) {
			strEnDe = getString(R.string.strEncrypt);
		} else {
			strEnDe = getString(R.string.strDecrypt);
		}
		
		File f = new File(filePath);
		
		// Check directory
		if (f.isDirectory()) {
			String strSDCard = FileTools.getFileStorage(f.getAbsolutePath());
			// A directory is only walked when it is not "/mnt", not inside a ".zj" folder and is
			// not the storage root reported by getFileStorage. Otherwise the user sees a refusal
			// message for 1.5 seconds and the result is 0.
			if ((f.getPath().compareToIgnoreCase("/mnt") != 0) && (!f.getPath().contains("/.zj")) && (f.getPath().compareToIgnoreCase(strSDCard) != 0)) {
				File[] fileList = f.listFiles();
				if (fileList != null) {
					for (int j = 0; j < fileList.length; j++) {
						doEndecrypt(fileList[j].getAbsolutePath(), bEnOrDe);
					}
				} // (fileList != null)
			} else {
				Message m = new Message();
				m.what = AESCryptFile.PM_SETTEXT;
				Bundle b = new Bundle();
				m.setData(b);

				b.putString("MsgInfo", getString(R.string.strUnableToEncFile) + f.getPath() + "!");
				m_handler.sendMessage(m);
				
				try {
					// Keeps the refusal readable before the next message replaces it; the worker
					// thread sleeps, not the UI.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				nResult = 0;
			}
		} else {
			
			Message m = new Message();
			m.what = AESCryptFile.PM_SETTEXT;
			Bundle b = new Bundle();
			m.setData(b);

			b.putString("MsgInfo", strEnDe + filePath);
			m_handler.sendMessage(m);

			// The same context object serves the whole run, so it is refilled for each file.
			m_endeContext.strUserName = SettingInfo.getInstance().UserName;
			m_endeContext.strPassword = SettingInfo.getInstance().Password;
			m_endeContext.strCryptExt = ".zj";
			m_endeContext.handler = m_handler;
			m_endeContext.strPath = filePath;

			// After Cancel each remaining file returns -1 here before anything changes, although
			// its name was already sent to the dialog.
			if (!m_endeContext.bContinue) {
				return nResult;
			} else {
				if (bEnOrDe) {
					// Hiding applies only when the method is 1 and the file is strictly larger
					// than MinFileHideSize; other files take the AESCryptFile path.
					if(m_encryptMethod == 1 && f.length() > SettingInfo.getInstance().MinFileHideSize){
						Message m1 = new Message();
						m1.what = AESCryptFile.PM_START;						
						m1.arg1 = 1;
						m_handler.sendMessage(m1);
												
						// Hidden files go to ".zj/.mydat" under the storage root that
						// FileTools.getFileStorage reports for the file, named by the current time
						// in milliseconds; for a root of "/storage/sdcard0" that is
						// "/storage/sdcard0/.zj/.mydat/" followed by the number.
						String strHidePath = FileTools.getFileStorage(f.getAbsolutePath()) + "/.zj/.mydat";
						new File(strHidePath).mkdirs();
						boolean bSuccess = false;
						if(FileTools.testWritable(strHidePath)){
							strHidePath += "/";
							strHidePath += Long.toString(System.currentTimeMillis());
							boolean bMoved = false;
							// From API 19 the move goes through FileTools.moveFile; before that a
							// plain File.renameTo is used.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
								bMoved = FileTools.moveFile(f, new File(strHidePath));
							else
								bMoved = f.renameTo(new File(strHidePath));
							if(bMoved){
								// The first byte is XORed with 0x4c and written back, and that
								// XORed value is stored in PrivateDB. Restoring XORs it with 0x4c
								// again, which yields the original byte because XOR with the same
								// value undoes itself. When getFirstByte returns -1, nothing is
								// written and -1 is stored.
								int firstByte = FileTools.getFirstByte(strHidePath);
								if(firstByte != -1){
									firstByte ^= 0x4c;
									FileTools.putFileFirstBytes(strHidePath, firstByte);
								}
								PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, f.getName(), f.getAbsolutePath(), 3, true, strHidePath, true, firstByte);
								m1 = new Message();
								m1.what = AESCryptFile.PM_INPROGRESS;
								m1.arg1 = 1;
								m_handler.sendMessage(m1);
								bSuccess = true;
								nResult = 0;
							}
						}else
							nResult = -10;
							
						// Reached when the folder is not writable (nResult -10) or the move failed
						// (nResult -1); the worker waits 5 seconds so the error stays on screen.
						if(!bSuccess){
							m1 = new Message();
							m1.what = AESCryptFile.PM_SETTEXT;
							Bundle b1 = new Bundle();
							m1.setData(b1);
							// From API 19 a result of -10 shows strNoPermission19 instead of the
							// path and error text; the AESCryptFile branches below pick their
							// message the same way.
							if(nResult == -10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
								b1.putString("MsgInfo", getResources().getString(R.string.strNoPermission19));
							else
								b1.putString("MsgInfo", f.getAbsolutePath() + "\r\n Error:" + getString(R.string.strPackFail));
							m_handler.sendMessage(m1);
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					else{
						// Encrypts with the fields set on m_endeContext above; a negative result
						// is an error code whose text comes from acf.getLastError.
						AESCryptFile acf = new AESCryptFile(this);
						nResult = acf.encryptFile(m_endeContext);
						if (nResult < 0) {
							Message m1 = new Message();
							m1.what = AESCryptFile.PM_SETTEXT;
							Bundle b1 = new Bundle();
							m1.setData(b1);
							if(nResult == -10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
								b1.putString("MsgInfo", getResources().getString(R.string.strNoPermission19));
							else
								b1.putString("MsgInfo", filePath + "\r\n Error:" + acf.getLastError());
							m_handler.sendMessage(m1);
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	
							if (bEnOrDe) {
								// After a failed encryption, any partial ".zj" output next to the
								// source is deleted; a ".zj" that was there before (-9) is kept.
								File fExted = new File(f.getAbsolutePath() + ".zj");
								if (nResult != -9) {
									fExted.delete();
								}
							} else {					
								String strFilePath = f.getAbsolutePath();
								String strNoExtPath = FileData.trimFileExt(strFilePath, ".zj");
								File fNoExt = new File(strNoExtPath);
								if (fNoExt != null) {
									fNoExt.delete();
								}
							}
						} else {
							// On success the new ".zj" path is recorded in PrivateDB for the user;
							// the worker loop later changes the row to that path.
							PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, f.getName() + ".zj",
									f.getAbsolutePath() + ".zj", -1, true);
						}
					}
				} else {
					// A PrivateDB record whose hide path equals this file marks it as hidden: it
					// is moved back to its stored original path, its record is deleted and its
					// first byte is restored.
					FileData fd = PrivateDB.GetDB(getBaseContext()).getFileDataViaHidePath(f.getAbsolutePath());
					if (fd != null && fd.isHide()){
						Message m1 = new Message();
						m1.what = AESCryptFile.PM_START;
						m1.arg1 = 1;
						m_handler.sendMessage(m1);
						boolean bMoved = false;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
							bMoved = FileTools.moveFile(f, new File(fd.getFilePath()));
						else
							bMoved = f.renameTo(new File(fd.getFilePath()));
						if(bMoved){
							PrivateDB.GetDB(getBaseContext()).delFile(fd.getHidePath());
							if(fd.getHideTag() != -1){
								int firstByte = fd.getHideTag();
								firstByte ^= 0x4c;
								FileTools.putFileFirstBytes(fd.getFilePath(), firstByte);
							}
							m1 = new Message();
							m1.what = AESCryptFile.PM_INPROGRESS;
							m1.arg1 = 1;
							m_handler.sendMessage(m1);
							nResult = 0;
						}else{
							m1 = new Message();
							m1.what = AESCryptFile.PM_SETTEXT;
							Bundle b1 = new Bundle();
							m1.setData(b1);
							b1.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + getString(R.string.strDepackFail));
							m_handler.sendMessage(m1);
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}else{
						// Other files are decrypted by AESCryptFile; after a failure the output
						// path without ".zj" is deleted unless the code is -9, and after success
						// the file's PrivateDB record is removed.
						AESCryptFile acf = new AESCryptFile(this);
						nResult = acf.decryptFile(m_endeContext);
						if (nResult < 0) {
							Message m1 = new Message();
							m1.what = AESCryptFile.PM_SETTEXT;
							Bundle b1 = new Bundle();
							m1.setData(b1);
							if(nResult == -10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
								b1.putString("MsgInfo", getResources().getString(R.string.strNoPermission19));
							else
								b1.putString("MsgInfo", filePath + "\r\n Error:" + acf.getLastError());
							m_handler.sendMessage(m1);
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
	
							if (bEnOrDe) {
								File fExted = new File(f.getAbsolutePath() + ".zj");
								if (fExted != null) {
									fExted.delete();
								}
							} else {
								// remove the partially decrypted output file
								String strFilePath = f.getAbsolutePath();
								String strNoExtPath = FileData.trimFileExt(strFilePath, ".zj");
								File fNoExt = new File(strNoExtPath);
								if (fNoExt != null && nResult != -9) {
									fNoExt.delete();
								}
							}
						} else {
							PrivateDB.GetDB(getBaseContext()).delFile(f.getAbsolutePath());
						}
					}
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
	 * This runs on a worker thread. Dialog updates are sent through m_handler: what=0
	 * sets the maximum, 1 sets the message, 2 sets the progress and 4 marks the end. List
	 * changes are posted to the UI thread.
	 */
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe) {
		// Iterates the selection with getFirstSelected and getNextSelected while bContinue holds.
		// Row indexes to drop are collected and deleted later on the UI thread rather than during
		// the walk.
		int i = m_adapter.getFirstSelected();
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
		
		while (i >= 0 && m_endeContext.bContinue) {
			FileData fd = (FileData) m_adapter.getItem(i);
			
			// A directory's result is not checked and its row is left unchanged; the files inside
			// it are not rows of this list.
			if (fd.isDirectory()) {
				
				doEndecrypt(fd.getFilePath(), bEnOrDe);
			} else if (doEndecrypt(fd.getFilePath(), bEnOrDe) >= 0) {				
				if (bEnOrDe){
					int nFileSize = fd.getFileSizeEx();						
					// Hidden files leave the list because they have moved away; other encrypted
					// rows take the ".zj" path. The size test repeats the one in
					// doEndecrypt(String), using fd.getFileSizeEx().
					if(m_encryptMethod == 1 && nFileSize > SettingInfo.getInstance().MinFileHideSize){
						arDels.add(i);
					}else{
						updateFileOnUiThread(i, fd.getFilePath() + ".zj", true);
					}
				}else{
					if(fd.isHide())
						arDels.add(i);
					else{
						// Decrypted rows take the path FileData.trimFileExt returns without ".zj";
						// rows of hidden files are removed instead.
						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						updateFileOnUiThread(i, strNoExtPath, false);
					}
				}					
	
			}
			i = m_adapter.getNextSelected();
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removing from the last collected index backwards keeps earlier indexes valid
				// when they were collected in list order: for rows 2 and 5, deleting 5 first
				// leaves row 2 in place, whereas deleting 2 first would move the old row 5 to 4.
				for(int j=arDels.size()-1; j>=0; j--)
					m_adapter.delFile(arDels.get(j));
				m_adapter.notifyDataSetChanged();
			}
		});
		
		// Sent even after Cancel, so the dialog is always dismissed when the loop ends.
		Message m = new Message();
		m.what = AESCryptFile.PM_ALLFIN;
		m_handler.sendMessage(m);
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View vw, int position, long id) {
				
		// The main list and the copy dialog's folder list share this listener and are told apart
		// by view id. In the folder list a tap opens that folder; in the main list only directory
		// rows react, loading through LOADING_DIALOG, and file rows are ignored.
		if (parent != null) {
			if(parent.getId() == R.id.vwFolder) {
				final int nPos = position;
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FileData fd = (FileData) m_adDirAdapter.getItem(nPos);
						m_adDirAdapter.ChangeDir(fd.getFilePath(), false);
						m_adDirAdapter.notifyDataSetChanged();
						m_adStrCurrentDir = fd.getFilePath();
						if (m_adTxtCurrentDir != null) {
							m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + m_adStrCurrentDir);
						}
					}					
				});
			} else if (parent.getId() == R.id.dataView) {
				FileData fd = (FileData) m_adapter.getItem(position);
				if (fd.isDirectory()) {
					m_strCurrDir = fd.getFilePath();
					showDialog(LOADING_DIALOG);
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.layout.file_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.find_item:
			DoFind();
			break;
		case R.id.sel_all_item: {
			// select all.
			int nSelCount = 0;
			// Select all marks each FileData and invert flips each one; both then redraw the list.
			for (int i = 0; i < m_adapter.getCount(); i++) {
				FileData fd = (FileData) m_adapter.getItem(i);
				fd.setSelected(true);
				nSelCount += 1;
			}
			m_adapter.notifyDataSetChanged();
			break;
		}
		case R.id.sel_rev_item: {
			int nSelCount = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				FileData fd = (FileData) m_adapter.getItem(i);
				if (!fd.isSelected()) {
					nSelCount += 1;
				}
				fd.setSelected(!fd.isSelected());
			}
			m_adapter.notifyDataSetChanged();
			break;
		}
		case R.id.view_item:
			DoView();
			break;

		case R.id.rename_item:
			DoRename();
			break;

		// Remove returns true here; the other items fall through to return false.
		case R.id.remove_item:
			DoRemove();
			return true;

		}

		return false;
	}

	/**
	 * Shows a text box preset with the last search. Each OK searches file names case-insensitively
	 * from m_nSearchStart, then selects and scrolls to the next match. With rows "Abc", "x", "tab"
	 * and text "ab", the first OK selects row 0, the second row 2, and the third finds nothing,
	 * shows the toast and starts over.
	 */
	void DoFind() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		final EditText txtFind = new EditText(this);		
		txtFind.setText(m_strSearchFilter);	
		b.setView(txtFind);
		b.setMessage(getString(R.string.strInputFind));
		b.setTitle(getString(R.string.strFind));
		b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strFilter = txtFind.getText().toString();
				if(m_strSearchFilter.length() == 0 || strFilter.compareToIgnoreCase(m_strSearchFilter) != 0){
					m_nSearchStart = 0;
					m_strSearchFilter = strFilter.toLowerCase();					 						
				}
				boolean bFoundOne = false;
				int nEnd = m_adapter.getCount();
				for(int i=m_nSearchStart; i<nEnd; i++){
					FileData fd = (FileData)m_adapter.getItem(i);
					File f = new File(fd.getFilePath());
					String strName = f.getName();
					strName = strName.toLowerCase();
					if(strName.contains(m_strSearchFilter)){
						final int k = i;
						m_adapter.setSelected(i, true);						
						m_adapter.notifyDataSetChanged();
						m_listView.clearFocus();						
						// Scrolling is posted to the list so that it runs after the list has taken
						// up the data change.
						m_listView.post(new Runnable() {
							@Override
							public void run() {
								m_listView.setSelection(k);								
							}
						});						
						m_nSearchStart = i + 1;
						bFoundOne = true;
						break;
					}
				}			
				// Not found: restart the next search from the top.
				if(!bFoundOne){
					m_nSearchStart = 0;
					Toast.makeText(getBaseContext(), getResources().getString(R.string.strNotFound), Toast.LENGTH_LONG).show();
				}
			}
		});
		final AlertDialog d = b.create();
		d.show();
	}
	
	/**
	 * Renames only the first selected row, inside its own folder: with "/sdcard/a.txt" and the new
	 * name "b.txt" the target is "/sdcard/b.txt". A missing source or an existing target shows a
	 * toast and changes nothing.
	 */
	void DoRename() {
		final int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
			return;
		} else {
			android.app.AlertDialog.Builder renameBuilder = new android.app.AlertDialog.Builder(this);
			
			final FileData fd = (FileData) m_adapter.getItem(i);
			final String strOldPath = fd.getFilePath();
			File f = new File(strOldPath);
			String strOldName = f.getName();

			renameBuilder.setTitle(getResources().getString(R.string.strRename));
			renameBuilder.setMessage(getResources().getString(R.string.strRenamePrompt));

			final EditText txtRename = new EditText(this);
			txtRename.setText(strOldName);
			renameBuilder.setView(txtRename);

			renameBuilder.setPositiveButton(getResources().getString(R.string.strOK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String strNewName = txtRename.getEditableText().toString();

					File fOld = new File(strOldPath);
					if (!fOld.exists()) {

						Toast.makeText(getApplicationContext(),
								String.format(getResources().getString(R.string.strFileNotExist), fOld.getAbsoluteFile()), Toast.LENGTH_LONG)
								.show();

						return;
					}
											
					String strNewPath = fOld.getParent();

					if (strNewPath.substring(strNewPath.length() - 1) != "/") {
						strNewPath = strNewPath + "/" + strNewName;
					} else {
						strNewPath = strNewPath + strNewName;
					}

					File fNew = new File(strNewPath);

					if (fNew.exists()) {

						Toast.makeText(getApplicationContext(),
								String.format(getResources().getString(R.string.strRenameFileExisted), fOld.getAbsoluteFile()), Toast.LENGTH_LONG)
								.show();

						return;
					}

					// On success the row takes the new path, and an encrypted file's PrivateDB
					// record moves from the old path to the new one.
					if (fOld.renameTo(fNew)) {
						m_adapter.updateFile(i, strNewPath, fd.isEncrypted());
						m_adapter.notifyDataSetChanged();
						if(fd.isEncrypted())
							PrivateDB.GetDB(getBaseContext()).updateFile(strOldPath, strNewPath);
					} else {
						Toast.makeText(getApplicationContext(),
								String.format(getResources().getString(R.string.strRenameFailTip), strNewName), Toast.LENGTH_SHORT).show();
					}
				}

			});

			renameBuilder.setNegativeButton(getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}

			});

			renameBuilder.create().show();
		}
	}

	/**
	 * Asks once, then deletes every selected entry that still exists. A missing one is skipped and
	 * keeps its row; a failed delete, such as a directory that is not empty, shows a toast and
	 * keeps its row; a deleted encrypted file also loses its PrivateDB record.
	 */
	void DoRemove() {
		int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
			return;
		} else {
			android.app.AlertDialog.Builder delBuilder = new android.app.AlertDialog.Builder(this);
			delBuilder.setTitle(getResources().getString(R.string.strDel));
			delBuilder.setMessage(getResources().getString(R.string.strDelPrompt));

			delBuilder.setPositiveButton(getResources().getString(R.string.strYes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					ArrayList<Integer> arDels = new ArrayList<Integer>();
					int i = m_adapter.getFirstSelected();
					while (i >= 0) {
						final FileData fd = (FileData) m_adapter.getItem(i);
						final String strFilePath = fd.getFilePath();
						File f = new File(strFilePath);
						if (!f.exists()) {
							i = m_adapter.getNextSelected();
							continue;
						}
						if (!f.delete()) {
							Toast.makeText(getApplicationContext(),
									String.format(getResources().getString(R.string.strDelFailTip), strFilePath), Toast.LENGTH_SHORT).show();
						} else {
							if(fd.isEncrypted())
								PrivateDB.GetDB(getBaseContext()).delFile(strFilePath);
							arDels.add(i);							
						}

						i = m_adapter.getNextSelected();
					}							
					
					// Rows are removed from the last collected index backwards, as in the worker,
					// so earlier indexes stay valid.
					for(int j=arDels.size()-1; j>=0; j--)
						m_adapter.delFile(arDels.get(j));
					
					m_adapter.notifyDataSetChanged();

				}

			});

			delBuilder.setNegativeButton(getResources().getString(R.string.strNo), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}

			});

			delBuilder.create().show();
		}
	}
	
	/**
	 * Opens a folder browser starting at "/mnt" in a dialog. On OK, each selected row is copied
	 * under its own name into the folder selected in that browser, directories with
	 * FileTools.copyFolder and files with FileTools.copyFile; each failure shows its own toast,
	 * and nothing happens when no folder is selected.
	 */
	void DoCopy() {
		int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
			return;
		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(getResources().getString(R.string.strCopy));
			
			LayoutInflater inflater = LayoutInflater.from(this);
		    final View v = inflater.inflate(R.layout.folder_view, null);
		    
		    m_adVwFolder = (ListView)v.findViewById(R.id.vwFolder);
		    m_adVwFolder.setAdapter(m_adapter);
		    m_adVwFolder.setOnItemClickListener(this);
		    
		    m_adDirAdapter = new DirAdapter(getBaseContext(), "/mnt");
			m_adVwFolder.setAdapter(m_adDirAdapter);
			
			m_adTxtCurrentDir = (TextView)v.findViewById(R.id.txtPath);
			m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + "/");
			m_adBtnUpFolder = (ImageButton)v.findViewById(R.id.btnUpFolder);
			m_adBtnUpFolder.setOnClickListener(this);
		    
		    b.setView(v);
		    			
			b.setPositiveButton(getResources().getString(R.string.strOK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					int i = m_adDirAdapter.getFirstSelected();
					if (i < 0)
						return;
					
					FileData fdDst = (FileData)m_adDirAdapter.getItem(i);
					String strDstDir = fdDst.getFilePath();
					
					int j = m_adapter.getFirstSelected();
					while (j >= 0) {
						String strDstPath = strDstDir;
						FileData fdSrc = (FileData) m_adapter.getItem(j);
						File fSrc = new File(fdSrc.getFilePath());
						String strFileName = fSrc.getName();
						strDstPath += "/";
						strDstPath += strFileName;
						File fDst = new File(strDstPath);
						if(fdSrc.isDirectory()){
							if(!FileTools.copyFolder(fdSrc.getFilePath(), strDstPath)){
								Toast.makeText(getBaseContext(),
										String.format(getResources().getString(R.string.strCopyFailed), strDstPath), Toast.LENGTH_SHORT).show();								
							}
						}else{							
							if(!FileTools.copyFile(fSrc, fDst)){
								Toast.makeText(getBaseContext(),
										String.format(getResources().getString(R.string.strCopyFailed), strDstPath), Toast.LENGTH_SHORT).show();
							}
						}

						j = m_adapter.getNextSelected();
					}
				}
			});

			b.setNegativeButton(getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}

			});

			b.create().show();
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the copy dialog's Up button, the only view that registers the activity itself as
		// its click listener. Unless the browser is at "/mnt", the adapter changes with the
		// current folder and true, and the current folder becomes its parent, so "/mnt/sdcard"
		// turns into "/mnt".
		if(v != null && v.getId() == R.id.btnUpFolder) {
			if (m_adStrCurrentDir != null && m_adStrCurrentDir.length() > 0) {				
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						File f = new File(m_adStrCurrentDir);
						if(f.getAbsolutePath().compareTo("/mnt") != 0) {
							m_adDirAdapter.ChangeDir(m_adStrCurrentDir, true);
							m_adDirAdapter.notifyDataSetChanged();
							m_adStrCurrentDir = f.getParent();
							if (m_adTxtCurrentDir != null) {
								m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + m_adStrCurrentDir);
							}
						}
					}					
				});
			}
		}
	}
	
	/**
	 * Returns the lower-cased extension with its dot, or null when there is no dot. A query after
	 * "?" is cut first, then anything from a "%" or "/" after the last dot; "/sdcard/Photo.JPG"
	 * gives ".jpg", and "/a.b/c" gives ".b" because the last dot is in a folder name.
	 */
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();
		}
	}
	
	/**
	 * Opens the first selected file with ACTION_VIEW, typed from its extension through
	 * MimeTypeMap; directories do nothing. Any exception, including the null extension of a name
	 * without a dot, ends in the open-failed toast.
	 */
	void DoView() {
		int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
			return;
		} else {
			FileData fd = (FileData) m_adapter.getItem(i);
			if (!fd.isDirectory()) {
				try {
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
					// substring(1) drops the leading dot, since MimeTypeMap takes the bare
					// extension.
					String mimeType = myMime.getMimeTypeFromExtension(fileExt(fd.getFilePath()).substring(1));
					File f = new File(fd.getFilePath());
					newIntent.setDataAndType(Uri.fromFile(f), mimeType);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.strOpenFailed), Toast.LENGTH_LONG).show();
				}

			}
		}
	}	

}

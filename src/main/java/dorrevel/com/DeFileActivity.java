/*
 * Shows the user's encrypted and hidden files in a list and, on a worker thread, decrypts or
 * encrypts the selected entries while a progress dialog reports on the UI thread. startProcessing
 * opens PROGRESS_DIALOG. onPrepareDialog (API 8 and up) or onCreateDialog (below API 8) then
 * starts a thread that walks the adapter's selection through doEndecrypt, which posts AESCryptFile
 * messages to m_handler. The handler updates the dialog and, on PM_ALLFIN, dismisses it and
 * refreshes the list. m_endeContext is shared between that thread and the dialog's Cancel button,
 * whose flag the loops check between files. Context-menu commands find, select, view, rename and
 * remove rows, keeping PrivateDB in step with files renamed or deleted on disk.
 */
package dorrevel.com;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DeFileActivity extends DorrevelActivity implements
		OnItemClickListener, OnClickListener 
{
	/**
	 * Holds the rows shown in m_listView and is also the source of the selection that every
	 * command walks with getFirstSelected and getNextSelected.
	 */
	private DeFileListAdapter m_adapter = null;
	private ListView m_listView = null;
	private DirAdapter m_adDirAdapter = null;
	/**
	 * Set to a directory's path when a directory row in the main list is tapped.
	 */
	private String m_strCurrDir = "/mnt";	
	/**
	 * Search state for DoFind: the lower-cased filter last used and the row index the next search
	 * starts from.
	 */
	private String m_strSearchFilter = "";
	private int m_nSearchStart = 0;
	
	/**
	 * Created in onCreate on the UI thread, so messages sent by the worker thread are handled
	 * there and may touch views and dialogs.
	 */
	private Handler m_handler = null;
	private static final int LOADING_DIALOG = 530;
	private static final int PROGRESS_DIALOG = 531;	
	/**
	 * Assigned only in onCreateDialog, so the handler's AESCryptFile cases need PROGRESS_DIALOG to
	 * have been shown at least once before the worker posts to it.
	 */
	private ProgressDialog m_dlgProgress = null;	
	/**
	 * One context reused for every file in a run. The worker reads bContinue and fills in the path
	 * and credentials. The progress dialog's Cancel button clears bContinue from the UI thread.
	 */
	private EndeContext m_endeContext = new EndeContext();
	/**
	 * When this is 1, files larger than MinFileHideSize are encrypted by moving them into a hidden
	 * folder instead of through AESCryptFile. Every other value takes the AESCryptFile path.
	 */
	private int m_encryptMethod = 0;
	
	/**
	 * Message codes for the loading spinner; PM_LOADINGFIN dismisses it and refreshes the list.
	 */
	final private static int PM_LOADINGSTART = 200;
	final private static int PM_LOADINGFIN = 201;
	private ProgressDialog m_dlgLoading = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires a window feature to be requested before setContentView, so this call
		// has to stay above it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.defile_panel);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);
		TextView txtTitle = ((TextView) findViewById(R.id.title));

		// 设置标题
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = ((TextView) findViewById(R.id.subTitle));
		txtSubTitle.setText(" - " + getString(R.string.PrivateDataCmd) + " - "
				+ getString(R.string.AllFilesCmd));

		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		// Opens the messaging app with the share text prefilled and an empty recipient.
		btnShare.setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View arg0) {
                  Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
                  sendIntent1.putExtra("sms_body", getString(R.string.strShare));
                  sendIntent1.putExtra("address", "");
                  sendIntent1.setType("vnd.android-dir/mms-sms");
                  startActivity(sendIntent1);
			  }
		});

		// Below API level 8 a hidden dummy tab is added to the TabHost
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(
					new TabHost.TabContentFactory() {
						@Override
						public View createTabContent(String tag) {
							return view;
						}
					}));
		}
		
		m_listView = (ListView) findViewById(R.id.dataView);
		m_adapter = new DeFileListAdapter(this);
		m_listView.setAdapter(m_adapter);

		// Long-pressing the list, or tapping m_btnSwitch, shows the menu built in
		// onCreateContextMenu.
		registerForContextMenu(m_listView);
		// Starts filling m_adapter; the list view observes the adapter, so rows appear as it is
		// notified.
		new DeFileTask(this).execute(m_adapter);
		m_listView.setOnItemClickListener(this);

		ImageButton m_btnReturn = (ImageButton) findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DeFileActivity.this.finish();
			}
		});

		// Opens the same context menu as a long-press, without needing a row to be held.
		m_btnSwitch = (ImageButton) findViewById(R.id.btnDial);
		m_btnSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_listView.showContextMenu();
			}
		});

		m_btnEnc = (ImageButton) findViewById(R.id.btnEnc);
		m_btnEnc.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no user row in PrivateDB, offers to open NewUserActivity (extras StartFrom
				// = 2). Otherwise it starts a run with false, which doEndecrypt treats as
				// decryption, but only if at least one row is selected; with none it shows a
				// toast.
				if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
                {
                    AlertDialog.Builder b = new AlertDialog.Builder(DeFileActivity.this);
                    b.setTitle(DeFileActivity.this.getString(R.string.strTip));
                    b.setMessage(DeFileActivity.this.getString(R.string.strNoUserChoice));
                    b.setPositiveButton(DeFileActivity.this.getString(R.string.strYes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent it = new Intent();
                            Bundle b = new Bundle();
                            b.putInt("StartFrom", 2);
                            it.putExtras(b);
                            it.setClass(DeFileActivity.this.getBaseContext(), NewUserActivity.class);
                            DeFileActivity.this.startActivity(it);
                        }
                    });
                    b.setNegativeButton(DeFileActivity.this.getString(R.string.strNo), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });

                    b.create().show();
                }
                else if (m_adapter.getFirstSelected() != -1)
					startProcessing(false);
				else
					Toast.makeText(
							v.getContext(),
							DeFileActivity.this.getResources().getString(
									R.string.strChooseItem), Toast.LENGTH_SHORT)
							.show();
			}
		});

		// Runs on the UI thread. The worker's per-file messages arrive here in order: PM_SETTEXT
		// with the file name, optionally PM_START and PM_INPROGRESS, and one PM_ALLFIN when the
		// run ends.
		m_handler = new Handler() {
			public void handleMessage(Message m) {
				switch (m.what) {
				case PM_LOADINGSTART:
					if (!DeFileActivity.this.isFinishing())
						showDialog(LOADING_DIALOG);
					break;
				case PM_LOADINGFIN:
					// m_dlgLoading exists only after LOADING_DIALOG has been shown once.
					m_dlgLoading.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
				case AESCryptFile.PM_START:
					// AESCryptFile or the hide branch sets the bar's maximum; the hide branch
					// always uses 1, so a single PM_INPROGRESS with 1 fills the bar.
					m_dlgProgress.setMax(m.arg1);
					break;
				case AESCryptFile.PM_SETTEXT:
					String s = m.getData().getString("MsgInfo");
					m_dlgProgress.setMessage(s);
					break;
				case AESCryptFile.PM_INPROGRESS:
					m_dlgProgress.setProgress(m.arg1);
					break;
				case AESCryptFile.PM_ALLFIN: // to do when finish
					// The dialog is dismissed rather than removed, so the same instance is reused
					// by the next showDialog(PROGRESS_DIALOG).
					m_dlgProgress.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}

	/**
	 * State of the folder picker used by DoCopy; it is shared with onItemClick and onClick, which
	 * navigate it.
	 */
	private ImageButton m_adBtnUpFolder = null;
	private TextView m_adTxtCurrentDir = null;
	private ListView m_adVwFolder = null;
	private String m_adStrCurrentDir = "/mnt";
	private ImageButton m_btnSwitch = null;
	private ImageButton m_btnEnc = null;
	
	@Override
	public Dialog onCreateDialog(int id) {
	    // Android calls this only the first time each id is shown; later showDialog calls reuse
	    // the returned dialog and go through onPrepareDialog only.
	    Dialog dialog_return = null;
		switch (id) {
		case LOADING_DIALOG: // 
			m_dlgLoading = new ProgressDialog(DeFileActivity.this);
			m_dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_dlgLoading.setMessage(this.getResources().getString(
					R.string.strLoading));
			m_dlgLoading.setIndeterminate(true);
			// Not cancelable by Back; the only way out of a run is the Cancel button below.
			m_dlgLoading.setCancelable(false);
			dialog_return = m_dlgLoading;
			break;
		case PROGRESS_DIALOG: // 
			m_dlgProgress = new ProgressDialog(DeFileActivity.this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(getString(R.string.strDecing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Clears the flag that doEndecrypt checks before each file. The file
							// in progress still finishes and the loop stops before the next one.
							m_endeContext.bContinue = false;
						}
					});
			// Below API 8, showDialog cannot carry a Bundle, so the worker starts here instead.
			// This happens only when the dialog is first created, always decrypts, and does not
			// set m_worker.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
				Thread th = new Thread() {
					public void run() {
						m_endeContext.bContinue = true;
						Boolean bEnOrDe = false;
						doEndecrypt(m_dlgProgress, bEnOrDe);
					}
				};
				th.start();
			}
			dialog_return = m_dlgProgress;
			break;
		default:
			dialog_return = null;
		}
		return dialog_return;
	}

	@Override
	public void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
		// Runs on every showDialog, including the first one right after onCreateDialog, so the API
		// 8+ worker starts once per run.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case LOADING_DIALOG:
			this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			break;
		case PROGRESS_DIALOG: {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)  {
			    // The reused dialog keeps the last run's progress; adding its negative resets it,
			    // e.g. 7 plus -7 gives 0.
			    m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());			    
				Thread th = new Thread() {
					public void run() {
						m_endeContext.bContinue = true;
						// The action chosen in startProcessing arrives through the Bundle passed
						// to showDialog.
						Boolean bEnOrDe = args.getBoolean("isEncryptAction");
						doEndecrypt((ProgressDialog) dialog, bEnOrDe);
					}
				};
				th.start();
				// Kept so startProcessing can see whether a run is still alive.
				m_worker = th;
			}
			break;
		}
		}
	}

	private Thread m_worker;

	@TargetApi(8)
	public void startProcessing(Boolean bEnOrDe) {
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
	    // The Bundle overload of showDialog exists from API 8, which is why the older branch
	    // cannot say whether to encrypt.
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
	        final Bundle args_local = new Bundle();
	        args_local.putBoolean("isEncryptAction", bEnOrDe);
            showDialog(PROGRESS_DIALOG, args_local);
	    }
	    else {
	        showDialog(PROGRESS_DIALOG);
	    }
    }

	/**
	 * Handles one path: a directory is walked recursively and each file is encrypted (true) or
	 * decrypted (false), with progress posted to m_handler. It returns 0 on success and a negative
	 * value otherwise. A directory always yields -1, whatever its children's results, and a file
	 * yields -1 when the run has been cancelled.
	 */
	int doEndecrypt(String filePath, Boolean bEnOrDe) {
		int nResult = -1;
		String strEnDe = "";
		if (bEnOrDe)
			strEnDe = getString(R.string.strEncrypt);
		else
			strEnDe = getString(R.string.strDecrypt);
		File f = new File(filePath);
		if (f.isDirectory()) {
			// listFiles gives null when the directory cannot be listed, and the method returns -1
			// without touching anything.
			File[] fileList = f.listFiles();
			if (fileList == null)
				return -1;
			int nLen = fileList.length;
			for (int j = 0; j < nLen; j++) {
				doEndecrypt(fileList[j].getAbsolutePath(), bEnOrDe);
			}
		} else {
			// Posted before any work, so the dialog names the file even if cancellation then skips
			// it.
			Message m = new Message();
			m.what = AESCryptFile.PM_SETTEXT;
			Bundle b = new Bundle();
			m.setData(b);
			b.putString("MsgInfo", strEnDe + filePath);
			m_handler.sendMessage(m);
			// These fields are refreshed for every file, because the same context object is reused
			// across the whole run.
			m_endeContext.strUserName = SettingInfo.getInstance().UserName;
			m_endeContext.strPassword = SettingInfo.getInstance().Password;
			m_endeContext.strCryptExt = ".zj";
			m_endeContext.handler = m_handler;
			m_endeContext.strPath = filePath;
			// Cancellation is checked per file, so a cancel during a directory walk skips the
			// remaining files while the recursion still visits them.
			if (m_endeContext.bContinue) {
				if (bEnOrDe) // Encrypt
				{
					// The hide path. A large file is moved, not rewritten, into
					// <storage>/.zj/.mydat under a name made from the current time in
					// milliseconds.
					if (m_encryptMethod == 1
							&& f.length() > SettingInfo.getInstance().MinFileHideSize) {
						m = new Message();
						m.what = AESCryptFile.PM_START;
						m.arg1 = 1;
						m_handler.sendMessage(m);
						String strHidePath = FileTools.getFileStorage(f
								.getAbsolutePath()) + "/.zj/.mydat";
						File f_hidePath = new File(strHidePath);
						f_hidePath.mkdirs();
						strHidePath += "/";
						strHidePath += Long.toString(System
								.currentTimeMillis());
						boolean bMoved = false;
						// From API 19, FileTools.moveFile is used; older versions rename in place.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							bMoved = FileTools.moveFile(f, new File(strHidePath));
						} else {
							bMoved = f.renameTo(new File(strHidePath));
						}

						if (bMoved) {
							int firstByte = FileTools
									.getFirstByte(strHidePath);
							if (firstByte != -1) {
								// XOR with 76 flips the stored first byte, and the decrypt branch
								// applies the same XOR to undo it. For a first byte of 65: 65 ^ 76
								// = 13 is written and saved as the tag, and later 13 ^ 76 = 65 is
								// written back. An empty file reports -1 and is left unchanged.
								firstByte = firstByte ^ 76;
								FileTools.putFileFirstBytes(strHidePath,
										firstByte);
							}
							// Records the original name and path, the hide path and the tag, so
							// decryption can find this entry by its hide path and restore it.
							PrivateDB database = PrivateDB.GetDB(getBaseContext());
							database.saveFile(SettingInfo.getInstance().UserName,
									f.getName(), f.getAbsolutePath(),
									3, true,
									strHidePath,
									true, firstByte);

							m = new Message();
							m.what = AESCryptFile.PM_INPROGRESS;
							m.arg1 = 1;
							m_handler.sendMessage(m);
							nResult = 0;
						} else {
							// On a failed move the error stays as the dialog text for 1.5 s before
							// the next file replaces it; nResult stays -1.
							m = new Message();
							m.what = AESCryptFile.PM_SETTEXT;
							b = new Bundle();
							m.setData(b);
							b.putString(
									"MsgInfo",
									f.getAbsolutePath() + "\r\n Error:"
											+ getString(R.string.strPackFail));
							m_handler.sendMessage(m);
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} else {
						// AES path: AESCryptFile reads its input and output names from
						// m_endeContext, with ".zj" as the extension.
						AESCryptFile acf = new AESCryptFile(this);
						nResult = acf.encryptFile(m_endeContext);
						// On a result of -10 on API 19 and up, a fixed permission message is shown
						// instead of the file's error. The worker then pauses 5 s with the message
						// on screen.
						if (nResult < 0) {
							m = new Message();
							m.what = AESCryptFile.PM_SETTEXT;
							b = new Bundle();
							m.setData(b);
							// process files that cannot be read
							if (nResult == -10 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) // KitKat
								b.putString("MsgInfo", getResources().getString(R.string.strNoPermission19));
							else
								b.putString("MsgInfo", filePath + "\r\n Error:"
										+ acf.getLastError());							
							m_handler.sendMessage(m);

							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Cleanup after a failed encryption: a leftover "<path>.zj" beside the
							// source is deleted unless the result was -9.
							if (bEnOrDe) {
								File fExted = new File(f.getAbsolutePath()
										+ ".zj");
								if (fExted.exists() && nResult != -9)
									fExted.delete();
							} else {
								String strFilePath = f.getAbsolutePath();
								String strNoExtPath = FileData.trimFileExt(
										strFilePath, ".zj");
								if (strFilePath.compareToIgnoreCase(strNoExtPath) != 0) {
									File fNoExt = new File(strNoExtPath);
									if (fNoExt.exists())
										fNoExt.delete();

								}
							}
						} 
						else {
							// A successful encryption is recorded under the ".zj" name and path;
							// the adapter row is renamed by the caller.
							PrivateDB database = PrivateDB.GetDB(getBaseContext());
							database.saveFile(
									SettingInfo.getInstance().UserName,
									f.getName() + ".zj",
									f.getAbsolutePath() + ".zj", -1, true);
						}
					}
				} else // to decrypt
				{
					// For hidden rows the caller passes the hide path, so this lookup finds the
					// saved entry. A null result, or an entry not marked hidden, goes to
					// AESCryptFile.
					PrivateDB database = PrivateDB.GetDB(getBaseContext());
					FileData fd = database.getFileDataViaHidePath(f
							.getAbsolutePath());
					if (fd == null || !fd.isHide()) {
						AESCryptFile acf = new AESCryptFile(this);
						nResult = acf.decryptFile(m_endeContext);
						if (nResult < 0) {
							m = new Message();
							m.what = AESCryptFile.PM_SETTEXT;
							b = new Bundle();
							m.setData(b);
							if (nResult == -10 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) // KitKat
								b.putString("MsgInfo", getResources().getString(R.string.strNoPermission19));
							else
								b.putString("MsgInfo", filePath + "\r\n Error:"
										+ acf.getLastError());
							m_handler.sendMessage(m);

							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							if (bEnOrDe) {
								File fExted = new File(f.getAbsolutePath()
										+ ".zj");
								if (fExted.exists() && nResult != -9)
									fExted.delete();
							} else {
								String strFilePath = f.getAbsolutePath();
								String strNoExtPath = FileData.trimFileExt(
										strFilePath, ".zj");	
								// The comparison is equal when the path had no ".zj" ending. In
								// that case there is no separate output file to remove, nor when
								// the output name was already taken (-9).
								if (strFilePath.compareToIgnoreCase(strNoExtPath) != 0 && nResult != -9) //exist
								{
									File fNoExt = new File(strNoExtPath);
									if (fNoExt.exists())
										fNoExt.delete();

								}
							}
						} 
						else { 
							// After a successful AES decryption the DB row for the encrypted path
							// is removed.
							database.delFile(f.getAbsolutePath());
						}
					} else { // Hide type
						// Hidden file: it is moved back to its saved original path, creating
						// missing parent folders first.
						m = new Message();
						m.what = AESCryptFile.PM_START;
						m.arg1 = 1;
						m_handler.sendMessage(m);
						File fDest = new File(fd.getFilePath());
						File fParent = new File(fDest.getParent());
						fParent.mkdirs();
						boolean bMoved = false;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
							bMoved = FileTools.moveFile(f,
									new File(fd.getFilePath()));
						} else { 
							bMoved = f
									.renameTo(new File(fd.getFilePath()));
						}

						if (bMoved) {
							// The DB row is dropped only after the file is back in place. A failed
							// move keeps both the file and the row, so the entry can be retried.
							database.delFile(fd.getHidePath());
							// A tag of -1 means the file was empty when hidden and its first byte
							// was never changed.
							if (fd.getHideTag() != -1) {
								int firstByte = fd.getHideTag() ^ 76;
								FileTools.putFileFirstBytes(
										fd.getFilePath(), firstByte);
							}
							m = new Message();
							m.what = AESCryptFile.PM_INPROGRESS;
							m.arg1 = 1;
							m_handler.sendMessage(m);
							// The restored file is registered with the media store, by the type
							// saved in its entry, so gallery and player apps can list it again.
							addToMediaStore(fd.getFileType(),
									fd.getFilePath());
							nResult = 0;
						} else {
							m = new Message();
							m.what = AESCryptFile.PM_SETTEXT;
							b = new Bundle();
							m.setData(b);
							b.putString(
									"MsgInfo",
									fd.getFilePath()
											+ "\r\n Error:"
											+ getString(R.string.strDepackFail));
							m_handler.sendMessage(m);
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		// Callers use only non-negative results, as success for a single file.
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
	 * Runs on the worker thread: walks the selected rows until the selection ends or Cancel clears
	 * bContinue. Each row's outcome is then reflected in the list, and PM_ALLFIN is posted exactly
	 * once at the end. The dialog argument is not read here.
	 */
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe) {
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
		for (int i = m_adapter.getFirstSelected(); 
		        i >= 0 && m_endeContext.bContinue;
		        i = m_adapter.getNextSelected()) {
			FileData fd = (FileData) m_adapter.getItem(i);
			// A directory row is processed recursively; its own row is never renamed or removed.
			if (fd.isDirectory()) {
				doEndecrypt(fd.getFilePath(), bEnOrDe);
			} else {
				String strFilePath = null;
				// A hidden row's file lives at its hide path, not at the path shown in the list.
				if (fd.isHide()) {
					strFilePath = fd.getHidePath();
				} else {
					strFilePath = fd.getFilePath();
				}
				int nResult = doEndecrypt(strFilePath, bEnOrDe);
				// Rows whose file failed stay in the list unchanged.
				if (nResult >= 0) {
					if (bEnOrDe) {
						int nFileSize = fd.getFileSizeEx();
						if (m_encryptMethod == 1
								&& nFileSize > SettingInfo.getInstance().MinFileHideSize) {
							// A file sent through the hide branch leaves its visible location, so
							// its row is queued for removal instead of being renamed.
							arDels.add(i);
							PrivateDB database = PrivateDB.GetDB(getBaseContext());
							database.delFile(fd.getFilePath());
						} else {
							// The AES branch writes "<path>.zj", so the row now points at the
							// encrypted file.
							updateFileOnUiThread(i, fd.getFilePath() + ".zj", true);
						}
					} 
					else { 
						if (fd.isHide()) {
							arDels.add(i);
							PrivateDB database = PrivateDB.GetDB(getBaseContext());
							database.delFile(fd.getFilePath());
						} 
						else {
							// After AES decryption the row takes the path without ".zj", matching
							// the file decryption left on disk.
							String strNoExtPath = FileData.trimFileExt(
									fd.getFilePath(), ".zj");	
							updateFileOnUiThread(i, strNoExtPath, false);
						}
					}
				}
			}
		}
		// Rows are removed from the highest index down, so earlier indices stay valid. With rows 2
		// and 5 queued, removing 5 first leaves row 2 where it was.
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = arDels.size() - 1; i >= 0; i--) {
					m_adapter.delFile(arDels.get(i));
				}
			}
		});
		// Sent after the removal is queued, so the UI thread removes the rows before PM_ALLFIN
		// refreshes the list.
		Message m = new Message();
		m.what = AESCryptFile.PM_ALLFIN;
		m_handler.sendMessage(m);
		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With an empty list, offers to open BrFileActivity; choosing it also closes this
		// activity.
		if (m_adapter.getCount() == 0) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.strTip));
			b.setMessage(getString(R.string.strNoEncFile));
			b.setPositiveButton(getString(R.string.strBrowse),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent();
							it.setClass(DeFileActivity.this.getBaseContext(),
									BrFileActivity.class);
							startActivity(it);
							DeFileActivity.this.finish();
						}
					});
			b.setNegativeButton(getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			b.create().show();
		}
	}

	/**
	 * Serves two lists. Taps in the DoCopy folder picker move the picker into that folder. Taps on
	 * a directory in the main list record it and show the loading spinner.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View vw, int position, long id) {
		if (arg0 != null) {
			if (arg0.getId() == R.id.vwFolder) { // Copy
				final int nPos = position;
				// Posted to the UI thread so the picker's adapter and path label change together.
				this.runOnUiThread(new Runnable() {
					public void run() {
						FileData fd = (FileData) m_adDirAdapter.getItem(nPos);
						m_adDirAdapter.ChangeDir(fd.getFilePath(), false);
						m_adDirAdapter.notifyDataSetChanged();
						m_adStrCurrentDir = fd.getFilePath();
						if (m_adTxtCurrentDir != null)
							m_adTxtCurrentDir.setText(getResources().getString(
									R.string.strCurrentDir)
									+ m_adStrCurrentDir);
					}
				});
			} else if (arg0.getId() == R.id.dataView) // Browse
			{
				// Taps on file rows do nothing here; files are opened through the View command.
				FileData fd = (FileData) m_adapter.getItem(position);
				if (fd.isDirectory()) {
					m_strCurrDir = fd.getFilePath();
					showDialog(LOADING_DIALOG);
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu resource is inflated for both the list's long-press and m_btnSwitch.
		getMenuInflater().inflate(R.layout.defile_menu, menu);
	}

	/**
	 * Only Remove reports the event as consumed (true); all other items fall through to false.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem mi) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) mi
				.getMenuInfo();

		switch (mi.getItemId()) {
		case R.id.find_item: {
			DoFind();
			break;
		}
		case R.id.sel_all_item: {
			FileData fd;
			int nSelCount = 0;
			// Marks every row selected; the list redraws once after the loop.
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				fd.setSelected(true);
				nSelCount++;
			}
			m_adapter.notifyDataSetChanged();
			break;
		}
		case R.id.sel_rev_item: {
			FileData fd;
			int nSelCount = 0;
			// Inverts each row's selection, so selected rows become unselected and the reverse.
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				if (!fd.isSelected())
					nSelCount++;
				fd.setSelected(!fd.isSelected());
			}
			m_adapter.notifyDataSetChanged();
			break;
		}
		case R.id.browse_item:
			DoBrowse();
			break;
		case R.id.view_item:
			DoView();
			break;		
		case R.id.rename_item:
			DoRename();
			break;
		case R.id.remove_item:
			DoRemove();
			return true;
		}

		return false;
	}

	/**
	 * Case-insensitive substring search over file names that resumes after the last hit. With hits
	 * at rows 3 and 7, OK selects 3 and then 7; the next OK finds nothing, shows a toast and
	 * resets to 0, and the one after that selects 3 again.
	 */
	void DoFind() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		final EditText txtFind = new EditText(this);
		txtFind.setText(m_strSearchFilter);
		b.setView(txtFind);
		b.setMessage(getString(R.string.strInputFind));
		b.setTitle(getString(R.string.strFind));

		b.setPositiveButton(getString(R.string.strOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FileData fd = null;
						File f = null;
						String strFilter = txtFind.getText().toString();

						int nEnd;
						// A new filter, or none saved yet, restarts the search at row 0; the
						// filter is stored lower-cased to match lower-cased names.
						if (m_strSearchFilter.length() == 0 || strFilter.compareToIgnoreCase(m_strSearchFilter) != 0) {
							m_nSearchStart = 0;
							m_strSearchFilter = strFilter.toLowerCase();
						}

						boolean bFoundOne = false;
						nEnd = m_adapter.getCount();
						// Only the first match from m_nSearchStart is selected; earlier selections
						// are not cleared.
						for (int i = m_nSearchStart; i < nEnd; i++) {
							fd = (FileData) m_adapter.getItem(i);
							f = new File(fd.getFilePath());
							String strName = f.getName();
							strName = strName.toLowerCase();
							if (strName.contains(m_strSearchFilter)) {
								m_adapter.setSelected(i, true);
								m_adapter.notifyDataSetChanged();
								m_listView.clearFocus();
								final int k = i;
								// Scrolling is posted so it runs after the list has processed
								// notifyDataSetChanged.
								m_listView.post(new Runnable() {
									@Override
									public void run() {
										m_listView.setSelection(k);
									}
								});
								// The next search continues from the row after this hit.
								m_nSearchStart = i + 1;
								bFoundOne = true;
								break;
							}
						}

						if (!bFoundOne) {
							m_nSearchStart = 0;
							Toast.makeText(
									getBaseContext(),
									getResources()
											.getString(R.string.strNotFound),
									Toast.LENGTH_LONG).show();
						}
					}
				});

		AlertDialog d = b.create();
		d.show();
	}
	
	/**
	 * Renames only the first selected row's file, within its current folder. The list row is
	 * updated, and the DB row too for encrypted files.
	 */
	void DoRename() {
		int i = m_adapter.getFirstSelected();
		if (i < 0)
			Toast.makeText(
					getApplicationContext(),
					DeFileActivity.this.getResources().getString(
							R.string.strChooseItem), Toast.LENGTH_SHORT).show();
		else {
			AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this);
			FileData fd = (FileData) m_adapter.getItem(i);
			final String strOldPath = fd.getFilePath();
			File f = new File(strOldPath);
			String strOldName = f.getName();
			final int idx = i;
			renameBuilder.setTitle(getResources().getString(
					R.string.strRename));
			renameBuilder.setMessage(getResources().getString(
					R.string.strRenamePrompt));

			// Use an EditText view to get user input.
			final EditText txtRename = new EditText(this);
			txtRename.setText(strOldName);
			renameBuilder.setView(txtRename);

			final FileData fdSave = fd;
			renameBuilder.setPositiveButton(
					getResources().getString(R.string.strOK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							String strNewName = txtRename.getEditableText().toString();
							File fOld = new File(strOldPath);
							// The file may have been moved or deleted since the list was loaded,
							// so it is checked again when OK is pressed.
							if (!fOld.exists()) {
								Toast.makeText(
										getApplicationContext(),
										String.format(getResources().getString(
												R.string.strFileNotExist),
												fOld.getAbsoluteFile()),
										Toast.LENGTH_LONG).show();
							} else {
								// The new path is the parent folder plus the typed name; the slash
								// check avoids doubling it when the parent is "/".
								String strNewPath = fOld.getParent();
								if (!strNewPath.endsWith("/"))
									strNewPath += "/" + strNewName;
								else
									strNewPath += strNewName;
								File fNew = new File(strNewPath);
								// An existing target is never overwritten; the user gets a toast
								// and nothing changes.
								if (fNew.exists()) {
									Toast.makeText(
											getApplicationContext(),
											String.format(getResources()
													.getString(
															R.string.strRenameFileExisted),
													fOld.getAbsoluteFile()),
											Toast.LENGTH_LONG).show();
								} else {
									boolean ret = fOld.renameTo(fNew);
									// The list and DB are updated only when renameTo succeeds, so
									// they never point at a name that does not exist.
									if (ret) {
										m_adapter.updateFile(idx, strNewPath,
												fdSave.isEncrypted());
										m_adapter.notifyDataSetChanged();
										// Update DB
										if (fdSave.isEncrypted()) {
											PrivateDB database = PrivateDB.GetDB(getBaseContext());
											database.updateFile(strOldPath,
													strNewPath);
										}
									} else {
										Toast.makeText(
												getApplicationContext(),
												String.format(
														getResources()
																.getString(
																		R.string.strRenameFailTip),
														strNewName),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					});

			renameBuilder.setNegativeButton(
					getResources().getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			renameBuilder.create().show();
		}
	}
	
	/**
	 * Deletes every selected row's file after confirmation and removes those rows from the list.
	 */
	void DoRemove() {
		final int i = m_adapter.getFirstSelected();
		if (i < 0)
			Toast.makeText(
					getApplicationContext(),
					DeFileActivity.this.getResources().getString(
							R.string.strChooseItem), Toast.LENGTH_SHORT).show();
		else {
			AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);
			delBuilder.setTitle(getResources().getString(R.string.strDel));
			delBuilder.setMessage(getResources()
					.getString(R.string.strDelPrompt));

			delBuilder.setPositiveButton(
					getResources().getString(R.string.strYes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							ArrayList<Integer> arDels = new ArrayList<Integer>();
							for (int i = m_adapter.getFirstSelected(); 
							        i>= 0;
								    i = m_adapter.getNextSelected()) {
								FileData fd = (FileData) m_adapter.getItem(i);
								String strFilePath = fd.getFilePath();
								File f = new File(strFilePath);
								if (f.exists()) {
									// A file that exists but cannot be deleted keeps its row and
									// DB entry. A file already missing from disk is still dropped
									// from both.
									if (!f.delete()) {
										Toast.makeText(
												getApplicationContext(),
												String.format(
														getResources()
																.getString(
																		R.string.strDelFailTip),
														strFilePath),
												Toast.LENGTH_SHORT).show();
										continue;
									}
								}
								// Before remove, we should update DB
								if (fd.isEncrypted()) {
									// Only encrypted rows have a DB entry to remove.
									PrivateDB database = PrivateDB.GetDB(getBaseContext());
									database.delFile(strFilePath);
								}
								arDels.add(i);
							}
							// Removed from the highest index down so queued indices keep pointing
							// at the same rows.
							for (int i = arDels.size() - 1; i >= 0; i--) {
								m_adapter.delFile(arDels.get(i));
							}
							m_adapter.notifyDataSetChanged();
						}
					});

			delBuilder.setNegativeButton(
					getResources().getString(R.string.strNo),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			delBuilder.create().show();
		}
	}

	/**
	 * Lets the user pick a destination folder, starting at "/", and copies each selected file into
	 * the selected folder there. Failures are reported one by one with a toast, and the loop goes
	 * on.
	 */
	void DoCopy() {
		int i = m_adapter.getFirstSelected();
		if (i < 0)
			Toast.makeText(
					getApplicationContext(),
					DeFileActivity.this.getResources().getString(
							R.string.strChooseItem), Toast.LENGTH_SHORT).show();
		else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getResources().getString(R.string.strCopy));

			View v = LayoutInflater.from(this).inflate(R.layout.folder_view,
					null);
			m_adVwFolder = (ListView) v.findViewById(R.id.vwFolder);
			m_adVwFolder.setAdapter(m_adapter);
			m_adVwFolder.setOnItemClickListener(this);

			// The picker ends up backed by DirAdapter; onItemClick and onClick navigate it by the
			// view id vwFolder and btnUpFolder.
			m_adDirAdapter = new DirAdapter(getBaseContext(), "/");
			m_adVwFolder.setAdapter(m_adDirAdapter);
			m_adTxtCurrentDir = (TextView) v.findViewById(R.id.txtPath);
			m_adTxtCurrentDir.setText(getResources().getString(
					R.string.strCurrentDir)
					+ "/");
			m_adBtnUpFolder = (ImageButton) v.findViewById(R.id.btnUpFolder);
			m_adBtnUpFolder.setOnClickListener(this);
			b.setView(v);

			b.setPositiveButton(getResources().getString(R.string.strOK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Nothing is copied unless a folder is selected in the picker.
							int i = m_adDirAdapter.getFirstSelected();
							if (i >= 0) {
								FileData fdDst = (FileData) m_adDirAdapter
										.getItem(i);
								String strDstDir = fdDst.getFilePath();
								for (int j = m_adapter.getFirstSelected(); j >= 0; j = m_adapter
										.getNextSelected()) {
									FileData fdSrc = (FileData) m_adapter
											.getItem(j);
									File fSrc = new File(fdSrc.getFilePath());
									String strFileName = fSrc.getName();
									String strDstPath = strDstDir;
									strDstPath += "/";
									strDstPath += strFileName;
									// The copy keeps the source file name inside the destination
									// folder.
									File fDst = new File(strDstPath);
									if (!FileTools.copyFile(fSrc, fDst)) {
										Toast.makeText(
												getBaseContext(),
												String.format(getResources()
														.getString(
																R.string.strCopyFailed),
														strDstPath),
												Toast.LENGTH_SHORT).show();
										continue;
									}
								}
							}
						}
					});

			b.setNegativeButton(getResources().getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});

			b.create().show();
		}
	}

	/**
	 * Handles the picker's up-folder button. It does nothing once the current folder is the root
	 * "/", and otherwise moves the picker and its label to the parent folder.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			if (v.getId() == R.id.btnUpFolder
					&& m_adStrCurrentDir != null
					&& m_adStrCurrentDir.length() > 0) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						File f = new File(m_adStrCurrentDir);
						if (f.getAbsolutePath().compareTo("/") == 0)
							return;
						else {
							m_adDirAdapter.ChangeDir(m_adStrCurrentDir, true);
							m_adDirAdapter.notifyDataSetChanged();
							// The path is taken from the File object, so the label follows
							// File.getParent.
							m_adStrCurrentDir = f.getParent();
							if (m_adTxtCurrentDir != null)
								m_adTxtCurrentDir.setText(getResources()
										.getString(R.string.strCurrentDir)
										+ m_adStrCurrentDir);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Returns the lower-cased extension including its dot, or null when there is no dot. A query
	 * after "?" is dropped, and the result is cut at "%" or "/". "/sd/Photo.JPG?x=1" gives ".jpg",
	 * and "/sd/a.b/file" gives ".b" because the last dot is in a folder name.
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
			ext = ext.toLowerCase();
			return ext;

		}
	}

	/**
	 * Opens the first selected plain file with whatever app handles its MIME type. Encrypted or
	 * hidden rows only get a toast asking for decryption first.
	 */
	public void DoView() {
		int i = m_adapter.getFirstSelected();
		if (i < 0)
			Toast.makeText(
					getApplicationContext(),
				    DeFileActivity.this.getResources().getString(
					R.string.strChooseItem), Toast.LENGTH_SHORT).show();
		else {
			FileData fd = (FileData) m_adapter.getItem(i);
			if (!fd.isDirectory()) {
				if(fd.isHide() || fd.isEncrypted()){
					Toast.makeText(
					getBaseContext(),
					getResources().getString(R.string.strDecryptToView),
					Toast.LENGTH_LONG).show();
					return;}    

				try {
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					Intent newIntent = new Intent(Intent.ACTION_VIEW);
					// substring(1) drops the dot for MimeTypeMap. A name with no dot makes fileExt
					// return null, and the resulting exception ends in the catch below with the
					// open-failed toast, as does a missing viewer.
					String mimeType = myMime.getMimeTypeFromExtension(fileExt(fd.getFilePath()).substring(1));
					File f = new File(fd.getFilePath());
					newIntent.setDataAndType(Uri.fromFile(f), mimeType);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
				}catch (Exception e) {
					Toast.makeText(getBaseContext(),getResources().getString(R.string.strOpenFailed),Toast.LENGTH_LONG).show();}
			}
		}
	}
	
	/**
	 * Opens BrFileActivity without closing this one.
	 */
	void DoBrowse()	{
		Intent it = new Intent();
		it.setClass(getBaseContext(), BrFileActivity.class);
		startActivity(it);
	}
	
	/**
	 * Gives the base activity the adapter behind the list.
	 */
	@Override
	public BaseAdapter getAdapter() {
		return m_adapter;}
	@Override
	public void onUpdateView() {
	}
	
	@Override public void onStop(){
        // Stops the adapter's background thread before the activity stops.
        m_adapter.stopBkThread();
        super.onStop();}
	
	/**
	 * Type 0 is audio, 1 image and 2 video; any other type is not registered.
	 */
	void addToMediaStore(int type, String filePath) {
		Uri uri = null;
		String strColumn = null;
		switch (type) {
		case 0:
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			strColumn = MediaStore.Audio.Media.DATA;
			break;
		case 1:
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			strColumn = MediaStore.Images.Media.DATA;
			break;
		case 2:
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			strColumn = MediaStore.Video.Media.DATA;
			break;
		default:
			return;
		}
		
		ContentValues values = new ContentValues(1);
		values.put(strColumn, filePath);
		
		// Inserts a row holding only the DATA column with the file's path.
		getContentResolver().insert(uri, values);
	}
}

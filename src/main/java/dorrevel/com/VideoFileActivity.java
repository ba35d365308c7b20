/*
 * Lists video files for selection and, from the encrypt button, either encrypts each selected file
 * with AESCryptFile or moves large files into a hidden storage folder, recording each result in
 * PrivateDB. The work runs on a background thread that is started when the progress dialog is
 * created (old SDKs) or prepared (Froyo and later). That thread reaches the UI only through
 * m_handler messages (PM_START, PM_SETTEXT, PM_INPROGRESS, PM_ALLFIN), which drive m_dlgProgress
 * and refresh the adapter. m_endeContext is shared by the worker and the dialog's Cancel button,
 * whose bContinue flag stops the loop before the next file. Context-menu actions (find, select all
 * or invert, play, rename, delete) act on the same adapter selection, which is walked with
 * getFirstSelected and getNextSelected.
 */
package dorrevel.com;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class VideoFileActivity extends DorrevelActivity implements
		OnClickListener, OnItemClickListener {

	/**
	 * Holds a FileData row for each listed file and its selected and hidden flags. Every action
	 * here reads its selection from this adapter.
	 */
	private VideoFileAdapter m_adapter;
	/**
	 * Backing list handed to the adapter in onCreate.
	 */
	private ArrayList<String> m_arFiles = new ArrayList<String>();
	private ImageButton m_btnEnc, m_btnView;

	/**
	 * Created at the end of onCreate, so it runs on the UI thread. Worker code posts progress and
	 * refresh messages here instead of touching views directly.
	 */
	private Handler m_handler;
	/**
	 * Built in onCreateDialog and reused by later showDialog calls for PROGRESS_DIALOG. The
	 * handler's progress messages update this dialog.
	 */
	private ProgressDialog m_dlgProgress;
	@SuppressWarnings("unused")
	private VideoFileTask m_task;
	private LinearLayout m_vwLoading;
	private ListView m_listView;

	// Search --->
	private String m_strSearchFilter = "";
	/**
	 * Index where the next Find scan begins. It is reset to 0 when the filter changes or a scan
	 * finds nothing.
	 */
	private int m_nSearchStart = 0;

	// Copy --->
	private DirAdapter m_adDirAdapter;
	/**
	 * Folder list inside the copy dialog built by DoCopy. It is shared with onItemClick and
	 * onClick (up-folder) while that dialog is open.
	 */
	private ListView m_adVwFolder;
	private TextView m_adTxtCurrentDir = null;
	private ImageButton m_adBtnUpFolder = null;
	/**
	 * Directory currently browsed in the copy dialog. It starts at the root and is updated on
	 * every folder click or up step.
	 */
	private String m_adStrCurrentDir = "/";

	// Encrypt @@@
	private EndeContext m_endeContext = new EndeContext();
	/**
	 * Dialog id used by showDialog, onCreateDialog and onPrepareDialog for the encrypt/decrypt
	 * progress dialog.
	 */
	private static final int PROGRESS_DIALOG = 275;
	/**
	 * 1 when the HideBigFile setting is on: files above MinFileHideSize are then marked hidden and
	 * moved instead of encrypted. 0 encrypts every selected file.
	 */
	private int m_encryptMethod = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature must be requested before setContentView, or the framework throws
		// when the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.video_file_panel);

		// *********** Custom title bar **********
		Window wnd = getWindow();
		wnd.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.EncryptCmd) + " - "
				+ getString(R.string.VideoCmd));
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the SMS composer with the share text as body and an empty recipient.
				Intent sendIntent1 = new Intent("android.intent.action.VIEW");
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});

		// ******* TabHost 触摸响应处理 ******
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			// On pre-Froyo SDKs, adds one tab with an empty indicator whose content is an
			// invisible TextView. TabHost needs setup() before addTab.
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("")
					.setContent(new TabContentFactory() {

						@Override
						public View createTabContent(String arg0) {
							return view;
						}
					}));
		}

		m_adapter = new VideoFileAdapter(this, m_handler, m_arFiles);

		m_listView = (ListView) findViewById(R.id.dataView);
		m_listView.setAdapter(m_adapter);
		// Enables the long-press menu on the list; the menu button below opens the same menu
		// through showContextMenu.
		registerForContextMenu(m_listView);

		ImageButton m_btnReturn = (ImageButton) findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		m_btnEnc = (ImageButton) findViewById(R.id.btnEnc);
		m_btnEnc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no user record there is no password to encrypt with, so the user is offered
				// NewUserActivity (StartFrom 2) instead.
				if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							VideoFileActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strNoUserChoice));
					b.setPositiveButton(getString(R.string.strYes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it = new Intent();
									Bundle b = new Bundle();
									b.putInt("StartFrom", 2);
									it.putExtras(b);
									it.setClass(getBaseContext(),
											NewUserActivity.class);
									startActivity(it);
								}
							});
					b.setNegativeButton(getString(R.string.strNo),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					AlertDialog dlg = b.create();
					dlg.show();
				} else {
					// -1 means no row is selected.
					if (m_adapter.getFirstSelected() == -1) {
						Toast.makeText(
								v.getContext(),
								getResources()
										.getString(R.string.strChooseItem),
								Toast.LENGTH_SHORT).show();
					} else {
						m_encryptMethod = SettingInfo.getInstance().HideBigFile ? 1
								: 0;

						// The hint dialog appears only while HidePromptCount is below 3, and each
						// showing increments and saves the count. For example, a count of 2 shows
						// it once more and becomes 3, after which taps go straight to processing.
						// The checkbox saves 4 (never show again) when ticked, or 0 when unticked.
						if (SettingInfo.getInstance().HidePromptCount < 3) {
							SettingInfo.getInstance().HidePromptCount++;
							PrivateDB.GetDB(VideoFileActivity.this
									.getBaseContext())
									.saveOneUserSetting(
											SettingInfo.getInstance().UserName,
											"HidePromptCount",
											Integer.toString(SettingInfo
													.getInstance().HidePromptCount));

							AlertDialog.Builder b = new AlertDialog.Builder(
									VideoFileActivity.this);
							b.setTitle(getString(R.string.strTip));
							b.setMessage(getString(R.string.strHideMsg));

							CheckBox checkBox = new CheckBox(
									VideoFileActivity.this);
							checkBox.setText(getString(R.string.strNeverRemindEnc));
							b.setView(checkBox);
							checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									PrivateDB
											.GetDB(
													VideoFileActivity.this
															.getBaseContext())
											.saveOneUserSetting(
													SettingInfo.getInstance().UserName,
													"HidePromptCount",
													isChecked ? "4" : "0");
									SettingInfo.getInstance().HidePromptCount = isChecked ? 4
											: 0;
									return;
								}
							});

							b.setNegativeButton(
									getString(R.string.strContinue),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Marks selected files larger than MinFileHideSize as
											// hidden, so doEndecrypt moves them instead of
											// encrypting them. Smaller files stay unmarked and are
											// encrypted.
											if (m_encryptMethod == 1) {
												int i = m_adapter
														.getFirstSelected();
												while (i >= 0) {
													FileData fd = (FileData) m_adapter
															.getItem(i);
													File f = new File(fd
															.getFilePath());
													if (f.length() > SettingInfo
															.getInstance().MinFileHideSize) {
														fd.setHide(true);
													}
													i = m_adapter
															.getNextSelected();
												}
											}
											startProcessing(true);
										}
									});

							// Opens ConfigActivity without processing anything, so the user can
							// change the hide settings first.
							b.setPositiveButton(
									getString(R.string.strResetHide),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent it = new Intent();
											it.setClass(getBaseContext(),
													ConfigActivity.class);
											startActivity(it);
										}
									});
							AlertDialog dlg = b.create();
							dlg.show();
						} else {
							// Same marking as the Continue button, used when the hint dialog is no
							// longer shown.
							if (m_encryptMethod == 1) {
								int i = m_adapter.getFirstSelected();
								while (i >= 0) {
									FileData fd = (FileData) m_adapter
											.getItem(i);
									File f = new File(fd.getFilePath());
									if (f.length() > SettingInfo.getInstance().MinFileHideSize) {
										fd.setHide(true);
									}
									i = m_adapter.getNextSelected();
								}
							}
							startProcessing(true);
						}
					}
				}
			}
		});

		m_btnView = (ImageButton) findViewById(R.id.btnDial);
		m_btnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DoView();
			}
		});

		// Receives all worker messages. Since the handler lives on the UI thread, the dialog and
		// adapter are updated in the order messages were sent.
		m_handler = new Handler() {

			public void handleMessage(Message m) {
				Bundle b;
				switch (m.what) {
				// arg1 carries the maximum progress value for the current file.
				case AESCryptFile.PM_START: // set progress max
					m_dlgProgress.setMax(m.arg1);
					break;
				case AESCryptFile.PM_SETTEXT: // set progress message
					b = m.getData();
					String szMsg = b.getString("MsgInfo");
					m_dlgProgress.setMessage(szMsg);
					break;
				case AESCryptFile.PM_INPROGRESS: // set progress position
					m_dlgProgress.setProgress(m.arg1);
					break;
				// Sent by onUpdateView; only refreshes the list.
				case PicBkThread.BMP_GOT: // update view
					m_adapter.notifyDataSetChanged();
					break;
				// Last message of each doEndecrypt run. It arrives after the posted row removals,
				// so the final refresh sees the shortened list.
				case AESCryptFile.PM_ALLFIN: // dismiss dialog
					m_dlgProgress.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
				}
			}
		};

		ImageButton m_btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_listView.showContextMenu();
			}
		});
	}

	/**
	 * Prepare dialog
	 * 
	 * @param id
	 *            dialog id
	 * @param args
	 *            Dialog parameters
	 */
	@Override
	public void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
		// Called on every showDialog for an id, unlike onCreateDialog. On Froyo and later the
		// worker is started here, reading the direction from the Bundle that startProcessing
		// passed to showDialog.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case PROGRESS_DIALOG:
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				// Resets the bar to 0 by adding the negative of the current progress.
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());

				// Kept in a field so startProcessing can tell whether a run is still alive.
				m_worker = new Thread() {
					public void run() {

						// Reset before each run because Cancel leaves the flag false.
						m_endeContext.bContinue = true;
						Boolean bEnOrDe = args.getBoolean("isEncryptAction");
						doEndecrypt((ProgressDialog) dialog, bEnOrDe);
					}
				};
				m_worker.start();
			}
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog outDlg;
		switch (id) {
		case PROGRESS_DIALOG:
			// On old SDKs the worker starts here with encryption always chosen, because
			// showDialog(int) carries no Bundle for onCreateDialog to read.
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(getString(R.string.strEncing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			// Back cannot dismiss the dialog; Cancel is the only way out. The button also
			// dismisses the dialog, as AlertDialog buttons do, while the worker finishes its
			// current file.
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(getString(R.string.strCancel), // 按钮上显示内容
					new DialogInterface.OnClickListener() {
						@Override
						// 按钮监听器
						public void onClick(DialogInterface arg0, int arg1) {
							// doEndecrypt checks this flag before each file and leaves its loop
							// when it is false.
							m_endeContext.bContinue = false;
						}
					});

			// For old sdk.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());

				new Thread() {
					public void run() {
						m_endeContext.bContinue = true;
						doEndecrypt(m_dlgProgress, true);
					}
				}.start();
			}

			outDlg = m_dlgProgress;
			break;

		default:
			outDlg = null;
		}
		return outDlg;
	}

	private Thread m_worker;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void startProcessing(Boolean bEnOrDe) {
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		// The Bundle carries the direction to onPrepareDialog, which starts the worker.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			Bundle b = new Bundle();
			b.putBoolean("isEncryptAction", bEnOrDe);
			showDialog(PROGRESS_DIALOG, b);
		} else {
			showDialog(PROGRESS_DIALOG);
		}
	}

	/**
	 * @param dialog
	 *            Process dialog
	 * @param bEnOrDe
	 *            Encrypt action if true, decrypt action if false
	 * @return 0
	 */
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe) {
		// Indexes of rows whose files were moved. They are removed on the UI thread after the
		// loop, in reverse so earlier removals do not shift later indexes: for [1, 4], row 4 goes
		// first, then row 1.
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
		String strEnDe;
		if (bEnOrDe)
			strEnDe = getString(R.string.strEncrypt);
		else
			strEnDe = getString(R.string.strDecrypt);

		int i = m_adapter.getFirstSelected();
		while (i >= 0) {
			FileData fd = (FileData) m_adapter.getItem(i);

			Message m = new Message();
			m.what = AESCryptFile.PM_SETTEXT;
			Bundle b = new Bundle();
			m.setData(b);
			b.putString("MsgInfo", strEnDe + fd.getFilePath());
			m_handler.sendMessage(m);

			// The context is refilled for every file; only strPath changes between files.
			m_endeContext.strUserName = SettingInfo.getInstance().UserName;
			m_endeContext.strPassword = SettingInfo.getInstance().Password;
			m_endeContext.strCryptExt = ".zj";
			m_endeContext.handler = m_handler;
			m_endeContext.strPath = fd.getFilePath();

			// Checked after the path message is sent, so a cancelled run leaves the skipped file's
			// path on screen.
			if (m_endeContext.bContinue == false)
				break;

			if (!fd.isHide()) {
				AESCryptFile acf = new AESCryptFile(this);

				int nResult;
				if (bEnOrDe)
					nResult = acf.encryptFile(m_endeContext);
				else
					nResult = acf.decryptFile(m_endeContext);

				// A negative result is a failure. -10 on KitKat and later shows the permission
				// message; any other failure shows the path and the last error. The 5-second sleep
				// keeps the text readable before the next file overwrites it.
				if (nResult < 0) {
					Message m1 = new Message();
					m1.what = AESCryptFile.PM_SETTEXT;
					Bundle b1 = new Bundle();
					m1.setData(b1);
					if ((nResult == -10)
							&& (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT))
						b1.putString("MsgInfo",
								getResources().getString(
										R.string.strNoPermission19));
					else
						b1.putString("MsgInfo", fd.getFilePath() + "\r\n Error:"
								+ acf.getLastError());
					m_handler.sendMessage(m1);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Removes the partial output: path + ".zj" when encrypting, or the path
					// without ".zj" when decrypting. It is kept when the result is -9.
					if (bEnOrDe) { // Delete encrypted file which may broken
									// will
									// encryption procedure.
						File fExted = new File(fd.getFilePath()
								+ ".zj");
						if (fExted != null && nResult != -9) {
							fExted.delete();
						}
					} else { // Delete decrypted file which may broken will
								// decryption procedure.
						String strNoExtPath = FileData.trimFileExt(
								fd.getFilePath(), ".zj");
						File fNoExt = new File(strNoExtPath);
						if (fNoExt != null && nResult != -9)
							fNoExt.delete();
					}
				} else {
					// On encryption, the new ".zj" file is recorded under the user with type 2,
					// the row is switched to it, and the original video is removed from
					// MediaStore. On decryption, the record is deleted and the row points at the
					// path without ".zj".
					if (bEnOrDe) {
						PrivateDB
								.GetDB(getBaseContext())
								.saveFile(
										SettingInfo.getInstance().UserName,
										fd.getAlias() + ".zj",
										fd.getFilePath()
												+ ".zj",
										2, true);
						m_adapter.updateFile(i, fd.getFilePath()
								+ ".zj", true);
						delFromMediaStore(fd.getFilePath(), fd.getMediaStoreId());
					} else {
						PrivateDB.GetDB(getBaseContext()).delFile(
								fd.getFilePath());
						String strNoExtPath = FileData.trimFileExt(
								fd.getFilePath(), ".zj");
						m_adapter.updateFile(i, strNoExtPath, false);
					}
				}
			} else {
				// A move counts as one step, so the bar's maximum is 1.
				Message m1 = new Message();
				m1.what = AESCryptFile.PM_START;
				m1.arg1 = 1;
				m_handler.sendMessage(m1);

				if (bEnOrDe) {
					File f = new File(fd.getFilePath());
					try {
						// Resolves links so the storage root below is found for the file's real
						// location. If that fails, the unresolved path is used.
						f = f.getCanonicalFile();
					} catch (Exception e) {
					}
					String strHidePath = FileTools.getFileStorage(f
							.getAbsolutePath());
					// The hidden copy goes to ".zj/.mydat" on the same storage as the file, named
					// by the current time in milliseconds. renameTo can only move files within one
					// filesystem, which is why the file's own storage is used.
					strHidePath += "/.zj/.mydat";
					(new File(strHidePath)).mkdirs();
					strHidePath += "/";
					strHidePath += Long.toString(System.currentTimeMillis());
					File fMd = new File(strHidePath);
					if (f.renameTo(fMd)) {
						fd.setHidePath(strHidePath);

						// The first byte is XORed with 0x4C and that value is stored as the hide
						// tag. Unhiding XORs the tag again, which restores the byte: 0x00 becomes
						// 0x4C and then 0x00 again. -1 (no byte read) leaves the file untouched
						// and stores -1.
						int firstByte = FileTools.getFirstByte(strHidePath);
						if (firstByte != -1) {
							firstByte ^= 0x4C;
							FileTools.putFileFirstBytes(strHidePath, firstByte);
						}
						PrivateDB
								.GetDB(getBaseContext())
								.saveFile(
										SettingInfo.getInstance().UserName,
										fd.getAlias(),
										fd.getFilePath(),
										2,
										true,
										strHidePath, true, firstByte);
						// Moved files leave the list once the loop ends.
						arDels.add(i);
						delFromMediaStore(fd.getFilePath(), fd.getMediaStoreId());

						Message m2 = new Message();
						m2.what = AESCryptFile.PM_INPROGRESS;
						m2.arg1 = 1;
						m_handler.sendMessage(m2);
					} else {
						Message m2 = new Message();
						m2.what = AESCryptFile.PM_SETTEXT;
						Bundle b1 = new Bundle();
						m2.setData(b1);
						b1.putString("MsgInfo", fd.getFilePath() + "\r\n Error:"
								+ getString(R.string.strPackFail));
						m_handler.sendMessage(m2);
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Unhides by renaming the hidden file back to its recorded path, dropping its
					// database record and restoring the first byte when a tag was saved.
					File f = new File(fd.getHidePath());
					if (f.renameTo(new File(fd.getFilePath()))) {
						PrivateDB.GetDB(getBaseContext()).delFile(
								fd.getFilePath());

						if (fd.getHideTag() != -1) {
							int firstByte = fd.getHideTag();
							firstByte ^= 0x4C;
							FileTools
									.putFileFirstBytes(fd.getFilePath(),
											firstByte);
						}
						arDels.add(i);
						Message m2 = new Message();
						m2.what = AESCryptFile.PM_INPROGRESS;
						m2.arg1 = 1;
						m_handler.sendMessage(m2);
					} else {
						Message m2 = new Message();
						m2.what = AESCryptFile.PM_SETTEXT;
						Bundle b1 = new Bundle();
						m2.setData(b1);
						b1.putString("MsgInfo", fd.getFilePath() + "\r\n Error:"
								+ getString(R.string.strDepackFail));
						m_handler.sendMessage(m2);
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			i = m_adapter.getNextSelected();
		}
		// Posted rather than run here because the adapter belongs to the UI thread. Queued before
		// PM_ALLFIN, so the removals happen before the final refresh.
		m_handler.post(new Runnable() {
			public void run() {
				for (int j = arDels.size() - 1; j >= 0; j--) {
					m_adapter.delFile(arDels.get(j));
				}
			}
		});
		Message m = new Message();
		m.what = AESCryptFile.PM_ALLFIN;

		m_handler.sendMessage(m);

		return 0;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void hideLoading() {
		m_vwLoading.setVisibility(View.GONE);
	}

	/**
	 * Only clicks in the copy dialog's folder list are handled: the clicked folder becomes the
	 * current directory.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View vw, int position,
			long id) {
		if ((arg0 != null) && (arg0.getId() == R.id.vwFolder)) {
			final int nPos = position;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FileData fd = (FileData) m_adDirAdapter.getItem(nPos);
					m_adDirAdapter.ChangeDir(fd.getFilePath(), false);
					m_adDirAdapter.notifyDataSetChanged();
					m_adStrCurrentDir = fd.getFilePath();
					if (m_adTxtCurrentDir != null) {
						m_adTxtCurrentDir
								.setText(getResources().getString(
										R.string.strCurrentDir)
										+ m_adStrCurrentDir);
					}
				}
			});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.layout.file_menu, menu);
		// The shared file menu is relabelled so its view item reads as Play for videos.
		MenuItem m = menu.findItem(R.id.view_item);
		if (m != null)
			m.setTitle(getString(R.string.strPlay));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) item
				.getMenuInfo();

		FileData fd;

		switch (item.getItemId()) {
		case R.id.find_item:
			DoFind();
			break;
		// Selects every row; the count is not read afterwards.
		case R.id.sel_all_item: {
			int nSelCount = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				fd.setSelected(true);
				nSelCount++;
			}
			m_adapter.notifyDataSetChanged();
			break;
		}

		// Inverts the selection of each row.
		case R.id.sel_rev_item: {
			int nSelCount = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				if (!fd.isSelected())
					nSelCount++;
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
		case R.id.remove_item:
			DoRemove();
			// Remove is the only action reported as handled; the others return false.
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Searches file names, ignoring case, for the typed text and selects the first hit at or after
	 * m_nSearchStart. Pressing OK again with the same text continues after that hit. For example,
	 * with matches at rows 2 and 5, the first OK selects 2 (next start 3), the second selects 5
	 * (next start 6), and the third finds nothing, shows a toast and resets to 0.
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
					public void onClick(DialogInterface dialog, int which) {
						String strFilter = txtFind.getText().toString();
						// Comparison ignores case, so retyping the same text in other case
						// continues the scan rather than restarting it.
						if ((m_strSearchFilter.length() == 0)
								|| (strFilter
										.compareToIgnoreCase(m_strSearchFilter) != 0)) {
							m_nSearchStart = 0;
							m_strSearchFilter = strFilter.toLowerCase();
						}

						boolean bFoundOne = false;
						int nEnd = m_adapter.getCount();
						loop: for (int i = m_nSearchStart; i < nEnd; i++) {
							FileData fd = (FileData) m_adapter.getItem(i);
							File f = new File(fd.getFilePath());
							String strName = f.getName();
							strName = strName.toLowerCase();
							final int k = i;
							if (strName.contains(m_strSearchFilter)) {
								m_adapter.setSelected(k, true);
								m_adapter.notifyDataSetChanged();
								m_listView.clearFocus();
								// Scrolling is posted so it runs after the list handles the data
								// change.
								m_listView.post(new Runnable() {

									@Override
									public void run() {
										m_listView.setSelection(k);
									}
								});
								m_nSearchStart = k + 1;
								bFoundOne = true;
								break loop;
							}
						}
						if (!bFoundOne) {
							m_nSearchStart = 0;
							Toast.makeText(
									getBaseContext(),
									getResources().getString(
											R.string.strNotFound),
									Toast.LENGTH_LONG).show();
						}
					}
				});
		AlertDialog d = b.create();
		d.show();
	}

	// Rename one file
	void DoRename() {
		// Only the first selected row is renamed.
		int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this);
			FileData fd = (FileData) m_adapter.getItem(i);
			final String strOldPath = fd.getFilePath();
			File f = new File(strOldPath);
			String strOldName = f.getName();

			renameBuilder.setTitle(getResources()
					.getString(R.string.strRename));
			renameBuilder.setMessage(getResources().getString(
					R.string.strRenamePrompt));
			final EditText txtRename = new EditText(this);
			txtRename.setText(strOldName);
			renameBuilder.setView(txtRename);
			renameBuilder.setPositiveButton(
					getResources().getString(R.string.strOK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String strNewName = txtRename.getEditableText()
									.toString();

							File fOld = new File(strOldPath);
							if (!fOld.exists()) {
								Toast.makeText(
										getApplicationContext(),
										String.format(
												getResources()
														.getString(
																R.string.strFileNotExist),
												fOld.getAbsoluteFile()),
										Toast.LENGTH_LONG).show();
								return;
							}
							String strNewPath = fOld.getParent();
							// Adds a separator unless the parent already ends with one, as the
							// root "/" does.
							if (strNewPath.substring(strNewPath.length() - 1).equals("/"))
								strNewPath = strNewPath + strNewName;
							else
								strNewPath = strNewPath + "/" + strNewName;

							File fNew = new File(strNewPath);
							// An existing target is never overwritten; the rename stops with a
							// toast.
							if (fNew.exists()) {
								Toast.makeText(
										getApplicationContext(),
										String.format(
												getResources()
														.getString(
																R.string.strRenameFileExisted),
												fOld.getAbsoluteFile()),
										Toast.LENGTH_LONG).show();
								return;
							}

							if (fOld.renameTo(fNew)) {
								// The row takes the new path. Encrypted files also have their
								// database record moved to the new path.
								m_adapter.updateFile(i, strNewPath,
										fd.isEncrypted());
								m_adapter.notifyDataSetChanged();
								if (fd.isEncrypted()) {
									PrivateDB.GetDB(getBaseContext())
											.updateFile(strOldPath, strNewPath);
								}
							} else {
								Toast.makeText(
										getApplicationContext(),
										String.format(
												getResources().getString(
														R.string.strRenameFailTip),
												strNewName), Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
			renameBuilder.setNegativeButton(
					getResources().getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			renameBuilder.create().show();
		}
	}

	/**
	 * Deletes every selected file after confirmation. Files already missing are skipped silently,
	 * failures show a toast and keep their row, and encrypted files also lose their database
	 * record.
	 */
	void DoRemove() {
		int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);

			delBuilder.setTitle(getResources().getString(R.string.strDel));
			delBuilder.setMessage(getResources()
					.getString(R.string.strDelPrompt));
			delBuilder.setPositiveButton(
					getResources().getString(R.string.strYes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<Integer> arDels = new ArrayList<Integer>();

							int i = m_adapter.getFirstSelected();
							while (i >= 0) {
								FileData fd = (FileData) m_adapter.getItem(i);
								String strFilePath = fd.getFilePath();
								File f = new File(strFilePath);
								if (!f.exists()) { // Not exist, skip it.
									i = m_adapter.getNextSelected();
									continue;
								}
								if (f.delete() == false) {
									Toast.makeText(
											getApplicationContext(),
											String.format(
													getResources()
															.getString(
																	R.string.strDelFailTip),
													strFilePath),
											Toast.LENGTH_SHORT).show();
								} else {
									if (fd.isEncrypted()) {
										PrivateDB.GetDB(getBaseContext())
												.delFile(strFilePath);
									}
									arDels.add(i);
								}
								i = m_adapter.getNextSelected();
							}
							// Reverse order keeps the remaining indexes valid while rows are
							// removed.
							for (int j = arDels.size() - 1; j >= 0; j--) {
								m_adapter.delFile(arDels.get(j));
							}
							m_adapter.notifyDataSetChanged();
						}
					});
			delBuilder.setNegativeButton(
					getResources().getString(R.string.strNo),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			delBuilder.create().show();
		}
	}

	/**
	 * Copies every selected file into the folder selected in a directory browser starting at the
	 * root. If no folder is selected, OK copies nothing; each failed copy shows its own toast.
	 */
	void DoCopy() {
		int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(getResources().getString(R.string.strCopy));
			View v = LayoutInflater.from(this).inflate(R.layout.folder_view,
					null);
			m_adVwFolder = (ListView) v.findViewById(R.id.vwFolder);
			m_adVwFolder.setAdapter(m_adapter);
			m_adVwFolder.setOnItemClickListener(this);
			m_adDirAdapter = new DirAdapter(getBaseContext(), "/");
			// The directory adapter replaces the file adapter set two lines above, so the dialog
			// lists folders.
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
						public void onClick(DialogInterface dialog, int which) {
							int i = m_adDirAdapter.getFirstSelected();
							if (i >= 0) {
								FileData fdDst = (FileData) m_adDirAdapter
										.getItem(i);
								String strDstDir = fdDst.getFilePath();

								int j = m_adapter.getFirstSelected();
								while (j >= 0) {
									FileData fdSrc = (FileData) m_adapter
											.getItem(j);
									File fSrc = new File(fdSrc.getFilePath());

									String strFileName = fSrc.getName();
									String strDstPath = strDstDir;
									strDstPath += "/";
									strDstPath += strFileName;
									// Target is destination folder + "/" + the source's file name.
									File fDst = new File(strDstPath);

									if (!FileTools.copyFile(fSrc, fDst)) {
										Toast.makeText(
												getBaseContext(),
												String.format(
														getResources()
																.getString(
																		R.string.strCopyFailed),
														strDstPath),
												Toast.LENGTH_SHORT).show();
									}

									j = m_adapter.getNextSelected();
								}
							}
						}
					});

			b.setNegativeButton(getResources().getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			b.create().show();
		}
	}

	@Override
	public void onClick(View v) {
		// Moves the copy dialog up one level: the directory adapter is asked to change from the
		// current folder with the up flag, then the current path becomes its parent. At the root
		// nothing happens.
		if ((v != null) && (v.getId() == R.id.btnUpFolder)) {
			if ((m_adStrCurrentDir != null) && (m_adStrCurrentDir.length() > 0)) {
				runOnUiThread(new Runnable() {

					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						File f = new File(m_adStrCurrentDir);
						if (f.getAbsolutePath().compareTo("/") != 0) {
							m_adDirAdapter.ChangeDir(m_adStrCurrentDir, true);
							m_adDirAdapter.notifyDataSetChanged();
							m_adStrCurrentDir = f.getParent();
							if (m_adTxtCurrentDir != null) {
								m_adTxtCurrentDir.setText(getResources()
										.getString(R.string.strCurrentDir)
										+ m_adStrCurrentDir);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Returns the lower-cased extension including its dot, or null when there is no dot. A query
	 * after "?" is dropped first, and the result is cut at "%" or "/". For example, "v/a.MP4?x=1"
	 * gives ".mp4", and "d.v1/file" gives ".v1".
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

	public void DoView() {
		int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		} else {
			FileData fd = (FileData) m_adapter.getItem(i);
			if (!fd.isDirectory()) {
				try {
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					Intent newIntent = new Intent(Intent.ACTION_VIEW);
					// substring(1) drops the dot for the MIME lookup. A null extension throws
					// here, and the catch below shows the open-failed toast.
					String mimeType = myMime.getMimeTypeFromExtension(fileExt(
							fd.getFilePath()).substring(1));

					File f = new File(fd.getFilePath());
					newIntent.setDataAndType(Uri.fromFile(f), mimeType);

					// Required when starting an activity from a context outside a task; here it
					// opens the player as its own task.
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
				} catch (Exception e) {
					Toast.makeText(
							getBaseContext(),
							getResources().getString(R.string.strOpenFailed),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Lets the base activity reach this list's adapter.
	 */
	@Override
	public BaseAdapter getAdapter() {
		return m_adapter;
	}

	/**
	 * Removes the video's thumbnail rows (matched by video_id) and then its media row (matched by
	 * _id) from external MediaStore, so it no longer shows in gallery apps.
	 */
	void delFromMediaStore(String filePath, long id) {
		ContentResolver cr = this.getContentResolver();
		cr.delete(
				Video.Thumbnails.EXTERNAL_CONTENT_URI, 
				"video_id=" + id, 
			    null);

		cr.delete(
				Video.Media.EXTERNAL_CONTENT_URI, 
				"_id=" + id, 
			    null);
	}

	/**
	 * May be called from any thread: it sends BMP_GOT through the handler, so the list refresh
	 * always runs on the UI thread.
	 */
	@Override
	public void onUpdateView() {
		Message m = m_handler.obtainMessage();
		m.getTarget().sendEmptyMessage(PicBkThread.BMP_GOT);
	}
	
}

/*
 * Presents a browsable list of the device's files and applies select, find, rename, delete, copy,
 * cut and paste to it. Navigation stores a target in m_strCurrDir and calls
 * showDialog(LOADING_DIALOG); the dialog callbacks then run loadDirToList, which refills the
 * FileExpAdapter and posts PM_LOADINGFIN to m_handler to close the spinner. Copy-paste runs on
 * m_copyThread, which reports through m_handler to drive the progress dialog and then asks for a
 * reload. Copy and cut share m_listCopiedFiles and m_bCut, which persist across directory changes
 * until the next paste.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FileExpActivity extends Activity implements AdapterView.OnItemClickListener {

	private ListView m_listView;
	private FileExpAdapter m_adapter;
	private ImageButton m_btnUpFolder;
	private String m_strCurrDir;
	private ArrayList<String> m_arFiles;
	private ImageButton m_btnEnc;
	private String m_strOldPath;

	private ImageButton m_btnMenu;
	/**
	 * Last search text, stored lower-case; DoFind compares it with new input to decide whether to
	 * restart the search.
	 */
	private String m_strSearchFilter = "";
	/**
	 * Adapter index where the next find starts, so repeated finds with the same text step through
	 * the matches.
	 */
	private int m_nSearchStart = 0;

	/**
	 * Absolute paths captured by copy or cut; paste reads them in the directory current at that
	 * time.
	 */
	private ArrayList<String> m_listCopiedFiles = new ArrayList<String>();
	/**
	 * True when the paths in m_listCopiedFiles came from cut, so paste moves them instead of
	 * copying.
	 */
	private boolean m_bCut = false;

	/**
	 * Messages from the copy thread: PM_START carries the item count in arg1 and PM_PROGRESS the
	 * loop index in arg1.
	 */
	private static final int PM_START = 300;
	private static final int PM_PROGRESS = 301;
	private static final int PM_ALLFIN = 310;

	/**
	 * PM_LOADINGSTART reopens the loading dialog after a copy; PM_LOADINGFIN closes it once the
	 * adapter holds the new directory.
	 */
	private static final int PM_LOADINGSTART = 200;
	private static final int PM_LOADINGFIN = 201;

	private ProgressDialog m_dlgProgress;
	private ProgressDialog m_dlgLoading;
	private Handler m_handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.fileexp_panel);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.ExplorerCmd));
		ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});
		// Below API 8 only, the tab host is set up with a single tab whose content is a hidden,
		// empty TextView.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO){
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			final TextView view = new  TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("")
					.setIndicator("")
					.setContent(new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return view;
						}}));
		}
		m_listView = (ListView) findViewById(R.id.dataView);
		m_arFiles = new ArrayList<String>();
		// The list starts with a single "/" entry and m_strCurrDir stays null until an entry is
		// tapped.
		m_arFiles.add("/");
		m_adapter = new FileExpAdapter(getBaseContext(), m_arFiles);
		TextView txtDir = (TextView) findViewById(R.id.txtDir);
		txtDir.setText(this.getResources().getString(R.string.strCurrentDir)
				+ "/");
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(this);
		this.registerForContextMenu(m_listView);

		ImageButton m_btnReturn = (ImageButton) findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		m_btnUpFolder = (ImageButton) findViewById(R.id.btnUpFolder);
		m_btnUpFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At "/" getParent() returns null, so the directory stays put; before the first
				// directory is entered, m_strCurrDir is null and the button does nothing.
				if (m_strCurrDir!=null &&m_strCurrDir.length() > 0) {
					File f = new File(m_strCurrDir);
					String s = f.getParent();
					if (s != null) {
						m_strCurrDir = s;
						showDialog(LOADING_DIALOG);
					}
				}
			}
		});

		m_btnMenu = (ImageButton) findViewById(R.id.btnDial);
		m_btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_listView.showContextMenu();
			}

		});
		
		// Runs on the UI thread, so the copy thread touches the dialogs and the adapter only
		// through these messages.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				switch (m.what) {
				case PM_START:

					m_dlgProgress.setMax(m.arg1);
					break;

				case PM_PROGRESS:

					m_dlgProgress.setProgress(m.arg1);
					break;

				case PM_ALLFIN:

					m_dlgProgress.dismiss();

					break;
				case PM_LOADINGSTART:
					if (!isFinishing())
						showDialog(LOADING_DIALOG);

					break;
				case PM_LOADINGFIN:
					// Posted from loadDirToList, which runs while the dialog is being shown, so
					// this dismiss is handled only after showDialog has returned.
					m_dlgLoading.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
				}
			}
		};

	}

	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog runs on
	 * every show.
	 */
	private static final int LOADING_DIALOG = 530;
	private static final int PROGRESS_DIALOG = 531;

	/**
	 * Runs on the UI thread from the dialog callbacks; reads the directory from m_strCurrDir, so
	 * that field must be set before showDialog(LOADING_DIALOG).
	 */
	void loadDirToList() {

		m_adapter.ChangeDir(m_strCurrDir, false);
		TextView txtDir = (TextView) findViewById(R.id.txtDir);
		txtDir.setText(this.getResources().getString(R.string.strCurrentDir)
				+ m_strCurrDir);

		Message m = new Message();
		m.what = PM_LOADINGFIN;
		m_handler.sendMessage(m);
	}

	/**
	 * Builds the spinner shown during directory loads and the horizontal bar shown while pasting
	 * copies.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case LOADING_DIALOG:
			m_dlgLoading = new ProgressDialog(this);
			m_dlgLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_dlgLoading.setMessage(this.getResources().getString(
					R.string.strLoading));
			m_dlgLoading.setIndeterminate(true);
			m_dlgLoading.setCancelable(false);

			// The three-argument onPrepareDialog is only called from API 8, so older devices load
			// the directory here, when the dialog is first built.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadDirToList();
					}
				});

			dialog = m_dlgLoading;
			break;
		case PROGRESS_DIALOG:
			m_dlgProgress = new ProgressDialog(this);

			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			m_dlgProgress.setTitle(getString(R.string.strCopying));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Interrupts the copy thread and drops the reference; any remaining
							// PM_* messages still arrive at the handler.
							if (m_copyThread != null && m_copyThread.isAlive())
								m_copyThread.interrupt();
							m_copyThread = null;

						}
					});
			// Subtracting the current value sets the bar back to zero.
			m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());

			dialog = m_dlgProgress;
			break;
		}
		return dialog;
	}

	/**
	 * Called on each showDialog, after onCreateDialog on the first show and alone on later shows.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case LOADING_DIALOG:
			// runOnUiThread on the UI thread runs loadDirToList at once, before the dialog
			// appears; its PM_LOADINGFIN message closes the dialog afterwards.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadDirToList();
					}
				});
			break;

		case PROGRESS_DIALOG:
			// Zeroes the bar for each new paste, since the ProgressDialog object is reused.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.fileexp_menu, menu);
	}

	/**
	 * Handles the list's context menu, which the menu button also opens; only remove reports the
	 * item as handled by returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int nSelCount = 0;
		FileData fd;
		switch (item.getItemId()) {
		case R.id.find_item:
			DoFind();
			break;
		case R.id.sel_all_item:
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				fd.setSelected(true);
				nSelCount++;
			}
			m_adapter.notifyDataSetChanged();
			break;

		// Flips every row's selection; for example selections [on, off, off] become [off, on, on].
		case R.id.sel_rev_item:
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				if (!fd.isSelected())
					nSelCount++;
				fd.setSelected(!fd.isSelected());

			}
			m_adapter.notifyDataSetChanged();
			break;
		case R.id.rename_item:
			DoRename();
			break;

		case R.id.remove_item:
			DoRemove();
			return true;

		case R.id.copy_item:
			DoCopy();
			break;

		case R.id.cut_item:
			DoCut();
			break;

		case R.id.paste_item:
			DoPaste();
			break;

		}
		return false;
	}

	/**
	 * Asks for text and selects the next entry whose file name contains it, ignoring case.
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
						// A new or changed filter restarts the search at index 0; repeating the
						// same text, in any case, continues after the previous match.
						if ((m_strSearchFilter.length() == 0)
								|| (strFilter.compareToIgnoreCase(m_strSearchFilter) != 0)) {
							m_nSearchStart = 0;
							m_strSearchFilter = strFilter.toLowerCase();
						}
						FileData fd;
						boolean bFoundOne = false;
						String s;
						final int nEnd = m_adapter.getCount();
						// Example: with "doc" matching rows 2 and 5, the first OK selects row 2
						// and sets the start to 3, the second selects row 5 and sets 6, and the
						// third finds nothing.
						for (int i = m_nSearchStart; i < nEnd; i++) {
							fd = (FileData) m_adapter.getItem(i);
							final File f = new File(fd.getFilePath());
							s = f.getName();
							s = s.toLowerCase();
							final int k = i;
							if (s.contains(m_strSearchFilter)) {
								m_adapter.setSelected(i, true);
								m_adapter.notifyDataSetChanged();
								m_listView.clearFocus();
								// Posted so the scroll happens after the list has handled
								// notifyDataSetChanged.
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
						// With no match from the start position onward, the next search wraps to
						// the top.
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
		Dialog d = b.create();
		d.show();
	}

	/**
	 * Renames the first selected entry; other selected entries are left alone.
	 */
	void DoRename() {
		FileData fd;
		int nSelCount = 0;
		for (int i = 0; i < m_adapter.getCount(); i++) {
			fd = (FileData) m_adapter.getItem(i);
			if (fd.isSelected())
				nSelCount++;
		}

		if (nSelCount <= 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this);
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				if (Boolean.valueOf(fd.isSelected())) {
					// Kept in a field because the OK listener reads it after this method has
					// returned.
					m_strOldPath = fd.getFilePath();
					break;

				}
			}
			renameBuilder.setTitle(getResources().getString(R.string.strRename));
			renameBuilder.setMessage(getResources().getString(
					R.string.strRenamePrompt));
			LinearLayout renameView = (LinearLayout) this.getLayoutInflater()
					.inflate(R.layout.input_layout, null);
			renameBuilder.setView(renameView);
			final EditText txtRename = new EditText(this);
			File f = new File(m_strOldPath);
			String strOldName = f.getName();
			txtRename.setText(strOldName);
			// The text field replaces the view set on the builder above, so the dialog shows this
			// field prefilled with the current name.
			renameBuilder.setView(txtRename);
			renameBuilder.setPositiveButton(
					getResources().getString(R.string.strOK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strNewName = txtRename.getEditableText()
									.toString();
							File fOld = new File(m_strOldPath), fNew;
							String strNewPath;
							// The new name goes into the current directory, or into the old file's
							// parent when no directory has been entered yet.
							if (m_strCurrDir == null) {
								strNewPath = fOld.getParent() + "/" + strNewName;
							} else if (m_strCurrDir.substring(m_strCurrDir.length() - 1) != "/") {
								strNewPath = m_strCurrDir + "/" + strNewName;
							} else {
								strNewPath = m_strCurrDir + strNewName;
							}
							fNew = new File(strNewPath);
							// On success the directory is reloaded so the list shows the new name.
							if (fOld.renameTo(fNew)) {
								showDialog(LOADING_DIALOG);

							} else {
								Toast.makeText(
										getApplicationContext(),
										String.format(
												getResources()
														.getString(
																R.string.strRenameFailTip),
												strNewName), Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
			renameBuilder.setNegativeButton(
					getResources().getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			renameBuilder.create().show();
		}
	}

	/**
	 * After confirmation deletes every selected entry, recursing into directories, with one toast
	 * per failure.
	 */
	void DoRemove() {
		FileData fd;
		int nSelCount = 0;
		for (int i = 0; i < m_adapter.getCount(); i++) {
			fd = (FileData) m_adapter.getItem(i);
			if (fd.isSelected())
				nSelCount++;
		}

		if (nSelCount <= 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);
			delBuilder.setTitle(getResources().getString(R.string.strDel));
			delBuilder.setMessage(getResources().getString(
					R.string.strDelPrompt));
			delBuilder.setPositiveButton(
					getResources().getString(R.string.strYes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FileData fd;

							for (int i = 0; i < m_adapter.getCount(); i++) {
								fd = (FileData) m_adapter.getItem(i);
								if (fd.isSelected()) {
									String s = fd.getFilePath();
									File f = new File(s);
									if (f.isDirectory()) {
										if (!FileTools.deleteRecursive(f))
											Toast.makeText(
													getApplicationContext(),
													String.format(
															getResources()
																	.getString(
																			R.string.strDelFailTip),
															s),
													Toast.LENGTH_SHORT).show();
									} else {
										if (!f.delete())
											Toast.makeText(
													getApplicationContext(),
													String.format(
															getResources()
																	.getString(
																			R.string.strDelFailTip),
															s),
													Toast.LENGTH_SHORT).show();
									}
								}
							}
							// Reloads even when some deletions failed, so the list matches what is
							// left on disk.
							showDialog(LOADING_DIALOG);
						}
					});
			delBuilder.setNegativeButton(
					getResources().getString(R.string.strNo),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			delBuilder.create().show();
		}
	}

	/**
	 * Records the selected paths for a later paste; no file is touched until then.
	 */
	void DoCopy() {
		FileData fd;
		int nSelCount = 0;
		for (int i = 0; i < m_adapter.getCount(); i++) {
			fd = (FileData) m_adapter.getItem(i);
			if (fd.isSelected())
				nSelCount++;
		}

		if (nSelCount <= 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		} else {
			m_bCut = false;
			// Each copy replaces the previous clipboard rather than adding to it.
			m_listCopiedFiles.clear();
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				if (fd.isSelected())
					m_listCopiedFiles.add(fd.getFilePath());
			}
		}

	}

	/**
	 * Same as DoCopy but flags the paths so paste moves them into the paste directory.
	 */
	void DoCut() {
		FileData fd;
		int nSelCount = 0;
		for (int i = 0; i < m_adapter.getCount(); i++) {
			fd = (FileData) m_adapter.getItem(i);
			if (fd.isSelected())
				nSelCount++;
		}

		if (nSelCount <= 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_SHORT).show();
		} else {
			m_bCut = true;
			m_listCopiedFiles.clear();
			for (int i = 0; i < m_adapter.getCount(); i++) {
				fd = (FileData) m_adapter.getItem(i);
				if (fd.isSelected())
					m_listCopiedFiles.add(fd.getFilePath());
			}
		}
	}

	/**
	 * Moves or copies the recorded paths into the current directory; an empty clipboard does
	 * nothing.
	 */
	void DoPaste() {
		if (m_listCopiedFiles.size() > 0) {
			if (m_bCut) {
				// moving
				String strOldPath, strNewPath;

				for (int i = 0; i < m_listCopiedFiles.size(); i++) {
					strOldPath = m_listCopiedFiles.get(i);
					File fOld = new File(strOldPath), fNew;
					if (m_strCurrDir.substring(m_strCurrDir.length() - 1) != "/") {
						strNewPath = m_strCurrDir + "/" + fOld.getName();
					} else {
						strNewPath = m_strCurrDir + fOld.getName();
					}
					fNew = new File(strNewPath);
					// The result of renameTo is not checked, so a failed move produces no message;
					// the reload below shows what happened.
					fOld.renameTo(fNew);
				}
				showDialog(LOADING_DIALOG);
			} else {
				showDialog(PROGRESS_DIALOG);
				// The list and directory are captured before the thread starts, so later UI
				// actions cannot change what this copy works on.
				final ArrayList<String> listFiles = new ArrayList<String>(m_listCopiedFiles);
				final String strDestDir = m_strCurrDir;
				m_copyThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Message m = new Message();
							m.what = PM_START;
							// Sets the bar's maximum to the number of top-level items to paste.
							m.arg1 = listFiles.size();
							m_handler.sendMessage(m);

							String strOldPath, strNewPath;

							for (int i = 0; i < listFiles.size(); i++) {
								strOldPath = listFiles.get(i);
								File fOld = new File(strOldPath), fNew;
								if (strDestDir.substring(strDestDir
										.length() - 1) != "/")
									strNewPath = strDestDir + "/"
											+ fOld.getName();
								else
									strNewPath = strDestDir + fOld.getName();
								fNew = new File(strNewPath);
								final String strFailedPath = strNewPath;
								// Directories go through FileTools.copyFolder and files through
								// FileTools.copyFile; a failure toasts the destination path and
								// the loop continues.
								if (fOld.isDirectory()) {
									if (!FileTools.copyFolder(strOldPath,
											strNewPath)) {
										// toasts must be shown from the UI thread
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														getBaseContext(),
														String.format(
																getResources()
																		.getString(
																				R.string.strCopyFailed),
																strFailedPath),
														Toast.LENGTH_SHORT).show();
											}
										});
									}
								} else {
									if (!FileTools.copyFile(fOld, fNew)) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														getBaseContext(),
														String.format(
																getResources()
																		.getString(
																				R.string.strCopyFailed),
																strFailedPath),
														Toast.LENGTH_SHORT).show();
											}
										});
									}
								}

								m = new Message();
								m.what = PM_PROGRESS;
								// Reports the zero-based index of the item just handled, so after
								// three items the bar stands at 2.
								m.arg1 = i;
								m_handler.sendMessage(m);

							}
							// After the last item the progress dialog is dismissed and a reload is
							// requested, so the pasted items show up.
							m = new Message();
							m.what = PM_ALLFIN;
							m_handler.sendMessage(m);
							m = new Message();
							m.what = PM_LOADINGSTART;
							m_handler.sendMessage(m);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				m_copyThread.start();
			}
		}
	}

	/**
	 * Set by DoPaste and cleared by the cancel button and onStop.
	 */
	private Thread m_copyThread = null;

	
	/**
	 * Returns the lower-case extension with its leading dot, or null when there is no dot; for
	 * example "/sdcard/dir.v2/readme" gives ".v2" and "Photo.JPG?x=1" gives ".jpg".
	 */
	private String fileExt(String url) { 
		
	    // Text from the first "?" on is removed before the extension is searched for.
	    if (url.indexOf("?") > -1) {
	    	
	        url = url.substring(0, url.indexOf("?"));
	        
	    }
	    
	    if (url.lastIndexOf(".") == -1) {
	    	
	        return null;
	        
	    } else {
	    	
	        String ext = url.substring(url.lastIndexOf("."));
	        
	        // The extension is cut at the first "%" and then at the first "/", so a dot in a
	        // folder name yields only the text between that dot and the next slash.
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
	 * Tapping a directory enters it; tapping a file asks the system to open it with a MIME type
	 * guessed from its extension.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View vw, int position, long id) {

		switch (arg0.getId()) {
		case R.id.dataView:
			FileData fd = (FileData) m_adapter.getItem(position);
			
			if (fd.isDirectory()) {			

				m_strCurrDir = fd.getFilePath();
				showDialog(LOADING_DIALOG);

			} else {
				try{
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
					// substring(1) drops the dot from fileExt; a path with no dot makes fileExt
					// return null, and the resulting exception ends in the toast below.
					String mimeType = myMime.getMimeTypeFromExtension(fileExt(fd.getFilePath()).substring(1));
					File f = new File(fd.getFilePath());
					newIntent.setDataAndType(Uri.fromFile(f),mimeType);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.startActivity(newIntent);
					
				}catch(Exception e){
					// Covers both a bad extension and no activity accepting the intent.
					Toast.makeText(getBaseContext(), getResources().getString(R.string.strOpenFailed), Toast.LENGTH_LONG).show();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Interrupts any paste still running once the activity is no longer visible, and drops the
	 * reference.
	 */
	@Override
	public void onStop() {
		if (m_copyThread != null) {
			if (m_copyThread.isAlive())
				m_copyThread.interrupt();
			m_copyThread = null;
		}

		super.onStop();
	}

}

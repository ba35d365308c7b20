/*
 * Lists protected audio files, which DeAudioFileTask loads into a DeAudioFileAdapter, and lets the
 * user select rows and restore them to plain files, or play, rename, delete, search or browse. A
 * run starts at the btnEnc button, which calls startProcessing, and that shows the managed
 * progress dialog. Creating or preparing that dialog starts a worker thread that runs doEndecrypt
 * over the adapter's selected rows. The worker does not use the dialog it is given: it posts PM_*
 * messages to m_handler on the main thread, which sets the bar's maximum, text and progress and
 * finally dismisses it. Cancel only clears m_endeContext.bContinue, which the worker checks before
 * each row, and the adapter's selection cursor (getFirstSelected, then getNextSelected) also
 * drives rename, remove and view.
 */
package dorrevel.com;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DeAudioFileActivity extends Activity implements OnItemClickListener, OnClickListener
{
	/**
	 * Each adapter item is a FileData, and its selected flag decides which rows every batch action
	 * below touches.
	 */
	private ListView m_listView;
	private DeAudioFileAdapter m_adapter;
	private Handler m_handler;
	/**
	 * Search state kept between find dialogs: the lower-cased filter and the index where the next
	 * search resumes. DoFind resets both when the text changes or no further match is found.
	 */
	private String m_strSearchFilter = "";
	private int m_nSearchStart = 0;

	/**
	 * Folder picker state built by DoCopy; m_adStrCurrentDir is the directory shown and is moved
	 * by row taps and the up button.
	 */
	private ListView m_adVwFolder;
	private DirAdapter m_adDirAdapter;
	private TextView m_adTxtCurrentDir = null;
	private ImageButton m_adBtnUpFolder = null;
	private String m_adStrCurrentDir = "/";

	private ImageButton m_btnEnc;
	private ImageButton m_btnView;

	/**
	 * Built once in onCreateDialog and reused for later runs; only m_handler updates it while a
	 * run is going.
	 */
	private ProgressDialog m_dlgProgress;
	/**
	 * Id passed to showDialog so onCreateDialog and onPrepareDialog know which dialog to build.
	 */
	private static final int PROGRESS_DIALOG = 275;
	/**
	 * Shared by the main and worker threads: the dialog's Cancel button clears bContinue, and
	 * doEndecrypt refills the path, credentials and handler before each file.
	 */
	private EndeContext m_endeContext = new EndeContext();

	@TargetApi(8)
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // This line
																// needs to be
																// before
																// setContentView
		setContentView(R.layout.deaudio_file_panel);
		// The custom title layout is applied only after setContentView, once the window has been
		// requested with FEATURE_CUSTOM_TITLE.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		// Init title.
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - " + getString(R.string.PrivateDataCmd) + " - " + getString(R.string.MusicCmd));

		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Opens the messaging composer with the share text filled in and an empty
				// recipient.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms");
				startActivity(sendIntent1);
			}
		});

		//
		// 清除Tabbar的底色（带有平台APILEVEL判定）
		//
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
		{
			// Below API 8 the TabHost is set up with one tab whose tag and indicator are empty and
			// whose content is a TextView set to GONE.
			final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(new TabHost.TabContentFactory()
			{
				@Override
				public View createTabContent(String tag)
				{
					return view;
				}
			}));
		}

		m_adapter = new DeAudioFileAdapter(getBaseContext());
		m_listView = (ListView) findViewById(R.id.dataView);
		m_listView.setAdapter(m_adapter);
		// The context menu is attached to the file list, and the menu button further down opens
		// the same menu through showContextMenu.
		registerForContextMenu(m_listView);

		// Fills m_adapter asynchronously, so rows can appear after onCreate returns.
		new DeAudioFileTask(DeAudioFileActivity.this).execute(m_adapter);

		ImageButton m_btnReturn = (ImageButton) findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		m_btnEnc = (ImageButton) findViewById(R.id.btnEnc);
		m_btnEnc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 先判断用户选择是否为空
				if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
				{
					// When no user is recorded, no run starts; the dialog offers to open
					// NewUserActivity instead.
					AlertDialog.Builder b = new AlertDialog.Builder(DeAudioFileActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strNoUserChoice));
					b.setPositiveButton(getString(R.string.strYes), new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent it = new Intent();
							Bundle b = new Bundle();
							b.putInt("StartFrom", 2);// 表示从加密文件页面启动
							it.putExtras(b);
							it.setClass(getBaseContext(), NewUserActivity.class);
							startActivity(it);
						}
					});
					b.setNegativeButton(getString(R.string.strNo), new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					b.create().show();
				}
				else if (m_adapter.getFirstSelected() == -1)
				{
					// With no row selected only a hint toast is shown; otherwise the else branch
					// starts a run with false, which takes the decrypt and unhide path in
					// doEndecrypt.
					Context ctx = v.getContext();
					Toast.makeText(ctx, getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
				}
				else
					startProcessing(false);
			}
		});

		m_btnView = (ImageButton) findViewById(R.id.btnDial);
		m_btnView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DoView();
			}
		});

		// Created on the main thread, so every message the worker posts is handled there and may
		// touch the dialog and adapter.
		m_handler = new Handler()
		{
			public void handleMessage(Message m)
			{
				switch (m.what)
				{
					case AESCryptFile.PM_START:
						// For hidden rows the worker sends arg1 = 1 before each file, so the bar's
						// maximum is 1 for that file.
						m_dlgProgress.setMax(m.arg1);
						break;
					case AESCryptFile.PM_SETTEXT:
					{
						String s = m.getData().getString("MsgInfo");
						m_dlgProgress.setMessage(s);
					}
					break;
					case AESCryptFile.PM_INPROGRESS:
						m_dlgProgress.setProgress(m.arg1);
						break;
					case AESCryptFile.PM_ALLFIN:
						// Last message of a run: it closes the dialog and refreshes the list after
						// the worker's row changes.
						m_dlgProgress.dismiss();
						m_adapter.notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		};

		ImageButton m_btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_listView.showContextMenu();
			}
		});
	}

	@TargetApi(8)
	@SuppressLint("NewApi")
	@Override
	public void onPrepareDialog(int id, final Dialog dialog, Bundle args)
	{
		// On API 8 and above this runs on every showDialog call, and this is where each run's
		// worker starts.
		super.onPrepareDialog(id, dialog);
		final Bundle arg = args;
		
		switch(id)
		{
		case PROGRESS_DIALOG:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				// Adding the negated current progress brings the reused bar back to 0, for example
				// 7 plus -7.
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
				// Kept in m_worker so startProcessing can refuse a new run while this thread is
				// alive.
				m_worker = new Thread()
				{
					public void run()
					{
						// Set true at the start so a Cancel from an earlier run does not stop this
						// one at its first row.
						m_endeContext.bContinue = true;
						Boolean bEnOrDe = arg.getBoolean("isEncryptAction");
						doEndecrypt((ProgressDialog)dialog, bEnOrDe);
					}
				};
				m_worker.start();
			}
			break;
		default:
			break;
		}		
	}
	
	@TargetApi(8)
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
		case PROGRESS_DIALOG:
			// Not cancelable, so Back does not close it. The Cancel button only clears bContinue,
			// and the dialog stays up until the worker's PM_ALLFIN arrives.
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(getString(R.string.strDecing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(getString(R.string.strCancel),
					new Dialog.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							m_endeContext.bContinue = false;
						}
					});
			if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.FROYO)
			{
				// Below API 8 the run starts here with false and is not stored in m_worker.
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());				
				new Thread()
				{
					public void run()
					{
						m_endeContext.bContinue = true;
						doEndecrypt(m_dlgProgress, false);
					}
				}.start();
			}
			dialog = m_dlgProgress;
			break;
		default:
			dialog = null;
			break;
		}	
		
		return dialog;
	}

	private Thread m_worker;

	@TargetApi(8)
	@SuppressLint("NewApi")
	public void startProcessing(Boolean bEnOrDe)
	{
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		// The Bundle overload of showDialog exists only from API 8, so older platforms call the
		// plain one and carry no action flag.
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.FROYO)
		{
			Bundle b = new Bundle();
			b.putBoolean("isEncryptAction", bEnOrDe);
			showDialog(PROGRESS_DIALOG, b);
		}
		else
			showDialog(PROGRESS_DIALOG);
	}

	/**
	 * Runs on the worker thread. It walks the selected rows, restores or protects each one, and
	 * reports through m_handler. Hidden rows that are moved are collected and removed from the
	 * list at the end. It returns 0 in every case.
	 */
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe)
	{
		AESCryptFile acf;
		int nResult;
		String strEnDe;
		// Indices of rows that leave the list. Only the hidden-file branches add to it.
		final ArrayList<Integer> arDels = new ArrayList<Integer>();

		if (bEnOrDe)
			strEnDe = getString(R.string.strEncrypt);
		else
			strEnDe = getString(R.string.strDecrypt);
		// The adapter's selection cursor gives the next selected index and a negative value when
		// no selected rows remain.
		for (int i = m_adapter.getFirstSelected(); i >= 0; i = m_adapter.getNextSelected())
		{
			FileData fd = (FileData) m_adapter.getItem(i);
			Message m = new Message();
			m.what = AESCryptFile.PM_SETTEXT;
			Bundle b = new Bundle();
			m.setData(b);
			b.putString("MsgInfo", strEnDe + fd.getFilePath());
			m_handler.sendMessage(m);
			m_endeContext.strUserName = SettingInfo.getInstance().UserName;
			m_endeContext.strPassword = SettingInfo.getInstance().Password;
			m_endeContext.strCryptExt = ".zj";
			m_endeContext.handler = m_handler;
			m_endeContext.strPath = fd.getFilePath();

			// Checked after the row's text is posted, so Cancel takes effect between files and
			// never interrupts a file that has already started.
			if (m_endeContext.bContinue == false)
			{
				break;
			}

			if (fd.isHide() == false) // 隐藏文件使用非加密方式处理
			{
				// A new AESCryptFile is created for each file and works from m_endeContext. A
				// negative result counts as a failure.
				acf = new AESCryptFile(this);
				if (bEnOrDe)
					nResult = acf.encryptFile(m_endeContext);
				else
					nResult = acf.decryptFile(m_endeContext);
				if (nResult < 0) // 操作返回错误
				{
					// 发送失败提示信息
					Message m1 = new Message();
					m1.what = AESCryptFile.PM_SETTEXT;
					Bundle b1 = new Bundle();
					m1.setData(b1);
					// On API 19 and above, result -10 shows the permission message instead of the
					// path and last error.
					if (nResult == -10 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
					{
						b1.putString("MsgInfo", getResources().getString(R.string.strNoPermission19));
					}
					else
					{
						b1.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + acf.getLastError());
					}
					m_handler.sendMessage(m1);
					try
					{
						// The pause keeps the failure text on screen for 5 s before the next row's
						// text replaces it.
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					// 删除加密文件残留
					if (bEnOrDe)
					{
						// Removes partial output of a failed encryption: for /sdcard/a.mp3 that is
						// /sdcard/a.mp3.zj. On result -9 the file is kept.
						File fExted = new File(fd.getFilePath() + ".zj");
						if (fExted.exists() && nResult != -9)
							fExted.delete();
					}
					else
					{
						// Removes partial output of a failed decryption, but only when trimFileExt
						// returns a different path, so the source file itself is never deleted. On
						// result -9 the output is kept.
						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						if (fd.getFilePath().compareToIgnoreCase(strNoExtPath) != 0 && nResult != -9)
						{
							File fNoExt = new File(strNoExtPath);
							if (fNoExt.exists())
								fNoExt.delete();
						}
					}
				}
				else
				{
					// 操作成功，更新数据库与界面
					if (bEnOrDe)
					{
						// After encryption the record is saved under the alias plus ".zj", and the
						// row is updated in place rather than removed.
						PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName,
								fd.getAlias() + ".zj", fd.getFilePath() + ".zj", 0, true);
						m_adapter.updateFile(i, fd.getFilePath() + ".zj", true);
					}
					else
					{
						// After decryption the record is removed by its encrypted path, the row
						// switches to the plain path, and the media scanner is told about the
						// file.
						PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						m_adapter.updateFile(i, strNoExtPath, false);
						addToMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, strNoExtPath);
					}
				}
			}
			else
			{
				// Hidden rows do not report fine progress, so each one has a bar of 1 step that is
				// filled on success.
				Message m1 = new Message();
				m1.what = AESCryptFile.PM_START;
				m1.arg1 = 1;
				m_handler.sendMessage(m1);

				if (bEnOrDe)
				{
					File f = new File(fd.getFilePath());
					// The file is moved to <storage>/.zj/.mydat and named after the current
					// millisecond count.
					String strHidePath = FileTools.getFileStorage(fd.getFilePath()) + "/.zj/.mydat";
					new File(strHidePath).mkdirs();
					strHidePath += "/";
					strHidePath += Long.toString(System.currentTimeMillis());
					if (f.renameTo(new File(strHidePath)))
					{
						fd.setHidePath(strHidePath);
						// 改写首字节，并在数据库中保存隐藏记录
						nResult = FileTools.getFirstByte(strHidePath);
						if (nResult != -1)
						{
							nResult ^= 0x4c;
							FileTools.putFileFirstBytes(strHidePath, nResult);
						}
						PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, fd.getAlias(),
								fd.getFilePath(), 0, true, strHidePath, true, nResult);
						// The row is only recorded here; it is removed on the main thread after
						// the loop.
						arDels.add(i);

						Message m2 = new Message();
						m2.what = AESCryptFile.PM_INPROGRESS;
						m2.arg1 = 1;
						m_handler.sendMessage(m2);
					}
					else
					{
						Message m1_1 = new Message();
						m1_1.what = AESCryptFile.PM_SETTEXT;
						Bundle b1_1 = new Bundle();
						m1_1.setData(b1_1);
						b1_1.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + getString(R.string.strPackFail));
						m_handler.sendMessage(m1_1);
						try
						{
							// A shorter pause than in the cipher branch keeps the pack failure
							// text readable.
							Thread.sleep(1500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Restoring a hidden file moves it from its hide path back to the listed path
					// and recreates the parent folders first.
					File f = new File(fd.getHidePath());
					File fDest = new File(fd.getFilePath());
					new File(fDest.getParent()).mkdirs();
					if (f.renameTo(new File(fd.getFilePath())))
					{
						PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
						// 恢复隐藏标志
						if (fd.getHideTag() != -1)
						{
							// Undoes the first-byte XOR with the saved tag; a tag of -1 means the
							// byte was never changed.
							nResult = fd.getHideTag() ^ 0x4c;
							FileTools.putFileFirstBytes(fd.getFilePath(), nResult);
						}
						arDels.add(i);
						addToMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fd.getFilePath());

						Message m2 = new Message();
						m2.what = AESCryptFile.PM_INPROGRESS;
						m2.arg1 = 1;
						m_handler.sendMessage(m2);
					}
					else
					{
						Message m1_1 = new Message();
						m1_1.what = AESCryptFile.PM_SETTEXT;
						Bundle b1_1 = new Bundle();
						m1_1.setData(b1_1);
						b1_1.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + getString(R.string.strDepackFail));
						m_handler.sendMessage(m1_1);
						try
						{
							Thread.sleep(1500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}

		// 删除已经操作过的条目
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Removal goes from the highest index down so earlier removals do not shift later
				// ones: for [2, 5], row 5 is removed first and then row 2. This is queued to the
				// main thread before PM_ALLFIN, so the refresh sees the shortened list.
				for (int j = arDels.size() - 1; j >= 0; j--)
					m_adapter.delFile(arDels.get(j));
			}
		});

		Message m = new Message();
		m.what = AESCryptFile.PM_ALLFIN;
		m_handler.sendMessage(m);
		return 0;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// With no rows at resume time, a dialog offers to open the file browser and close this
		// screen.
		if (m_adapter.getCount() == 0)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.strTip));
			b.setMessage(getString(R.string.strNoEncFile));
			b.setPositiveButton(getString(R.string.strBrowse), new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent it = new Intent();
					it.setClass(getBaseContext(), BrFileActivity.class);
					startActivity(it);
					finish();
				}
			});
			b.setNegativeButton(getString(R.string.strCancel), new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			b.create().show();
		}
	}

	// ListView事件
	@Override
	public void onItemClick(AdapterView<?> arg0, View vw, final int position, long id)
	{
		// ListView事件
		if ((arg0 != null) && (arg0.getId() == R.id.vwFolder))
		{
			// Only the folder list in the copy dialog is handled; taps on the main file list do
			// nothing here.
			final int nPos = position;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					FileData fd = (FileData) m_adDirAdapter.getItem(nPos);
					// Passing false enters the tapped directory; the up button passes true with
					// the current directory.
					m_adDirAdapter.ChangeDir(fd.getFilePath(), false);
					m_adDirAdapter.notifyDataSetChanged();
					m_adStrCurrentDir = fd.getFilePath();
					if (m_adTxtCurrentDir != null)
						m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + m_adStrCurrentDir);
				}
			});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.layout.defile_menu, menu);
		// The shared menu layout is reused, and its view item is retitled as play for audio.
		MenuItem m = menu.findItem(R.id.view_item);
		if (m != null)
			m.setTitle(getString(R.string.strPlay));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId())
		{
			case R.id.find_item:
				DoFind();
				break;
			case R.id.sel_all_item:
			{
				FileData fd;
				int nSelCount = 0;
				// Marks every row selected and repaints once after the loop.
				for (int i = 0; i < m_adapter.getCount(); i++)
				{
					fd = (FileData) m_adapter.getItem(i);
					fd.setSelected(true);
					nSelCount++;
				}
				m_adapter.notifyDataSetChanged();
			}
			break;
			case R.id.sel_rev_item:
			{
				FileData fd;
				int nSelCount = 0;
				// Inverts each row's selection.
				for (int i = 0; i < m_adapter.getCount(); i++)
				{
					fd = (FileData) m_adapter.getItem(i);
					if (fd.isSelected() == false)
						nSelCount++;
					fd.setSelected(!fd.isSelected());
				}
				m_adapter.notifyDataSetChanged();
			}
			break;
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
				// Only remove reports the item as handled; the other cases fall through and return
				// false.
				return true;
		}

		return false;
	}

	/**
	 * 查找音频文件
	 */
	void DoFind()
	{
		// Each OK press continues the search after the previous match while the text stays the
		// same.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		final EditText txtFind = new EditText(this);

		txtFind.setText(m_strSearchFilter);
		b.setView(txtFind);

		b.setMessage(getString(R.string.strInputFind));
		b.setTitle(getString(R.string.strFind));
		b.setPositiveButton(getString(R.string.strOK), new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				boolean bFoundOne = false;
				String strFilter = txtFind.getText().toString();

				// A new search starts from row 0 when no filter is stored yet or the text differs,
				// ignoring case, from the stored lower-case filter.
				if ((m_strSearchFilter.length() == 0) || (strFilter.compareToIgnoreCase(m_strSearchFilter) != 0))
				{
					m_nSearchStart = 0;
					m_strSearchFilter = strFilter.toLowerCase();
				}

				int nEnd = m_adapter.getCount();
				FileData fd;

				// Search.
				for (int i = m_nSearchStart; i < nEnd; i++)
				{
					// Only the file name is matched, and both sides are lower-case, so "Live"
					// finds "my_live.mp3".
					fd = (FileData) m_adapter.getItem(i);
					File f = new File(fd.getFilePath());
					String strName = f.getName();
					strName = strName.toLowerCase();
					final int k = i;
					if (strName.contains(m_strSearchFilter))
					{
						// Earlier matches stay selected, so repeated searches add to the
						// selection.
						m_adapter.setSelected(k, true);
						m_adapter.notifyDataSetChanged();

						m_listView.clearFocus();
						// Posted so the scroll happens after the list has processed
						// notifyDataSetChanged.
						m_listView.post(new Runnable()
						{
							@Override
							public void run()
							{
								m_listView.setSelection(k);
							}
						});
						// If rows 3 and 7 match, the first OK selects 3 and sets the start to 4,
						// and the second selects 7 and sets it to 8.
						m_nSearchStart = k + 1;
						bFoundOne = true;
						break;
					}
				}

				if (!bFoundOne)
				{
					// With no further match the next search starts again from row 0.
					m_nSearchStart = 0;
					Toast.makeText(getBaseContext(), getResources().getString(R.string.strNotFound), Toast.LENGTH_LONG)
						.show();
				}
			}
		});

		AlertDialog d = b.create();
		d.show();
	}

	/**
	 * 重命名
	 */
	void DoRename()
	{
		// Only the first selected row is renamed, even when several are selected.
		int i = m_adapter.getFirstSelected();
		if (i < 0)
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT)
				.show();
		else
		{
			AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this);
			final FileData fd = (FileData) m_adapter.getItem(i);
			final String strOldPath = fd.getFilePath();
			File f = new File(strOldPath);
			String strOldName = f.getName();

			renameBuilder.setTitle(getResources().getString(R.string.strRename));
			renameBuilder.setMessage(getResources().getString(R.string.strRenamePrompt));

			final EditText txtRename = new EditText(this);
			txtRename.setText(strOldName);
			final int findex = i;
			renameBuilder.setView(txtRename);
			renameBuilder.setPositiveButton(getResources().getString(R.string.strOK),
				new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String strNewName = txtRename.getEditableText().toString();
					File fOld = new File(strOldPath);

					if (!fOld.exists())
						Toast.makeText(
								getApplicationContext(),
								String.format(getResources().getString(R.string.strFileNotExist),
										fOld.getAbsoluteFile()), Toast.LENGTH_LONG).show();
					else
					{
						// The new name is placed in the old file's parent directory, so renaming
						// never moves a file to another folder.
						String strNewPath = fOld.getParent();
						if (strNewPath.substring(strNewPath.length() - 1) != "/")
							strNewPath += "/" + strNewName;
						else
							strNewPath += strNewName;

						File fNew = new File(strNewPath);
						// An existing target is refused instead of overwritten.
						if (fNew.exists())
						{
							Toast.makeText(
									getApplicationContext(),
									String.format(getResources().getString(R.string.strRenameFileExisted),
											fOld.getAbsoluteFile()), Toast.LENGTH_LONG).show();
						}
						else if (fOld.renameTo(fNew))
						{
							// The row keeps its encrypted state; only encrypted rows have a
							// database record whose path must follow the rename.
							m_adapter.updateFile(findex, strNewPath, fd.isEncrypted());
							m_adapter.notifyDataSetChanged();

							if (fd.isEncrypted())
							{
								PrivateDB db;
								db = PrivateDB.GetDB(getBaseContext());
								db.updateFile(strOldPath, strNewPath);
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									String.format(getResources().getString(R.string.strRenameFailTip), strNewName),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			renameBuilder.setNegativeButton(getResources().getString(R.string.strCancel),
				new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			renameBuilder.create().show();
		}
	}

	/**
	 * 删除
	 */
	void DoRemove()
	{
		// The prompt is shown only when something is selected. The selection is walked again when
		// the user confirms.
		int i = m_adapter.getFirstSelected();
		if (i < 0)
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT)
				.show();
		else
		{
			AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);
			delBuilder.setTitle(getResources().getString(R.string.strDel));
			delBuilder.setMessage(getResources().getString(R.string.strDelPrompt));
			delBuilder.setPositiveButton(getResources().getString(R.string.strYes),
				new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					FileData fd;
					PrivateDB db;
					String strFilePath;
					ArrayList<Integer> arDels = new ArrayList<Integer>();
					for (int i = m_adapter.getFirstSelected(); i >= 0; i = m_adapter.getNextSelected())
					{
						fd = (FileData) m_adapter.getItem(i);
						strFilePath = fd.getFilePath();
						// Hidden rows are deleted at their hide path, because the listed path no
						// longer holds the file.
						File f = new File(fd.isHide() ? fd.getHidePath() : fd.getFilePath());

						// A file that is already missing counts as deleted, so its row and record
						// are still removed. A failed delete keeps the row and shows a toast.
						if (f.exists() && !f.delete())
							Toast.makeText(getApplicationContext(),
											String.format(getResources().getString(R.string.strDelFailTip), strFilePath),
											Toast.LENGTH_SHORT).show();
						else
						{
							// 删除数据库记录
							if (fd.isEncrypted())
							{
								db = PrivateDB.GetDB(getBaseContext());
								// Only encrypted rows have a database record to remove.
								db.delFile(strFilePath);
							}
							arDels.add(i);
						}
					}

					// 从界面上删除
					for (int j = arDels.size() - 1; j >= 0; j--)
						m_adapter.delFile(arDels.get(j));
					m_adapter.notifyDataSetChanged();
				}
			});
			delBuilder.setNegativeButton(getResources().getString(R.string.strNo),
				new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			delBuilder.create().show();
		}
	}

	void DoCopy()
	{
		// Builds a folder picker dialog and copies the selected files into the chosen folder.
		int i = m_adapter.getFirstSelected();
		if (i < 0)
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT)
				.show();
		else
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(getResources().getString(R.string.strCopy));

			View v = LayoutInflater.from(this).inflate(R.layout.folder_view, null);

			// 选择目录
			m_adVwFolder = (ListView) v.findViewById(R.id.vwFolder);
			m_adVwFolder.setAdapter(m_adapter);
			m_adVwFolder.setOnItemClickListener(this);
			// The picker starts at the root directory "/".
			m_adDirAdapter = new DirAdapter(getBaseContext(), "/"); // 根目录
			m_adVwFolder.setAdapter(m_adDirAdapter);
			m_adTxtCurrentDir = (TextView) v.findViewById(R.id.txtPath);
			m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + "/");
			m_adBtnUpFolder = (ImageButton) v.findViewById(R.id.btnUpFolder);
			m_adBtnUpFolder.setOnClickListener(this);

			b.setView(v);

			b.setPositiveButton(getResources().getString(R.string.strOK), new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The destination is the first selected row in the picker, not the directory
					// it currently shows. With nothing selected, nothing is copied.
					int i = m_adDirAdapter.getFirstSelected();

					if (i >= 0)
					{
						FileData fdDst = (FileData) m_adDirAdapter.getItem(i);
						String strDstDir = fdDst.getFilePath();
						// Each selected file is copied under its own name, and each failure is
						// reported on its own.
						for (int j = m_adapter.getFirstSelected(); j >= 0; j = m_adapter.getNextSelected())
						{
							FileData fdSrc = (FileData) m_adapter.getItem(j);
							File fSrc = new File(fdSrc.getFilePath());
							String strFileName = fSrc.getName();
							String strDstPath = strDstDir;
							strDstPath += "/";
							strDstPath += strFileName;
							File fDst = new File(strDstPath);
							if (FileTools.copyFile(fSrc, fDst) == false)
								Toast.makeText(getBaseContext(),
										String.format(getResources().getString(R.string.strCopyFailed), strDstPath),
										Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			b.setNegativeButton(getResources().getString(R.string.strCancel), new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			b.create().show();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Handles the picker's up button; other views routed here are ignored.
		if ((v != null) && (v.getId() == R.id.btnUpFolder))
		{
			if ((m_adStrCurrentDir != null) && (m_adStrCurrentDir.length() > 0))
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						File f = new File(m_adStrCurrentDir);
						// At the root there is no parent, so the button does nothing.
						if (f.getAbsolutePath().compareTo("/") != 0)
						{
							String s = m_adStrCurrentDir;
							m_adDirAdapter.ChangeDir(s, true);
							m_adDirAdapter.notifyDataSetChanged();
							// ChangeDir receives the directory being left, and only then does the
							// current directory become its parent.
							m_adStrCurrentDir = f.getParent();
							if (m_adTxtCurrentDir != null)
								m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir)
										+ m_adStrCurrentDir);
						}
					}
				});
			}
		}
	}

	/**
	 * 获取文件扩展名
	 *
	 * @param url
	 *            文件url或路径
	 * @return 扩展名
	 */
	private String fileExt(String url)
	{
		// Cuts any query string, takes the text from the last dot, and cuts it at "%" or "/". For
		// example "/m/a.MP3?x=1" gives ".mp3" and "/a.b/c" gives ".b". It returns null when there
		// is no dot.
		String ext;

		if (url.indexOf("?") > -1)
			url = url.substring(0, url.indexOf("?"));
		if (url.lastIndexOf(".") == -1)
			return null;
		else
		{
			ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1)
				ext = ext.substring(0, ext.indexOf("%"));
			if (ext.indexOf("/") > -1)
				ext = ext.substring(0, ext.indexOf("/"));
			ext = ext.toLowerCase(); // 统一转为小写
			return ext;
		}
	}

	/**
	 * 使用第三方应用打开文件
	 */
	public void DoView()
	{
		// Opens only the first selected row, and directories are skipped.
		int i = m_adapter.getFirstSelected();
		if (i < 0)
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT)
				.show();
		else
		{
			FileData fd = (FileData) m_adapter.getItem(i);
			if (fd.isDirectory())
				return;
			// Hidden and encrypted files must be restored before another app can open them.
			if (fd.isHide() || fd.isEncrypted())
			{
				Toast.makeText(getBaseContext(), getResources().getString(R.string.strDecryptToView), Toast.LENGTH_LONG)
					.show();
			}
			else
			{
				try
				{
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
					// The MIME type is looked up from the extension without its dot. A path with
					// no dot makes fileExt return null, and the resulting exception lands in the
					// catch below, which shows the open-failed toast.
					String mimeType = myMime.getMimeTypeFromExtension(fileExt(fd.getFilePath()).substring(1));
					File f = new File(fd.getFilePath());
					newIntent.setDataAndType(Uri.fromFile(f), mimeType);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
				}
				catch (Exception e)
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.strOpenFailed), Toast.LENGTH_LONG)
						.show();
				}
			}
		}
	}

	/**
	 * 聚合文件浏览器模块
	 */
	void DoBrowse()
	{
		// Opens the shared file browser on top of this screen, which stays open.
		Intent it = new Intent();
		it.setClass(getBaseContext(), BrFileActivity.class);
		startActivity(it);
	}

	void addToMediaStore(Uri uri, String filePath)
	{
		// Hands the restored file to SingleMediaScanner so media apps can list it again.
		new SingleMediaScanner(getBaseContext(), new File(filePath));
	}
}

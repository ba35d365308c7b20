/*
 * Shows a list of image files, optionally limited to the image bucket named in the launching
 * intent. The user selects rows and can decrypt or unhide them, view, find, rename, delete or copy
 * them. Decryption and unhiding run on a worker thread that is started when the progress dialog is
 * prepared. That thread posts progress messages to m_handler, which updates the dialog and the
 * list on the UI thread, and it hands row renames and removals to runOnUiThread. Worker and UI
 * share m_endeContext: its bContinue flag is set by the dialog's Cancel button and read by the
 * worker before each file.
 */
package dorrevel.com;

import android.annotation.TargetApi;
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
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DePicFileActivity extends DorrevelActivity implements AdapterView.OnItemClickListener,
View.OnClickListener{
	/**
	 * Holds one FileData per row; selection is read through its getFirstSelected/getNextSelected
	 * pair, which doEndecrypt, DoRemove and DoCopy all use to walk the selected rows.
	 */
	private DePicFileAdapter m_adapter;
	private ListView m_listView;
	/**
	 * Search text kept in lower case between find dialogs, with the row index where the next
	 * search resumes.
	 */
	private String m_strSearchFilter = "";
	private int m_nSearchStart = 0;
	private Handler m_handler;
	private ProgressDialog m_dlgProgress;
	/**
	 * Id passed to showDialog, so onCreateDialog builds the progress dialog once and
	 * onPrepareDialog runs on every showing.
	 */
	private static final int PROGRESS_DIALOG = 275;
	private ImageButton m_btnEnc;
	private ImageButton m_btnView;
	/**
	 * Folder-chooser state, set by DoCopy and read by onItemClick and the up-folder onClick;
	 * m_adStrCurrentDir tracks the folder the chooser shows.
	 */
	private ListView m_adVwFolder=null;
	private DirAdapter m_adDirAdapter = null;
	private TextView m_adTxtCurrentDir=null;
	private ImageButton m_adBtnUpFolder=null;
	private String m_adStrCurrentDir="/";
	/**
	 * Shared across threads: the worker fills it per file and passes it to AESCryptFile, while the
	 * dialog's Cancel button clears bContinue from the UI thread.
	 */
	private EndeContext m_endeContext = new EndeContext();
	/**
	 * Bucket name from the intent; it becomes empty when it equals the strOldImageDir string, and
	 * the adapter is then built with "".
	 */
	private String m_strImageBucket="";		

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		// Custom-title windows must be requested before setContentView, and setFeatureInt can only
		// apply the title layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.depic_file_panel);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);	

		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name));
		
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);		
		txtSubTitle.setText(" - " + getString(R.string.PrivateDataCmd) + " - " + getString(R.string.PhotoCmd));
		
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Opens the SMS composer with the share text as body and an empty recipient.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);          
		        sendIntent1.putExtra("sms_body", DePicFileActivity.this.getString(R.string.strShare));   
		        sendIntent1.putExtra("address", ""); 
		        sendIntent1.setType("vnd.android-dir/mms-sms");
		        DePicFileActivity.this.startActivity(sendIntent1);  
			}
		});
		
		// Below FROYO the layout's TabHost is set up and given one tab whose content is a hidden
		// TextView; setup() has to run before addTab.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();

			final TextView view = new TextView(this);
			view.setVisibility(View.GONE);

			tabHost.addTab(tabHost
					.newTabSpec("")
					.setIndicator("")
					.setContent(
							new TabHost.TabContentFactory() {
								@Override
								public View createTabContent(String tag) {
									return view;
								}
							}));
		}
		
		Intent it = getIntent();
		if ( it != null) {
			Bundle b = it.getExtras();
			if ( b != null ) {
				m_strImageBucket = b.getString("ImageBucket");
				// An empty bucket string is what the adapter receives in place of the
				// old-image-folder name.
				if (m_strImageBucket.compareTo(this.getString(R.string.strOldImageDir))==0) {
					m_strImageBucket="";
				}
			}
		}
		
		// m_handler is still unassigned here, because it is created further down in this method.
		m_adapter = new DePicFileAdapter(this, m_strImageBucket, m_handler);
		m_listView = (ListView) findViewById(R.id.dataView);
		m_listView.setAdapter(m_adapter);
		this.registerForContextMenu(m_listView);

		// The task gets the adapter as its argument; onCreate goes on without waiting for it.
		new DePicFileTask(this).execute(m_adapter);		
		
		ImageButton m_btnReturn  = (ImageButton)findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DePicFileActivity.this.finish();
			}
		});

		m_btnEnc = (ImageButton)findViewById(R.id.btnEnc);
		m_btnEnc.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no user stored, the user is asked to create one, and NewUserActivity is
				// opened with StartFrom 2. Otherwise a selection is required before the worker
				// starts. The false argument makes doEndecrypt decrypt ordinary rows and unhide
				// hidden ones.
				if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()){
					AlertDialog.Builder b = new AlertDialog.Builder(DePicFileActivity.this);
					b.setTitle(DePicFileActivity.this.getString(R.string.strTip));
					b.setMessage(DePicFileActivity.this.getString(R.string.strNoUserChoice));

					b.setPositiveButton(DePicFileActivity.this.getString(R.string.strYes), 
							new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							Intent it = new Intent();
							Bundle b = new Bundle();
							b.putInt("StartFrom", 2);
							it.putExtras(b);

							it.setClass(getBaseContext(), NewUserActivity.class);
							startActivity(it);
						}
					});
					b.setNegativeButton(DePicFileActivity.this.getString(R.string.strNo), 
							new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							// User don't want to make a choice.
						}
					});
					b.create().show();
				} else if ( DePicFileActivity.this.m_adapter.getFirstSelected() == -1){
					Toast.makeText(v.getContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();
				} else{
					startProcessing(false);
				}	
			}		
			
		});
		
		m_btnView = (ImageButton)findViewById(R.id.btnDial);
		m_btnView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DePicFileActivity.this.doViewEx();
			}
		});

		// Created on the UI thread, so handleMessage runs there even for messages sent by the
		// worker. PM_START sets the bar maximum from arg1, PM_SETTEXT sets the text, and
		// PM_INPROGRESS sets the position. PM_ALLFIN closes the dialog and refreshes the list, and
		// BMP_GOT only refreshes the list. The PM_* cases use m_dlgProgress, which onCreateDialog
		// creates before any worker exists.
		m_handler = new Handler(){
			@Override
			public void handleMessage(Message m){
				Log.v("-------", Integer.toString(m.what));
				switch (m.what){
				case AESCryptFile.PM_START:		// Max.
					m_dlgProgress.setMax(m.arg1);
					break;
				case AESCryptFile.PM_SETTEXT:		// Message info
					String s = m.getData().getString("MsgInfo");
					m_dlgProgress.setMessage(s);
					break;
				case AESCryptFile.PM_INPROGRESS:		// Position.
					m_dlgProgress.setProgress(m.arg1);
					break;
				case AESCryptFile.PM_ALLFIN:
					m_dlgProgress.dismiss();
					m_adapter.notifyDataSetChanged();
					break;

				case PicBkThread.BMP_GOT:
					m_adapter.notifyDataSetChanged();
				}
			}
		};

		ImageButton m_btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		m_btnMenu.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v){
				// The menu button shows the same context menu as a long press on the list.
				DePicFileActivity.this.m_listView.showContextMenu();
			}
		});
	}

	@Override
	public void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
		
		// Each showing from FROYO up resets the bar and starts a new worker. The Bundle given to
		// showDialog supplies the isEncryptAction flag.
		super.onPrepareDialog(id, dialog);
		switch (id){
		case PROGRESS_DIALOG:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				// Brings the bar back to zero whatever value the last run left; for example, at 7
				// it adds -7.
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
				m_worker = new Thread(){
					@Override
					public void run(){
						// bContinue is re-armed in the thread, so a Cancel from an earlier run
						// does not stop this one.
						m_endeContext.bContinue = true;
						Boolean bEnOrDe = args.getBoolean("isEncryptAction");
						doEndecrypt((ProgressDialog)dialog, bEnOrDe);
					}
				};
				m_worker.start();
			}
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id){
		case PROGRESS_DIALOG:
			// Not cancelable, so the Back key does not close it; only PM_ALLFIN or the Cancel
			// button end it.
			m_dlgProgress = new ProgressDialog(DePicFileActivity.this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(DePicFileActivity.this.getString(R.string.strDecing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);

			m_dlgProgress.setButton(DePicFileActivity.this.getString(R.string.strCancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Cancel only clears the flag. The worker finishes the file it is working on
					// and stops at its next check.
					m_endeContext.bContinue = false;
				}			
			});

			// Below FROYO there is no Bundle-taking showDialog, so the worker starts here, only
			// when the dialog is first built, and always decrypts.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
				new Thread(){
					@Override
					public void run(){
						m_endeContext.bContinue = true;
						// This method should go in background thread
						doEndecrypt(m_dlgProgress, false);
					}
				}.start();
			}
			return m_dlgProgress;
		default:
			return null;
		}
	}

	/**
	 * The FROYO-and-up worker; startProcessing uses it to refuse a second run while one is still
	 * alive.
	 */
	private Thread m_worker;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void startProcessing(Boolean bEnOrDe){
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		// Only the Bundle overload carries the encrypt/decrypt flag into onPrepareDialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			Bundle b = new Bundle();
			b.putBoolean("isEncryptAction", bEnOrDe);
			showDialog(PROGRESS_DIALOG, b);
		}
		else{
			showDialog(PROGRESS_DIALOG);
		}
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
	 * Runs on the worker thread and walks the selected rows in adapter order. Each row first gets
	 * a PM_SETTEXT message with the action name and path. Unhidden rows are encrypted or decrypted
	 * by AESCryptFile; hidden rows are hidden or unhidden by renaming. Rows that leave the list
	 * are gathered in arDels, removed on the UI thread, and then PM_ALLFIN closes the dialog. The
	 * return value is always 0.
	 */
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe){
		// Final so the closing Runnable can read it; it holds the adapter index of each row to
		// drop.
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
		String strEnDe;
		if (bEnOrDe){
			strEnDe = DePicFileActivity.this.getString(R.string.strEncrypt);
		}
		else {
			strEnDe = DePicFileActivity.this.getString(R.string.strDecrypt);
		}
	
		int i=m_adapter.getFirstSelected();
		for (; i>=0; i = m_adapter.getNextSelected()){
			FileData fd = (FileData)m_adapter.getItem(i);
			Message m = new Message();
			m.what = AESCryptFile.PM_SETTEXT;
	
			Bundle b = new Bundle();
			m.setData(b);
			b.putString("MsgInfo", strEnDe + fd.getFilePath());
			m_handler.sendMessage(m);
	
			// Credentials and handler are refreshed for every file, because AESCryptFile reads
			// them from the shared context.
			m_endeContext.strUserName = SettingInfo.getInstance().UserName;
			m_endeContext.strPassword = SettingInfo.getInstance().Password;
			m_endeContext.strCryptExt = ".zj";
			m_endeContext.handler = m_handler;
			m_endeContext.strPath = fd.getFilePath();	
			
			
			// Checked after the path is shown and before any work starts, so a cancelled run can
			// leave a file's path on screen that was never processed.
			if (!m_endeContext.bContinue)
				break;
	
			if (!fd.isHide()){
	
				
				AESCryptFile acf = new AESCryptFile(DePicFileActivity.this);
				int nResult;
				if (bEnOrDe){
					nResult = acf.encryptFile(m_endeContext);
				} else {
					nResult = acf.decryptFile(m_endeContext);
				}
				// A negative result is a failure. -10 on KITKAT or later is shown with the
				// no-permission text; any other code shows the path and the cryptor's last error.
				// The 5-second pause keeps that text on the dialog before the next file replaces
				// it.
				if (nResult < 0){
					Message m1 = new Message();
					m1.what = AESCryptFile.PM_SETTEXT;
					Bundle b1 = new Bundle();
					m1.setData(b1);
					if (nResult==-10 && android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.KITKAT){
						b1.putString("MsgInfo",
								getResources().getString(R.string.strNoPermission19));
					} else {
						b1.putString("MsgInfo",
								fd.getFilePath() + "\r\n" + " Error:" + acf.getLastError());
					}
					m_handler.sendMessage(m1);
	
					//Delay for 5 seconds.
					try{
						Thread.sleep(5000);
					} catch (InterruptedException e){
						e.printStackTrace();
					}
	
					// Leftover output is removed after a failure unless the result is -9. When
					// encrypting, that output is the path plus ".zj". When decrypting, it is the
					// path with ".zj" trimmed, and only when trimming changed the path, so the
					// source file itself is never deleted.
					if (bEnOrDe){
						File fExted = new File(fd.getFilePath() + ".zj");
						if (fExted.exists() && nResult != -9)
							fExted.delete();
					}
					else {
						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						if (fd.getFilePath().compareToIgnoreCase(strNoExtPath) != 0 && nResult != -9){
							File fNoExt = new File(strNoExtPath);
							if (fNoExt.exists()){
								fNoExt.delete();
							}
						}
					}
				}
				else {
					// On success, encryption records the ".zj" alias and path in the database and
					// points the row at the new file. Decryption drops the database entry, points
					// the row at the trimmed path and has the media scanner index it.
					if (bEnOrDe){
						PrivateDB.GetDB(getBaseContext()).saveFile(
								SettingInfo.getInstance().UserName,
								fd.getAlias() + ".zj",
								fd.getFilePath() + ".zj",
								1,
								true);
						updateFileOnUiThread(i, fd.getFilePath() + ".zj", true);
					} else {
						PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						updateFileOnUiThread(i, strNoExtPath, false);
						addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strNoExtPath);
					}
				}
			}
			else {
				// Hide or unhide a file.
				Message m1 = new Message();
				// Hidden rows get a one-step bar: a maximum of 1 here, and a position of 1 once
				// the rename succeeds.
				m1.what = AESCryptFile.PM_START;
				m1.arg1 = 1;
				m_handler.sendMessage(m1);
	
				if (bEnOrDe){
					// Hide the file
					File f = new File(fd.getFilePath());
					// Hidden files go into a ".zj/.mydat" folder on the file's storage root and
					// are named by the current time in milliseconds; mkdirs makes that folder if
					// it is missing.
					String strHidePath =
							FileTools.getFileStorage(fd.getFilePath()) + "/.zj/.mydat";
	
					new File(strHidePath).mkdirs();
					// Set the hide path, and startbyte.
					strHidePath = strHidePath + "/";
					strHidePath = strHidePath + Long.toString(System.currentTimeMillis());
					if (f.renameTo(new File(strHidePath))){
						fd.setHidePath(strHidePath);
						// The first byte is XORed with 0x4c, and the changed value is stored as
						// the hide tag. For example, 0xFF becomes 0xB3, and unhiding computes 0xB3
						// ^ 0x4c = 0xFF. When getFirstByte gives -1, nothing is rewritten and -1
						// is stored.
						int firstByte = FileTools.getFirstByte(strHidePath);
						if (firstByte != -1){
							firstByte = firstByte ^ 0x4c;
							FileTools.putFileFirstBytes(strHidePath, firstByte);
						}
						PrivateDB.GetDB(getBaseContext()).saveFile(
								SettingInfo.getInstance().UserName,
								fd.getAlias(),
								fd.getFilePath(),
								1,
								true,
								strHidePath,
								true,
								firstByte);
						// A hidden file leaves this list; its row index is queued for removal
						// after the loop.
						arDels.add(i);
						m1 = new Message();
						m1.what = AESCryptFile.PM_INPROGRESS;
						m1.arg1 = 1;
						m_handler.sendMessage(m1);
					}
					else {
						// When the rename fails, the row stays, and the error stays readable for
						// 1.5 seconds before the loop moves on.
						m1 = new Message();
						m1.what = AESCryptFile.PM_SETTEXT;
						Bundle b1 = new Bundle();
						m1.setData(b1);
						b1.putString("MsgInfo",
								fd.getFilePath() + "\r\n" + " Error:" + getString(R.string.strPackFail));
						m_handler.sendMessage(m1);
	
						//Delay for 1.5 seconds.
						try{
							Thread.sleep(1500);
						} catch (InterruptedException e){
							e.printStackTrace();
						}
					}
	
				}
				// UnHide the file
				else {
					File f = new File(fd.getHidePath());
					File fDest = new File(fd.getFilePath());
					// The original parent folder is recreated first, because renameTo does not
					// create missing folders.
					new File(fDest.getParent()).mkdirs();
					if (f.renameTo(new File(fd.getFilePath()))){
						PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
						// A stored tag of -1 means no byte was changed when hiding, so none is
						// restored.
						if (fd.getHideTag() != -1){
							int firstByte = fd.getHideTag() ^ 0x4c;
							FileTools.putFileFirstBytes(fd.getFilePath(), firstByte);
						}
						arDels.add(i);
						addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fd.getFilePath());
						m1 = new Message();
						m1.what = AESCryptFile.PM_INPROGRESS;
						m1.arg1 = 1;
						m_handler.sendMessage(m1);
					}
					else {
						m1 = new Message();
						m1.what = AESCryptFile.PM_SETTEXT;
						Bundle b1 = new Bundle();
						m1.setData(b1);
						b1.putString("MsgInfo",
								fd.getFilePath() + "\r\n" + " Error:" + getString(R.string.strDepackFail));
						m_handler.sendMessage(m1);
	
						//Delay for 1.5 seconds.
						try{
							Thread.sleep(1500);
						} catch (InterruptedException e){
							e.printStackTrace();
						}
					}
	
				}
	
			}
	
		}
		// The adapter is changed only on the UI thread. This Runnable is queued on the main thread
		// before PM_ALLFIN, so the rows are gone before that message refreshes the list.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Rows are removed from the last queued index back to the first, so with ascending
				// indexes each removal only shifts rows that are already handled; for rows 2 and
				// 5, 5 goes first, then 2.
				for (int j=arDels.size() -1;j>=0;j--){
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only clicks in DoCopy's folder list are handled. The chooser moves into the tapped
		// folder, and the path label follows it.
		if (parent != null && parent.getId() == R.id.vwFolder){
			final int nPos = position;
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					FileData fd = (FileData)m_adDirAdapter.getItem(nPos);
					m_adDirAdapter.ChangeDir(fd.getFilePath(), false);
					m_adDirAdapter.notifyDataSetChanged();
					m_adStrCurrentDir = fd.getFilePath();
					if (m_adTxtCurrentDir != null){
						m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + m_adStrCurrentDir);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no rows, the user is offered the file browser, which also closes this screen, or
		// can dismiss the prompt.
		if (m_adapter.getCount() == 0){
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.strTip));
			b.setMessage(getString(R.string.strNoEncFile));
			b.setPositiveButton(getString(R.string.strBrowse), 
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					Intent it = new Intent();
					it.setClass(getBaseContext(), BrFileActivity.class);
					startActivity(it);
					finish();
				}
			});
			b.setNegativeButton(getString(R.string.strCancel), 
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			b.create().show();	
		}
	}

	public void onCreateContextMenu(ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.layout.defile_menu, menu);
	}

	public boolean onContextItemSelected (MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); 
		// Only remove reports the item as handled; every other case breaks out and returns false.
		switch (item.getItemId()){
		case R.id.find_item:
			DoFind();
			break;
		case R.id.sel_all_item:
			// Select-all and invert change each FileData directly, then one notifyDataSetChanged
			// redraws the list.
			int nSelCount = 0;
			for (int i=0;i<m_adapter.getCount(); i++){
				FileData fd = (FileData)m_adapter.getItem(i);
				fd.setSelected(true);
				nSelCount++;
			}
			m_adapter.notifyDataSetChanged();
			break;
		case R.id.sel_rev_item:
			nSelCount=0;
			for (int i=0;i<m_adapter.getCount(); i++){
				FileData fd = (FileData)m_adapter.getItem(i);
				if (!fd.isSelected())
					nSelCount++;
				fd.setSelected(!fd.isSelected());
			}
			m_adapter.notifyDataSetChanged();
			break;
		case R.id.browse_item:
			DoBrowse();
			break;
		case R.id.view_item:
			//pop a thumbnails view for selected pic.
			doViewEx();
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

	void DoFind(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		final EditText txtFind = new EditText(this); 
		txtFind.setText(m_strSearchFilter);
		b.setView(txtFind);

		b.setMessage(getString(R.string.strInputFind));
		b.setTitle(getString(R.string.strFind));

		// The text is compared case-insensitively with the stored filter. New text, or an empty
		// stored filter, restarts the search at row 0. File names, without folders, are
		// lower-cased and checked with contains. For example, with matches at rows 3 and 8, OK
		// selects 3 (next start 4), then 8 (next start 9), then finds none, shows a toast and
		// wraps to 0.
		b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				String strFilter = txtFind.getText().toString();
				if (DePicFileActivity.this.m_strSearchFilter.length() == 0 ||
						(strFilter.compareToIgnoreCase(DePicFileActivity.this.m_strSearchFilter) != 0))
				{
					DePicFileActivity.this.m_nSearchStart = 0;
					DePicFileActivity.this.m_strSearchFilter = strFilter.toLowerCase();
				}

				boolean bFoundOne = false;
				int nEnd = DePicFileActivity.this.m_adapter.getCount();
				for (int i=DePicFileActivity.this.m_nSearchStart;i<nEnd;i++){
					FileData fd = (FileData)DePicFileActivity.this.m_adapter.getItem(i);
					File f = new File(fd.getFilePath());
					String strName = f.getName();
					strName = strName.toLowerCase();
					if (strName.contains(DePicFileActivity.this.m_strSearchFilter)){
						final int k = i;
						DePicFileActivity.this.m_adapter.setSelected(i, true);
						DePicFileActivity.this.m_adapter.notifyDataSetChanged();
						DePicFileActivity.this.m_listView.clearFocus();
						// The scroll is posted so it runs after the list has handled the data
						// change and cleared focus.
						DePicFileActivity.this.m_listView.post(new Runnable(){
							@Override
							public void run(){
								DePicFileActivity.this.m_listView.setSelection(k);
							}
						});
						DePicFileActivity.this.m_nSearchStart = k+1;
						bFoundOne = true;
						break;
					}
				}
				if (!bFoundOne){
					DePicFileActivity.this.m_nSearchStart = 0;
					Toast.makeText(DePicFileActivity.this.getBaseContext(),
							DePicFileActivity.this.getResources().getString(R.string.strNotFound),
							Toast.LENGTH_LONG).show();
				}
			}
		}
				);
		AlertDialog d = b.create();
		d.show();
	}

	void DoRename(){
		// Only the first selected row is renamed, and the name stays in the same folder.
		final int i = m_adapter.getFirstSelected();
		if (i < 0){
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();
		}else{
			AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this);
			final EditText txtRename;
			final FileData fd = (FileData)m_adapter.getItem(i);
			final String strOldPath = fd.getFilePath(); 
			File f = new File(strOldPath);
			String strOldName = f.getName(); 
			renameBuilder.setTitle(getResources().getString(R.string.strRename));
			renameBuilder.setMessage(getResources().getString(R.string.strRenamePrompt));
			txtRename = new EditText(this); 
			txtRename.setText(strOldName);
			renameBuilder.setView(txtRename);
			renameBuilder.setPositiveButton(getResources().getString(R.string.strOK),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					String strNewName = txtRename.getEditableText().toString();
					File fOld = new File(strOldPath);
					if (fOld.exists() == false)
					{
						Toast.makeText(getApplicationContext(),
								String.format(getResources().getString(R.string.strFileNotExist),
										fOld.getAbsoluteFile()),
										Toast.LENGTH_LONG).show();
					}else
					{
						String strNewPath = fOld.getParent();
						// A parent that already ends in "/" gets no second slash; for example, "/"
						// plus "a.jpg" gives "/a.jpg".
						if (!strNewPath.substring(strNewPath.length() - 1).equals("/")){
							strNewPath = strNewPath + "/" + strNewName;
						}
						else{
							strNewPath = strNewPath + strNewName;
						}
						File fNew = new File(strNewPath);
						if (fNew.exists() == true){
							Toast.makeText(getApplicationContext(),
									String.format(getResources().getString(R.string.strRenameFileExisted),
											fOld.getAbsoluteFile()),
											Toast.LENGTH_LONG).show();
						}
						else {
							if (fOld.renameTo(fNew)){
								m_adapter.updateFile(i,
										strNewPath,
										fd.isEncrypted());
								m_adapter.notifyDataSetChanged(); 
								// Only encrypted rows have a database entry whose path must follow
								// the rename.
								if (fd.isEncrypted()){
									PrivateDB.GetDB(getBaseContext()).updateFile(strOldPath, strNewPath);
								}
							} else {
								Toast.makeText(getApplicationContext(),
										String.format(getResources().getString(R.string.strRenameFailTip), 
												strNewName),
												Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});
			renameBuilder.setNegativeButton(getResources().getString(R.string.strCancel), 
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			renameBuilder.create().show();    
		}
	}

	void DoRemove(){
		// The first selection only gates the dialog; on Yes every selected row is handled.
		final int i = m_adapter.getFirstSelected();
		if (i < 0){
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();
		}
		else{
			AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);
			delBuilder.setTitle(getResources().getString(R.string.strDel));
			delBuilder.setMessage(getResources().getString(R.string.strDelPrompt));
			delBuilder.setPositiveButton(getResources().getString(R.string.strYes),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					ArrayList<Integer> arDels = new ArrayList<Integer>();

					for (int i=m_adapter.getFirstSelected();i>=0;i = m_adapter.getNextSelected()){
						FileData fd = (FileData)m_adapter.getItem(i);
						String strFilePath = fd.getFilePath();
						// A hidden row's data sits at its hide path, so that file is the one
						// deleted.
						File f = new File(fd.isHide() ? fd.getHidePath() : strFilePath); 
						// A file that is already missing counts as removed: its database entry and
						// row are dropped too.
						if (f.exists() && !f.delete()){
							Toast.makeText(getApplicationContext(), 
									String.format(
											getResources().getString(R.string.strDelFailTip), 
											strFilePath),
											Toast.LENGTH_LONG).show();
						}
						else {
							if (fd.isEncrypted() || fd.isHide()){
								PrivateDB.GetDB(getBaseContext()).delFile(strFilePath);
							}
							arDels.add(i);
						}
					}
					// Removed from the last collected index back, so earlier rows keep their
					// positions while later ones are taken out.
					for (int j=arDels.size() -1;j>=0;j--){
						m_adapter.delFile(arDels.get(j));
					}
					m_adapter.notifyDataSetChanged();
				}
			});
			delBuilder.setNegativeButton(getResources().getString(R.string.strNo), 
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			delBuilder.create().show();
		}
	}

	void DoCopy(){
		final int i = m_adapter.getFirstSelected();
		if (i < 0){
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();
		}else{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getResources().getString(R.string.strCopy));
			LayoutInflater ly = LayoutInflater.from(this);
			View v = ly.inflate(R.layout.folder_view, null);
			m_adVwFolder = (ListView)v.findViewById(R.id.vwFolder);
			m_adVwFolder.setAdapter(m_adapter);
			m_adVwFolder.setOnItemClickListener(this);

			// The chooser starts at "/"; its own selection picks the destination folder.
			m_adDirAdapter = new DirAdapter(this.getBaseContext(), "/");
			m_adVwFolder.setAdapter(m_adDirAdapter);

			m_adTxtCurrentDir = (TextView)v.findViewById(R.id.txtPath);
			m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + "/");

			m_adBtnUpFolder =(ImageButton)v.findViewById(R.id.btnUpFolder);
			m_adBtnUpFolder.setOnClickListener(this);

			b.setView(v);
			b.setPositiveButton(getResources().getString(R.string.strOK),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					// Without a folder selected in the chooser, OK copies nothing. Otherwise each
					// selected file is copied under its own name into that folder, with one toast
					// for each failed copy.
					int i= m_adDirAdapter.getFirstSelected();
					if (i >= 0){
						FileData fdDst = (FileData)m_adDirAdapter.getItem(i);
						String strDstDir = fdDst.getFilePath();

						for (int j=m_adapter.getFirstSelected();j>=0;j=m_adapter.getNextSelected()){
							FileData fdSrc = (FileData)m_adapter.getItem(j);
							File fSrc = new File(fdSrc.getFilePath());
							String strFileName = fSrc.getName();
							String strDstPath = strDstDir;
							strDstPath = strDstPath + "/";
							strDstPath = strDstPath + strFileName;

							File fDst = new File(strDstPath);
							if (!FileTools.copyFile(fSrc, fDst)){
								Toast.makeText(getBaseContext(), 
										String.format(getResources().getString(R.string.strCopyFailed),strDstPath),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});

			b.setNegativeButton(getResources().getString(R.string.strCancel), 
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});

			b.create().show();
		}
	}

	@Override
	public void onClick(View v) {
		// Here is folder view button.
		if (v != null && v.getId() == R.id.btnUpFolder){
			// Going up stops at "/". Otherwise the chooser is told to leave the current folder,
			// and the current path becomes its parent.
			if (m_adStrCurrentDir != null && m_adStrCurrentDir.length() > 0){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						File f = new File(m_adStrCurrentDir);
						if (f.getAbsolutePath().compareTo("/") != 0){
							m_adDirAdapter.ChangeDir(m_adStrCurrentDir, true);
							m_adDirAdapter.notifyDataSetChanged();
							m_adStrCurrentDir = f.getParent();
							if (m_adTxtCurrentDir != null){
								m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + m_adStrCurrentDir);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Returns the lower-cased extension with its leading dot, or null when there is no dot. A
	 * query part is stripped first, and the result is cut at "%" or "/". For example,
	 * "a/b.JPG?x=1" gives ".jpg", and "d.v2/file" gives ".v2".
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
	 * Shows only the first selected picture, in ViewPicActivity; the row order decides which one
	 * that is.
	 */
	public void doViewEx(){
		// pop a thumbnails view for selected pic.
		int i = m_adapter.getFirstSelected();
		if (i == -1){
			Toast.makeText(getBaseContext(), getResources().getString(R.string.strChooseItem), 
						Toast.LENGTH_LONG).show();
			return;
		}
		Intent it = new Intent();
		it.setClass(getBaseContext(), ViewPicActivity.class);
		FileData fd = (FileData)m_adapter.getItem(i);
		Bundle b = new Bundle();
		// for a hidden-file, add a real img file path in it.
		b.putString("PicFile", fd.isHide()?fd.getHidePath():fd.getFilePath());
		b.putBoolean("hasFirstByte", fd.isHide());
		// Passed with hasFirstByte so the viewer gets the same 0x4c value that was XORed into a
		// hidden file's first byte.
		b.putInt("firstByte", 0x4c);
		it.putExtras(b);
		startActivity(it);
	}
	/**
	 * Opens the first selected file with whatever app handles its MIME type; folders are ignored.
	 */
	public void DoView(){
		int i = m_adapter.getFirstSelected();
		if (i < 0){
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.strChooseItem), 
					Toast.LENGTH_LONG).show();
			return;
		}

		FileData fd = (FileData)m_adapter.getItem(i);
		if (fd.isDirectory()){	
			return;
		}

		try{
			MimeTypeMap myMime = MimeTypeMap.getSingleton();          
				Intent newIntent = new Intent(Intent.ACTION_VIEW);   
				// substring(1) drops the dot from fileExt's result. With no extension the call
				// throws, and the catch below shows the open-failed toast.
				String mimeType = myMime.getMimeTypeFromExtension(fileExt(fd.getFilePath()).substring(1));   
				File f = new File(fd.getFilePath());

				newIntent.setDataAndType(Uri.fromFile(f), mimeType);  
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     
				startActivity(newIntent); 
			}catch (Exception e){
				Toast.makeText(getBaseContext(), getResources().getString(R.string.strOpenFailed),
					     Toast.LENGTH_LONG).show();
			}
	}
	void DoBrowse(){
		Intent it = new Intent();
		it.setClass(getBaseContext(), BrFileActivity.class);
		startActivity(it);
	}

	@Override
	protected void onStop() {
		// The adapter's background thread is stopped before the activity leaves the screen.
		m_adapter.stopBkThread();
		super.onStop();
	}

	@Override
	public BaseAdapter getAdapter() {
		return m_adapter;           
	}

	/**
	 * The uri argument is not read; indexing is left to the SingleMediaScanner created for the
	 * file.
	 */
	void addToMediaStore(Uri uri, String filePath)
	{
		new SingleMediaScanner(this.getBaseContext(), new File(filePath));
	}

	@Override
	public void onUpdateView() {
		// The obtained message's target is m_handler, so BMP_GOT reaches the UI thread and
		// refreshes the list whatever thread calls this.
		Message m = m_handler.obtainMessage();
		m.getTarget().sendEmptyMessage(PicBkThread.BMP_GOT);
	}
}

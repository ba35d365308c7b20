/*
 * Lists the user's private video files and runs decryption or unhiding on the selected rows, plus
 * play, find, rename, remove and browse actions. The Enc button calls startProcessing, whose
 * progress dialog setup starts a worker thread that runs doEndecrypt over the adapter's selected
 * rows. The worker touches the dialog only by sending PM_* messages to m_handler, which applies
 * them on the UI thread. Cancelling works through m_endeContext.bContinue, which the dialog's
 * Cancel button clears and the worker reads before each file. Rows that move into or out of hiding
 * are collected and removed from the adapter in one UI-thread pass after the loop.
 */
package dorrevel.com;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Listens for item clicks and plain clicks; both callbacks act only on the folder picker list
 * built in DoCopy and its up-folder button, and ignore other views.
 */
public class DeVideoFileActivity extends DorrevelActivity implements
		OnItemClickListener, View.OnClickListener{
	/**
	 * Managed dialog id: onCreateDialog builds the dialog once for it, and onPrepareDialog runs
	 * each time showDialog shows it.
	 */
	private static final int PROGRESS_DIALOG = 0x113; 

	private DeVideoFileAdapter m_adapter;
	private ListView m_listView;
	private ImageButton m_btnEnc;
	private ImageButton m_btnView;
	/**
	 * Stored in lower case; compared with the lower-cased file names in DoFind.
	 */
	private String m_strSearchFilter = "";
	/**
	 * Index where the next Find starts; moves past each hit and goes back to 0 on a miss or on new
	 * search text.
	 */
	private int m_nSearchStart = 0;
	/**
	 * The fields from here to m_adVwFolder hold the state of the copy folder picker, set by DoCopy
	 * and read by onItemClick and onClick.
	 */
	private TextView m_adTxtCurrentDir = null;
	private DirAdapter m_adDirAdapter;
	private String m_adStrCurrentDir = "/";
	/**
	 * Shared by the UI thread, whose Cancel button clears bContinue, and the worker thread, which
	 * refills it for each file before handing it to AESCryptFile.
	 */
	private EndeContext m_endeContext = new EndeContext();
	private ImageButton m_adBtnUpFolder=null;
	private ListView m_adVwFolder;
	/**
	 * Created in onCreateDialog; m_handler assumes it exists by the time the worker's messages
	 * arrive.
	 */
	private ProgressDialog m_dlgProgress;
	/**
	 * Built in onCreate on the main thread, so messages sent from the worker are handled on the UI
	 * thread.
	 */
	private Handler m_handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, otherwise the
		// window throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.devideo_file_panel);
		
		// The title layout can only be installed after the content is set; the title views looked
		// up next come from it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_title);
		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(getString(R.string.app_name)); 
		TextView txtSubTitle = (TextView) findViewById(R.id.subTitle);
		txtSubTitle.setText(" - "+ getString(R.string.PrivateDataCmd) + " - " + getString(R.string.VideoCmd));

		ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Opens the SMS composer with the share text as the body and an empty recipient.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);  
				sendIntent1.putExtra("sms_body", getString(R.string.strShare));   
				sendIntent1.putExtra("address", "");
				sendIntent1.setType("vnd.android-dir/mms-sms"); 
				startActivity(sendIntent1);
			}
		}
		);		

		// Below FROYO the layout's TabHost is set up with one tab whose content view is hidden, so
		// no tab content shows.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			final TextView view = new TextView(this); 
			view.setVisibility(View.GONE); //no tabs
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(new TabContentFactory(){
				public View createTabContent(String tag) {
					return view;
				}
			})); 
		}
		m_adapter = new DeVideoFileAdapter(getBaseContext());
		m_listView = (ListView) findViewById(R.id.dataView);
		m_listView.setAdapter(m_adapter);
		registerForContextMenu(m_listView);
		// Fills the adapter in the background, so the list may still be empty right after onCreate
		// returns.
		new DeVideoFileTask(DeVideoFileActivity.this).execute(m_adapter);
		
		ImageButton m_btnReturn=(ImageButton)findViewById(R.id.btnExit);
		m_btnReturn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		}
		);
		m_btnEnc = (ImageButton)findViewById(R.id.btnEnc);
		m_btnEnc.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// With no user row in the database, the user is offered account creation instead;
				// NewUserActivity gets StartFrom=2.
				if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty())
				{
					Builder b = new Builder(DeVideoFileActivity.this);
					b.setTitle(getString(R.string.strTip));
					b.setMessage(getString(R.string.strNoUserChoice));
					b.setPositiveButton(
							getString(R.string.strYes), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent it = new Intent();
									Bundle b = new Bundle();
									b.putInt("StartFrom", 2);
									it.putExtras(b);
									it.setClass(getBaseContext(), dorrevel.com.NewUserActivity.class);
									startActivity(it);
								}
							});
					b.setNegativeButton(
							getString(R.string.strNo), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					b.create().show();		
				}
				else
				{
					// Processing needs at least one selected row.
					if(m_adapter.getFirstSelected() == -1)
					{
						Toast.makeText(v.getContext(), getResources().getString(R.string.strChooseItem),  
								Toast.LENGTH_LONG).show();
						return;
					}

					// false selects decryption inside doEndecrypt.
					startProcessing(false);
				}
			}
		});
		
		m_btnView = (ImageButton)findViewById(R.id.btnDial);
		m_btnView.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				DoView();
			}
		});
		
        // PM_START sets the bar maximum from arg1, PM_SETTEXT shows the "MsgInfo" string,
        // PM_INPROGRESS sets the absolute progress from arg1, and PM_ALLFIN closes the dialog and
        // refreshes the list.
        m_handler =  new Handler() {
        	public void handleMessage(Message m) {
        		switch(m.what){
        		case AESCryptFile.PM_START:
        			m_dlgProgress.setMax(m.arg1);
        			break;
        		case AESCryptFile.PM_SETTEXT:
        		{
        			String s=m.getData().getString("MsgInfo");
        			m_dlgProgress.setMessage(s);
        		}
        			break;
        		case AESCryptFile.PM_INPROGRESS:
        			m_dlgProgress.setProgress(m.arg1);
        			break;
        		case AESCryptFile.PM_ALLFIN:
        			m_dlgProgress.dismiss();
        			m_adapter.notifyDataSetChanged();
        			break;
        		}
        	}
        };
        // Opens the list's context menu, giving the same actions as a long press.
        ImageButton m_btnMenu = (ImageButton)findViewById(R.id.btnMenu);
        m_btnMenu.setOnClickListener(
	        new View.OnClickListener() {
	    			public void onClick(View v) {
	    				m_listView.showContextMenu();
	    			}
	    		}
        );
	}
	
	@Override
	public void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
		super.onPrepareDialog(id, dialog);
		switch(id){
		case PROGRESS_DIALOG:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				// Sets the bar back to zero by adding the negative of its current value; for
				// example, 37 plus -37 gives 0.
				m_dlgProgress.incrementProgressBy(- m_dlgProgress.getProgress());
				// Kept in a field so startProcessing can refuse a new run while this one is alive.
				m_worker = new Thread() {
					public void run() {
						// Reset on each run, because a Cancel in the previous run left it false.
						m_endeContext.bContinue = true;
						Boolean bEnOrDe = args.getBoolean("isEncryptAction");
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

	/**
	 * Built once per id; the dialog can't be dismissed with Back, and its Cancel button only
	 * clears bContinue, so the worker stops before its next file and still sends PM_ALLFIN.
	 */
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:	
		{
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(getString(R.string.strDecing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(
					getString(R.string.strCancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							m_endeContext.bContinue = false;
						}
					}
			);
			
			// Before FROYO onPrepareDialog gets no Bundle, so the worker starts here, always
			// decrypts, and runs only when the dialog is first created.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
				m_dlgProgress.incrementProgressBy(- m_dlgProgress.getProgress());
				new Thread() {
					public void run() {
						m_endeContext.bContinue = true;
						doEndecrypt(m_dlgProgress, false);
					}
				}.start();
			}
			
			return m_dlgProgress;
		}
		default:
			return null;
		}
	}

	/**
	 * Worker of the latest API 8+ run; the pre-FROYO thread is never stored here.
	 */
	private Thread m_worker;

	/**
	 * On API 8+ the direction travels to onPrepareDialog in the Bundle; older versions ignore
	 * bEnOrDe.
	 */
	@TargetApi(8)
	public void startProcessing(Boolean bEnOrDe){
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			Bundle b = new Bundle();
			b.putBoolean("isEncryptAction",bEnOrDe);
			showDialog(PROGRESS_DIALOG,b);
		}
		else{
			showDialog(PROGRESS_DIALOG);
		}
	}
	
	/**
	 * Runs on the worker thread and always returns 0. getNextSelected takes no argument, so the
	 * adapter holds the selection cursor that this loop walks until it returns a negative index.
	 */
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe){
		String strEnDe;
		// final so the UI-thread Runnable after the loop can read it.
		final ArrayList<Integer> arDels = new ArrayList<Integer>();
		if(bEnOrDe){
			strEnDe = getString(R.string.strEncrypt);
		}
		else{
			strEnDe = getString(R.string.strDecrypt);
		}
		for(int i = m_adapter.getFirstSelected();i >= 0;i = m_adapter.getNextSelected()){
			FileData fd = (FileData)m_adapter.getItem(i);
			{	
				Message m = new Message();;
				m.what = AESCryptFile.PM_SETTEXT;
				Bundle b = new Bundle();
				m.setData(b);
				// Progress text is the action word followed by the file path.
				b.putString("MsgInfo", strEnDe + fd.getFilePath());
				m_handler.sendMessage(m);
				// Credentials are copied from SettingInfo again for each file, so the context
				// always carries the current values.
				m_endeContext.strUserName = SettingInfo.getInstance().UserName;
				m_endeContext.strPassword = SettingInfo.getInstance().Password;
				m_endeContext.strCryptExt = ".zj";
				m_endeContext.handler = m_handler;
				m_endeContext.strPath = fd.getFilePath();
				// Checked after the message but before any work, so a cancelled run stops before
				// starting the next file.
				if(!m_endeContext.bContinue)
				{
					break;
				}
				// Hidden rows are moved back with renames; other rows go through AESCryptFile.
				if(!fd.isHide())
				{
					AESCryptFile acf = new AESCryptFile(this);
					int nResult;
					
					if(bEnOrDe){
						nResult = acf.encryptFile(m_endeContext);
					}
					else{
						nResult = acf.decryptFile(m_endeContext);
					}
					
					// A negative result shows the error, pauses 5 s so it can be read, then
					// deletes the partial output unless the result is -9.
					if(nResult < 0){
						Message m1= new Message();
						m1.what = AESCryptFile.PM_SETTEXT;
						Bundle b1 = new Bundle();
						m1.setData(b1);
						// -10 on KITKAT or later shows a storage permission message instead of the
						// crypto error text.
						if(nResult == -10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
							b1.putString("MsgInfo", 
									getResources().getString(R.string.strNoPermission19));							
						}
						else{						
							b1.putString("MsgInfo", fd.getFilePath()+ "\r\n Error:"+ acf.getLastError());
						}
						m_handler.sendMessage(m1);
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(bEnOrDe){
							File fExted = new File(fd.getFilePath() +".zj");
							if(fExted.exists() && nResult != -9){
								fExted.delete();
							}
						}
						else{
							String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
							// Deletes only when the trimmed path differs from the source, so the
							// source file itself is never removed here.
							if(fd.getFilePath().compareToIgnoreCase(strNoExtPath) != 0 && nResult != -9)
							{
								File fNoExt = new File(strNoExtPath);
								if(fNoExt.exists()){
									fNoExt.delete();
								}
							}
						}
					}
					else{
						// On encrypt success the ".zj" path and alias go into the database with
						// type 2, and the row is repointed in place rather than removed.
						if(bEnOrDe){
							PrivateDB.GetDB(getBaseContext()).saveFile(
									SettingInfo.getInstance().UserName, fd.getAlias() + ".zj", fd.getFilePath() + ".zj",
									2, true);
							m_adapter.updateFile(i, fd.getFilePath() + ".zj",true);
						}
						else{
							// On decrypt success the record under the encrypted path is dropped,
							// the row takes the trimmed path, and the plain file is passed to the
							// media scanner.
							PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
							String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj"); 
							m_adapter.updateFile(i, strNoExtPath, false);
							addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, strNoExtPath);
						}
					}
				}
				else		//Hide file.
				{
					// A hidden row counts as a single step, so the bar gets maximum 1 here and
					// progress 1 on success.
					Message m1 = new Message();
					m1.what = AESCryptFile.PM_START;
					m1.arg1 = 1;
					m_handler.sendMessage(m1);
					if(bEnOrDe)
					{
						File f = new File(fd.getFilePath());
						// The file moves into ".zj/.mydat" under its storage root and is renamed
						// to the current time in milliseconds.
						String strHidePath = FileTools.getFileStorage(fd.getFilePath()) + "/.zj/.mydat";
						new File(strHidePath).mkdirs();
						strHidePath += "/";
						strHidePath += Long.toString(System.currentTimeMillis());

						if(f.renameTo(new File(strHidePath))){
							fd.setHidePath(strHidePath);
							// The first byte is XORed with 0x4c and the result is stored as the
							// hide tag; unhiding XORs the tag again to get the original. For
							// example, 0x00 becomes 0x4c, and 0x4c ^ 0x4c gives 0x00. A -1 result
							// skips the XOR and is stored as is.
							int firstByte = FileTools.getFirstByte(strHidePath);
							if(firstByte != -1){
								firstByte = firstByte ^ 0x4c;
								FileTools.putFileFirstBytes(strHidePath, firstByte);	
							}
							PrivateDB.GetDB(getBaseContext()).saveFile(
									SettingInfo.getInstance().UserName, fd.getAlias(), fd.getFilePath(),
									2, true,  strHidePath, true, firstByte);
							// Removed from the list only after the loop, so the indices the
							// selection cursor returns stay valid meanwhile.
							arDels.add(i);
							Message m2 = new Message();
							m2.what = AESCryptFile.PM_INPROGRESS;
							m2.arg1 = 1;
							m_handler.sendMessage(m2);
						}
						else{
							Message m2 = new Message();
							m2.what = AESCryptFile.PM_SETTEXT;
							Bundle b1 = new Bundle();
							m2.setData(b1);
							b1.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + getString(R.string.strPackFail));	
							m_handler.sendMessage(m2);
							try {
								// A shorter 1.5 s pause so the failure text stays readable before
								// the next file.
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					else
					{
						File f = new File(fd.getHidePath());
						File fDest = new File(fd.getFilePath());
						// The original folder may be gone, so its parents are recreated before the
						// file is moved back.
						new File(fDest.getParent()).mkdirs();
						
						if(f.renameTo(new File(fd.getFilePath()))){
							PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
							// A tag of -1 means nothing was changed when hiding, so no byte is
							// restored.
							if(fd.getHideTag() != -1){
								int firstByte = fd.getHideTag() ^ 0x4c;
								FileTools.putFileFirstBytes(fd.getFilePath(), firstByte);
							}
							
							arDels.add(i);
							addToMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fd.getFilePath());
							Message m2 = new Message();
							m2.what = AESCryptFile.PM_INPROGRESS;
							m2.arg1 = 1;
							m_handler.sendMessage(m2);
						}
						else{
							Message m2 = new Message();
							m2.what = AESCryptFile.PM_SETTEXT;
							Bundle b1 = new Bundle();
							m2.setData(b1);
							b1.putString("MsgInfo",fd.getFilePath() + "\r\n Error:" + getString(R.string.strDepackFail));
							
							m_handler.sendMessage(m2);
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
		
		// Deletes in reverse index order so earlier indices don't shift; for [2, 5], row 5 goes
		// first, while deleting 2 first would move row 5 to 4.
		runOnUiThread(new Runnable(){
			public void run(){
				for(int j = (arDels.size() - 1);j >= 0;j--){
					m_adapter.delFile(arDels.get(j));
				}
				m_adapter.notifyDataSetChanged();
			}
		});
		
		// Queued on the main looper after the Runnable above, so the rows are already deleted when
		// PM_ALLFIN refreshes the list.
		Message m = new Message();
		m.what = AESCryptFile.PM_ALLFIN;
		m_handler.sendMessage( m );
		
		return 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(m_adapter.getCount() == 0 ){
			Builder b = new Builder(this);
			b.setTitle(getString(R.string.strTip));
			b.setMessage(getString(R.string.strNoEncFile));
			b.setPositiveButton(
				getString(R.string.strBrowse), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent();
						it.setClass(getBaseContext(), BrFileActivity.class);
						startActivity(it);
						finish();
					}
				});
			b.setNegativeButton(
				getString(R.string.strCancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			b.create().show();		
	        return;
		}		
	}

	/**
	 * Handles taps only in the folder picker: it enters the tapped folder and updates the path
	 * label.
	 */
	public void onItemClick(AdapterView<?> arg0, View vw, int position, long id) {
		if(arg0 == null || arg0.getId() != R.id.vwFolder){
			return;
		}
		
		final int nPos = position;
		runOnUiThread(new Runnable(){
			public void run(){
				FileData fd = (FileData) m_adDirAdapter
						.getItem(nPos);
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
	
	/**
	 * The shared file menu is reused, with its view item renamed to Play.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.layout.defile_menu, menu);
		MenuItem m = menu.findItem(R.id.view_item);
		if (m != null) {
			m.setTitle(getString(R.string.strPlay));
		}
	}

	/**
	 * Only Remove returns true; every other action returns false.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {

		case R.id.find_item:
			DoFind();
			return false;
		// Marks every row, with or without an earlier selection.
		case R.id.sel_all_item: {
			int nSelCount = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				FileData fd = (FileData) m_adapter.getItem(i);
				fd.setSelected(true);
				nSelCount++;
			}

			m_adapter.notifyDataSetChanged();
			return false;
		}

		// Flips each row's selection.
		case R.id.sel_rev_item: {
			int nSelCount = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				FileData fd = (FileData) m_adapter.getItem(i);
				if (!fd.isSelected())
					nSelCount++;
				fd.setSelected(!fd.isSelected());
			}

			m_adapter.notifyDataSetChanged();
			return false;
		}
		case R.id.browse_item:			
			DoBrowse();	
			return false;
		case R.id.view_item:
			DoView();
			return false;
		case R.id.rename_item:
			DoRename();
			return false;
		case R.id.remove_item:
			DoRemove();
			return true;
		}
		return false;
	}

	//used: context menu
	void DoFind() {
		Builder b = new Builder(this);

		final EditText txtFind = new EditText(this);
		txtFind.setText(m_strSearchFilter);
		b.setView(txtFind);
		b.setMessage(getString(R.string.strInputFind));
		b.setTitle(getString(R.string.strFind));
		b.setPositiveButton(getString(R.string.strOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strFilter = txtFind.getText().toString();
						// New text, or no stored filter, restarts the search at row 0.
						if (m_strSearchFilter.length() == 0
								|| strFilter
										.compareToIgnoreCase(m_strSearchFilter) != 0) {
							m_nSearchStart = 0;
							m_strSearchFilter = strFilter.toLowerCase();
						}
						boolean bFoundOne = false;
						int nEnd = m_adapter.getCount();
						for (int i = m_nSearchStart; i < nEnd; i++) {
							FileData fd = (FileData) m_adapter.getItem(i);
							File f = new File(fd.getFilePath());
							String strName = f.getName();
							strName = strName.toLowerCase();
							if (strName.contains(m_strSearchFilter)) {
								m_adapter.setSelected(i, true);
								m_adapter.notifyDataSetChanged();
								m_listView.clearFocus();
								final int k = i;
								// Posted so the scroll runs after the list has handled the data
								// change queued above.
								m_listView.post(new Runnable() {
									public void run() {
										m_listView.setSelection(k);
									}
								});
								m_nSearchStart = i + 1;
								bFoundOne = true;
								break;
							}
						}

						if (!bFoundOne) {
							m_nSearchStart = 0;
							Toast.makeText(getBaseContext(),
									getResources().getString(R.string.strNotFound),
									Toast.LENGTH_LONG).show();
						}
					}
				});
		AlertDialog d = b.create();
		d.show();
	}

	//used: context menu
	void DoRename() {
		int i;
		if ((i = m_adapter.getFirstSelected()) < 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_LONG).show();
			return;
		}

		AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this);
		final FileData fd = (FileData) m_adapter.getItem(i);
		final String strOldPath = fd.getFilePath();
		File f = new File(strOldPath);
		String strOldName = f.getName();

		renameBuilder.setTitle(getResources().getString(R.string.strRename));
		renameBuilder.setMessage(getResources().getString(
				R.string.strRenamePrompt));
		final EditText txtRename = new EditText(this);
		txtRename.setText(strOldName);

		renameBuilder.setView(txtRename);
		final int nIdx = i;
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
											getResources().getString(
													R.string.strFileNotExist),
											fOld.getAbsoluteFile()),
									Toast.LENGTH_LONG).show();
							return;
						}

						String strNewPath = fOld.getParent();
						if (strNewPath.substring(strNewPath.length() - 1) != "/") {
							strNewPath += "/" + strNewName;
						} else {
							strNewPath += strNewName;
						}

						File fNew = new File(strNewPath);
						if (fNew.exists()) {
							Toast.makeText(
									getApplicationContext(),
									String.format(
											getResources().getString(
													R.string.strRenameFileExisted),
											fOld.getAbsoluteFile()),
									Toast.LENGTH_LONG).show();
							return;
						}
						if (fOld.renameTo(fNew)) {
							m_adapter.updateFile(nIdx, strNewPath,
									fd.isEncrypted());
							m_adapter.notifyDataSetChanged();
							// Only encrypted rows have their database record moved to the new
							// path.
							if (fd.isEncrypted()) {
								PrivateDB.GetDB(getBaseContext()).updateFile(
										strOldPath, strNewPath);
							}
						} else {
							Toast.makeText(
									getApplicationContext(),
									String.format(
											getResources().getString(
													R.string.strRenameFailTip),
											strNewName), Toast.LENGTH_LONG)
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

	//used: context menu
	void DoRemove() {
		int i;
		if ((i = m_adapter.getFirstSelected()) < 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_LONG).show();
			return;
		}
		AlertDialog.Builder delBuilder = new AlertDialog.Builder(this);
		delBuilder.setTitle(getResources().getString(R.string.strDel));
		delBuilder.setMessage(getResources().getString(R.string.strDelPrompt));

		delBuilder.setPositiveButton(
				getResources().getString(R.string.strYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<Integer> arDels = new ArrayList<Integer>();
						for (int i = m_adapter.getFirstSelected(); i >= 0; i = m_adapter
								.getNextSelected()) {
							FileData fd = (FileData) m_adapter.getItem(i);
							String strFilePath = fd.getFilePath();
							File f = new File(fd.isHide() ? fd.getHidePath() : strFilePath);
							// A file that no longer exists still counts as removed; a failed
							// delete shows a toast and keeps its row.
							if (f.exists() && !f.delete()) {
								Toast.makeText(
										getApplicationContext(),
										String.format(
												getResources().getString(
														R.string.strDelFailTip),
												strFilePath), Toast.LENGTH_LONG)
										.show();
							} else {
								if(fd.isEncrypted()){
									PrivateDB.GetDB(getBaseContext())
											.delFile(strFilePath);																		
								}
								
								arDels.add(i);
							}
						}
						
						// Reverse order, for the same index-shift reason as in doEndecrypt.
						for(int j = (arDels.size() - 1);j >= 0;j--){
							m_adapter.delFile(arDels.get(j));					
						}

						m_adapter.notifyDataSetChanged();
					}
				});
		delBuilder.setNegativeButton(getResources()
				.getString(R.string.strNo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		delBuilder.create().show();
	}

	/**
	 * Lets the user pick a folder and copies each selected file into it under the same name, with
	 * one toast for each failed copy.
	 */
	void DoCopy() {
		int i;
		if ((i = m_adapter.getFirstSelected()) < 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_LONG).show();
			return;
		}

		Builder b = new Builder(this);
		b.setTitle(getResources().getString(R.string.strCopy));

		LayoutInflater i1 = LayoutInflater.from(this);
		View v = i1.inflate(R.layout.folder_view, null);

		m_adVwFolder = (ListView) v.findViewById(R.id.vwFolder);
		m_adVwFolder.setAdapter(m_adapter);
		m_adVwFolder.setOnItemClickListener(this);

		m_adDirAdapter = new DirAdapter(getBaseContext(), "/");
		m_adVwFolder.setAdapter(m_adDirAdapter);
		m_adTxtCurrentDir = (TextView) v.findViewById(R.id.txtPath);
		m_adTxtCurrentDir
				.setText(getResources().getString(R.string.strCurrentDir) + "/");
		m_adBtnUpFolder = (ImageButton) v.findViewById(R.id.btnUpFolder);
		m_adBtnUpFolder.setOnClickListener(this);

		b.setView(v);
		b.setPositiveButton(getResources().getString(R.string.strOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int i;
						// Nothing is copied unless a folder row in the picker is selected.
						if ((i = m_adDirAdapter.getFirstSelected()) >= 0) {
							FileData fdDst = (FileData) m_adDirAdapter
									.getItem(i);
							String strDstDir = fdDst.getFilePath();

							for (int j = m_adapter.getFirstSelected(); j >= 0; j = m_adapter
									.getNextSelected()) {
								FileData fdSrc = (FileData) m_adapter.getItem(j);
								File fSrc = new File(fdSrc.getFilePath());
								String strFileName = fSrc.getName();
								String strDstPath = strDstDir;
								strDstPath += "/";
								strDstPath += strFileName;
								File fDst = new File(strDstPath);
								if (!FileTools.copyFile(fSrc, fDst)) {
									Toast.makeText(
											getBaseContext(),
											String.format(
													getResources().getString(
															R.string.strCopyFailed),
													strDstPath),
											Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					}
				});
		b.setNegativeButton(getResources()
				.getString(R.string.strCancel),
				new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int which) {
 						dialog.dismiss();
 					}
 				});
		b.create().show();
	}

	/**
	 * Handles only the picker's up-folder button: it moves up one level unless the current folder
	 * is already the root.
	 */
	public void onClick(View v) {
		if (v == null) {
			return;
		} else if (v.getId() == R.id.btnUpFolder) {
			if (m_adStrCurrentDir != null && m_adStrCurrentDir.length() > 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						File f = new File(m_adStrCurrentDir);
						if (f.getAbsolutePath().compareTo("/") != 0) {
							m_adDirAdapter.ChangeDir(m_adStrCurrentDir, true);
							m_adDirAdapter.notifyDataSetChanged();
							m_adStrCurrentDir = f.getParent();
							if (m_adTxtCurrentDir != null) {
								m_adTxtCurrentDir.setText(getResources().getString(
										R.string.strCurrentDir)
										+ m_adStrCurrentDir);
							}
						}
					}
				});

			}
		}
	}

	/**
	 * Returns the lower-case extension with its dot after dropping any "?" query and cutting at
	 * "%" or "/", or null if there is no dot. For example, "x.MP4?a=1" gives ".mp4", and "/a.b/c"
	 * gives ".b".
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
	 * Plays the first selected file with an ACTION_VIEW intent; folders are skipped, and hidden or
	 * encrypted files must be decrypted first.
	 */
	public void DoView() {
		int i;
		if ((i = m_adapter.getFirstSelected()) < 0) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.strChooseItem),
					Toast.LENGTH_LONG).show();
			return;
		}

		FileData fd = (FileData) m_adapter.getItem(i);
		if (fd.isDirectory()){
			return;
		}

		if (fd.isHide() || fd.isEncrypted()) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.strDecryptToView),
					Toast.LENGTH_LONG).show();
			return;
		}
		try {
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
			// substring(1) drops the dot; a path with no dot makes fileExt return null, and the
			// resulting exception lands in the catch below.
			String mimeType = myMime.getMimeTypeFromExtension(fileExt(
					fd.getFilePath()).substring(1));
			
			File f = new File(fd.getFilePath());
			
			newIntent.setDataAndType(Uri.fromFile(f), mimeType);
			// NEW_TASK starts the player in its own task.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.strOpenFailed), Toast.LENGTH_LONG)
					.show();
		}
	}

	void DoBrowse() {
		Intent it = new Intent();
		it.setClass(getBaseContext(), BrFileActivity.class);
		startActivity(it);
	}

	@Override
	public BaseAdapter getAdapter() {
		return m_adapter;
	}
	
	/**
	 * Passes the file to SingleMediaScanner; the uri argument is not read.
	 */
	void addToMediaStore(Uri uri, String filePath){
		new SingleMediaScanner(getBaseContext(), new File(filePath));  
	}
	
	@Override
	public void onUpdateView() {
		Message m = m_handler.obtainMessage();
		m.getTarget().sendEmptyMessage(PicBkThread.BMP_GOT);		
	}
}

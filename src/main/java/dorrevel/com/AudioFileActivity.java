/*
 * Shows a list of music files and encrypts or hides the selected ones. The list adapter is filled
 * by an AsyncTask started in onCreate. The Encrypt button calls startProcessing, and showDialog
 * then brings up the progress dialog. That dialog's callbacks start a worker thread running
 * doEndecrypt. The worker walks the adapter's selection cursor and sends progress messages to
 * m_handler, which updates the dialog on the UI thread. The worker and the dialog's Cancel button
 * share m_endeContext.bContinue. The context menu offers find, select all, invert selection, play,
 * rename and remove on the same adapter.
 */
package dorrevel.com;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class AudioFileActivity extends Activity implements OnClickListener,OnItemClickListener
{
	/**
	 * Dialog id passed to showDialog; both onCreateDialog and onPrepareDialog switch on it to
	 * build and start the progress dialog.
	 */
	private static final int PROGRESS_DIALOG = 275;
	private AudioFileAdapter 	m_adapter;
    /**
     * Last search text, stored lower-case; DoFind compares new input to it to decide whether to
     * restart the search.
     */
    private  String             m_strSearchFilter = "";
    /**
     * Index where the next DoFind scan begins, so repeated searches with the same text step
     * through successive matches.
     */
    private int                 m_nSearchStart = 0;
	private ImageButton 		m_btnEnc,m_btnView;
	private  ListView m_listView;
	private AudioFileTask    m_task;
	private LinearLayout   m_vwLoading;
	private ProgressDialog 	m_dlgProgress;
	private Handler			m_handler;
	
	/**
	 * Folder-picker state shared by DoCopy, onItemClick and onClick; m_adStrCurrentDir is the
	 * folder shown in the picker's path label.
	 */
	private TextView m_adTxtCurrentDir = null;
	private ImageButton m_adBtnUpFolder = null;
	private  DirAdapter m_adDirAdapter ;
	private String m_adStrCurrentDir = "/";
    private ListView m_adVwFolder;
    /**
     * Shared by the UI thread and the worker: the Cancel button sets bContinue to false, and
     * doEndecrypt checks it before each file.
     */
    private EndeContext         m_endeContext = new EndeContext();
	/**
	 * Set on each Encrypt tap from HideBigFile; 1 means files longer than MinFileHideSize are
	 * moved to hidden storage instead of encrypted.
	 */
	private int 				m_encryptMethod = 0;
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title layout to apply.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.audio_file_panel);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        
        TextView txtTitle=(TextView)findViewById(R.id.title);
        txtTitle.setText(getString(R.string.app_name));
        TextView txtSubTitle=(TextView)findViewById(R.id.subTitle);
        txtSubTitle.setText(" - "+getString(R.string.EncryptCmd) + " - " + getString(R.string.MusicCmd));
        
        ImageButton btnShare=(ImageButton)findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{

	            // Opens the SMS composer with the share text prefilled and an empty recipient.
	            Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);         
	            sendIntent1.putExtra("sms_body",getString(R.string.strShare));
	            sendIntent1.putExtra("address", ""); 
	            sendIntent1.setType("vnd.android-dir/mms-sms");
	            startActivity(sendIntent1);
				
			}
        });
        // Below API 8 the layout's TabHost is set up with one tab whose indicator is empty and
        // whose content is a GONE view; on later versions the TabHost is left as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
        {
        	TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);        
        	tabHost.setup(); 
        	final View view = new TextView(this);
        	view.setVisibility(View.GONE);

        	tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(
        	        new TabContentFactory() {
        	            public View createTabContent(String tag) {
        	                return view;
        	            }
        	        }));
        }
        // The adapter is attached to the list before the task runs, so the task fills the same
        // instance the list shows; m_task is kept so onStop can cancel it.
        m_adapter = new AudioFileAdapter(this);
		m_listView = (ListView) findViewById(R.id.dataView);
		m_listView.setAdapter(m_adapter);
        m_task = new AudioFileTask(this);
        m_task.execute(m_adapter);
 
        registerForContextMenu(m_listView);

 
       
         ImageButton m_btnReturn = (ImageButton) findViewById(R.id.btnExit);
         m_btnReturn.setOnClickListener(new OnClickListener() {

 			@Override
 			public void onClick(View v) 
 			{
 				finish();
 			}
         });
        m_btnEnc = (ImageButton) findViewById(R.id.btnEnc);
    	m_btnEnc.setOnClickListener(new OnClickListener()
    	{
    		public void onClick(View v)
    		{


    			// With no user in the private database, encryption is not offered; the user may
    			// instead open NewUserActivity with StartFrom set to 2.
    			if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {

    				AlertDialog.Builder b = new AlertDialog.Builder(AudioFileActivity.this);
    				b.setTitle(getString(R.string.strTip));
    				b.setMessage(getString(R.string.strNoUserChoice));
    				b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener(){
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						Intent it=new Intent();
    						Bundle b=new Bundle();
    						b.putInt("StartFrom", 2);
    						it.putExtras(b);
    						it.setClass(getBaseContext(), NewUserActivity.class);
    						startActivity(it);

    					}
    				});
    				b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener(){
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						return;
    					}

    				});

    				b.create().show();

    			}else
    			{
    				// getFirstSelected returns -1 when no row is selected, so nothing is
    				// processed.
    				if(m_adapter.getFirstSelected() == -1) {
    					Toast.makeText(v.getContext(), getResources().getString(R.string.strChooseItem),
    							Toast.LENGTH_SHORT).show();
    				}else {

    					m_encryptMethod = SettingInfo.getInstance().HideBigFile? 1:0;

    					// The hide prompt shows only while HidePromptCount is below 3; ticking the
    					// box stores 4 in both the database and memory, and unticking stores 0.
    					if(SettingInfo.getInstance().HidePromptCount<3)
    					{
							AlertDialog.Builder b = new AlertDialog.Builder(AudioFileActivity.this);
							b.setTitle(getString(R.string.strTip));
							b.setMessage(getString(R.string.strHideMsg));

							final CheckBox cb=new CheckBox(AudioFileActivity.this);
							cb.setText(getString(R.string.strNeverRemindEnc));
							b.setView(cb);
							cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "HidePromptCount", isChecked?"4":"0");
									SettingInfo.getInstance().HidePromptCount=isChecked?4:0;
								}
							});

							b.setNegativeButton(getString(R.string.strContinue),new DialogInterface.OnClickListener() {
        						@Override
        						public void onClick(DialogInterface dialog, int which) {
									// Marks large files before processing, because doEndecrypt
									// reads isHide per file to choose moving over encryption; a
									// file whose length exactly equals MinFileHideSize is still
									// encrypted.
									if(m_encryptMethod==1) {
										for (int i = m_adapter.getFirstSelected(); i >= 0; i = m_adapter.getNextSelected()) {
											FileData fd = (FileData) m_adapter.getItem(i);
											File f = new File(fd.getFilePath());
											if (f.length() > SettingInfo.getInstance().MinFileHideSize) {
												fd.setHide(true);
											}
										}
									}
        							startProcessing(true);
        						}

        					});
    						// The positive button opens ConfigActivity instead of processing, so
    						// nothing is encrypted on this path.
    						b.setPositiveButton(getString(R.string.strResetHide),new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								Intent it=new Intent();
    								it.setClass(getBaseContext(), ConfigActivity.class);
    								startActivity(it);
    							}
    						});
    						b.create().show();
    					}else
    					{
							// Same marking as in the dialog's Continue button, used when the
							// prompt is suppressed.
							if(m_encryptMethod==1) {
								for (int i = m_adapter.getFirstSelected(); i >= 0; i = m_adapter.getNextSelected()) {
									FileData fd = (FileData) m_adapter.getItem(i);
									File f = new File(fd.getFilePath());
									if (f.length() > SettingInfo.getInstance().MinFileHideSize) {
										fd.setHide(true);
									}
								}
							}
							startProcessing(true);
    						
    					}
    				}
    			}

    		}
    	});
    	 
         m_btnView = (ImageButton) findViewById(R.id.btnDial);
         m_btnView.setOnClickListener(new OnClickListener() {

 			@Override
 			public void onClick(View v) 
 			{
 				
 				int i=m_adapter.getFirstSelected();
     			if(i==-1){
     				Toast.makeText(v.getContext(), getResources().getString(R.string.strChooseItem),
      						   Toast.LENGTH_SHORT).show();
     				return;
     			}
     			FileData fd=(FileData)m_adapter.getItem(i); 
     			Intent intent = new Intent();
     			intent.setAction(android.content.Intent.ACTION_VIEW);
     			File file = new File(fd.getFilePath());
     			intent.setDataAndType(Uri.fromFile(file), "audio/*");
     			startActivity(intent); 
 			}
         });
        
         
         // Created on the UI thread in onCreate, so handleMessage runs there; the worker thread
         // reaches the ProgressDialog only through these messages. PM_START sets the bar's maximum
         // from arg1, PM_INPROGRESS sets its position, and PM_ALLFIN dismisses the dialog and
         // redraws the list.
         m_handler=new Handler()
         {
 			@Override
 			public void handleMessage(Message m) 
 			{
 				switch(m.what)
 				{
 				case AESCryptFile.PM_START:
 					m_dlgProgress.setMax(m.arg1);
 					break;
 				case AESCryptFile.PM_SETTEXT:
 					String s=m.getData().getString("MsgInfo");
 					m_dlgProgress.setMessage(s);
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
         

         ImageButton m_btnMenu = (ImageButton) findViewById(R.id.btnMenu);
         m_btnMenu.setOnClickListener(new OnClickListener() {

 			@Override
 			public void onClick(View v) 
 			{
 				// The menu button opens the same context menu a long press on the list shows.
 				m_listView.showContextMenu();
 			}
         });


    }


	@Override   
	public void onPrepareDialog(int id, final Dialog dialog, final Bundle args)
	{
	        // On API 8 and later, showDialog with a Bundle calls this before every showing, so the
	        // worker starts here and reads the direction from isEncryptAction. The thread is
	        // stored in m_worker so startProcessing can refuse a second run.
	        super.onPrepareDialog(id, dialog);
	        switch (id) {
			case PROGRESS_DIALOG:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Resets the bar to zero by adding the negative of its current value; for
					// example, progress 7 plus -7 gives 0.
					m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
					Thread th = new Thread() {
						public void run() {
							// Cleared before each run so a Cancel from an earlier run does not
							// stop this one.
							m_endeContext.bContinue = true;
							Boolean bEnOrDe = args.getBoolean("isEncryptAction");
							doEndecrypt((ProgressDialog) dialog, bEnOrDe);
						}
					};
					th.start();
					m_worker = th;
				}
				break;
			}
	}


	@Override
	 public Dialog onCreateDialog(int id) 
	 {
	        // Builds the progress dialog on its first showing. Back cannot close it, and its
	        // Cancel button only clears bContinue, so the file in progress still finishes before
	        // the worker stops.
	        Dialog dialog;
	        switch (id) {
	        default:
				dialog = null;
	        	break;
              case PROGRESS_DIALOG:
            	   m_dlgProgress = new ProgressDialog(this);
            	   m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

      	        	m_dlgProgress.setTitle(getString(R.string.strEncing));
            	   m_dlgProgress.setMessage(" ");
            	   m_dlgProgress.setIndeterminate(false);
            	   m_dlgProgress.setCancelable(false);
            	   m_dlgProgress.setButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
              	   	public void onClick(DialogInterface arg0, int arg1) {
						m_endeContext.bContinue = false;

              	   	}
              	   });

            		// Below API 8 there is no Bundle variant of onPrepareDialog, so the worker
            		// starts here and always encrypts.
            		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            		{
                		   m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
						   Thread th = new Thread() {
							   public void run() {
								   m_endeContext.bContinue = true;
								   doEndecrypt(m_dlgProgress, true);
							   }
						   };
						   th.start();

            		}
                   	   dialog = m_dlgProgress;
		   		break;
	        }
	        return dialog;
	}
        

	/**
	 * Thread of the latest run started from onPrepareDialog; startProcessing checks isAlive on it.
	 */
	private Thread m_worker;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void startProcessing(Boolean bEnOrDe) {
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;

		// The showDialog overload that takes a Bundle exists from API 8; it carries the encrypt or
		// decrypt flag to onPrepareDialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			Bundle b=new Bundle();
			b.putBoolean("isEncryptAction", bEnOrDe);
			showDialog(PROGRESS_DIALOG, b);
		}
		else
			showDialog(PROGRESS_DIALOG);
	}



	//if bEnOrDe is true,then encrypt else descrypt
	int doEndecrypt(final ProgressDialog dialog, Boolean bEnOrDe)
	{
		// Runs on the worker thread. Positions of hidden or unhidden rows are gathered here and
		// removed only after the loop, so the adapter's indices stay fixed while the selection is
		// being walked. The method always returns 0.
		final ArrayList<Integer> arDels=new ArrayList<Integer>();
		Message m;
		Bundle b;
		String strEnDe;

		if(bEnOrDe)
			strEnDe=getString(R.string.strEncrypt);
		else
			strEnDe=getString(R.string.strDecrypt);
		// getFirstSelected and getNextSelected use a cursor kept in the adapter; a negative value
		// ends the walk.
		for(int i=m_adapter.getFirstSelected(); i>=0; i=m_adapter.getNextSelected())
		{
			FileData fd=(FileData)m_adapter.getItem(i);
				
			m=new Message();
			m.what=AESCryptFile.PM_SETTEXT;
			b=new Bundle();
			m.setData(b);
			b.putString("MsgInfo", strEnDe+fd.getFilePath());
			m_handler.sendMessage(m);

			// The context is refilled for every file because the path changes; ".zj" is the suffix
			// added to encrypted output.
			m_endeContext.strUserName=SettingInfo.getInstance().UserName;
			m_endeContext.strPassword=SettingInfo.getInstance().Password;
			m_endeContext.strCryptExt=".zj";
			m_endeContext.handler=m_handler;
			m_endeContext.strPath=fd.getFilePath();

			// Checked after the file's status text is sent, so after Cancel the next file's name
			// may appear although that file is not processed.
			if(!m_endeContext.bContinue)
				break;


			if(!fd.isHide()) {
				AESCryptFile acf = new AESCryptFile(this);
				int nResult;
				if (bEnOrDe)
					nResult = acf.encryptFile(m_endeContext);
				else
					nResult = acf.decryptFile(m_endeContext);

				// On failure the message stays for 5 seconds; sleeping blocks only the worker.
				// Partial output is then deleted unless nResult is -9. On KitKat and later, -10
				// shows a permission text instead of the library error.
				if (nResult < 0) {
					m = new Message();
					m.what = AESCryptFile.PM_SETTEXT;
					b = new Bundle();
					m.setData(b);
					if(nResult==-10&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
					{
						b.putString("MsgInfo", getResources().getString(R.string.strNoPermission19));
					}else {
						b.putString("MsgInfo", fd.getFilePath() + "\r\n" + " Error:" + acf.getLastError());
					}
					m_handler.sendMessage(m);
					try {
						Thread.sleep(5000);
					} catch (
							InterruptedException e
							)

					{
						e.printStackTrace();
					}

					// For example, a failed encryption of /mnt/sdcard/a.mp3 deletes
					// /mnt/sdcard/a.mp3.zj, and a failed decryption of a.mp3.zj deletes a.mp3.
					if (bEnOrDe) {
						File fExted = new File(fd.getFilePath() + ".zj");
						if (fExted != null && nResult != -9)
							fExted.delete();
					} else {
						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						File fNoExt = new File(strNoExtPath);
						if (fNoExt != null && nResult != -9)
							fNoExt.delete();
					}
				} else {
					// After encryption, the database record gets the alias and path with ".zj"
					// appended, the row switches to the encrypted path, and the MediaStore row is
					// removed by its id. After decryption, the record is deleted by the ".zj" path
					// and the row switches to the trimmed path.
					if (bEnOrDe) {

						// encrypt successfully,try to save to database
						PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, fd.getAlias() + ".zj",
								fd.getFilePath() + ".zj", 0, true);

						// encrypt successfully,update the list item to the encrypted path
						m_adapter.updateFile(i, fd.getFilePath() + ".zj", true);

						//encode successfully,then delete it from mediaStore
						delFromMediaStore(fd.getFilePath(), fd.getMediaStoreId());
					} else {
						// decrypt successfully,try to remove from database

						PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());

						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						m_adapter.updateFile(i, strNoExtPath, false);
					}
				}





			}else{

				// Sets the bar's maximum to 1 for this file, so the single PM_INPROGRESS with arg1
				// 1 fills it once the move succeeds.
				m=new Message();
				m.what=AESCryptFile.PM_START;
				m.arg1=1;
				m_handler.sendMessage(m);
				if (bEnOrDe) {


					String strHidePath;


					// The canonical path resolves links so the storage root is found for the
					// file's real location; if resolving throws, the original path is kept.
					File f=new File(fd.getFilePath());
					File f_canonical=null;
					try
					{
						f_canonical=f.getCanonicalFile();
						f=f_canonical;
					}
					catch(Exception e)
					{

					}

					// File.renameTo may fail across file systems, so the hidden folder is placed
					// on the file's own storage. With storage /mnt/sdcard and a time of 12345, the
					// target is /mnt/sdcard/.zj/.mydat/12345.
					strHidePath=FileTools.getFileStorage(f.getAbsolutePath());



					strHidePath+= "/.zj/.mydat";
					new File(strHidePath).mkdirs();
					strHidePath+="/";
					strHidePath+=Long.toString(System.currentTimeMillis());
					// move the file into the hidden storage dir


					if(f.renameTo(new File(strHidePath)))
					{
						// hidden successfully,try to save to database
						fd.setHidePath(strHidePath);
						// scramble the first byte of the hidden file; the original value is kept in the database
						int firstByte=FileTools.getFirstByte(strHidePath);
						// When the byte can be read, it is XORed with a constant and written back,
						// so the stored tag is the scrambled value; XOR with the same constant
						// again restores it, for example 0x49^0x4c=0x05 and 0x05^0x4c=0x49. A -1
						// result is stored unchanged, and the byte is left untouched.
						if(firstByte!=-1)
						{
							firstByte^=0x4c;
							FileTools.putFileFirstBytes(strHidePath, firstByte);
						}

						// The hide path and first-byte tag are saved along with the original path;
						// both are needed to move the file back and restore its byte.
						PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, fd.getAlias(),
								fd.getFilePath(), 0, true, strHidePath, true, firstByte);

						// hidden successfully,delete this item, from screen
						arDels.add(i); //delay delete from listView
						// encode successfully,then delete it from mediaStore
						delFromMediaStore(fd.getFilePath(),fd.getMediaStoreId());

						m=new Message();
						m.what=AESCryptFile.PM_INPROGRESS;
						m.arg1=1;
						m_handler.sendMessage(m);
					}else
					{
						// A failed move leaves the file in place and shows an error for 1.5
						// seconds before going on to the next file.
						m = new Message();
						m.what = AESCryptFile.PM_SETTEXT;
						b = new Bundle();
						m.setData(b);
						b.putString("MsgInfo", fd.getFilePath()+"\r\n"+" Error:"+getString(R.string.strPackFail));
						m_handler.sendMessage(m);
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}else{
					// Unhiding moves the file from its hidden path back to its original path,
					// deletes the database record, and restores the first byte unless the tag is
					// -1.
					File f=new File(fd.getHidePath());
					if(f.renameTo(new File(fd.getFilePath())))
					{
						PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
						if(fd.getHideTag()!=-1)
						{
							int firstByte=fd.getHideTag()^0x4c;
							FileTools.putFileFirstBytes(fd.getFilePath(), firstByte);
						}
						// decrypt successfully,delete this item, from screen
						arDels.add(i);

						m=new Message();
						m.what=AESCryptFile.PM_INPROGRESS;
						m.arg1=1;
						m_handler.sendMessage(m);
					}else
					{
						m = new Message();
						m.what = AESCryptFile.PM_SETTEXT;
						b = new Bundle();
						m.setData(b);
						b.putString("MsgInfo", fd.getFilePath()+"\r\n"+" Error:"+getString(R.string.strDepackFail));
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
		// Posted to the UI thread's handler. Indices are removed from highest to lowest so each
		// removal leaves smaller indices valid: with [2,5], removing 5 then 2 works, whereas
		// removing 2 first would shift item 5 to position 4.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for(int i=arDels.size()-1; i>=0; i--)
					m_adapter.delFile(arDels.get(i));
			}
		});

		// Sent after the removal runnable was posted, so the handler dismisses the dialog and
		// redraws only after the rows are gone.
		m=new Message();
		m.what=AESCryptFile.PM_ALLFIN;
		m_handler.sendMessage(m);
			
		return 0;
	}

	@Override
	protected void onStop() 
	{
		// Stops the file-loading task when the activity leaves the screen; passing true lets its
		// thread be interrupted.
		if(m_task.getStatus()!=AsyncTask.Status.FINISHED)
			m_task.cancel(true);
		super.onStop();
	}
	


	public void hideLoading()
	{
		m_vwLoading.setVisibility(View.GONE);
	}



 @Override
 public void onItemClick(AdapterView<?> arg0, View vw, int position, long id) 
 {
 	
 	// Ignores clicks from any list other than the folder picker's vwFolder.
 	if(arg0==null||arg0.getId()!=R.id.vwFolder) //only click in folder can change folder
 		return;
 	
 	final int nPos=position;
     runOnUiThread(new Runnable(){
         public void run()
         {
                 // ChangeDir with false enters the clicked folder; the stored current folder and
                 // its label then follow.
                 FileData fd=(FileData)m_adDirAdapter.getItem(nPos);
                 m_adDirAdapter.ChangeDir(fd.getFilePath(),false);
                 m_adDirAdapter.notifyDataSetChanged();
                 m_adStrCurrentDir=fd.getFilePath();
 		        if(m_adTxtCurrentDir!=null)
 		        {
 		            String strText = getResources().getString(R.string.strCurrentDir);
 		        	m_adTxtCurrentDir.setText(strText+m_adStrCurrentDir);
 		        }

         }
     });
 }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.layout.file_menu, menu);
    // The file menu layout is shared, and its view item is retitled Play for audio.
    MenuItem m=menu.findItem(R.id.view_item);
    if(m!=null){
		m.setTitle(getString(R.string.strPlay));
    }
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.find_item:
                DoFind();
                break;
            case R.id.sel_all_item:
            {
            	// Marks every row as selected, then redraws once at the end.
            	int nSelCount=0;
            	for(int i=0; i<m_adapter.getCount(); i++)
            	{
            		FileData fd=(FileData)m_adapter.getItem(i);
            		fd.setSelected(true);
            		nSelCount++;
            	}
				m_adapter.notifyDataSetChanged();
            }
            break;
            case R.id.sel_rev_item:
            {
            	int nSelCount=0;
            	for(int i=0; i<m_adapter.getCount(); i++)
            	{
            		FileData fd=(FileData)m_adapter.getItem(i);
            		if(!fd.isSelected())
            			nSelCount++;
            		
            		// Flips each row's selection, so selected rows become unselected and the
            		// others become selected.
            		fd.setSelected(!fd.isSelected());
            	}
				m_adapter.notifyDataSetChanged();
            }
            break;
            case R.id.view_item:
            	DoView();
                break;
            case R.id.rename_item:
            	DoRename();
                break;
            case R.id.remove_item:
                DoRemove();
                // Remove reports the item as handled; the other cases fall through to return
                // false.
                return true;
         
        }
        return false;
    }

	void DoFind()
	{
	// 设置提示框	
	  AlertDialog.Builder b = new AlertDialog.Builder(this);  
	  final EditText txtFind=new EditText(this);
	  txtFind.setText(m_strSearchFilter);
	  b.setView(txtFind);
	  b.setMessage(getString(R.string.strInputFind)); 
	  b.setTitle(getString(R.string.strFind)); 
	  b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	String strFilter = txtFind.getText().toString();
                // Restarts from index 0 when no filter was stored or the input differs from it
                // ignoring case. Otherwise the scan resumes after the last match. For example,
                // with matches at rows 3 and 8, OK selects 3, then 8, then shows not found and
                // resets to 0.
                if(m_strSearchFilter.length()==0||strFilter.compareToIgnoreCase(m_strSearchFilter)!=0)
                {
                	m_nSearchStart=0;
                	m_strSearchFilter=strFilter.toLowerCase();
                }
                 
            	boolean bFoundOne=false;
         		int nEnd=m_adapter.getCount();
         		for(int i=m_nSearchStart;i<nEnd; i++)
         		{
         			
         			FileData fd=(FileData)m_adapter.getItem(i);
         			
         			File f = new File(fd.getFilePath());
         			String strName=f.getName();
         			strName=strName.toLowerCase();
         			if(!strName.contains(m_strSearchFilter))
             			continue;
             		
         			// Adds the match to the selection without clearing rows that were already
         			// selected.
         			m_adapter.setSelected(i,true);
         			m_adapter.notifyDataSetChanged();

         			m_listView.clearFocus();
           			final int k=i;
           			// Posted so setSelection runs after the list has handled the data change and
           			// the focus was cleared.
           			m_listView.post(new Runnable() 
           			{
           				@Override
           				public void run() 
           				{
           					m_listView.setSelection(k);
           				}
           			});
         			
         			m_nSearchStart=i+1;
         			bFoundOne=true;
         			break;
         		}
         		if(!bFoundOne)
         		{
         			m_nSearchStart=0;
  					Toast.makeText(getBaseContext(), getResources().getString(R.string.strNotFound), Toast.LENGTH_LONG).show(); 
  				
         		}

	        }
	  });

	  AlertDialog d = b.create(); 
	  d.show();
	  
	}

	void DoRename()
	{
        // Only the first selected row is renamed; the dialog starts with its current file name.
        int i=m_adapter.getFirstSelected();
        if(i<0)
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem),
				   Toast.LENGTH_SHORT).show();
			return;
		}else
		{

			final AlertDialog.Builder renameBuilder = new AlertDialog.Builder(this); 
			FileData fd = (FileData) m_adapter.getItem(i);
			final String strOldPath = fd.getFilePath();
			File f = new File(strOldPath);
			final String strOldName = f.getName();
			    
			renameBuilder.setTitle(getResources().getString(R.string.strRename));
			renameBuilder.setMessage(getResources().getString(R.string.strRenamePrompt));
			final EditText txtRename=new EditText(this);
			txtRename.setText(strOldName);
			renameBuilder.setView(txtRename);
			final int nPos=i;
			final FileData fdOld=fd;
			renameBuilder.setPositiveButton(getResources().getString(R.string.strOK), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					String strNewName = txtRename.getEditableText().toString();
					File fOld = new File(strOldPath);
					if(!fOld.exists())
					{
						Toast.makeText(getApplicationContext(), 
								String.format(getResources().getString(R.string.strFileNotExist), fOld.getAbsoluteFile()),
								Toast.LENGTH_LONG).show();
					}else{
						// The new file stays in the old file's parent folder; only the name part
						// is replaced.
						String strNewPath=fOld.getParent();
						if(strNewPath.substring(strNewPath.length()-1)!="/")
							strNewPath+= "/" + strNewName;
						else
							strNewPath+= strNewName;
							
						File fNew=new File(strNewPath);
						// An existing target stops the rename with a message, so no file is
						// overwritten.
						if(fNew.exists())
						{
							Toast.makeText(getApplicationContext(), 
									String.format(getResources().getString(R.string.strRenameFileExisted), fOld.getAbsoluteFile()),
									Toast.LENGTH_LONG).show();
						}else if(fOld.renameTo(fNew))
						{
							// The row keeps its encrypted flag; only encrypted files have a
							// database record, so only they get the path updated there.
							m_adapter.updateFile(nPos, strNewPath, fdOld.isEncrypted());
							m_adapter.notifyDataSetChanged();
							if(fdOld.isEncrypted())
							{
								PrivateDB.GetDB(getBaseContext()).updateFile(strOldPath, strNewPath);
						    }
						}else
						{
							Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.strRenameFailTip), strNewName),
								Toast.LENGTH_SHORT).show();
						}
					}
		       		
				}
			});
			   
			renameBuilder.setNegativeButton(getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
					});
			AlertDialog renameDialog=renameBuilder.create();
			renameDialog.show();
		}
	}
	void DoRemove()
	{

		int i=m_adapter.getFirstSelected();
		if(i<0)
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
			return;
		}else
		{
			AlertDialog.Builder delBuilder = new AlertDialog.Builder(this); 
			delBuilder.setTitle(getResources().getString(R.string.strDel));
			delBuilder.setMessage(getResources().getString(R.string.strDelPrompt));
			delBuilder.setPositiveButton(getResources().getString(R.string.strYes), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Missing files are skipped and keep their rows. Files that fail to delete
					// show a message and stay listed. Deleted rows are removed from highest to
					// lowest index, so earlier positions remain valid.
					ArrayList<Integer> 	arDels=new ArrayList<Integer>();

					int i=m_adapter.getFirstSelected();
					while(i>=0)
					{
						FileData fd=(FileData)m_adapter.getItem(i);
						String strFilePath=fd.getFilePath();
						File f=new File(strFilePath);

						if(!f.exists())
						{
							i=m_adapter.getNextSelected();
							continue;
						}

						if (!f.delete())
						{
							Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.strDelFailTip),
									strFilePath),Toast.LENGTH_SHORT).show();
						}else
						{
							if(fd.isEncrypted())
							{
								PrivateDB.GetDB(getBaseContext()).delFile(strFilePath);
							}
							arDels.add(i);
						}
						i=m_adapter.getNextSelected();
					}

					for(int j=arDels.size()-1; j>=0; j--)
				    	m_adapter.delFile(arDels.get(j));
				    
				    m_adapter.notifyDataSetChanged();
				}
			});

			delBuilder.setNegativeButton(getResources().getString(R.string.strNo), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
					});
			AlertDialog delDialog=delBuilder.create();
			delDialog.show();
			
		}
	}
	 
	/**
	 * Lets the user pick a folder in a dialog and copies every selected file into it under the
	 * same name; each failed copy shows its destination path.
	 */
	void DoCopy()
	{

		int i=m_adapter.getFirstSelected();
		if(i<0){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem),
				   Toast.LENGTH_SHORT).show();
			return;
		}else
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this); 
			b.setTitle(getResources().getString(R.string.strCopy));
			   
			LayoutInflater factory = LayoutInflater.from(this);
			final View v = factory.inflate(R.layout.folder_view, null);  
			  
			m_adVwFolder = (ListView)v.findViewById(R.id.vwFolder);
			m_adVwFolder.setAdapter(m_adapter);
			m_adVwFolder.setOnItemClickListener(this);
			// The picker starts at the file system root "/".
			m_adDirAdapter = new DirAdapter(getBaseContext(),"/");
			m_adVwFolder.setAdapter(m_adDirAdapter);
			m_adTxtCurrentDir=(TextView)v.findViewById(R.id.txtPath);
			String strText = getResources().getString(R.string.strCurrentDir);
			m_adTxtCurrentDir.setText(strText+"/");
			m_adBtnUpFolder=(ImageButton)v.findViewById(R.id.btnUpFolder);
			m_adBtnUpFolder.setOnClickListener(this);
				
			b.setView(v);
			b.setPositiveButton(getResources().getString(R.string.strOK), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
						
					// The destination is the first selected folder in the picker; with none
					// selected, OK copies nothing.
					int i=m_adDirAdapter.getFirstSelected();
					if(i>=0)
					{
						String strTool;
						FileData fdDst=(FileData)m_adDirAdapter.getItem(i);
						String strDstDir=fdDst.getFilePath();
						
						for(int j=m_adapter.getFirstSelected(); j>=0; j=m_adapter.getNextSelected())
						{
							FileData fdSrc=(FileData)m_adapter.getItem(j);
							File fSrc=new File(fdSrc.getFilePath());
							String strFileName=fSrc.getName();
							String strDstPath=strDstDir;
							if(strDstPath.substring(strDstPath.length()-1)!="/")
								strDstPath+= "/";
								
							strDstPath+=strFileName;
							
							File fDst=new File(strDstPath);
								
							if(FileTools.copyFile(fSrc,fDst))
							{
							}else{
								strTool = getResources().getString(R.string.strCopyFailed);
								Toast.makeText(getBaseContext(), String.format(strTool, strDstPath),
										   Toast.LENGTH_SHORT).show();
							}

						}
					}
				}
			});
		
			b.setNegativeButton(getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }
				});
			AlertDialog dialog=b.create();
			dialog.show();
			
		}
	}

	// handle the key
	@Override
 public void onClick(View v) {
	 // Moves the picker up one level unless it is already at "/": ChangeDir with true lists the
	 // parent, and the stored path becomes that parent.
	 if(v!=null&&v.getId()==R.id.btnUpFolder&&m_adStrCurrentDir!=null&&m_adStrCurrentDir.length()>0)
	 {
         runOnUiThread(new Runnable(){
             public void run()
             {
        		File f = new File(m_adStrCurrentDir);
        		if(f.getAbsolutePath().compareTo("/")!=0)
        		{
	                m_adDirAdapter.ChangeDir(m_adStrCurrentDir,true);
	                m_adDirAdapter.notifyDataSetChanged();
	                m_adStrCurrentDir=f.getParent();
			        if(m_adTxtCurrentDir!=null)
			        {
			            String strText = getResources().getString(R.string.strCurrentDir);
			        	m_adTxtCurrentDir.setText(strText+m_adStrCurrentDir);
			        }
        		}
             }
         });
	 }

 }


	 // Returns the lower-case extension (including the dot) of a path or URL, or null if it has none.
	 private String fileExt(String url) {
		    // Strips any query, takes the text from the last dot, then cuts at "%" or "/". For
		    // example, "/a/song.Mp3%20" gives ".mp3", and "/a.b/c" gives ".b".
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
	 * Opens the first selected file with an app chosen by the MIME type of its extension, without
	 * the dot. A path with no dot makes fileExt return null, and the resulting exception shows the
	 * open-failed toast. Directories are ignored.
	 */
	public void DoView() {
		int i = m_adapter.getFirstSelected();
		if (i < 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
		} else {
			FileData fd = (FileData) m_adapter.getItem(i);
			if (!fd.isDirectory()) {
				try {
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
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

	/**
	 * Deletes only the MediaStore audio row whose _ID equals id; the file on disk is not touched
	 * by this call.
	 */
	void delFromMediaStore(String filePath,long id)
	{
		ContentResolver cr = getContentResolver();
		cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
				, MediaStore.Audio.Media._ID + "=" + id, null);

	}
 
}

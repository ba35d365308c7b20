/*
 * Shows a list of picture files and lets the user select rows, then encrypt, hide, restore, view,
 * find, rename or delete them. The encrypt button checks for a user and may show a prompt. It then
 * calls startProcessing, which opens the progress dialog. On API 8 and up, onPrepareDialog starts
 * the worker thread. Before API 8, onCreateDialog starts it. doEndecrypt runs on that thread and
 * walks the adapter's selection cursor. It sends every UI change through m_handler, which updates
 * the progress dialog and the list on the UI thread. The Cancel button and the worker share
 * m_endeContext.bContinue, and m_worker keeps a second run from starting while one is alive.
 */
package dorrevel.com;

import android.annotation.SuppressLint;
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

/**
 * Also acts as the click listener for the copy dialog's up-folder button and as the item-click
 * listener for both the file list and the copy dialog's folder list; onClick and onItemClick tell
 * them apart by view id.
 */
public class PicFileActivity extends DorrevelActivity implements   
                                OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the file rows and their selection flags; it is read and changed both from the UI
     * thread and from the worker thread in doEndecrypt.
     */
    private PicFileAdapter  m_adapter;
    private ListView        m_listView;
    private ImageButton     m_btnEnc;
    private ImageButton     m_btnView;
    /**
     * Created once in onCreateDialog and reused on every showDialog, so each run must reset its
     * progress before starting.
     */
    private ProgressDialog  m_dlgProgress;
    /**
     * Built on the UI thread in onCreate, so every message posted to it from the worker runs on
     * the UI thread.
     */
    private Handler         m_handler;
    private static final int UPDATE_VIEW_MSG   = 256;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int PROGRESS_DIALOG    = 275;
    private PicFileTask     m_task;
    /**
     * Stored lowercased; DoFind compares it case-insensitively with the newly typed text to decide
     * whether to continue or restart the search.
     */
    private String          m_strSearchFilter   = "";
    /**
     * Row index where the next DoFind pass begins: one past the last match, or 0 after a miss or a
     * new filter.
     */
    private int             m_nSearchStart      = 0;

    private DirAdapter      m_adDirAdapter;
    private TextView        m_adTxtCurrentDir   = null;
    /**
     * Folder currently shown in the copy dialog; the up-folder button replaces it with its parent.
     */
    private String          m_adStrCurrentDir   = "/";
    private ImageButton     m_adBtnUpFolder     = null;
    private ListView		m_adVwFolder;
    /**
     * Shared by the Cancel button, which clears bContinue, and the worker thread, which reads it
     * before each file and also receives the credentials, path and handler for AESCryptFile.
     */
    private EndeContext     m_endeContext       = new EndeContext();
    /**
     * 1 when SettingInfo.HideBigFile is set; then selected files larger than MinFileHideSize are
     * hidden by renaming rather than encrypted.
     */
    private int             m_encryptMethod     = 0;
    private LinearLayout    m_vwLoading;
    /**
     * Bucket name taken from the "ImageBucket" extra; it is given to the adapter and stored with
     * every database record this screen writes.
     */
    private String          m_strImageBucket    = "";

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must come before setContentView and setFeatureInt after it, or the
        // custom title layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.pic_file_panel);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        
        // set standard title
        TextView txtTitle = (TextView)findViewById(R.id.title);
        txtTitle.setText(getString(R.string.app_name));
        TextView txtSubTitle = (TextView)findViewById(R.id.subTitle);
        txtSubTitle.setText(" - " + getString(R.string.EncryptCmd) + " - " +
            getString(R.string.PhotoCmd));
        // Opens the messaging composer prefilled with the share text and an empty recipient.
        ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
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
        
        // When the extras lack the key, Bundle.getString yields null, so m_strImageBucket can end
        // up null rather than "".
        Intent it= getIntent();
        if(it != null) {
            Bundle b= it.getExtras();
            if(b != null) {
                m_strImageBucket= b.getString("ImageBucket");
            }
        }
        
        // Before API 8 add an empty hidden tab to the tab host
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            TabHost tabHost= (TabHost)findViewById(android.R.id.tabhost);
            // A TabHost not owned by a TabActivity needs setup() before addTab.
            tabHost.setup();
            final TextView view= new TextView(this);
            view.setVisibility(View.GONE);
            tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(new TabContentFactory() {
                                @Override
                                public View createTabContent(String tag) {
                                    return view;
                                }
                            }
                       )
            );
        }

        m_adapter= new PicFileAdapter(this, m_handler, m_strImageBucket);

        // Loading indicator; hideLoading hides it.
        m_vwLoading= (LinearLayout)findViewById(R.id.viewLoading);

        m_listView= (ListView)findViewById(R.id.dataView);
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(this);
        // Long-pressing a row, or the menu button below, opens the file_menu context menu handled
        // in onContextItemSelected.
        registerForContextMenu(m_listView);
        
        ImageButton m_btnReturn= (ImageButton) findViewById(R.id.btnExit);
        m_btnReturn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PicFileActivity.this.finish();
            }
        });
        
        m_btnEnc= (ImageButton)findViewById(R.id.btnEnc);
        m_btnEnc.setOnClickListener(new OnClickListener() {           
            @Override
            public void onClick(View v) {             
                // With no user account, the user is offered NewUserActivity (with StartFrom 2)
                // instead of processing; declining does nothing.
                if(PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {
                    AlertDialog.Builder b= new AlertDialog.Builder(PicFileActivity.this);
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
                }
                else {
                    if(m_adapter.getFirstSelected() == -1) {
                        Toast.makeText(v.getContext(),
                            getResources().getString(R.string.strChooseItem),
                            Toast.LENGTH_LONG).show();
                    }
                    else {                     
                        // The method is chosen again on every tap, so a settings change takes
                        // effect on the next run.
                        m_encryptMethod= SettingInfo.getInstance().HideBigFile ? 1 : 0; 
                        // The tip is shown while the stored count is below 3, and each showing
                        // raises and saves the count. Starting from 0, it appears on three taps.
                        // For example, with the count at 2, it shows and becomes 3, and the next
                        // tap skips it.
                        if(SettingInfo.getInstance().HidePromptCount < 3) {
                            SettingInfo.getInstance().HidePromptCount++;
                            PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, 
                                "HidePromptCount", Integer.toString(SettingInfo.getInstance().HidePromptCount));
                            AlertDialog.Builder b= new AlertDialog.Builder(PicFileActivity.this);
                            b.setTitle(getString(R.string.strTip));
                            b.setMessage(getString(R.string.strHideMsg));

                            CheckBox checkBox = new CheckBox(PicFileActivity.this);
                            checkBox.setText(getString(R.string.strNeverRemindEnc));
                            b.setView(checkBox);

                            // The choice is saved as soon as the box changes, whichever button is
                            // pressed: checked stores 4, which suppresses the tip, and unchecked
                            // stores 0, which restarts the three showings.
                            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {                           
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, 
                                        "HidePromptCount", isChecked ? "4" : "0");
                                    SettingInfo.getInstance().HidePromptCount= isChecked ? 4 : 0;
                                }
                            });
                            // The negative button is the one that proceeds; the positive button
                            // only opens settings.
                            b.setNegativeButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {                     
                            @Override
                            public void onClick(DialogInterface dialog, int which) {   
                                if(m_encryptMethod == 1) {
                                    // getFirstSelected starts the adapter's selection cursor and
                                    // getNextSelected advances it, returning a negative index when
                                    // no selected row is left.
                                    for(int i= m_adapter.getFirstSelected(); i >= 0; i= m_adapter.getNextSelected()) {
                                        FileData fd= (FileData)m_adapter.getItem(i);
                                        File f= new File(fd.getFilePath());
                                        // Only files strictly larger than MinFileHideSize are
                                        // hidden. With a limit of 1000, a 1000-byte file is
                                        // encrypted and a 1001-byte file is hidden; File.length()
                                        // is 0 for a missing file, so such a file is never marked.
                                        if(f.length() > SettingInfo.getInstance().MinFileHideSize) {
                                            fd.setHide(true);
                                        }
                                    }
                                }
                                startProcessing(true);
                            }
                            });
                            // Opens ConfigActivity without starting any processing.
                            b.setPositiveButton(getString(R.string.strResetHide), new DialogInterface.OnClickListener() {                     
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // jump to system setting
                                    Intent it= new Intent();
                                    it.setClass(getBaseContext(), ConfigActivity.class);
                                    startActivity(it);
                                }
                            });
                            b.create().show();
                        }
                        else {
                            // Same marking as in the Continue handler, used once the tip is no
                            // longer shown.
                            if(m_encryptMethod == 1) {
                                for(int i= m_adapter.getFirstSelected(); i >= 0; i= m_adapter.getNextSelected()) {
                                    FileData fd= (FileData)m_adapter.getItem(i);
                                    File f= new File(fd.getFilePath());
                                    if(f.length() > SettingInfo.getInstance().MinFileHideSize) {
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
        
        // Opens ViewPicActivity on the first selected row only; hasFirstByte is false because this
        // file's first byte was not altered.
        m_btnView= (ImageButton)findViewById(R.id.btnDial);
        m_btnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = m_adapter.getFirstSelected();
                if(i == -1) {
                    Toast.makeText(v.getContext(),
                        getResources().getString(R.string.strChooseItem),
                        Toast.LENGTH_LONG).show();
                } 
                else {
                    Intent it= new Intent();
                    it.setClass(getBaseContext(), ViewPicActivity.class);
                    FileData fd= (FileData)m_adapter.getItem(i);
                    
                    Bundle b= new Bundle();
                    b.putString("PicFile", fd.getFilePath());
                    b.putBoolean("hasFirstByte", false);
                    b.putInt("firstByte", 0);
                    it.putExtras(b);
                    
                    startActivity(it);
                }
            }
        });

        // Dispatches messages from the worker thread and the adapter's bitmap loader so that
        // dialog and list updates happen on the UI thread.
        m_handler= new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch(m.what) {
                case PicBkThread.BMP_GOT:
                    m_adapter.notifyDataSetChanged();
                    break;
                // arg1 is the new maximum; the hide path sends 1 here and then progress 1, so each
                // hidden file fills the bar once.
                case AESCryptFile.PM_START:
                    m_dlgProgress.setMax(m.arg1);
                    break;
                case AESCryptFile.PM_INPROGRESS:
                    m_dlgProgress.setProgress(m.arg1);
                    break;
                case AESCryptFile.PM_SETTEXT:
                    {
                        String s= m.getData().getString("MsgInfo");
                        m_dlgProgress.setMessage(s);
                    }
                    break;
                // Sent last by doEndecrypt after its removal Runnable, so the list has already
                // dropped moved rows when this refresh runs.
                case AESCryptFile.PM_ALLFIN:
                    m_dlgProgress.dismiss();
                    m_adapter.notifyDataSetChanged();
                    break;
                }
            }
        };
        
        // deal with Button menu
        ImageButton m_btnMenu= (ImageButton)findViewById(R.id.btnMenu);
        m_btnMenu.setOnClickListener(new OnClickListener() {        
            @Override
            public void onClick(View v) {
                // The menu button shows the same context menu as a long press.
                m_listView.showContextMenu();
            }
        });
    }

    @Override
    public void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
        // On API 8 and up, showDialog with a Bundle calls this on every showing, so the run is
        // started here, where the encrypt or decrypt flag is available.
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case PROGRESS_DIALOG:
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // Sets progress back to 0 by subtracting the current value, since the cached
                // dialog keeps the last run's progress.
                m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
                // Stored in m_worker so that startProcessing can refuse a new run while this
                // thread is alive.
                m_worker = new Thread() {
                    @SuppressWarnings("unused")
                    public void run() {
                        // Set true before each run, so a Cancel from an earlier run does not stop
                        // this one.
                        m_endeContext.bContinue= true;
                        Boolean bEnOrDe= args.getBoolean("isEncryptAction");
                        // args carries isEncryptAction from startProcessing.
                        doEndecrypt((ProgressDialog)dialog, bEnOrDe);
                    }
                };
                m_worker.start();
            }
            break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        
        switch (id) {
        case PROGRESS_DIALOG:
            // The activity calls this only the first time the id is shown and caches the result,
            // so the listener and settings below persist across runs.
            m_dlgProgress = new ProgressDialog(PicFileActivity.this);
            m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_dlgProgress.setTitle(getString(R.string.strEncing));        
            m_dlgProgress.setMessage(" ");
            m_dlgProgress.setIndeterminate(false);
            // Not cancelable by the back key; the Cancel button is the only way to stop a run.
            m_dlgProgress.setCancelable(false);
            m_dlgProgress.setButton(
                    getString(R.string.strCancel), 
                    new DialogInterface.OnClickListener() {   
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                   // Only asks the worker to stop: it checks the flag before each file, so the
                   // file in progress finishes first.
                   m_endeContext.bContinue= false;
                }
            });

            // From API 8 on the work is started in onPrepareDialog, which gets
            // the arguments; before API 8 it is started here and always encrypts
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
                new Thread() {
                    @SuppressWarnings("unused")
                    public void run() {
                        m_endeContext.bContinue= true;
                        doEndecrypt(m_dlgProgress, true);
                    }
                }.start();
            }
            dlg = m_dlgProgress;
            break;
        }
        
        return dlg;
    }
    
    /**
     * Most recent worker started by onPrepareDialog; the run started in onCreateDialog before API
     * 8 is not assigned here.
     */
    private Thread m_worker;

    /**
     * Passes the encrypt or decrypt choice to the dialog callbacks; the API 8 overload of
     * showDialog is the only way to hand them a Bundle.
     */
    @TargetApi(8)  @SuppressLint("NewApi")
    public void startProcessing(Boolean bEnOrDe) {
        // A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
        if (m_worker != null && m_worker.isAlive())
            return;
       
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Bundle b= new Bundle();
            b.putBoolean("isEncryptAction", bEnOrDe);
            showDialog(PROGRESS_DIALOG, b);
        } else {
            showDialog(PROGRESS_DIALOG);
        }
    }    
        
    /**
     * Runs on the worker thread. For each selected row, it reports the file name, then stops if
     * cancelled. Otherwise it either encrypts or decrypts through AESCryptFile or hides or
     * restores the file by renaming it. It never touches views directly, and every update goes
     * through m_handler. It returns 0 in all cases, including cancellation.
     */
    int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe) {
        // Adapter indices of rows that leave the list; final because the removal Runnable reads it
        // on the UI thread after the loop.
        final ArrayList<Integer> arDels= new ArrayList<Integer>();
        String strEnDe;
        if(bEnOrDe) {
            strEnDe= getString(R.string.strEncrypt);
        } else {
            strEnDe= getString(R.string.strDecrypt);
        }
        for(int i= m_adapter.getFirstSelected(); i >= 0; i= m_adapter.getNextSelected()) {
            FileData fd= (FileData)m_adapter.getItem(i);
            // The status text is sent before the cancel check, so a cancelled run still shows the
            // name of the file it stopped at.
            Message m= new Message();
            m.what= AESCryptFile.PM_SETTEXT;
            Bundle b= new Bundle();
            m.setData(b);
            b.putString("MsgInfo", strEnDe + fd.getFilePath());
            m_handler.sendMessage(m);

            // The context is refilled for every file with the current user's credentials, the
            // ".zj" suffix, the handler for progress messages and this file's path.
            m_endeContext.strUserName= SettingInfo.getInstance().UserName;
            m_endeContext.strPassword= SettingInfo.getInstance().Password;
            m_endeContext.strCryptExt= ".zj";
            m_endeContext.handler= m_handler;
            m_endeContext.strPath= fd.getFilePath();
            // Breaking out still falls through to the removal post and PM_ALLFIN, so the dialog
            // always closes.
            if(!m_endeContext.bContinue) {
                // user cancel 
                break;
            }
            // Rows marked hidden by the encrypt button take the rename path; all others are
            // encrypted or decrypted.
            if(!fd.isHide()) {                
                // encrypt or decrypt it
                AESCryptFile acf= new AESCryptFile(this);

                int nResult;
                if(bEnOrDe) {
                    nResult= acf.encryptFile(m_endeContext);
                } else {
                    nResult= acf.decryptFile(m_endeContext);
                }
                
                // A negative result is a failure; the error text is shown and held for 5 seconds
                // so the next file's status does not replace it at once.
                if(nResult < 0) {
                    // messed up on the file
                    m= new Message();
                    m.what= AESCryptFile.PM_SETTEXT;
                    b= new Bundle();
                    m.setData(b);
                    // Result -10 on KitKat or later gets the storage permission message; any other
                    // failure shows the path and acf.getLastError().
                    if(nResult == -10 && 
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
                        b.putString("MsgInfo", getResources().getString(R.string.strNoPermission19));
                    }
                    else {
                        b.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + acf.getLastError());
                    }
                    m_handler.sendMessage(m);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // failed on encryption/decryption, clean related file based on operation
                    if(bEnOrDe) {
                        File fExted= new File(fd.getFilePath() + ".zj");
                        if(fExted != null && nResult != -9) {
                            fExted.delete();
                        }
                    } else {
                        String strNoExtPath= FileData.trimFileExt(fd.getFilePath(), ".zj");
                        File fNoExt= new File(strNoExtPath);
                        if(fNoExt != null && nResult != -9) {
                            fNoExt.delete();
                        }
                    }
                } else { 
                    // An encrypted file stays in the list: its row is switched to the ".zj" path,
                    // a database record with the ".zj" alias is saved, and its image and thumbnail
                    // rows are removed from the media store.
                    if(bEnOrDe) {                    
                        PrivateDB.GetDB(getBaseContext()).saveFileEx(
                            SettingInfo.getInstance().UserName, fd.getAlias() + ".zj",
                            fd.getFilePath() + ".zj", 1, m_strImageBucket, true);
                        m_adapter.updateFile(i, fd.getFilePath() + ".zj", true);
   
                        // delete from media store
                        delFromMediaStore(fd.getFilePath(), fd.getMediaStoreId());
                    }
                    else { // decrypt
                        // The record keyed by the encrypted path is deleted, and the row is
                        // pointed at the path with ".zj" trimmed.
                        PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
                        String strNoExtPath= FileData.trimFileExt(fd.getFilePath(), ".zj");
                        m_adapter.updateFile(i, strNoExtPath, false);
                    }
                }
            } else {
                // hide it
                Message m1= new Message();
                m1.what= AESCryptFile.PM_START;
                m1.arg1= 1;
                m_handler.sendMessage(m1);
                if(bEnOrDe) {
                    File f= new File(fd.getFilePath());
                    // The target is "<storage>/.zj/.mydat/<millis>". For example, storage
                    // "/mnt/sd" at millis 123456 gives "/mnt/sd/.zj/.mydat/123456". The
                    // directories are created first because renameTo does not create parents.
                    String strHidePath= FileTools.getFileStorage(f.getAbsolutePath());
                    strHidePath += "/.zj/.mydat";
                    new File(strHidePath).mkdirs();                  
                    strHidePath += "/";
                    strHidePath += Long.toString(System.currentTimeMillis());
                    if(f.renameTo(new File(strHidePath))) {
                        fd.setHidePath(strHidePath);            
                        //change first byte
                        int firstByte= FileTools.getFirstByte(strHidePath);
                        if(firstByte != -1) { 
                            firstByte ^= 0x4C;
                            FileTools.putFileFirstBytes(strHidePath, firstByte);
                        }
                        // place it to db
                        PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, 
                            fd.getAlias(), fd.getFilePath(), 1, true, strHidePath, 
                            m_strImageBucket, true, firstByte);
                        // Hidden rows are removed from the list at the end, unlike encrypted rows,
                        // which are updated in place.
                        arDels.add(Integer.valueOf(i));
                   
                        // delete from media store
                        delFromMediaStore(fd.getFilePath(), fd.getMediaStoreId());
                        
                        Message m2= new Message();
                        m2.what= AESCryptFile.PM_INPROGRESS;
                        m2.arg1= 1;
                        m_handler.sendMessage(m2);
                    }
                    else {                
                        // If the rename fails, the row stays in the list and the error is held for
                        // 1.5 seconds.
                        m1= new Message();
                        m1.what= AESCryptFile.PM_SETTEXT;
                        b= new Bundle();
                        m1.setData(b);
                        b.putString("MsgInfo", fd.getFilePath() + 
                            "\r\n Error:" + getString(R.string.strPackFail));
                        m_handler.sendMessage(m1);
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    
                } else { // restore the hidden file
                    // Restores by renaming the hidden file back to its listed path, dropping its
                    // database record and undoing the first-byte XOR when the stored tag is not
                    // -1.
                    File f= new File(fd.getHidePath());
                    if(f.renameTo(new File(fd.getFilePath()))) {
                        // remove db record
                        PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());

                        if(fd.getHideTag() != -1) {
                            int firstByte= fd.getHideTag() ^ 0x4C;
                            FileTools.putFileFirstBytes(fd.getFilePath(), firstByte);
                        }
                        arDels.add(Integer.valueOf(i));

                        Message m2= new Message();
                        m2.what= AESCryptFile.PM_INPROGRESS;
                        m2.arg1= 1;
                        m_handler.sendMessage(m2);
                    }
                    else {                
                        Message m2= new Message();
                        m2.what= AESCryptFile.PM_SETTEXT;
                        Bundle b1= new Bundle();
                        m2.setData(b1);
                        b1.putString("MsgInfo", fd.getFilePath() + 
                            "\r\n Error:" + getString(R.string.strDepackFail));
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
        
        // Remove done file from the list
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                for(int i= arDels.size() -1; i >= 0; --i) {
                    m_adapter.delFile(arDels.get(i).intValue());
                }
            }
        });

        // Close the progress dialog and refresh the list
        Message m= new Message();
        m.what= AESCryptFile.PM_ALLFIN;
        m_handler.sendMessage(m);
        return 0;
    }
    
    @Override
    protected void onStop()
    {
        // Stops the adapter's background thread before the activity is stopped.
        m_adapter.stopBkThread();
        
        super.onStop();
    }

    /**
     * Hides the loading indicator view found in onCreate.
     */
    public void hideLoading() {
        m_vwLoading.setVisibility(View.GONE);
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View vw, int position, long id) {
        // Only clicks in the copy dialog's folder list are handled here; main-list clicks do
        // nothing. The folder change is run through runOnUiThread, and the clicked row's path
        // becomes the current directory shown in the label.
        if(arg0 != null && arg0.getId() == R.id.vwFolder) {
            final int nPos= position;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FileData fd= (FileData)m_adDirAdapter.getItem(nPos);
                    m_adDirAdapter.ChangeDir(fd.getFilePath(), false);
                    m_adDirAdapter.notifyDataSetChanged();
                    m_adStrCurrentDir= fd.getFilePath();
                    if(m_adTxtCurrentDir != null) {
                        m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + 
                            m_adStrCurrentDir);
                    }
                }
            });
        }
    }
    
    /**
     * The menu is inflated from the file_menu resource for every long press or menu-button tap.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
            ContextMenuInfo menuInfo) {  
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.file_menu, menu);
    }    

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterContextMenuInfo menuInfo= (AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        // Marks every row selected, whatever its previous state.
        case R.id.sel_all_item:
            {
                int nSelCount= 0;
                for(int i= 0; i < m_adapter.getCount(); i++) {
                    FileData fd= (FileData)m_adapter.getItem(i);
                    fd.setSelected(true);
                    ++nSelCount;
                }
                m_adapter.notifyDataSetChanged();
                break;
            }
        // Flips each row's selection, so selected rows become unselected and the rest selected.
        case R.id.sel_rev_item:
            {
                int nSelCount= 0;
                for(int i= 0; i < m_adapter.getCount(); i++) {
                    FileData fd= (FileData)m_adapter.getItem(i);
                    if(!fd.isSelected()) {
                        ++nSelCount;
                    }
                    fd.setSelected(!fd.isSelected());
                }
                m_adapter.notifyDataSetChanged();
                break;
            }
        case R.id.view_item:
            DoView();
            break;
        case R.id.find_item:
            DoFind();
            break;
        case R.id.rename_item:
            DoRename();
            break;
        // Only this choice returns true; the others fall through to return false after running.
        case R.id.remove_item:
            DoRemove();
            return true;
        }
        return false;
    }
    
    /**
     * Incremental case-insensitive search on file names. OK with the same text continues after the
     * previous match, and new text restarts from the top. For example, with "cat" matching rows 2
     * and 5, the first OK selects 2 and sets the start to 3, the second selects 5, and the third
     * finds nothing, shows a toast and resets to 0.
     */
    void DoFind() {
        AlertDialog.Builder b= new AlertDialog.Builder(this);
        final EditText txtFind= new EditText(this);
        txtFind.setText(m_strSearchFilter);
        b.setView(txtFind);
        b.setMessage(getString(R.string.strInputFind));
        b.setTitle(getString(R.string.strFind));
        b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {     
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strFilter= txtFind.getText().toString();
                // Restarts at row 0 when there was no earlier filter or the text differs ignoring
                // case.
                if(m_strSearchFilter.length() == 0 ||
                    strFilter.compareToIgnoreCase(m_strSearchFilter) != 0) {
                    m_nSearchStart= 0;
                    m_strSearchFilter= strFilter.toLowerCase();
                }
                boolean bFoundOne= false;
                int nEnd= m_adapter.getCount();
                for(int i= m_nSearchStart; i < nEnd; i++) {
                    FileData fd= (FileData)m_adapter.getItem(i);
                    File f= new File(fd.getFilePath());
                    String strName= f.getName();
                    strName= strName.toLowerCase();
                    final int k= i;
                    // Matches against the lowercased name only, not the directory part; the match
                    // is added to the selection without clearing rows already selected.
                    if(strName.contains(m_strSearchFilter)) {
                        m_adapter.setSelected(k, true);
                        m_adapter.notifyDataSetChanged();
                        m_listView.clearFocus();
                        // Posted so that setSelection runs after the list has handled the data
                        // change above.
                        m_listView.post(new Runnable() {  
                            @Override
                            public void run() {
                                // Select the found row so it will scroll into view
                                m_listView.setSelection(k);
                            }
                        });
                        m_nSearchStart= i + 1;
                        bFoundOne= true;
                        break;
                    }
                }
                if(!bFoundOne) {
                    m_nSearchStart= 0;
                    Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.strNotFound), 
                        Toast.LENGTH_LONG).show();                  
                }
            }
        });
        
        AlertDialog d= b.create();
        d.show();
    }

    
    /**
     * Renames the first selected file within its own directory; other selected rows are ignored.
     */
    void DoRename() {
        final int i = m_adapter.getFirstSelected();
        if(i < 0) {
            Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder renameBuilder= new AlertDialog.Builder(this);
            final FileData fd= (FileData)m_adapter.getItem(i);
            final String strOldPath= fd.getFilePath();
            File f= new File(strOldPath);
            final String strOldName= f.getName();
            renameBuilder.setTitle(getResources().getString(R.string.strRename));
            renameBuilder.setMessage(getResources().getString(R.string.strRenamePrompt));
            final EditText txtRename= new EditText(this);
            txtRename.setText(strOldName);
            renameBuilder.setView(txtRename);
            renameBuilder.setPositiveButton(getResources().getString(R.string.strOK),
                new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strNewName= txtRename.getEditableText().toString();
                    File fOld= new File(strOldPath);
                    // The file is checked again when OK is pressed, since it may have gone while
                    // the dialog was open.
                    if(!fOld.exists()) {
                        Toast.makeText(getApplicationContext(),
                            String.format(getResources().getString(R.string.strFileNotExist),
                            fOld.getAbsoluteFile()),Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Check new file name            
                        String strNewPath= fOld.getParent();
                        // Adds a separator unless the parent already ends with one. For example,
                        // "/sdcard/Pics" plus "b.jpg" gives "/sdcard/Pics/b.jpg", while a file
                        // directly under "/" has parent "/", giving "/b.jpg".
                        if(!strNewPath.substring(strNewPath.length() - 1).equals("/")) {
                            strNewPath += "/" + strNewName;
                        } else {
                            strNewPath += strNewName;
                        }
                        File fNew= new File(strNewPath);
                        // An existing target is never overwritten; the message is formatted with
                        // the old path.
                        if(fNew.exists()) {
                            Toast.makeText(getApplicationContext(),
                                String.format(getResources().getString(R.string.strRenameFileExisted),
                                    fOld.getAbsoluteFile()), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // On success the row gets the new path, and an encrypted file's
                            // database record is moved to it as well.
                            if(fOld.renameTo(fNew)) {
                                m_adapter.updateFile(i, strNewPath, fd.isEncrypted());
                                m_adapter.notifyDataSetChanged();
                                if(fd.isEncrypted()) {
                                    PrivateDB.GetDB(getBaseContext()).updateFile(strOldPath, strNewPath);
                                }
                            }
                            else {
                                Toast.makeText(getApplicationContext(),
                                    String.format(getResources().getString(R.string.strRenameFailTip),
                                        strNewName),Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
            renameBuilder.setNegativeButton(getResources().getString(R.string.strCancel),
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            renameBuilder.create().show();
        }
    }
    
    /**
     * After confirmation, deletes every selected file. Missing files are skipped and stay listed,
     * and failures show a toast per file. Encrypted files also lose their database record, and
     * deleted rows leave the list.
     */
    void DoRemove() {
        int i = m_adapter.getFirstSelected();
        if(i < 0) {
            Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder delBuilder= new AlertDialog.Builder(this);
            delBuilder.setTitle(getResources().getString(R.string.strDel));
            delBuilder.setMessage(getResources().getString(R.string.strDelPrompt));
            delBuilder.setPositiveButton(getResources().getString(R.string.strYes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ArrayList<Integer> arDels= new ArrayList<Integer>();
                    for(int i= m_adapter.getFirstSelected(); i >= 0; i= m_adapter.getNextSelected()) {
                        FileData fd= (FileData)m_adapter.getItem(i);
                        String strFilePath= fd.getFilePath();
                        File f= new File(strFilePath);
                        if(!f.exists()) {
                            continue;
                        }
                        if(!f.delete()) {
                            Toast.makeText(getApplicationContext(),
                                String.format(getResources().getString(R.string.strDelFailTip),
                                strFilePath), Toast.LENGTH_LONG).show();
                        }
                        else {
                            if(fd.isEncrypted()) {
                                PrivateDB.GetDB(getBaseContext()).delFile(strFilePath);
                            }
                            arDels.add(Integer.valueOf(i));
                        }
                    }
                    // Rows are removed from the last recorded index backwards, and the list is
                    // refreshed once after all removals.
                    for(int i= arDels.size() -1; i >= 0; --i) {
                        m_adapter.delFile(arDels.get(i).intValue());
                    }
                    m_adapter.notifyDataSetChanged();
                }
            });
            delBuilder.setNegativeButton(getResources().getString(R.string.strNo),
                new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            delBuilder.create().show();
        }
    }

    /**
     * Shows a folder picker starting at "/" and copies each selected file into the chosen folder
     * under its own name; each failed copy shows its own toast.
     */
    void DoCopy() {
        int i = m_adapter.getFirstSelected();
        if(i < 0) {
            Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder b= new AlertDialog.Builder(this);
            b.setTitle(getResources().getString(R.string.strCopy));
            
            View v= LayoutInflater.from(this).inflate(R.layout.folder_view, null);
            m_adVwFolder= (ListView)v.findViewById(R.id.vwFolder);
            m_adVwFolder.setAdapter(m_adapter);
            m_adVwFolder.setOnItemClickListener(this);
            m_adDirAdapter= new DirAdapter(getBaseContext(), "/");
            m_adVwFolder.setAdapter(m_adDirAdapter);
            
            m_adTxtCurrentDir= (TextView)v.findViewById(R.id.txtPath);
            m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir)
                    + "/");
            m_adBtnUpFolder = (ImageButton)v.findViewById(R.id.btnUpFolder);
            m_adBtnUpFolder.setOnClickListener(this);

            b.setView(v);
            b.setPositiveButton(getResources().getString(R.string.strOK), new DialogInterface.OnClickListener() {           
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The destination is the first selected folder row; with none selected, OK
                    // copies nothing.
                    int i= m_adDirAdapter.getFirstSelected();
                    if(i >= 0) {
                        FileData fdDst= (FileData)m_adDirAdapter.getItem(i);
                        String strDstDir= fdDst.getFilePath();
                        for(int j= m_adapter.getFirstSelected(); j >= 0; j= m_adapter.getNextSelected()) {
                            FileData fdSrc= (FileData)m_adapter.getItem(j);
                            File fSrc= new File(fdSrc.getFilePath());
                            String strFileName= fSrc.getName();
                            String strDstPath= strDstDir;
                            // The name is always joined with "/". For example, "/sdcard/Backup"
                            // plus "a.jpg" gives "/sdcard/Backup/a.jpg".
                            strDstPath += "/";
                            strDstPath += strFileName;
                            File fDst= new File(strDstPath);
                            if(!FileTools.copyFile(fSrc, fDst)) {
                                Toast.makeText(getBaseContext(),
                                    String.format(getResources().getString(R.string.strCopyFailed),
                                        strDstPath),
                                    Toast.LENGTH_LONG).show();                               
                            }
                        }
                    } else {
                        return;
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
        // go up to the parent folder
        if(v != null && v.getId() == R.id.btnUpFolder) {
            if(m_adStrCurrentDir != null && m_adStrCurrentDir.length() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        File f= new File(m_adStrCurrentDir);
                        if(f.getAbsolutePath().compareTo("/") != 0) {
                            // ChangeDir receives the folder being left, with true, before the
                            // current path is replaced by its parent.
                            m_adDirAdapter.ChangeDir(m_adStrCurrentDir, true);
                            m_adDirAdapter.notifyDataSetChanged();
                            m_adStrCurrentDir= f.getParent();
                            if(m_adTxtCurrentDir != null) {
                                m_adTxtCurrentDir.setText(getResources().getString(R.string.strCurrentDir) + 
                                    m_adStrCurrentDir);
                            }
                        }
                    }
                });
            }
        }
    }
 
    /**
     * Returns the lowercased extension with its leading dot, or null when the path has no dot. It
     * drops anything after "?" first, then cuts the extension at "%" or "/". For example,
     * "/a/b.JPG?x=1" gives ".jpg", and "/d.v2/file" gives ".v2".
     */
    private String fileExt(String url) {
        if (url.indexOf("?")>-1) {
         url = url.substring(0,url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
         return null;
        } else {
         String ext = url.substring(url.lastIndexOf("."));
         if (ext.indexOf("%")>-1) {
            ext = ext.substring(0,ext.indexOf("%"));
         }
         if (ext.indexOf("/")>-1) {
            ext = ext.substring(0,ext.indexOf("/"));
         }
         return ext.toLowerCase();
        }
    }  
    
    /**
     * Opens the first selected file with whatever app handles its MIME type; folders are ignored.
     */
    public void DoView() {
        int i= m_adapter.getFirstSelected();
        if(i < 0) {
            Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.strChooseItem), Toast.LENGTH_LONG).show();
        } else { 
            FileData fd= (FileData)m_adapter.getItem(i);
            if(fd.isDirectory()) {
               return;
            }
            try {
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
                // The leading dot is dropped because MimeTypeMap expects a bare extension.
                String mimeType = myMime.getMimeTypeFromExtension(fileExt(fd.getFilePath()).substring(1));
                File f= new File(fd.getFilePath());

                newIntent.setDataAndType(Uri.fromFile(f),mimeType);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
            } catch (Exception e) {
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.strOpenFailed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exposes the file adapter to the base activity.
     */
    @Override
    public BaseAdapter getAdapter() {
        return m_adapter;
    }

    /**
     * Deletes the image's thumbnail rows, matched by image_id, and then its media row, matched by
     * _id, both using the same MediaStore id.
     */
    void delFromMediaStore(String filePath, long id) {
        // delete from media store
        ContentResolver cr= getContentResolver();
        cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id=" + id, null);
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + id, null);
    }

    /**
     * Sends BMP_GOT through the handler so that the list refresh runs on the UI thread, whatever
     * thread calls this.
     */
    @Override
    public void onUpdateView() {
        Message m= m_handler.obtainMessage();
        m.getTarget().sendEmptyMessage(PicBkThread.BMP_GOT);
    }
}

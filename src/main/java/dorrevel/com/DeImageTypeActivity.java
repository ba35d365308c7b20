/*
 * Lists the current user's image buckets recorded in PrivateDB and processes the files of the
 * checked buckets on a background thread while a progress dialog shows the work. onCreate wires
 * the buttons and a main-thread Handler. The process button calls startProcessing, which shows the
 * managed PROGRESS_DIALOG, and the dialog callbacks then start a thread running doEndecrypt. Every
 * shown caller requests decrypt mode. The worker reports only through Message objects to
 * m_handler, which updates the dialog and reloads the adapter on PM_ALLFIN. m_endeContext is
 * shared by the worker and the dialog's Cancel button, whose bContinue flag the worker polls.
 */
package dorrevel.com;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DeImageTypeActivity extends Activity {
	/**
	 * Created once in onCreateDialog and reused by later shows; the handler and the worker both
	 * drive it.
	 */
	private ProgressDialog m_dlgProgress;
	private final static int PROGRESS_DIALOG = 0x113;
	private ListView m_listView;
	private DeImageTypeAdapter m_adapter;
	private Handler m_handler;
	/**
	 * At 1, doEndecrypt's encrypt branch hides large files instead of encrypting them; at 0, every
	 * file goes through AESCryptFile.
	 */
	private int m_encryptMethod = 0;
	/**
	 * Per-run settings handed to AESCryptFile; bContinue is written on the UI thread by Cancel and
	 * read by the worker.
	 */
	private EndeContext m_endeContext = new EndeContext();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView for the custom title feature to be accepted;
	    // setFeatureInt then installs the title layout.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.deimg_type_panel);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        
	    TextView txtTitle = (TextView)findViewById(R.id.title);
        txtTitle.setText(getString(R.string.app_name));
        TextView txtSubTitle = (TextView)findViewById(R.id.subTitle);
        txtSubTitle.setText(" - " + getString(R.string.PrivateDataCmd)+ " - " + getString(R.string.ImgTypeCmd));
        
        // 分享按钮
        ImageButton btnShare = (ImageButton)findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// ACTION_VIEW with the SMS/MMS MIME type and an sms_body extra opens a message
				// composer prefilled with the share text and an empty recipient.
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW );   
				sendIntent1.putExtra( "sms_body" , getString(R.string.strShare));
				sendIntent1.putExtra( "address" , "");
				sendIntent1.setType( "vnd.android-dir/mms-sms" );
				startActivity(sendIntent1);
			}
		});
        
	    m_listView = (ListView)findViewById(R.id.dataView);
	    m_adapter = new DeImageTypeAdapter(this);
	    m_listView.setAdapter(m_adapter);
	    m_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The tapped bucket's name goes to DePicFileActivity under the key ImageBucket.
				String strBucket = m_adapter.getItem(position).getType();
				Bundle b = new Bundle();
				b.putString("ImageBucket", strBucket);
				Intent it = new Intent();
                it.putExtras(b);
				it.setClass(getBaseContext(), DePicFileActivity.class);
				startActivity(it);
			}
		});
	    
	    ImageButton btnExit = (ImageButton) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        ImageButton btnEnc = (ImageButton) findViewById(R.id.btnEnc);
        if (btnEnc != null) {
        	btnEnc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no stored user, processing is refused and the dialog offers
					// NewUserActivity, launched with StartFrom=2 to mark this screen as the
					// caller.
					if (PrivateDB.GetDB(getBaseContext()).isUserTblEmpty()) {
						AlertDialog.Builder b = new AlertDialog.Builder(DeImageTypeActivity.this);
						b.setTitle(getString(R.string.strTip));
						b.setMessage(getString(R.string.strNoUserChoice));
						b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent it = new Intent();
								Bundle b = new Bundle();
								b.putInt("StartFrom", 2);
								it.putExtras(b);
								it.setClass(getBaseContext(), NewUserActivity.class);
								startActivity(it);
	                  	   }});
						b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
	                  	   }});
						b.create().show();
					} else {
						// getFirstSelected also records the first checked index in the adapter; -1
						// means nothing is checked, so only a toast appears.
						if (m_adapter.getFirstSelected() == -1)
						{
							Toast toast = Toast.makeText(v.getContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT);
							toast.show();
						}else startProcessing(false);			
	                }
				}
			});
        }
        
        // Created on the UI thread, so messages sent by the worker are handled here and may touch
        // the dialog and list. PM_START sets the bar's maximum, PM_SETTEXT its text, PM_INPROGRESS
        // its position, PM_ALLFIN dismisses it and reloads the buckets so the counts match the
        // run, and BMP_GOT redraws after ImgTypeBkThread reports a bitmap.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message m)
            {
            	switch (m.what) {
            	case AESCryptFile.PM_START://set max process
            		m_dlgProgress.setMax(m.arg1);
            		break;
            	case AESCryptFile.PM_SETTEXT://set message
            		String s = m.getData().getString("MsgInfo");
            		m_dlgProgress.setMessage(s);
            		break;
            	case AESCryptFile.PM_INPROGRESS://set process
            		m_dlgProgress.setProgress(m.arg1);
            		break;
            	case AESCryptFile.PM_ALLFIN://Finish
            		m_dlgProgress.dismiss();
            		m_adapter.ReGetBuckets();
            		m_adapter.notifyDataSetChanged();
            		break;
            	case ImgTypeBkThread.BMP_GOT:
            		m_adapter.notifyDataSetChanged();
            		break;
            	}
            }
        };
	}
	
	@Override
    public void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case PROGRESS_DIALOG: {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                break;
            // Adding minus the current progress brings the reused bar back to 0.
            m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
            Thread t = new Thread()
            {
            	@Override
            	public void run()
            	{
            		m_endeContext.bContinue = true;
            		Boolean bEnOrDe = args.getBoolean("isEncryptAction");
            		doEndecrypt((ProgressDialog)dialog, bEnOrDe);
            	}
            };
            t.start();
            // Kept so that startProcessing can tell whether a run is still alive.
            m_worker = t;
            break;
           }
        }
    }
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case PROGRESS_DIALOG:
		{
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(getString(R.string.strDecing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			// Cancel closes the dialog and clears bContinue. The worker stops only at its next
			// check of the flag.
			m_dlgProgress.setButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					m_endeContext.bContinue = false;
				}
			});
			// Before FROYO, showDialog cannot carry a Bundle, so the worker starts here, fixed to
			// decrypt mode. It starts only when the dialog is first created and is not stored in
			// m_worker.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
                Thread t = new Thread() {
                    public void run() {
                        m_endeContext.bContinue = true;
                        doEndecrypt(m_dlgProgress, false);
                    }
                };
                t.start();
			}
			ret = m_dlgProgress;
			break;
		}
		}
		return ret;
	}
	
	private Thread m_worker;

	/**
	 * TargetApi covers the showDialog(int, Bundle) call, which the runtime SDK check guards.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	void startProcessing(boolean bEnOrDe) {
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Bundle b = new Bundle();
            b.putBoolean("isEncryptAction", bEnOrDe);
            showDialog(PROGRESS_DIALOG, b);
        } else
            showDialog(PROGRESS_DIALOG);
    }
	
	/**
	 * Works in two phases. First it gathers a FileData for every database row of each checked
	 * bucket. Then it processes those files one by one, posting text and progress to m_handler.
	 * true encrypts, false decrypts. The result is always 0, and outcomes are reported only
	 * through messages.
	 */
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe) {
		ArrayList<Integer> arDels = new ArrayList<Integer>();
		// 先检出文件
		ArrayList<FileData> arFiles = new ArrayList<FileData>();
		String strEnDe;
		if (bEnOrDe)
			strEnDe = getString(R.string.strEncrypt);
		else
			strEnDe = getString(R.string.strDecrypt);
		//初始化
		Message m = new Message();
		m.what = AESCryptFile.PM_SETTEXT;
		Bundle b = new Bundle();
		m.setData(b);
		b.putString("MsgInfo", getString(R.string.strPreparing));
		m_handler.sendMessage(m);
		int nTotalCount = 0;
		for (int i=0; i<m_adapter.getCount(); i++)
		{
			if (m_adapter.getItem(i).isSelected())
			{
				String strImageType = m_adapter.getItem(i).getType();
				// The bucket shown under the strOldImageDir label is stored with an empty bucket
				// name, so that label is queried as "".
				if (strImageType.compareTo(getString(R.string.strOldImageDir)) == 0) {
					strImageType = "";
				}
				Cursor cur = PrivateDB.GetDB(getBaseContext()).fileCursor(1, strImageType, SettingInfo.getInstance().UserName);
				while (cur.moveToNext()) {
					String strPath = cur.getString(cur.getColumnIndex("filePath"));
					String strHidePath = cur.getString(cur.getColumnIndex("hidePath"));
					int hide = cur.getInt(cur.getColumnIndex("hide"));
					int hideTag = cur.getInt(cur.getColumnIndex("hideTag"));
					FileData fd;
					// A hidden file needs both paths: where it lies now and the original path it
					// returns to.
					if (hide == 1)
						fd = FileData.getFileData(strHidePath, strPath);
					else
						fd = FileData.getFileData(strPath);
					fd.setHidePath(strHidePath);
					fd.setHide(hide == 1);
					fd.setHideTag(hideTag);
					fd.setEncrypted(true);
					fd.setBucketName(strImageType);
					arFiles.add(fd);
					nTotalCount++;
					
					// A Cancel during collection returns at once, before any file is processed.
					if (!m_endeContext.bContinue)
						return 0;
				}
				cur.close();
			}
			if (!m_endeContext.bContinue)
				return 0;
		}
		
		//开始加密
		for (int i=0; i<arFiles.size(); i++)
		{
			FileData fd = arFiles.get(i);
			Message m1 = new Message();
			m1.what = AESCryptFile.PM_SETTEXT;
			Bundle b1 = new Bundle();
			m1.setData(b1);
			b1.putString("MsgInfo", strEnDe + fd.getFilePath());
			m_handler.sendMessage(m1);
			// Credentials, the ".zj" extension, the handler and the target path are refilled for
			// each file before AESCryptFile receives the context.
			m_endeContext.strUserName = SettingInfo.getInstance().UserName;
			m_endeContext.strPassword = SettingInfo.getInstance().Password;
			m_endeContext.strCryptExt = ".zj";
			m_endeContext.handler = m_handler;
			m_endeContext.strPath = fd.getFilePath();
			
			// This check comes after the status text is posted, so the last name shown may be a
			// skipped file. Breaking out still reaches PM_ALLFIN.
			if (!m_endeContext.bContinue)
				break;

			if (bEnOrDe)
			{
				File f = new File(fd.getFilePath());
				if (m_encryptMethod == 1 && f.length() > SettingInfo.getInstance().MinFileHideSize) {
					// 隐藏加密
					Message m2 = new Message();
					// A maximum of 1 lets the single PM_INPROGRESS of 1 below fill the bar for
					// this file.
					m2.what = AESCryptFile.PM_START;
					m2.arg1 = 1;
					m_handler.sendMessage(m2);
					// The target is <storage>/.zj/.mydat/<current millis>. mkdirs runs before the
					// "/" and timestamp are appended, so the timestamp becomes the file name, not
					// a folder.
					String strHidePath = FileTools.getFileStorage(f.getAbsolutePath()) + "/" + ".zj" + "/" + ".mydat";
					new File(strHidePath).mkdirs();
					strHidePath += "/";
					strHidePath += Long.toString(System.currentTimeMillis());
					if (f.renameTo(new File(strHidePath))) {
						// 修改文件头，变为自己的文件
						int firstByte = FileTools.getFirstByte(strHidePath);
						if (firstByte != -1) {
							// XOR with 0x4c alters the header byte, and the same XOR restores it.
							// For example, 0x89 is written as 0xC5, and decrypting computes 0xC5 ^
							// 0x4c = 0x89. A -1 (byte not read) writes nothing and is saved as the
							// tag unchanged.
							firstByte ^= 0x4c;
							FileTools.putFileFirstBytes(strHidePath, firstByte);
						}
						// The row keeps the original name and path, the hidden path, the bucket,
						// and the altered byte as hideTag for the decrypt branch.
						PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, f.getName(), f.getAbsolutePath(),
								1, true, strHidePath, fd.getBucketName(), true, firstByte);
						Message m3 = new Message();
						m3.what = AESCryptFile.PM_INPROGRESS;
						m3.arg1 = 1;
						m_handler.sendMessage(m3);
					} else {
						// 加密失败
						Message m3 = new Message();
			        	m3.what = AESCryptFile.PM_SETTEXT;
						Bundle b3 = new Bundle();
						m3.setData(b3);
						b3.putString("MsgInfo", f.getAbsolutePath() + "\r\n Error:" + getString(R.string.strPackFail));
						m_handler.sendMessage(m3);
						
						try {
				            // Pausing the worker keeps the error text readable before the next
				            // file's text replaces it.
				            Thread.sleep(1500);
				        } catch(InterruptedException e) {
				            e.printStackTrace();
				        }
					}	
				}else 
				{
					AESCryptFile acf = new AESCryptFile(this);
					// The encrypted output is taken to be the original path plus ".zj", and that
					// is the path recorded.
					if (acf.encryptFile(m_endeContext) >= 0) {
						// 写数据库
						PrivateDB.GetDB(getBaseContext()).saveFileEx(SettingInfo.getInstance().UserName,
								f.getName() + ".zj", f.getAbsolutePath()+".zj", 1, fd.getBucketName(), true);
					}else
					{
						Message m2 = new Message();
						m2.what = AESCryptFile.PM_SETTEXT;
						Bundle b2 = new Bundle();
						m2.setData(b2);
						b2.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + acf.getLastError());
						m_handler.sendMessage(m2);
						
						try {
				            Thread.sleep(1500);
				        } catch(InterruptedException e) {
				            e.printStackTrace();
				        }
						
						if (bEnOrDe)
						{
							// Removes a partial ".zj" output after a failed encrypt.
							File fExted = new File(f.getAbsolutePath() + ".zj");
							if (fExted != null) {
								fExted.delete();
							}
						}else 
						{
							String strFilePath = f.getAbsolutePath();
							String strNoExtPath = FileData.trimFileExt(strFilePath, ".zj");
							File fNoExt = new File(strNoExtPath);
							if (fNoExt != null) {
								fNoExt.delete();
							}
						}
					}
				}	
			}else // 解密
			{
				File f = new File(fd.getFilePath());
				if (fd.isHide()) {
					Message m2 = new Message();
					m2.what = AESCryptFile.PM_START;
					m2.arg1 = 1;
					m_handler.sendMessage(m2);
					File fHide = new File(fd.getHidePath());
					// Recreates the original folder so the rename has a parent to move into.
					new File(f.getParent()).mkdirs();
					// On success the row is dropped and the header byte is rewritten from hideTag;
					// -1 means no byte was saved. On failure the file stays hidden and its row
					// stays.
					if (fHide.renameTo(f)) {
						PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
						// 写入Tag
						if (fd.getHideTag() != -1) {
							int firstByte = fd.getHideTag();
							firstByte ^= 0x4c;
							FileTools.putFileFirstBytes(fd.getFilePath(), firstByte);
						}
						arDels.add(i);
						// Hands the restored file to the media scanner helper.
						addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fd.getFilePath());
						Message m3 = new Message();
						m3.what = AESCryptFile.PM_INPROGRESS;
						m3.arg1 = 1;
						m_handler.sendMessage(m3);
					} else {
						// 解密失败
						Message m3 = new Message();
			        	m3.what = AESCryptFile.PM_SETTEXT;
						Bundle b3 = new Bundle();
						m3.setData(b3);
						b3.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + getString(R.string.strDepackFail));
						m_handler.sendMessage(m3);
						
						try {
				            Thread.sleep(1500);
				        } catch(InterruptedException e) {
				            e.printStackTrace();
				        }
						}
				}else
				{
					AESCryptFile acf = new AESCryptFile(this);
					int nResult;
					if (bEnOrDe) {
						nResult = acf.encryptFile(m_endeContext);
					}else {
						nResult = acf.decryptFile(m_endeContext);
					}
					if (nResult < 0) {
						Message m2 = new Message();
						m2.what = AESCryptFile.PM_SETTEXT;
						Bundle b2 = new Bundle();
						m2.setData(b2);
						b2.putString("MsgInfo", fd.getFilePath() + "\r\n Error:" + acf.getLastError());
						m_handler.sendMessage(m2);
						
						try {
				            Thread.sleep(1500);
				        } catch(InterruptedException e) {
				            e.printStackTrace();
				        }
						
						String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
						// After a failure, the path without ".zj" may hold partial output and is
						// deleted. This is skipped when the input had no ".zj", since that path
						// would be the input itself, and when nResult is -9.
						if (fd.getFilePath().compareToIgnoreCase(strNoExtPath) != 0 && nResult != -9)
						{
							File fNoExt = new File(strNoExtPath);
							if (fNoExt.exists())
								fNoExt.delete();
						}
					}else 
					{
						//删除数据库对应数据
						PrivateDB.GetDB(getBaseContext()).delFile(fd.getFilePath());
	                    String strNoExtPath = FileData.trimFileExt(fd.getFilePath(), ".zj");
	        			// The output is the input path with ".zj" trimmed, and that path is
	        			// scanned.
	        			addToMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strNoExtPath);
					}
				}
			}
		}
		
		// Sent after the loop, and also after a Cancel break, so the handler dismisses the dialog
		// and reloads the buckets.
		Message m1 = new Message();
		m1.what = AESCryptFile.PM_ALLFIN;
		m_handler.sendMessage(m1);
		return 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database each time the screen returns, so changes made while another
		// screen was in front appear.
		m_adapter.ReGetBuckets();
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	void addToMediaStore(Uri uri, String filePath)
	{
		new SingleMediaScanner(getBaseContext(), new File(filePath));
	}
}

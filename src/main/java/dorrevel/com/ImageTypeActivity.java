/*
 * Lists the image folders found in the media store, lets the user tick folders, and encrypts or
 * hides every existing image in them on a worker thread while a progress dialog shows status. The
 * encrypt button's handler checks for a stored user and a selection and may show a hiding prompt.
 * It then calls startProcessing, which shows the progress dialog; onPrepareDialog (or
 * onCreateDialog before Froyo) starts the thread that runs doEndecrypt. The worker reaches the UI
 * only through m_handler messages, and m_endeContext.bContinue is the flag the Cancel button
 * clears to stop it.
 */
package dorrevel.com;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ImageTypeActivity extends DorrevelActivity {

	private ImageTypeAdapter m_adapter;
	private ListView m_listView;
	private Handler m_handler;
	private ProgressDialog m_dlgProgress;
	/**
	 * Read from the HideBigFile setting on each encrypt tap: with 1, files above MinFileHideSize
	 * are moved into a hidden folder instead of encrypted; with 0, every file is encrypted.
	 */
	private int m_encryptMethod=0;
	/**
	 * Shared between the UI thread and the worker: Cancel clears bContinue, and doEndecrypt fills
	 * in user, password, path and handler before each file.
	 */
	private EndeContext m_endeContext = new EndeContext();
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int PROGRESS_DIALOG = 275;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // A custom title must be requested before setContentView and its layout set after it,
        // which is why these three calls keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.img_type_panel);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
        // 下面两个Activity标题栏显示变量
        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setText(getString(R.string.app_name));
        TextView txtSubTitle = (TextView) this.findViewById(R.id.subTitle);
        txtSubTitle.setText(" - "+getString(R.string.EncryptCmd)+" - "+getString(R.string.ImgTypeCmd));
        // 分享
        ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
        // Opens the SMS composer with the share text filled in and no recipient.
        btnShare.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent sendIntent1 = new Intent(Intent.ACTION_VIEW);         
	            sendIntent1.putExtra("sms_body", getString(R.string.strShare));  
	            sendIntent1.putExtra("address", "");  
	            sendIntent1.setType("vnd.android-dir/mms-sms");  
	            startActivity(sendIntent1);
			}				
		});
		// 列表显示
		m_listView = (ListView)findViewById(R.id.dataView);
		m_adapter = new ImageTypeAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The thumbnail thread is stopped before leaving, then the tapped folder's display
				// name goes to PicFileActivity as ImageBucket.
				m_adapter.stopBkThread();
				String strBucket = m_adapter.getItem(position).getType();
				Bundle b = new Bundle();
				b.putString("ImageBucket", strBucket);
				Intent it = new Intent();
				it.putExtras(b);
				it.setClass(getBaseContext(), PicFileActivity.class);
				startActivity(it);
			}
		});
		// 返回
		ImageButton btnExit = (ImageButton) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ImageTypeActivity.this.finish();
			}				
		});
		// 加密
		ImageButton btnEnc = (ImageButton) findViewById(R.id.btnEnc);
		if(btnEnc!=null){
			btnEnc.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) 
				{
					PrivateDB db = PrivateDB.GetDB(getBaseContext());
					// With no user stored, offers to open NewUserActivity with StartFrom 2 instead
					// of encrypting; with a user but no ticked folder, only a toast is shown.
					if(db.isUserTblEmpty()){
						AlertDialog.Builder b = new AlertDialog.Builder(ImageTypeActivity.this);
						b.setTitle(getString(R.string.strTip));
						b.setMessage(getString(R.string.strNoUserChoice));
						b.setPositiveButton(getString(R.string.strYes), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								Intent it = new Intent();
								Bundle b = new Bundle();
								b.putInt("StartFrom", 2);
								it.putExtras(b);
								it.setClass(getBaseContext(), NewUserActivity.class);
								startActivity(it);
							}
						});
						b.setNegativeButton(getString(R.string.strNo), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
							}
						});
						b.create().show();
					}
					else if(m_adapter.getFirstSelected()==-1){
						Toast.makeText(v.getContext(), getResources().getString(R.string.strChooseItem), Toast.LENGTH_SHORT).show();
					}
					else{
						// 处理加密操作
						m_encryptMethod = (SettingInfo.getInstance().HideBigFile ? 1 : 0);
						// The hiding prompt shows at most three times: each showing raises the
						// saved count, so counts 0, 1 and 2 show it, and at 3 the tap goes
						// straight to startProcessing. Ticking the box saves 4 to suppress it for
						// good; unticking saves 0 to start over.
						if(SettingInfo.getInstance().HidePromptCount<3){
							SettingInfo.getInstance().HidePromptCount++;
							PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "HidePromptCount", Integer.toString(SettingInfo.getInstance().HidePromptCount));
							AlertDialog.Builder b = new AlertDialog.Builder(ImageTypeActivity.this);
							b.setTitle(getString(R.string.strTip));
							b.setMessage(getString(R.string.strHideMsg));
							CheckBox checkBox = new CheckBox(ImageTypeActivity.this);
							checkBox.setText(getString(R.string.strNeverRemindEnc));
							b.setView(checkBox);
							checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									PrivateDB.GetDB(getBaseContext()).saveOneUserSetting(SettingInfo.getInstance().UserName, "HidePromptCount", (isChecked ? "4" : "0"));
									SettingInfo.getInstance().HidePromptCount = (isChecked ? 4 : 0);
								}
							});
							// Continue starts encryption; the positive button only opens
							// ConfigActivity and starts nothing, so a new HideBigFile value
							// applies on the next tap.
							b.setNegativeButton(getString(R.string.strContinue), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									startProcessing(true);
								}
							});
							b.setPositiveButton(getString(R.string.strResetHide), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									Intent it = new Intent();
									it.setClass(getBaseContext(), ConfigActivity.class);
									startActivity(it);
								}
							});
							b.create().show();
						}
						else{
							startProcessing(true);
						}
					}
				}				
			});
		}
		// 处理加解密
		m_handler = new Handler(){
			// Built in onCreate on the UI thread, so worker messages run here and may touch views:
			// PM_START sets the bar maximum from arg1, PM_INPROGRESS its position, PM_SETTEXT the
			// MsgInfo text, PM_ALLFIN closes the dialog and refreshes the list, and BMP_GOT only
			// refreshes it.
			public void handleMessage(Message m){
				switch(m.what){
				case AESCryptFile.PM_START:
					m_dlgProgress.setMax(m.arg1);
					break;
				case AESCryptFile.PM_INPROGRESS:
					m_dlgProgress.setProgress(m.arg1);
					break;
				case AESCryptFile.PM_SETTEXT:{
					String s = m.getData().getString("MsgInfo");
					m_dlgProgress.setMessage(s);
					break;}
				case AESCryptFile.PM_ALLFIN:
					m_dlgProgress.dismiss();
					m_adapter.notifyDataSetChanged();
					break;
				case ImgTypeBkThread.BMP_GOT:
					m_adapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}
	// 获取列表Adapter对象
	public BaseAdapter getAdapter(){
		return m_adapter;
	}
	// 准备数据
	@Override public void onPrepareDialog(final int id, final Dialog dialog, final Bundle args) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case PROGRESS_DIALOG:{
			// Runs on every showDialog for this id from Froyo on: it resets the bar to zero by
			// subtracting its current value, then starts m_worker with the isEncryptAction flag
			// from the Bundle that startProcessing passed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
				m_worker = new Thread() {
					@Override public void run() {
						// Reset at the start of each run so that an earlier Cancel does not stop
						// this one.
						m_endeContext.bContinue = true;
						Boolean bEnOrDe = args.getBoolean("isEncryptAction");
						doEndecrypt((ProgressDialog) dialog, bEnOrDe);
					}
				};
				m_worker.start();
			}
			break;}
		}
	}
	// 创建加解密对话框
	@Override
	public Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch(id){
		case PROGRESS_DIALOG:{
			// Cancel only clears bContinue; doEndecrypt checks it while scanning media rows and
			// before each file.
			m_dlgProgress = new ProgressDialog(this);
			m_dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_dlgProgress.setTitle(getString(R.string.strEncing));
			m_dlgProgress.setMessage(" ");
			m_dlgProgress.setIndeterminate(false);
			m_dlgProgress.setCancelable(false);
			m_dlgProgress.setButton(getString(R.string.strCancel), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					m_endeContext.bContinue = false;
				}
			});
	        // Before Froyo, showDialog carries no Bundle, so the worker starts here when the
	        // dialog is built and always encrypts.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
				m_dlgProgress.incrementProgressBy(-m_dlgProgress.getProgress());
				new Thread() {
					@Override public void run() {
						m_endeContext.bContinue = true;
						doEndecrypt(m_dlgProgress, true);
					}
				}.start();
	        }
			dialog = m_dlgProgress;
			break;}
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	private Thread m_worker;

	@TargetApi(Build.VERSION_CODES.FROYO)
	void startProcessing(boolean bEnOrDe) 
	{
		// A run still finishing after Cancel runs alone; a tap before it ends starts nothing.
		if (m_worker != null && m_worker.isAlive())
			return;
		// From Froyo on, the encrypt-or-decrypt flag reaches onPrepareDialog in this Bundle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			Bundle b = new Bundle();
			b.putBoolean("isEncryptAction", bEnOrDe);
			showDialog(PROGRESS_DIALOG, b);
		}
		else{
			showDialog(PROGRESS_DIALOG);
		}
	}
	// 执行加解密操作
	int doEndecrypt(ProgressDialog dialog, Boolean bEnOrDe)
	{
		// Runs on the worker in two passes: first it collects every existing file of each ticked
		// folder from the media store, then it handles the files one by one, posting status text
		// to m_handler before each. It returns 0 whether it finishes or is cancelled.
		int nTotalCount = 0;
		ArrayList<FileData> arFileData = new ArrayList<FileData>();
		ArrayList<String> arAllFiles = new ArrayList<String>();
		String strEnDe;
		if(bEnOrDe){
			strEnDe = getString(R.string.strEncrypt);
		}
		else{
			strEnDe = getString(R.string.strDecrypt);
		}
		Message m = new Message();
		m.what = AESCryptFile.PM_SETTEXT;
		Bundle b = new Bundle();
		m.setData(b);
		b.putString("MsgInfo",getString(R.string.strPreparing));
		m_handler.sendMessage(m);
		int i;
		for(i=0;i<m_adapter.getCount();i++){
			ImageTypeInfo iti = m_adapter.getItem(i);
			if(iti.isSelected()){
				String strImageType = iti.getType();
				// 查询当前文件夹下面所有图片
			    String[] projection = { 
			    		MediaStore.Images.Media._ID,
			    		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			    		MediaStore.Images.Media.DATA};
			    Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			    ContentResolver cr = getContentResolver();
			    // Matches on display name, so folders with the same name in different places are
			    // all included; rows whose file no longer exists are skipped.
			    Cursor cur = cr.query(images, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME+"=?", new String[]{strImageType}, null);
			    while(cur.moveToNext()){
				    String strData = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
				    File f = new File(strData);
				    if(f.exists()){
				    	FileData fd = FileData.getFileData(strData);
				    	fd.setBucketName(strImageType);
				    	arFileData.add(fd);
				    	nTotalCount++;
				    }
				    if(!m_endeContext.bContinue){
				    	return 0;
				    }
			    }
			    cur.close();
			}
			if(!m_endeContext.bContinue){
				return 0;
			}
		}
		// 逐个处理文件
		for(i=0;i<arFileData.size();i++){
			FileData fd = arFileData.get(i);
			m = new Message();
			m.what = AESCryptFile.PM_SETTEXT;
			b = new Bundle();
			m.setData(b);
			b.putString("MsgInfo",strEnDe+fd.getFilePath());
			m_handler.sendMessage(m);
			// The context is refilled for each file so encryptFile sees this file's path and the
			// current user and password.
			m_endeContext.strUserName = SettingInfo.getInstance().UserName;
			m_endeContext.strPassword = SettingInfo.getInstance().Password;
			m_endeContext.strCryptExt = ".zj";
			m_endeContext.handler = m_handler;
			m_endeContext.strPath = fd.getFilePath();
			// Checked after the status text is posted, so a cancel stops before this file is
			// touched.
			if(!m_endeContext.bContinue){
				break;
			}
			File f = new File(fd.getFilePath());
			if(bEnOrDe){
				// Hiding needs HideBigFile on and a file strictly larger than MinFileHideSize; a
				// file of exactly that size is still encrypted. The bar is set to a maximum of 1
				// for this single move.
				if(m_encryptMethod==1 && f.length()>SettingInfo.getInstance().MinFileHideSize){
					Message m1 = new Message();
					m1.what = AESCryptFile.PM_START;
					m1.arg1 = 1;
					m_handler.sendMessage(m1);
					// The file is moved, not copied, to <storage>/.zj/.mydat/<current
					// milliseconds>; mkdirs creates the folders when missing.
					String strHidePath = FileTools.getFileStorage(f.getAbsolutePath())+"/.zj/.mydat";
					new File(strHidePath).mkdirs();
					strHidePath+="/";
					strHidePath+=Long.toString(System.currentTimeMillis());
					if(f.renameTo(new File(strHidePath))){
						// Only the first byte is changed, XORed with 0x4c, and XOR with the same
						// value restores it. The database row keeps the file's former name and
						// path plus this changed byte, or -1 when getFirstByte returns -1.
						int firstByte = FileTools.getFirstByte(strHidePath);
						if(firstByte!=-1){
							firstByte ^= 0x4c;
							FileTools.putFileFirstBytes(strHidePath, firstByte);
						}
						PrivateDB.GetDB(getBaseContext()).saveFile(SettingInfo.getInstance().UserName, f.getName(), 
								f.getAbsolutePath(), 1, true, strHidePath, fd.getBucketName(), true, firstByte);
						Message m2 = new Message();
						m2.what = AESCryptFile.PM_INPROGRESS;
						m2.arg1 = 1;
						m_handler.sendMessage(m2);
					}
					else{
						// A failed rename leaves the file where it was and shows an error with its
						// path.
						m1 = new Message();
						m1.what = AESCryptFile.PM_SETTEXT;
						b = new Bundle();
						m1.setData(b);
						b.putString("MsgInfo",f.getAbsolutePath()+"\r\n Error:"+getString(R.string.strPackFail));
						m_handler.sendMessage(m1);
						// 延迟一下，以便看清楚结果
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else{
					// 普通加密处理
					AESCryptFile acf = new AESCryptFile(this);
					// A negative result means failure: the status shows getLastError, and the
					// leftover name.zj file is deleted unless the result is -9. On success the .zj
					// name and path are recorded under the folder.
					int nResult = acf.encryptFile(m_endeContext);
					if(nResult<0){
						// 错误处理
						m = new Message();
						m.what = AESCryptFile.PM_SETTEXT;
						b = new Bundle();
						m.setData(b);
						b.putString("MsgInfo", fd.getFilePath()+"\r\n Error:"+acf.getLastError());
						m_handler.sendMessage(m);
						// 延迟一下，以便看清楚结果
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(bEnOrDe){
							// 加密发生错误时，临时文件需要删除
							File fExted = new File(f.getAbsolutePath()+".zj");
							if(fExted!=null && nResult != -9)
								fExted.delete();
						}
						else{
							// 解密发生错误的化，删除解出来的文件
							String strFilePath = f.getAbsolutePath();
							String strNoExtPath = FileData.trimFileExt(strFilePath, ".zj");
							File fNoExt = new File(strNoExtPath);
							if(fNoExt!=null)
								fNoExt.delete();
						}
					}
					else{
						// 更新文件夹图片信息
						PrivateDB.GetDB(getBaseContext()).saveFileEx(SettingInfo.getInstance().UserName, (f.getName()+".zj"), 
								(f.getAbsolutePath()+".zj"), 1, fd.getBucketName(), true);
					}
				}
			}
		}
		// 更新界面上所有信息
		m = new Message();
		// PM_ALLFIN closes the dialog and redraws the list on the UI thread.
		m.what = AESCryptFile.PM_ALLFIN;
		m_handler.sendMessage(m);
		return 0;
	}
	@Override public void onStop() {
		super.onStop();
		// Stops the thumbnail thread each time the activity leaves the screen.
		m_adapter.stopBkThread();
	}
	@Override public void onUpdateView() {
		// The obtained message's target is m_handler itself, so BMP_GOT is handled and the list
		// refreshed on the handler's thread, whichever thread calls this.
		Message m = m_handler.obtainMessage();
		m.getTarget().sendEmptyMessage(ImgTypeBkThread.BMP_GOT);
	}
}

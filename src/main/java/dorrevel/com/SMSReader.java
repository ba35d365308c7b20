package dorrevel.com;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SMSReader {
	private Context context;
	  private ArrayList<SMSData> smsList =new ArrayList<SMSData>();
	  private Cursor smsCursor;
	  private int smsType; 
	  private int encryptedCount = 0;
	  
	public SMSReader(Context ctx)
	  {
	    context = ctx;
	    ContentResolver smsResolver = context.getContentResolver();
	    smsCursor = smsResolver.query(Uri.parse("content://sms"), null, null, null, "address ASC");
	  }
	  
	  public int getCount()
	  {
	    int nCount = 0;
	    ContentResolver smsResolver = context.getContentResolver();
	    // The projection text makes the generated SELECT sum message_count over the threads table,
	    // and the trailing -- comments out the rest of the generated SQL; the loop keeps the last
	    // row's value, or 0 if there are no rows.
	    Cursor c = smsResolver.query(Uri.parse("content://sms/"), new String[] { "sum(message_count) from threads--" }, null, null, null);
	    while (c.moveToNext())
	      nCount = c.getInt(0);
	    c.close();
	    return nCount;
	  }
	  
	  public int getEncryptedCount(AsyncTask task)
	  {
		  // Counts rows whose address decrypts to nonempty text, scanning from the first row until
		  // the end or until task is cancelled; the cursor is left where the scan stopped.
		  if(smsCursor.getCount() > 0)
		  {
			  encryptedCount = 0;
			  smsCursor.moveToFirst();
		      while(!task.isCancelled()) {
		    	  // The address may be null, for example on some draft rows.
		    	  String address = smsCursor.getString(smsCursor.getColumnIndexOrThrow("address"));
		    	  if(address != null && SMSData.isEnc(address)){
		    		  encryptedCount++;
		    	  }
		    	  if(!smsCursor.moveToNext()){
	    		      break;
	    		  }
		      }
		      return encryptedCount;
		  }
		  return 0;
	  }
	  
	  /**
	   * 获取短信列表
	   * **/
	  List<SMSData> getSMSList()
	  {
	    return smsList;
	  }
	  /**
	   * 修改号码，通过短信的主键和类型修改
	   * **/
	  public boolean modifyNo(int id, int type, String modNo)
	  {
		 try
		 {
		      ContentValues values = new ContentValues();
		      values.put("address", modNo);
		      ContentResolver smsResolver = context.getContentResolver();
		      // The selection needs both _id and type to match; returns true only when at least
		      // one row changed, and any exception gives false.
		      int nRowsAffected = smsResolver.update(Uri.parse("content://sms"), values, "_id =" + id + " AND type=" + type, null);
		      if (nRowsAffected > 0)
		      {
		          return true;
		      }
		  } catch(Exception e){}
		  return false;	  
	  }
	  
	  /**
	   * 修改短信内容，通过短信的主键和类型修改
	   * **/
	  public boolean modifySms(int id, int type, String msg)
	  {
		  try
		  {
			  ContentValues values = new ContentValues();
			  values.put("body", msg);
			  ContentResolver smsResolver = context.getContentResolver();
			  int nRowsAffected = smsResolver.update(Uri.parse("content://sms"), values, "_id =" + id + " AND type=" + type, null);
			  if (nRowsAffected > 0)
			  {
				  return true;
			  }
		  } catch(Exception e){}
		  return false;
	  }

	  private boolean modifyCanonicalAddress(int threadId, String newNo)
	  {
		    ContentResolver smsResolver = context.getContentResolver();
		    Cursor threadCursor = smsResolver.query(Uri.parse("content://sms"), new String[] {"* from threads--"}, "thread_id="+threadId, null, null);
		    if(threadCursor.getCount() > 0){
		    	threadCursor.moveToFirst();
		    	threadCursor.getString(threadCursor.getColumnIndexOrThrow("recipient_ids")).toString();
		    }
		    threadCursor.close();
		    return false;
	  }
	  
	  /**
	   * Builds an SMSData from the cursor's current row. The body and date must not be
	   * null, or toString() throws.
	   */
	  private SMSData genSMSData() {
		  SMSData sd = new SMSData();
          int id = smsCursor.getInt(smsCursor.getColumnIndexOrThrow("_id"));
          int thread_id = smsCursor.getInt(smsCursor.getColumnIndexOrThrow("thread_id"));
          String body = smsCursor.getString(smsCursor.getColumnIndexOrThrow("body")).toString();
          String address = smsCursor.getString(smsCursor.getColumnIndexOrThrow("address"));
          String subject = smsCursor.getString(smsCursor.getColumnIndexOrThrow("subject"));
          String date = smsCursor.getString(smsCursor.getColumnIndexOrThrow("date")).toString();
          int type = smsCursor.getInt(smsCursor.getColumnIndexOrThrow("type"));
          sd.setId(id);
          sd.setThreadId(thread_id);
          sd.setDate(date);
          sd.setBody(body);
          sd.setSubject(subject);
          sd.setType(type);
          sd.setAddress(address);
          sd.setSelected(false);
          // The encrypted flag comes from whether the body decrypts, not the address.
          sd.setEncrypted(SMSData.isEnc(body));
          return sd;
	  }
	  /**
	   * 遍历短信数据
	   * **/
	  void buildEntryList()
	  {
	    // Appends each row, starting from the first, to smsList without clearing it, so a second
	    // call adds every row again.
	    if (smsCursor.getCount() <= 0) {
	      return;
	    }
	    smsCursor.moveToFirst();
	    do
	    {
	      SMSData sd = genSMSData();
	      smsList.add(sd);
	    } while (smsCursor.moveToNext());
	  }
	  
	  public boolean nextSMSData(ArrayList<SMSData> pnList, int nCount)
	  {
		boolean bEof = true; 
	    int i = 0;
	    // Continues from the current cursor position and stops after adding nCount + 1 rows; with
	    // nCount 2 it adds three rows, sets bEof false and returns. If the rows run out first, it
	    // returns true.
	    while (smsCursor.moveToNext()) {
	      SMSData pn = genSMSData();
	      pnList.add(pn);
	      if (i++ >= nCount){
	    	  bEof = false;
	    	  break;
	      }
	    }
	    return bEof;
	  }
	  /**
	   * 释放资源
	   * **/
	  public void Dispose() {
	    smsList.clear();
	    smsCursor.close();
	  }
	  /**
	   * 保存短信数据
	   * **/
	  public boolean saveSms(SMSData pn)
	  {
	    // The body is written only if the address update succeeded, so a failed body update can
	    // leave the new address already saved.
	    if ((this.modifyNo(pn.getId(), pn.getType(), pn.getAddress()) && this.modifySms(pn.getId(), pn.getType(), pn.getBody()))){
	      return true;
	    }
	    return false;
	  }
}

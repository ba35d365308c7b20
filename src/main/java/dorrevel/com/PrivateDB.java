/*
 * Stores private data in one SQLite database file under a hidden folder on external storage. The
 * data covers user passwords, per-user and global settings, locked packages, encrypted copies of
 * contacts and SMS, hidden-file records, and a table of pal messages. GetDB hands out one shared
 * instance. CreateTables must run before the other methods so that the tables and the later-added
 * columns exist. SQL is built by string concatenation or String.format, and caller text is run
 * through sqlEscape before it is embedded. Most methods catch exceptions and signal failure
 * through a boolean, a default or a null result, while the cursor-returning methods leave closing
 * the cursor to their caller.
 */
package dorrevel.com;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.telephony.TelephonyManager;

import dorrevel.com.contact.objects.Contact;
import dorrevel.com.contact.objects.ContactList;
import dorrevel.com.contact.objects.Sms;
import dorrevel.com.contact.objects.SmsThread;
import dorrevel.com.contact.objects.SmsThreadList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class PrivateDB 
{
	static final int CDT_DisplayName = 	0;
	static final int CDT_GivenName = 	1;
	static final int CDT_FamilyName = 	2;
	static final int CDT_HomeNO = 		3;
	static final int CDT_MobileNO = 	4;
	static final int CDT_WorkNO = 		5;
	static final int CDT_WorkMobile =	6;
	static final int FT_MUSIC = 	0;
	static final int FT_PICTURE = 	1;
	static final int FT_VIDEO = 	2;
	static final int FT_FILE = 		3;
	static final int FT_APK = 		4;
	/**
	 * Shared instance created lazily by GetDB; the constructor itself does not register it.
	 */
	private static PrivateDB ENC_DB = null;
	private SQLiteDatabase	m_db;
	/**
	 * Becomes true only after openOrCreateDatabase succeeds; if the open throws, m_db stays null
	 * and this stays false.
	 */
	private boolean m_bOpened = false;
	/**
	 * Kept so getNativePhoneNumber can reach the telephony service and getDeImageTypes can read a
	 * string resource.
	 */
	private Context context;
	
	public PrivateDB(Context c)
	{
		context = c;
		// Folder for the database file; its leading dot follows the Unix convention for hidden
		// entries.
		String strDbDir = Environment.getExternalStorageDirectory()+ "/.zj";
		try
		{
			File f = new File(strDbDir);
			// A mkdir failure, including the folder already existing, is ignored;
			// openOrCreateDatabase below then fails on its own if the folder is still missing.
			f.mkdir();
		}
		catch(Exception e){}
		// m_bOpened is always false in a fresh object, so this branch always runs in the
		// constructor.
		if (!m_bOpened)
		{
			String strDbPath = Environment.getExternalStorageDirectory()+ "/.zj/ace_enc.db";
			try 
			{
				m_db = SQLiteDatabase.openOrCreateDatabase(new File(strDbPath), null);
				
				m_bOpened = true;
			} 
			catch (Exception e) 
			{
				// The failure is only printed; callers must check isOpened, because most methods
				// use m_db without a null check.
				System.out.println("open external db error\n");
			}
		}		
	}
	
	public static PrivateDB GetDB(Context c)
	{
		// The first Context passed in is the one kept; later calls return the same object whatever
		// Context they pass.
		if (ENC_DB == null)
			ENC_DB = new PrivateDB(c);
		return ENC_DB;
	}
	
	// Doubles single quotes so a value can be embedded in an SQL string literal
	private static String sqlEscape(Object value)
	{
		// String.valueOf turns null into the text "null", so a null argument is stored as that
		// four-letter word rather than as SQL NULL. For example, O'Brien becomes O''Brien inside
		// the quotes.
		return String.valueOf(value).replace("'", "''");
	}
	
	public boolean isOpened()
	{
		return m_bOpened;
	}
	
	public void CreateTables()
	{
		if (m_db != null)
		{
			try 
			{
				// Each statement uses "if not exists", so calling CreateTables on every start is
				// harmless. All creates share one try, so if one of them fails the ones after it
				// are skipped.
				m_db.execSQL(
						 "create table if not exists ForContact" +
						 		"(" +
						 		"userName TEXT NOT NULL, " +
						 		"id TEXT NOT NULL, " +
						 		"displayName TEXT NOT NULL, " +
						 		"data TEXT NOT NULL, " + //data is an DES encrypted string
						 		"PRIMARY KEY(userName, id)" +
						 		");");
				m_db.execSQL(
						 "create table if not exists ForNumbers" +
								"(" +
								"userName TEXT NOT NULL, " +
								"id TEXT NOT NULL, " +
						 		"number TEXT NOT NULL, " +
						 		"PRIMARY KEY(id, number)" +
						 		");");
				m_db.execSQL(
						 "create table if not exists ForSMS" +
						 		"(" +
						 		"userName TEXT NOT NULL, " +
						 		"id INTEGER NOT NULL, " +
						 		"thread_id INTEGER NOT NULL, " +
						 		"recipient_id TEXT NOT NULL, " +
						 		"data TEXT NOT NULL, " + //data is an DES encrypted string
						 		"PRIMARY KEY(userName, id, thread_id)" +
						 		");");
				
				m_db.execSQL(
						 "create table if not exists ForFile" +
								"(" +
								"userName TEXT NOT NULL, " +
								"filePath TEXT NOT NULL, " +
								"fileName TEXT NOT NULL, " +
								"type INTEGER NOT NULL, " +
								"encrypted INTEGER NOT NULL, " +
								"PRIMARY KEY(filePath)" +
								");");
				
				m_db.execSQL(
						 "create table if not exists ForUser" +
								"(" +
								"userName TEXT NOT NULL, " +
								"password TEXT NOT NULL, " + //password is encrypted string
								"PRIMARY KEY(userName)" +
								");");
				
				m_db.execSQL(
						 "create table if not exists ForSetting" +
								"(" +
								"userName TEXT NOT NULL, " + //AllUser means global setting, otherwise it is for specific user.
								"typeName TEXT NOT NULL, " +
								"data TEXT NOT NULL, " + 
								"PRIMARY KEY(userName, typeName)" +
								");");
				
				m_db.execSQL(
						 "create table if not exists ForPackage" +
								"(" +
								"userName TEXT NOT NULL, " +
								"pkgName TEXT NOT NULL, " +
								"password TEXT NOT NULL, " +
								"PRIMARY KEY(userName, pkgName)" +
								");");

				// The _id INTEGER PRIMARY KEY column auto-assigns row ids, which is why saveJimao
				// can omit it, and read defaults to 0, which means unread.
				m_db.execSQL(
						 "create table if not exists ForJimao" +
								"(" +
								"_id INTEGER PRIMARY KEY, " +
								"userName TEXT NOT NULL, " +
								"phoneName TEXT NOT NULL, " +
								"phoneNumber TEXT NOT NULL, " +
								"sms TEXT NOT NULL, " +
								"direction INTEGER DEFAULT 0, " +
								"smsTime TEXT NOT NULL, " +
								"read INTEGER DEFAULT 0" +
								");");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			try 
			{
				// Each added column gets its own try because ALTER TABLE ADD fails once the column
				// exists, as on every run after the first. Separate catches let the remaining
				// columns still be added on an older file.
				m_db.execSQL("alter table ForFile add hidePath TEXT");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}			
			try
			{
				
				m_db.execSQL("alter table ForFile add hide INTEGER DEFAULT 0");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}		
			
			try
			{
				
				m_db.execSQL("alter table ForFile add hideTag INTEGER DEFAULT -1");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			try
			{
				
				m_db.execSQL("alter table ForFile add imageType TEXT");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			try
			{
				
				// lockApp inserts four values into ForPackage and getAppList filters on locktype,
				// so both depend on this column being present.
				m_db.execSQL("alter table ForPackage add locktype INTEGER DEFAULT 1");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
						
		}
	}	
	
	boolean isUserExist(String strUser)
	{
		Boolean bExist = false;
		try
		{
			Cursor c = m_db.rawQuery("select * from ForUser where userName='" + sqlEscape(strUser) + "'", null);
			// getCount on the select * result decides existence; any error, including an unopened
			// database, yields false.
			bExist = c.getCount() > 0 ? true:false;
			c.close();
		}
		catch(Exception e)
		{
			
		}
		return bExist;
	}
	
	boolean saveGlobalSetting(SettingItem si)
	{
		boolean bSaved = false;
		try
		{
			m_db.beginTransaction();
			String strSql;
			
			// Empty fields are skipped, so an existing row for that key keeps its old value. A
			// null field throws, which ends the transaction without setTransactionSuccessful,
			// rolling back rows already written in this call and returning false.
			if (si.LicenseNO.length()>0)
			{
				// Global values use the literal user name AllUser, which is the marker for
				// settings that apply to every user.
				strSql = String.format(
						"insert or replace into ForSetting values('%s','licenseNO','%s')", 
						"AllUser", 
						sqlEscape(si.LicenseNO));
				m_db.execSQL(strSql);		
			}
			
			if (si.FirstUseTime.length()>0)
			{
				strSql = String.format(
						"insert or replace into ForSetting values('%s','firstUseTime','%s')", 
						"AllUser", 
						sqlEscape(si.FirstUseTime));
				m_db.execSQL(strSql);
			}
			
			if (si.LastUseTime.length()>0)
			{
				strSql = String.format(
						"insert or replace into ForSetting values('%s','lastUseTime','%s')", 
						"AllUser", 
						sqlEscape(si.LastUseTime));
				m_db.execSQL(strSql);
			}
			
			
			m_db.setTransactionSuccessful();
			bSaved = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise every
			// insert from this call is undone.
			m_db.endTransaction();
		}
		return bSaved;
	}
	
	public String[] getAppList(String strUser,int hide_lock)
	{		
		String[] list = null;
		String strSql = null;
		try
		{
			// A null user searches the packages of all users.
			if (null==strUser)
			{
				// hide_lock is a bit mask, and a row matches only when all of its bits are set in
				// locktype. For example, with hide_lock 2, locktype 3 matches (3 & 2 = 2) and
				// locktype 1 does not (1 & 2 = 0).
				strSql = String.format("select * from ForPackage where (locktype & %d) == %d"
						,hide_lock
						,hide_lock);
			}
			else
			{
				strSql = String.format(
						"select * from ForPackage where userName='%s' and (locktype & %d) == %d"
						,sqlEscape(strUser)
						,hide_lock
						,hide_lock);
			}
			Cursor c = m_db.rawQuery(strSql, null);
			// When no row matches, the result is null rather than an empty array, so callers must
			// check for null.
			if (c.getCount()>0)
			{
				list = new String[c.getCount()];
				int i = 0;
				while (c.moveToNext())
				{
					list[i] = c.getString(c.getColumnIndex("pkgName"));
					i++;
				}
			}
			c.close();			
		}
		catch(Exception ex)
		{			
		}

		return list;
	}
	
	public String getOneUserSetting(String strUser, String strItemName, String strDefault)
	{
		String strData = strDefault;
		try
		{
			// Matches either the user's own row or the AllUser row. There is no ORDER BY, so when
			// both exist the query does not fix which of the two the first row returns.
			Cursor c = m_db.rawQuery("select * from ForSetting where (userName='" + sqlEscape(strUser) + "' OR userName='" 
					+ "AllUser" + "') AND typeName='" + sqlEscape(strItemName) +"'", null);
			if (c.moveToNext())
			{
				strData = c.getString(c.getColumnIndex("data"));
			}
			c.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return strData;
	}
	
	public boolean saveOneUserSetting(String strUser, String strItemName, String strData)
	{
		boolean bSaved = false;
		try
		{
			String strSql;
			
			// A single statement with no transaction; INSERT OR REPLACE overwrites the row for the
			// same (userName, typeName) key.
			strSql = String.format(
					"insert or replace into ForSetting values('%s','%s','%s')", 
					sqlEscape(strUser), 
					sqlEscape(strItemName),
					sqlEscape(strData));
			m_db.execSQL(strSql);		

			bSaved = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bSaved;
	}
	
	boolean saveUserSetting(String strUser, SettingItem si)
	{
		boolean bSaved = false;
		try
		{
			m_db.beginTransaction();
			String strSql;

			// The seven flags are written as the text "1" or "0"; getUserSetting reads them back
			// with Integer.parseInt and treats nonzero as true.
			strSql = String.format(
					"insert or replace into ForSetting values('%s','showOnlyEncrypted','%s')", 
					sqlEscape(strUser), 
					si.ShowOnlyEncrypted?"1":"0");
			m_db.execSQL(strSql);		

			strSql = String.format(
					"insert or replace into ForSetting values('%s','showOnlyUnencrypted','%s')", 
					sqlEscape(strUser), 
					si.ShowOnlyUnencrypted?"1":"0");
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','showAudioLess800K','%s')", 
					sqlEscape(strUser), 
					si.ShowAudioLess800K?"1":"0");
			m_db.execSQL(strSql);		
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','delContactAfterEncrypted','%s')", 
					sqlEscape(strUser), 
					si.DelContactAfterEncrypted?"1":"0");
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','delSmsAfterEncrypted','%s')", 
					sqlEscape(strUser), 
					si.DelSmsAfterEncrypted?"1":"0");
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','NeverRemindEncContact','%s')", 
					sqlEscape(strUser), 
					si.NeverRemindEncContact?"1":"0");
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','NeverRemindEncSms','%s')", 
					sqlEscape(strUser), 
					si.NeverRemindEncSms?"1":"0");
			m_db.execSQL(strSql);
			
			// All seven rows commit together, or none do if any statement throws.
			m_db.setTransactionSuccessful();
			bSaved = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_db.endTransaction();
		}
		return bSaved;
	}
	
	boolean saveEncContactRule(String strUser, EncContactRule r)
	{
		boolean bSaved = false;
		try
		{
			m_db.beginTransaction();
			String strSql;

			// Each rule field becomes its own ForSetting row under the user, with numbers stored
			// as decimal text for getEncContactRule to parse back.
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_SmsMode','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nSmsMode));
			m_db.execSQL(strSql);		

			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_PhoneMode','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nPhoneMode));
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_SmsStartHour','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nSmsStartHour));
			m_db.execSQL(strSql);		
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_SmsStartMinute','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nSmsStartMinute));
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_SmsEndHour','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nSmsEndHour));
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_SmsEndMinute','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nSmsEndMinute));
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_PhoneToSms','%s')", 
					sqlEscape(strUser), 
					r.m_strPhoneToSms==null?"":sqlEscape(r.m_strPhoneToSms));
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_PhoneStartHour','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nPhoneStartHour));
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_PhoneStartMinute','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nPhoneStartMinute));
			m_db.execSQL(strSql);
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_PhoneEndHour','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nPhoneEndHour));
			m_db.execSQL(strSql);		
			
			strSql = String.format(
					"insert or replace into ForSetting values('%s','Rule_PhoneEndMinute','%s')", 
					sqlEscape(strUser), 
					Integer.toString(r.m_nPhoneEndMinute));
			m_db.execSQL(strSql);
			
			m_db.setTransactionSuccessful();
			bSaved = true;
		}
		catch(Exception e)
		{
		}
		finally
		{
			m_db.endTransaction();
		}
		return bSaved;
	}
	
	boolean getEncContactRule(String strUser, EncContactRule r)
	{
		boolean bResult = false;
		try
		{
			// Reads every setting row of the user and of AllUser and keeps only the rule keys.
			// When a key appears under both names, whichever row comes later in the cursor
			// overwrites the earlier one.
			Cursor c = m_db.rawQuery(
					"select * from ForSetting where userName='" + sqlEscape(strUser)  + "' OR userName='" 
						+ "AllUser" + "'", null);
			if (c.getCount()>0)
			{
				while (c.moveToNext())
				{
					String strTypeName = c.getString(c.getColumnIndex("typeName"));
					String strData = c.getString(c.getColumnIndex("data"));
					if (strTypeName.compareToIgnoreCase("Rule_SmsMode")==0)
					{
						// A non-numeric value throws NumberFormatException, which ends the loop
						// and leaves bResult false. Fields already set in r stay set.
						r.m_nSmsMode = Integer.parseInt(strData);
					}
					else if (strTypeName.compareToIgnoreCase("Rule_PhoneMode")==0)
					{
						r.m_nPhoneMode = Integer.parseInt(strData);						
					}
					else if (strTypeName.compareToIgnoreCase("Rule_SmsStartHour")==0)
					{
						r.m_nSmsStartHour = Integer.parseInt(strData);						
					}			
					else if (strTypeName.compareToIgnoreCase("Rule_SmsStartMinute")==0)
					{
						r.m_nSmsStartMinute = Integer.parseInt(strData);						
					}				
					else if (strTypeName.compareToIgnoreCase("Rule_SmsEndHour")==0)
					{
						r.m_nSmsEndHour = Integer.parseInt(strData);						
					}			
					else if (strTypeName.compareToIgnoreCase("Rule_SmsEndMinute")==0)
					{
						r.m_nSmsEndMinute = Integer.parseInt(strData);						
					}					
					else if (strTypeName.compareToIgnoreCase("Rule_PhoneStartHour")==0)
					{
						r.m_nPhoneStartHour = Integer.parseInt(strData);						
					}			
					else if (strTypeName.compareToIgnoreCase("Rule_PhoneStartMinute")==0)
					{
						r.m_nPhoneStartMinute = Integer.parseInt(strData);						
					}								
					else if (strTypeName.compareToIgnoreCase("Rule_PhoneEndHour")==0)
					{
						r.m_nPhoneEndHour = Integer.parseInt(strData);						
					}				
					else if (strTypeName.compareToIgnoreCase("Rule_PhoneEndMinute")==0)
					{
						r.m_nPhoneEndMinute = Integer.parseInt(strData);						
					}							
					else if (strTypeName.compareToIgnoreCase("Rule_PhoneToSms")==0)
					{
						if (strData == null)
							strData = "";
						r.m_strPhoneToSms = strData;						
					}							
				}
			}
			c.close();									  
			// True means the query ran. Rule fields with no stored row keep whatever values r had
			// on entry.
			bResult = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	public boolean getUserSetting(String strUser, SettingItem si)
	{
		// Only these two flags are reset before reading; every other field of si keeps the
		// caller's value unless a matching row is found.
		si.ShowOnlyEncrypted = false;
		si.ShowOnlyUnencrypted = false;
		try
		{
			Cursor c = m_db.rawQuery(
					"select * from ForSetting where userName='" + sqlEscape(strUser)  + "' OR userName='" 
						+ "AllUser" + "'", null);
			if (c.getCount()>0)
			{
				while (c.moveToNext())
				{
					String strTypeName = c.getString(c.getColumnIndex("typeName"));
					String strData = c.getString(c.getColumnIndex("data"));
					if (strTypeName.compareToIgnoreCase("showOnlyEncrypted")==0)
					{
						si.ShowOnlyEncrypted = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("showOnlyUnencrypted")==0)
					{
						si.ShowOnlyUnencrypted = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("licenseNO")==0)
					{
						si.LicenseNO = strData;						
						// The *Exist flags let callers tell a value read from the database apart
						// from the value si had before.
						si.LicenseNOExist = true;
					}				
					else if (strTypeName.compareToIgnoreCase("showAudioLess800K")==0)
					{
						si.ShowAudioLess800K = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("delContactAfterEncrypted")==0)
					{
						si.DelContactAfterEncrypted = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("delSmsAfterEncrypted")==0)
					{
						si.DelSmsAfterEncrypted = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("firstUseTime")==0)
					{
						si.FirstUseTime = strData;
						si.FirstUseTimeExist = true;
					}
					else if (strTypeName.compareToIgnoreCase("lastUseTime")==0)
					{
						si.LastUseTime = strData;
						si.LastUseTimeExist = true;
					}
					else if (strTypeName.compareToIgnoreCase("NeverRemindEncContact")==0)
					{
						si.NeverRemindEncContact = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("NeverRemindEncSms")==0)
					{
						si.NeverRemindEncSms = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("ShowIntroductionOnce")==0)
					{
						si.ShowIntroductionOnce = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("HideFile")==0)
					{
						si.HideBigFile = (Integer.parseInt(strData)!=0);						
					}
					else if (strTypeName.compareToIgnoreCase("HideSize")==0)
					{
						// Stored in megabytes and converted with decimal units, so "5" becomes
						// 5,000,000 bytes. The product is int arithmetic and stays in range only
						// for values up to 2147.
						si.MinFileHideSize = (Integer.parseInt(strData)) * 1000 * 1000;		// the unit is M				
					}					
					else if (strTypeName.compareToIgnoreCase("HidePromptCount")==0)
					{
						si.HidePromptCount = Integer.parseInt(strData);						
					}
					else if (strTypeName.compareToIgnoreCase("DialLoginNum")==0)
					{
					}									
					else if (strTypeName.compareToIgnoreCase("DialLogin")==0)
					{
					}								
					else if (strTypeName.compareToIgnoreCase("RelockTimeout")==0)
					{
					}															
					else if (strTypeName.compareToIgnoreCase("UnlockPwdPromptCount")==0)
					{
						si.UnlockPwdPromptCount = Integer.parseInt(strData);						
					}			
					else if (strTypeName.compareToIgnoreCase("UseSelfUnlockPwd")==0)
					{
						si.UseSelfDefinedUnlockPwd = (Integer.parseInt(strData)!=0);						
					}	
					else if (strTypeName.compareToIgnoreCase("SelfUnlockPwd")==0)
					{
						// This is the one setting passed through DesUtils.decStrEx before use; the
						// others are taken as stored.
						si.SelfDefinedUnlockPwd = DesUtils.decStrEx(strData);						
					}	
					else if (strTypeName.compareToIgnoreCase("LastUserName")==0)
					{
						si.LastUserName = strData;
					}
				}
			}
			c.close();									  
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
		// Returns false on every path; the results reach the caller only through the fields filled
		// into si.
		return false;		
	}
	
	public boolean isAppLocked(String strPkgName)
	{
		boolean bLocked = false;
		try 
		{
			// Counts rows for the package across all users; count(*) always returns exactly one
			// row, so moveToFirst then getInt(0) is valid.
			Cursor c = m_db.rawQuery("select count(*) from ForPackage where pkgName='" + sqlEscape(strPkgName) + "'", null);			
			c.moveToFirst();
			if (c.getInt(0)>0)
				bLocked = true;
			else
				bLocked = false;
			
			c.close();			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
		
		return bLocked;
	}
	
	void lockApp(String strUser, String pkgName, String strPassword,int lock_hide)
	{
		try
		{
			// Zero means unlock: every row for the package is deleted, whatever user added it.
			if (lock_hide == 0)
			{
				m_db.delete("ForPackage", "pkgName='" + sqlEscape(pkgName) + "'", null);
			}
			else
			{
				// The four values map positionally to userName, pkgName, password and locktype.
				// That order relies on the locktype column added by CreateTables, and INSERT OR
				// REPLACE overwrites any earlier entry for the same user and package.
				String strSql = String.format(
						"INSERT OR REPLACE INTO ForPackage VALUES('%s', '%s', '%s', %d);", 
						sqlEscape(strUser), 
						sqlEscape(pkgName),
						sqlEscape(strPassword),
						lock_hide);
				m_db.execSQL(strSql);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	boolean isUserTblEmpty()
	{
		boolean bEmpty = false;
		try 
		{
			Cursor c = m_db.rawQuery("select * from ForUser", null);
			// Any query failure leaves the result false, meaning not empty.
			bEmpty = c.getCount()<=0 ? true:false;
			c.close();			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return bEmpty;
	}
	
	public ArrayList<String>  getUserPasswords()
	{
		ArrayList<String> lstUserPwd = new ArrayList<String>();
		try 
		{
			Cursor c = m_db.rawQuery("select * from ForUser", null);
			// Builds a flat list that alternates name and password, for example [u1, p1, u2, p2].
			// Both entries are added only after decryption succeeds, so a row that fails is
			// dropped whole and the pairs stay aligned.
			while (c.moveToNext())
			{
				String strUser 		= c.getString(c.getColumnIndex("userName"));
				String strPassword 	= c.getString(c.getColumnIndex("password"));
				try
				{
					strPassword = SettingInfo.getDecryptedPwd(strPassword);
					lstUserPwd.add(strUser);
					lstUserPwd.add(strPassword);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			c.close();			
		}
		catch (Exception e) 
		{
		}
		
		return lstUserPwd;		
	}
	
	public String  getUserPassword()
	{
		String strPassword = "";
		try 
		{
			Cursor c = m_db.rawQuery("select * from ForUser", null);
			// Only the first row of ForUser is used. If decryption throws, the stored password
			// text is returned as it is.
			if (c.getCount()>0)
			{
				c.moveToFirst();
				c.getString(c.getColumnIndex("userName"));
				strPassword 	= c.getString(c.getColumnIndex("password"));
				try
				{
					strPassword = SettingInfo.getDecryptedPwd(strPassword);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			c.close();			
		}
		catch (Exception e) 
		{
		}
		
		return strPassword;
	}
	
	String  getUserPassword(String strUser)
	{
		String strPassword = "";
		try 
		{
			Cursor c = m_db.rawQuery("select * from ForUser where userName='" + sqlEscape(strUser) +"'", null);
			if (c.getCount()>0)
			{
				c.moveToFirst();
				// Returns the stored text without passing it through SettingInfo.getDecryptedPwd,
				// unlike the no-argument overload. An unknown user yields an empty string.
				strPassword 	= c.getString(c.getColumnIndex("password"));
			}
			c.close();			
		}
		catch (Exception e) 
		{
		}
		
		return strPassword;
	}
	
	boolean saveUserAndPassword(String strUser, String strPassword)
	{
		boolean bSaved = false;
		try 
		{
			// Uses a plain INSERT, so saving a name that already exists breaks the userName
			// primary key, throws, and returns false instead of overwriting.
			String strSql = "INSERT INTO ForUser (userName, password) VALUES('" + sqlEscape(strUser) + "','" + sqlEscape(strPassword) + "');";
			m_db.execSQL(strSql);
			bSaved = true;
		}
		catch (Exception e) 
		{
		}
		
		return bSaved;
	}	

	Cursor jimaoCursor()
	{
		String strSql = "select disctinct(phoneName, phoneNumber) from ForJimao";
		
		return m_db.rawQuery(strSql, null);
	}	
	Cursor jimaoCursorEx(String strPhoneName, String strPhoneNumber)
	{
		// smsTime uses the yyyy-MM-dd HH:mm:ss format written by saveJimao, so sorting the text
		// descending puts the newest message first. The caller must close the cursor.
		String strSql = "select * from ForJimao where phoneName='" + sqlEscape(strPhoneName) + "' and phoneNumber='" 
				+ sqlEscape(strPhoneNumber) + "' order by smsTime DESC";
		
		return m_db.rawQuery(strSql, null);
	}
	
	
	/**
	 * Runs whatever SQL the caller supplies as is; nothing is escaped here, and closing the cursor
	 * is the caller's job.
	 */
	Cursor phoneNumCursor(String strSql)
	{
		return m_db.rawQuery(strSql, null);
	}
	
	Cursor smsCursor(String strSql)
	{
		return m_db.rawQuery(strSql, null);
	}
	
	Cursor fileCursor()
	{
		// Each fileCursor overload returns an open cursor over ForFile rows that the caller must
		// close.
		return m_db.query("ForFile", null, null, null, null, null, null);
	}
	Cursor fileCursor(String strUser)
	{
		return m_db.query("ForFile", null, "userName='"+sqlEscape(strUser)+"'", null, null, null, null); 
	}
	Cursor fileCursor(int type)
	{
		return m_db.query("ForFile", null, "type="+type, null, null, null, null);
	}
	Cursor fileCursor(int type, String strUser)
	{
		return m_db.query("ForFile", null, "type="+type+" and userName='"+sqlEscape(strUser)+"'", null, null, null, null);
	}
	Cursor fileCursor(int type, String strImageType, String strUser)
	{
		// An empty image type selects rows whose imageType is NULL or empty; this covers rows
		// written by saveFile overloads that leave the column unset. A null strImageType throws on
		// length().
		if(strImageType.length() == 0)
			return m_db.query("ForFile", null, "type=" + type + " and (imageType is null or imageType='') and userName='" + sqlEscape(strUser) + "'", null, null, null, null);
		else {
			return m_db.query("ForFile", null, "type=" + type + " and imageType ='" + sqlEscape(strImageType) + "' and userName='" + sqlEscape(strUser) + "'", null, null, null, null);
		}
	}
	
	Cursor dialLoginNumCursor()
	{
		// Not filtered by user, so it returns DialLoginNum rows for every user, AllUser included.
		return m_db.query("ForSetting", null, "typeName='DialLoginNum'",null, null, null, null);
	}
	
	int countContact()
	{
		return countContact("select * from ForContact");
	}		
	
	int countContactByUser(String strUser)
	{
		return countContact("select * from ForContact where userName='" + sqlEscape(strUser) + "'");
	}		
	
	/**
	 * Counts by building the full result cursor and reading getCount, so any SELECT works.
	 * Exceptions are not caught and reach the caller.
	 */
	int countContact(String strSql)
	{
		Cursor c = m_db.rawQuery(strSql, null);
		int nCount = c.getCount();
		c.close();
		
		return nCount;
	}		
	
	int countSms()
	{
		int nCount = 0;
		// Unlike countContact, this asks SQLite for count(*) and reads the single value from
		// column 0.
		Cursor c = m_db.rawQuery("select count(*) from ForSMS", null);
		if (c.moveToNext())
			nCount = c.getInt(0);
		c.close();
		
		return nCount;
	}
	
	int countSmsByUser(String strUser)
	{
		int nCount = 0;
		Cursor c = m_db.rawQuery("select count(*) from ForSMS where userName='" + sqlEscape(strUser) + "'", null);
		if (c.moveToNext())
			nCount = c.getInt(0);
		c.close();
		
		return nCount;
	}	
	
	/**
	 * The supplied SQL must put the count in its first column, for example select count(*) ...; a
	 * plain select * would return the value of the first column of the first row.
	 */
	int countSms(String strSql)
	{
		int nCount = 0;
		Cursor c = m_db.rawQuery(strSql, null);
		if (c.moveToNext())
			nCount = c.getInt(0);
		c.close();
		
		return nCount;
	}		
	
	int countFile()
	{
		Cursor c = m_db.query("ForFile", null, null, null, null, null, null);
		int nCount = c.getCount();
		c.close();

		return nCount;
	}
	int countFile(String strUser)
	{
		Cursor c = m_db.query("ForFile", null, "userName='"+sqlEscape(strUser)+"'", null, null, null, null);
		int nCount = c.getCount();
		c.close();

		return nCount;
	}
	int countFile(int type, String strUser)
	{
		Cursor c = m_db.query("ForFile", null, "type="+type+" and userName='"+sqlEscape(strUser)+"'", null, null, null, null);
		int nCount = c.getCount();
		c.close();

		return nCount;
	}

	boolean isUserDialLogin(String user)
	{
		boolean bDialLogin = false;
		try 
		{
			// Only the user's own row is consulted, not AllUser. A stored data value of "1" means
			// enabled, any other number means disabled, and text that is not a number throws and
			// leaves the result false.
			Cursor c = m_db.query("ForSetting", null, "typeName='DialLogin' and userName='"+sqlEscape(user)+"'", null, null, null, null);

			if (c.moveToNext())
			{
				String strData = c.getString(c.getColumnIndex("data"));
				if(Integer.parseInt(strData) == 1)
					bDialLogin = true;
				else
					bDialLogin = false;
			}
			c.close();			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return bDialLogin;
	}

	boolean delContact(String strUser, Contact c)
	{
		boolean bResult = false;
		try
		{
			// Keyed on (userName, contact id), which matches the ForContact primary key, so
			// exactly one row at most is removed.
			String strSql = "DELETE FROM ForContact where userName='" + sqlEscape(strUser) + "' AND id='" + sqlEscape(c.getId()) + "'";
			m_db.execSQL(strSql);
			bResult = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	boolean delSms(String strUser, int id)
	{
		boolean bResult = false;
		try
		{
			// The quoted number is converted by the INTEGER column's affinity before comparison.
			// id alone is not the full key, so matching messages in every thread of the user are
			// removed.
			String strSql = "id='" + id + "' AND userName='" + sqlEscape(strUser) + "'";
			m_db.delete("ForSMS", strSql, null);
			bResult = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	boolean delSms(String strUser, SmsThread st)
	{
		boolean bResult = false;
		try
		{
			// Removes every stored message of the thread for this user.
			String strSql = "thread_id='" + st.getId() + "' AND userName='" + sqlEscape(strUser) + "'";
			m_db.delete("ForSMS", strSql, null);
			bResult = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	boolean updateFile(String strOldPath, String strNewPath)
	{
		boolean bResult = false;
		try
		{
			// filePath is the ForFile primary key, so if a row already has strNewPath the update
			// breaks the key constraint, throws, and returns false.
			String strSql = "update ForFile set filePath='" + sqlEscape(strNewPath) + "' where filePath='" + sqlEscape(strOldPath) +"'";
			m_db.execSQL(strSql);
			bResult = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	
	
	boolean delFile(String strPath)
	{
		boolean bResult = false;
		try
		{
			String strSql = "filePath='" + sqlEscape(strPath) + "'";
			m_db.delete("ForFile", strSql, null);
			bResult = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	SmsThreadList newSmsThreadList(String strUser)
	{
		SmsThreadList smsThreadList = new SmsThreadList();
		int tmp_id = -1;
		int msgCount = 0;
		SmsThread st = null;
		// Ordering by thread_id and then id keeps each thread's messages together and in id order,
		// which the group-change check below depends on.
		Cursor cur = smsCursor("SELECT * FROM ForSMS WHERE userName='" + sqlEscape(strUser) + "' ORDER BY thread_id,id");
		while(cur.moveToNext())
		{
			int thread_id = cur.getInt(cur.getColumnIndex("thread_id"));			
			// A new thread_id closes the previous thread. For example, rows with thread ids 4, 4,
			// 9 produce thread 4 holding two messages and thread 9 holding one.
			if (thread_id != tmp_id)//added a new SmsThread
			{
				if (st != null)
					smsThreadList.addSmsThread(st);
				st = new SmsThread();
				tmp_id = thread_id;
				String recipientAddr = cur.getString(cur.getColumnIndex("recipient_id"));
				st.setId(thread_id);
				st.setRecipientAddr(recipientAddr);
				msgCount = 0;
			}		

			//new sms
			String strXml = DesUtils.decStr(cur.getString(cur.getColumnIndex("data")));
			Sms sms = new Sms();
			sms.parseXml(strXml);
			msgCount++;
			// These values are overwritten for each message, so the thread ends up with the total
			// count and with the snippet and date of its highest-id message.
			st.setMessageCount(msgCount);
			st.setSnippet(sms.getBody());
			st.setDate(sms.getDate());
			st.getSmsList().add(sms);
		}
		// The loop adds a thread only when the next thread begins, so the last one is added here;
		// with no rows st is null and nothing is added.
		if (cur.getCount() > 0)
			smsThreadList.addSmsThread(st);
		cur.close();
		
		return smsThreadList;
	}
	
	ContactList newContactList(String strUser, String password)
	{
		ContactList contactList = new ContactList();
		Cursor cur = phoneNumCursor("SELECT * FROM ForContact WHERE userName='" + sqlEscape(strUser) + "'");
		while(cur.moveToNext())
		{
			Contact c = new Contact();
			String id = cur.getString(cur.getColumnIndex("id"));
			String strDispName = cur.getString(cur.getColumnIndex("displayName"));
			String strXml = null;
			// An empty password selects the one-argument DesUtils.decStr; otherwise the data is
			// decrypted with the user name and password. The display name below always uses the
			// one-argument form.
			if (password.length() == 0)
				strXml = DesUtils.decStr(cur.getString(cur.getColumnIndex("data")));
			else
				strXml = DesUtils.decStr(cur.getString(cur.getColumnIndex("data")), strUser, password);
			c.setId(id);
			c.setDisplayName(DesUtils.decStr(strDispName));
			c.parseXml(strXml, true);
			// Marked as retrieved so that retrieveContact later skips a second database read for
			// this contact.
			c.setDetailRetrieved(true);
			contactList.addContact(c);
		}
		cur.close();
		return contactList;
	}
	
	boolean retrieveContact(String strUser, Contact c)
	{
		boolean bResult = false;
		// An already-filled contact returns true without querying. Otherwise false means no row
		// exists for this user and id.
		if (!c.isDetailRetrieved())
		{
			Cursor cur = phoneNumCursor("select * from ForContact where userName='" + sqlEscape(strUser) + "' AND id='" + sqlEscape(c.getId()) + "'");
			if (cur.getCount() > 0)
			{
				cur.moveToFirst();
				String strXml = DesUtils.decStr(cur.getString(cur.getColumnIndex("data")));
				c.parseXml(strXml, true);
				c.setDetailRetrieved(true);
				bResult = true;
			}
			cur.close();
		}
		else
		{
			bResult = true;
		}
		return bResult;
	}
	
	boolean saveContact(String strUser, Contact c)
	{
		boolean bResult = false;
		// Encoding happens before the try, so an exception from DesUtils.encStr or toXml reaches
		// the caller instead of producing false.
		String strDispName = DesUtils.encStr(c.getDisplayName());
		String strXml = DesUtils.encStr(c.toXml());
		try 
		{
			// Values go positionally into userName, id, displayName and data; INSERT OR REPLACE
			// overwrites the row for the same user and contact id.
			String strSql = String.format(
					"INSERT OR REPLACE INTO ForContact VALUES('%s', '%s', '%s', '%s');", 
					sqlEscape(strUser), 
					sqlEscape(c.getId()),
					sqlEscape(strDispName),
					sqlEscape(strXml));
			m_db.execSQL(strSql);
			bResult = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	public void Close()
	{
		// The shared instance in ENC_DB is not cleared, so GetDB keeps returning this closed
		// object afterwards.
		if (m_db != null)
			m_db.close();
	}
	
	boolean retrieveSms(String strUser, SmsThread st) throws XmlPullParserException
	{
		boolean bResult = false;
		// A thread that already has its detail returns true at once without a query.
		if (!st.isDetailRetrieved())
		{
			Cursor cur = phoneNumCursor("select * from ForSMS where userName='" + sqlEscape(strUser) + "' AND id='" + st.getId() + "'");
			if (cur.getCount() > 0)
			{
				String strXml = DesUtils.decStr(cur.getString(cur.getColumnIndex("smsList")));
				st.parseXml(strXml, true);
				st.setDetailRetrieved(true);
				bResult = true;
			}
			cur.close();	
		}
		else
		{
			
			bResult = true;
		}
		
		return bResult;
	}
	
	public boolean saveSms(String strUser, SmsThread st, Sms sms)
	{
		boolean bResult = false;
		try
		{	
			String strXml = DesUtils.encStr(sms.toXml());
			// One row per message, keyed by user, message id and thread id; saving the same
			// message again replaces its row. The recipient address is copied into every message
			// row of the thread.
			String strSql = String.format(
					"INSERT OR REPLACE INTO ForSMS values('%s', %d, %d, '%s', '%s')", 
					sqlEscape(strUser),
					sms.getId(),
					st.getId(),
					sqlEscape(st.getRecipientAddr()),
					sqlEscape(strXml));
			m_db.execSQL(strSql);
			bResult = true;				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	public boolean saveSms(String strUser, SmsThread st)
	{
		boolean bResult = false;
		try
		{		
			// One transaction for the whole thread, so if any message fails to encode or insert,
			// none of them are kept.
			m_db.beginTransaction();
			for(int i=0; i<st.getSmsList().size(); i++)
			{
				Sms sms = st.getSmsList().get(i);
				String strXml = DesUtils.encStr(sms.toXml());
				String strSql = String.format(
						"INSERT OR REPLACE INTO ForSMS values('%s', %d, %d, '%s', '%s')", 
						sqlEscape(strUser),
						sms.getId(),
						st.getId(),
						sqlEscape(st.getRecipientAddr()),
						sqlEscape(strXml));
				m_db.execSQL(strSql);
			}
			m_db.setTransactionSuccessful();
			bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_db.endTransaction();
		}
		return bResult;
	}
	
	public FileData getFileDataViaHidePath(String strHidePath)
	{
		FileData fileData = null;
		try
		{
			String strSql = "select * from ForFile where hidePath='" + sqlEscape(strHidePath) + "'";
			Cursor c = m_db.rawQuery(strSql, null);
			// Only the first matching row is used; no row, a null from FileData.getFileData, or
			// any exception all return null.
			if(c.moveToNext())
			{
				fileData = FileData.getFileData(strHidePath);
				if(fileData != null)
				{
					fileData.setHidePath(strHidePath);
					fileData.setFilePath(c.getString(c.getColumnIndex("filePath")));
					// Records found by their hide path are marked hidden regardless of the hide
					// column stored in the row.
					fileData.setHide(true);
					fileData.setHideTag(c.getInt(c.getColumnIndex("hideTag")));
					fileData.setFileType(c.getInt(c.getColumnIndex("type")));
				}
				return fileData;
			}
		}
		catch(Exception ex)
		{
		}
		return null;
	}
	
	public boolean saveFile(String userName, String fileName, String filePath, int type, boolean b, String hidePath, String imageType, boolean hide, int hideTag)
	{
		boolean bResult = false;
		try
		{		
			m_db.beginTransaction();

			// INSERT OR REPLACE keyed on filePath deletes the old row and writes a fresh one.
			// Columns left out by the narrower overloads therefore fall back to their defaults:
			// hide 0, hideTag -1, and NULL for hidePath or imageType.
			String strSql = String.format(
					"insert or replace into ForFile(userName,filePath,fileName,type,encrypted,hidePath,imageType,hide,hideTag) values('%s','%s','%s',%d,%d,'%s','%s',%d,%d)", 
					sqlEscape(userName),
					sqlEscape(filePath),
					sqlEscape(fileName),
					type, 
					b?1:0,
					sqlEscape(hidePath),
					sqlEscape(imageType),
					hide?1:0,
					hideTag);
			m_db.execSQL(strSql);

			m_db.setTransactionSuccessful();
			bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_db.endTransaction();
		}
		return bResult;
	}	
	
	public boolean saveFile(String userName, String fileName, String filePath, int type, boolean b, String hidePath, boolean hide, int hideTag)
	{
		boolean bResult = false;
		try
		{		
			m_db.beginTransaction();

			// Same as the overload above but without imageType, so replacing an existing row
			// resets imageType to NULL.
			String strSql = String.format(
					"insert or replace into ForFile(userName,filePath,fileName,type,encrypted,hidePath,hide,hideTag) values('%s','%s','%s',%d,%d,'%s',%d,%d)", 
					sqlEscape(userName),
					sqlEscape(filePath),
					sqlEscape(fileName),
					type, 
					b?1:0,
					sqlEscape(hidePath),
					hide?1:0,
					hideTag);
			m_db.execSQL(strSql);

			m_db.setTransactionSuccessful();
			bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_db.endTransaction();
		}
		return bResult;
	}
	
	public boolean saveFileEx(String userName, String fileName, String filePath, int type, String imageType, boolean b)
	{
		boolean bResult = false;
		try
		{		
			m_db.beginTransaction();

			// Leaves hidePath, hide and hideTag out, so a replaced row loses any hidden state it
			// had.
			String strSql = String.format(
					"insert or replace into ForFile(userName,filePath,fileName,type,imageType,encrypted) values('%s','%s','%s',%d,'%s',%d)", 
					sqlEscape(userName),
					sqlEscape(filePath),
					sqlEscape(fileName),
					type,
					sqlEscape(imageType),
					b?1:0);
			m_db.execSQL(strSql);

			m_db.setTransactionSuccessful();
			bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_db.endTransaction();
		}
		return bResult;
	}	
	
	public boolean saveFile(String userName, String fileName, String filePath, int type, boolean b)
	{
		boolean bResult = false;
		try
		{		
			m_db.beginTransaction();

			// The narrowest form: replacing an existing row clears its hide path, hide flag, hide
			// tag and image type.
			String strSql = String.format(
					"insert or replace into ForFile(userName,filePath,fileName,type,encrypted) values('%s','%s','%s',%d,%d)", 
					sqlEscape(userName),
					sqlEscape(filePath),
					sqlEscape(fileName),
					type, 
					b?1:0);
			m_db.execSQL(strSql);

			m_db.setTransactionSuccessful();
			bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			m_db.endTransaction();
		}
		return bResult;
	}
	
	public void saveJimao(String userName, String strPhoneName, String strDestNumber, String strOneSms, int i)
	{
		// This text format sorts in time order, which is what the ORDER BY smsTime queries rely
		// on.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		// No try block, so errors reach the caller. read is omitted and defaults to 0 (unread).
		// getJimaoInfo decodes the sms text with DesUtils.decStr and then decryptStringXor, so
		// strOneSms must already be stored in that encoded form.
		String strSql = String.format(
				"insert into ForJimao(userName, phoneName, phoneNumber, sms, direction, smsTime) values('%s','%s','%s','%s',%d,'%s')",
				sqlEscape(userName), sqlEscape(strPhoneName), sqlEscape(strDestNumber), sqlEscape(strOneSms), i, date);
		m_db.execSQL(strSql);
	}

	public ArrayList<String> getJimaoPhoneNames(String userName)
	{
		ArrayList<String> arNames = new ArrayList<String>();
		// Returns each pal name once for the user.
		String strSql = "select distinct(phoneName) from ForJimao where userName='" + sqlEscape(userName) + "' order by smsTime DESC";
		Cursor c = m_db.rawQuery(strSql, null);
		while(c.moveToNext())
		{
			String strName = c.getString(c.getColumnIndex("phoneName"));
			arNames.add(strName);
		}
		c.close();
		
		return arNames;
	}
	
	public void getJimaoInfo(String userName, JimaoInfo ji)
	{
		try
		{
			String strSql = String.format("select * from ForJimao where phoneName='%s' and userName='%s' order by smsTime DESC", sqlEscape(ji.getPalName()), sqlEscape(userName));
			Cursor c = m_db.rawQuery(strSql, null);
			// The newest row supplies the time, number, text and read state shown for the pal.
			if(c.moveToNext())
			{
				String strMsgTime = c.getString(c.getColumnIndex("smsTime"));
				ji.setMsgTime(strMsgTime);
				
				String strPhoneNumber = c.getString(c.getColumnIndex("phoneNumber"));
				ji.setPalNum(strPhoneNumber);
				
				String strMsgText = c.getString(c.getColumnIndex("sms"));
				strMsgText = DesUtils.decStr(strMsgText); 
				
				// incoming messages are keyed with the sender's number, outgoing ones with our own
				int direction = c.getInt(c.getColumnIndex("direction"));
				if(direction == 0)
				{
					// With an empty key the text stays unset in ji, while the time and number are
					// still filled in.
					if(strPhoneNumber.length() > 0)
					{
						strMsgText = DesUtils.decryptStringXor(strMsgText, strPhoneNumber);
						ji.setMsgText(strMsgText);
					}
				}
				else
				{
					String strMyNumber = getNativePhoneNumber();
					if(strMyNumber.length() > 0)
					{
						strMsgText = DesUtils.decryptStringXor(strMsgText, strMyNumber);
						ji.setMsgText(strMsgText);
					}
				}
				
				int read = c.getInt(c.getColumnIndex("read"));
				// Only the newest message's read flag decides whether the pal is shown as unread.
				ji.setUnread(read == 0);
			}
			// The count covers every row for this pal and user, and is set to 0 when there are
			// none.
			ji.setMsgCount(c.getCount());
			c.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public boolean delJimao(String name, String number, String time)
	{
		boolean bResult = false;
		try
		{
			String strSql;
			// If either the number or the time is missing, every message with that pal name is
			// deleted, for all users. Otherwise only the one matching message is deleted.
			if (number==null || time==null)
			{
				strSql = String.format(
						"delete from ForJimao where phoneName='%s'", 
						sqlEscape(name));		
			}
			else
			{
				strSql = String.format(
					"delete from ForJimao where phoneName='%s' and phoneNumber='%s' and smsTime='%s'", 
					sqlEscape(name), sqlEscape(number), sqlEscape(time));
			}			
			m_db.execSQL(strSql);
			bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	public boolean updateJimaoRead(String strUserName, String strPhoneName)
	{
		boolean bResult = false;
		try
		{
			// Marks all of the pal's messages for this user as read in one statement; errors are
			// swallowed and leave the result false.
			String strSql = "update ForJimao set read=1 where userName='" + sqlEscape(strUserName) + "' and phoneName='" + sqlEscape(strPhoneName) + "'";
			m_db.execSQL(strSql);
			bResult = true;
		}
		catch(Exception e)
		{
			
		}
		
		return bResult;
	}
	
	public String getNativePhoneNumber() 
	{
		String strNumber = "";
		
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String NativePhoneNumber = telephonyManager.getLine1Number();
			
			if(NativePhoneNumber != null)
			{
				// A leading +86 is removed, and only an 11-character result is accepted; anything
				// else falls through to the stored setting below.
				if(NativePhoneNumber.indexOf("+86") == 0)
					NativePhoneNumber = NativePhoneNumber.substring(3);
				if(NativePhoneNumber.length() == 11)
					strNumber = NativePhoneNumber;
			}

			if(strNumber.length() == 0)
			{
				// The global IMSI setting holds "<number>|<subscriber id>". Its number is used
				// only while the current SIM's subscriber id equals the stored one. A value
				// without '|' makes substring throw, and the method returns "".
				String strIMSI = getOneUserSetting("AllUser", "IMSI", "");
				if(strIMSI.length() > 0)
				{
					int n = strIMSI.indexOf('|');
					String strSerial = strIMSI.substring(n + 1, strIMSI.length());
					String strNo = strIMSI.substring(0, n);
					if(strSerial.compareTo(telephonyManager.getSubscriberId()) == 0)
					{
						strNumber = strNo;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return strNumber;
	}
	
	public ArrayList<ImageTypeInfo> getDeImageTypes(int type, String strUserName)
	{
		ArrayList<ImageTypeInfo> arImageTypes = new ArrayList<ImageTypeInfo>();
		
		try
		{
			// Groups the user's files of one type by image type and counts each group. The NULL
			// group is labelled with the strOldImageDir string resource, while an empty-string
			// imageType forms a separate group of its own.
			Cursor c = m_db.rawQuery("select DISTINCT(imageType), count(*) as imageCount from ForFile where userName='" + sqlEscape(strUserName) + "' and type=" + type + " group by imageType", null);
			while(c.moveToNext())
			{
				String strType = c.getString(c.getColumnIndex("imageType"));
				if(strType == null)
					strType = context.getString(R.string.strOldImageDir);
				
				int nImageCount = c.getInt(c.getColumnIndex("imageCount"));
				
				try
				{
					ImageTypeInfo ti = new ImageTypeInfo();
					ti.setType(strType);
					ti.setImageCount(nImageCount);
					arImageTypes.add(ti);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			c.close();
		}
		catch(Exception e)
		{
		}
		
		return arImageTypes;
	}
	
	/**
	 * Lazily filled cache of the current user's private contacts, loaded once and then kept for
	 * the life of this instance; contacts saved after loading are not seen by queryNameByNum.
	 */
	private ArrayList<Contact> m_contactList = null;
	public String queryNameByNum(Context context,String num){
		// All whitespace is stripped, and a second form is built with +86 added or removed. For
		// example, "+86 138..." gives "+86138..." and "138...".
		String strNum1 =  num.replaceAll("\\s+", "");
		String strNum2;
		if(strNum1.indexOf("+86") == 0){
			strNum2 = strNum1.substring(3);
		}else{
			strNum2 = "+86"+strNum1;
		}
		
		
		// The lookup in Contact.getContactName uses the stripped form; the private contact list is
		// searched only when that returns an empty name.
		String phoneName = Contact.getContactName(context, strNum1);
		if(phoneName.length() == 0){
			if(m_contactList == null)
				m_contactList = PrivateDB.GetDB(context).newContactList(SettingInfo.getInstance().UserName, "").getContacts();
			ArrayList<Contact> list = m_contactList;
			for(int i=0;i<list.size();i++){
				for(int j=0;j<list.get(i).getPhones().size();j++){
					String s = list.get(i).getPhones().get(j).getNumber();
					if(s.equals(strNum1)||s.equals(strNum2)){
						phoneName = list.get(i).getDisplayName();
						break;
					}else{
						if(phoneName.length() > 0)
							break;
						else{
							continue;
						}
					}		
					
				}	
			}		
		}
		return phoneName;
	}
	
}

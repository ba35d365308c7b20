package dorrevel.com;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The settings of the logged-in user, shared by the whole app, and the helpers for passwords, the
 * trial and the registration.
 */
public class SettingInfo extends SettingItem {
	/**
	 * Created on the first call to getInstance and shared from then on.
	 */
	private static SettingInfo INSTANCE = null;
	
	// the trial reminds on the first use of each of its last days
	static final int REMIND_DAYS = 7;
	/**
	 * 86,400,000 ms.
	 */
	static final long DAY_MS = 24L * 60 * 60 * 1000;
	
	public String UserName = "";
	public String Password = "";
	public EncContactRule ContactRule = new EncContactRule();
	public boolean EncContactRuleGot = false;
	
	public static SettingInfo getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new SettingInfo();
		return INSTANCE;
	}
	
	// The same for every user; the result ends with the newline of Base64.DEFAULT.
	public static String getEncryptedPwd(String strPwd) throws Exception
	{
		return DesUtils.encStrEx(strPwd);
	}
	
	public static String getDecryptedPwd(String strEncPwd) throws Exception
	{
		return DesUtils.decStrEx(strEncPwd);
	}
	
	public static String getAndroidId(Context ctx)
	{
		String strId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID may be null, so callers always get a string.
		return strId == null ? "" : strId;
	}
	
	// kept beside the database
	static String getRegInfoPath()
	{
		return Environment.getExternalStorageDirectory() + "/.zj/ace_reg.xml";
	}
	
	/**
	 * Reads the licence and the use times. False when there is no file, it can't be read, or it
	 * holds neither a licence nor a first use time; the caller then reads the database.
	 */
	public static boolean loadRegInfoFromXml(SettingItem si)
	{
		File f = new File(getRegInfoPath());
		if (!f.exists())
			return false;
		
		// Values go into a scratch item first, so si stays unchanged when the file can't be read
		// or holds nothing useful.
		SettingItem item = new SettingItem();
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Only attributes of RegInfo are read. An absent attribute keeps its default, and
				// its Exist flag stays false.
				if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("RegInfo")) {
					String s = xpp.getAttributeValue(null, "licenseNO");
					if (s != null) {
						item.LicenseNO = s;
						item.LicenseNOExist = true;
					}
					s = xpp.getAttributeValue(null, "firstUseTime");
					if (s != null) {
						item.FirstUseTime = s;
						item.FirstUseTimeExist = true;
					}
					s = xpp.getAttributeValue(null, "lastUseTime");
					if (s != null) {
						item.LastUseTime = s;
						item.LastUseTimeExist = true;
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {}
		}
		
		// A file holding only a last use time is not used, so the caller falls back to the
		// database.
		if (!item.LicenseNOExist && !item.FirstUseTimeExist)
			return false;
		
		si.LicenseNO = item.LicenseNO;
		si.LicenseNOExist = item.LicenseNOExist;
		si.FirstUseTime = item.FirstUseTime;
		si.FirstUseTimeExist = item.FirstUseTimeExist;
		si.LastUseTime = item.LastUseTime;
		si.LastUseTimeExist = item.LastUseTimeExist;
		return true;
	}
	
	public static boolean saveRegInfo2Xml(SettingItem si)
	{
		File f = new File(getRegInfoPath());
		// mkdirs returns false when the folder already exists. The open below reports any real
		// failure.
		f.getParentFile().mkdirs();
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(f);
			XmlSerializer xs = Xml.newSerializer();
			xs.setOutput(os, "UTF-8");
			xs.startDocument("UTF-8", true);
			xs.startTag("", "RegInfo");
			// Only fields marked as existing are written, so loading the file gives back the same
			// Exist flags.
			if (si.LicenseNOExist)
				xs.attribute("", "licenseNO", si.LicenseNO);
			if (si.FirstUseTimeExist)
				xs.attribute("", "firstUseTime", si.FirstUseTime);
			if (si.LastUseTimeExist)
				xs.attribute("", "lastUseTime", si.LastUseTime);
			xs.endTag("", "RegInfo");
			xs.endDocument();
			xs.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * True when the trial of nDays days is over. A licence means never expired. The trial counts
	 * whole days from FirstUseTime to now, or to LastUseTime if that is later, so a clock set back
	 * gives no days back. LastUseTime before FirstUseTime marks a trial already found expired, and
	 * times that can't be read, or a last use without a first use, count as expired too.
	 * Sets AvailDays (days left, 0 when expired) and ReachRemindDay (true on the first use of a day
	 * among the last REMIND_DAYS days of a trial that is not over).
	 */
	public static boolean isExipred(int nDays, SettingItem si)
	{
		// Defaults are set first, so every return leaves AvailDays and ReachRemindDay set.
		si.AvailDays = nDays;
		si.ReachRemindDay = false;
		if (si.LicenseNOExist)
			return false;
		if (!si.FirstUseTimeExist && !si.LastUseTimeExist)
			return false;	// first use
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long nNow = System.currentTimeMillis();
		// The first 10 characters of the format are the day, "yyyy-MM-dd", which is compared with
		// the day of the last use.
		String strToday = sdf.format(new Date(nNow)).substring(0, 10);
		String strLastDay = "";
		long nFirst;
		try {
			nFirst = sdf.parse(DesUtils.decStrEx(si.FirstUseTime)).getTime();
			if (si.LastUseTimeExist) {
				String strLast = DesUtils.decStrEx(si.LastUseTime);
				long nLast = sdf.parse(strLast).getTime();
				if (nLast < nFirst) {
					si.AvailDays = 0;
					return true;
				}
				// With the clock set back, the later last use time counts as now.
				nNow = Math.max(nNow, nLast);
				strLastDay = strLast.substring(0, 10);
			}
		} catch (Exception e) {
			si.AvailDays = 0;
			return true;
		}
		
		// Whole days only, and a now before the first use counts as 0. 71 hours after the first
		// use is 2 days, so with nDays 30 AvailDays is 28.
		long nUsedDays = Math.max(0, nNow - nFirst) / DAY_MS;
		si.AvailDays = (int) Math.max(0, nDays - nUsedDays);
		if (si.AvailDays == 0)
			return true;
		
		// strLastDay is "" when there is no last use, so that case reminds too. With 5 days left
		// and a last use earlier today, no reminder is given.
		si.ReachRemindDay = si.AvailDays <= REMIND_DAYS && !strLastDay.equals(strToday);
		return false;
	}
	
	/**
	 * Stores what a successful online registration gives: the licence, in the database and in the
	 * XML file, which makes isExipred false from then on. Nothing is stored unless bRegistered is
	 * set and bTrying is not.
	 */
	public static void afterOnlineRegEx(String strLicenseNO, boolean bTrying, boolean bRegistered)
	{
		if (bTrying || !bRegistered)
			return;
		
		// The database is opened by the activities before any registration can run, so the
		// existing instance is taken here.
		PrivateDB db = PrivateDB.GetDB(null);
		SettingItem si = new SettingItem();
		// The XML file is read first and the database only when it gives nothing, so the use times
		// carried in si are written back below unchanged.
		if (!loadRegInfoFromXml(si))
			db.getUserSetting("AllUser", si);
		
		// A null licence is stored as "", and it still counts as licensed.
		si.LicenseNO = strLicenseNO == null ? "" : strLicenseNO;
		si.LicenseNOExist = true;
		db.saveOneUserSetting("AllUser", "licenseNO", si.LicenseNO);
		saveRegInfo2Xml(si);
		
		// The shared instance is updated so code already running sees the licence without
		// reloading it.
		getInstance().LicenseNO = si.LicenseNO;
		getInstance().LicenseNOExist = true;
	}
}

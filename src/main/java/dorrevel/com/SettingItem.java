package dorrevel.com;

/**
 * Settings read by PrivateDB.getUserSetting, for one user or for "AllUser". AvailDays and
 * ReachRemindDay are not stored: SettingInfo.isExipred works them out from the use times.
 */
public class SettingItem {
	public boolean ShowOnlyEncrypted = false;
	public boolean ShowOnlyUnencrypted = false;
	public boolean ShowAudioLess800K = false;
	public boolean DelContactAfterEncrypted = false;
	public boolean DelSmsAfterEncrypted = false;
	public boolean NeverRemindEncContact = false;
	public boolean NeverRemindEncSms = false;
	// true until the introduction has been shown once
	public boolean ShowIntroductionOnce = true;
	
	public String LicenseNO = "";
	/**
	 * Each Exist flag tells whether the value was found, since "" is also the string's default.
	 */
	public boolean LicenseNOExist = false;
	// DesUtils.encStrEx of "yyyy-MM-dd HH:mm:ss"
	public String FirstUseTime = "";
	public boolean FirstUseTimeExist = false;
	public String LastUseTime = "";
	public boolean LastUseTimeExist = false;
	
	public boolean HideBigFile = true;
	public int MinFileHideSize = 0;	// bytes
	public int HidePromptCount = 0;
	public int UnlockPwdPromptCount = 0;
	public boolean UseSelfDefinedUnlockPwd = false;
	public String SelfDefinedUnlockPwd = "";
	public String LastUserName = "";
	
	/**
	 * Both are overwritten by every isExipred call.
	 */
	public int AvailDays = 0;
	public boolean ReachRemindDay = false;
}

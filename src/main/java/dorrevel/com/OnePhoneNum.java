/*
 * Holds one contact's names, numbers, emails, company names and addresses as strings, and converts
 * them in place between plain and DesUtils-encoded form. encPhoneNum and decPhoneNum are the entry
 * points. Each checks the encrypted flag, then runs encDecAllNo over the number and fax fields and
 * encDecAllName over the name, company and email fields. Both stop at the first field whose
 * conversion comes back empty. The display name is converted by encDecDisplayName, which handles
 * the two halves around the first space separately and then rejoins them. makeText and isEnc use
 * the same conversions to build a readable summary and to test whether a string decodes.
 */
package dorrevel.com;

public class OnePhoneNum {
	/**
	 * Drawable resource shown for the contact. It defaults to the generic contact image and is the
	 * only field that Copy leaves untouched on the target.
	 */
	private int imageId = R.drawable.contact;
	private String contactId = "";// contacts contact ID

	private String rawContactId = "";

	private String givenName="";// 名字

	private String familyName="";// 姓

	private String name="";// 姓名

	private String mobileNO="";// 手机号码

	private String homeNO="";

	private String workNO="";

	private String workMobile = "";

	private String otherNO="";

	private String workFax = "";
	private String homeFax = "";
	private String otherFax = "";

	private String address = "";
	// for organization
	private String companyWork = "";
	private String companyOther = "";
	private String companyCustom = "";
	private String emailHome = "";
	private String emailMobile = "";
	private String emailWork = "";
	private String emailOther = "";
	private String emailCustom = "";

	// for street
	private String streetWork = "";
	private String streetOther = "";
	private String streetCustom = "";

	/**
	 * Marks the string fields as currently encoded. decPhoneNum does nothing when it is false, and
	 * encPhoneNum refuses when it is true. Neither of them changes it; it changes only through
	 * setEncrypted and Copy.
	 */
	private boolean encrypted = false;
	
	/**
	 * Selection state, carried over by Copy and never touched by any conversion.
	 */
	private boolean selected=false;

	/**
	 * Assigns every field except imageId onto target and returns target. As a result, pn.Copy(new
	 * OnePhoneNum()) yields a separate record that can be converted without changing the source.
	 * The strings are shared, which is harmless because they are immutable.
	 */
	public OnePhoneNum Copy(OnePhoneNum target) {
		target.contactId = this.contactId;
		target.rawContactId = this.rawContactId;
		target.givenName = this.givenName;
		target.familyName = this.familyName;
		target.name = this.name;
		target.mobileNO = this.mobileNO;
		target.homeNO = homeNO;
		target.workNO = workNO;
		target.workMobile = workMobile;
		target.otherNO = otherNO;

		target.workFax = workFax;
		target.homeFax = homeFax;
		target.otherFax = otherFax;

		target.emailHome = emailHome;
		target.emailMobile = emailMobile;
		target.emailWork = emailWork;
		target.emailOther = emailOther;
		target.emailCustom = emailCustom;

		// for organization
		target.companyWork = companyWork;
		target.companyOther = companyOther;
		target.companyCustom = companyCustom;

		target.streetWork = streetWork;
		target.streetOther = streetOther;
		target.streetCustom = streetCustom;
		target.address = address;

		target.encrypted = this.encrypted;

		target.selected=this.selected;

		return target;
	}

	public OnePhoneNum() {

	}

	public int getImageId() {
		return this.imageId;
	}

	public void setImageId(int i) {
		this.imageId = i;
	}

	public String getContactId() {
		return this.contactId;
	}

	public void setContactId(String str) {
		this.contactId = str;
	}

	public String getRawContactId() {
		return this.rawContactId;
	}

	public void setRawContactId(String str) {
		this.rawContactId = str;
	}

	public String getGivenName() {
		return this.givenName;
	}

	/**
	 * Null becomes the empty string here and in the other setters that test for null, so the
	 * length() checks in the conversion methods and getOrganizatioName work on these fields.
	 */
	public void setGivenName(String str) {
		this.givenName = str == null ? "" : str;
	}

	public String getFamilyName() {
		return this.familyName;
	}

	public void setFamilyName(String str) {
		this.familyName = str == null ? "" : str;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String str) {
		this.name = str == null ? "" : str;
	}

	public String getMobileNO() {
		return this.mobileNO;
	}

	public void setMobileNO(String str) {
		this.mobileNO = str == null ? "" : str;
	}

	public String getHomeNO() {
		return this.homeNO;
	}

	public void setHomeNO(String no) {
		this.homeNO = no == null ? "" : no;
	}

	public String getWorkNO() {
		return this.workNO;
	}

	public void setWorkNO(String no) {
		this.workNO = no == null ? "" : no;
	}

	public String getWorkMobile() {
		return this.workMobile;
	}

	public void setWorkMobile(String mobile) {
		this.workMobile = mobile == null ? "" : mobile;
	}

	public String getHomeFax() {
		return this.homeFax;
	}

	public void setHomeFax(String fax) {
		this.homeFax = fax;
	}

	public String getWorkFax() {
		return this.workFax;
	}

	public void setWorkFax(String fax) {
		this.workFax = fax;
	}

	public String getOtherFax() {
		return this.otherFax;
	}

	public void setOtherFax(String fax) {
		this.otherFax = fax;
	}

	public String getOtherNO() {
		return this.otherNO;
	}

	public void setOtherNO(String phone) {
		this.otherNO = phone;
	}

	public String getEmailHome() {
		return this.emailHome;
	}

	public void setEmailHome(String email) {
		this.emailHome = email == null ? "" : email;
	}

	public String getEmailMobile() {
		return this.emailMobile;
	}

	public void setEmailMobile(String email) {
		this.emailMobile = email == null ? "" : email;
	}

	public String getEmailWork() {
		return this.emailWork;
	}

	public void setEmailWork(String email) {
		this.emailWork = email == null ? "" : email;
	}

	public String getEmailOther() {
		return this.emailOther;
	}

	public void setEmailOther(String email) {
		this.emailOther = email == null ? "" : email;
	}

	void setEmailCustom(String str) {
		this.emailCustom = str;
	}

	String getEmailCustom() {
		return this.emailCustom;
	}
	
	public boolean isSelected(){return this.selected;}
	public void setSelected(boolean b){this.selected=b;}

	void setAddress(String addr) {
		this.address = addr;
	}

	String getAddress() {
		return this.address;
	}

	void setCompanyWork(String str) {
		this.companyWork = (str == null) ? "" : str;
	}

	String getCompanyWork() {
		return this.companyWork;
	}

	void setCompanyOther(String str) {
		this.companyOther = (str == null) ? "" : str;
	}

	String getCompanyOther() {
		return this.companyOther;
	}

	void setCompanyCustom(String str) {
		this.companyCustom = (str == null) ? "" : str;
	}

	String getCompanyCustom() {
		return this.companyCustom;
	}

	public boolean isEncrypted() {
		return this.encrypted;
	}

	public void setEncrypted(boolean enc) {
		this.encrypted = enc;
	}

	/**
	 * Picks the first non-empty company in the order work, other, custom. With companyWork "" and
	 * companyOther "X" it returns "X", and it returns "" when all three are empty.
	 */
	public String getOrganizatioName() {
		String org = "";
		if (companyWork.length() > 0) {
			org = companyWork;
		} else if (companyOther.length() > 0) {
			org = companyOther;
		} else if (companyCustom.length() > 0) {
			org = companyCustom;
		}
		return org;
	}

	/**
	 * Stops at the first character that Check accepts and returns true. An empty string gives
	 * false, and a null one throws.
	 */
	public static boolean CheckCJK(String str) {

		boolean result = false;

		for (int index = 0; index < str.length(); index++) {

			char ch = str.charAt(index);

			boolean retbool = Check(ch);

			if (retbool) {
				result = true;
				break;
			}

		}

		return result;
	}

	/**
	 * Accepts a character from the basic CJK unified ideographs, the compatibility ideographs or
	 * extension A. Characters from other blocks, such as kana or Hangul, give false.
	 */
	public static boolean Check(Character ch) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
		return Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(ub)
				|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(ub)
				|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(ub);// 汉字
	}

	/**
	 * Encodes (bEnc true) or decodes (bEnc false) the five phone and three fax fields of pn in
	 * place, skipping empty ones. An empty result from DesUtils counts as failure and returns
	 * false at once. Fields handled before that point keep their converted value, so pn can be
	 * left half converted.
	 */
	public static boolean encDecAllNo(OnePhoneNum pn, boolean bEnc) {
		
		String numStr;
		if (pn.getHomeNO().length() > 0) {
			if(bEnc){
				numStr = DesUtils.encStr(pn.getHomeNO());
			}else{
				numStr = DesUtils.decStr(pn.getHomeNO());
			}
			if (numStr.length() == 0) {
				return false;
			}
			pn.setHomeNO(numStr);
		}
		if (pn.getMobileNO().length() > 0) {
			if(bEnc){
				numStr = DesUtils.encStr(pn.getMobileNO());
			}else{
				numStr = DesUtils.decStr(pn.getMobileNO());
			}
			if (numStr.length() == 0) {
				return false;
			}
			pn.setMobileNO(numStr);
		}
		if (pn.getWorkNO().length() > 0) {
			if(bEnc){
				numStr = DesUtils.encStr(pn.getWorkNO());
			}else{
				numStr = DesUtils.decStr(pn.getWorkNO());
			}
			if (numStr.length() == 0) {
				return false;
			}
			pn.setWorkNO(numStr);
		}
		if (pn.getOtherNO().length() > 0) {
			if(bEnc){
				numStr = DesUtils.encStr(pn.getOtherNO());
			}else{
				numStr = DesUtils.decStr(pn.getOtherNO());
			}
			if (numStr.length() == 0) {
				return false;
			}
			pn.setOtherNO(numStr);
		}
		if (pn.getWorkMobile().length() > 0) {
			if(bEnc){
				numStr = DesUtils.encStr(pn.getWorkMobile());
			}else{
				numStr = DesUtils.decStr(pn.getWorkMobile());
			}
			if (numStr.length() == 0) {
				return false;
			}
			pn.setWorkMobile(numStr);
		}
		if (pn.getHomeFax().length() > 0) {
			if(bEnc){
				numStr = DesUtils.encStr(pn.getHomeFax());
			}else{
				numStr = DesUtils.decStr(pn.getHomeFax());
			}
			if (numStr.length() == 0) {
				return false;
			}
			pn.setHomeFax(numStr);
		}
		if (pn.getWorkFax().length() > 0) {
			if(bEnc){
				numStr = DesUtils.encStr(pn.getWorkFax());
			}else{
				numStr = DesUtils.decStr(pn.getWorkFax());
			}
			if (numStr.length() == 0) {
				return false;
			}
			pn.setWorkFax(numStr);
		}
		if (pn.getOtherFax().length() > 0) {
			if(bEnc){
				numStr = DesUtils.encStr(pn.getOtherFax());
			}else{
				numStr = DesUtils.decStr(pn.getOtherFax());
			}
			if (numStr.length() == 0) {
				return false;
			}
			pn.setOtherFax(numStr);
		}
		return true;
	}

	/**
	 * Splits dispName at its first space only, so "a b c" becomes "a" and "b c". It converts each
	 * half separately, then rejoins them. A name without a space is converted whole. Empty halves
	 * are not checked for separately here; only the caller checks the joined result.
	 */
	public static String encDecDisplayName(String dispName, boolean bEnc) {
		
		String newDispName;
		
		int n = dispName.indexOf(' ');
		if (n >= 0) {
			String s1 = dispName.substring(0, n);
			String s2 = dispName.substring(n + 1);
			
			String newS1;
			if(bEnc){
				newS1 = DesUtils.encStr(s1);
			}else{
				newS1 = DesUtils.decStr(s1);
			}
			
			String newS2;
			if(bEnc){
				newS2 = DesUtils.encStr(s2);
			}else{
				newS2 = DesUtils.decStr(s2);
			}
			
			// If either converted half holds a CJK ideograph, the halves are swapped and joined
			// without a space; otherwise they keep their order around one space. For example, "xy"
			// and "张" give "张xy", while "ab" and "cd" give "ab cd".
			if (CheckCJK(newS1) || CheckCJK(newS2)) {// chinese

				newDispName = newS2 + newS1;
			} else {

				newDispName = newS1 + " " + newS2;
			}
		}else{
			if(bEnc){
				newDispName = DesUtils.encStr(dispName);
			}else{
				newDispName = DesUtils.decStr(dispName);
			}
		}
		return newDispName;
	}

	/**
	 * Follows the same pattern and the same stop-on-empty rule as encDecAllNo. It works in order
	 * over the given, family and display names, the three company fields and the five email
	 * fields. The display name goes through encDecDisplayName instead of a single DesUtils call.
	 */
	public static boolean encDecAllName(OnePhoneNum pn, boolean bEnc) {

		String newName;
		if (pn.getGivenName().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getGivenName());
			}else{
				newName = DesUtils.decStr(pn.getGivenName());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setGivenName(newName);
		}
		if (pn.getFamilyName().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getFamilyName());
			}else{
				newName = DesUtils.decStr(pn.getFamilyName());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setFamilyName(newName);
		}
		if (pn.getName().length() > 0) {
			newName = OnePhoneNum.encDecDisplayName(pn.getName(),bEnc);
			if (newName.length() == 0) {
				return false;
			}
			pn.setName(newName);
		}

		// for organization
		if (pn.getCompanyWork().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getCompanyWork());
			}else{
				newName = DesUtils.decStr(pn.getCompanyWork());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setCompanyWork(newName);
		}
		if (pn.getCompanyOther().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getCompanyOther());
			}else{
				newName = DesUtils.decStr(pn.getCompanyOther());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setCompanyOther(newName);
		}
		if (pn.getCompanyCustom().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getCompanyCustom());
			}else{
				newName = DesUtils.decStr(pn.getCompanyCustom());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setCompanyCustom(newName);
		}
		if (pn.getEmailWork().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getEmailWork());
			}else{
				newName = DesUtils.decStr(pn.getEmailWork());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setEmailWork(newName);
		}
		if (pn.getEmailHome().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getEmailHome());
			}else{
				newName = DesUtils.decStr(pn.getEmailHome());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setEmailHome(newName);
		}

		if (pn.getEmailMobile().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getEmailMobile());
			}else{
				newName = DesUtils.decStr(pn.getEmailMobile());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setEmailMobile(newName);
		}
		if (pn.getEmailOther().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getEmailOther());
			}else{
				newName = DesUtils.decStr(pn.getEmailOther());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setEmailOther(newName);
		}
		
		if (pn.getEmailCustom().length() > 0) {
			if(bEnc){
				newName = DesUtils.encStr(pn.getEmailCustom());
			}else{
				newName = DesUtils.decStr(pn.getEmailCustom());
			}
			if (newName.length() == 0) {
				return false;
			}
			pn.setEmailCustom(newName);
		}

		return true;
	}

	/**
	 * Returns false when pn is already marked encrypted, and then converts the numbers before the
	 * names. A false result can therefore mean either that the flag was set or that a field
	 * failed, and in the second case pn may already be partly changed.
	 */
	public static boolean encPhoneNum(OnePhoneNum pn) {
		if(pn.isEncrypted()) return false;
		if(!encDecAllNo(pn,true)) return false;
		return encDecAllName(pn,true);
	}

	/**
	 * A record not marked encrypted counts as already plain and is returned as true without being
	 * changed.
	 */
	public static boolean decPhoneNum(OnePhoneNum pn) {
		if(!pn.isEncrypted()) return true;
		if(!encDecAllNo(pn,false)) return false;
		return encDecAllName(pn,false);
	}
	
	/**
	 * Builds a five-line summary with Chinese labels: the name (family name then given name, with
	 * no separator), followed by the home, work, mobile and work mobile numbers.
	 */
	public static String makeText(OnePhoneNum pn){
		String s = "";
		// Works on a copy so that decoding leaves the caller's record as it was. The text is built
		// whatever decPhoneNum returns.
		pn = pn.Copy(new OnePhoneNum());
		decPhoneNum(pn);
		
		   s += "姓名: " + pn.getFamilyName()+pn.getGivenName() + "\n";
	   s += "家庭电话: " + pn.getHomeNO() + "\n";
	   s += "工作电话: " + pn.getWorkNO() + "\n";
	   s += "手机: " + pn.getMobileNO() + "\n";
	   s += "工作手机: " + pn.getWorkMobile() + "\n";
	   return s;
	}
	
	/**
	 * Treats s as encoded when decStr gives a non-empty result. A string with a space counts as
	 * encoded when either half decodes, using the same split as encDecDisplayName. Any exception,
	 * including the one from a null s, yields false.
	 */
	public static boolean isEnc(String s){
		try{
			String s1;
			String s2;
			
			int n = s.indexOf(' ');
			if (n >= 0) {
				s1 = s.substring(0, n);
				s2 = s.substring(n + 1);
				
				String tmp1 = DesUtils.decStr(s1);
				
				if(tmp1.length()>0||DesUtils.decStr(s2).length()>0){
					return true;
				}else{
					return false;
				}
			}else{
				String tmp = DesUtils.decStr(s);
				if(tmp.length()>0){
					return true;
				}else{
					return false;
				}
			}
		}catch(Exception e){
			return false;
		}
		
	}

}

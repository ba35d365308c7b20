/*
 * Represents one contact made of several OnePhoneNum entries, each keyed by its raw contact id,
 * and answers contact-level questions by scanning those entries. Name and number getters return
 * the first non-empty value in HashMap iteration order, so which entry wins is not fixed when
 * several have one. Selection and encryption flags are set on the contact and pushed down to every
 * entry. The static enc/dec helpers transform the display name and then each entry in place, and
 * makeText decrypts before formatting a text summary.
 */
package dorrevel.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PhoneNum {
	private int imageId;// 头像ID
	private String contactId;
	private String displayName;// 联系人姓名
	private HashMap<String, OnePhoneNum> nums;

	private boolean encrypted;
	private boolean selected;

	/**
	 * Deep-copies this contact into p, overwriting all of p's fields and replacing its entries
	 * with fresh OnePhoneNum copies; entries are re-keyed by their own raw contact id rather than
	 * the map key. Returns p for chaining.
	 */
	public PhoneNum Copy(PhoneNum p) {
		p.imageId = this.imageId;
		p.contactId = this.contactId;
		p.displayName = this.displayName;
		
		p.getNums().clear();
		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e != null) {
				OnePhoneNum oph = new OnePhoneNum();
				e.getValue().Copy(oph);
				p.getNums().put(e.getValue().getRawContactId(), oph);
			}
		}
		p.encrypted = this.encrypted;
		p.selected = this.selected;

		return p;
	}
	public PhoneNum(){
		// Entries start empty; displayName is only the last-resort name used by getDisplayName.
		imageId = R.drawable.contact;// 默认头像ID
		contactId = "";// 联系人Id
		displayName = "";// 联系人姓名
		nums = new HashMap<String, OnePhoneNum>();
		encrypted = false;
		selected = false;
	}
	
	public int getImageId() {
		return imageId;
	}

	public void setImageId(int i) {
		imageId = i;
	}

	public String getContactId() {
		return contactId;
	}
	
	public void setContactId(String id) {
		contactId = (id == null ? "" : id);
	}

	void setDisplayName(String n) {
		this.displayName = n;
	}

	/**
	 * Falls back in three steps: the first entry with a non-empty name, else the first non-empty
	 * organization name, else the stored displayName field.
	 */
	public String getDisplayName() {
		String s = "";
		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e == null) {
				continue;
			}
			OnePhoneNum oph = e.getValue();
			s = oph.getName();
			if (s == null || s.length() == 0) {
				continue;
			}
			break;
		}
		if (s.length() == 0) {
			s = getOrganizationName();
			if (s.length() == 0) {
				s = displayName;
			}
		}
		return s;
	}

	private String getOrganizationName() {
		String s = "";
		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e == null) {
				continue;
			}
			OnePhoneNum oph = e.getValue();
			s = oph.getOrganizatioName();
			if (s == null || s.length() == 0) {
				continue;
			}
			break;
		}
		return s;
	}
	public boolean isSelected()
	{
		return selected;
	}
	public void setSelected(boolean b)
	{
		this.selected = b;

		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e != null)
			{
				e.getValue().setSelected(b);
			}
		}
	}
	
	
	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean b) {
		encrypted = b;

		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e != null)
			{
				e.getValue().setEncrypted(b);
			}
		}
	}
	
	
	/**
	 * Collects every non-empty number of each entry in the order home, mobile, work, work mobile,
	 * so one entry can add up to four strings and duplicates across entries are kept.
	 */
	ArrayList<String> getPhoneNOs()
	{
		ArrayList <String>arNOs = new ArrayList<String>();
		arNOs.clear();
		
		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if(e!= null)
			{
				if(e.getValue().getHomeNO().length() > 0) 
				{
					arNOs.add(e.getValue().getHomeNO());
				}
				
				if(e.getValue().getMobileNO().length() > 0) 
				{
					arNOs.add(e.getValue().getMobileNO());
				}
				
				if(e.getValue().getWorkNO().length() > 0) 
				{
					arNOs.add(e.getValue().getWorkNO());
				}
				
				if(e.getValue().getWorkMobile().length() > 0) 
				{
					arNOs.add(e.getValue().getWorkMobile());
				}
			}
		}
		
		return arNOs;
	}
	public HashMap<String, OnePhoneNum> getNums() {
		return nums;
	}

	/**
	 * Prefers mobile, then home, then work, then work mobile; e.g. a contact with only a work
	 * number returns that work number.
	 */
	public String getDisplayNumber(){
		String s = getMobileNO();
		if (s.length() <= 0) {
			s = getHomeNO();
			if (s.length() <= 0) {
				s = getWorkNO();
				if (s.length() <= 0) {
					s = getWorkMobile();
				}
			}
		}
		
		return s;
	}
	
	/**
	 * Returns the first non-empty work number; with no entries it returns "", and if no entry has
	 * one it returns whatever the last entry held.
	 */
	public String getWorkNO() {
		String s = "";
		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e == null) {
				continue;
			}
			OnePhoneNum oph = e.getValue();
			s = oph.getWorkNO();
			if (s != null && s.length() != 0) {
				break;
			}
		}
		return s;
	}

	public String getMobileNO() {
		String s = "";
		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e == null) {
				continue;
			}
			OnePhoneNum oph = e.getValue();
			s = oph.getMobileNO();
			if (s != null && s.length() != 0) {
				break;
			}
		}
		return s;
	}

	public String getHomeNO() {
		String s = "";
		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e == null) {
				continue;
			}
			OnePhoneNum oph = e.getValue();
			s = oph.getHomeNO();
			if (s != null && s.length() != 0) {
				break;
			}
		}
		return s;
	}

	public String getWorkMobile() {
		String s = "";
		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e == null) {
				continue;
			}
			OnePhoneNum oph = e.getValue();
			s = oph.getWorkMobile();
			if (s != null && s.length() != 0) {
				break;
			}
		}
		return s;
	}

	/**
	 * Get-or-create: an unknown rawId gets a new entry tagged with both ids and stored in the map,
	 * so later calls with the same rawId return that same object.
	 */
	public OnePhoneNum getOne(String id, String rawId) {
		OnePhoneNum oph;
		if (nums.containsKey(rawId)) {
			oph = nums.get(rawId);
		} else {
			oph = new OnePhoneNum();
			oph.setContactId(id);
			oph.setRawContactId(rawId);

			nums.put(rawId, oph);
		}
		return oph;
	}

	
	/**
	 * Appends the live entry objects, not copies, and returns how many were added.
	 */
	public int dumpTo(ArrayList<OnePhoneNum> pnList) {
		int i = 0;

		Iterator<Map.Entry<String, OnePhoneNum>> iter = nums.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, OnePhoneNum> oph = iter.next();
			if (oph != null) {
				i++;
				pnList.add(oph.getValue());
			}
		}

		return i;
	}

	/**
	 * Only changes displayName when OnePhoneNum.isEnc returns true for it. Returns false at the
	 * first entry whose encPhoneNum fails, leaving earlier entries already changed and later ones
	 * untouched.
	 */
	public static boolean encPhoneNum(PhoneNum pn)
	{
		if(pn.displayName != null && pn.displayName.length() > 0)
		{
			if(OnePhoneNum.isEnc(pn.displayName)  )
			{
				pn.displayName = OnePhoneNum.encDecDisplayName(pn.displayName, true);
			}
		}
		
		Iterator<Map.Entry<String, OnePhoneNum>> iter = pn.getNums().entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e != null) 
			{
				if(OnePhoneNum.encPhoneNum(e.getValue()) == false) return false;
			}
		}
		
		return true;
	}
	
	
	public static boolean decPhoneNum(PhoneNum pn)
	{
		if(pn.displayName != null && pn.displayName.length() > 0)
		{
			if(OnePhoneNum.isEnc(pn.displayName))
			{
				pn.displayName = OnePhoneNum.encDecDisplayName(pn.displayName, false);
			}
		}
				
		Iterator<Map.Entry<String, OnePhoneNum>> iter = pn.getNums().entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, OnePhoneNum> e = iter.next();
			if (e != null) 
			{
				if(OnePhoneNum.decPhoneNum(e.getValue()) == false) return false;
			}
		}
		
		return true;
	}
	public static String makeText(PhoneNum pn)
	{
		String s = "";
		// Decrypts pn in place, so the caller's object stays decrypted after the text is built.
		decPhoneNum(pn);
		
		s = s + "姓名: " + pn.getDisplayName() + "\n";
		s = s + "家庭电话: " + pn.getHomeNO() + "\n";
		s = s + "工作电话: " + pn.getWorkNO() + "\n";
		s = s + "手机: " + pn.getMobileNO() + "\n";
		s = s + "工作手机: " + pn.getWorkMobile() + "\n";
		
		return s;
	}
}

/*
 * Models one SMS row and converts its body and address in place between plain and
 * DesUtils-encrypted form; makeText decrypts a row and formats it for display. Only types 1 to 3
 * (inbox, sent, draft) are converted. encSms and decSms never change the encrypted flag, so
 * callers must set it.
 */
package dorrevel.com;

public class SMSData {
	private int imageId;
	private int id, thread_id;
	private  String subject;
	private String address;
	private  String body;
	private String date;
	private int protocol;
	private int type;
	private boolean encrypted = false;
	private boolean selected = false;
	
	public SMSData(){
		imageId = R.drawable.sms;
	}
	
	/**
	 * Copies every field from this object into c, not the other way round.
	 */
	public void Copy(SMSData c)
	{
		c.imageId = this.imageId;
		c.id = this.id;
		c.thread_id = this.thread_id;
		c.subject = this.subject;
		c.address = this.address;
		c.body = this.body;
		c.date = this.date;
		c.protocol = this.protocol;
		c.type= this.type;
		c.encrypted = this.encrypted;
		c.selected = this.selected;
	}
	
	public void setId(int i)
	{
		id = i;
	}
	int getId()
	{
		return id;
	}
	public void setSubject(String sub)
	{
		subject = sub;
	}
	String getSubject()
	{
		return subject;
	}
	public void setAddress(String no)
	{
		address = no;
	}
	String getAddress()
	{
		return address;
	}
	
	void setBody(String b)
	{
		body = b;
	}
	String getBody()
	{
		return body;
	}
	
	void setDate(String d)
	{
		date = d;
	}
	String getDate()
	{
		return date;
	}
	
	void setType(int t)
	{
		type = t;
	}
	int getType()
	{
		return type;
	}
	
	int getImageId()
	{
		return imageId;
	}
	void setImageId(int i){
		imageId = i;
	}
	int getProtocol()
	{
		return protocol;
	}
	void setProtocol(int p){
		protocol = p;
	}
	
	boolean isEncrypted()
	{
		return encrypted;
	}
	
	void setEncrypted(boolean b){
		encrypted = b;
	}
	
	boolean isSelected()
	{
		return selected;
	}
	
	void setSelected(boolean b){
		selected = b;
	}
	
	int getThreadId() { return thread_id; }
	void setThreadId(int id){ thread_id = id; }
	
	/**
	 * Returns false with no change when already encrypted. The body is replaced before the address
	 * is encrypted, so an empty result for the address leaves the body encrypted, the address
	 * plain, and false returned.
	 */
	public static boolean encSms(SMSData sd) {
		if(sd.isEncrypted()) return false;
		boolean bOk = false;
		switch (sd.getType()) {
		case 3: // draft
		case 2: // sent
		case 1: // inbox
			{
				String newBody = DesUtils.encStr(sd.getBody());
				if(newBody.length() == 0) break;
				sd.setBody(newBody);
				newBody = DesUtils.encStr(sd.getAddress());
				if(newBody.length() == 0) break;
				sd.setAddress(newBody);
				bOk = true;
			}
			break;
		case 4: // outbox
		case 5: // failed
		case 6: // queued
		default:
			break;
		}
		return bOk;
	}
	
	public static boolean decSms(SMSData sd) {
		// An unencrypted message counts as success with nothing to do; an encrypted message of
		// type 4 to 6 or an unknown type returns false unchanged.
		if(!sd.isEncrypted()) return true;
		boolean decOk = false;
		switch (sd.getType()) {
		case 3: // draft
		case 2: // sent
		case 1: // inbox
			{
				String newBody = DesUtils.decStr(sd.getBody());
				if(newBody.length() == 0) break;
				sd.setBody(newBody);
				newBody = DesUtils.decStr(sd.getAddress());
				if(newBody.length() == 0) break;
				sd.setAddress(newBody);
				decOk = true;
			}
			break;
		case 4: // outbox
		case 5: // failed
		case 6: // queued
		default:
			break;
		}
		return decOk;
	}
	
	/**
	 * A string counts as encrypted when DesUtils.decStr returns nonempty text; an empty result or
	 * any exception gives false.
	 */
	public static boolean isEnc(String s) {
		try
		{
			String strTmp = DesUtils.decStr(s);
			if (strTmp.length() > 0)
			return true;
		}
		catch(Exception e){}
		
		return false;
	}
	
	/**
	 * Decrypts item in place first. Example: type 2, address 123, body hi gives "发件: 123", a
	 * newline, then "内容: hi"; types 4 to 6 get no prefix.
	 */
	public static String makeText(SMSData item) {
		decSms(item);
		String s = "";
		switch (item.getType()) {
		case 3: // draft
			s += "草稿: ";
			break;
		case 2: // sent
			s += "发件: ";
			break;
		case 1: // inbox
			s += "收件: ";
			break;
		case 4: // outbox
		case 5: // failed
		case 6: // queued
		default:
			break;
		}
		s += item.getAddress();
		s += "\n";
		s += "内容: ";
		s += item.getBody();
		return s;
	}
}

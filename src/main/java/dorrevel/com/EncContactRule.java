/*
 * Holds SMS and call rule settings: each has a mode from the three constants, defaulting to
 * EC_RULE_CANCEL, and a start and end time defaulting to 0:00 and 23:59.
 */
package dorrevel.com;

public class EncContactRule {
	final public static int EC_RULE_ALLDAYLONG = 0;
	final public static int EC_RULE_TIMESPAN = 1;
	final public static int EC_RULE_CANCEL = 2;
	
	public int m_nSmsMode = EC_RULE_CANCEL;
	public int m_nSmsStartHour = 0;
	public int m_nSmsStartMinute = 0;
	public int m_nSmsEndHour = 23;
	public int m_nSmsEndMinute = 59;
	public String m_strPhoneToSms = "";
	public int m_nPhoneMode = EC_RULE_CANCEL;
	public int m_nPhoneStartHour = 0;
	public int m_nPhoneStartMinute = 0;
	public int m_nPhoneEndHour = 23;
	public int m_nPhoneEndMinute = 59;
	
}

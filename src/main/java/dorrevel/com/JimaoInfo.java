/*
 * Plain holder for one stored message as JimaoAdapter.get builds it: contact name and number,
 * decrypted text, time and an unread flag.
 */
package dorrevel.com;

public class JimaoInfo
{
	private String m_palName;
	private String m_palNum;
	/**
	 * JimaoAdapter.get does not set direction, count or selected, so they keep 0 and false.
	 */
	private int m_direction;
	private String m_msgText;
	private String m_msgTime;
	private int m_count;
	private boolean m_selected;
	/**
	 * True when the row's read column is 0.
	 */
	private boolean m_hasUnread;

	public JimaoInfo()
	{

	}

	public String getPalName()
	{
		return m_palName;
	}

	public void setPalName(String name)
	{
		m_palName = name;
	}

	public String getPalNum()
	{
		return m_palNum;
	}

	public void setPalNum(String palNum)
	{
		m_palNum = palNum;
	}

	public String getMsgText()
	{
		return m_msgText;
	}

	public void setMsgText(String bm)
	{
		m_msgText = bm;
	}

	public int getDirection()
	{
		return m_direction;
	}

	public void setDirection(int iDirection)
	{
		m_direction = iDirection;
	}

	public String getMsgTime()
	{
		return m_msgTime;
	}

	public void setMsgTime(String msgTime)
	{
		m_msgTime = msgTime;
	}

	public int getMsgCount()
	{
		return m_count;
	}

	public void setMsgCount(int count)
	{
		m_count = count;
	}

	public boolean isSelected()
	{
		return m_selected;
	}

	public void setSelected(boolean select)
	{
		m_selected = select;
	}

	public boolean hasUnread()
	{
		return m_hasUnread;
	}

	public void setUnread(boolean unRead)
	{
		m_hasUnread = unRead;
	}
}

package dorrevel.com.actionbar;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: a title, an icon and the action id handed to the listener.
 */
public class ActionItem {
	private String m_strTitle;
	private Drawable m_icon;
	/**
	 * This is the value handed to the listener as actionId.
	 */
	private int m_nActionId = -1;

	public ActionItem() {
	}

	public void setTitle(String title) {
		m_strTitle = title;
	}

	public String getTitle() {
		return m_strTitle;
	}

	public void setIcon(Drawable icon) {
		m_icon = icon;
	}

	public Drawable getIcon() {
		return m_icon;
	}

	public int getActionId() {
		return m_nActionId;
	}
}

/*
 * Holds the views of one package row: package name, icon, app name, and the lock and hide toggles.
 */
package dorrevel.com;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

public class PkgLockHolder{
	TextView m_pkgName;
	ImageView m_appIcon;
	TextView m_appName;
	ToggleButton m_lockBtn, m_hideBtn;
}

/*
 * Holds one package's PackageInfo with its lock, hide, system-app and loaded flags. It also has
 * static helpers that look for an su binary and that enable or disable a package through a root
 * shell. disableApp starts su, writes commands to its standard input and then waits for the shell
 * to exit.
 */
package dorrevel.com;

import android.content.pm.PackageInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class PkgLockData {
	private PackageInfo m_pi;
	private boolean m_isSysApp = false;
	private boolean m_locked = false;
	private boolean m_bLockInfoLoaded = false;
	private boolean m_hide = false;
	
	PackageInfo getPI(){
		return m_pi;
	}
	
	void setPI(PackageInfo pi){
		m_pi = pi;
	}
	
	boolean isLocked(){
		return m_locked;
	}
	
	void setLocked(boolean locked){
		m_locked = locked;
	}
	
	boolean isLockInfoLoaded(){
		return m_bLockInfoLoaded;
	}
	
	void setLockInfoLoaded(boolean loaded){
		m_bLockInfoLoaded = loaded;
	}
	
	boolean isHide(){
		return m_isSysApp;
	}
	
	void setHide(boolean hide){
		m_isSysApp = hide;
	}
	
	boolean isSysApp(){
		return m_hide;
	}
	
	void setSysApp(boolean sysApp){
		m_hide = sysApp;
	}
	
	/**
	 * Returns true only when su exists at one of the two fixed system paths; any exception during
	 * the check leaves the result false.
	 */
	static boolean isRooted()
	{
		boolean bRooted = false;
	    try {
	        if ((new File("/system/bin/su").exists()) || (new File("/system/xbin/su").exists()))
	        	bRooted = true;
	    } catch (Exception e) { }
	    return bRooted;
	}
	
	static boolean disableApp(String pkgName, boolean bHide)
	{
		Process process = null;
		DataOutputStream os = null; 
		boolean bSuccess = false;
		try { 
			String cmd;
			
			process = Runtime.getRuntime().exec("su \n"); 
			os = new DataOutputStream(process.getOutputStream()); 
			os.flush();
			os.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib  \n"); 
			if(bHide) cmd = "pm disable "+pkgName+" \n";
			else cmd = "pm enable "+pkgName+" \n";
			os.writeBytes(cmd); 
			// The exit line lets the su shell end, so the waitFor below can return.
			os.writeBytes("exit \n"); 
			os.flush(); 
			try { 
				process.waitFor(); 
			} catch (InterruptedException e) { 
				e.printStackTrace(); 
			}
			// Success depends on the su process's exit code alone; an IOException leaves false,
			// and the finally block closes the stream and destroys the process in every case.
			int r = process.exitValue() ;//退出码 0 表示成功
			if(r == 0)
				bSuccess = true;
		} catch (IOException e) 
		{
			e.printStackTrace(); 
		} 
		finally { 
			if (os != null) { 
				try { 
					os.close(); 
				} catch (IOException e) { 
					e.printStackTrace(); 
				}
				
			} 
			if (process != null) { 
				process.destroy();
			} 
		}
		return bSuccess;
	}
}

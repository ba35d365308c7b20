/*
 * A mutable holder bundling a path, extension, credentials, a Handler and a continue flag.
 */
package dorrevel.com;

import android.os.Handler;

public class EndeContext 
{
	public String 	strPath = "";
	public String 	strCryptExt = "";
	public String 	strUserName = "";
	public String 	strPassword = "";
	public Handler	handler 	= null;
	public boolean	bContinue 	= false;
}

/*
 * Reads like BufferedInputStream, but the byte taken from buffer position 0 is XORed with 0x4c;
 * before any read, that byte is the stream's first.
 */
package dorrevel.com;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PicInputStream extends BufferedInputStream { 

	private boolean bStarted = false;

	public PicInputStream(InputStream in)
	{
		super(in);
	}
	
	@Override 
	public int read() throws IOException { 
		 int nPos = pos;
		 int rtn = super.read(); 
		 if((nPos == 0) && (rtn != -1)){
			 rtn ^= 0x4c;
		 }
		 return rtn; 
	} 
	 
	@Override 
	public int read(byte[] b, int off, int len) throws IOException { 
		int nPos = pos;
		int nCount = count;
		int rtn = super.read(b, off, len); 
		// bStarted limits this XOR to the first successful bulk read, unless the buffer already
		// held data, such as after a reset to a mark at 0.
		if((nPos == 0) && (rtn > 0) && (!bStarted || nCount > 0)){
			b[off] ^= 0x4c;
		}
		if(rtn > 0){
			bStarted = true;
		}
		return rtn; 
	} 	
	
}

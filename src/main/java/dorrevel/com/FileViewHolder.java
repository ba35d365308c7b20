/*
 * Caches the child views of one file row so adapters can reuse them without repeated lookups.
 */
package dorrevel.com;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class FileViewHolder{
	public CheckBox checkbox;//复选框
	public TextView fileName;
	public TextView fileDate;
	public TextView fileSize;
	
	public ImageView image;
	public ImageView imgEnc;
}

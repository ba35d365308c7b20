/*
 * Holds the child views of one inflated row, kept with setTag, so adapters can refill a recycled
 * row without calling findViewById again.
 */
package dorrevel.com;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class SmsViewHolder
{			
	public CheckBox checkbox;
	public TextView smsFrom;
	public TextView smsBody;
	public TextView smsName;
	public TextView smsDate;
	public ImageView image;
	public ImageView imgEnc;		
}

package dorrevel.com;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches one thread row's child views so the adapter looks them up once per inflated row.
 */
public class JimaoViewHolder {
    public ImageView image;
    public TextView  jimaoFrom;
    public TextView  jimaoBody;
    public TextView  jimaoDate;
    public ImageView imgEnc;
    public CheckBox  checkbox;
}

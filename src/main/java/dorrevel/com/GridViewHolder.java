/*
 * Plain holder of widget references for one grid cell: public fields and no behavior.
 */
package dorrevel.com;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class GridViewHolder {
    public TextView title;
    public ImageView image;
    public CheckBox  checkBox;
    public ImageView imageEnc;
    public TextView  phoneno;
}

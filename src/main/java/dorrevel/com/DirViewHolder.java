/*
 * Caches one folder row's icon, name and radio button so that DirAdapter.getView can reuse views.
 */
package dorrevel.com;

import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class DirViewHolder {
    ImageView imgDir;
    TextView txtName;
    RadioButton radioSel;
}

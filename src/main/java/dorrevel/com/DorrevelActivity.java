package dorrevel.com;

import android.app.Activity;
import android.widget.BaseAdapter;

/**
 * Abstract class DorrevelActivity.
 * 
 */
public abstract class DorrevelActivity extends Activity {
    /**
     * This method will be called to updating adapter.
     */
    public abstract void onUpdateView();

    /**
     * @return BaseAdapter adapter
     */
    public abstract BaseAdapter getAdapter();

}

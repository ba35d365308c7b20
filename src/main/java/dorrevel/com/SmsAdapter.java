/*
 * Supplies the rows for SmsActivity's list from the SMS thread list that ContactAPI returns when
 * the adapter is built. Selection lives in each SmsThread's own selected flag, which the row
 * checkboxes, setSelected and the activity's menu actions all change. getFirstSelected and
 * getNextSelected form a cursor over the selected indices, sharing m_currSel, so getFirstSelected
 * must start each walk. getView builds recycled rows and looks up missing contact names, storing
 * each result on the thread.
 */
package dorrevel.com;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import dorrevel.com.contact.contactapi.ContactAPI;
import dorrevel.com.contact.objects.SmsThread;

import java.util.ArrayList;

public class SmsAdapter extends BaseAdapter {  
    private SmsActivity m_activity;
    private LayoutInflater  m_inflater;   
    private ArrayList<SmsThread> m_smsList = new ArrayList<SmsThread>();
    /**
     * Cursor position: the index last returned by getFirstSelected or getNextSelected, or -1 once
     * the walk has ended.
     */
    private int m_currSel = -1;
      
    public SmsAdapter(SmsActivity activity){  
        m_activity = activity; 
        m_inflater = LayoutInflater.from(activity);
        // The context is given to ContactAPI before the thread list is requested from it.
        ContactAPI.getAPI().setContext(activity.getBaseContext());
		m_smsList = ContactAPI.getAPI().newSmsThreadList().getSmsThreads();
    }  
    
    public void delItem(int position)
    {
    	// Does not notify the list view; callers call notifyDataSetChanged after their removals.
    	m_smsList.remove(position);
    }
    
    public int getCount() {  
        return m_smsList!=null?m_smsList.size():0;  
    }  
  
    public SmsThread getItem(int position) {  
    	return m_smsList.get(position);  
    }  
  
    public long getItemId(int position) {  
        return position;  
    }  
    
    public void setSelected(int position, boolean b) {  
    	if ( position >= 0 && position < m_smsList.size() )
    		m_smsList.get(position).setSelected(b);
    }
    
    public boolean isSelected(int position) {  
    	if ( position >= 0 && position < m_smsList.size() )
    		return m_smsList.get(position).isSelected();
        return false;  
    }
    
    public int getFirstSelected(){
    	int i;
    	for ( i=0; i<m_smsList.size(); i++ ){
    		if ( m_smsList.get(i).isSelected() ){
    			m_currSel = i;
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Searches forward from m_currSel + 1 and stores the result. With selections at 1 and 3:
     * getFirstSelected returns 1, then this returns 3, then -1. Once the cursor is -1, it keeps
     * returning -1 until getFirstSelected runs again.
     */
    public int getNextSelected(){
    	if ( m_currSel>=0 && m_currSel < m_smsList.size() ){
    		int i;
    		int nextSel = -1; 
    		for ( i=m_currSel+1; i<m_smsList.size(); i++ ){
    			if ( m_smsList.get(i).isSelected() ){
        			nextSel = i;
        			break;
    			}
    		}
    		if ( m_currSel == nextSel )
    			m_currSel = -1;
    		else
    			m_currSel = nextSel;
    		return m_currSel;
    	}
    	return -1;
    }
  
    public View getView(final int position, View convertView, ViewGroup parent) {  
        SmsViewHolder viewHolder = null;
        if (convertView == null){
            convertView = m_inflater.inflate(R.layout.sms_item, null);  
            viewHolder = new SmsViewHolder();
            viewHolder.image = (ImageView)convertView.findViewById(R.id.smsImage);
            viewHolder.smsFrom = (TextView)convertView.findViewById(R.id.smsFrom);
            viewHolder.smsName = (TextView)convertView.findViewById(R.id.smsName);
            viewHolder.smsBody = (TextView)convertView.findViewById(R.id.smsBody);
            viewHolder.checkbox = (CheckBox)convertView.findViewById(R.id.smsChecked);
            viewHolder.smsDate = (TextView)convertView.findViewById(R.id.smsDate);
            convertView.setTag(viewHolder);
        }
        else
        	viewHolder = (SmsViewHolder)convertView.getTag();
        
        viewHolder.image.setImageResource(R.drawable.sms);
        // The lookup runs only for an empty, non-null name; the result is stored on the thread, so
        // later redraws of that row skip the query.
        if ( m_smsList.get(position).getName()!=null
        		&& m_smsList.get(position).getName().length()==0 ) {
			Context c = m_activity.getBaseContext();
            m_smsList.get(position).setName(
        			PrivateDB.GetDB(c)
        				.queryNameByNum(c, m_smsList.get(position).getRecipientAddr())
        	);
        }
        viewHolder.image.setImageResource(R.drawable.sms);
        String strFrom; 
        // The label is the name, or the address when the name is still empty, followed by the
        // message count, for example "name(3)".
        if ( m_smsList.get(position).getName().length()==0 ) {   
        	strFrom = m_smsList.get(position).getRecipientAddr() 
        	+ "(" + Integer.toString(m_smsList.get(position).getMessageCount()) + ")";
        }
	    else {
	    	strFrom = m_smsList.get(position).getName()
	    	+ "(" + Integer.toString(m_smsList.get(position).getMessageCount()) + ")";
	    }
        viewHolder.smsFrom.setText(strFrom);
        
        String strBody = m_smsList.get(position).getSnippet();
        // Long snippets are cut to their first 10 characters plus "...", so a 12-character snippet
        // shows 10 characters and "...".
        if ( strBody.length()>10 )
        	strBody = strBody.substring(0, 10)+"...";
        viewHolder.smsBody.setText(strBody);
        
        // Only the first space-separated token of the date string is shown.
        String[] dt =  TextUtils.split(m_smsList.get(position).getDate(), " ");
        viewHolder.smsDate.setText(dt[0]);
        // The listener is replaced before setChecked. Otherwise a recycled row's old listener,
        // still bound to its previous position, would write this row's checked state onto that
        // other thread; the new listener only writes back the same value.
        viewHolder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					m_smsList.get(position).setSelected(isChecked);
				}
			});
			        
        Boolean b = m_smsList.get(position).isSelected();
        viewHolder.checkbox.setChecked(b);
        return convertView;  
    }  
}

/*
 * Lets the user edit one EncContactRule in two parallel sections, SMS and phone. Each section
 * picks mode 0, 1 or 2 through three radio rows, and in mode 1 it also takes a start and end time
 * from 24-hour TimePicker dialogs. onCreate loads the rule from PrivateDB into the object held by
 * SettingInfo, mirrors it into the views and wires listeners that write every change straight back
 * to that shared object. Nothing is stored until saveAndExit runs. Both the close button and Back
 * lead to it, and when PrivateDB holds no native number they first ask for one through
 * showSetPhoneNumber.
 */
package dorrevel.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.Field;

public class EncContactSettingActivity extends Activity 
{
	/**
	 * This is the same object as SettingInfo's ContactRule, so every edit made here is visible
	 * through the singleton even before it is saved; onCreate reloads it from the database.
	 */
	private EncContactRule   m_rule = SettingInfo.getInstance().ContactRule;
	
	/**
	 * In the SMS section each LinearLayout row is the click target and its RadioButton only shows
	 * state, so the listeners below set all three radios by hand to keep exactly one checked.
	 */
	private LinearLayout 	m_btnSmsAllDayLong;
	private RadioButton  	m_chkSmsAllDayLong;
	private LinearLayout 	m_btnSmsTimeSpan;
	private RadioButton 	m_chkSmsTimeSpan;
	/**
	 * Holds the start and end time rows; it is visible only while the SMS mode is 1.
	 */
	private LinearLayout 	m_btnSmsTimeSpanWrapper;
	private LinearLayout 	m_btnSmsStartTime;
	private LinearLayout 	m_btnSmsEndTime;
	private TextView    	m_txtSmsStartTime;
	private TextView    	m_txtSmsEndTime;
	private LinearLayout 	m_btnSmsCancelRule;
	private RadioButton 	m_chkSmsCancelRule;
	/**
	 * Its text is copied into m_strPhoneToSms only by saveAndExit.
	 */
	private EditText    	m_edtPhoneToSms;
	
	/**
	 * The phone section mirrors the SMS section field for field, driven by m_nPhoneMode and the
	 * phone start and end times.
	 */
	private LinearLayout 	m_btnPhoneAllDayLong;
	private RadioButton  	m_chkPhoneAllDayLong;
	private LinearLayout 	m_btnPhoneTimeSpan;
	private RadioButton 	m_chkPhoneTimeSpan;
	private LinearLayout 	m_btnPhoneTimeSpanWrapper;
	private LinearLayout 	m_btnPhoneStartTime;
	private LinearLayout 	m_btnPhoneEndTime;
	private TextView    	m_txtPhoneStartTime;
	private TextView    	m_txtPhoneEndTime;
	private LinearLayout 	m_btnPhoneCancelRule;
	private RadioButton 	m_chkPhoneCancelRule;
	
	private ImageButton 	m_btnClose;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	// The custom title feature must be requested before setContentView and its layout set
    	// after it, which is why these calls sit on either side of it.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.enc_contact_setting);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);        
        
        TextView txtTitle = (TextView)findViewById(R.id.title);
        txtTitle.setText(getString(R.string.app_name));
        TextView txtSubTitle = (TextView)findViewById(R.id.subTitle);
        txtSubTitle.setText(" - " + this.getString(R.string.PrivateDataCmd) + " - " + this.getString(R.string.PhoneBookCmd));
        ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
        // Opens the messaging app to compose an SMS with the share text filled in and an empty
        // recipient.
        btnShare.setOnClickListener(new  OnClickListener() 
        {
			@Override
			public void onClick(View arg0) 
			{
    		    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
    		    sendIntent.putExtra("sms_body", getString(R.string.strShare)); 
    		    sendIntent.putExtra("address", ""); 
    		    sendIntent.setType("vnd.android-dir/mms-sms");
    		    startActivity(sendIntent);				
			}
        });

        m_btnSmsAllDayLong = (LinearLayout)findViewById(R.id.btnSmsAllDayLong);
        m_chkSmsAllDayLong  = (RadioButton)findViewById(R.id.chkSmsAllDayLong);
        m_btnSmsTimeSpan  = (LinearLayout)findViewById(R.id.btnSmsTimeSpan);
        m_chkSmsTimeSpan  = (RadioButton)findViewById(R.id.chkSmsTimeSpan);
        
        m_btnSmsTimeSpanWrapper  = (LinearLayout)findViewById(R.id.btnSmsTimeSpanWrapper);
        m_btnSmsStartTime  = (LinearLayout)findViewById(R.id.btnSmsStartTime);
        m_btnSmsEndTime  = (LinearLayout)findViewById(R.id.btnSmsEndTime);
        m_txtSmsStartTime  = (TextView)findViewById(R.id.txtSmsStartTime);
        m_txtSmsEndTime  = (TextView)findViewById(R.id.txtSmsEndTime);

        m_btnSmsCancelRule  = (LinearLayout)findViewById(R.id.btnSmsCancelRule);
        m_chkSmsCancelRule  = (RadioButton)findViewById(R.id.chkSmsCancelRule);
        m_edtPhoneToSms  = (EditText)findViewById(R.id.edtPhoneToSms);

        m_btnPhoneAllDayLong = (LinearLayout)findViewById(R.id.btnPhoneAllDayLong);
        m_chkPhoneAllDayLong  = (RadioButton)findViewById(R.id.chkPhoneAllDayLong);
        m_btnPhoneTimeSpan  = (LinearLayout)findViewById(R.id.btnPhoneTimeSpan);
        m_chkPhoneTimeSpan  = (RadioButton)findViewById(R.id.chkPhoneTimeSpan);
        
        m_btnPhoneTimeSpanWrapper  = (LinearLayout)findViewById(R.id.btnPhoneTimeSpanWrapper);
        m_btnPhoneStartTime  = (LinearLayout)findViewById(R.id.btnPhoneStartTime);
        m_btnPhoneEndTime  = (LinearLayout)findViewById(R.id.btnPhoneEndTime);
        m_txtPhoneStartTime  = (TextView)findViewById(R.id.txtPhoneStartTime);
        m_txtPhoneEndTime  = (TextView)findViewById(R.id.txtPhoneEndTime);

        m_btnPhoneCancelRule  = (LinearLayout)findViewById(R.id.btnPhoneCancelRule);
        m_chkPhoneCancelRule  = (RadioButton)findViewById(R.id.chkPhoneCancelRule);
        
        m_btnClose = (ImageButton)findViewById(R.id.btnExit);
        
        // Hands the shared rule to PrivateDB for the current user name, so the fields read below
        // reflect storage rather than whatever the singleton held before.
        PrivateDB.GetDB(getBaseContext()).getEncContactRule(SettingInfo.getInstance().UserName, m_rule);
        
        // An empty stored text is replaced by the strPhoneToSms resource, so the edit box never
        // starts blank; the default reaches storage only when saveAndExit runs.
        if(m_rule.m_strPhoneToSms.length() == 0)
        {
        	m_rule.m_strPhoneToSms = getString(R.string.strPhoneToSms);
        }
        
        // Mode 0 checks the all-day radio, and 1 checks the time-span radio and shows the time
        // rows. Any other value, not only 2, falls to the cancel radio.
        switch(m_rule.m_nSmsMode) {
        case 0:
        	m_chkSmsAllDayLong.setChecked(true);
        	m_chkSmsTimeSpan.setChecked(false);
        	m_chkSmsCancelRule.setChecked(false);
        	m_btnSmsTimeSpanWrapper.setVisibility(View.GONE);
        	break;
        case 1:
        	m_chkSmsAllDayLong.setChecked(false);
        	m_chkSmsTimeSpan.setChecked(true);
        	m_chkSmsCancelRule.setChecked(false);
        	m_btnSmsTimeSpanWrapper.setVisibility(View.VISIBLE);
        	break;
        default:
        	m_chkSmsAllDayLong.setChecked(false);
        	m_chkSmsTimeSpan.setChecked(false);
        	m_chkSmsCancelRule.setChecked(true);
        	m_btnSmsTimeSpanWrapper.setVisibility(View.GONE);
        	break;
        }
        // Zero-padded 24-hour text: hour 7 and minute 5 give "07:05". Each picker callback uses
        // the same format, so the labels stay consistent.
        String strTime = String.format("%02d:%02d", m_rule.m_nSmsStartHour, m_rule.m_nSmsStartMinute);
        m_txtSmsStartTime.setText(strTime);
        strTime = String.format("%02d:%02d", m_rule.m_nSmsEndHour, m_rule.m_nSmsEndMinute);
        m_txtSmsEndTime.setText(strTime);

        m_edtPhoneToSms.setText(m_rule.m_strPhoneToSms);
        
        // Uses the same mode mapping as the SMS switch above, applied to the phone fields.
        switch(m_rule.m_nPhoneMode) {
        case 0:
        	m_chkPhoneAllDayLong.setChecked(true);
        	m_chkPhoneTimeSpan.setChecked(false);
        	m_chkPhoneCancelRule.setChecked(false);
        	m_btnPhoneTimeSpanWrapper.setVisibility(View.GONE);
        	break;
        case 1:
        	m_chkPhoneAllDayLong.setChecked(false);
        	m_chkPhoneTimeSpan.setChecked(true);
        	m_chkPhoneCancelRule.setChecked(false);
        	m_btnPhoneTimeSpanWrapper.setVisibility(View.VISIBLE);
        	break;
        default:
        	m_chkPhoneAllDayLong.setChecked(false);
        	m_chkPhoneTimeSpan.setChecked(false);
        	m_chkPhoneCancelRule.setChecked(true);
        	m_btnPhoneTimeSpanWrapper.setVisibility(View.GONE);
        	break;
        }
        strTime = String.format("%02d:%02d", m_rule.m_nPhoneStartHour, m_rule.m_nPhoneStartMinute);
        m_txtPhoneStartTime.setText(strTime);
        strTime = String.format("%02d:%02d", m_rule.m_nPhoneEndHour, m_rule.m_nPhoneEndMinute);
        m_txtPhoneEndTime.setText(strTime);
        
        
        // Each row listener changes the three radios, the time rows' visibility and the mode
        // number together, matching the mapping used when loading.
        m_btnSmsAllDayLong.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				m_chkSmsAllDayLong.setChecked(true);
				m_chkSmsTimeSpan.setChecked(false);
				m_chkSmsCancelRule.setChecked(false);
				m_btnSmsTimeSpanWrapper.setVisibility(View.GONE);
				m_rule.m_nSmsMode = 0;
			}
        });
        m_btnSmsTimeSpan.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				m_chkSmsAllDayLong.setChecked(false);
				m_chkSmsTimeSpan.setChecked(true);
				m_chkSmsCancelRule.setChecked(false);
				m_btnSmsTimeSpanWrapper.setVisibility(View.VISIBLE);
				m_rule.m_nSmsMode = 1;
			}
        });
        m_btnSmsCancelRule.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				m_chkSmsAllDayLong.setChecked(false);
				m_chkSmsTimeSpan.setChecked(false);
				m_chkSmsCancelRule.setChecked(true);
				m_btnSmsTimeSpanWrapper.setVisibility(View.GONE);
				// Mode 2 is the value written for cancel; loading sends it, like any unknown
				// value, to the default branch.
				m_rule.m_nSmsMode = 2;
			}
        });
        
        m_btnPhoneAllDayLong.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				m_chkPhoneAllDayLong.setChecked(true);
				m_chkPhoneTimeSpan.setChecked(false);
				m_chkPhoneCancelRule.setChecked(false);
				m_btnPhoneTimeSpanWrapper.setVisibility(View.GONE);
				m_rule.m_nPhoneMode = 0;
			}
        });
        m_btnPhoneTimeSpan.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				m_chkPhoneAllDayLong.setChecked(false);
				m_chkPhoneTimeSpan.setChecked(true);
				m_chkPhoneCancelRule.setChecked(false);
				m_btnPhoneTimeSpanWrapper.setVisibility(View.VISIBLE);
				m_rule.m_nPhoneMode = 1;
			}
        });
        m_btnPhoneCancelRule.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				m_chkPhoneAllDayLong.setChecked(false);
				m_chkPhoneTimeSpan.setChecked(false);
				m_chkPhoneCancelRule.setChecked(true);
				m_btnPhoneTimeSpanWrapper.setVisibility(View.GONE);
				m_rule.m_nPhoneMode = 2;
			}
        });
        
        // Each time row opens an AlertDialog holding a fresh 24-hour TimePicker. The picker is not
        // given the stored time, so it opens at its own default.
        m_btnSmsStartTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
			    AlertDialog.Builder b = new AlertDialog.Builder(EncContactSettingActivity.this);
			    final TimePicker tmPicker = new TimePicker(EncContactSettingActivity.this);
			    tmPicker.setIs24HourView(true);
			    b.setView(tmPicker);
			    b.setPositiveButton(EncContactSettingActivity.this.getString(R.string.strOK), new DialogInterface.OnClickListener()
			    {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	// Only the OK button writes back: hour and minute go into the rule and the
                    	// label is re-rendered. Cancel leaves the rule untouched.
                    	m_rule.m_nSmsStartHour = tmPicker.getCurrentHour();
                    	m_rule.m_nSmsStartMinute = tmPicker.getCurrentMinute();
                        String strTime = String.format("%02d:%02d", m_rule.m_nSmsStartHour, m_rule.m_nSmsStartMinute);
                        m_txtSmsStartTime.setText(strTime);
                    }
                });
                
                b.setNegativeButton(EncContactSettingActivity.this.getString(R.string.strCancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    }
			    });
			    
			    AlertDialog d = b.create();
			    d.show();
				
			}
        	
        });

        // Sets the SMS end time. No ordering between start and end is enforced here, so a span
        // such as 22:00 to 06:00 is stored as given.
        m_btnSmsEndTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
			    AlertDialog.Builder b = new AlertDialog.Builder(EncContactSettingActivity.this);
			    final TimePicker tmPicker = new TimePicker(EncContactSettingActivity.this);
			    tmPicker.setIs24HourView(true);
			    b.setView(tmPicker);
			    b.setPositiveButton(EncContactSettingActivity.this.getString(R.string.strOK), new DialogInterface.OnClickListener()
			    {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	m_rule.m_nSmsEndHour = tmPicker.getCurrentHour();
                    	m_rule.m_nSmsEndMinute = tmPicker.getCurrentMinute();
                        String strTime = String.format("%02d:%02d", m_rule.m_nSmsEndHour, m_rule.m_nSmsEndMinute);
                        m_txtSmsEndTime.setText(strTime);
                    }
                });
                
                b.setNegativeButton(EncContactSettingActivity.this.getString(R.string.strCancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    }
			    });
			    
			    AlertDialog d = b.create();
			    d.show();
				
			}
        	
        });

       // Sets the phone start time, following the same OK-writes, Cancel-ignores pattern as the
       // SMS pickers.
       m_btnPhoneStartTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
			    AlertDialog.Builder b = new AlertDialog.Builder(EncContactSettingActivity.this);
			    final TimePicker tmPicker = new TimePicker(EncContactSettingActivity.this);
			    tmPicker.setIs24HourView(true);
			    b.setView(tmPicker);
			    b.setPositiveButton(EncContactSettingActivity.this.getString(R.string.strOK), new DialogInterface.OnClickListener()
			    {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	m_rule.m_nPhoneStartHour = tmPicker.getCurrentHour();
                    	m_rule.m_nPhoneStartMinute = tmPicker.getCurrentMinute();
                        String strTime = String.format("%02d:%02d", m_rule.m_nPhoneStartHour, m_rule.m_nPhoneStartMinute);
                        m_txtPhoneStartTime.setText(strTime);
                    }
                });
                
                b.setNegativeButton(EncContactSettingActivity.this.getString(R.string.strCancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    }
			    });
			    
			    AlertDialog d = b.create();
			    d.show();
				
			}
        	
        });

        // Sets the phone end time; like the others, it changes only the in-memory rule until
        // saveAndExit.
        m_btnPhoneEndTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
			    AlertDialog.Builder b = new AlertDialog.Builder(EncContactSettingActivity.this);
			    final TimePicker tmPicker = new TimePicker(EncContactSettingActivity.this);
			    tmPicker.setIs24HourView(true);
			    b.setView(tmPicker);
			    b.setPositiveButton(EncContactSettingActivity.this.getString(R.string.strOK), new DialogInterface.OnClickListener()
			    {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	m_rule.m_nPhoneEndHour = tmPicker.getCurrentHour();
                    	m_rule.m_nPhoneEndMinute = tmPicker.getCurrentMinute();
                        String strTime = String.format("%02d:%02d", m_rule.m_nPhoneEndHour, m_rule.m_nPhoneEndMinute);
                        m_txtPhoneEndTime.setText(strTime);
                    }
                });
                
                b.setNegativeButton(EncContactSettingActivity.this.getString(R.string.strCancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    }
			    });
			    
			    AlertDialog d = b.create();
			    d.show();
				
			}
        	
        });
        // Closing requires a stored native number. When PrivateDB returns an empty one, the user
        // is asked for it first, and saving then happens from that dialog's buttons instead.
        m_btnClose.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		    	String strPhoneNumber = PrivateDB.GetDB(getBaseContext()).getNativePhoneNumber();
		    	if(strPhoneNumber.length() == 0)
		    	{
		    		showSetPhoneNumber();
		    		return;
		    	}
		    	else
		    	{
		    		saveAndExit();
		    	}				
			}
        });
    }

    /**
     * Back takes the same path as the close button, so either route ends in saveAndExit. The
     * exception is the invalid-number Yes branch in showSetPhoneNumber, which only dismisses.
     */
    @Override
    public void onBackPressed()
    {
    	String strPhoneNumber = PrivateDB.GetDB(getBaseContext()).getNativePhoneNumber();
    	if(strPhoneNumber.length() == 0)
    	{
    		showSetPhoneNumber();
    		return;
    	}
    	else
    	{
    		saveAndExit();
    	}
    }    
    /**
     * Returns the SIM subscriber id from TelephonyManager; its only use is the value stored
     * alongside the user's own number.
     */
    String  getIMSI(Context c) 
    {     
        TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String s = telephonyManager.getSubscriberId();
        return s;
    }
    
    /**
     * Accepts exactly 11 characters starting with 13, 15 or 18. For example "13912345678" passes,
     * while "12912345678" and the 10-character "1391234567" fail. The remaining characters are not
     * checked, though the input box is numeric.
     */
    boolean isValidNumber(String strNum) 
    {
    	if(strNum.length() != 11)
    	{
    		return false;
    	}
    	
    	if(strNum.indexOf("13") == 0)
    	{
    		return true;
    	}
    	if(strNum.indexOf("15") == 0)
    	{
    		return true;
    	}
    	if(strNum.indexOf("18") == 0)
    	{
    		return true;
    	}
    	return false;
    }    
    
    /**
     * Asks for the device's own number. The OK handler keeps this dialog open on bad input by
     * clearing the dialog's private mShowing field through reflection, which makes the automatic
     * dismiss after the button press do nothing. It sets the field back to true once the dialog
     * may close.
     */
    void showSetPhoneNumber()
    {
    	AlertDialog.Builder b = new AlertDialog.Builder(EncContactSettingActivity.this);
    	b.setMessage(R.string.strInputSelfNumberEx1);
        View v = LayoutInflater.from(EncContactSettingActivity.this).inflate(R.layout.input_layout, null);
    	final EditText edtInput = (EditText)v.findViewById(R.id.inputName);
    	edtInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        b.setView(v);
        b.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogParent, int which) 
            {
    			// The input is trimmed first, so text made only of spaces counts as empty.
    			String strMyNumber = edtInput.getText().toString();
    			strMyNumber = strMyNumber.trim();
    			if(strMyNumber.length() == 0)
    			{
    				try 
    				{
						Toast.makeText(getBaseContext(), getString(R.string.strSelfNumberEmpty), Toast.LENGTH_SHORT).show();
						// getSuperclass is needed because the builder creates an AlertDialog and
						// mShowing is declared on Dialog. If the lookup throws, the error is only
						// logged and the dialog closes as usual.
						Field field = dialogParent.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						// 将mShowing变量设为false，使对话框不被关闭
						field.set(dialogParent, false);
						
					} catch (Exception e) {
						e.printStackTrace();
					} 
    				return;
    			}
    			
    			// An invalid number keeps this dialog open and asks for confirmation. Yes restores
    			// mShowing and dismisses it without storing the number or finishing, while No
    			// leaves it open for another try.
    			if(!isValidNumber(strMyNumber))
    			{
                    try {
                    	Field field = dialogParent.getClass().getSuperclass().getDeclaredField("mShowing");
                    	field.setAccessible(true);
                    	// 将mShowing变量设为false，使对话框不被关闭
                    	field.set(dialogParent, false);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }    				
    				
    			    // The confirmation dialog is independent of the parent, which stays on screen
    			    // behind it.
    			    AlertDialog.Builder b = new AlertDialog.Builder(EncContactSettingActivity.this);
    			    b.setMessage(R.string.strInvalidNumberTip);
    			    b.setPositiveButton(EncContactSettingActivity.this.getString(R.string.strYes), 
    			    	new DialogInterface.OnClickListener()
    			    {
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {
                            try {
                                // 利用Java反射机制去关闭dialog
                                Field field = dialogParent.getClass().getSuperclass().getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(dialogParent, true);
                				dialogParent.dismiss();
                            }
                            catch(Exception e) {
                            	e.printStackTrace();
                            }        				
                        }
                    });	
    			    
    			    b.setNegativeButton(EncContactSettingActivity.this.getString(R.string.strNo), 
    				   new DialogInterface.OnClickListener()
    				   {
   						public void onClick(DialogInterface dialog, int whichButton) 
                            {
    				}
        				    });
        		
        				    AlertDialog d = b.create();
        				    d.show();     				
    				
    				return;
    			}
    			
                // For valid input, mShowing is restored so that the automatic dismiss after OK
                // really closes the dialog.
                try {
	                Field field = dialogParent.getClass().getSuperclass().getDeclaredField("mShowing");
	                field.setAccessible(true);
	                // 将mShowing变量设为true，使对话框可以正常关闭
	                field.set(dialogParent, true);                    	
                } 
                catch(Exception e) 
                {
                	e.printStackTrace();
                }
    			
    			
    			// Stored as the number, a bar, then the subscriber id, under the user "AllUser". A
    			// null id becomes the text "null" through string concatenation.
    			String strIMSI = strMyNumber + "|" + getIMSI(getBaseContext());     			
    			PrivateDB.GetDB(getBaseContext()).saveOneUserSetting("AllUser", "IMSI", strIMSI);
    			
	            // Runs only after the number is stored, so the rule is saved and the activity
	            // finished in one step.
	            saveAndExit();
            }
        });
        
        // Cancelling skips storing a number but still saves the rule and finishes.
        b.setNegativeButton(getString(R.string.strCancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
	            saveAndExit();
            }
		});
        b.create().show();    	
    }    
    /**
     * Copies the edit box into the rule, persists it under the current user name, then closes the
     * activity. The copy has to come first, or typed text would not be saved.
     */
    void saveAndExit()
    {
		// save enc_contact_rule data
    	m_rule.m_strPhoneToSms = m_edtPhoneToSms.getText().toString();
    	PrivateDB.GetDB(getBaseContext()).saveEncContactRule(SettingInfo.getInstance().UserName, m_rule);
		finish();
    }    
    
}

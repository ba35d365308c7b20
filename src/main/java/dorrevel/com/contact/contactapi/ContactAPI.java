/*
 * Abstract gateway to the device address book and SMS store, with one implementation chosen per
 * platform level. getAPI creates that implementation once by reflection and caches it in a static
 * field, so every caller shares one instance and the Context it was given. The per-contact getters
 * take a contact id string, newContactList assembles Contact objects, and the SMS methods work on
 * thread ids and Sms objects.
 */
package dorrevel.com.contact.contactapi;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import dorrevel.com.contact.objects.Address;
import dorrevel.com.contact.objects.Contact;
import dorrevel.com.contact.objects.ContactList;
import dorrevel.com.contact.objects.Email;
import dorrevel.com.contact.objects.IM;
import dorrevel.com.contact.objects.Name;
import dorrevel.com.contact.objects.Note;
import dorrevel.com.contact.objects.Organization;
import dorrevel.com.contact.objects.Phone;
import dorrevel.com.contact.objects.Sms;
import dorrevel.com.contact.objects.SmsThread;
import dorrevel.com.contact.objects.SmsThreadList;

import java.util.ArrayList;

public abstract class ContactAPI {
	private static ContactAPI api = null;
	
	public abstract Intent getContactIntent();
	
	/**
	 * Lazily builds the shared instance: on API level 5 or higher the ContactAPISdk5 class is
	 * loaded by name, otherwise ContactAPISdk3. Loading by name keeps this class free of a
	 * compile-time reference to either one, and any reflection failure is rethrown as
	 * IllegalStateException.
	 */
	public static ContactAPI getAPI() {
		if( api == null ) {
			String clsname;
			if(Integer.parseInt(Build.VERSION.SDK) >= 5 )
				clsname = "dorrevel.com.contact.contactapi.ContactAPISdk5";
			else
				clsname = "dorrevel.com.contact.contactapi.ContactAPISdk3";
			try {
				Class<? extends ContactAPI> cls = Class.forName(clsname).asSubclass(ContactAPI.class);
				api = cls.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return api;
	}

	public abstract ArrayList<Name> getContactNames(String id);
    public abstract ArrayList<Phone> getPhoneNumbers(String id);
    public abstract ArrayList<Email> getEmailAddresses(String id);
    public abstract ArrayList<Address> getContactAddresses(String id);
    public abstract ArrayList<IM> getIM(String id);
    public abstract ArrayList<Organization> getContactOrg(String id);
    public abstract ArrayList<Note> getContactNotes(String id);
    public abstract boolean isFromSimcardEx(String name,String phone);
    
    //contact list provide objects
    public abstract Context getContext() ;
	public abstract void setContext(Context context);

	public abstract ContactList newContactList(boolean bGetAllInfo);
	public abstract long addContact(Contact contact);
	public abstract boolean delContact(String uriStr);
	
	//sms list provide objects
    public abstract SmsThreadList newSmsThreadList();
    public abstract ArrayList<Sms> newSmsList(int thread_id);
    public abstract boolean addSms(SmsThread st, ArrayList<Sms> sms);
    public abstract boolean delSmsThread(int threadId);
    public abstract boolean addSms(String recipientAddr,Sms sms);
    public abstract boolean delSms(int thread_id);
    
}

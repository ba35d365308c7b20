/*
 * Address-book access through the older Contacts provider tables (People, Phones, ContactMethods,
 * Organizations). setContext must run first because it supplies the ContentResolver every query
 * uses. newContactList walks all People rows through the field cur and, per row, calls the
 * per-contact getters; getContactNotes reads from that same cursor, so it depends on being called
 * inside that loop. Adding and deleting contacts and all SMS operations do nothing here and report
 * failure or empty results.
 */
package dorrevel.com.contact.contactapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;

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

public class ContactAPISdk3 extends ContactAPI {
	private Context m_context;
    private ContentResolver cr;
    /**
     * Cursor over People rows, opened by newContactList and still positioned on the contact being
     * assembled while the per-contact getters run.
     */
    private Cursor cur;
    
	public Cursor getCur() {
		return cur;
	}

	public void setCur(Cursor cur) {
		this.cur = cur;
	}

	@Override
	public Context getContext() {
		return m_context;
	}

	@Override
	public void setContext(Context ctx) {
		m_context = ctx;
		cr = m_context.getContentResolver(); 
	}
	
	@Override
	public Intent getContactIntent() {
		return new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
	}

	@Override
	public ContactList newContactList(boolean getAllInfo) {
		ContactList contacts = new ContactList();
		cur = cr.query(People.CONTENT_URI, null, 
				null, null, null); 
		if (cur.getCount() > 0) 
        { 
			Contact c;;
             while (cur.moveToNext()) {
                  c=new Contact(); 
                  String id = cur.getString(cur.getColumnIndex(People._ID));
                  c.setId(id);
                  c.setDisplayName(cur.getString(cur.getColumnIndex(People.DISPLAY_NAME)));
                  // Phones are looked up only when the row's primary phone id is set and greater
                  // than 0, which skips a query for contacts without a number.
                  if (!cur.isNull(cur.getColumnIndex(People.PRIMARY_PHONE_ID))
                		  && Integer.parseInt(cur.getString(cur.getColumnIndex(People.PRIMARY_PHONE_ID))) > 0) { 
                	  c.setPhones(getPhoneNumbers(id)); 
                  }
                  if(getAllInfo){
                	  c.setEmail(getEmailAddresses(id));
                	  c.setNotes(getContactNotes(id));
                	  c.setAddresses(getContactAddresses(id));
                	  c.setImAddresses(getIM(id)); 
                      c.setOrganization(getContactOrg(id));
                  }
                  contacts.addContact(c);
             } 
        } 
		return contacts;
	}
	
	@Override
    public  ArrayList<Name> getContactNames(String id){
    	ArrayList<Name> names=new ArrayList<Name>();
    	return names;
    }
    @Override
    public  ArrayList<Phone> getPhoneNumbers(String id){
    	ArrayList<Phone> phones=new ArrayList<Phone>();
    	// Selects every phone row whose person id equals the contact id; number and type are both
    	// read as strings.
    	Cursor pCur = cr.query( Contacts.Phones.CONTENT_URI, null, Contacts.Phones.PERSON_ID + " = ?", new String[] {id}, null);
		while (pCur.moveToNext()) { 
            Phone p=new Phone(pCur.getString( 
                             pCur.getColumnIndex(Contacts.Phones.NUMBER)),pCur.getString( 
                             pCur.getColumnIndex(Contacts.Phones.TYPE)));
            phones.add(p);
		} 
		pCur.close();
    	return phones;
    }
    @Override
    public  ArrayList<Email> getEmailAddresses(String id){
    	ArrayList<Email> emails=new ArrayList<Email>();
    	Cursor emailCur = cr.query( 
                           ContactMethods.CONTENT_EMAIL_URI, 
                           null, 
                           ContactMethods.PERSON_ID + " = ?", 
                           new String[] {id}, null); 
		while (emailCur.moveToNext()) { 
            Email e=new Email(
            		emailCur.getString( 
                             emailCur.getColumnIndex(ContactMethods.DATA)),
            		emailCur.getString(
                    		emailCur.getColumnIndex(ContactMethods.TYPE)));
            emails.add(e);
		} 
		emailCur.close();
    	return emails;
    }
    @Override
    public  ArrayList<Address> getContactAddresses(String id){
    	ArrayList<Address> addrList=new ArrayList<Address>();
    	// ContactMethods holds several kinds of entries, so the kind is filtered to postal
    	// addresses in addition to the person id.
    	String where=ContactMethods.PERSON_ID + " = ? AND "+
        ContactMethods.KIND + " = ?";
		String[] whereParameters = new String[]{id, 
		"vnd.android.cursor.item/postal-address"};
        Cursor addrCur = cr.query(ContactMethods.CONTENT_URI, null,
        where, whereParameters, null);
        while(addrCur.moveToNext()){
        	String addr=addrCur.getString( 
                    addrCur.getColumnIndex(ContactMethods.DATA));
        	String type=addrCur.getString( 
                    addrCur.getColumnIndex(ContactMethods.TYPE));
        	Address a=new Address(addr,type);
        	addrList.add(a);
        } 
        addrCur.close();
        return addrList;
    }
    @Override
    public  ArrayList<IM> getIM(String id){
    	ArrayList<IM> imList=new ArrayList<IM>();
    	String where=ContactMethods.PERSON_ID + " = ? AND "+
        ContactMethods.KIND + " = ?";
		String[] whereParameters = new String[]{id, 
		"vnd.android.cursor.item/jabber-im"};
        Cursor imCur = cr.query(ContactMethods.CONTENT_URI, null,
        where, whereParameters, null);
        // Only the first matching IM row is read, and it is dropped when its data string is empty,
        // so the list has zero or one entry.
        if (imCur.moveToFirst()) { 
            String imName=imCur.getString( 
                    imCur.getColumnIndex(ContactMethods.DATA));
            String imType=imCur.getString( 
                    imCur.getColumnIndex(ContactMethods.TYPE));
            if(imName.length()>0){
            	IM im=new IM(imName,imType);
            	imList.add(im);
            }
        } 
        imCur.close();
        return imList;
    }
    @Override
    public  ArrayList<Organization> getContactOrg(String id){
    	ArrayList<Organization> arOrgs=new ArrayList<Organization>();
    	String where=Contacts.Organizations.PERSON_ID + " = ?";
		String[] whereParameters = new String[]{id};
        Cursor orgCur = cr.query(Contacts.Organizations.CONTENT_URI, null,
        where, whereParameters, null);
        // Same pattern as getIM: only the first organization row counts, and it is skipped when
        // the company name is empty.
        if (orgCur.moveToFirst()) { 
            String orgName=orgCur.getString( 
                    orgCur.getColumnIndex(Contacts.Organizations.COMPANY));
            String title=orgCur.getString( 
                    orgCur.getColumnIndex(Contacts.Organizations.TITLE));
            if(orgName.length()>0){
            	Organization org=new Organization();
            	org.setOrganization(orgName);
            	org.setTitle(title);
            	arOrgs.add(org);
            }
        } 
        orgCur.close();
        return arOrgs;
    }
    // reads the notes of the contact the list cursor currently points to
    @Override
    public  ArrayList<Note> getContactNotes(String id){
    	// The id argument is not used; a call made outside newContactList's loop reads whatever
    	// row cur last pointed to. The list always has exactly one note, even when the column is
    	// empty.
    	ArrayList<Note> notes=new ArrayList<Note>();
    	Note n = new Note(cur.getString(
                cur.getColumnIndex(People.NOTES)));
    	notes.add(n);
		return notes;
    }
	@Override
	public long addContact(Contact contact) {
		// Adding is not supported here; -1 is returned without touching the provider.
		return -1;
	}
	
	@Override
	public boolean delContact(String id) {
		return false;
	}

	@Override
	public SmsThreadList newSmsThreadList() {
		// All SMS methods return empty results or false, with no provider access.
		return new SmsThreadList();
	}

	@Override
	public ArrayList<Sms> newSmsList(int thread_id) {
		return new ArrayList<Sms>();
	}

	@Override
	public boolean addSms(SmsThread st, ArrayList<Sms> smsList) {
		return false;
	}

	@Override
	public boolean delSmsThread(int threadId) {
		return false;
	}

	@Override
	public boolean addSms(String recipientAddr, Sms s) {
		return false;
	}

	@Override
	public boolean delSms(int id) {
		return false;
	}
	
    /**
     * Always false, whatever the name and phone.
     */
    public boolean isFromSimcardEx(String name, String phone) {
    	return false;
	}

}

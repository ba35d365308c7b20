/*
 * Reads, writes and deletes device contacts and SMS messages through Android content providers,
 * turning provider rows into the program's Contact, SmsThread and Sms objects and turning those
 * objects back into rows. setContext must run first, because it sets the Context and
 * ContentResolver that the provider calls rely on. Contacts are listed from ContactsContract, and
 * each detail kind is fetched by its own per-contact query; adding a contact creates an empty raw
 * contact and then writes one Data row per detail. SMS threads and messages come from the sms and
 * mms providers, with dates turned into "yyyy-MM-dd HH:mm:ss" text and parsed back from that text
 * when messages are inserted. SIM entries are read once into a static list and reused for later
 * lookups.
 */
package dorrevel.com.contact.contactapi;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony.Threads;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * Implements ContactAPI over the platform contact and SMS providers; the query, insert and delete
 * methods all go through the resolver held in cr.
 */
public class ContactAPISdk5 extends ContactAPI 
{		
	@Override
	public  Context getContext()
	{
		return m_context;
	}

	@Override
	public  void setContext(Context ctx)
	{
		// This is the only place cr is assigned, so any method that queries before this call
		// throws a NullPointerException on the null resolver.
		m_context = ctx;
		cr =	m_context.getContentResolver();
	}
	
	@Override
	public Intent getContactIntent()
	{
		return 	new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);	
	}
	
	private Context m_context;
	private ContentResolver cr; 
	/**
	 * Static, so the SIM list loaded by isFromSimcardEx is shared by every instance and stays as
	 * first loaded for the life of the class.
	 */
	private static ContactList m_simList = null ;
	
	/**
	 * Requires m_simList to be loaded already, which isFromSimcardEx does. A match needs the exact
	 * display name and the exact text of that entry's first number, with no normalization, so
	 * "0123" does not match a SIM number stored as "012 3". A null name, or a SIM entry with a
	 * null name, throws.
	 */
	boolean isInSimcard(String name, String number)
	{
		String simName       ;
		String simNumber ;
		
		for (int i=0;i < m_simList.getContacts().size(); i++)
		{
			Contact contact = m_simList.getContacts().get(i);
			simName  = contact.getDisplayName();
			
			if (name.compareTo(simName) == 0)
			{
				// Each SIM contact built by LoadSimcardContact carries exactly one phone, so index
				// 0 is its only number.
				simNumber = contact.getPhones().get(0).getNumber();
				if (number.compareTo(simNumber) == 0)
					return true;
			}
		}
		return  false;
	}
	
	//load sim card contact, 
	ContactList LoadSimcardContact(ContentResolver cr)
	{
		ContactList contacts = new ContactList();
		
	    // Reads the SIM's entries from the icc provider; each row supplies _id, name and number
	    // columns.
	    Uri uri = Uri.parse("content://icc/adn");  
        Cursor cur = cr.query(uri, null, null, null, null);  
        while(cur.moveToNext()) 
        {
        	Contact c = new Contact();
             
            String id = cur.getString(cur.getColumnIndex("_id"));  
            String name = cur.getString(cur.getColumnIndex("name"));  
            String phoneNumber = cur.getString(cur.getColumnIndex("number"));  
            
            c.setId(id);
            c.setDisplayName(name);
            
            // Every SIM number gets the fixed type string "1", and spaces are kept here, unlike in
            // getPhoneNumbers.
            Phone p = new Phone(phoneNumber,"1");        
            c.addPhone(p);
            
            contacts.addContact(c);       
        }
        cur.close();  
		return  contacts;
	}
	/**
	 * getContactList
	 */
	@Override
	public ContactList newContactList(boolean bGetAll)
	{
		ContactList contacts = new ContactList();

		// Rows come sorted by display name with locale-aware collation, so the list keeps the
		// order the device shows.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				null, null, null, ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
		
		if (cur.getCount() > 0) 
		{
			while (cur.moveToNext()) 
			{
				Contact c = new Contact();

				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
								
				c.setId(id);
				c.setDisplayName(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
				
				// With bGetAll false only the id and display name are filled. With true, each
				// contact costs up to six more provider queries, one per detail kind, so 100
				// contacts can mean 600 extra queries.
				if (bGetAll)
				{					
					// HAS_PHONE_NUMBER is read as text and parsed. When it is 0 the phone query is
					// skipped, and the contact keeps whatever phone list Contact starts with.
					if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) 
						c.setPhones(getPhoneNumbers(id));
					
					c.setEmail(getEmailAddresses(id));
					
					c.setNotes(getContactNotes(id));
					
					c.setAddresses(getContactAddresses(id));
					
					c.setImAddresses(getIM(id));
					
					c.setOrganization(getContactOrg(id));
				}
					
				contacts.addContact(c);
			}
		}
		cur.close();
		
		return contacts;
	}
	
	@Override
	public ArrayList<Name> getContactNames(String id)
	{
		ArrayList<Name> names = new ArrayList<Name>();
		
		// Data rows hold every detail kind, so the MIMETYPE filter keeps only structured-name
		// rows. A contact joined from several raw contacts yields one Name per matching row.
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND "	+ ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereParameters = new String[]{id,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
		Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);		
		
		while (nameCur.moveToNext()) 
		{
			// Email.RAW_CONTACT_ID names the raw_contact_id column that all Data rows share, so it
			// is valid for name rows; the same constant is reused for notes, addresses and
			// organizations.
			String rawId    = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID));
			
			String familyName   =  nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));  
			String givenName    =  nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			String middleName   =  nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
			
			Name n = new Name(familyName,givenName,middleName);
			
			n.setRawId(rawId);
			
			names.add(n);
		}
		nameCur.close();
		return names;
	}
	/*
	   Get Phone list of the contact
	 */
	@Override
	public ArrayList<Phone> getPhoneNumbers(String id)
	{
			ArrayList<Phone> phones = new ArrayList<Phone>();
			// Phone.CONTENT_URI already limits rows to phone entries, so only the contact id needs
			// filtering.
			Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
	        		null, 
	        		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
	        		new String[]{id}, 
	        		null);
			
	        while (pCur.moveToNext()) 
	        {         	
	        	// Records which raw contact each number belongs to. Below, the number loses only
	        	// space characters, so "+44 20 7946" becomes "+44207946" while dashes and brackets
	        	// stay; a null number would throw on replace.
	        	String rawId    = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
	        	
	        	//spaces are stripped from the number
	        	Phone p = new Phone(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", ""), pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
	        	p.setRawId(rawId);
	        	
	        	phones.add(p);
	        }
	        pCur.close();
	        return phones;
	}
	/*
	  get email address of the contact
	 */
	@Override
	public  ArrayList<Email> getEmailAddresses(String id)
	{
		ArrayList<Email> emails = new ArrayList<Email>();
				
		Cursor emailCur = cr.query( 
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
				new String[]{id}, null);
		while (emailCur.moveToNext()) 
		{ 

			String rawId    = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID));

			// Email.DATA is the address column; the type is kept as the provider's raw string.
			Email e = new Email(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
			e.setRawId(rawId);

			emails.add(e);
		}
		emailCur.close();

		return emails;
	}
	
	@Override
	public  ArrayList<Note> getContactNotes(String id)
	{
		
		ArrayList<Note> arNotes = new ArrayList<Note>();
       
	    String where  = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
	    String[] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
	    Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);
	    while (noteCur.moveToNext()) 
	    {	     	 	  
	         String rawId    = noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID));
	    	
	    	 String note=noteCur.getString(noteCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
	    	 // Notes that are null or empty are skipped, so blank note rows never reach the
	    	 // caller.
	    	 if( note != null && note.length()>0)

	    	 {
	    		 Note n = new Note(note);
	    		 n.setRawId(rawId);
	    		 arNotes.add(n);
	    	 }
	    }
	    noteCur.close();

	    return arNotes;
	}
	
	@Override
	public  ArrayList<Address>  getContactAddresses(String id)
	{
		ArrayList<Address> addrList = new ArrayList<Address>();
		
	     String where    = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";  
	        
	     String[] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};  
	        
	     Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);  
	        
		 // Every postal row is kept even when all of its fields are null. REGION is stored as the
		 // Address state, matching how addContact writes it back.
		 while (addrCur.moveToNext()) 
	     {
				 String rawId    = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID));
				  
				 String poBox     = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));  
				 String street     = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));  
				 String city  = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));  
				 String state     = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));  
				 String postalCode      = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));  
				 String country= addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));  
				 String type= addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)); 
	
				Address a = new Address(type,poBox,street,city,state,postalCode,country);
				a.setRawId(rawId);
				addrList.add(a);
	     }
		 addrCur.close();
		 
		 return  addrList;
	}
	
	@Override
	public  ArrayList<IM> getIM(String id)
	{
		 ArrayList<IM> imList = new ArrayList<IM>();
		
	    String where   = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";  
	    String[] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};  
	    Cursor imCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);  
	     
	    while(imCur.moveToNext()) 
	    {  
	           String imName = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));  
	           String imType = imCur.getString(imCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));         
		      
	    	 // Rows with empty IM data are skipped; a null DATA value throws here and the
	    	 // exception reaches the caller. No raw id is recorded for IM entries.
	    	 if( imName.length()>0)
	    	 {
	    	   IM im = new IM(imName, imType);               
	           imList.add(im);
	    	 }
	         
	     }  
	     imCur.close();
	     
	     return imList;
	}
	
	@Override
	public  ArrayList<Organization> getContactOrg(String id)
	{
		ArrayList<Organization> arOrgs = new ArrayList<Organization>();
	
	 String where =    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";  
	 String[] whereParameters = new String[]{id,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};  
	 Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where,  whereParameters, null);  
	 
	 while(orgCur.moveToNext()) 
	 {
		  String rawId    = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID));
		
		  // Organization.DATA is the same column as Organization.COMPANY, which addContact writes
		  // to.
		  String orgName  = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));  
		  String title    = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));  
		  
		  // A row is kept if either field is non-null, and empty strings are not copied. For
		  // example, company "" with title null still adds an Organization with neither field set.
		  if ( orgName != null || title != null )
		  {
		  	Organization org=new Organization();
		  	
		  	org.setRawId(rawId);
		  	
		  	if(orgName !=null && orgName.length()>0)
		  		org.setOrganization(orgName);
		  	
		  	if(title!=null && title.length()>0)
		  		org.setTitle(title);     
		  	
		  	arOrgs.add(org);
		  }
	 }  
	 orgCur.close();	 
	 
	 return  arOrgs;
	}
	
	/**
	 * Maps a raw contact to its aggregate contact id. Returns -1 when no raw contact has that id
	 * or the query throws; the finally block closes the cursor on every path, including the early
	 * return.
	 */
	public  long getContactId(long rawContactId)
	{
	    Cursor c = null;
	    try 
	    {
	        c = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts._ID+"="+rawContactId, null, null);
	        if ( ! c.moveToFirst() ) {
	            return -1;
	        }
	        return c.getLong(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	    finally
	    {
	        if (c != null)
	            c.close();
	    }
	    
	    return -1;
	}
	/**
	 * add contact to phone, and return its contact id
	 * @return contact id, -1 if it could not be found
	 */
	@Override
	public long addContact(Contact c)
	{
		// Stays -1 if the lookup finds no contact or an exception occurs before the lookup.
		long contactId = -1;
		
		try
		{
			// Empty values create a raw contact with no account columns set; ContentUris.parseId
			// takes its id from the last segment of the returned URI.
			ContentValues values = new ContentValues();			
			Uri rawContactUri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, values);
			long rawContactId = ContentUris.parseId(rawContactUri);	
			
			// Looked up before any Data rows are written, so the returned id is fixed at this
			// point and is not read again later.
			contactId =  getContactId(rawContactId);
			
			//simcard contact
			if (c.isFromSimCard())
			{
				// The SIM display name goes whole into FAMILY_NAME, with no given or middle name.
				values.clear();	
				values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, c.getDisplayName());  
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.RAW_CONTACT_ID,  rawContactId);  
				
				cr.insert(ContactsContract.Data.CONTENT_URI,values);  
			}
			else
			{
				//first name only
				if (c.getName().size() > 0)
				{
					// Only the first Name in the list is written; any further names are ignored,
					// and a contact with no names gets no name row.
					values.clear();	
					values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, c.getName().get(0).getFamilyName());  
					values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, c.getName().get(0).getGivenName());  
					values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, c.getName().get(0).getMiddleName());   		
					values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
					values.put(ContactsContract.Data.RAW_CONTACT_ID,  rawContactId);  
					
					cr.insert(ContactsContract.Data.CONTENT_URI,values);  
				}			
			}
			
			//phone numbers
			for (int i=0;i < c.getPhones().size();i++)
			{
				// values is cleared before each row, so no column carries over from one detail
				// into the next insert. Each row is tied to the new raw contact through
				// RAW_CONTACT_ID.
				values.clear();	
				values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, c.getPhones().get(i).getNumber());  
				values.put(ContactsContract.CommonDataKinds.Phone.TYPE, c.getPhones().get(i).getType());   
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.RAW_CONTACT_ID,  rawContactId);  
				
				cr.insert(ContactsContract.Data.CONTENT_URI,values);  
			}
						
			//email
			for (int i=0;i < c.getEmail().size();i++)
			{
				values.clear();	
				values.put(ContactsContract.CommonDataKinds.Email.DATA, c.getEmail().get(i).getAddress());  
				values.put(ContactsContract.CommonDataKinds.Email.TYPE, c.getEmail().get(i).getType());  
				
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.RAW_CONTACT_ID,  rawContactId);  
				
				cr.insert(ContactsContract.Data.CONTENT_URI,values);  
			}
						
			//address adds
			for (int i=0;i < c.getAddresses().size();i++)
			{
				values.clear();	
				
				// The Address fields map to StructuredPostal columns, with state written as
				// REGION, mirroring getContactAddresses.
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, c.getAddresses().get(i).getType());  
				
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, c.getAddresses().get(i).getPoBox());  
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, c.getAddresses().get(i).getStreet());  
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, c.getAddresses().get(i).getCity());  
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, c.getAddresses().get(i).getState());  
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, c.getAddresses().get(i).getPostalCode());  
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, c.getAddresses().get(i).getCountry());  	
				
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.RAW_CONTACT_ID,  rawContactId);  
				
				cr.insert(ContactsContract.Data.CONTENT_URI,values);  
			}

			//IM adds
			for (int i=0;i < c.getImAddresses().size();i++)
			{
				values.clear();	
				
				values.put(ContactsContract.CommonDataKinds.Im.DATA, c.getImAddresses().get(i).getName());  
				values.put(ContactsContract.CommonDataKinds.Im.TYPE, c.getImAddresses().get(i).getType());  
				
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.RAW_CONTACT_ID,  rawContactId);  
				
				cr.insert(ContactsContract.Data.CONTENT_URI,values);  
			 }
			
			//notes
			for (int i=0;i < c.getNotes().size();i++)
			{
				values.clear();	
				
				values.put(ContactsContract.CommonDataKinds.Note.NOTE, c.getNotes().get(i).getNote());  
				values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.Data.RAW_CONTACT_ID,  rawContactId);  
				
				cr.insert(ContactsContract.Data.CONTENT_URI,values);  
			}
	    
			//org 
			for (int i=0;i < c.getOrganization().size();i++)
			{
				values.clear();	
				
				 // The title and company go in exactly as the getters return them, so a missing
				 // field is written as null.
				 values.put(ContactsContract.CommonDataKinds.Organization.TITLE, c.getOrganization().get(i).getTitle());  
	             values.put(ContactsContract.CommonDataKinds.Organization.COMPANY,c.getOrganization().get(i).getOrganization());  
	             values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
	             values.put(ContactsContract.Data.RAW_CONTACT_ID,  rawContactId);
				
				 cr.insert(ContactsContract.Data.CONTENT_URI,values); 
			}
		}catch(Exception e){e.printStackTrace();}
		
		// Any exception stops the remaining inserts. Rows already written stay, and the id found
		// earlier is still returned.
		return contactId;
	}
	
	@Override
	public boolean delContact(String id)
	{
		int rows = 0;
		// The delete goes through the contact's lookup-key URI, which removes the aggregate
		// contact rather than a single raw contact.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID+"=?", new String[]{String.valueOf(id)}, null);
	    while (cur.moveToNext()) {
		  try{
			  
			String  lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,  lookupKey);
			// rows holds only the count from the last delete. An exception in any iteration is
			// swallowed and leaves rows unchanged.
			rows=cr.delete(uri, null, null);
			
		  }
		  catch(Exception e){}
		  
	    }
	    cur.close();
	    
	    // True only when the provider reports at least one deleted row, so an unknown id gives
	    // false.
	    if ( rows  > 0 )
	        return true;
	    else
	    	return false;
	    

	}
	
	/**
	 *  Resolve space separated recipient ids to their addresses
	 *  */
	public String getCanonicalAddresses(String recipient_ids)
	{
		// The ids are split on single spaces, so "3 7" gives two lookups. Each address found is
		// appended with a trailing space, so addresses "555" and "777" become "555 777" after the
		// final trim.
		String[] ids = recipient_ids.split(" ");
		String addressResult="";
		
	    for ( int i = 0; i < ids.length; ++i)
	    {
	          Uri urlAddr = Uri.parse("content://mms/");
	          // The projection text carries its own FROM and WHERE clauses and ends in a SQL
	          // comment marker, so the rest of the statement the provider builds is ignored. The
	          // query reads canonical_addresses rows by _id.
	          Cursor cur = cr.query(urlAddr, new String[]{ " * from canonical_addresses where _id='"+ids[i].toString()+"' --"}, null, null, null);
	          
	          if (cur.getCount() > 0) 
	          {
	               while (cur.moveToNext()) 
	               {
	                     cur.getString(cur.getColumnIndex("_id"));
	                     String address = cur.getString(cur.getColumnIndex("address"));
	                     
	                     addressResult += address+" ";
	               }
	           }      
	          cur.close();
	     }
	    
	    // Removes only the one trailing space the loop leaves. When no addresses are found, the
	    // result stays empty.
	    if (addressResult.length()>0 &&  addressResult.charAt(addressResult.length()-1)==' ')
	    {
	    	addressResult=addressResult.substring(0,addressResult.length()-1);
	    }

	    
	    return addressResult;
	}
	
	@Override
	public SmsThreadList newSmsThreadList()
	{
		SmsThreadList smsThreadList = new SmsThreadList();
	
		  Uri uri = Uri.parse("content://sms/");
          // Uses the same projection technique to select every column of the threads table, newest
          // first by date.
          Cursor cur = cr.query(uri, new String[]{ "* from threads--"}, null, null, "date DESC");
		
          if (cur.getCount() > 0) 
          {
               while (cur.moveToNext()) 
               {
            	   SmsThread smsThread = new SmsThread();
            	   
            	   smsThread.setId(cur.getInt(cur.getColumnIndex(ThreadsColumns._ID)));
            	   
            	   // addSms parses with this same pattern, and the two must stay identical.
            	   SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           	       
            	   // Provider dates are milliseconds since the epoch and are formatted in the
            	   // device's default time zone; for example, 0 ms in UTC gives "1970-01-01
            	   // 00:00:00".
            	   Date d=new Date(cur.getLong(cur.getColumnIndex(ThreadsColumns.DATE)));
            	   
            	   smsThread.setDate(fmt.format(d));
            	   smsThread.setError(cur.getInt(cur.getColumnIndex(ThreadsColumns.ERROR)));
            	   smsThread.setHasAttachment(cur.getInt(cur.getColumnIndex(ThreadsColumns.HAS_ATTACHMENT)));
            	   
            	   int messageCount=cur.getInt(cur.getColumnIndex(ThreadsColumns.MESSAGE_COUNT));
            	   smsThread.setMessageCount(messageCount);
            	   
            	   smsThread.setRead(cur.getInt(cur.getColumnIndex(ThreadsColumns.READ)));
            	   
            	   // Recipient ids are space-separated canonical address ids; they are resolved
            	   // just below with one extra query per id.
            	   String recipientIds=cur.getString(cur.getColumnIndex(ThreadsColumns.RECIPIENT_IDS));
            	   smsThread.setRecipientId(recipientIds);
            	   
            	   smsThread.setSnippet(cur.getString(cur.getColumnIndex(ThreadsColumns.SNIPPET)));
            	   
        		   smsThread.setSnippet_cs(cur.getInt(cur.getColumnIndex(ThreadsColumns.SNIPPET_CHARSET)));
        		   
        		   smsThread.setType(cur.getInt(cur.getColumnIndex(ThreadsColumns.TYPE)));
        		   
        		   // This address is replaced by the recipient_address column inside the try block
        		   // whenever that read succeeds.
        		   smsThread.setRecipientAddr(getCanonicalAddresses(recipientIds));
        		   	
        		   	//columns that not every provider has
        			try
        		   	{
						// If any read here throws, the catch swallows the error and the rest of
						// the block is skipped, so fields assigned before the failing column keep
						// their values.
						smsThread.setUnread(cur.getInt(cur.getColumnIndex("unread_count")));
						smsThread.setRecipientAddr(cur.getString(cur.getColumnIndex("recipient_address")));
	    		    	smsThread.setName(cur.getString(cur.getColumnIndex("name")));    		    	
	    				smsThread.setBody(cur.getString(cur.getColumnIndex("body")));
	    				smsThread.setPriority(cur.getInt(cur.getColumnIndex("priority")));
        			}
        			catch(Exception e){}
     				
     				// Threads whose message count is zero are dropped from the list.
     				if ( messageCount>0 )
     				     smsThreadList.addSmsThread(smsThread);
               }
          }
          cur.close();
		return smsThreadList;
	}
	
	@Override
	public ArrayList<Sms> newSmsList(int thread_id)
	{
		ArrayList<Sms> smsList = new ArrayList<Sms>(); 
	
	    Uri uri= Uri.parse("content://sms/conversations");
        // Messages for one thread come from the conversations URI with the thread id appended,
        // newest first.
        uri=Uri.withAppendedPath(uri, Integer.toString(thread_id));
		Cursor cur = cr.query(uri, null, null, null, "date DESC");
		
        if ( cur.getCount() > 0 ) 
        {
             while (cur.moveToNext()) 
             {     	
            	  Sms sms= new Sms();
            	  
            	  sms.setId(cur.getInt(cur.getColumnIndex("_id")));
            	  
            	  sms.setThreadId(cur.getInt(cur.getColumnIndex("thread_id")));
            	  
            	  // Uses the same pattern that addSms parses, so a date produced here can be
            	  // inserted back without change.
            	  SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       	       
            	  Date d=new Date(cur.getLong(cur.getColumnIndex("date")));
       	          sms.setDate(fmt.format(d));
       	          sms.setType(cur.getInt(cur.getColumnIndex("type")));
       	          
				  sms.setBody(cur.getString(cur.getColumnIndex("body")));
				  
				  // The address column is stored as the from number whatever the message type is.
				  sms.setFromNO(cur.getString(cur.getColumnIndex("address")));
				  
				  sms.setSubject(cur.getString(cur.getColumnIndex("subject")));
				  				  
				  // The contact is left empty; no contact lookup is made for messages.
				  sms.setContact("");
				  
				  smsList.add(sms);
             }
        }
        cur.close();
		
		return smsList;
	}
	
	//add sms
	@Override
	public boolean addSms(SmsThread st, ArrayList<Sms> smsList)
	{
		boolean bResult=false;
		
		try
		{
			ContentValues vals = new ContentValues();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// All messages go into one thread, found or created from the recipient addresses split
			// on spaces. The HashSet drops duplicates, so "555 555" counts as a single recipient.
			long threadId = Threads.getOrCreateThreadId(m_context,new HashSet<String>(Arrays.asList(st.getRecipientAddr().split(" "))));
		  	
	        Uri uri = Uri.parse("content://sms/");
			  
		    for ( int i=0; i< smsList.size();i++ ) 
	        {     	 
		    	vals.clear();
		    	 
		    	// The caller's message id is written as _id, together with the thread id resolved
		    	// above.
		    	vals.put("_id",smsList.get(i).getId());
	       	    vals.put("thread_id", threadId);
	       	    vals.put("type", smsList.get(i).getType());
			        
	       	    vals.put("address", smsList.get(i).getFromNO());
                    
                try 
                {
                	// On a ParseException the date column is simply left out and the message is
                	// still inserted.
                	vals.put("date", fmt.parse(smsList.get(i).getDate()).getTime());
                } 
                catch (ParseException e) 
                {
                	e.printStackTrace();
                }
                
                vals.put("subject", smsList.get(i).getSubject());
                
				vals.put("body",  smsList.get(i).getBody());
				
				//mark as read
				vals.put("read", 1);
			
			    cr.insert(uri, vals);
	        }
			    
		    // Returns true once every message is inserted. Any other exception ends the loop
		    // early, leaves earlier inserts in place, and returns false.
		    return true;
		    	        
		}catch(Exception e){e.printStackTrace();}
		
		return bResult;
	}

	//del sms
	 @Override
	 public boolean delSmsThread(int thread_id)
	 {
		 boolean bResult=false;
		 
		try
		{		  
			Uri uri = Uri.parse("content://sms/conversations");
			uri=Uri.withAppendedPath(uri, Integer.toString(thread_id));
			
			// The provider's deleted-row count is not checked, so true only means no exception was
			// thrown, even when no such thread existed.
			cr.delete(uri, null, null);
			
			bResult=true;
		}
		catch(Exception e){e.printStackTrace();}
		
		return bResult;
	 }
	 
	 @Override
	 public boolean delSms(int id)
	 {
		 boolean bResult=false;
		 
		try
		{		  
			Uri uri = Uri.parse("content://sms/");
			uri=Uri.withAppendedPath(uri, Integer.toString(id));
			
			// As with thread deletion, true is returned whenever no exception occurs, whether or
			// not a message with that id existed.
			cr.delete(uri, null, null);
			
			bResult=true;
		}
		catch(Exception e){e.printStackTrace();}
		
		return bResult;
	 }

	@Override
	public boolean addSms(String recipientAddr, Sms sms) 
	{	
		boolean bResult=false;
		try
		{
			ContentValues vals = new ContentValues();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The thread is found or created from the space-separated recipient set, as in the
			// list version of addSms.
			long threadId = Threads.getOrCreateThreadId(m_context,new HashSet<String>(Arrays.asList(recipientAddr.split(" "))));
		  	
	        Uri uri = Uri.parse("content://sms/");
			  
	    	vals.put("_id",sms.getId());
       	    vals.put("thread_id", threadId);
       	    vals.put("type", sms.getType());
		        
       	    vals.put("address", sms.getFromNO());
                
            try 
            {
            	// A date that does not match the pattern is only logged; the message is inserted
            	// without a date column.
            	vals.put("date", fmt.parse(sms.getDate()).getTime());
            } 
            catch (ParseException e) 
            {
            	e.printStackTrace();
            }
            
            vals.put("subject", sms.getSubject());
            
			vals.put("body",  sms.getBody());
			
			//mark as read
			vals.put("read", 1);
		
		    cr.insert(uri, vals);
		    
		    // Reached only when the insert returned without throwing; any exception earlier leaves
		    // the result false.
		    bResult=true;
		}
		catch(Exception e){e.printStackTrace();}
		
		return bResult;
	}

	@Override
	public boolean isFromSimcardEx(String name, String number) 
	{	
	    // The SIM list is loaded on first use only, then reused from the static field for every
	    // later call from any instance.
	    if (m_simList==null)
	    	m_simList = LoadSimcardContact(cr);
	    
	    return isInSimcard(name,number);
	}	
}

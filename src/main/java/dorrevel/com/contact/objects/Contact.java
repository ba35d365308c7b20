/*
 * Holds one address-book contact as a display name, an id and seven lists of detail rows (names,
 * phones, emails, notes, addresses, IM handles, organizations), each row carrying its own raw id.
 * retrieveInfo fills the lists once from the ContactAPI singleton and marks the contact as loaded.
 * toXml and parseXml turn the same fields into a Person document and back, so the two must agree
 * on tag and attribute names. Static helpers insert and delete rows on the SIM through the icc/adn
 * content URI, pack a string into a byte array, and look up a display name by phone number.
 */
package dorrevel.com.contact.objects;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Xml;

import dorrevel.com.contact.contactapi.ContactAPI;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Contact {
	private String id;
	private String displayName;
	
	/**
	 * Each list starts empty. The setters store the caller's list itself and the getters return
	 * the live list, so edits made through either side show up in this contact.
	 */
	private ArrayList<Name> names;
	private ArrayList<Phone> phones;
	private ArrayList<Email> emails;
	private ArrayList<Note> notes;
	private ArrayList<Address> addresses;
	private ArrayList<IM> imAddresses;
	private ArrayList<Organization> organizations;
	
	/**
	 * Selection flag that this class only stores and returns.
	 */
	private boolean selected;
	
	/**
	 * Set by retrieveInfo after it loads the lists. While it is true, later retrieveInfo calls
	 * return at once, so setDetailRetrieved(false) is needed before a reload.
	 */
	private boolean detailRetrieved;
	/**
	 * Set by retrieveInfo from the first phone number, or read from the fromSim attribute by
	 * parseXml.
	 */
	private boolean fromSimcard;
	
	public Contact() {
		id = "";
		displayName = "";
		selected = false;
		detailRetrieved = false;
		fromSimcard = false;
		
		names = new ArrayList<Name>();
		phones = new ArrayList<Phone>();
		emails = new ArrayList<Email>();
		notes = new ArrayList<Note>();
		addresses = new ArrayList<Address>();
		imAddresses = new ArrayList<IM>();
		organizations = new ArrayList<Organization>();

	}

	public ArrayList<Organization> getOrganization() {
		return organizations;
	}

	public void setOrganization(ArrayList<Organization> organization) {
		this.organizations = organization;
	}
	
	public ArrayList<Name> getName() {
		return names;
	}

	public void setNames(ArrayList<Name> names) {
		this.names = names;
	}

	public ArrayList<IM> getImAddresses() {
		return imAddresses;
	}
	
	public void setImAddresses(ArrayList<IM> imAddresses) {
		this.imAddresses = imAddresses;
	}

	public void addImAddresses(IM imAddr) {
		this.imAddresses.add(imAddr);
	}
	public ArrayList<Note> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<Note> notes) {
		this.notes = notes;
	}

	public void addNote(Note note) {
		this.notes.add(note);
	}
	
	public ArrayList<Address> getAddresses() {
		return addresses;
	}

	public void setAddresses(ArrayList<Address> addresses) {
		this.addresses = addresses;
	}

	public void addAddress(Address address) {
		this.addresses.add(address);
	}
	
	public ArrayList<Email> getEmail() {
		return emails;
	}
	
	public void setEmail(ArrayList<Email> email) {
		this.emails = email;
	}
	
	public void addEmail(Email email) {
		this.emails.add(email);
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) { 
		this.id = id;
	}
	
	public String getDisplayName() {
		// parseXml assigns displayName straight from an attribute, which is null when the
		// attribute is missing, so the getter maps null to an empty string.
		return displayName == null ? "" : displayName;
	}
	
	public void setDisplayName(String dName) { 
		this.displayName = dName == null ? "" : dName; 
	}
	
	public ArrayList<Phone> getPhones() {
		return phones;
	}
	
	public void setPhones(ArrayList<Phone> phone) {
		this.phones = phone;
	}
	
	public void addPhone(Phone phone) {
		this.phones.add(phone);
	}
	
	public void setSelected(boolean bSelected) {
		this.selected = bSelected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public boolean isDetailRetrieved() {
		return detailRetrieved;
	}
	
	public void setDetailRetrieved(boolean detailRetrieved) {
		this.detailRetrieved = detailRetrieved;
	}
	
	public boolean isFromSimCard() {
		return fromSimcard;
	}
	
	public void setFromSimCard(boolean from) {
		this.fromSimcard = from;
	}
	
	/**
	 * Loads every detail list for the current id through ContactAPI, one lookup per list, then
	 * decides fromSimcard. The id must be set first, because every lookup is keyed by it.
	 */
	public void retrieveInfo() {
		if (detailRetrieved) return;
				
		// Clearing before the replace also empties the old list object, so any list a caller got
		// from a getter earlier ends up empty rather than holding stale rows.
		names.clear();
		this.setNames(ContactAPI.getAPI().getContactNames(id));
		
		phones.clear();
		this.setPhones(ContactAPI.getAPI().getPhoneNumbers(id));

		addresses.clear();
		this.setAddresses(ContactAPI.getAPI().getContactAddresses(id));
		
		emails.clear();
		this.setEmail(ContactAPI.getAPI().getEmailAddresses(id));
		
		imAddresses.clear();
		this.setImAddresses(ContactAPI.getAPI().getIM(id));
		
		notes.clear();
		this.setNotes(ContactAPI.getAPI().getContactNotes(id));
		
		organizations.clear();
		this.setOrganization(ContactAPI.getAPI().getContactOrg(id));
		
		// Only the display name and the first phone number are passed to the SIM check. A contact
		// with no phones is treated as not from the SIM without asking.
		if (this.getPhones().size() > 0)
			fromSimcard = ContactAPI.getAPI().isFromSimcardEx(this.getDisplayName(), this.getPhones().get(0).getNumber());
		else
			fromSimcard = false;
		
		// Set last, so if any lookup above throws, the flag stays false and the next call tries
		// again.
		detailRetrieved = true;
	}
	
	/**
	 * Writes the contact as one Person element with id, displayname and fromSim attributes. It
	 * then writes one child section per list in the order Name, Phone, Email, IM, Note, Address,
	 * Organization, each holding one item element per row with its fields as attributes.
	 */
	public String toXml() {
		String xmlStr = "";
		
		StringWriter xmlWriter = new StringWriter();
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			xmlSerializer.setOutput(xmlWriter);
			
			xmlSerializer.startDocument("UTF-8", true);
			
			xmlSerializer.startTag("", "Person");
			xmlSerializer.attribute("", "id", id);
			xmlSerializer.attribute("", "displayname", displayName);
			xmlSerializer.attribute("", "fromSim", Boolean.toString(fromSimcard));
			
			xmlSerializer.startTag("", "Name");
			// count is the list size, e.g. 2 for two names. parseXml never reads it and instead
			// collects item elements one by one.
			xmlSerializer.attribute("", "count", Integer.toString(names.size()));
			for (int i = 0; i < names.size(); i++) {
				xmlSerializer.startTag("", "item");
				xmlSerializer.attribute("", "rawid", names.get(i).getRawId());
				xmlSerializer.attribute("", "fn", names.get(i).getFamilyName());
				xmlSerializer.attribute("", "gn", names.get(i).getGivenName());
				xmlSerializer.attribute("", "mn", names.get(i).getMiddleName());
				xmlSerializer.endTag("", "item");
			}
			xmlSerializer.endTag("", "Name");
			
			xmlSerializer.startTag("", "Phone");
			xmlSerializer.attribute("", "count", Integer.toString(phones.size()));
			for (int i = 0; i < phones.size(); i++) {
				xmlSerializer.startTag("", "item");
				xmlSerializer.attribute("", "rawid", phones.get(i).getRawId());
				xmlSerializer.attribute("", "type", phones.get(i).getType());
				xmlSerializer.attribute("", "number", phones.get(i).getNumber());
				xmlSerializer.endTag("", "item");
			}
			xmlSerializer.endTag("", "Phone");
			
			xmlSerializer.startTag("", "Email");
			xmlSerializer.attribute("", "count", Integer.toString(emails.size()));
			for (int i = 0; i < emails.size(); i++) {
				xmlSerializer.startTag("", "item");
				xmlSerializer.attribute("", "rawid", emails.get(i).getRawId());
				xmlSerializer.attribute("", "type", emails.get(i).getType());
				xmlSerializer.attribute("", "address", emails.get(i).getAddress());
				xmlSerializer.endTag("", "item");
			}
			xmlSerializer.endTag("", "Email");
			
			xmlSerializer.startTag("", "IM");
			xmlSerializer.attribute("", "count", Integer.toString(imAddresses.size()));
			for (int i = 0; i < imAddresses.size(); i++) {
				xmlSerializer.startTag("", "item");
				xmlSerializer.attribute("", "rawid", imAddresses.get(i).getRawId());
				xmlSerializer.attribute("", "type", imAddresses.get(i).getType());
				xmlSerializer.attribute("", "name", imAddresses.get(i).getName());
				xmlSerializer.endTag("", "item");
			}
			xmlSerializer.endTag("", "IM");
			
			xmlSerializer.startTag("", "Note");
			xmlSerializer.attribute("", "count", Integer.toString(notes.size()));
			for (int i = 0; i < notes.size(); i++) {
				xmlSerializer.startTag("", "item");
				xmlSerializer.attribute("", "rawid", notes.get(i).getRawId());
				xmlSerializer.attribute("", "note", notes.get(i).getNote());
				xmlSerializer.endTag("", "item");
			}
			xmlSerializer.endTag("", "Note");
			
			xmlSerializer.startTag("", "Address");
			xmlSerializer.attribute("", "count", Integer.toString(addresses.size()));
			for (int i = 0; i < addresses.size(); i++) {
				xmlSerializer.startTag("", "item");
				xmlSerializer.attribute("", "rawid", addresses.get(i).getRawId());
				xmlSerializer.attribute("", "type", addresses.get(i).getType());
				xmlSerializer.attribute("", "poBox", addresses.get(i).getPoBox());
				xmlSerializer.attribute("", "street", addresses.get(i).getStreet());
				xmlSerializer.attribute("", "city", addresses.get(i).getCity());
				xmlSerializer.attribute("", "state", addresses.get(i).getState());
				xmlSerializer.attribute("", "postalCode", addresses.get(i).getPostalCode());
				xmlSerializer.attribute("", "country", addresses.get(i).getCountry());
				xmlSerializer.endTag("", "item");
			}
			xmlSerializer.endTag("", "Address");
			
			// Unlike the other sections, Organization gets no count attribute.
			xmlSerializer.startTag("", "Organization");
			for (int i = 0; i < organizations.size(); i++) {
				xmlSerializer.startTag("", "item");
				xmlSerializer.attribute("", "rawid", organizations.get(i).getRawId());
				xmlSerializer.attribute("", "title", organizations.get(i).getTitle());
				xmlSerializer.attribute("", "organization", organizations.get(i).getOrganization());
				xmlSerializer.endTag("", "item");
			}
			xmlSerializer.endTag("", "Organization");
			
			xmlSerializer.endTag("", "Person");

			xmlSerializer.endDocument();
			
			xmlStr = xmlWriter.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return xmlStr;
	}
	
	/**
	 * Reads a document in the layout toXml writes and adds its rows to the lists. With bClear
	 * false the rows are appended to what is already there, so parsing the same string twice
	 * doubles every list. The Person attributes overwrite id, displayName and fromSimcard, while
	 * detailRetrieved and selected are left as they were.
	 */
	public void parseXml(String xmlStr, boolean bClear) {
		String name;
    	
    	String strCurrentParentTag = "";
    	
    	if (bClear){
    		names.clear();
    		phones.clear();
    		emails.clear();
    		imAddresses.clear();
    		addresses.clear();
    		notes.clear();
    		organizations.clear();
    	}
    	
    	try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlStr));
			int eventType = xpp.getEventType();
			
			// Pull loop: only START_TAG events do work. The other event cases are empty and just
			// advance to the next event.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					
					// A missing attribute gives null here. id and displayName take it as is, and
					// Boolean.parseBoolean(null) yields false for fromSimcard.
					if (name.equals("Person")) {
						id = xpp.getAttributeValue("", "id");
						displayName = xpp.getAttributeValue("", "displayname");
						fromSimcard = Boolean.parseBoolean(xpp.getAttributeValue("", "fromSim"));
					}
					else if (xpp.getName().equals("Phone") || xpp.getName().equals("Email")
							|| xpp.getName().equals("IM")
							|| xpp.getName().equals("Address")
							|| xpp.getName().equals("Note")
							|| xpp.getName().equals("Name")
							|| xpp.getName().equals("Organization"))
	    			{
						// Remembers the last section tag seen. It is not reset at END_TAG, so an
						// item after a closing section tag still goes to the last section opened,
						// and an item before any section tag is dropped.
						strCurrentParentTag = name;
	    			}				
					else if (xpp.getName().equals("item")) {
						if (strCurrentParentTag.equals("Name")) {
							String rawId;
							String fn, gn, mn;
							
							rawId = xpp.getAttributeValue("", "rawid");
							fn = xpp.getAttributeValue("", "fn");
							gn = xpp.getAttributeValue("", "gn");
							mn = xpp.getAttributeValue("", "mn");
							
							Name p = new Name(fn,gn,mn);
							p.setRawId(rawId);
							
							names.add(p);
						}
						else if (strCurrentParentTag.equals("Phone")) {
							String rawId, type,number;
							
							rawId = xpp.getAttributeValue("", "rawid");
							type = xpp.getAttributeValue("", "type");
							number = xpp.getAttributeValue("", "number");
							
							Phone p = new Phone(number, type);
							p.setRawId(rawId);
							
							phones.add(p);
						}
						else if (strCurrentParentTag.equals("Email")) {
							String rawId, type, address;
							
							rawId = xpp.getAttributeValue("", "rawid");
							type = xpp.getAttributeValue("", "type");
							address = xpp.getAttributeValue("", "address");
							
							Email p = new Email(address, type);
							p.setRawId(rawId);
							
							emails.add(p);
						}
						else if (strCurrentParentTag.equals("IM")) {
							String rawId, type, imname;
							
							rawId = xpp.getAttributeValue("", "rawid");
							type = xpp.getAttributeValue("", "type");
							imname = xpp.getAttributeValue("", "name");
							
							IM p = new IM(imname, type);
							p.setRawId(rawId);
							
							imAddresses.add(p);
						}
						else if (strCurrentParentTag.equals("Address")) {
							String rawId, type, poBox, street, city, state, postalCode, country;
							
							rawId = xpp.getAttributeValue("", "rawid");
							type = xpp.getAttributeValue("", "type");
							poBox = xpp.getAttributeValue("", "poBox");
							street = xpp.getAttributeValue("", "street");
							city = xpp.getAttributeValue("", "city");
							state = xpp.getAttributeValue("", "state");
							postalCode = xpp.getAttributeValue("", "postalCode");
							country = xpp.getAttributeValue("", "country");
							
							Address p = new Address(type, poBox, street, city, state, postalCode, country);
							p.setRawId(rawId);
							
							addresses.add(p);
						}
						else if (strCurrentParentTag.equals("Note")) {
							String rawId, note;
							rawId = xpp.getAttributeValue("", "rawid");
							note = xpp.getAttributeValue("", "note");
							
							Note n = new Note(note);
							n.setRawId(rawId);
							
							notes.add(n);
						}
						else if (strCurrentParentTag.equals("Organization")) {
							String rawId, title, organization;
							rawId = xpp.getAttributeValue("", "rawid");
							title = xpp.getAttributeValue("", "title");
							organization = xpp.getAttributeValue("", "organization");
							
							Organization n = new Organization(organization, title);
							n.setRawId(rawId);
							
							organizations.add(n);
						}
					}
					break;
				case XmlPullParser.END_TAG:
				
					break;
				case XmlPullParser.TEXT:
					
					break;
				}
				// An IOException from reading the next event ends the loop quietly, keeping every
				// row added so far.
				try{
					eventType = xpp.next();
				}catch (IOException e){
					break;
				}
			}
			
			return;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the SIM entry whose tag and number equal the given values, through the icc/adn
	 * content provider.
	 */
	public static boolean SimDelete(ContentResolver cr, String name , String number){		
		try{ 
			Uri uri = Uri.parse("content://icc/adn"); 
			// The where clause matches both columns, e.g. name Ann and number 123 give tag='Ann'
			// AND number='123'.
			String where = "tag='" + name+"'"; 
			where += " AND number='" + number+"'";

			// Returns true whenever delete does not throw, whatever number of rows it removed. Any
			// exception gives false.
			cr.delete(uri, where, null);
			return true;
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Packs a string into 2n+1 bytes: a fixed first byte of -128, then each char as its high byte
	 * followed by its low byte. For "AB" the result is {-128, 0, 65, 0, 66}.
	 */
	public static byte[] gbEncoding(final String gbString) {

		byte[] result = new byte[2*gbString.length()+1];
		result[0] = -128;

		for (int i = 0; i < gbString.length(); i++) {
			char c = gbString.charAt(i);
			char tmp = c ;
			// The (byte) cast keeps only the low 8 bits, so c >> 8 gives the high byte and the
			// plain cast of tmp gives the low byte.
			result[2*i+1] = (byte) (c >> 8);
			result[2*i+2] = (byte) tmp;
		}

		return result;
	}
	
	/**
	 * Inserts a tag/number row into the SIM through the icc/adn content provider and reports
	 * whether the insert took.
	 */
	public static boolean SimAdd(ContentResolver cr, String name, String number)
	{		
		try {
			Uri uri = Uri.parse("content://icc/adn");
			ContentValues cv = new ContentValues();
			cv.put("tag", name);
			cv.put("number", number);
			Uri newSimRow = cr.insert(uri, cv);//记录插入到SIM卡中
			// Success needs a non-null row URI whose text is not exactly AdnFull. A null URI or
			// any exception counts as failure.
			if (newSimRow != null && newSimRow.toString().compareTo("AdnFull") != 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Looks up the display name for a phone number through the PhoneLookup filter URI. Returns
	 * null when the query gives no cursor, an empty string when no contact matches, and otherwise
	 * the name from the first matching row.
	 */
	public static String getContactName(Context context, String phoneNumber) {  
	    ContentResolver cr = context.getContentResolver();  
	    String contactName = null;
	    // Uri.encode escapes characters such as + or spaces so the number forms one path segment
	    // of the filter URI.
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));  
	    Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);  
	    
	    if (cursor == null) return null;
	      
	    contactName = "";
	    if (cursor.moveToFirst()){
	    	contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)); 
	    }
	    
	    if(cursor != null && !cursor.isClosed()) {  
		    cursor.close();
	    }
	    
	    return contactName;  
	}  
}

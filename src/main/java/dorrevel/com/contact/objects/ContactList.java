package dorrevel.com.contact.objects;

import java.util.ArrayList;

/**
 * getContacts hands out the live list, so changes made through it show here.
 */
public class ContactList {
	private ArrayList<Contact> contacts = null;
	
	public ContactList()
	{
		contacts = new ArrayList<Contact>();
	}

	public ArrayList<Contact> getContacts() {
		return contacts;
	}
	
	public void addContact(Contact node) {
		this.contacts.add(node);
	}
}

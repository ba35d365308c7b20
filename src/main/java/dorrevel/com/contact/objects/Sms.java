/*
 * Holds one text message with ids, type, sender number, subject, body, date, a contact name and a
 * selection flag, all defaulting to zero or empty strings. toXml writes it as a single item
 * element whose attributes hold every field except contactName and selected, and parseXml reads
 * that layout back into the same object.
 */
package dorrevel.com.contact.objects;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Sms {
	private boolean selected;
	private int id;
	private int threadId;
	private String subject;
	private String body;
	private String fromNO;
	private String contactName;
	/**
	 * date is kept as a string exactly as set. Nothing here parses or formats it.
	 */
	private String date;
	private int type;
	
	public Sms() {
		selected = false;
		id = 0;
		threadId = 0;
		subject = "";
		body = "";
		fromNO = "";
		contactName = "";
		date = "";
		type = 0;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getThreadId() {
		return threadId;
	}
	
	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject == null ? "" : subject;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setBody(String body) {
		this.body = body == null ? "" : body;
	}
	
	public String getFromNO() {
		return fromNO;
	}
	
	public void setFromNO(String fromNO) {
		this.fromNO = fromNO == null ? "" : fromNO;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date == null ? "" : date;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getContact() {
		return contactName;
	}
	
	public void setContact(String contactName) {
		// Stored as given, so unlike the other string setters a null here stays null.
		this.contactName = contactName;
	}
	
	/**
	 * Returns the item document, or an empty string if serialising throws. Integers are written in
	 * decimal, e.g. id 42 becomes id="42".
	 */
	public String toXml() {
		String xmlStr = "";
		
		StringWriter xmlWriter = new StringWriter();
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			xmlSerializer.setOutput(xmlWriter);
			
			xmlSerializer.startDocument("UTF-8", true);
			
			xmlSerializer.startTag("", "item");
			xmlSerializer.attribute("", "id", Integer.toString(getId()));
			xmlSerializer.attribute("", "threadId", Integer.toString(getThreadId()));
			xmlSerializer.attribute("", "type", Integer.toString(getType()));
			xmlSerializer.attribute("", "fromNO", this.getFromNO());
			xmlSerializer.attribute("", "subject", this.getSubject());
			xmlSerializer.attribute("", "date", this.getDate());
			xmlSerializer.attribute("", "body", this.getBody());
			xmlSerializer.endTag("", "item");

			xmlSerializer.endDocument();
			
			xmlStr = xmlWriter.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return xmlStr;
	}
	
	/**
	 * Copies the attributes of each item element into this object. If the document holds several
	 * items, the last one wins. contactName is reset to an empty string because toXml never writes
	 * it.
	 */
	public void parseXml(String xmlStr) {
		String name;
    	
    	try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlStr));
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					
					break;
				case XmlPullParser.START_TAG:
					name = xpp.getName();
					
					// equalsIgnoreCase also accepts ITEM or Item.
					if (name.equalsIgnoreCase("item")) {
						// A missing or non-numeric id, threadId or type makes Integer.parseInt
						// throw NumberFormatException. The catch below does not handle it, so it
						// reaches the caller, possibly with some fields already changed.
						setId(Integer.parseInt(xpp.getAttributeValue("", "id")));
						setThreadId(Integer.parseInt(xpp.getAttributeValue("", "threadId")));
						setType(Integer.parseInt(xpp.getAttributeValue("", "type")));
						setSubject(xpp.getAttributeValue("", "subject"));
						setFromNO(xpp.getAttributeValue("", "fromNO"));
						setDate(xpp.getAttributeValue("", "date"));
						setBody(xpp.getAttributeValue("", "body"));
						setContact("");
					}
					break;
				case XmlPullParser.END_TAG:
				
					break;
				case XmlPullParser.TEXT:
					
					break;
				}
				try{
					// An IOException ends the loop quietly. Malformed XML is printed by the outer
					// catch.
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
	
	
}

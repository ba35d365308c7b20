package dorrevel.com.contact.objects;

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

public class SmsThread {

	private boolean detailRetrieved = false;
	private ArrayList<Sms> smsList = null;
	private int id;
	private String date;
	private int error;
	private int hasAttachment;
	private int messageCount;
	private int read;
	private String recipientId;
	private String recipientAddr;
	private String name = "";
	
	private String snippet;
	private int snippet_cs;
	private int type;
	private String body;
	private int unread;
	private int priority;
	
	// for UI use
	private boolean selected = false;
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public SmsThread(){
		id = 0;
		date = "";
		error = 0;
		hasAttachment = 0;
		messageCount = 0;
		read= 0;
		recipientId = "";
		recipientAddr = "";
		name = "";
		
		snippet = "";
		snippet_cs = 0;
		type = 0;
		body = "";
		unread = 0;
		priority = 0;
		
		smsList = new ArrayList<Sms>();
	}
	
	public boolean isDetailRetrieved() {
		return detailRetrieved;
	}

	public void setDetailRetrieved(boolean detailRetrieved) {
		this.detailRetrieved = detailRetrieved;
	}
	
	public ArrayList<Sms> getSmsList() {
		return smsList;
	}

	public void setSmsList(ArrayList<Sms> smsList) {
		this.smsList = smsList;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date == null ? "" : date;
	}
	public int getError() {
		return error;
	}
	public void setError(int error) {
		this.error = error;
	}
	public int getHasAttachment() {
		return hasAttachment;
	}
	public void setHasAttachment(int hasAttachment) {
		this.hasAttachment = hasAttachment;
	}
	public int getMessageCount() {
		return messageCount;
	}
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	public int getRead() {
		return read;
	}
	public void setRead(int read) {
		this.read = read;
	}
	public String getRecipientId() {
		return recipientId;
	}
	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId == null ? "" : recipientId;
	}
	
	public String getSnippet() {
		return snippet;
	}
	public void setSnippet(String snippet) {
		this.snippet = snippet == null ? "" : snippet;
	}
	public int getSnippet_cs() {
		return snippet_cs;
	}
	public void setSnippet_cs(int snippet_cs) {
		this.snippet_cs = snippet_cs;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getRecipientAddr() {
		return recipientAddr;
	}
	public void setRecipientAddr(String recipientAddr) {
		this.recipientAddr = recipientAddr == null ? "" : recipientAddr;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name == null ? "" : name;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body == null ? "" : body;
	}
	public int getUnread() {
		return unread;
	}
	public void setUnread(int unread) {
		this.unread = unread;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void retrieveInfo(){
		if(!detailRetrieved){
			ArrayList<Sms> list = ContactAPI.getAPI().newSmsList(this.id);
			setSmsList(list);
			detailRetrieved = true;
		}
	}
	
	public String toXml(){
		String xmlStr = ""; 
		StringWriter xmlWriter = new StringWriter();
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try{
			xmlSerializer.setOutput(xmlWriter);
			xmlSerializer.startDocument("UTF-8", true);
	    	xmlSerializer.startTag("", "SmsThread");
	    	xmlSerializer.attribute("", "id", Integer.toString(id));
	    	xmlSerializer.attribute("", "error", Integer.toString(error));
	    	xmlSerializer.attribute("", "hasAttachment", Integer.toString(hasAttachment));
			xmlSerializer.attribute("", "messageCount", Integer.toString(messageCount));
			xmlSerializer.attribute("", "read", Integer.toString(read));
	    	xmlSerializer.attribute("", "date", date);
	    	xmlSerializer.attribute("", "recipientId", recipientId);
	    	xmlSerializer.attribute("", "recipientAddr", recipientAddr);
	    	
	    	xmlSerializer.attribute("", "name", name);
	    	xmlSerializer.attribute("", "type", Integer.toString(type));
	    	xmlSerializer.attribute("", "snippet", snippet);
	    	xmlSerializer.attribute("", "snippet_cs", Integer.toString(snippet_cs));
	    	xmlSerializer.attribute("", "unread", Integer.toString(unread));
	    	xmlSerializer.attribute("", "body", body);
	    	xmlSerializer.attribute("", "priority", Integer.toString(priority));
	    	
	    	for(int i = 0; i < smsList.size(); ++ i)
	    	{
	    		xmlSerializer.startTag("", "item");
	    		xmlSerializer.attribute("", "id", Integer.toString(smsList.get(i).getId()));
	    		xmlSerializer.attribute("", "threadId", Integer.toString(smsList.get(i).getThreadId()));
	    		xmlSerializer.attribute("", "type", Integer.toString(smsList.get(i).getType()));
	        	xmlSerializer.attribute("", "fromNO", smsList.get(i).getFromNO());
	        	xmlSerializer.attribute("", "subject", smsList.get(i).getSubject());
	        	xmlSerializer.attribute("", "date", smsList.get(i).getDate());
	        	xmlSerializer.attribute("", "body", smsList.get(i).getBody());
		    	
		    	xmlSerializer.endTag("", "item");
	    	}
	    	xmlSerializer.endTag("", "SmsThread");
	    	xmlSerializer.endDocument();
	    	xmlStr = xmlWriter.toString();
		}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    	
		return xmlStr;
	}
	
	public void parseXml(String strXml, boolean isClear){
		if( isClear ){
			smsList.clear();
		}
		XmlPullParserFactory pullFactory;
		try
		{
			pullFactory = XmlPullParserFactory.newInstance();
			pullFactory.setNamespaceAware(true);
			XmlPullParser xpp = pullFactory.newPullParser();
			xpp.setInput(new StringReader(strXml));
			int eventType = xpp.getEventType();
			Sms node = null;
			while(true)
			{
				if (eventType == XmlPullParser.END_DOCUMENT) 
				{
					break;
				}
				else if (eventType == XmlPullParser.START_DOCUMENT) 
				{
				} 
				else if (eventType == XmlPullParser.START_TAG) 
				{
					if(xpp.getName().equalsIgnoreCase("SmsThread")){						
						this.setId(Integer.parseInt(xpp.getAttributeValue("","id")));
						this.setError(Integer.parseInt(xpp.getAttributeValue("","error")));
						this.setHasAttachment(Integer.parseInt(xpp.getAttributeValue("","hasAttachment")));
						this.setMessageCount(Integer.parseInt(xpp.getAttributeValue("","messageCount")));
						this.setRead(Integer.parseInt(xpp.getAttributeValue("","read")));
						this.setDate(xpp.getAttributeValue("", "date"));
						this.setRecipientId(xpp.getAttributeValue("","recipientId"));
						this.setRecipientAddr(xpp.getAttributeValue("","recipientAddr"));
						
						this.setName(xpp.getAttributeValue("", "name"));
						this.setType(Integer.parseInt(xpp.getAttributeValue("","type")));
						this.setSnippet(xpp.getAttributeValue("", "snippet"));
						this.setSnippet_cs(Integer.parseInt(xpp.getAttributeValue("","snippet_cs")));
						this.setUnread(Integer.parseInt(xpp.getAttributeValue("","unread")));
						this.setBody(xpp.getAttributeValue("", "body"));
						this.setPriority(Integer.parseInt(xpp.getAttributeValue("","priority")));
					}
					else if (xpp.getName().equalsIgnoreCase("item")) 
					{
						node = new Sms();
						node.setId(Integer.parseInt(xpp.getAttributeValue("","id")));
						node.setThreadId(Integer.parseInt(xpp.getAttributeValue("","threadId")));
						node.setType(Integer.parseInt(xpp.getAttributeValue("","type")));
						node.setSubject(xpp.getAttributeValue("", "subject"));
						node.setFromNO(xpp.getAttributeValue("","fromNO"));
						node.setDate(xpp.getAttributeValue("", "date"));
						node.setBody(xpp.getAttributeValue("", "body"));
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (xpp.getName().equalsIgnoreCase("item")) 
					{
						smsList.add(node);
						node = null;
					}
				} 
				eventType = xpp.next();
			}
		}catch (XmlPullParserException e){
			e.printStackTrace();
		} catch (IOException e) {
		}
	}
}

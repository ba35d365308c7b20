/*
 * Holds one note row with its text and a raw id.
 */
package dorrevel.com.contact.objects;

public class Note {
	private String rawId;
	private String note;

	public Note(String note) {
		this.rawId = "";
		this.note = "";
		
		setNote(note);
	}
	public String getRawId() {
		return rawId;
	}

	public void setRawId(String rawId) {
		this.rawId = rawId;
	}
	
	public String getNote() {
		return note;
	}
	
	/**
	 * Stores the value as given, so unlike the other row classes a null note stays null.
	 */
	public void setNote(String note) {
		this.note = note;
	}

}

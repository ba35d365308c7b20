/*
 * Holds one structured name row: family, given and middle name plus a raw id.
 */
package dorrevel.com.contact.objects;

public class Name {
	private String rawId;
	private String familyName;
	private String givenName;
	private String middleName;
	
	/**
	 * Fields start as empty strings and the setters turn a null argument into an empty string, so
	 * the three name parts are never null.
	 */
	public Name(String familyName, String givenName, String middleName) {
		this.rawId = "";
		this.familyName = "";
		this.givenName = "";
		this.middleName = "";
		
		setFamilyName(familyName);
		setGivenName(givenName);
		setMiddleName(middleName);
	}
	
	public String getRawId() {
		return rawId;
	}

	/**
	 * rawId is stored as given, null included. Only the name parts are normalised.
	 */
	public void setRawId(String rawId) {
		this.rawId = rawId;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName == null ? "" : familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName == null ? "" : givenName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName == null ? "" : middleName;
	}

	}

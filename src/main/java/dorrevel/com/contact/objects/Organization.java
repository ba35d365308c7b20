/*
 * Holds one organization row: company name, job title and raw id, all starting as empty strings.
 */
package dorrevel.com.contact.objects;

public class Organization {
	private String rawId;
	private String organization;
	private String title;
	
	
	public Organization() {
		this.rawId = "";
		this.organization = "";
		this.title = "";
	}
	
	/**
	 * Arguments come organization first, then title. Null values become empty strings through the
	 * setters.
	 */
	public Organization(String organization, String title) {
		this.rawId = "";
		this.organization = "";
		this.title = "";
		
		setOrganization(organization);
		setTitle(title);
	}
	
	public String getRawId() {
		return rawId;
	}
	
	public void setRawId(String rawId) { 
		this.rawId = rawId;
	}
	
	public String getOrganization() {
		return organization;
	}
	
	public void setOrganization(String organization) { 
		this.organization = organization == null ? "" : organization;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) { 
		this.title = title == null ? "" : title;
	}
}

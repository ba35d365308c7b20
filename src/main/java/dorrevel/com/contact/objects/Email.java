/*
 * Holds one email row: an address, a type label and a raw id that starts empty and is set after
 * construction.
 */
package dorrevel.com.contact.objects;

public class Email {
	private String rawId;
	private String address;
	private String type;
		
	public Email(String address, String type) {
		this.rawId = "";
		setAddress(address);
		setType(type);
	}

	public String getRawId() {
		return rawId;
	}

	public void setRawId(String rawId) {
		this.rawId = rawId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		// Null becomes an empty string here and in setType, so address and type are never null.
		this.address =  address == null ? "" : address;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type =  type == null ? "" : type;
	}
}

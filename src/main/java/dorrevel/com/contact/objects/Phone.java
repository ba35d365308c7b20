package dorrevel.com.contact.objects;

/**
 * Number and type are never null, since the setters turn null into "". rawId starts as "" and is
 * stored as given.
 */
public class Phone {
	private String rawId;
	private String number;
	private String type;
	
	public Phone(String number, String type) {
		this.rawId = "";
		setNumber(number);
		setType(type);
	}

	public String getRawId() {
		return rawId;
	}

	public void setRawId(String rawId) {
		this.rawId = rawId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number == null ? "" : number;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type == null ? "" : type;
	}
}

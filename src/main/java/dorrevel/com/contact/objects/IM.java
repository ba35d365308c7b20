package dorrevel.com.contact.objects;

/**
 * Name and type are never null, since the setters turn null into "". rawId starts as "" and is
 * stored as given.
 */
public class IM {
	private String rawId;
	private String name;
	private String type;
	
	public IM(String name, String type) {
		this.rawId = "";
		setName(name);
		setType(type);
	}

	public String getRawId() {
		return rawId;
	}

	public void setRawId(String rawId) {
		this.rawId = rawId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type == null ? "" : type;
	}
}

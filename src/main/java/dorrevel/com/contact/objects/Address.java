package dorrevel.com.contact.objects;

/**
 * Every text field except rawId is kept non-null: the setters store "" for null. rawId starts as
 * "" but setRawId stores its argument as given, null included.
 */
public class Address {
	private String rawId;
	private String type;
	private String poBox;
	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String country;
	
	// The old contacts API gives the whole address as one text; it is kept as the street.
	public Address(String address, String type) {
		// The argument order differs from the full constructor, which takes the type first.
		this(type, "", address, "", "", "", "");
	}
	
	public Address(String type, String poBox, String street, String city, String state, String postalCode, String country) {
		this.rawId = "";
		setType(type);
		setPoBox(poBox);
		setStreet(street);
		setCity(city);
		setState(state);
		setPostalCode(postalCode);
		setCountry(country);
	}
	
	public String getRawId() {
		return rawId;
	}
	
	public void setRawId(String rawId) {
		this.rawId = rawId;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type == null ? "" : type;
	}
	
	public String getPoBox() {
		return poBox;
	}
	
	public void setPoBox(String poBox) {
		this.poBox = poBox == null ? "" : poBox;
	}
	
	public String getStreet() {
		return street;
	}
	
	public void setStreet(String street) {
		this.street = street == null ? "" : street;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city == null ? "" : city;
	}
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state == null ? "" : state;
	}
	
	public String getPostalCode() {
		return postalCode;
	}
	
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode == null ? "" : postalCode;
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setCountry(String country) {
		this.country = country == null ? "" : country;
	}
}

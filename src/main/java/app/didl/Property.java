package app.didl;

/**
 * Property value; the name passed to the constructor is not stored.
 */
public final class Property {

	// Members

	public String value;

	// Constructors
  public Property() {

  }

	/**
	 * value is stored as given; the no-argument constructor leaves it null.
	 */
	public Property(String name, String value) {
		this.value = value;
	}
}

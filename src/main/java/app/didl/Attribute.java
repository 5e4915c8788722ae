package app.didl;

public final class Attribute {

	// Members

	public String value;

	// Constructors

	/**
	 * Create a new empty object
	 */
  public Attribute() {

  }

	/**
	 * The name argument is discarded; only value is kept.
	 */
	public Attribute(String name, String value) {
		this.value = value;
	}
}

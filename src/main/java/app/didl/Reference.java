package app.didl;

/** Object reference. */
public final class Reference {

	// ========
	// Members
	// ========

	/** ID of the referenced object */
	public String value;

	// =============
	// Constructors
	// =============
	/**
	 * Create an empty object
	 */
  public Reference() {

  }

	/**
	 * Creates a new Reference object with the passed value.
	 * @param name Name of the referenced object (not stored)
	 * @param value ID of the referenced object
	 */
	public Reference(String name, String value) {
		// The ID is stored as given, null included; the empty constructor also leaves value null.
		this.value = value;
	}
}

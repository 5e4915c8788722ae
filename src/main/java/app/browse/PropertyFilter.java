package app.browse;

import app.upnp.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PropertyFilter extends Device {

  public PropertyFilter(String name) {
      super(name);
  }

	/** Collection of filters */
	private ArrayList filters = new ArrayList();

	/** Gets a collection of property filters where each filter is a fully qualified name. */
  public final ArrayList getFilters() {
		// Returns the live list, not a copy, so changes made through it change what matchesFilter
		// sees.
		return this.filters;
	}  

	/**
	 * Adds several fully qualified names of properties to the collection.
	 * @param filters Fully qualified names of properties.
	 */

	public final void addFilters(String[] filters) {

		// Appends in array order and keeps duplicates; a null array throws NullPointerException.
		Collections.addAll(this.filters, filters);
	}

	/** Returns true if the qualified name of a property is in the filter list, false otherwise */
	public final boolean matchesFilter(String propertyName) {
		// With an empty filter list this always returns false.
		Iterator filtersIterator = this.filters.iterator();
		while (filtersIterator.hasNext()) {
			String filter = (String)filtersIterator.next();

			// strip '+' and '-' from the property name before comparing
			propertyName = propertyName.replace ("+", "");
			propertyName = propertyName.replace ("-", "");
			// Filters are compared exactly and case-sensitively as stored, so a filter containing
			// '+' or '-' never matches.
			if (filter.equals(propertyName)) {
				return true;
			}
		}

		return false;
	}
}

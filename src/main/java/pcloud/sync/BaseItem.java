/*
 * Abstract base for listed items, holding a name, an id and a raw property map, with subclasses
 * deciding isFolder. The map starts empty, and setProperties replaces it rather than merging into
 * it.
 */
package pcloud.sync;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseItem {
	private String name;
	private String id;
	private Map properties = new HashMap();
	public final void setName(String name) {
		this.name = name;
	}
	public final String getName() {
		return name;
	}
	public final Map getProperties() {
		return this.properties;
	}
	public final void setProperties(Map properties) {
		this.properties = properties;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getId() {
		return this.id;
	}

	public abstract boolean isFolder();

}

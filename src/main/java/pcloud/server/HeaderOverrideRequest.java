/*
 * Request wrapper that lays a map of header overrides over the wrapped request. putHeader also
 * stores each value as a request attribute. getHeader prefers the override, while getHeaders and
 * getHeaderNames list overrides together with the original values.
 */
package pcloud.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public final class HeaderOverrideRequest extends HttpServletRequestWrapper {
	private LinkedHashMap headerOverrides = null;

	public HeaderOverrideRequest(HttpServletRequest request) {
		super(request);
		headerOverrides = new LinkedHashMap();
	}

	public final void putHeader(String name, String value) {
		headerOverrides.put(name, value);
		setAttribute(name, value);
	}

	public final String getHeader(String name) {
		String value = (String) headerOverrides.get(name);
		// A null override value falls back to the original header, but an empty string does not.
		if (value == null)
			value = super.getHeader(name);
		return value;
	}

	public final Enumeration getHeaders(String name) {
		ArrayList values = new ArrayList();
		Enumeration originalValues = super.getHeaders(name);
		// The override comes first and the original values follow, so overriding a header never
		// hides its old values here.
		if (headerOverrides.containsKey(name))
			values.add(headerOverrides.get(name));
		while (originalValues.hasMoreElements())
			values.add(((String) originalValues.nextElement()));
		return Collections.enumeration(values);
	}

	public final Enumeration getHeaderNames() {
		ArrayList names = new ArrayList();
		Enumeration originalNames = super.getHeaderNames();
		Object item;
		while (originalNames.hasMoreElements()) {
			item = (String) originalNames.nextElement();
			names.add((String) item);
		}
		// Overridden names already sent by the client appear twice in the result.
		for (item = headerOverrides.keySet().iterator(); ((Iterator) item)
				.hasNext();) {
			String name = (String) ((Iterator) item).next();
			names.add(name);
		}
		return Collections.enumeration(names);
	}
}

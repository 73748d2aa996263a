/*
 * Attribute map of one in-memory resource, from name to string value, starting with capacity 7.
 */
package org.ixvivik.exehda.services.cib.backend.hashtable;

import java.util.Enumeration;
import java.util.Hashtable;

class HashtableResourceEntry extends Hashtable {
	public HashtableResourceEntry() {
		super(7);
	}
	public String getAttribute(String attribute) {
		return (String) get(attribute);
	}
	public String setAttribute(String attribute, String value) {
		return (String) put(attribute, value);
	}
	public String[] getAttributes() {
		// The array is sized from size() and then filled from keys(), so its order is unspecified.
		String[] attrs = new String[size()];
		Enumeration kenum = keys();
		int i = 0;
		while (kenum.hasMoreElements()) {
			attrs[i] = (String) kenum.nextElement();
			i++;
		}
		return attrs;
	}
}

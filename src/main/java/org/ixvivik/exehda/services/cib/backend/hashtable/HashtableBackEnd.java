/*
 * Keeps the whole CIB in memory: the class is itself a Hashtable from ResourceName to a
 * HashtableResourceEntry of attribute strings. A resource must exist through addResource before
 * setAttribute can store anything, since attribute calls on an unknown name do nothing and return
 * null. The three select methods scan every key in the table's unspecified enumeration order and
 * share one limit rule. select also consults stored attributes through a ResourceInfo view built
 * per key. init ignores its configuration.
 */
package org.ixvivik.exehda.services.cib.backend.hashtable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.cib.backend.CibBackEnd;
import org.ixvivik.exehda.services.cib.backend.CibBackEndConf;

public class HashtableBackEnd extends Hashtable implements CibBackEnd  {
	public void init(CibBackEndConf conf) {
	}

	public ResourceName[] select(ResourceConstraint rc, 
			                    ResourceName.NameSpace nameSpace,
			                    int maxResults) {
		Vector results = new Vector() ;
		Enumeration kenum = keys() ;
		// Same limit rules as selectByName. Besides the resources inside nameSpace, the resource
		// that names nameSpace itself is a candidate too, as in a subtree search.
		while (kenum.hasMoreElements() && maxResults !=0) {
			final ResourceName resourceName = (ResourceName) kenum.nextElement() ;
			// A key whose entry is no longer present is skipped.
			final HashtableResourceEntry entry = findEntry(resourceName) ;
			if (entry == null ||
				!(isInNameSpace(resourceName, nameSpace) || namesNameSpace(resourceName, nameSpace)))
				continue ;
			// The view answers TYPE and ID from the name itself, so constraints on them work even
			// with no stored attributes; any other name is read from the entry.
			ResourceConstraint.ResourceInfo info = new ResourceConstraint.ResourceInfo() {
				public ResourceName getName() {
					return resourceName ;
				}
				public String getAttribute(String name) {
					if ("TYPE".equals(name)) return resourceName.getType() ;
					if ("ID".equals(name)) return resourceName.getSimpleName() ;
					return entry.getAttribute(name) ;
				}
			} ;
			if (rc.check(info) == ResourceConstraint.SATISFIED) {
				results.add(resourceName) ;
				if (maxResults>0) maxResults-- ;
			}
		}
		ResourceName[] tmp = new ResourceName[results.size()] ;
		results.copyInto(tmp) ;
		return tmp ;
	}

	public ResourceName[] selectByName(String simpleName, 
			                       		ResourceName.NameSpace nameSpace,
			                       		int maxResults) {
		Vector results = new Vector() ;
		Enumeration kenum = keys() ;
		// A maxResults of zero returns an empty array, and a positive value stops after that many
		// matches. A negative value is never decremented, so it sets no limit; e.g. with 2 and
		// three matches, the first two met are returned.
		while (kenum.hasMoreElements() && maxResults !=0) {
			ResourceName resourceName = (ResourceName) kenum.nextElement() ;
			// Unlike select, this does not count the resource that names nameSpace itself.
			if (resourceName.getSimpleName().equals(simpleName) && 
				isInNameSpace(resourceName,  nameSpace)) {
				results.add(resourceName) ;
				if (maxResults>0) maxResults-- ;
			}
		}
		ResourceName[] tmp = new ResourceName[results.size()] ;
		results.copyInto(tmp) ;
		return tmp ;
	}
	
	public ResourceName[] selectByType(String type, 
			ResourceName.NameSpace nameSpace,
			int maxResults) {
		Vector results = new Vector() ;
		Enumeration kenum = keys() ;
		while (kenum.hasMoreElements() && maxResults !=0) {
			ResourceName resourceName = (ResourceName) kenum.nextElement() ;
			if (resourceName.getType().equals(type) && 
		    isInNameSpace(resourceName,  nameSpace)) {
			results.add(resourceName) ;
				if (maxResults>0) maxResults-- ;
			}
		}
		ResourceName[] tmp = new ResourceName[results.size()] ;
		results.copyInto(tmp) ;
		return tmp ;
	}


	public String getAttribute(ResourceName resourceName, String attribute) {
		HashtableResourceEntry entry = findEntry(resourceName);
		if (entry != null)
			return entry.getAttribute(attribute);
		return null;
	}

	public String setAttribute(
		ResourceName resourceName,
		String attribute,
		String value) {
		// Returns the previous value, or null when there was none or the resource is unknown; a
		// null value makes Hashtable.put throw NullPointerException.
		HashtableResourceEntry entry = findEntry(resourceName);
		if (entry != null)
			return entry.setAttribute(attribute, value);
		return null;
	}

	public String[] getAttributes(ResourceName resourceName) {
		// Gives null for an unknown resource and an empty array for a resource with no attributes.
		HashtableResourceEntry entry = findEntry(resourceName);
		if (entry != null)
			return entry.getAttributes();
		return null;
	}

	public void addResource(ResourceName resourceName) {
		HashtableResourceEntry entry = findEntry(resourceName);
		// An existing entry is kept, so adding the same name twice leaves its attributes intact.
		if (entry == null) put(resourceName, new HashtableResourceEntry()) ;
	}

	public void removeResource(ResourceName resourceName) {
		remove(resourceName);
	}
	
	private final HashtableResourceEntry findEntry(ResourceName resourceName) {
		return (HashtableResourceEntry) get(resourceName) ;
	}
	
	private final boolean isInNameSpace(ResourceName resourceName, 
			                            ResourceName.NameSpace nameSpace) {
		// A null namespace matches every resource.
		if (nameSpace == null) return true ;
		ResourceName.NameSpace resourceNameSpace = resourceName.getNameSpace() ;
		// Accepts the namespace itself or any namespace that NameSpace.contains reports inside it.
		if (nameSpace.equals(resourceNameSpace) || nameSpace.contains(resourceNameSpace)) return true ;
		else return false ;
	}

	private final boolean namesNameSpace(ResourceName resourceName,
			                             ResourceName.NameSpace nameSpace) {
		// Rebuilds the namespace as a ResourceName from its type, simple name and parent, then
		// compares it with equals.
		return nameSpace != null &&
			new ResourceName(nameSpace.getType(), nameSpace.getSimpleName(), nameSpace.getParent()).equals(resourceName) ;
	}
	

	
}

/*
 * Registers resources under leases, renews and removes them, and finds them by query. Each
 * descriptor carries a resource name, a lease and its own attribute cache. A lease expires two
 * minutes after it is created or last reset. A query is an XML document parsed into
 * attribute-match constraints plus a numeric scope.
 */
package org.ixvivik.exehda.services;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ixvivik.exehda.AttributeSimpleMatchConstraint;
import org.ixvivik.exehda.CompositeResourceConstraint;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.util.xml.XmlElement;

public interface Discoverer {

	public final static String SERVICE_NAME = "discoverer";

	public ResourceDescriptor register(String resourceAttr);
	public void remove(ResourceDescriptor rd);
	
	public void renew(ResourceDescriptor rd);
	
	public ResourceDescriptor[] find(Query query);
	
	/**
	 * setExpirationTime resets the expiry to 120000 ms after the call and returns the new time in
	 * milliseconds since the epoch.
	 */
	public static class ResourceLease implements Serializable {
	
		private Object key;
		private long expirationTime;
		
		public ResourceLease(Object key) {
			
			this.key = key;
			this.expirationTime = System.currentTimeMillis() +(60000*2); // in two minutes
		}
		public long getExpirationTime() {
			return expirationTime;
		}
		
		public Object getKey() { 
		    return key;
		}
		public long setExpirationTime() {
		    this.expirationTime = System.currentTimeMillis() + (60000*2); // in two minutes
		    return expirationTime;
		}
	}
	
	public static class ResourceDescriptor implements Serializable {
	
		public ResourceDescriptor(ResourceName name, ResourceLease lease) {
		
			this.name = name; 
			this.lease = lease;
			this.attributes = new Hashtable();
		}

		
		public ResourceName getName() { 
		    return name;
		} 
		
		public ResourceLease getLease() { 
		    return lease;
		}
		
		/**
		 * Looks in the local cache first, then asks the "cib" service. The parameter shadows the
		 * name field, so this.name is the resource and name is the attribute. A found value is
		 * cached; a miss returns the default without caching it, so later calls ask the service
		 * again.
		 */
		public String getAttribute(String name, String defaultValue) {
		    
		    String attr = (String) attributes.get(name);
		    if(attr == null) {
		        CellInformationBase cib = (CellInformationBase) Exehda.getService("cib");
		        attr = cib.getAttribute(this.name, name);
		        if(attr == null) {
		            return defaultValue;
		        } else {
		            attributes.put(name, attr);
		            return attr;
		        }
		    } else {
			    return attr;
			}
		}
		
		/**
		 * A value set here is returned by getAttribute without asking the service.
		 */
		public void setAttribute(String name, String value) {
		    attributes.put(name, value);
		}
		
		
		private ResourceName name;
		private ResourceLease lease;
		private Hashtable attributes;
	}
	
	
	public static class Query extends CompositeResourceConstraint {
	
		public Query(String xmlQuery) {
			this.xmlQuery = xmlQuery;
			parseQuery(xmlQuery);
		}
		public int getScope() {
	        return scope;
	    }
	    
	    public void setScope(int scope) {
	        this.scope = scope;
	    }
	    
	    public String getXmlQuery() {
	        return xmlQuery;
	    }
		private void parseQuery(String xmlQuery) {
		    try {
				XmlElement xml = XmlElement.parse(new StringReader(xmlQuery));
				// The query element is the root's first child. Its "scope" attribute defaults to
				// 0, and each of its children becomes one constraint.
				xml = (XmlElement)xml.getChildren().nextElement();
				
				scope = Integer.parseInt(xml.getAttribute("scope", "0"));
				
				XmlElement attribute;
				String attrName;
                String attrValue;
                for (Enumeration ec = xml.getChildren(); ec.hasMoreElements();) {
				    attribute = (XmlElement)ec.nextElement();
				    // A child without a name or value attribute yields a constraint on the literal
				    // string "null" or "void".
				    attrName = attribute.getAttribute("name", "null");
				    attrValue = attribute.getAttribute("value", "void");
				    addConstraint(new AttributeSimpleMatchConstraint(attrName, attrValue), false);
                }
            } catch (Exception e) {
                // A query that cannot be read is refused: with fewer constraints it would match
                // more resources than asked for.
                throw new IllegalArgumentException("Malformed query: " + xmlQuery, e);
            }
		}
		private String xmlQuery;
		private int scope;
	}
}

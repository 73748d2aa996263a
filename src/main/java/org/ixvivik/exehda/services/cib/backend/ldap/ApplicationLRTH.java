/*
 * Maps CIB resources of type app to LDAP entries of object class exehdaApplication, named by
 * xAppID. The app's simple name is both the RDN value and the xAppID value. Every other attribute
 * is stored as one "name:value" item of the multi-valued xAttr. BaseLRTH calls the three encoding
 * hooks at the bottom, while toLdapResourceInfo reads a search result's attributes directly using
 * the same scheme.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.ixvivik.exehda.ResourceName;

@SuppressWarnings("serial")
class ApplicationLRTH extends BaseLRTH {
	
	private static final int    ATT_OBJCLASS = 0 ;
	private static final int    ATT_APPID = 1 ;
	private static final String[] DFLT_ATTR = { "objectClass", "xAppID" } ;
	private static final String[] DFLT_ATTR_VAL = { "exehdaApplication", null } ;

	private static final String[] HANDLED_CIB_TYPES = { "app" } ;
	private static final String[] HANDLED_DN_PREFIXES = { "xAppID" } ;

	public ApplicationLRTH() {
		super(HANDLED_CIB_TYPES, HANDLED_DN_PREFIXES);
	}
	
	public String createNode(LdapSession session, ResourceName resourceName) throws NamingException {
		if (! "app".equals(resourceName.getType())) 
			throw new IllegalArgumentException("Invalid resource type: " + resourceName.getType()) ;
		String dn = encode(resourceName, null).toString() ;
		// Cloned so that filling the ID slot leaves the shared defaults untouched.
		String[] attributeValues = DFLT_ATTR_VAL.clone() ;
		attributeValues[ATT_APPID] = resourceName.getSimpleName() ;
		internalCreateNode(session, resourceName,
				dn, DFLT_ATTR, attributeValues) ;
		return dn ;
	}


	/**
	 * Checks only that '=' is present and is neither first nor last, then keeps the text after it
	 * with type app; e.g. "xAppID=editor" gives (app, editor).
	 */
	public ResourceName.NameComponent decodeNameComponent(String dnComponent)  {
		System.out.println(dnComponent) ;
		int idx = dnComponent.indexOf('=') ;
		if (idx<=0 || idx==dnComponent.length()-1 )   {
			throw new IllegalArgumentException("DN component:" + dnComponent) ;
		}
		String type =  "app" ;
		String instance = dnComponent.substring(idx+1) ;
		return new ResourceName.NameComponent(type, instance) ;
	}

	public String getDefaultSearchFilter() {
		return "(objectClass=exehdaApplication)";
	}

	public LdapResourceInfo toLdapResourceInfo(final String dn, final Attributes atts)  {
		final ResourceName rn = decodeResourceName(dn) ;
		return new LdapResourceInfo(rn, atts) {
			public String getAttribute(String attribute) {
				try {
					final String LDAP_ATT_APPID = "xAppID" ;
					final String LDAP_ATT_XATTR = "xAttr" ;
					if ("TYPE".equals(attribute)) {
						return "app" ;
					}
					if ("ID".equals(attribute)) {
						return atts.get(LDAP_ATT_APPID).get().toString();
					}
					// The xAttr items are split at the first ':' into the cache once per info
					// object; e.g. "color:red:dark" gives color -> red:dark, and a missing xAttr
					// leaves the cache empty.
					if (cache==null) { 
						cache = new Hashtable() ;
						Attribute att = atts.get(LDAP_ATT_XATTR) ;
						for (int i=0; i<(att == null ? 0 : att.size()); i++) {
							String entry = (String) att.get(i) ;
							int p = entry.indexOf(':') ;
							cache.put(entry.substring(0,p), entry.substring(p+1)) ;
						}
					}
					return (String) cache.get(attribute) ;
				} catch (NamingException e) {
					// A lookup failure is printed and reported as a missing attribute.
					e.printStackTrace();
					return null;
				}
			}
		};
	}
	

	
/******************
 * Attribute encoding
 ******************/

	protected String encodeAttrName(String type, String attribute) {
		// TYPE and ID have their own LDAP attributes, and any other name shares xAttr.
		if ("TYPE".equals(attribute)) return "objectClass" ;
		else if ("ID".equals(attribute)) return "xAppID" ;
		else return "xAttr" ;
	}

	protected String encodeAttrValue(String type, String attribute, String value) {
		// TYPE always writes the fixed object class whatever value is passed; other attributes get
		// the "name:value" form that readers split again.
		if ("TYPE".equals(attribute)) return "exehdaApplication" ;
		else if ("ID".equals(attribute)) return value ;
		else return attribute + ":" + value ;
	}
	
	protected String decodeAttrValue(String attribute,
			String ldapAttribute, String ldapValue)  {
		// xAttr is tested first, so any item loses its "name:" prefix. TYPE maps to app for any
		// LDAP attribute, and any other combination, such as ID from a non-xAppID attribute,
		// throws NullPointerException.
		if ("xAttr".equals(ldapAttribute)) {
			return ldapValue.substring(ldapValue.indexOf(':') + 1) ;
		} else if ("ID".equals(attribute)
			&& "xAppID".equals(ldapAttribute)) {
			return ldapValue ;
		} else if ("TYPE".equals(attribute) )
			return "app" ;
		else throw new NullPointerException("Unknown encoding: ca=" + attribute +
				" la=" + ldapAttribute + " lav=" + ldapValue) ;
			
	}




	
}

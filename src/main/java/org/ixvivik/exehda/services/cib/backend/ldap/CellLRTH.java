/*
 * Maps CIB resources of type cell to LDAP entries of object class exehdaCell, named by cn. Unlike
 * the app handler, the cn value carries a "cell:" prefix before the simple name. The ID is
 * therefore prefixed on every write and stripped after the first ':' on every read. Other
 * attributes share the multi-valued xAttr as "name:value" items, and BaseLRTH drives the encoding
 * hooks.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.ixvivik.exehda.ResourceName;

@SuppressWarnings("serial")
class CellLRTH extends BaseLRTH {
	
	private static final int    ATT_OBJCLASS = 0 ;
	private static final int    ATT_CN = 1 ;
	private static final String[] DFLT_ATTR = { "objectClass", "cn" } ;
	private static final String[] DFLT_ATTR_VAL = { "exehdaCell", null } ;

	private static final String[] HANDLED_CIB_TYPES = { "cell" } ;
	private static final String[] HANDLED_DN_PREFIXES = { "cn=cell:" } ;

	public CellLRTH() {
		super(HANDLED_CIB_TYPES, HANDLED_DN_PREFIXES);
	}
	
	public String createNode(LdapSession session, ResourceName resourceName) throws NamingException {
		if (! "cell".equals(resourceName.getType())) 
			throw new IllegalArgumentException("Invalid resource type: " + resourceName.getType()) ;
		String dn = encode(resourceName, null).toString() ;
		String[] attributeValues = DFLT_ATTR_VAL.clone() ;
		// Filled through encodeAttrValue so that cn matches the DN's RDN; e.g. lab becomes
		// cell:lab.
		attributeValues[ATT_CN] = encodeAttrValue("cell", "ID", resourceName.getSimpleName()) ;
		internalCreateNode(session, resourceName,
				dn, DFLT_ATTR, attributeValues) ;
		return dn ;
	}


	
	
	/**
	 * Only '=' is checked, not the "cell:" prefix; e.g. "cn=cell:lab" gives (cell, lab).
	 */
	public ResourceName.NameComponent decodeNameComponent(String dnComponent)  {
		System.out.println(dnComponent) ;
		int idx = dnComponent.indexOf('=') ;
		if (idx<=0 || idx==dnComponent.length()-1 )   {
			throw new IllegalArgumentException("DN component:" + dnComponent) ;
		}
		String type =  "cell" ;
		// skip "=cell:" to reach the instance name
		String instance = dnComponent.substring(idx+6) ;
		return new ResourceName.NameComponent(type, instance) ;
	}

	public String getDefaultSearchFilter() {
		return "(objectClass=exehdaCell)";
	}

	public LdapResourceInfo toLdapResourceInfo(final String dn, final Attributes atts)  {
		final ResourceName rn = decodeResourceName(dn) ;
		return new LdapResourceInfo(rn, atts) {
			public String getAttribute(String attribute) {
				try {
					final String LDAP_ATT_CN = "cn" ;
					final String LDAP_ATT_XATTR = "xAttr" ;
					if ("TYPE".equals(attribute)) {
						return "cell" ;
					}
					if ("ID".equals(attribute)) {
						String cn = (String) atts.get(LDAP_ATT_CN).get();
						System.out.println(cn) ;
						// Stripping up to the first ':' turns cn "cell:lab" into "lab".
						return cn.substring(cn.indexOf(':')+1) ;
					}
					// Same lazy xAttr split as the app handler: built once per info object and
					// keyed by the text before the first ':'.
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
					// Lookup errors are printed and answered with null.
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
		// Only TYPE and ID have dedicated LDAP attributes, and anything else goes to xAttr.
		if ("TYPE".equals(attribute)) return "objectClass" ;
		else if ("ID".equals(attribute)) return "cn" ;
		else return "xAttr" ;
	}

	protected String encodeAttrValue(String type, String attribute, String value) {
		// ID values gain the "cell:" prefix used in both cn and the DN, and TYPE ignores the
		// passed value.
		if ("TYPE".equals(attribute)) return "exehdaCell" ;
		else if ("ID".equals(attribute)) return "cell:" + value ;
		else return attribute + ":" + value ;
	}
	
	protected String decodeAttrValue(String attribute,
			String ldapAttribute, String ldapValue)  {
		System.out.println("Unknown encoding: ca=" + attribute +
				" la=" + ldapAttribute + " lav=" + ldapValue) ;
		// xAttr is tested before the CIB name, so every item loses its "name:" prefix, and an ID
		// read from cn loses "cell:" the same way. TYPE maps to cell for any LDAP attribute, and
		// other combinations throw NullPointerException.
		if ("xAttr".equals(ldapAttribute)) {
			return ldapValue.substring(ldapValue.indexOf(':') + 1) ;
		} else if ("ID".equals(attribute)
			&& "cn".equals(ldapAttribute)) {
			return ldapValue.substring(ldapValue.indexOf(':') + 1) ;
		} else if ("TYPE".equals(attribute) )
			return "cell" ;
		else throw new NullPointerException("Unknown encoding: ca=" + attribute +
				" la=" + ldapAttribute + " lav=" + ldapValue) ;
			
	}
	
	
}

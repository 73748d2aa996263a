/*
 * Shared LDAP logic for resource types whose own attributes live in a multi-valued xAttr as
 * "name:value" items. Subclasses supply the three encoding hooks. Reads, writes, listing and DN
 * building all pass CIB names and values through these hooks before calling the LdapSession or the
 * superclass. Creating a node whose parent entry is missing first creates that parent through the
 * root handler, then retries.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Vector;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.ixvivik.exehda.ResourceName;

abstract class BaseLRTH extends LdapResourceTypeHandler{
	
	private static final String LDAP_ATT_XATTR = "xAttr" ;

	protected BaseLRTH(String[] cibTypes, String[] ldapPrefixes) {
		super(cibTypes, ldapPrefixes);
	}
	
	public void deleteNode(LdapSession session, ResourceName resourceName) throws NamingException {
		session.deleteNode(encode(resourceName, null).toString()) ;
	}

	/**
	 * The attribute name is encoded first, the raw LDAP value is fetched (for xAttr the item
	 * "attribute:..."), then it is decoded with both the CIB and LDAP names; none gives null.
	 */
	public String getNodeAttribute(LdapSession session, 
			                       ResourceName resourceName,
			                       String attribute) throws NamingException {
		String ldapAttribute = encodeAttrName(resourceName.getType(), attribute) ;
		String ldapValue = null ;
		if (LDAP_ATT_XATTR.equals(ldapAttribute)) {
			String[] items = session.getNodeAttributeValues(encode(resourceName, null).toString(), LDAP_ATT_XATTR) ;
			// The "attribute:" prefix keeps "color" from matching "colorDepth:..."; with several
			// matches the last one wins, because the loop does not stop early.
			for (int i=0; i<items.length; i++)
				if (items[i].startsWith(attribute + ":")) ldapValue = items[i] ;
		} else
			ldapValue = super.getNodeAttribute(session, resourceName, ldapAttribute) ;
		return (ldapValue == null) ? null : decodeAttrValue(attribute, ldapAttribute, ldapValue) ;
	}

	public void setNodeAttribute(LdapSession session, 
			                     ResourceName resourceName,
			                     String attribute, 
			                     String value) throws NamingException {
		String ldapAttribute = encodeAttrName(resourceName.getType(), attribute) ;
		String ldapValue = encodeAttrValue(resourceName.getType(), attribute, value) ;
		// Only the name and value are translated here, and the write itself is done by the
		// superclass.
		super.setNodeAttribute(session, resourceName, ldapAttribute, ldapValue) ;
	}
	
	/**
	 * TYPE, ID, the name of each xAttr item and contactAddress when the type keeps it apart.
	 */
	public String[] listNodeAttributes(LdapSession session, ResourceName resourceName) throws NamingException {
		String dn = encode(resourceName, null).toString() ;
		Vector names = new Vector() ;
		names.add(CIB_ATT_RES_TYPE) ;
		names.add(CIB_ATT_RES_INSTANCE) ;
		String[] items = session.getNodeAttributeValues(dn, LDAP_ATT_XATTR) ;
		for (int i=0; i<items.length; i++)
			names.add(items[i].substring(0, items[i].indexOf(':'))) ;
		// For the app and cell handlers, contactAddress encodes to xAttr, so this branch adds
		// nothing and the name appears only if an xAttr item carries it.
		String caddr = encodeAttrName(resourceName.getType(), "contactAddress") ;
		if (!LDAP_ATT_XATTR.equals(caddr) && session.getNodeAttribute(dn, caddr) != null)
			names.add("contactAddress") ;
		return (String[]) names.toArray(new String[names.size()]) ;
	}

	/**
	 * Appends one DN component built from the ID encoding, starting a new DnBuffer when none is
	 * given; e.g. a cell named lab gives cn with cell:lab, and an app named editor gives xAppID
	 * with editor.
	 */
	public DnBuffer encode(ResourceName.NameComponent nameComponent, DnBuffer dnBuffer) {
		if (dnBuffer==null) dnBuffer = new DnBuffer() ;
		String type = encodeAttrName(nameComponent.getType(), "ID") ;
		String value = encodeAttrValue(nameComponent.getType(), "ID", nameComponent.getInstance()) ;
		dnBuffer.append(type, value) ;
		return dnBuffer ;
	}


	
	/******************
	 * Attribute encoding
	 ******************/
	
	protected abstract String encodeAttrName(String type, String attribute) ;
	
	protected abstract  String encodeAttrValue(String type, String attribute, String value) ;
	
	protected abstract String decodeAttrValue(String attribute,
			String ldapAttribute, String ldapValue) ;

	/******************
	 * Helper methods
	 ******************/
	
	protected void internalCreateNode(LdapSession session, ResourceName resourceName,
			String dn, String[] attributeNames, String[] attributeValues) throws NamingException {
		// A missing parent surfaces as NameNotFoundException. The parent is then created and the
		// create is tried once more, and a second failure propagates.
		try {
			session.createNode(dn, attributeNames, attributeValues) ;
		} catch (NameNotFoundException e) {
			createParentNode(session, resourceName) ;
			session.createNode(dn, attributeNames, attributeValues) ;
		} catch (NameAlreadyBoundException nabe) {
			// retrying to make something that already exists.
			// we simply do nothing
		}
	}

	private final void createParentNode(LdapSession session, ResourceName resourceName) throws NamingException {
		ResourceName.NameSpace nameSpace = resourceName.getNameSpace() ;
		// The parent is the namespace's common name treated as a resource, placed in the
		// namespace's parent or in DEFAULT_NS when there is none.
		ResourceName parentName = new ResourceName(
				nameSpace.getCommonName().getType(),
				nameSpace.getCommonName().getInstance(),
				nameSpace.getParent() == null
					? ResourceName.NameSpace.DEFAULT_NS : nameSpace.getParent()) ;
		 // Created through the root handler rather than this one, since the parent's type can
		 // differ from this handler's.
		 LdapResourceTypeHandler.getRootHandler().createNode(session, parentName) ;
	}
}

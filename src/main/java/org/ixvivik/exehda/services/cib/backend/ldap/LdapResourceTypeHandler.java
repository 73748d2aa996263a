/*
 * Base for handlers that map between ResourceName objects and LDAP distinguished names and
 * attributes. Subclasses supply how one name component is written and read, how nodes are created
 * and deleted, and how search results become LdapResourceInfo. The shared encode and decode
 * methods do the leftmost part themselves and hand every parent namespace to the static root
 * handler. The read, list and write methods encode the resource's DN and pass it to the session,
 * so the root handler must be set before any of them run.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Rdn;

import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;

/**
 * An <tt>LdapResourceTypeHandler</tt> provides a base class for encoding and
 * decoding Ldap Distinguished Names (DN).
 */
abstract class LdapResourceTypeHandler {
    // constants used to encode the resource information in the Ldap entries.
    protected static final String CIB_ATT_RES_TYPE = "TYPE";
    /**
     * Pseudo-attribute names for a resource's type and instance, which subclasses map to LDAP
     * attributes such as objectClass.
     */
    protected static final String CIB_ATT_RES_INSTANCE = "ID";
    public static String[] ALL_CIB_TYPES = null;
    
    public static LdapResourceTypeHandler getRootHandler() {
        return rootHandler;
    }
    
    public static void setRootHandler(LdapResourceTypeHandler rh) {
        rootHandler = rh;
    }
    
    public abstract DnBuffer encode(ResourceName.NameComponent nc,
            DnBuffer dnb);
    public abstract ResourceName.NameComponent decodeNameComponent(String dnc);
    public abstract String createNode(LdapSession s, ResourceName rn)
    throws NamingException;
    public abstract void deleteNode(LdapSession s, ResourceName rn)
    throws NamingException;
    public abstract LdapResourceInfo toLdapResourceInfo(String dn,
    Attributes atts);
    /**
     * The base ignores rc and returns the type's default filter; narrowing by constraint is left
     * to overrides.
     */
    public String toSearchFilter(ResourceConstraint rc) {
        return getDefaultSearchFilter();
    }
    public abstract String getDefaultSearchFilter();
    public String getNodeAttribute(LdapSession s, ResourceName rn,
            String attrName) throws NamingException {
        String dn = encode(rn, null).toString();
        return s.getNodeAttribute(dn, attrName);
    }
    public String[] listNodeAttributes(LdapSession s, ResourceName rn)
    throws NamingException {
        String dn = encode(rn, null).toString();
        return s.listNodeAttributes(dn);
    }
    public void setNodeAttribute(LdapSession s, ResourceName rn, String attrName,
            String value) throws NamingException {
        String dn = encode(rn, null).toString();
        s.setNodeAttribute(dn, attrName, value);
    }
    
    /**
     * This handler encodes the resource's own common name, then the root handler adds its
     * namespace chain to the same buffer. A null dnb starts a new buffer.
     */
    public DnBuffer encode(ResourceName rn, DnBuffer dnb) {
        if (dnb == null) {
            dnb = new DnBuffer();
        }
        encode(rn.getCommonName(), dnb);
        getRootHandler().encode(rn.getNameSpace(), dnb);
        return dnb;
    }
    
    public DnBuffer encode(ResourceName.NameSpace ns, DnBuffer dnb) {
        if (dnb == null) {
            dnb = new DnBuffer();
        }
        // A null or default namespace adds nothing, so a resource in the default namespace encodes
        // to its own component alone. A namespace with no parent ends the recursion.
        if ((ns != null) && (!ns.equals(ResourceName.NameSpace.DEFAULT_NS))) {
            encode(ns.getCommonName(), dnb);
            if (ns.getParent() != null) {
                getRootHandler().encode(ns.getParent(), dnb);
            }
        }
        return dnb;
    }
    
    /**
     * Splits at the first comma: this handler decodes the left part as the resource, and the root
     * handler decodes the rest as its namespace chain. For "cn=service:a,X" the name comes from
     * "cn=service:a" and the namespace from "X". With no comma, or a comma at position 0, the
     * whole string is one component with no namespace. The instance is unescaped from RDN form.
     */
    public ResourceName decodeResourceName(String dn) {
        ResourceName.NameSpace pns = null;
        ResourceName.NameComponent nc = null;
        
        int idx = dn.indexOf(',');
        if (idx > 0) {
            pns = getRootHandler().decodeNameSpace(dn.substring(idx + 1));
            nc = decodeNameComponent(dn.substring(0, idx));
        } else {
            nc = decodeNameComponent(dn);
        }
        return new ResourceName(nc.getType(), (String) Rdn.unescapeValue(nc.getInstance()),  pns);
    }
    
    /**
     * Same split for a namespace. With no comma the whole string is the component and the parent
     * is null, which ends the recursion at the rightmost part.
     */
    public ResourceName.NameSpace decodeNameSpace(String dn) {
        ResourceName.NameSpace pns = null;
        
        int idx = dn.indexOf(',');
        if (idx > 0) {
            pns = getRootHandler().decodeNameSpace(dn.substring(idx + 1));
        } else {
            idx = dn.length();
        }
        ResourceName.NameComponent nc =
            decodeNameComponent(dn.substring(0, idx));
        return new ResourceName.NameSpace(nc.getType(), (String) Rdn.unescapeValue(nc.getInstance()), pns);
    }
    
    public String[] getHandledCibTypes() {
        return handledCibTypes;
    }
    
    public String[] getHandledDnPrefixes() {
        return handledDnPrefixes;
    }
    
    /**
     * The arrays are stored as passed, and the getters return those same arrays.
     */
    protected LdapResourceTypeHandler(String[] cibTypes,  String[] dnPrefixes) {
        handledCibTypes = cibTypes;
        handledDnPrefixes = dnPrefixes;
    }
    
    /**
     * Static, so one root is shared by every handler; it is null until setRootHandler is called.
     */
    private static LdapResourceTypeHandler rootHandler = null;
    private String[] handledCibTypes;
    private String[] handledDnPrefixes;
}

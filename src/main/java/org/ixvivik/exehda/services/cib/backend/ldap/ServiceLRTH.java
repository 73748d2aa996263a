/*
 * Maps resources of type "service" to LDAP entries of objectClass exehdaService, whose cn holds
 * "service:" plus the instance name. createNode builds the DN and three starting attributes, and
 * decodeNameComponent reverses the cn form. toLdapResourceInfo gives a view that answers type,
 * instance and contact address, and any other attribute from the entry's xAttr values. The
 * attribute encode and decode methods keep one mapping: type to objectClass, instance to cn,
 * contactAddress to xContactAddress, and every other name to xAttr as "name:value".
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.ixvivik.exehda.ResourceName;

class ServiceLRTH extends BaseLRTH {
    
    /**
     * The CIB-side name of the contact address; on the LDAP side the value lives in
     * xContactAddress.
     */
    private static final String CIB_ATT_CADDR = "contactAddress";
    
    /**
     * Positions into DFLT_ATTR and DFLT_ATTR_VAL, so the two arrays must stay in the same order.
     */
    private static final int ATT_OBJCLASS = 0;
    private static final int ATT_CN = 1;
    private static final int ATT_CADDR = 2;
    
    private static final String[] DFLT_ATTR =
    { "objectClass", "cn", "xContactAddress" };
    private static final String[] DFLT_ATTR_VAL =
    { "exehdaService", null, null, };
    
    private static final String[] HANDLED_CIB_TYPES = {"service"};
    private static final String[] HANDLED_DN_PREFIXES = {"cn=service:"};
    
    public ServiceLRTH() {
        super(HANDLED_CIB_TYPES, HANDLED_DN_PREFIXES);
    }
    
    /**
     * Rejects any other type before touching the directory. The defaults are cloned so the shared
     * array is never filled in. For simple name a, cn becomes "service:a" and xContactAddress
     * "/a".
     */
    public String createNode(LdapSession s, ResourceName rn)
    throws NamingException {
        if (!"service".equals(rn.getType())) {
            throw new IllegalArgumentException("Invalid resource type: "
                    + rn.getType());
        }
        String dn = encode(rn, null).toString();
        
        String[] attrValues = DFLT_ATTR_VAL.clone();
        attrValues[ATT_CN] =
            encodeAttrValue("service", CIB_ATT_RES_INSTANCE, rn.getSimpleName());
        attrValues[ATT_CADDR] = "/" + rn.getSimpleName();
        this.internalCreateNode(s, rn, dn, DFLT_ATTR, attrValues);
        return dn;
    }
    
    public ResourceName.NameComponent decodeNameComponent(String dnc) {
        System.out.println(dnc);
        int idx = dnc.indexOf('=');
        // The check only ensures a non-empty key and a non-empty value. The fixed offset below
        // assumes the full "cn=service:" prefix.
        if ((idx <= 0) || (idx == dnc.length() - 1)) {
            throw new IllegalArgumentException("DN component:" + dnc);
        }
        String type = "service";
        // skip the "=service:" part of "cn=service:<instance>"
        String instance = dnc.substring(idx + 9);
        return new ResourceName.NameComponent(type, instance);
    }
    
    public String getDefaultSearchFilter() {
        return "(objectClass=exehdaService)";
    }
    
    /**
     * The DN is decoded once, up front. Attribute lookups run later against the atts the search
     * returned.
     */
    public LdapResourceInfo toLdapResourceInfo(String dn,
    final Attributes atts) {
        ResourceName rn = decodeResourceName(dn);
        return new LdapResourceInfo(rn, atts) {
            public String getAttribute(String a) {
                try {
                    String LDAP_ATT_CN = "cn";
                    String LDAP_ATT_CADDR = "xContactAddress";
                    String LDAP_ATT_XATTR = "xAttr";
                    if (CIB_ATT_RES_TYPE.equals(a)) {
                        return "service";
                    } else if (CIB_ATT_RES_INSTANCE.equals(a)) {
                        // Takes the cn after its first colon, so "service:a" gives "a". A cn
                        // without a colon comes back whole, since indexOf gives -1.
                        String cn = (String) atts.get(LDAP_ATT_CN).get();
                        return cn.substring(cn.indexOf(':') + 1);
                    }
                    else if (CIB_ATT_CADDR.equals(a)) {
                        return (String) atts.get(LDAP_ATT_CADDR).get();
                    } else {
                        if (cache == null)  {
                            cache = new Hashtable();
                            Attribute att = atts.get(LDAP_ATT_XATTR);
                            // Builds the cache on first use from the multi-valued xAttr attribute,
                            // where each value has the form "name:value". Each value is split at
                            // its first colon, so a value may itself contain colons. A missing
                            // xAttr attribute gives no items; a value without any colon throws
                            // here instead of returning null.
                            for (int i = 0; i < (att == null ? 0 : att.size()); i++) {
                                String entry = (String) att.get(i);
                                int pos = entry.indexOf(':');
                                cache.put(entry.substring(0, pos),
                                        entry.substring(pos + 1));
                            }
                        }
                        return (String) cache.get(a);
                    }
                } catch (NamingException ne) {
                    // A NamingException while reading values is printed, and the attribute is
                    // reported as absent.
                    ne.printStackTrace();
                    return null;
                }
            }
        };
    }
    
    /**
     * Because unknown names fall through, they never fail here. They all share xAttr and are told
     * apart only by the prefix that encodeAttrValue adds.
     */
    protected String encodeAttrName(String cibType, String cibAttr) {
        String LDAP_ATT_CN = "cn";
        String LDAP_ATT_CADDR = "xContactAddress";
        String LDAP_ATT_XATTR = "xAttr";
        if (CIB_ATT_RES_TYPE.equals(cibAttr)) {
            return "objectClass";
        } else if (CIB_ATT_RES_INSTANCE.equals(cibAttr)) {
            return LDAP_ATT_CN;
        } else if (CIB_ATT_CADDR.equals(cibAttr)) {
            return LDAP_ATT_CADDR;
        }
        return LDAP_ATT_XATTR;
    }
    
    /**
     * xAttr values carry their own name so they can be split apart again; attribute color with
     * value red becomes "color:red".
     */
    protected String encodeAttrValue(String cibType, String cibAttr,
            String cibValue) {
        if (CIB_ATT_RES_TYPE.equals(cibAttr)) {
            return "exehdaService";
        } else if (CIB_ATT_RES_INSTANCE.equals(cibAttr)) {
            return "service:" + cibValue;
        } else if (CIB_ATT_CADDR.equals(cibAttr)) {
            return cibValue;
        }
        return cibAttr + ":" + cibValue;
    }
    
    /**
     * Undoes encodeAttrValue given both names. An xAttr value or a cn loses everything up to its
     * first colon, a contact address is returned as is, and any type value decodes to "service".
     * Other pairings throw NullPointerException with the three values in the message.
     */
    protected String decodeAttrValue(String cibAttr, String ldapAttr,
            String ldapValue) {
        String LDAP_ATT_CN = "cn";
        String LDAP_ATT_CADDR = "xContactAddress";
        String LDAP_ATT_XATTR = "xAttr";
        String result;
        if (LDAP_ATT_XATTR.equals(ldapAttr)) {
            result = ldapValue.substring(ldapValue.indexOf(':')+1);
        } else if ((CIB_ATT_CADDR.equals(cibAttr))
        && (LDAP_ATT_CADDR.equals(ldapAttr))) {
            result = ldapValue;
        } else if ((CIB_ATT_RES_INSTANCE.equals(cibAttr))
        && (LDAP_ATT_CN.equals(ldapAttr))) {
            result = ldapValue.substring(ldapValue.indexOf(':')+1);
        } else if (CIB_ATT_RES_TYPE.equals(cibAttr)) {
            result ="service";
        } else {
            throw new NullPointerException("Unknown encoding: ca="
                    + cibAttr + " la=" + ldapAttr + " lav=" + ldapValue);
        }
        return result;
    }
}

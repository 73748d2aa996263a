/*
 * Maps resources of type "user" to LDAP entries of objectClass exehdaUser, whose xUserID attribute
 * holds the instance name unchanged. createNode fills the two starting attributes, and
 * decodeNameComponent takes everything after the first '=' as the instance. toLdapResourceInfo
 * gives a view that answers type and instance directly, and any other attribute from the xAttr
 * values. The attribute encode and decode methods use one mapping: type to objectClass, instance
 * to xUserID, and every other name to xAttr stored as "name:value".
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.ixvivik.exehda.ResourceName;

class UserLRTH extends BaseLRTH {
    
    /**
     * Positions into DFLT_ATTR and DFLT_ATTR_VAL, which must stay aligned.
     */
    private static final int ATT_OBJCLASS = 0;
    private static final int ATT_USERID = 1;
    
    private static final String[] DFLT_ATTR =
    { "objectClass", "xUserID"};
    
    private static final String[] DFLT_ATTR_VAL =
    { "exehdaUser", null };
    
    private static final String[] HANDLED_CIB_TYPES = {"user"};
    /**
     * The prefix is the attribute name alone, with no '='.
     */
    private static final String[] HANDLED_DN_PREFIXES = {
        "xUserID"};
    
    public UserLRTH() {
        super(HANDLED_CIB_TYPES, HANDLED_DN_PREFIXES);
    }
    
    /**
     * Rejects any other type. The cloned defaults get the simple name as xUserID with no prefix,
     * so name u1 gives xUserID "u1".
     */
    public String createNode(LdapSession s, ResourceName rn)
    throws NamingException {
        if (!"user".equals(rn.getType())) {
            throw new IllegalArgumentException("Invalid resource type: "
                    + rn.getType());
        }
        String dn = encode(rn, null).toString();
        String[] attrValues = DFLT_ATTR_VAL.clone();
        attrValues[ATT_USERID] = rn.getSimpleName();
        this.internalCreateNode(s, rn, dn, DFLT_ATTR, attrValues);
        return dn;
    }
    
    public ResourceName.NameComponent decodeNameComponent(String dnc) {
        System.out.println(dnc);
        int idx = dnc.indexOf('=');
        // A missing key or empty value is rejected. For "xUserID=u1", idx is 7 and the instance is
        // "u1".
        if ((idx <= 0) || (idx == dnc.length() - 1)) {
            throw new IllegalArgumentException("DN component:" + dnc);
        }
        String type = "user";
        String instance = dnc.substring(idx + 1);
        return new ResourceName.NameComponent(type, instance);
    }
    
    public String getDefaultSearchFilter() {
        return "(objectClass=exehdaUser)";
    }
    
    public LdapResourceInfo toLdapResourceInfo(String dn,
    final Attributes atts) {
        ResourceName rn = decodeResourceName(dn);
        return new LdapResourceInfo(rn, atts) {
            public String getAttribute(String a) {
                try {
                    String LDAP_ATT_ID = "xUserID";
                    String LDAP_ATT_XATTR = "xAttr";
                    if (CIB_ATT_RES_TYPE.equals(a)) {
                        return "user";
                    } else if (CIB_ATT_RES_INSTANCE.equals(a)) {
                        // Returns the stored xUserID value as is, since createNode stored it
                        // unprefixed.
                        return (String) atts.get(LDAP_ATT_ID).get();
                    }
                    else {
                        if (cache == null)  {
                            cache = new Hashtable();
                            Attribute att = atts.get(LDAP_ATT_XATTR);
                            // Builds the cache on first use from the xAttr values of the form
                            // "name:value", splitting each at its first colon. A missing
                            // attribute gives no items; a value without any colon throws instead
                            // of returning null.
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
     * Every name other than type and instance goes to xAttr, where the prefix from encodeAttrValue
     * tells them apart.
     */
    protected String encodeAttrName(String cibType, String cibAttr) {
        String LDAP_ATT_ID = "xUserID";
        String LDAP_ATT_XATTR = "xAttr";
        if (CIB_ATT_RES_TYPE.equals(cibAttr)) {
            return "objectClass";
        } else if (CIB_ATT_RES_INSTANCE.equals(cibAttr)) {
            return LDAP_ATT_ID;
        }
        return LDAP_ATT_XATTR;
    }
    
    /**
     * Type encodes to the objectClass value and the instance to itself. Other attributes become
     * "name:value", so shell with value sh gives "shell:sh".
     */
    protected String encodeAttrValue(String cibType, String cibAttr,
            String cibValue) {
        if (CIB_ATT_RES_TYPE.equals(cibAttr)) {
            return "exehdaUser";
        } else if (CIB_ATT_RES_INSTANCE.equals(cibAttr)) {
            return cibValue;
        }
        return cibAttr + ":" + cibValue;
    }
    
    /**
     * Reverses encodeAttrValue. An xAttr value loses everything up to its first colon, an xUserID
     * value is kept, and a type value becomes "user". Other pairings throw NullPointerException
     * naming all three values.
     */
    protected String decodeAttrValue(String cibAttr, String ldapAttr,
            String ldapValue) {
        String LDAP_ATT_ID = "xUserID";
        String LDAP_ATT_XATTR = "xAttr";
        String result;
        if (LDAP_ATT_XATTR.equals(ldapAttr)) {
            result = ldapValue.substring(ldapValue.indexOf(':')+1);
        } else if ((CIB_ATT_RES_INSTANCE.equals(cibAttr))
        && (LDAP_ATT_ID.equals(ldapAttr))) {
            result = ldapValue;
        } else if (CIB_ATT_RES_TYPE.equals(cibAttr)) {
            result ="user";
        } else {
            throw new NullPointerException("Unknown encoding: ca="
                    + cibAttr + " la=" + ldapAttr + " lav=" + ldapValue);
        }
        return result;
    }
}

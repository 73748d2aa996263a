/*
 * Maps resources of CIB type "host" to LDAP entries of object class exehdaHost, and maps DNs whose
 * component starts with xHostID back to them. A host's simple name is stored as is in xHostID,
 * while every other attribute goes into the multi-valued xAttr as "name:value". createNode builds
 * an entry from DFLT_ATTR and a per-call copy of DFLT_ATTR_VAL. toLdapResourceInfo answers reads
 * from the fetched attributes, parsing xAttr once and caching it, and the encode and decode hooks
 * keep both layouts consistent.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.ixvivik.exehda.ResourceName;

class HostLRTH extends BaseLRTH {
    // LDAP DN info
    /**
     * Index of the LDAP objectClass attribute in the default attributes
     */
    private static final int ATT_OBJCLASS = 0;

    /**
     * Index of the LDAP host id attribute in the default attributes
     */
    private static final int ATT_HOSTID = 1;

    /**
     * default attributes used for all the entries handled by the type
     * handler implemented in this class
     */
    private static final String[] DFLT_ATTR = {
            "objectClass",
            "xHostID"
    };

    /**
     * default attribute for each entry
     */
    private static final String[] DFLT_ATTR_VAL = {
            "exehdaHost", null
    };

    /**
     * CompositeLRTH.addHandler files this handler under type "host" and under prefix "xHostID", so
     * a DN such as "xHostID=1,..." resolves here.
     */
    private static final String[] HANDLED_CIB_TYPES
            = {"host"};
    private static final String[] HANDLED_DN_PREFIXES
            = {"xHostID"};

    /**
     * Create a handler for a host resource
     */
    public HostLRTH() {
        super(HANDLED_CIB_TYPES, HANDLED_DN_PREFIXES);
    }

    /**
     * @see BaseLRTH#createNode(LdapSession, ResourceName)
     */
    public String createNode(LdapSession session, ResourceName resourceName) throws NamingException {
        // decodeNameComponent and getAttribute("TYPE") always report "host", so an entry created
        // for another type would read back with the wrong type.
        if (!"host".equals(resourceName.getType())) {
            throw new IllegalArgumentException("Invalid resource type: " + resourceName.getType());
        }

        String dn = encode(resourceName, null).toString();
        // The static template is cloned before the xHostID slot is filled, so one call's name
        // never lands in the shared array.
        String[] attributeValues = DFLT_ATTR_VAL.clone();
        attributeValues[ATT_HOSTID]
                = resourceName.getSimpleName();
        internalCreateNode(session, resourceName, dn, DFLT_ATTR, attributeValues);
        return dn;
    }

    /**
     * @see LdapResourceTypeHandler#decodeNameComponent(String)
     */
    public ResourceName.NameComponent decodeNameComponent(String dnc) {
        System.out.println(dnc);
        int idx = dnc.indexOf('=');

        // Rejects a missing '=' (idx -1), an empty key and an empty value; "xHostID=1" yields type
        // "host" and id "1".
        if (idx <= 0 || idx == dnc.length() - 1) {
            throw new IllegalArgumentException("DN component:" + dnc);
        }

        String type = "host";
        String id = dnc.substring(idx + 1);
        return new ResourceName.NameComponent(type, id);
    }

    /**
     * @see LdapResourceTypeHandler#getDefaultSearchFilter()
     */
    public String getDefaultSearchFilter() {
        return "(objectClass=exehdaHost)";
    }

    /**
     * Creates a {@link LdapResourceInfo} instance ready to interact with attributes
     */
    public LdapResourceInfo toLdapResourceInfo(final String dn, final Attributes atts) {
        final ResourceName resourceName = decodeResourceName(dn);

        return new LdapResourceInfo(resourceName, atts) {
            public String getAttribute(String name) {
                try {
                    final String LDAP_ATT_ID = "xHostID";
                    final String LDAP_ATT_XATTR = "xAttr";
                    // default for some special attributes

                    if ("TYPE".equals(name)) {
                        // TYPE is constant and ID comes straight from xHostID; neither is kept in
                        // xAttr.
                        return "host";
                    } else if ("ID".equals(name)) {
                        return (String) atts.get(LDAP_ATT_ID).get();
                    } else {
                        if (cache == null) {
                            cache = new Hashtable();
                            Attribute att = atts.get(LDAP_ATT_XATTR);

                            // Each xAttr value is split at its first ':', so "owner:nobody" caches
                            // owner as "nobody" and "url:a:b" caches url as "a:b"; with no xAttr
                            // the cache stays empty and every lookup returns null.
                            for (int index = 0; index < (att == null ? 0 : att.size()); index++) {
                                String value = (String) att.get(index);
                                int separator = value.indexOf(':');
                                cache.put(value.substring(0, separator), value.substring(separator + 1));
                            }
                        }

                        return (String) cache.get(name);
                    }
                } catch (NamingException ne) {
                    // A failed directory read is printed and reported to the caller as a missing
                    // attribute.
                    ne.printStackTrace();

                    return null;
                }
            }
        };
    }

    /**
     * @see BaseLRTH#encodeAttrName(String,String)
     */
    protected String encodeAttrName(String cibType, String cibAttr) {
        if ("TYPE".equals(cibAttr)) {
            return "objectClass";
        } else if ("ID".equals(cibAttr)) {
            return "xHostID";
        } else {
            return "xAttr";
        }
    }

    /**
     * @see BaseLRTH#encodeAttrValue(String,String,String)
     */
    protected String encodeAttrValue(String cibType, String cibAttr, String cibAttrValue) {
        if ("TYPE".equals(cibAttr)) {
            return "exehdaHost";
        } else if ("ID".equals(cibAttr)) {
            // The ID is stored raw, unlike the "name:value" form other attributes get in xAttr.
            return cibAttrValue;
        } else {
            return cibAttr + ":" + cibAttrValue;
        }

    }

    /**
     * @see BaseLRTH#decodeAttrValue(String,String,String)
     */
    protected String decodeAttrValue(String cibAttr, String ldapAttr, String ldapValue) {
        if ("xAttr".equals(ldapAttr)) {
            return ldapValue.substring(ldapValue.indexOf(':') + 1);
        } else if ("ID".equals(cibAttr)
                && "xHostID".equals(ldapAttr)) {
            return ldapValue;
        } else if ("TYPE".equals(cibAttr)) {
            return "host";
        } else {
            throw new NullPointerException("Unknown encoding: ca=" + cibAttr
                    + " la=" + ldapAttr + " lav=" + ldapValue);
        }
    }
}

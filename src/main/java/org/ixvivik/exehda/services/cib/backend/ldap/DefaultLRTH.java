package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.ixvivik.exehda.AttributeSimpleMatchConstraint;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;

/**
 * Handles the default resource type by default entries and storing aditional
 * attributes
 */
class DefaultLRTH extends BaseLRTH {
    // LDAP DN info
    /**
     * Index of the LDAP objectClass attribute in the default attributes
     */
    private static final int ATT_OBJCLASS = 0;
    /**
     * Index of the LDAP cn attribute in the default attributes
     */
    private static final int ATT_CN = 1;
    /**
     * default attributes used for all the entries handled by the type
     * handler implemented in this class
     */
    private static final String[] DFLT_ATTR = {
            "objectClass",
            "cn"
    };
    /**
     * default attribute for each entry
     */
    private static final String[] DFLT_ATTR_VAL = {
            "exehdaResource", null
    };
    private static final String[] HANDLED_CIB_TYPES = null;
    private static final String[] HANDLED_DN_PREFIXES = null;

    /**
     * Create a handler for the default resource (when no other handler is available)
     */
    public DefaultLRTH() {
        super(HANDLED_CIB_TYPES, HANDLED_DN_PREFIXES);
    }

    /**
     * @see LdapResourceTypeHandler#createNode(LdapSession, ResourceName)
     */
    public String createNode(LdapSession session, ResourceName resourceName) throws NamingException {
        String dn = encode(resourceName, null).toString();
        String[] attributeValues = DFLT_ATTR_VAL.clone();
        attributeValues[ATT_CN]
                = encodeAttrValue(resourceName.getType(), "ID", resourceName.getSimpleName());
        internalCreateNode(session, resourceName, dn, DFLT_ATTR, attributeValues);
        return dn;
    }

    /**
     * @see LdapResourceTypeHandler#decodeNameComponent(String)
     */
    public ResourceName.NameComponent decodeNameComponent(String dnc) {
        System.out.println(dnc);
        int idx = dnc.indexOf('=');

        if (idx <= 0 || idx == dnc.length() - 1) {
            throw new IllegalArgumentException("DN component:" + dnc);
        }

        String type = dnc.substring(idx + 1, dnc.indexOf(':'));
        String id = dnc.substring(dnc.indexOf(':') + 1);
        return new ResourceName.NameComponent(type, id);
    }

    /**
     * @see LdapResourceTypeHandler#toSearchFilter(ResourceConstraint)
     */
    public String toSearchFilter(ResourceConstraint constraint) {
        if (constraint instanceof AttributeSimpleMatchConstraint) {
            AttributeSimpleMatchConstraint attrConstraint = (AttributeSimpleMatchConstraint) constraint;
            StringBuffer buff = new StringBuffer(512);

            buff.append("(&");

            String attrName = attrConstraint.getAttributeName();
            String exp = attrConstraint.getMatchingExp();

            if (exp.indexOf("|") >= 0) {
                // several values for the same criteria type: any one of them matches
                StringTokenizer tokenizer = new StringTokenizer(exp, "|");
                buff.append("(|");

                while (tokenizer.hasMoreTokens()) {
                    exp = escapeFilterValue(tokenizer.nextToken().trim());

                    if ("TYPE".equals(attrName)) {
                        buff.append("(cn=").append(exp).append(":*)");
                    } else if ("ID".equals(attrName)) {
                        buff.append("(cn=*:").append(exp).append(")");
                    } else {
                        buff.append("(xAttr=")
                                .append(escapeFilterValue(attrName))
                                .append(":").append(exp).append(")");
                    }
                }
                buff.append(")");
            } else {
                exp = escapeFilterValue(exp);
                if ("TYPE".equals(attrName)) {
                    buff.append("(cn=").append(exp).append(":*)");
                } else if ("ID".equals(attrName)) {
                    buff.append("(cn=*:").append(exp).append(")");
                } else {
                    buff.append("(xAttr=")
                            .append(escapeFilterValue(attrName))
                            .append(":").append(exp).append(")");
                }
            }

            buff.append(")");

            return buff.toString();
        } else { // can't handle it
            return getDefaultSearchFilter();
        }
    }

    /**
     * Escapes a value for use inside an LDAP search filter (RFC 4515).
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @see LdapResourceTypeHandler#getDefaultSearchFilter()
     */
    public String getDefaultSearchFilter() {
        return "(objectClass=exehdaResource)";
    }

    /**
     * Creates a {@link LdapResourceInfo} instance ready to interact with attributes
     */
    public LdapResourceInfo toLdapResourceInfo(final String dn, final Attributes atts) {
        final ResourceName resourceName = decodeResourceName(dn);
        return new LdapResourceInfo(resourceName, atts) {
            public String getAttribute(String name) {
                try {
                    final String LDAP_ATT_CN = "cn";
                    final String LDAP_ATT_XATTR = "xAttr";
                    // default for some special attributes
                    if ("TYPE".equals(name)) {
                        String cn = atts.get(LDAP_ATT_CN).get().toString();
                        return cn.substring(0, cn.indexOf(':'));
                    } else if ("ID".equals(name)) {
                        String cn = atts.get(LDAP_ATT_CN).get().toString();
                        return cn.substring(cn.indexOf(':') + 1);
                    } else {
                        if (cache == null) {
                            cache = new Hashtable();
                            Attribute att = atts.get(LDAP_ATT_XATTR);
                            for (int index = 0; index < (att == null ? 0 : att.size()); index++) {
                                String value = (String) att.get(index);
                                int separator = value.indexOf(':');
                                cache.put(value.substring(0, separator), value.substring(separator + 1));
                            }
                        }
                        return (String) cache.get(name);
                    }
                } catch (NamingException ne) {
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
            return "cn";
        } else {
            return "xAttr";
        }
    }

    /**
     * @see BaseLRTH#encodeAttrValue(String,String,String)
     */
    protected String encodeAttrValue(String cibType, String cibAttr, String cibAttrValue) {
        if ("TYPE".equals(cibAttr)) {
            return "exehdaResource";
        } else if ("ID".equals(cibAttr)) {
            return cibType + ":" + cibAttrValue;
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
        } else if ("ID".equals(cibAttr) && "cn".equals(ldapAttr)) {
            return ldapValue.substring(ldapValue.indexOf(':') + 1);
        } else if ("TYPE".equals(cibAttr) && "cn".equals(ldapAttr)) {
            return ldapValue.substring(0, ldapValue.indexOf(':'));
        } else {
            throw new NullPointerException("Unknown encoding: ca=" + cibAttr
                    + " la=" + ldapAttr + " lav=" + ldapValue);
        }
    }
}

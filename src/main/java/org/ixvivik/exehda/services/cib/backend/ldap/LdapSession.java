package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * One connection to the LDAP server, bound as the given user. Every DN handed to its methods is
 * relative to the root DN.
 */
class LdapSession {
    /**
     * The only attribute whose values are kept as a list of "name:value" items.
     */
    private static final String LDAP_ATT_XATTR = "xAttr";

    private String serverHost;
    private String rootDN;
    transient private String bindUser;
    transient private String bindPw;
    private DirContext ctx = null;

    public LdapSession(String serverHost, String rootDN,
                       String bindUser, String bindPw) {
        this.serverHost = serverHost;
        this.rootDN = rootDN;
        this.bindUser = bindUser;
        this.bindPw = bindPw;
    }

    public void open() throws NamingException {
        String url = (serverHost.indexOf("://") < 0) ? "ldap://" + serverHost : serverHost;
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url + "/" + rootDN);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, bindUser);
        env.put(Context.SECURITY_CREDENTIALS, bindPw);
        // ctx stays null until open, so every other method needs open to have succeeded first.
        ctx = new InitialDirContext(env);
    }

    public void close() throws NamingException {
        ctx.close();
    }

    /**
     * Subtree search below baseDn; result names are relative to baseDn ("" for the base).
     */
    public NamingEnumeration search(String baseDn, String filter, String[] returnAttrs)
    throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(returnAttrs);
        return ctx.search(baseDn, filter, sc);
    }

    /**
     * First value of the attribute, or null when the entry has none.
     */
    public String getNodeAttribute(String dn, String attr) throws NamingException {
        Attribute att = ctx.getAttributes(dn, new String[] {attr}).get(attr);
        return (att == null || att.size() == 0) ? null : (String) att.get();
    }

    /**
     * All values of the attribute; empty when the entry has none.
     */
    public String[] getNodeAttributeValues(String dn, String attr) throws NamingException {
        Attribute att = ctx.getAttributes(dn, new String[] {attr}).get(attr);
        // A missing attribute gives an empty array. Each value is cast to String, so a non-string
        // value throws ClassCastException.
        String[] values = new String[(att == null) ? 0 : att.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (String) att.get(i);
        }
        return values;
    }

    public String[] listNodeAttributes(String dn) throws NamingException {
        Vector ids = new Vector();
        // Asks for all attributes of the entry but returns only their IDs.
        NamingEnumeration ne = ctx.getAttributes(dn).getIDs();
        while (ne.hasMore()) {
            ids.add(ne.next());
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    /**
     * An xAttr value "name:value" replaces only the item of the same name; other attributes are
     * replaced as a whole.
     */
    public void setNodeAttribute(String dn, String attr, String value) throws NamingException {
        ModificationItem[] mods;
        if (LDAP_ATT_XATTR.equals(attr)) {
            // The prefix keeps the colon: "os:linux" gives "os:", so "os" does not also match
            // "osx:...".
            String prefix = value.substring(0, value.indexOf(':') + 1);
            String old = null;
            String[] items = getNodeAttributeValues(dn, attr);
            // When several items share the prefix, only the last one found is replaced.
            for (int i = 0; i < items.length; i++) {
                if (items[i].startsWith(prefix)) {
                    old = items[i];
                }
            }
            // Re-adding an existing value would be rejected by the server, so an unchanged value
            // sends no modification.
            if (value.equals(old)) {
                return;
            }
            ModificationItem add = new ModificationItem(DirContext.ADD_ATTRIBUTE,
                    new BasicAttribute(attr, value));
            // Remove and add go in one modify request, which LDAP applies as a whole, so the old
            // item is never dropped without the new one being added.
            mods = (old == null) ? new ModificationItem[] {add}
                : new ModificationItem[] {new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                        new BasicAttribute(attr, old)), add};
        } else {
            // REPLACE drops every existing value of the attribute, leaving just this one.
            mods = new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute(attr, value))};
        }
        ctx.modifyAttributes(dn, mods);
    }

    /**
     * Adds the entry; null values are left out. A missing parent gives NameNotFoundException, an
     * existing entry NameAlreadyBoundException.
     */
    public void createNode(String dn, String[] attrNames, String[] attrValues)
    throws NamingException {
        // Attribute IDs are matched ignoring case.
        Attributes atts = new BasicAttributes(true);
        // attrNames and attrValues are parallel arrays, and attrValues must be at least as long as
        // attrNames.
        for (int i = 0; i < attrNames.length; i++) {
            if (attrValues[i] != null) {
                atts.put(attrNames[i], attrValues[i]);
            }
        }
        // The returned context is closed at once; only the entry's creation is needed.
        ctx.createSubcontext(dn, atts).close();
    }

    /**
     * Deletes the entry with everything below it; an absent entry is left as it is.
     */
    public void deleteNode(String dn) throws NamingException {
        Vector children = new Vector();
        try {
            // list gives the immediate children only, with names relative to dn, so each child's
            // full DN is built as child + "," + dn.
            NamingEnumeration ne = ctx.list(dn);
            while (ne.hasMore()) {
                children.add(((NameClassPair) ne.next()).getName());
            }
        } catch (NameNotFoundException e) {
            return;
        }
        // Children are removed first because LDAP refuses to delete an entry that still has
        // entries below it. The list is read in full before any delete.
        for (int i = 0; i < children.size(); i++) {
            deleteNode(children.elementAt(i) + "," + dn);
        }
        ctx.destroySubcontext(dn);
    }
}

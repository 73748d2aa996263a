/*
 * Stores and queries CIB resources in an LDAP directory behind the back-end interface. init reads
 * the connection settings and builds a session factory. It then proves that a session can be
 * opened and closed, and installs a composite type handler as both this object's rootHandler and
 * the static root shared by all handlers. After init, the public operations are synchronized on
 * this object, open a fresh session for the call, leave DN and attribute work to rootHandler, and
 * wrap NamingException in CibBackEndException. init must run first, since sessionFactory and
 * rootHandler stay null until it does.
 */
package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.cib.backend.CibBackEnd;
import org.ixvivik.exehda.services.cib.backend.CibBackEndConf;
import org.ixvivik.exehda.services.cib.backend.CibBackEndException;

public class LdapBackEnd implements CibBackEnd {
    static final String LDAP_ATT_ISAM_RSRC = "isamResource";
    static final String LDAP_ATT_ISAM_ATTR = "isamType";
    static final String CIB_NS_TYPE_CELL = "cell";
    
    private LdapResourceTypeHandler rootHandler;
    private LdapSessionFactory sessionFactory = null;
    private Hashtable typeConversion;
    private Hashtable typeBackConversion;
    private Hashtable attributeConversion;
    private Hashtable attributeBackConversion;
    private String rootDn;
    
    public LdapBackEnd() {
    }
    
    /**
     * Any missing property falls back to its default. rootDn is kept in a field and also handed to
     * the session factory, and the default bind user is built under the same default root.
     */
    public void init(CibBackEndConf conf) throws CibBackEndException {
        // get and create the connection parameters
        String serverURI = conf.getProperty("ldap.server", "ldap://localhost");
        rootDn = conf.getProperty("ldap.rootDn", "dc=CELL");
        String user = conf.getProperty("ldap.user", "cn=Manager," + "dc=CELL");
        String passwd = conf.getProperty("ldap.passwd", "*****");
        
        // Initialize the session factory
        sessionFactory =
            new LdapSessionFactory(serverURI, rootDn, user, passwd);
        
        // The sanity check opens one session and closes it at once, so an unreachable server or a
        // rejected bind fails here as CibBackEndException. The handlers are only installed after
        // it passes.
        try {
            // Test a first connection
            LdapSession sTest = sessionFactory.createSession();
            sessionFactory.releaseSession(sTest);
        } catch (Exception e) {
            throw new CibBackEndException("LdapBackend sanity check failed", e);
        }
        
        initRootResourceTypeHandler();
    }
    
    /**
     * Building the DN and the starting attributes of the new entry is left to the root handler. A
     * NamingException from opening, creating or closing becomes CibBackEndException.
     */
    public synchronized void addResource(ResourceName rn)
    throws CibBackEndException {
        try  {
            // The session is released also when createNode throws.
            LdapSession ldap = sessionFactory.createSession();
            try {
                rootHandler.createNode(ldap, rn);
            } finally {
                sessionFactory.releaseSession(ldap);
            }
        } catch (NamingException ne) {
            throw new CibBackEndException("addResource() failed", ne);
        }
    }
    
    /**
     * Returns whatever the root handler reads for attrName on the entry encoded from rn. A
     * NamingException from the open, the read or the close is wrapped.
     */
    public synchronized String getAttribute(ResourceName rn, String attrName)
    throws CibBackEndException {
        try {
            LdapSession ldap = sessionFactory.createSession();
            try {
                return rootHandler.getNodeAttribute(ldap, rn, attrName);
            } finally {
                sessionFactory.releaseSession(ldap);
            }
        } catch (NamingException ne) {
            throw new CibBackEndException("getAttributed() failed", ne);
        }
    }
    
    /**
     * Lists the attribute names through the root handler, in the same open, delegate, close
     * pattern as getAttribute.
     */
    public synchronized String[] getAttributes(ResourceName rn)
    throws CibBackEndException {
        try {
            LdapSession ldap = sessionFactory.createSession();
            try {
                return rootHandler.listNodeAttributes(ldap, rn);
            } finally {
                sessionFactory.releaseSession(ldap);
            }
        } catch (NamingException ne) {
            throw new CibBackEndException("getAttributes() failed", ne);
        }
    }
    
    /**
     * Deletion of the entry encoded from rn is left to the root handler, inside its own session.
     */
    public synchronized void removeResource(ResourceName rn)
    throws CibBackEndException {
        try  {
            LdapSession ldap = sessionFactory.createSession();
            try {
                rootHandler.deleteNode(ldap, rn);
            } finally {
                sessionFactory.releaseSession(ldap);
            }
        } catch (NamingException ne) {
            throw new CibBackEndException("removeResources() failed", ne);
        }
    }
    
    /**
     * Runs one LDAP search under the namespace's DN, then checks each hit against rc locally, so
     * the LDAP filter only narrows the candidates and rc has the final say. All satisfying names
     * are collected before the count is cut. For example, 8 matches give 5 with maxResults 5, all
     * 8 with -1, and none with 0.
     */
    public synchronized ResourceName[] select(
            ResourceConstraint rc, ResourceName.NameSpace ns, int maxResults)
    throws CibBackEndException {
        LdapSession ldap = null;
        try  {
            
            // convert parameters
            String filter = rootHandler.toSearchFilter(rc);
            System.out.println("Search filter: " + filter);
            // The search base is the DN that the root handler builds for ns alone.
            String scope = rootHandler.encode(ns, null).toString();
            
            // run the search
            ldap = sessionFactory.createSession();
            // Asking for "*" and "+" returns both user attributes and operational attributes for
            // each entry. A missing base entry holds nothing.
            NamingEnumeration ne;
            try {
                ne = ldap.search(scope, filter, new String[] {"*", "+"});
            } catch (NameNotFoundException nnfe) {
                sessionFactory.releaseSession(ldap);
                return new ResourceName[0];
            }
            
            
            // get the results
            Vector tmp = new Vector(maxResults > 0 ? maxResults : 20);
            while (ne.hasMore()) {
                SearchResult sr = (SearchResult) ne.next();
                Attributes atts = sr.getAttributes();
                String dn = sr.getName();
                // An empty name means the hit is the base entry itself. Otherwise the base is
                // appended, e.g. base S and hit "cn=service:a" give "cn=service:a,S".
                if ("".equals(dn)) {
                    dn = scope;
                } else {
                    // names are relative to the search scope
                    dn = dn + "," + scope;
                }
                // The root handler turns the full DN back into a ResourceName with an attribute
                // view, and that view is what rc.check inspects.
                LdapResourceInfo ri =
                    rootHandler.toLdapResourceInfo(dn, atts);
                System.out.println("select(): dn=" + dn +
                        ", rn=" + ri.getName());
                if (rc.check(ri) == ResourceConstraint.SATISFIED) {
                    tmp.add(ri.getName());
                }
            }
            
            // release the session
            sessionFactory.releaseSession(ldap);
            
            // build the result array
            maxResults = (maxResults < 0) ? tmp.size() :
                (maxResults < (tmp.size())) ? maxResults : tmp.size();
                // Keeps the first maxResults collected names, in the order the search returned
                // them.
                ResourceName[] results = new ResourceName[maxResults];
                for (int i = 0; i < results.length; i++) {
                    results[i] = (ResourceName) tmp.elementAt(i);
                }
                return results;
        } catch (NamingException ne) {
            // a search or result that fails still releases the session
            try {
                // ldap stays null when opening the session itself failed, so there is nothing to
                // close.
                if (ldap != null)
                    sessionFactory.releaseSession(ldap);
            } catch (NamingException re) {
                // the search's own failure is the one reported
            }
            throw new CibBackEndException("select() failed", ne);
        }
    }
    
    /**
     * Writes the value and reads it back in the same session, so the caller gets what the
     * directory returns after the write rather than the argument.
     */
    public synchronized String setAttribute(
            ResourceName rn, String attrName, String value)
    throws CibBackEndException {
        try {
            LdapSession ldap = sessionFactory.createSession();
            try {
                rootHandler.setNodeAttribute(ldap, rn, attrName, value);
                // Read back the stored value
                return rootHandler.getNodeAttribute(ldap, rn, attrName);
            } finally {
                sessionFactory.releaseSession(ldap);
            }
        } catch (NamingException ne) {
            throw new CibBackEndException("setAttribute() failed", ne);
        }
    }

    /**
     * Registers five handlers in a composite. The same object becomes rootHandler and the static
     * root used by every handler's encode and decode, so a second init replaces the root for all
     * handler instances.
     */
    private void initRootResourceTypeHandler() {
        CompositeLRTH handler = new CompositeLRTH();
        handler.addHandler(new DefaultLRTH());
        handler.addHandler(new CellLRTH());
        handler.addHandler(new HostLRTH());
        handler.addHandler(new ServiceLRTH());
        handler.addHandler(new ApplicationLRTH());
        rootHandler = handler;
        LdapResourceTypeHandler.setRootHandler(handler);
    }
    
    /**
     * Walks from ns up through its parents and returns the simple name of the nearest namespace
     * typed "cell". It returns null when none is, and when ns is null.
     */
    private String getCell(ResourceName.NameSpace ns) {
        for (; ns != null; ns = ns.getParent()) {
            if (CIB_NS_TYPE_CELL.equals(ns.getType())) {
                return ns.getSimpleName();
            }
        }
        return null;
    }
    
    /**
     * Same lookup, starting at the resource's own namespace.
     */
    private String getCell(ResourceName rn) {
        return getCell(rn.getNameSpace());
    }
}

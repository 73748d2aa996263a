package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.ixvivik.exehda.AttributeSimpleMatchConstraint;
import org.ixvivik.exehda.CompositeResourceConstraint;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.Logger;

/**
 * This class encapsulates a number of {@link LdapResourceTypeHandler}s. It
 * keeps a collection of handlers which are used to select the most appropiate
 * handler depending on the type of resource we interact with.
 * <p/>
 * The lookup is based on the CIB type of the resource and the DN prefix obtained.
 * In our current implementation we rely on the dn prefix to select the adequate
 * handler. Each resource
 * type handler declares the type and domain name prefixes the resources that can
 * process and this class handles them so that we can make a sensible on the
 * qualification of the target resource.
 * <p/>
 * In a <b>bad</b> implementation code section may have low level
 * knowledge of the resource they are interacting with, we proceed the other
 * way arround delegating on the correspondent {@link LdapResourceTypeHandler}.
 * <p/>
 * In resumen: using this class code is in direct contact with resource types
 * without ever knowing what is lurking behind the ldap dns and attributes
 */
class CompositeLRTH extends LdapResourceTypeHandler {
    /**
     * Default type handler used for sanity purposes.
     */
    private LdapResourceTypeHandler defaultTypeHandler = null;
    /**
     * Default resource prefix handler for boundary cases or non registered
     * prefix.
     */
    private LdapResourceTypeHandler defaultPrefixHandler = null;
    /**
     * Keeps track of the registered resource type handlers
     */
    private Hashtable handlersByCibType = null;
    /**
     * Keeps track of the registered resource domain name prefix handlers
     */
    private Hashtable handlersByPrefix = null;
    /**
     * Keeps an up to date collection of registered prefixes
     */
    private Vector registeredPrefixes = null;
    /**
     * Mirrors registeredPrefixes for CIB types: a type is added only the first time it is
     * registered, so each appears once in registration order.
     */
    private Vector registeredCibTypes = null;

    /**
     * The registration stuff is not needed, but this class will rely on
     * {@link #addHandler(LdapResourceTypeHandler)} rather than the supertype
     */
    public CompositeLRTH() {
        // The supertype gets no types or prefixes; all routing data lives in the maps and vectors
        // below, filled by addHandler.
        super(null, null);
        this.defaultTypeHandler = null;
        this.handlersByCibType = new Hashtable();
        this.handlersByPrefix = new Hashtable();
        this.registeredPrefixes = new Vector();
        this.registeredCibTypes = new Vector();
    }

    /**
     * Allows us to register a handler with the composite. The composity will
     * consider all handed dn prefix and cib types in order to properly delegate.
     *
     * @param handler a handler to be registered
     * @throws NullPointerException if no handler is provided.
     */
    public void addHandler(LdapResourceTypeHandler handler) {
        // A handler that declares no CIB types becomes the default type handler; registering a
        // second such handler replaces the first.
        String[] cibTypes = handler.getHandledCibTypes();
        if (cibTypes != null) {
            for (int i = 0; i < cibTypes.length; i++)
                registerTypeHandler(cibTypes[i], handler);
        } else {
            registerTypeHandler(null, handler);
        }

        // Prefixes are registered independently of types, so one handler can be the default for
        // prefixes while another serves as the default for types.
        String[] dnPrefixes = handler.getHandledDnPrefixes();
        if (dnPrefixes != null) {
            for (int i = 0; i < dnPrefixes.length; i++)
                registerPrefixHandler(dnPrefixes[i], handler);
        } else {
            registerPrefixHandler(null, handler);
        }
    }

    /**
     * @see LdapResourceTypeHandler#deleteNode(LdapSession,ResourceName)
     */
    public void deleteNode(LdapSession session, ResourceName resourceName) throws NamingException {
        // Routing uses the type of the name's common name, so an unregistered type falls back to
        // the default type handler; if no default was registered, the call that follows throws
        // NullPointerException.
        LdapResourceTypeHandler handler = lookupRNHandler(resourceName);
        handler.deleteNode(session, resourceName);
    }

    /**
     * @see LdapResourceTypeHandler#createNode(LdapSession,ResourceName)
     */
    public String createNode(LdapSession session, ResourceName resourceName) throws NamingException {
        LdapResourceTypeHandler handler = lookupRNHandler(resourceName);
        return handler.createNode(session, resourceName);
    }

    /**
     * @see LdapResourceTypeHandler#getNodeAttribute(LdapSession,ResourceName,String)
     */
    public String getNodeAttribute(LdapSession session, ResourceName resourceName, String attrName) throws NamingException {
        LdapResourceTypeHandler handler = lookupRNHandler(resourceName);
        return handler.getNodeAttribute(session, resourceName, attrName);
    }

    /**
     * @see LdapResourceTypeHandler#listNodeAttributes(LdapSession,ResourceName)
     */
    public String[] listNodeAttributes(LdapSession session, ResourceName resourceName) throws NamingException {
        LdapResourceTypeHandler handler = lookupRNHandler(resourceName);
        return handler.listNodeAttributes(session, resourceName);
    }

    /**
     * @see LdapResourceTypeHandler#setNodeAttribute(LdapSession,ResourceName,String,String)
     */
    public void setNodeAttribute(LdapSession session, ResourceName resourceName, String attrName, String value) throws NamingException {
        LdapResourceTypeHandler handler = lookupRNHandler(resourceName);
        handler.setNodeAttribute(session, resourceName, attrName, value);
    }

    /**
     * @see LdapResourceTypeHandler#decodeNameComponent(String)
     */
    public ResourceName.NameComponent decodeNameComponent(String dnc) {
        // Component and DN decoding route by prefix rather than type, because a raw DN string
        // carries no CIB type.
        LdapResourceTypeHandler handler = lookupDNHandler(dnc);
        return handler.decodeNameComponent(dnc);
    }

    /**
     * @see LdapResourceTypeHandler#decodeNameSpace(String)
     */
    public ResourceName.NameSpace decodeNameSpace(String dn) {
        LdapResourceTypeHandler handler = lookupDNHandler(dn);
        return handler.decodeNameSpace(dn);
    }

    /**
     * @see LdapResourceTypeHandler#decodeResourceName(String)
     */
    public ResourceName decodeResourceName(String dn) {
        LdapResourceTypeHandler handler = lookupDNHandler(dn);
        return handler.decodeResourceName(dn);
    }

    /**
     * @see LdapResourceTypeHandler#encode(ResourceName.NameComponent,DnBuffer)
     */
    public DnBuffer encode(ResourceName.NameComponent nc, DnBuffer dnBuffer) {
        // An unregistered component type gets the default type handler, which may be null if none
        // was added.
        LdapResourceTypeHandler handler = lookupNCHandler(nc);
        return handler.encode(nc, dnBuffer);
    }

    /**
     * @see LdapResourceTypeHandler#encode(ResourceName,DnBuffer)
     */
    public DnBuffer encode(ResourceName resourceName, DnBuffer dnBuffer) {
        LdapResourceTypeHandler handler = lookupRNHandler(resourceName);
        return handler.encode(resourceName, dnBuffer);
    }

    /**
     * @see LdapResourceTypeHandler#encode(ResourceName.NameSpace, DnBuffer)
     */
    public DnBuffer encode(ResourceName.NameSpace ns, DnBuffer dnBuffer) {
        // A namespace is encoded by the handler for its own common name's type, not the type of
        // the resource it contains.
        LdapResourceTypeHandler handler = lookupNCHandler(ns.getCommonName());
        return handler.encode(ns, dnBuffer);
    }

    /**
     * @see LdapResourceTypeHandler#toSearchFilter(ResourceConstraint)
     */
    public String toSearchFilter(ResourceConstraint constraint) {
        // Only a TYPE constraint narrows the choice of handler; any other constraint falls through
        // to getDefaultSearchFilter.
        String[] matchedTypes = checkResourceTypeMatch(constraint);
        if (matchedTypes != null) {
            if (matchedTypes.length == 1) {
                // A type listed in the constraint but never registered gets the default type handler.
                LdapResourceTypeHandler handler = lookupHandler(matchedTypes[0].trim());
                return handler.toSearchFilter(constraint);
            } else {
                // With several types, each handler's filter is OR-ed together; for example
                // "cell|host" gives "(|" + cellFilter + hostFilter + ")".
                StringBuffer filter = new StringBuffer("(|");
                for (int i = 0; i < matchedTypes.length; i++) {
                    LdapResourceTypeHandler handler = lookupHandler(matchedTypes[i].trim());
                    filter.append(handler.toSearchFilter(constraint));
                }
                filter.append(")");
                return filter.toString();
            }
        } else {
            return getDefaultSearchFilter();
        }
    }

    /**
     * Every entry: the caller checks the constraint on each result.
     */
    public String getDefaultSearchFilter() {
        return "(objectClass=*)";
    }

    /**
     * @see LdapResourceTypeHandler#toLdapResourceInfo(String,Attributes)
     */
    public LdapResourceInfo toLdapResourceInfo(String dn, Attributes atts) {
        return lookupDNHandler(dn).toLdapResourceInfo(dn, atts);
    }

    /**
     * Encapsulates the resource type handler registration process
     *
     * @param type    the type of resource we use the handler for or <b>null</b>
     * @param handler the handler to register for the type
     */
    private final void registerTypeHandler(String type, LdapResourceTypeHandler handler) {
        if (type == null) {
            this.defaultTypeHandler = handler;
            this.log(5000, "registerTypeHandler()", "Registered default type handler " + handler);
        } else {
            // Re-registering a type replaces its handler but leaves the type's existing slot in
            // registeredCibTypes, so the vector holds no duplicates.
            Object oldHandler = this.handlersByCibType.put(type, handler);
            if (oldHandler != null) {
                this.log(3000, "registerTypeHandler()",
                        "overwritting handler for type <" + type + ">");
            } else {
                this.registeredCibTypes.add(type);
                this.log(5000, "registerTypeHandler()", "Registered handler for type <" + type + ">");
            }
        }
    }

    /**
     * Encapsulates the prefix handler registration process
     *
     * @param prefix  the DN prefix we use the handler for or <b>null</b>
     * @param handler the handler to register for the prefix
     */
    private final void registerPrefixHandler(String prefix, LdapResourceTypeHandler handler) {
        if (prefix == null) {
            this.defaultPrefixHandler = handler;
            this.log(5000, "registerTypeHandler()", "Registered default prefix handler " + handler);
        } else {
            // Re-registering a prefix keeps its original position in registeredPrefixes; only the
            // handler it maps to changes.
            Object oldHandler = this.handlersByPrefix.put(prefix, handler);
            if (oldHandler != null) {
                this.log(3000, "registerPrefixHandler()",
                        "overwritting handler for prefix <" + prefix + ">");
            } else {
                this.registeredPrefixes.add(prefix);
                this.log(5000, "registerPrefixHandler()",
                        "Registered handler for prefix <" + prefix + ">");
            }
        }
    }

    /**
     * Provides access to the correspondent prefix
     */
    private final LdapResourceTypeHandler lookupDNHandler(String dn) {
        this.log(6000, "lookupDNHandler()", "dn=" + dn);
        // Prefixes are tested in registration order and the first startsWith match wins. A shorter
        // prefix that is also the start of a longer one must be registered after it, or it will
        // shadow it.
        for (int i = 0; i < this.registeredPrefixes.size(); i++) {
            String prefix = (String) this.registeredPrefixes.elementAt(i);
            this.log(6000, "lookupDNHandler()", "checking prefix=" + prefix);
            if (dn.startsWith(prefix)) {
                this.log(6000, "lookupDNHandler()", "match! prefix=" + prefix);
                return (LdapResourceTypeHandler) this.handlersByPrefix.get(prefix);
            }
        }
        this.log(6000, "lookupDNHandler()", "prefix matching failed");
        // Reached for any DN with no registered prefix; this returns null if no handler declared a
        // null prefix list.
        return this.defaultPrefixHandler;
    }

    /**
     * Look up handler based on the CIB resource type
     */
    private final LdapResourceTypeHandler lookupHandler(String cibType) {
        Object handler = this.handlersByCibType.get(cibType);
        return (handler == null) ? this.defaultTypeHandler : (LdapResourceTypeHandler) handler;
    }

    /**
     * Look up handler based on the {@link ResourceName.NameComponent} type attribute
     */
    private final LdapResourceTypeHandler lookupNCHandler(ResourceName.NameComponent nc) {
        Object handler = this.handlersByCibType.get(nc.getType());
        return (handler == null) ? this.defaultTypeHandler : (LdapResourceTypeHandler) handler;
    }

    /**
     * Look up handler based on the {@link ResourceName} object
     */
    private final LdapResourceTypeHandler lookupRNHandler(ResourceName resourceName) {
        return lookupNCHandler(resourceName.getCommonName());
    }

    /**
     * Encapsulates the logging stuff.
     */
    private final void log(int severity, String method, String message) {
        // The logger is fetched again on every call; without a "logger" service nothing is logged.
        Logger logger = (Logger) Exehda.getService("logger");
        if (logger != null)
            logger.log(severity, this.getClass().toString(), method, message, null);
    }

    /**
     * Check the constraint to see if we can handle a request based on our knowledge
     * of registered resource types
     */
    private final String[] checkResourceTypeMatch(ResourceConstraint constraint) {
        // Elements are checked depth-first and the first one that names types wins; any later TYPE
        // constraints in the same composite are ignored.
        if (constraint instanceof CompositeResourceConstraint) {
            Enumeration constraints = ((CompositeResourceConstraint) constraint).constraints();
            while (constraints.hasMoreElements()) {
                String[] matchedTypes =
                        checkResourceTypeMatch(((CompositeResourceConstraint.CRCElement) constraints.nextElement()).getConstraint());
                if (matchedTypes != null) return matchedTypes;
            }
            return null;
        } else if (constraint instanceof AttributeSimpleMatchConstraint) {
            AttributeSimpleMatchConstraint attrConstraint = (AttributeSimpleMatchConstraint) constraint;
            if ("TYPE".equals(attrConstraint.getAttributeName())) {
                // The TYPE expression is split on '|'; each part is trimmed where its handler is
                // looked up, so "cell | host" gives the cell and host handlers.
                return attrConstraint.getMatchingExp().split("\\|");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}

package org.ixvivik.exehda.services.cib.backend.ldap;

import java.util.Hashtable;

import javax.naming.directory.Attributes;

import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;

/**
 * Represents a Ldap resource and allows to access it as a ResourceInfo object.
 */
abstract class LdapResourceInfo
implements ResourceConstraint.ResourceInfo {
    protected ResourceName name;
    protected Attributes atts;
    /**
     * Per-instance map of decoded extra attributes. It stays null until a lookup first needs it.
     */
    protected Hashtable cache;
    
    /**
     * Wraps a decoded name together with the raw directory attributes of its entry.
     */
    LdapResourceInfo(ResourceName rn, Attributes atts) {
        this.name = rn;
        this.atts = atts;
        this.cache = null;
    }
    
    public ResourceName getName() {
        return name;
    }
}

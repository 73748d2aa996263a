package org.ixvivik.exehda.services;

import org.ixvivik.exehda.ResourceConstraint;
import org.ixvivik.exehda.ResourceName;

/**
 * The cell information base ("cib"): named resources with string attributes, grouped in name
 * spaces (cell, host, ...). Selections answer at most maxResults names (all when negative).
 */
public interface CellInformationBase {
    ResourceName[] select(ResourceConstraint c, ResourceName.NameSpace ns, int maxResults);

    ResourceName[] selectByName(String name, ResourceName.NameSpace ns, int maxResults);

    ResourceName[] selectByType(String type, ResourceName.NameSpace ns, int maxResults);

    /**
     * A null result is read as "no such attribute": the discoverer's ResourceDescriptor then
     * returns its default and caches nothing.
     */
    String getAttribute(ResourceName r, String attrName);

    String setAttribute(ResourceName r, String attrName, String value);

    String[] getAttributes(ResourceName r);

    void addResource(ResourceName r);

    void removeResource(ResourceName r);
}

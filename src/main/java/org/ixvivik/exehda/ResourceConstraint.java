package org.ixvivik.exehda;

import java.io.Serializable;
import java.util.Vector;

/**
 * A condition on resources. check() answers SATISFIED (2), VIOLATED (-2) or UNDEFINED (0, the
 * attribute is absent). Constraints travel to remote information bases, so they are serializable.
 */
public abstract class ResourceConstraint implements Serializable {

    /**
     * select keeps SATISFIED results, and keeps UNDEFINED ones only when asked. VIOLATED and any
     * other value are always dropped.
     */
    public static final int SATISFIED = 2;
    public static final int VIOLATED = -2;
    public static final int UNDEFINED = 0;

    /**
     * The view of a resource that a constraint checks.
     */
    public interface ResourceInfo {
        ResourceName getName();
        String getAttribute(String name);
    }

    public abstract int check(ResourceInfo r);

    /**
     * Keeps the resources that satisfy this constraint, and those where it is undefined when
     * undefIsOk is set.
     */
    public ResourceInfo[] select(ResourceInfo[] c, boolean undefIsOk) {
        // Input order is kept. An empty input yields an empty array, never null.
        Vector sel = new Vector();
        for (int i = 0; i < c.length; i++) {
            int res = check(c[i]);
            if (res == SATISFIED || (res == UNDEFINED && undefIsOk))
                sel.addElement(c[i]);
        }
        ResourceInfo[] r = new ResourceInfo[sel.size()];
        sel.copyInto(r);
        return r;
    }
}

/*
 * Combines several resource constraints into one, each stored with its own flag saying whether an
 * undefined value is acceptable. The combined check folds the members' results so that any -2
 * wins, all 2 gives 2, and anything else gives 0.
 */
package org.ixvivik.exehda;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class CompositeResourceConstraint extends ResourceConstraint {

    public static class CRCElement implements Serializable{
        private boolean undefIsOk;
        private ResourceConstraint rc;

        public CRCElement(ResourceConstraint rc, boolean undefIsOk) {
            this.undefIsOk = undefIsOk;
            this.rc = rc;
        }

        public boolean getUndefinedIsOk() {
            return undefIsOk;
        }

        public ResourceConstraint getConstraint() {
            return rc;
        }

        public int check(ResourceInfo r) {
            return rc.check(r);
        }

        /**
         * Hands the stored flag to the wrapped constraint's two-argument select, so callers of
         * this element need not pass it.
         */
        public ResourceInfo[] select(ResourceInfo[] c ) {
            return rc.select(c, undefIsOk);
        }
    }

    private Vector rcs;

    public CompositeResourceConstraint() {
        this.rcs = new Vector(8);
    }
    
    /**
     * Members are checked in insertion order, and the loop stops at the first -2. For member
     * results 2, 1, 2 the answer is 0, and with no members it is 2.
     */
    public int check(ResourceInfo r) {
        int res = 2; // everything is true if there're not constraints
        for (int i=0; i < rcs.size(); i++) {
            CRCElement rc = (CRCElement)rcs.elementAt(i);
            switch (rc.check(r)) {
                case -2:
                    return -2;
                case 2:
                    break;
                default:
                    res = 0;
                    break;
            }
        }
        return res; 
    }

    public ResourceInfo[] select(ResourceInfo[] c, boolean undefIsOk) {
        throw new NullPointerException("Not yet implemented");
    }

    public void addConstraint(ResourceConstraint c, boolean undefIsOk) {
        rcs.addElement(new CRCElement(c, undefIsOk));
    }

    public Enumeration constraints() {
        return rcs.elements();
    }

}

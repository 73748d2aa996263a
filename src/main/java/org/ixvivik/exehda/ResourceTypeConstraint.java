/*
 * Constrains the TYPE attribute by passing it together with the given rexp to the simple-match
 * attribute constraint.
 */
package org.ixvivik.exehda;

public class ResourceTypeConstraint extends AttributeSimpleMatchConstraint {

    /********************************************************
     * Constructors
     ********************************************************/

    public ResourceTypeConstraint(String rexp) {
        super("TYPE", rexp);
    }
}

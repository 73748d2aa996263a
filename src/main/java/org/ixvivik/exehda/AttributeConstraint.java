/*
 * Abstract base for resource constraints on one named attribute; the constructor checks and stores
 * the name, which subclasses read through attrName.
 */
package org.ixvivik.exehda;

public abstract class AttributeConstraint extends StaticResourceConstraint {

    /********************************************************
     * Attributes
     ********************************************************/

    protected String attrName;

    /********************************************************
     * Constructors
     ********************************************************/

    protected AttributeConstraint(String attr) {
        // Null, empty and whitespace-only names are rejected, but a name with surrounding spaces
        // is kept untrimmed.
        if (attr == null || "".equals(attr.trim()))
            throw new IllegalArgumentException("Invalid attribute name: \""+attr+"\"");
        attrName = attr;
    }

    public String getAttributeName() {
        return attrName;
    }
}

/*
 * Base class for all names. It holds the raw string and builds equality, ordering, hashing and
 * toString on that string alone.
 */
package dimi.name;

import java.io.Serializable;

/**
 * Superclass for all dimi names
 */
public abstract class DimiName
        implements Serializable, Comparable {
    private String name = null;


    public DimiName(String name)
            throws BadformedDimiNameException {
        // A null name throws NullPointerException here. A trailing slash is rejected, so no
        // subclass ever sees an empty last segment.
        if (name.endsWith("/")) {
            throw new BadformedDimiNameException();
        }
        this.name = name;
    }


    public String getName() {
        return name;
    }


    protected void setName(String name) {
        this.name = name;
    }

    public final boolean equals(Object obj) {
        // Only the strings are compared, so names of different subclasses with the same text are
        // equal.
        if (obj != null && obj instanceof DimiName) {
            DimiName other = (DimiName) obj;
            return this.name.equals(other.getName());
        }

        return false;
    }


    public int compareTo(Object obj) {
        // A non-DimiName argument throws ClassCastException.
        DimiName other = (DimiName) obj;
        return this.name.compareTo(other.getName());
    }


    public final String toString() {
        return this.name;
    }


    /**
     * This matches equals because both use only the name string.
     */
    public int hashCode() {
        return this.name.hashCode();
    }

}

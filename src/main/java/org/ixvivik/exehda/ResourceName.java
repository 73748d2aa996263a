/*
 * Models a hierarchical resource name: a type/instance pair placed in a chain of enclosing name
 * spaces, where each NameSpace points to its parent. A name built without a space falls into a
 * shared default root space. Equality of spaces compares the whole parent chain, while hash codes
 * use only the local component, which stays consistent because equal objects always share that
 * component.
 */
package org.ixvivik.exehda;

import java.io.Serializable;

public class ResourceName implements Serializable {

    public static class NameComponent implements Serializable {

        /** The (scoped) type of the resource being named. */
        private String type;

        /** The (scoped) instance of the resource being named. */
        private String instance;

        /**
         * Creates a common name with a <code>type</code> attribute and a
         * <code>instance</code> attribute.
         *
         * @param type The (scoped) type name of the resource being named.
         * @param instance The identification string of the resource.
         */
        public NameComponent(String type, String instance) {
            // The emptiness test runs before trimming, so whitespace-only strings pass and are
            // stored as empty strings.
            if ((type == null) || (instance == null) ||
                ("".equals(type)) || ("".equals(instance))) {
                throw new IllegalArgumentException("Both type and instance identifiers must be non-null, non-empty strings");
            }
            this.type = type.trim();
            this.instance = instance.trim();
        }

        public String getType() {
            return type;
        }

        public String getInstance() {
            return instance;
        }

        public boolean equals(Object o) {
            if ((o == null) || (!(o instanceof NameComponent)))
                return false;
            NameComponent nc = (NameComponent)o;
            // Compares the trimmed values, so a type given as " host" equals one given as "host".
            return (type.equals(nc.type) && instance.equals(nc.instance));
        }

        public int hashCode() {
            // XOR makes swapped pairs such as ("a","b") and ("b","a") hash alike; equals still
            // tells them apart.
            return type.hashCode() ^ instance.hashCode();
        }

        public String toString() {
            return "NC{"+type+':'+instance+'}';
        }
    }

    public static class NameSpace implements Serializable {
        /**
         * Root space with no parent, whose type and instance are both "DEFAULT"; ResourceName
         * falls back to it when given a null space.
         */
        public static final NameSpace DEFAULT_NS = new NameSpace("DEFAULT", "DEFAULT", null);

        /** The naming component of this resource. */
        private NameComponent cn;

        /** The parent's name space, if this one is enclosed. */
        private NameSpace parent;

        public NameSpace(NameComponent cn, NameSpace parent) {
            if (cn == null)
                throw new IllegalArgumentException("Name component must be non-null.");
            this.cn = cn;
            this.parent = parent;
        }

        public NameSpace(String t, String i, NameSpace parent) {
            this.cn = new NameComponent(t, i);
            this.parent = parent;
        }

        public NameSpace getParent() {
            return parent;
        }

        public NameComponent getCommonName() {
            return cn;
        }

        public String getType() {
            return cn.getType();
        }

        public String getSimpleName() {
            return cn.getInstance();
        }

        /**
         * Walks upward starting from the parent of ns, not ns itself, so a space never contains
         * itself. With A enclosing B enclosing C, A.contains(C) becomes true on the second step,
         * C.contains(C) is false, and a null argument gives false.
         */
        public boolean contains(NameSpace ns) {
            while (ns != null) {
                ns = ns.getParent();
                if (this.equals(ns))
                    return true;
            }
            return false;
        }

        public boolean equals(Object o) {
            if ((o == null) || (!(o instanceof NameSpace)))
                return false;
            NameSpace ns2 = (NameSpace)o;
            // Two spaces are equal only when their components match and their parent chains match
            // all the way to the root, checked recursively.
            if (cn == null) {
                if (ns2.cn != null)
                    return false;
            } else if (!cn.equals(ns2.cn)) {
                return false;
            }

            if (parent == null) {
                if (ns2.parent != null)
                    return false;
            } else if (!parent.equals(ns2.parent)) {
                return false;
            }
            return true;
        }

        /**
         * Uses only the local component, so spaces with the same component but different parents
         * share a hash while still being unequal.
         */
        public int hashCode() {
            return cn.hashCode();
        }

        /**
         * Lists components from innermost to outermost, separated by commas, e.g.
         * "NC{dept:x},NC{DEFAULT:DEFAULT}".
         */
        public String toString() {
            return ((cn == null) ? ""
                    : ((parent == null) ? cn.toString()
                    : cn.toString() + ',' + parent.toString()));
        }
    }

    /** The naming component of this resource. */
    private NameComponent commonName;

    /** The name space this resource belongs to. */
    private NameSpace nameSpace;

    /**
     * Replacing a null space here means getNameSpace never returns null for a name built by this
     * constructor.
     */
    public ResourceName(String type, String instance, NameSpace ns) {
        if (ns == null)
            ns = NameSpace.DEFAULT_NS;
        this.commonName = new NameComponent(type, instance);
        this.nameSpace = ns;
    }

    public String getType() {
        return commonName.getType();
    }

    public String getSimpleName() {
        return commonName.getInstance();
    }

    public NameComponent getCommonName() {
        return commonName;
    }

    public NameSpace getNameSpace() {
        return nameSpace;
    }

    /**
     * For ResourceName("host","n1",null) this yields "NC{host:n1},NC{DEFAULT:DEFAULT}".
     */
    public String getDN() {
        return commonName.toString() + ',' + nameSpace.toString();
    }

    public boolean equals(Object o) {
        if (o instanceof ResourceName) {
            ResourceName rn = (ResourceName)o;
            return (commonName.equals(rn.commonName) && nameSpace.equals(rn.nameSpace));
        }
        return false;
    }

    public String toString() {
        return "{cn=" + commonName +
               ", ns=" + nameSpace +
               '}';
    }

    /**
     * Only the common name is hashed; equal names also have equal spaces, so this stays consistent
     * with equals.
     */
    public int hashCode() {
        return commonName.hashCode();
    }
}

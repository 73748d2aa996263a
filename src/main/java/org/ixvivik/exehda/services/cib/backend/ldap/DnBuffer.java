package org.ixvivik.exehda.services.cib.backend.ldap;

/**
 * Builds an LDAP DN by joining <code>type=value</code> pairs with commas.
 * <p/>
 * No checking will be done for kept element, its the programmer's work to make
 * sure that the data prvided is valid
 */
class DnBuffer {
    /**
     * Stays null until the first append, which lets append decide whether a comma separator is
     * needed.
     */
    private StringBuffer buff = null;

    public DnBuffer() {
        // Nothing to do here.
    }

    /**
     * Provide an alternative way to concatenate DN elements
     */
    public DnBuffer append(String type, String value) {
        // A comma goes before every pair except the first; for example,
        // append("a","1").append("b","2") gives "a=1,b=2". Values are not escaped.
        if (this.buff == null) {
            this.buff = new StringBuffer();
        } else {
            this.buff.append(',');
        }

        this.buff.append(type);
        this.buff.append('=');
        this.buff.append(value);

        return this;
    }

    /**
     * Empties the buffer attribute.
     */
    public void clear() {
        // After clear, toString returns null again, the same as a new buffer.
        this.buff = null;
    }

    /**
     * Returns the built DN, or <b>null</b> if nothing was appended.
     */
    public String toString() {
        return (this.buff != null) ? this.buff.toString() : null;
    }
}

/*
 * Parses a name of the form "//host[:port]/local" into host, optional port and local name. Any
 * format error is a BadformedDimiNameException.
 */
package dimi.name;

/**
 * Represents a DBase name
 */
public class DBaseName
        extends DisseminationUnitName {

    private String host = null;
    private String port = null;
    private String dbaseLocalName = null;

    public DBaseName(String name)
            throws BadformedDimiNameException {
        super(name);
        if (!name.startsWith("//")) {
            throw new BadformedDimiNameException();
        }

        int index_aux;


        // index_aux marks the slash ending the host-and-port part. Later substrings are measured
        // against it.
        if ((index_aux = name.indexOf("/", 2)) < 0) {// Checking host and port
            throw new BadformedDimiNameException();
        }

        int colonIndex;
        if ((colonIndex = name.indexOf(":")) >= 0) {
            // For "//host:1099/db" the colon is at 6 and the slash at 11, so port="1099",
            // host="host" and the local name is "db". Without a colon, port stays null.
            port = name.substring(colonIndex + 1, index_aux);
            try {
                // The value is parsed only to check that it is a number. The port itself is kept
                // as a string.
                Integer.valueOf(port);
            } catch (NumberFormatException nfe) {
                throw new BadformedDimiNameException();
            }
            host = name.substring(2, colonIndex);
        } else {
            host = name.substring(2, index_aux);
        }

        // Allows only one segment after host and port, so "//h/db/x" is rejected.
        if (name.indexOf("/", index_aux + 1) > 0) {
            throw new BadformedDimiNameException();
        }
        dbaseLocalName = name.substring(index_aux + 1);
    }


    public String getHost() {
        return host;
    }


    public String getPort() {
        return port;
    }

    public String getDbaseLocalName() {
        return dbaseLocalName;
    }

}

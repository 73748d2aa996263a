/*
 * Parses "//host[:port]/dbase/dnode". It splits at the second slash after the leading pair, checks
 * the prefix as a DBaseName and keeps the last segment as the dnode name.
 */
package dimi.name;

public class DNodeName extends DisseminationUnitName {

    private DBaseName dbaseName = null;
    private String dnodeLocalName = null;

    public DNodeName(String name)
            throws BadformedDimiNameException {
        super(name);

        int index_aux;

        if ((index_aux = name.indexOf("/", 2)) < 0) {// Checking host and port
            throw new BadformedDimiNameException();
        }

        if ((index_aux = name.indexOf("/", index_aux + 1)) < 0) {// Checking local name
            throw new BadformedDimiNameException();
        }

        // The DBaseName constructor also checks the leading "//" and the port. For "//h/db/dn"
        // this gives dbase "//h/db" and local name "dn".
        dbaseName = new DBaseName(name.substring(0, index_aux));

        if (name.indexOf("/", index_aux + 1) > 0) {
            throw new BadformedDimiNameException();
        }
        dnodeLocalName = name.substring(index_aux + 1);
    }


    public String getDNodeLocalName() {
        return dnodeLocalName;
    }


    public DBaseName getDbaseName() {
        return dbaseName;
    }

}

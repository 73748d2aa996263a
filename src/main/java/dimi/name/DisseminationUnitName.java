/*
 * Base class for DBase and DNode names. It adds a prefix test for nesting and resolves the name
 * through the RMI registry to a remote DBase.
 */
package dimi.name;

import dimi.DBase;
import dimi.exception.CantFindDBaseException;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public abstract class DisseminationUnitName
        extends DimiName {

    public DisseminationUnitName(String name)
            throws  BadformedDimiNameException {
        super(name);
    }


    /**
     * True when this name equals the given one or lies under it: "//h/db/dn" contains "//h/db",
     * "//h/db2" does not.
     */
    public boolean contains(DisseminationUnitName disseminationUnitName) {
        // The appended "/" makes the test stop at a segment boundary, so matching leading
        // characters within a segment do not count.
        if (this.getName().equals(disseminationUnitName.getName())
                || this.getName().startsWith(disseminationUnitName.getName() + "/")) {
            return true;
        }

        return false;
    }

    /**
     * The full name is used as the RMI URL. Naming takes the host and optional port from it, and
     * the port defaults to 1099.
     */
    public final DBase getDBase()
            throws RemoteException, CantFindDBaseException {

        try {
            // Binding and URL errors become CantFindDBaseException. Other RemoteExceptions
            // propagate, and a bound object that is not a DBase throws ClassCastException.
            return (DBase) Naming.lookup(getName());
        }
        catch (NotBoundException nbe) {
            throw new CantFindDBaseException();
        }
        catch (MalformedURLException mue) {
            throw new CantFindDBaseException();
        }

    }

}

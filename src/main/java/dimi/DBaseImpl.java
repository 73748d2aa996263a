/*
 * Dissemination base: a DisseminationUnitImpl with no added behaviour, plus a main that binds one
 * in the RMI registry.
 */
package dimi;

import dimi.name.DBaseName;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;

/**
 * <code>DBaseImpl</code> is a dissemination base.
 * 
 */
public class DBaseImpl extends DisseminationUnitImpl implements DBase {

    public DBaseImpl(DBaseName name) throws RemoteException {
        super(name);
    }

    /**
     * Binds a DBase as <code>//host/dbaseN</code>; args[0] is N or a full
     * <code>//host[:port]/dbaseN</code>.
     */
    public static void main(String[] args) {
        try {
            // Example: args[0] "2" on host alpha gives //alpha/dbase2; a missing argument throws,
            // prints the trace and exits with status 1.
            String name = args[0].startsWith("//") ? args[0] : "//"
                    + InetAddress.getLocalHost().getHostName() + "/dbase" + args[0];
            DBaseName dbaseName = new DBaseName(name);
            // The registry is made ready on the name's port before rebind, which replaces any
            // object already bound under that name.
            ensureRegistry(dbaseName.getPort());
            Naming.rebind(dbaseName.getName(), new DBaseImpl(dbaseName));
            System.out.println("DBase bound: " + dbaseName);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}

/*
 * Dissemination node: a DisseminationUnitImpl that looks up, when it is built, the DBase named
 * inside its own name. Its main binds it in the RMI registry and opens its window when a display
 * exists.
 */
package dimi;

import dimi.exception.CantFindDBaseException;
import dimi.gui.simple.DNodeGUI;
import dimi.name.DNodeName;

import java.awt.GraphicsEnvironment;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;

/**
 * <code>DNodeImpl</code> is a dissemination node under a DBase.
 * 
 */
public class DNodeImpl extends DisseminationUnitImpl {
    /**
     * <code>dbase</code>.
     */
    private DBase dbase = null;

    public DNodeImpl(DNodeName name) throws RemoteException,
            CantFindDBaseException {
        super(name);
        // The base is looked up in the constructor, so a DBase must be reachable before a node can
        // be created; otherwise construction throws.
        dbase = name.getDbaseName().getDBase();
    }

    public DBase getDbase() {
        return dbase;
    }

    /**
     * Binds a DNode as <code>//host/dbaseN/dnodeM</code> (args N M, or a full
     * name) and opens its window unless headless.
     */
    public static void main(String[] args) {
        try {
            // Example: args "1 3" on host alpha give //alpha/dbase1/dnode3; when args[0] is
            // already a full name, args[1] is ignored.
            String name = args[0].startsWith("//") ? args[0] : "//"
                    + InetAddress.getLocalHost().getHostName() + "/dbase" + args[0]
                    + "/dnode" + args[1];
            DNodeName dnodeName = new DNodeName(name);
            // The registry port comes from the base part of the node's name, so the node binds in
            // the same registry as its DBase.
            ensureRegistry(dnodeName.getDbaseName().getPort());
            DNodeImpl dnode = new DNodeImpl(dnodeName);
            Naming.rebind(dnodeName.getName(), dnode);
            System.out.println("DNode bound: " + dnodeName);
            if (!GraphicsEnvironment.isHeadless()) {
                new DNodeGUI(dnode).setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}

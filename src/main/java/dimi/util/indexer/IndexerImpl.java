/*
 * A remote counter hands out sequential long values. The constructor exports it and builds its
 * registry name. start binds it under that name and stop unbinds it. main prepares the policy and
 * registry, then constructs and starts an indexer.
 */
package dimi.util.indexer;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Implements a remote, central indexing facility.
 */
public class IndexerImpl
        extends UnicastRemoteObject
        implements Indexer {

    private InetAddress localhost = null;
    private String name = null;
    /**
     * The counter starts at 0, so the first getNext returns 0, the next returns 1, and so on.
     * After Long.MAX_VALUE it wraps to negative values.
     */
    private long index = 0;

    public IndexerImpl()
            throws RemoteException, UnknownHostException {
        // This gives a name such as "//myhost/dimi.util.indexer.Indexer", the local host name
        // followed by the interface's class name.
        name = "//" + InetAddress.getLocalHost().getHostName() + "/"
                + Indexer.class.getName();
    }

    /**
     * synchronized keeps the read and increment together, so concurrent remote callers never get
     * the same value.
     */
    public synchronized long getNext()
            throws RemoteException {
        return index++;
    }


    public void start()
            throws RemoteException, MalformedURLException {
        if (System.getSecurityManager() == null) {
            // A security manager is installed only if none is present.
            System.setSecurityManager(new RMISecurityManager());
        }

        // rebind replaces any object already bound under this name instead of failing.
        Naming.rebind(name, this);
    }


    public void stop()
            throws RemoteException, MalformedURLException, NotBoundException {
        Naming.unbind(name);
    }

    /**
     * Starts an indexer, creating the RMI registry on this machine (port 1099) when none answers;
     * without -Djava.security.policy the shipped indexer.policy lets the security manager bind.
     */
    public static void main(String[] args) {
        try {
            // The policy property must be set before start installs the security manager, which
            // reads it.
            if (System.getProperty("java.security.policy") == null) {
                System.setProperty("java.security.policy",
                        IndexerImpl.class.getResource("indexer.policy").toString());
            }
            try {
                // getRegistry does not contact the registry on its own. The list call forces a
                // round trip, and its failure means no registry is answering.
                LocateRegistry.getRegistry(Registry.REGISTRY_PORT).list();
            } catch (RemoteException re) {
                // The created registry runs in this JVM and lasts only as long as it does.
                LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
            }
            IndexerImpl indexer = new IndexerImpl();
            indexer.start();
            System.out.println("Indexer bound: " + indexer.name);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in setup ends the process with status 1.
            System.exit(1);
        }
    }
}

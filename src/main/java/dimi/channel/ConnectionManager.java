/*
 * Keeps two tables of DisseminationUnitConnection objects for one DisseminationUnitChannel, keyed
 * by the remote disseminator's name: one for input connections and one for output connections.
 * createConnection puts a new connection into one table according to its direction. getConnection
 * looks a name up in the input table first and then in the output table. destroyConnection removes
 * an entry and destroys its connection. A name sits in at most one table, because createConnection
 * refuses a name already present in either. Lookup, creation and destruction synchronize on the
 * manager, while the two array getters are not declared synchronized.
 */
package dimi.channel;

import dimi.Disseminator;
import dimi.channel.connection.DisseminationUnitConnection;
import dimi.channel.connection.exception.CantCreateConnectionException;
import dimi.name.DimiName;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>ConnectionManager</code>.
 * 
 */
public class ConnectionManager {
    /**
     * <code>channel</code>.
     */
    protected DisseminationUnitChannel channel = null;

    /**
     * <code>inputConnections</code>.
     */
    protected Map inputConnections = null;

    /**
     * <code>outputConnections</code>.
     */
    protected Map outputConnections = null;

    public ConnectionManager(DisseminationUnitChannel channel) {
        this.channel = channel;
        // Hashtable throws NullPointerException on a null key, so every lookup and insertion needs
        // a non-null disseminator name.
        inputConnections = new Hashtable();
        outputConnections = new Hashtable();
    }

    /**
     * <code>getChannel</code>.
     * 
     * 
     */
    public final DisseminationUnitChannel getChannel() {
        return channel;
    }

    /**
     * <code>getConnection</code>.
     * 
     * 
     */
    public final synchronized DisseminationUnitConnection getConnection(DimiName disseminatorName) {
        // Returns null when the name is in neither table; createConnection relies on that null to
        // mean no connection exists yet.
        if (inputConnections.containsKey(disseminatorName)) {
            return (DisseminationUnitConnection)inputConnections.get(disseminatorName);
        } else if (outputConnections.containsKey(disseminatorName)) {
            return (DisseminationUnitConnection)outputConnections.get(disseminatorName);
        } else {
            return null;
        }
    }

    /**
     * <code>isDisseminatorAllowedToConnect</code>.
     * 
     * 
     */
    protected final boolean isDisseminatorAllowedToConnect(
            Disseminator disseminator) throws RemoteException {
        // Returns true for any disseminator; the argument is not consulted.
        return true;
    }
    
    /**
     * <code>createConnection</code>.
     * 
     */
    public final synchronized DisseminationUnitConnection createConnection(
            Disseminator disseminator, boolean input)
            throws RemoteException, CantCreateConnectionException {
        DisseminationUnitConnection disseminationUnitConnection = null;
        
        // A second call with the same name fails in either direction instead of replacing the
        // existing connection; getName is a remote call and may throw RemoteException.
        if (getConnection(disseminator.getName()) != null) {
            throw new CantCreateConnectionException("Connection already exists.");
        }
        
        if (isDisseminatorAllowedToConnect(disseminator)) {
            // The connection is built before it is registered, so if construction throws, neither
            // table is changed.
            disseminationUnitConnection = new DisseminationUnitConnection(this, disseminator, input);
        
            // true stores the connection in the input table and false in the output table;
            // addDisseminator in DisseminationUnitChannel passes false.
            if (input) {
                inputConnections.put(disseminator.getName(), disseminationUnitConnection);
            } else {
                outputConnections.put(disseminator.getName(), disseminationUnitConnection);
            }
        
            return disseminationUnitConnection;
        } else {
            throw new CantCreateConnectionException("Not allowed to connect.");
        }
    }

    /**
     * <code>getInputConnections</code>.
     * 
     */
    public final DisseminationUnitConnection[] getInputConnections() {
        // Returns a new array, so an empty table gives a zero-length array rather than null, and
        // later changes to the table do not show in it.
        return (DisseminationUnitConnection[])inputConnections.values().toArray(new DisseminationUnitConnection[0]);
    }

    /**
     * <code>getOutputConnections</code>.
     * 
     */
    public final DisseminationUnitConnection[] getOutputConnections() {
        return (DisseminationUnitConnection[])outputConnections.values().toArray(new DisseminationUnitConnection[0]);
    }

    /**
     * <code>destroyConnection</code>.
     * 
     */
    public final synchronized void destroyConnection(DimiName disseminatorName) {
        DisseminationUnitConnection disseminationUnitConnection = null;
        
        // Checks the output table before the input table, the reverse of getConnection; an unknown
        // name leaves both tables untouched.
        if (outputConnections.containsKey(disseminatorName)) {
            disseminationUnitConnection = (DisseminationUnitConnection)outputConnections.get(disseminatorName);
            outputConnections.remove(disseminatorName);
        } else if (inputConnections.containsKey(disseminatorName)) {
            disseminationUnitConnection = (DisseminationUnitConnection)inputConnections.get(disseminatorName);
            inputConnections.remove(disseminatorName);
        }
        
        // The entry is already removed when destroy runs, and a RemoteException from destroy is
        // swallowed, so the name is gone even when the remote side cannot be reached.
        if (disseminationUnitConnection != null) {
            try {
                disseminationUnitConnection.destroy();
            } catch (RemoteException re) {}
        }
    }
    
    /**
     * <code>destroyAllConnections</code>.
     * 
     */
    public final synchronized void destroyAllConnections() {
        Iterator it = null;
        
        // Walks copies of the value collections because destroyConnection removes entries from the
        // tables; iterating the live Hashtable views would risk ConcurrentModificationException.
        it = new ArrayList(inputConnections.values()).iterator();
        while (it.hasNext()) {
            destroyConnection(((DisseminationUnitConnection)it.next()).getDisseminatorName());
        }
        
        it = new ArrayList(outputConnections.values()).iterator();
        while (it.hasNext()) {
            destroyConnection(((DisseminationUnitConnection)it.next()).getDisseminatorName());
        }
    }
}

/*
 * Channel held by a user entry point. It copies the names and configuration of a
 * DisseminationUnitChannel and keeps one EntryPointConnection to that channel's dissemination
 * unit. disseminate hands each message straight to that unit. destroy marks the channel inactive
 * and destroys the connection.
 */
package dimi.channel;

import dimi.ConsumerEntryPointImpl;
import dimi.Disseminator;
import dimi.ProducerEntryPointImpl;
import dimi.UserEntryPointImpl;
import dimi.channel.connection.EntryPointConnection;
import dimi.exception.CantFindChannelException;
import dimi.message.Message;

import java.rmi.RemoteException;

/**
 * <code>EntryPointChannel</code> extends the <code>Channel</code> class
 * to manage a connection between an <code>UserEntryPoint</code> and a
 * <code>DisseminationUnit</code>.
 * 
 */
public class EntryPointChannel extends Channel {
    /**
     * <code>entryPointConnection</code>.
     */
    private EntryPointConnection entryPointConnection = null;
    
    /**
     * <code>userEntryPointImpl</code>.
     */
    private UserEntryPointImpl userEntryPointImpl = null;

    /**
     * Creates an EntryPointChannel with a specified name and configuration
     * associated with an <code>UserEntryPointImpl</code>.
     * 
     * 
     */
    public EntryPointChannel(DisseminationUnitChannel disseminationUnitChannel,
            UserEntryPointImpl userEntryPointImpl) throws RemoteException {
        // Reuses the same names array object, so equals and toString agree with the unit's channel
        // on the root name.
        super(disseminationUnitChannel.getNames(),
                disseminationUnitChannel.getConfiguration());
        this.userEntryPointImpl = userEntryPointImpl;
        
        Disseminator disseminator = disseminationUnitChannel.getChannelManager().getDisseminationUnitImpl();
        // the entry point is of type consumer
        if (userEntryPointImpl instanceof ConsumerEntryPointImpl) {
            // A consumer gets a connection with direction false and a producer one with true; any
            // other UserEntryPointImpl leaves the connection null until setEntryPointConnection
            // supplies one.
            entryPointConnection =
                new EntryPointConnection(this, disseminator, false);
        } else if (userEntryPointImpl instanceof ProducerEntryPointImpl) {
            // the entry point is of type producer
            entryPointConnection =
                new EntryPointConnection(this, disseminator, true);
        } 
    }

    /**
     * <code>getEntryPointConnection</code>.
     * 
     * 
     */
    public EntryPointConnection getEntryPointConnection() {
        return entryPointConnection;
    }
    
    /**
     * <code>setEntryPointConnection</code>.
     * 
     */
    public void setEntryPointConnection(EntryPointConnection entryPointConnection) {
        this.entryPointConnection = entryPointConnection;
    }
    
    /**
     * <code>getUserEntryPointImpl</code>.
     * 
     * 
     */
    public UserEntryPointImpl getUserEntryPointImpl() {
        return userEntryPointImpl;
    }
    
    /**
     * <code>destroy</code>.
     * 
     */
    public void destroy() {
        super.destroy();
        try {
            // A remote failure while closing is printed and swallowed, so destroy never throws it;
            // the channel is already inactive by then.
            entryPointConnection.destroy();
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }
    
    /**
     * <code>disseminate</code>.
     * 
     */
    public void disseminate(Message message) throws RemoteException,
            CantFindChannelException {
        // No local handling: the message goes straight to the unit's disseminate, and any
        // RemoteException or CantFindChannelException passes through unchanged.
        entryPointConnection.getDisseminator().disseminate(message);
    }
}

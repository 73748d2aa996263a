package dimi;

import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.name.DimiName;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * <code>Disseminator</code> is the interface of everything a message can be
 * handed to: dissemination units and entry points.
 * 
 */
public interface Disseminator extends Remote {
    /**
     * Implemented by units and entry points; units route the message by its header's channel name.
     */
    public void disseminate(Message message) throws RemoteException,
            CantFindChannelException;

    /**
     * Used as the key for connections.
     */
    public DimiName getName() throws RemoteException;
}

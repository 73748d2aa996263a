/*
 * Abstract base for listeners that are RMI remote objects: the constructor exports the instance,
 * and subclasses supply onMessage, which here declares no RemoteException.
 */
package dimi.message;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Skeleton implementation of a MessageListener.
 */
public abstract class MessageListenerImpl
        extends UnicastRemoteObject
        implements MessageListener, Serializable {

    public MessageListenerImpl()
            throws RemoteException {
        // UnicastRemoteObject's constructor exports this object on an anonymous port, so it can
        // receive remote calls once construction ends.
        super();
    }

    public abstract void onMessage(Message message);

}

package dimi.message;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote message listener. This interface is used by clients and agents in order to define
 * a message listener, the body of which specifies the actions to be taken when a message
 * is delivered to it.
 */

public interface MessageListener
        extends Remote {

    /**
     * Called remotely when a message is delivered; any failure of the remote call surfaces as
     * RemoteException.
     */
    public void onMessage(Message message)
            throws RemoteException;

}

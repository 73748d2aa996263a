/*
 * Java RMI remote interface with two calls, disseminate for messages and getName for a name
 * lookup, both able to fail remotely.
 */
package quaveVik.name;

import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.name.DimiName;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * <code>DimiName_</code> remote interface.
 * 
 */
public interface DimiName_ extends Remote {
    public void disseminate(Message message) throws RemoteException, CantFindChannelException;

    public DimiName getName() throws RemoteException;
}

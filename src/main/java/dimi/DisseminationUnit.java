/*
 * Remote contract of a dissemination unit: on top of the Disseminator operations it exposes
 * per-channel data, its own configuration and a destroy call, each able to fail with
 * RemoteException.
 */
package dimi;

import dimi.channel.ChannelData;
import dimi.configuration.DisseminationUnitConfiguration;
import dimi.name.ChannelName;

import java.rmi.RemoteException;

/**
 * <code>DisseminationUnit</code> is the interface defining the operations
 * provided by a <code>DisseminationUnit</code>.
 * 
 */
public interface DisseminationUnit extends Disseminator {
    public ChannelData getChannelData(ChannelName channelName)
            throws RemoteException;

    public DisseminationUnitConfiguration getConfiguration()
            throws RemoteException;

    public void destroy() throws RemoteException;
}

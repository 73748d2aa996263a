package dimi;

import dimi.channel.DisseminationUnitChannel;
import dimi.channel.EntryPointChannel;
import dimi.name.DimiName;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * <code>UserEntryPointImpl</code> is the base of the producer and consumer
 * entry points: it joins the user to a channel of a dissemination unit.
 * 
 */
public abstract class UserEntryPointImpl extends UnicastRemoteObject
        implements UserEntryPoint {
    /**
     * <code>name</code>.
     */
    private DimiName name = null;

    /**
     * <code>entryPointChannel</code>.
     */
    protected EntryPointChannel entryPointChannel = null;

    public UserEntryPointImpl(DisseminationUnitChannel disseminationUnitChannel,
            DimiName name) throws RemoteException {
        // Exports this entry point before the channel binding is made.
        super();
        this.name = name;
        // Passes this before the subclass constructor finishes, so subclass fields such as
        // messageListener are still unset at this point.
        entryPointChannel = new EntryPointChannel(disseminationUnitChannel, this);
    }

    public DimiName getName() throws RemoteException {
        return name;
    }

    public EntryPointChannel getEntryPointChannel() {
        return entryPointChannel;
    }

    /**
     * Leaves the channel and unexports the entry point.
     */
    public void destroy() throws RemoteException {
        // Leaves the channel before unexporting, so the unit stops sending to it first.
        entryPointChannel.destroy();
        unexportObject(this, true);
    }
}

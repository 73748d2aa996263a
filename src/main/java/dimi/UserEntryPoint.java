package dimi;

import java.rmi.RemoteException;

/**
 * <code>UserEntryPoint</code> is the interface defining the operations
 * provided by an <code>EntryPoint</code>.
 * 
 */
public interface UserEntryPoint extends Disseminator {
    /**
     * Remote call, so it can fail with RemoteException.
     */
    public void destroy() throws RemoteException;
}

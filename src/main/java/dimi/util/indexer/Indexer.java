/*
 * Remote interface through which RMI callers get the next index value.
 */
package dimi.util.indexer;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Indexer
  extends Remote {

  public long getNext()
    throws RemoteException;
}

/*
 * Exports a remote object to the RMI runtime on activation and unexports it on deactivation.
 */
package org.ixvivik.exehda.services.primos.objseed;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.ObjectSeed;

class RMIActivator extends AbstractActivator
{
   public void activate(
      ObjectId oxID, Object obj, ObjectSeed.MarshaledOX extState)
      throws RemoteException
   {
      log(5000, "activate()", "Activating RMI object...");
      Remote r = (Remote)obj;
      // Port 0 lets the RMI runtime pick any free port.
      UnicastRemoteObject.exportObject(r, 0);
   }

   public void deactivate(
      ObjectId oxID, Object obj, ObjectSeed.MarshaledOX oxState)
      throws NoSuchObjectException
   {
      log(5000, "deactivate()", "Deactivating RMI object...");
      Remote r = (Remote)obj;
      // Passing true unexports the object even while calls to it are still in progress.
      UnicastRemoteObject.unexportObject(r, true);
   }
}

/*
 * Chooses an activator for an object: a supplied one is returned unchanged, otherwise threads get
 * a thread starter and remote objects an RMI exporter.
 */
package org.ixvivik.exehda.services.primos.objseed;

import java.rmi.Remote;

import org.ixvivik.exehda.services.ObjectSeed;

class DefaultActivatorFactory
   implements ActivatorFactory
{
   public ObjectSeed.Activator createActivator(
      Object obj, ObjectSeed.Activator customActivator)
   {
      if (customActivator == null) {
         // create a default activator for this object
         if (obj instanceof Thread) {
            customActivator = new ThreadActivator();
         } else if (obj instanceof Remote) {
            customActivator = new RMIActivator();
         }
      }
      return customActivator;
   }
}

package org.ixvivik.exehda.services.primos.objseed;

import org.ixvivik.exehda.services.ObjectSeed;

/**
 * Picks the activator for an object. A null result means no activator runs for it.
 */
interface ActivatorFactory
{
   /** creates an activator.
     * @param obj the instance to create an activator for.
     */
   ObjectSeed.Activator createActivator(
      Object obj, ObjectSeed.Activator customActivator);
}

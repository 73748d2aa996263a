/*
 * Decorates another activator: each callback logs the object id and instance, then forwards to the
 * wrapped activator when one was given.
 */
package org.ixvivik.exehda.services.primos.objseed;

import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.ObjectSeed;

class DebugActivator extends AbstractActivator
{
   public DebugActivator(ObjectSeed.Activator chainedActivator)
   {
      this.chainedActivator = chainedActivator;
   }

   public void activate(ObjectId oxID, Object obj, ObjectSeed.MarshaledOX extState)
      throws Exception
   {
      // Logging comes before delegation, so the entry is written even if the wrapped activator
      // then throws.
      log(
         5000,
         "activate()",
         "Activating object id={0}, instance={1}",
         oxID,
         obj);
      // A null chain is allowed because the default factory returns null for objects that are
      // neither threads nor remote.
      if (chainedActivator != null) chainedActivator.activate(oxID, obj, extState);
   }

   public void deactivate(
      ObjectId oxID, Object obj, ObjectSeed.MarshaledOX oxState)
      throws Exception
   {
      log(
         5000,
         "deactivate()",
         "Deactivating object id={0}, instance={1}",
         oxID,
         obj);
      if (chainedActivator != null)
         chainedActivator.deactivate(oxID, obj, oxState);
   }

   private ObjectSeed.Activator chainedActivator;
}

/*
 * Extends the logging base as an activator whose activate and deactivate callbacks both throw
 * NullPointerException with a fixed message, without touching the object.
 */
package org.ixvivik.exehda.services.primos.objseed;

import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.ObjectSeed;

class ActivatableActivator extends AbstractActivator
{
   public void activate(
      ObjectId oxID, Object oxInstance, ObjectSeed.MarshaledOX extState)
   {
      throw new NullPointerException("Not yet implemented.");
   }

   public void deactivate(
      ObjectId oxID, Object oxInstance, ObjectSeed.MarshaledOX extState)
   {
      throw new NullPointerException("Not yet implemented.");
   }
}

/*
 * Picks the same activator the default factory would, then wraps it in a logging decorator that
 * accepts a null result.
 */
package org.ixvivik.exehda.services.primos.objseed;

import org.ixvivik.exehda.services.ObjectSeed;

class DebugActivatorFactory
   extends DefaultActivatorFactory
{
   public ObjectSeed.Activator createActivator(
      Object obj, ObjectSeed.Activator customActivator)
   {
      return new DebugActivator(super.createActivator(obj, customActivator));
   }

   private static final boolean CHAIN_DFLT_ACTIVATOR = true;
}

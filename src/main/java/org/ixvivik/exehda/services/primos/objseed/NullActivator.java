/*
 * Activator whose activate and deactivate callbacks both return at once without touching the
 * object, id or state.
 */
package org.ixvivik.exehda.services.primos.objseed;

import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.ObjectSeed;

class NullActivator extends AbstractActivator
{
   public void activate(ObjectId oxID, Object oxInstance,
                        ObjectSeed.MarshaledOX oxState) {}
   public void deactivate(ObjectId oxID, Object oxInstance,
                          ObjectSeed.MarshaledOX oxState) {}
}

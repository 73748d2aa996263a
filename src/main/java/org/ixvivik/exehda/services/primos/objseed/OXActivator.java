/*
 * Wraps an optional custom activator with handle bookkeeping. activate gets a handle, marks it
 * local, then delegates. deactivate delegates first and then grants ownership away.
 */
package org.ixvivik.exehda.services.primos.objseed;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.ObjectSeed;

class OXActivator extends AbstractActivator
{
   public OXActivator(ObjectSeed.Activator customActivator)
   {
      this.customActivator = customActivator;
   }

   public void activate(ObjectId oxID, Object obj, ObjectSeed.MarshaledOX extState)
      throws Exception
   {
      this.oxID = oxID;
      OXManager oxManager = (OXManager)Exehda.getService("oxmanager");
      // The first call sees a null handle and creates one. Later calls, or a handle installed
      // through setOXHandle, reclaim ownership instead.
      oxh = (oxh == null) ? oxManager.createHandle(oxID) : oxManager.requestOwnership(oxh);
      oxh.setLocation(HostId.getLocalHost());

      if (customActivator != null) {
         customActivator.activate(oxID, obj, extState);
      }
   }

   public void deactivate(ObjectId oxID, Object obj, ObjectSeed.MarshaledOX oxState)
      throws Exception
   {
      // Only the id remembered from the last activate may be deactivated, so one instance serves a
      // single object.
      if (!this.oxID.equals(oxID)) {
         throw new IllegalArgumentException(
            "ObjectId of the OX being deactivated does not" +
            "match the previously activated OX");
      }

      if (customActivator != null) {
         customActivator.deactivate(oxID, obj, oxState);
      }

      OXManager oxManager = (OXManager)Exehda.getService("oxmanager");
      oxh = oxManager.grantOwnership(oxh);
   }

   OXManager.OXHandle getOXHandle()
   {
      return oxh;
   }

   void setOXHandle(OXManager.OXHandle oxh)
   {
      this.oxh = oxh;
   }

   private ObjectId oxID = null;
   private ObjectSeed.Activator customActivator;
   private OXManager.OXHandle oxh = null;
}

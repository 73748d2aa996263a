/*
 * Tracks one object's id, instance, ownership handle and optional activator through activation and
 * deactivation. A new object uses the three-argument constructor and then activate(). deactivate()
 * writes four attributes into a marshaled state. The state constructor reads them back, and
 * activate(oxState) then reclaims ownership. An isActive flag turns repeated activation or
 * deactivation calls into no-ops.
 */
package org.ixvivik.exehda.services.primos.objseed;

import java.io.IOException;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.ObjectSeed;

final class MetaOX
{
   MetaOX(ObjectSeed.MarshaledOX oxState)
      throws IOException, ClassNotFoundException
   {
      this.id = (ObjectId)oxState.getAttribute(ATTR_ID);
      this.instance = oxState.getAttribute(ATTR_STATE);
      // The handle is kept from the state so that activate(oxState) can request ownership of it
      // instead of creating a new one.
      this.handle = (OXManager.OXHandle)oxState.getAttribute(ATTR_HANDLE);
      this.customActivator = (ObjectSeed.Activator)oxState.getAttribute(
         ATTR_ACTIVATOR);
      isActive = false;
   }

   MetaOX(ObjectId oxID, Object oxInstance, ObjectSeed.Activator customActivator)
   {
      this.id = oxID;
      this.instance = oxInstance;
      this.handle = null;
      this.customActivator = customActivator;
      isActive = false;
   }

   final ObjectId getId()
   {
      return id;
   }

   final void activate()
      throws Exception
   {
      if (isActive) return; // already active

      // obtain handle
      handle = getOXManager().createHandle(id);
      // The location is set before the activator runs, and the activator of a new object receives
      // null state.
      handle.setLocation(HostId.getLocalHost());

      // invoke activator if any
      if (customActivator != null) {
         customActivator.activate(id, instance, null); // empty state
      }

      isActive = true;
   }

   final void activate(ObjectSeed.MarshaledOX oxState)
      throws Exception
   {
      if (isActive) return; // already active

      // obtain handle
      handle = getOXManager().requestOwnership(handle);
      handle.setLocation(HostId.getLocalHost());

      // clear reference attributes
      oxState.setAttribute(ATTR_ID, null);
      oxState.setAttribute(ATTR_STATE, null);
      oxState.setAttribute(ATTR_HANDLE, null);
      oxState.setAttribute(ATTR_ACTIVATOR, null);

      // invoke activator if any
      if (customActivator != null) {
         try {
            customActivator.activate(id, instance, oxState); // restore state
         } catch (Exception e) {
            // give ownership back and refill the state, which can then be activated again
            handle = getOXManager().grantOwnership(handle);
            oxState.setAttribute(ATTR_ID, id);
            oxState.setAttribute(ATTR_STATE, instance);
            oxState.setAttribute(ATTR_HANDLE, handle);
            oxState.setAttribute(ATTR_ACTIVATOR, customActivator);
            throw e;
         }
      }

      isActive = true;
   }

   final void deactivate(ObjectSeed.MarshaledOX oxState)
      throws Exception
   {
      // When the object is inactive nothing is written, so the caller gets the state object back
      // unchanged.
      if (isActive) {
         // invoke activator if any
         if (customActivator != null) {
            // If the activator throws, ownership is not granted, no attributes are written and the
            // object stays active.
            customActivator.deactivate(id, instance, oxState);
         }

         // release handle
         handle = getOXManager().grantOwnership(handle);

         // setup state attributes
         oxState.setAttribute(ATTR_ID, id);
         oxState.setAttribute(ATTR_STATE, instance);
         oxState.setAttribute(ATTR_HANDLE, handle);
         oxState.setAttribute(ATTR_ACTIVATOR, customActivator);

         isActive = false;
      }
   }

   public final int hashCode()
   {
      // Equality and hash depend only on the id, so records that differ in instance or activity
      // compare equal.
      return id.hashCode();
   }

   public final boolean equals(Object o)
   {
      if (o == null || !(o instanceof MetaOX)) return false;
      return this.id.equals(((MetaOX)o).id);
   }

   private final OXManager getOXManager()
   {
      return (OXManager)Exehda.getService("oxmanager");
   }

   private ObjectId id;
   private Object instance;
   private OXManager.OXHandle handle;
   private ObjectSeed.Activator customActivator;
   private boolean isActive;

   private static final String ATTR_ID = "ox.id";
   private static final String ATTR_STATE = "ox.state";
   private static final String ATTR_HANDLE = "ox.handle";
   private static final String ATTR_ACTIVATOR = "ox.activator";
}

/*
 * Gives each activator subclass logging helpers that fetch the "logger" service on every call and
 * report the concrete subclass name as the source. The one-, two- and three-argument forms fill a
 * reused per-instance array and forward it to the array form.
 */
package org.ixvivik.exehda.services.primos.objseed;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Logger;
import org.ixvivik.exehda.services.ObjectSeed;

abstract class AbstractActivator
   implements ObjectSeed.Activator
{
   protected void log(int sev, String mtd, String msg, Object[] params)
   {
      Logger logger = (Logger)Exehda.getService("logger");
      logger.log(sev, this.getClass().getName(), mtd, msg, params);
   }

   protected void log(int sev, String mtd, Throwable t)
   {
      Logger logger = (Logger)Exehda.getService("logger");
      logger.log(sev, this.getClass().getName(), mtd, t);
   }

   protected void log(int sev, String mtd, String msg)
   {
      // Casting null to Object[] selects the array overload, not the single-parameter one, so the
      // message is logged with no parameters.
      log(sev, mtd, msg, (Object[])null);
   }

   protected void log(int sev, String mtd, String msg, Object p1)
   {
      // The lock stops concurrent callers on the same activator from overwriting slots of the
      // shared array before the logger has received it.
      synchronized (params1) {
         params1[0] = p1;
         log(sev, mtd, msg, params1); // pass this parm list up
      }
   }

   protected void log(int sev, String mtd, String msg, Object p1, Object p2)
   {
      synchronized (params2) {
         params2[0] = p1;
         params2[1] = p2;
         log(sev, mtd, msg, params2); // pass this parm list up
      }
   }

   protected void log(
      int sev, String mtd, String msg, Object p1, Object p2, Object p3)
   {
      synchronized (params3) {
         params3[0] = p1;
         params3[1] = p2;
         params3[2] = p3;
         log(sev, mtd, msg, params3); // pass this parm list up
      }
   }

   private Object[] params1 = new Object[1]; // for internal use only
   private Object[] params2 = new Object[2]; // for internal use only
   private Object[] params3 = new Object[3]; // for internal use only
}

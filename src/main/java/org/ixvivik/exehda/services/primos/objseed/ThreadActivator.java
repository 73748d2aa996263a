/*
 * Starts a thread object on activation. On deactivation it interrupts the thread, waits a fixed
 * 150 ms, then stops it.
 */
package org.ixvivik.exehda.services.primos.objseed;

import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.ObjectSeed;

class ThreadActivator extends AbstractActivator
{
   public void activate(
      ObjectId oxID, Object obj, ObjectSeed.MarshaledOX extState)
   {
      log(5000, "activate()", "Activating thread object...");
      Thread t = (Thread)obj;
      // Thread.start throws IllegalThreadStateException if this thread was already started.
      t.start();
   }

   public void deactivate(
      ObjectId oxID, Object obj, ObjectSeed.MarshaledOX oxState)
   {
      log(5000, "deactivate()", "Deactivating thread object...");
      Thread t = (Thread)obj;
      t.interrupt();
      // If the calling thread is interrupted during the wait, the exception is swallowed and the
      // wait ends early.
      try { Thread.sleep(THR_SHUTDOWN_TIMEOUT_MS); }
      catch (InterruptedException ie) { /* ignore */ }
      t.stop();
   }

   private final int THR_SHUTDOWN_TIMEOUT_MS = 150;
}

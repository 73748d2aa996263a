/*
 * Forwards each OXManager call to one OXManagerCell by wrapping it in an OXHandleAction and
 * handing that to the Executor service under the current application. When the executor returns,
 * any RuntimeException the action caught is rethrown in the caller; otherwise the handle the
 * action stored is returned. The action's h field holds the input handle first, then the
 * delegate's result.
 */
package org.ixvivik.exehda.services.oxm;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.Executor;
import org.ixvivik.exehda.services.OXManager;

/**
 * OXManager that delegates every call to an <code>OXManagerCell</code>, running it
 * through the Exehda Executor within the current application.
 */
public class DualOXManagerCell extends AbstractService implements OXManager {

  //~ Instance fields

  final OXManagerCell impl = new OXManagerCell();

  //~ Methods

  public void start() {
    impl.start();
  }

  public void stop() {
    impl.stop();
  }

  //
  // Interface OXManager implementation
  //

  public OXHandle createHandle(ObjectId oid) {
    // The anonymous action can only capture a final local, and this call has no input handle, so
    // the action starts with h null.
    final ObjectId id = oid;
    OXHandleAction a = new OXHandleAction(null) {
              public OXHandle runAction() {
                return impl.createHandle(id);
              }
          };

    return runAction(a);
  }

  public void releaseHandle(OXHandle oxh) {
    OXHandleAction a = new OXHandleAction(oxh) {
              public OXHandle runAction() {
                impl.releaseHandle(h);

                // run stores this null in h; releaseHandle ignores the result anyway.
                return null; // No return value
              }
          };

    runAction(a);
  }

  public OXHandle requestOwnership(OXHandle oxh)
      throws IllegalOXHandleException {
    OXHandleAction a = new OXHandleAction(oxh) {
              public OXHandle runAction() {
                return impl.requestOwnership(h);
              }
          };

    return runAction(a);
  }

  public OXHandle grantOwnership(OXHandle oxh)
      throws IllegalOXHandleException {
    OXHandleAction a = new OXHandleAction(oxh) {
              public OXHandle runAction() {
                return impl.grantOwnership(h);
              }
          };

    return runAction(a);
  }

  public OXHandle updateAttributes(OXHandle oxh, String[] atts, byte[] ops)
      throws IllegalOXHandleException {
    // Final locals let the action capture the arrays; they refer to the same array objects, not
    // copies.
    final String[] attsCopy = atts;
    final byte[] opsCopy = ops;
    OXHandleAction a = new OXHandleAction(oxh) {
              public OXHandle runAction() {
                return impl.updateAttributes(h, attsCopy, opsCopy);
              }
          };

    return runAction(a);
  }

  //
  //
  //

  private final OXHandle runAction(OXHandleAction action) {
    // The executor is looked up again on every call rather than kept in a field.
    Executor executor = (Executor) Exehda.getService("executor");

    executor.runAction(executor.currentApplication(), action);
    // Must come after the executor call: run swallows RuntimeExceptions, so without this check a
    // failed call would return h unchanged, which is the input handle or null.
    action.checkException();

    return action.getResult();
  }

  //~ Inner Classes

  /**
   * Wraps a OXmanager service method invocation inside a Runnable that can be executed by
   * the Exehda Executor.
   */
  private abstract class OXHandleAction implements Runnable {

    //~ Instance fields

    protected OXHandle h = null;

    /**
     * Set by run when the delegate throws; Errors are not caught and never land here.
     */
    protected RuntimeException e = null;

    //~ Methods

    public OXHandleAction(OXHandle h) {
      this.h = h;
    }

    public abstract OXHandle runAction()
        throws RuntimeException;

    public void run() {
      try {
        // If runAction throws, this assignment is skipped and h keeps the input handle.
        h = runAction();
      }
      catch (RuntimeException e) {
        this.e = e;
      }
    }

    public void checkException()
        throws RuntimeException {
      if (e != null) {
        throw e;
      }
    }

    public OXHandle getResult() {
      return h;
    }
  }

}

package org.ixvivik.exehda.services.oxm;

import java.security.SecureRandom;
import java.util.Hashtable;

import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.OXManager;

/**
 * Base manager: keeps master handles by id and guards each with a random key shared with the proxy
 * that owns it.
 */
public abstract class AbstractOXManager extends AbstractService implements OXManager {

  //~ Static fields/initializers

  protected static final HostId LOCAL_HOST = HostId.getLocalHost();

  /**
   * One shared generator for every handle key across all instances.
   */
  private static final SecureRandom KEY_RANDOM = new SecureRandom();

  //~ Instance fields

  /** * stores all master handles */
  private Hashtable masterHandlesById = new Hashtable();

  /** * stores all granted handles */
  private Hashtable grantedHandles = new Hashtable();

  //~ Methods

  //
  // Interface OXManager implementation
  //

  /**
   * * Creates a handle for the given object Id. If the host part of the given object id
   * is the local host and a new master handle was created, the method
   * <code>createHomeHandle(ObjectId, OXHandle)</code> is invoked so that subclasses can
   * define how the home handle changes the state of the handle being created.
   */
  public OXHandle createHandle(ObjectId oid) {
    ProxyOXHandle ph = new ProxyOXHandle(oid);

    // createHomeHandle runs only on the first creation for a local id. Later calls return a proxy
    // with no key.
    if (LOCAL_HOST.equals(oid.getHost()) && createMasterHandle(oid, ph)) {
      createHomeHandle(oid, ph);
    }

    return ph;
  }

  public void releaseHandle(OXHandle oxh) {
    throw new NullPointerException("Not yet implemented.");
  }

  public OXHandle requestOwnership(OXHandle oxh)
      throws IllegalOXHandleException {
    ObjectId oid = oxh.getId();
    // The master is removed before the key is checked, so a failed check must put it back.
    OXHandle masterHandle = (OXHandle) masterHandlesById.remove(oid);

    if (masterHandle != null) {
      // The proxy must hold the same key as the master; a proxy without a key makes this throw
      // NullPointerException.
      if (masterHandle.getKey()
                      .equals(oxh.getKey())) {
        grantedHandles.put(oid, oid);

        return masterHandle;
      }
      else {
        // Give the handle back to the one who currently owns it!

        masterHandlesById.put(oid, masterHandle);

        throw new IllegalOXHandleException("Operation not allowed for the given handle: " + oxh);
      }
    }

    // If no master is held here, the handle is returned as given and no ownership changes.
    return oxh;
  }

  public OXHandle grantOwnership(OXHandle oxh)
      throws IllegalOXHandleException {
    if (oxh instanceof MasterOXHandle) {
      ObjectId oxID = oxh.getId();

      // A master already held here is returned and its key is left as it is.
      if (masterHandlesById.containsKey(oxID)) {
        // Do nothing if the caller is already the master (may happen)

        return oxh;
      }
      else {
        // Remove it from the list of granted handle if it is in there

        grantedHandles.remove(oxID);

        // Add oxh to the list of master oxhandles

        masterHandlesById.put(oxID, oxh);

        // Now create a proxy handle and grant ownership over it

        ProxyOXHandle ph = new ProxyOXHandle(oxID);

        // Generate a new key and assign it to both handles

        Object key = genHandleKey();

        // A fresh key makes proxies issued before this grant fail the check in requestOwnership.
        oxh.setKey(key);
        ph.setKey(key);

        return ph;
      }
    }
    else {
      throw new IllegalOXHandleException("Expected a MasterOXHandle but found " + oxh);
    }
  }

  public OXHandle updateAttributes(OXHandle oxh, String[] atts, byte[] ops)
      throws IllegalOXHandleException {
    log(6000, "super.updateAttributes()", "ox={0}", oxh);

    // Only proxies are merged; a master or home handle is rejected.
    if (oxh instanceof ProxyOXHandle) {
      ObjectId oxID = oxh.getId();

      MasterOXHandle mh = (MasterOXHandle) masterHandlesById.get(oxID);

      if (mh != null) {
        mergeAttributes(mh, (ProxyOXHandle) oxh, atts, ops);

        return oxh;
      }
      else {
        throw new IllegalOXHandleException("Not owner of " + oxID);
      }
    }
    else {
      throw new IllegalOXHandleException("Expected a ProxyOXHandle but found " + oxh);
    }
  }

  //
  // OXHandle Creation on Home OXServers
  //

  protected abstract void createHomeHandle(ObjectId oid, OXHandle oxh);

  //
  // Utility methods
  //

  protected Object genHandleKey() {
    // A uniform double in [0.0, 1.0), boxed so keys compare with equals.
    return new Double(KEY_RANDOM.nextDouble());
  }

  protected final boolean hasOwnershipOf(ObjectId oid) {
    return masterHandlesById.containsKey(oid);
  }

  protected final boolean grantedOwnershipOf(ObjectId oid) {
    return grantedHandles.containsKey(oid);
  }

  /**
   * Adds new MasterOXHandle to the given ProxyOXHandle and generates also a new key that
   * will be set to both handles.
   * 
   * @return <code>true</code> only if the handles were created.
   */
  private final boolean createMasterHandle(ObjectId oid, OXHandle ph) {
    // Returns false when the id is held or was granted, so a repeat createHandle neither replaces
    // the master nor changes its key.
    if (!masterHandlesById.containsKey(oid) && !grantedHandles.containsKey(oid)) {
      MasterOXHandle mh = new MasterOXHandle(oid);

      masterHandlesById.put(oid, mh);

      Object key = genHandleKey();
      mh.setKey(key);

      ph.setKey(key);

      log(5000,
          "createMasterHandle()",
          "ph.key={0}, mh.key={1}",
          ph.getKey(),
          mh.getKey());

      return true;
    }

    return false;
  }

  private final void mergeAttributes(MasterOXHandle mh,
                                     ProxyOXHandle ph,
                                     String[] atts,
                                     byte[] ops) {
    for (int i = 0; i < atts.length; i++) {
      String attribute = atts[i];

      // Codes: 0 copies from the master to the proxy, 1 copies from the proxy to the master; other
      // codes are only logged.
      switch (ops[i]) {
        case 0 : // read from master
          ph.setAttribute(attribute, mh.getAttribute(attribute));

          break;

        case 1 : // write to master
          mh.setAttribute(attribute, ph.getAttribute(attribute));

          break;

        default :
          log(5000,
              "mergeAttributes()",
              "Unsupported attribute operation " + ops[i] + " on att {0}",
              attribute);
      }
    }
  }

}

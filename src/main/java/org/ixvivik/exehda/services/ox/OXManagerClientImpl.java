package org.ixvivik.exehda.services.ox;

import java.util.Hashtable;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.Worb;

/**
 * Client side of the OX manager: keeps master handles for objects whose host is the local host and
 * forwards everything else to the oxm cell.
 */
public class OXManagerClientImpl extends AbstractService implements OXManager {

  //~ Static fields/initializers

  static final String PROP_OX_URI = "contactAddress";

  /**
   * Compared against the host of each ObjectId to decide whether this client creates the master
   * handle itself.
   */
  static final HostId LOCAL_HOST = HostId.getLocalHost();

  //~ Instance fields

  /** * The interface class to the oxm cell */
  private OXManager oxmCell = null;

  /** * stores all master handles */
  private Hashtable handlesById = new Hashtable();

  /**
   * Master handles not yet announced to the oxm cell; an entry is removed on the first
   * grantOwnership for that id.
   */
  private Hashtable pendingHomeHandles = new Hashtable();

  /** * stores all granted handles */
  private Hashtable grantedHandles = new Hashtable();

  /**
   * Never read in this class.
   */
  private long timeBetweenUpdates = 1000;

  //~ Methods

  public void start()
      throws Exception {
    Worb worb = (Worb) Exehda.getService("worb");

    String oxmCellUri = Exehda.getServiceProperty("oxmanager",
                                                  PROP_OX_URI,
                                                  "//localhost:1980/ox");

    this.oxmCell = (OXManager) worb.lookupService(oxmCellUri, OXManager.class);
  }

  public void stop() {
  }

  public OXManagerClientImpl() {
    // Leaves oxmCell null until start() resolves it through the worb; calls that reach the cell
    // before then throw NullPointerException.
    this(null);
  }

  public OXManagerClientImpl(OXManager oxmCell) {
    this.oxmCell = oxmCell;
  }

  //
  //

  public OXHandle createHandle(ObjectId oid) {
    // Remote objects get only a proxy here; the master handle belongs to the host named in the id.
    if (LOCAL_HOST.equals(oid.getHost())) {
      createMasterHandle(oid);
    }

    // A proxy is returned even when a master was created, so the caller never holds the master
    // itself.
    return new ProxyOXHandle(oid);
  }

  public OXHandle grantOwnership(OXHandle ox)
      throws IllegalOXHandleException {
    ObjectId oid = ox.getId();

    // Only ids with a local master can be granted; otherwise IllegalOXHandleException.
    if (handlesById.containsKey(oid)) {
      if (pendingHomeHandles.containsKey(oid)) {
        // First time ownership is granted for this resource:
        // inform the oxm home cell that it is now responsible
        // for the given resource

        oxmCell.createHandle(oid);
        // Removed only after the cell accepted the id, so a failing createHandle leaves the id
        // pending for the next attempt.
        pendingHomeHandles.remove(oid);
      }

      MasterOXHandle masterHandle = (MasterOXHandle) handlesById.get(oid);

      // The master is dropped only after the cell took it, so a failing grant keeps it here.
      OXHandle granted = oxmCell.grantOwnership(masterHandle);
      handlesById.remove(oid);

      // Recording the id as granted makes createMasterHandle skip it, so a later createHandle will
      // not make a second master.
      grantedHandles.put(oid, oid);

      return granted;
    }
    else {
      throw new IllegalOXHandleException("Trying to grant onwership on un-owned ox:" + oid);
    }

  }

  public void releaseHandle(OXHandle ox) {
    throw new NullPointerException("Not yet implemented.");
  }

  public OXHandle requestOwnership(OXHandle oxh)
      throws IllegalOXHandleException {
    ObjectId oid = oxh.getId();

    // An id already in handlesById is owned here and the handle is returned unchanged.
    if (!handlesById.containsKey(oid)) {
      setHandleOwnership(oxh);

      OXHandle noxh = oxmCell.requestOwnership(oxh);

      if (noxh instanceof MasterOXHandle) {
        // The cell handed over the master: it is kept locally and the caller gets only a proxy.
        handlesById.put(oid, noxh);

        return new ProxyOXHandle(oid);
      }
      else {
        return noxh;
      }
    }
    else {
      // Already the owner; nothing to request

      return oxh;
    }
  }

  /**
   * att and op are parallel arrays; op must be at least as long as att, or
   * ArrayIndexOutOfBoundsException is thrown.
   */
  public OXHandle updateAttributes(OXHandle ox, String[] att, byte[] op)
      throws IllegalOXHandleException {
    if (!handlesById.containsKey(ox.getId())) {
      // Not owned here, so the cell performs the merge.
      return oxmCell.updateAttributes(ox, att, op);
    }
    else {
      // get Master Handle from local list

      MasterOXHandle mHandle = (MasterOXHandle) handlesById.get(ox.getId());

      for (int i = 0; i < att.length; i++) {
        // Only codes 1 and 0 do anything; any other code skips that attribute without notice.
        if (op[i] == 1) { // Write back

          mHandle.setAttribute(att[i], ox.getAttribute(att[i]));
        }
        else if (op[i] == 0) { // Get value

          ox.setAttribute(att[i], mHandle.getAttribute(att[i]));
        }

      }

      // The same handle is returned, now holding the values that were read.
      return ox;
    }
  }

  //
  // Utility methods
  //

  // No ownership code is applied to the handle yet
  private final void setHandleOwnership(OXHandle oxh) {
  }

  /**
   * Create Master Handle and add it to the list of local handles
   */
  private final void createMasterHandle(ObjectId oid) {

    // Execute only if the handle is not still in this
    // list as a master, or granted.

    if (!handlesById.containsKey(oid) && !grantedHandles.containsKey(oid)) {
      // Both a master and a granted entry block creation, so each id gets at most one master on
      // this client.
      MasterOXHandle mh = new MasterOXHandle(oid);

      handlesById.put(oid, mh);
      // Marks the id so the first grant announces it to the oxm cell.
      pendingHomeHandles.put(oid, oid);
    }
  }
}

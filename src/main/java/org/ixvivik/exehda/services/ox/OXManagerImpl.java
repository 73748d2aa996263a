package org.ixvivik.exehda.services.ox;

import java.util.Hashtable;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.Worb;

/**
 * Cell side of the OX manager: exported through the worb, and it forwards local calls to an
 * embedded client.
 */
public class OXManagerImpl extends AbstractService implements OXManager {

  //~ Static fields/initializers

  static final String PROP_OX_URI = "contactAddress";

  /**
   * Same key as PROP_OX_URI but read from the "cib" service properties.
   */
  static final String PROP_CIB_URI = "contactAddress";

  //~ Instance fields

  /** * Table of home handles by object id */
  private Hashtable handles = new Hashtable();

  /** * Table of master handles */
  private Hashtable masterHandles = new Hashtable();

  /**
   * Never read in this class.
   */
  private long timeBetweenUpdates = 1000;

  /** * Local client used for handle creation on local access */
  private OXManagerClientImpl localClient = new OXManagerClientImpl(this);

  /** * Guards against recursive calls through the local client */
  private boolean inLocalClientCall = false;

  //~ Methods

  public void start() {
    // Export this service through the worb

    Worb worb = (Worb) Exehda.getService("worb");

    // Registers this object under the name "oxmanager" with the OXManager interface.
    worb.exportService(this, OXManager.class, "oxmanager");
  }

  public void stop() {
  }

  //
  //

  public OXHandle createHandle(ObjectId oid) {
    // A call from this host goes through the local client. That client calls back into this
    // object, and inLocalClientCall makes the nested call take the home-handle branch and not recurse.
    if (isLocalAccess() && !inLocalClientCall) {
      inLocalClientCall = true;

      // If this throws, inLocalClientCall stays true, and later local calls go straight to the home-handle
      // branch.
      OXHandle aux = localClient.createHandle(oid);

      inLocalClientCall = false;

      return aux;
    }
    else {
      // Calls from other hosts, and the nested local call, record a home handle; an existing entry
      // for the same id is replaced.
      HomeOXHandle homeHandle = new HomeOXHandle(oid);

      handles.put(oid, homeHandle);

      return new ProxyOXHandle(oid);
    }
  }

  public OXHandle grantOwnership(OXHandle ox)
      throws IllegalOXHandleException {
    throw new NullPointerException("Not yet implemented");
  }

  public void releaseHandle(OXHandle ox) {
    throw new NullPointerException("Not yet implemented");
  }

  public OXHandle requestOwnership(OXHandle ox)
      throws IllegalOXHandleException {
    throw new NullPointerException("Not yet implemented");
  }

  public OXHandle updateAttributes(OXHandle ox, String[] att, byte[] op)
      throws IllegalOXHandleException {
    log(5000, "updateAttributes()", "entering");
    throw new NullPointerException("Not yet implemented");
  }

  private final Worb getServiceWorb() {
    return (Worb) Exehda.getService("worb");
  }

  //
  //
  //

  private final boolean isLocalAccess() {
    // A null client host means the call did not come in through the worb from another host.
    return getServiceWorb().getClientHost() == null;
  }

  private String getOXMContactAddress(String cell) {
    Worb worb = (Worb) Exehda.getService("worb");

    String cibCellUri = Exehda.getServiceProperty("cib",
                                                  PROP_CIB_URI,
                                                  "//localhost:1980/cib");

    CellInformationBase cibCell = (CellInformationBase) worb.lookupService(cibCellUri,
                                                                           CellInformationBase.class);
    // A limit of -1 is passed to selectByName; only the first result is used.
    ResourceName[] results = cibCell.selectByName("oxm",
                                                  new ResourceName.NameSpace("cell",
                                                                             cell,
                                                                             null),
                                                  -1);

    if (results.length > 0) {
      return cibCell.getAttribute(results[0], "contactAddress");
    }

    // Null when the cib has no oxm entry for the cell.
    return null;
  }
}

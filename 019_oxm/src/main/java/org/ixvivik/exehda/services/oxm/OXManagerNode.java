package org.ixvivik.exehda.services.oxm;

import java.util.Hashtable;

import org.ixvivik.exehda.CellId;
import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ObjectId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.CellInformationBase;
import org.ixvivik.exehda.services.OXManager;
import org.ixvivik.exehda.services.Worb;

/**
  OXManager service implementation for the node environment.
  */
  
public class OXManagerNode extends AbstractOXManager
{
  //
  // Constants
  //
  
  final static String PROP_OX_URI = "contactAddress";
  
  //
  // Attributes
  //
  
  private OXManager oxmCell;
  /**
   * Ox ids whose home handle has not yet been created at the cell manager; the value stored equals
   * the key.
   */
  private Hashtable pendingHomeHandles;

  /*---------------------------------------------------------------------------
  Constructor.
  ---------------------------------------------------------------------------*/  
  
  /**
    Just creates an <i>OXManager</i> object instance.
    */
  
  public OXManagerNode()
  {
    super();

    this.pendingHomeHandles = new Hashtable();
    this.oxmCell = null;
  }
  
  /*---------------------------------------------------------------------------
  start()
  ---------------------------------------------------------------------------*/  
  
  /**
    Starts the service.
    */
  
  public void start()
    throws java.lang.Exception
  {
    // export the remote object

    getServiceWorb().exportService(this, 
      oxManagerClass != null ? oxManagerClass : 
      (oxManagerClass = classForName("org.ixvivik.exehda.services.OXManager")),
      "oxmanager");
  }

  /*---------------------------------------------------------------------------
  stop()
  ---------------------------------------------------------------------------*/  
  
  /**
    Stops the service.
    */
  
  public void stop()
  {
  }

  /*---------------------------------------------------------------------------
  grantOwnership()
  This method may be called locally or by the owner (from the cell).
  ---------------------------------------------------------------------------*/  
  
  public OXHandle grantOwnership(OXHandle oxh) throws IllegalOXHandleException
  {
    OXHandle masterHandle;
    ObjectId oxID = oxh.getId();

    // Two cases: the local node has the ownership or not.
    
    if(hasOwnershipOf(oxID))
    {
      // On first case, request a master handle and hand it over to the
      // cellular OX manager.
      masterHandle = super.requestOwnership(oxh);
      
      // Ownership only leaves this node if the base manager actually surrendered a master handle.
      if(masterHandle instanceof MasterOXHandle)
      {
        // If request is ok, now commit the pending home handle creation.

        commitCreateHomeHandle(oxh.getId());

        // Forward the grantOwnership() request to the cell manager.

        return forwardGrantOwnership(masterHandle);
      }
      else
        throw
          new IllegalOXHandleException("Trying to grant onwership on " +
            "un-owned ox: " + oxh.getId());
    }
    else
    {
      // Second case: not owned here, delegate to the base implementation.
      return super.grantOwnership(oxh);
    }
  }
  
  /*---------------------------------------------------------------------------
  requestOwnership()
  ---------------------------------------------------------------------------*/  
  
  public OXHandle requestOwnership(OXHandle oxh)
    throws IllegalOXHandleException
  {
    ObjectId oxID = oxh.getId();
    
    if(hasOwnershipOf(oxID))
    {
      // Already requested ownership locally.
      return oxh;
    }
    else
    {
      // Forward the operation to the cellular manager.

      oxh = forwardRequestOwnership(oxh);
      // Only a master handle is stored locally; otherwise the request failed and the handle is
      // returned unchanged.
      if(oxh instanceof MasterOXHandle)
      {
        oxh = super.grantOwnership(oxh);
      }
      
      return oxh;
    }
  }

  /*---------------------------------------------------------------------------
  updateAttributes()
  ---------------------------------------------------------------------------*/  
  
  public OXHandle updateAttributes(OXHandle oxh, String[] atts, byte[] ops)
    throws IllegalOXHandleException
  {
    log(5000, "updateAttributes()", "oxh={0}", oxh);

    ObjectId oxID = oxh.getId();
    if(hasOwnershipOf(oxID))
      return super.updateAttributes(oxh, atts, ops);
    else
      return forwardUpdateAttributes(oxh, atts, ops);
  }

  /*---------------------------------------------------------------------------
  createHomeHandle()
  ---------------------------------------------------------------------------*/  
  
  protected final void createHomeHandle(ObjectId oid, OXHandle ph)
  {
    log(5000, "createHomeHandle()", 
      "scheduling home handle creation for ox={0}", oid);
    
    // Creation is deferred to the first grant, so oxs that never leave this node cause no cell
    // traffic.
    pendingHomeHandles.put(oid, oid);
  }
  
  private final Worb getServiceWorb()
  {
    return (Worb)Exehda.getService("worb");
  }
  
  private final CellInformationBase getServiceCib()
  {
    return (CellInformationBase)Exehda.getService("cib");
  }
  
  /*---------------------------------------------------------------------------
  commitCreateHomeHandle()
  ---------------------------------------------------------------------------*/  

  /**
    Requests the cell manager to create the handle for the ox, if its
    home handle creation is pending.
    */
  
  private final void commitCreateHomeHandle(ObjectId oxID)
  {
    if(pendingHomeHandles.containsKey(oxID))
    {
      log(5000, "commitCreateHomeHandle()", 
        "commiting home handle creation for ox={0}", oxID);

      // The id is removed only after the remote call returns, so a failed call leaves the creation
      // pending for a later grant.
      getCellularManager().createHandle(oxID);
  
      pendingHomeHandles.remove(oxID);
    }
  }

  /*---------------------------------------------------------------------------
  forwardRequestOwnership()
  ---------------------------------------------------------------------------*/  
  
  private final OXHandle forwardRequestOwnership(OXHandle oxh)
  {
    return getCellularManager().requestOwnership(oxh);
  }
  
  /*---------------------------------------------------------------------------
  forwardGrantOwnership()
  ---------------------------------------------------------------------------*/  
  
  private final OXHandle forwardGrantOwnership(OXHandle oxh)
  {
    return getCellularManager().grantOwnership(oxh);
  }

  /*---------------------------------------------------------------------------
  forwardUpdateAttributes()
  ---------------------------------------------------------------------------*/  

  private final OXHandle forwardUpdateAttributes(OXHandle oxh, String[] atts,
    byte[] ops)
  {
    log(5000, "forwardUpdateAttributes()",
      "forwarding updateAttributes() request to the cellular manager");

    return getCellularManager().updateAttributes(oxh, atts, ops);
  }

  /*---------------------------------------------------------------------------
  getCellularManager()
  ---------------------------------------------------------------------------*/  

  /**
    Returns the remote object corresponding to the cellular ox manager.
    */

  private final OXManager getCellularManager()
  {
    // The lookup happens once and the proxy is cached; a check outside the lock can let two
    // threads both run the lookup, which only repeats it.
    if(oxmCell == null)
    {
      synchronized(this)
      {
        final String CIB_ATT_CONTACT_ADDR = "contactAddress";
        final CellId LOCAL_CELL = HostId.getLocalHost().getCell();

        ResourceName oxmrn = new ResourceName("service", "oxmanager",
          LOCAL_CELL.toNameSpace());
        String url = getServiceCib().getAttribute(oxmrn, 
          CIB_ATT_CONTACT_ADDR);

        // Fails when the cell manager has not started and published its contact address under the
        // same name as OXManagerCell.start().
        if(url == null)
          throw new NullPointerException("service contact address is undefined");
      
        oxmCell = (OXManager)getServiceWorb().lookupService(url, 
          oxManagerClass == null ? (oxManagerClass = classForName("org.ixvivik.exehda.services.OXManager")) : oxManagerClass);
      }
    }
    return oxmCell;
  }

  static Class oxManagerClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(java.lang.ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}

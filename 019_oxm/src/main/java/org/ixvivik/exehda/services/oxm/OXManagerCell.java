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
  * OXManager service implementation for the cell environment.
  */
  
public class OXManagerCell extends AbstractOXManager
{
  //
  // Constants
  //

  /**
    CellId identifying the local cell.
    */
  
  final static CellId LOCAL_CELL = HostId.getLocalHost().getCell();
  
  //
  // Constants
  //

  /**
    CIB attribute name for the contact address of a resource.
    */ 

  final static String CIB_ATT_CONTACT_ADDR = "contactAddress";
  
  //
  // Attributes
  //

  private Hashtable homeHandlesById;
  
  /*---------------------------------------------------------------------------
  Constructor.
  ---------------------------------------------------------------------------*/  
  
  /**
    Just creates an <i>OXManager</i> object instance.
    */
  
  public OXManagerCell()
  {
    super();
    // Home handles, keyed by ox id.
    this.homeHandlesById = new Hashtable();
  }
  
  /*---------------------------------------------------------------------------
  start()
  ---------------------------------------------------------------------------*/  
  
  /**
    Starts the service.
    */
  
  public void start()
  {
    // export the remote object

    String ca = getServiceWorb().exportService(this, 
      oxManagerClass != null ? oxManagerClass : 
      (oxManagerClass = classForName("org.ixvivik.exehda.services.OXManager")), "oxmanager");
    
    // registers the service in the cell

    ResourceName oxmrn = new ResourceName("service", 
      "oxmanager", LOCAL_CELL.toNameSpace());

    // The contact address is stored under the cell namespace so that getRemoteOXManager(CellId) on
    // any host, and the node managers, can look this manager up by the same resource name and
    // attribute.
    getServiceCib().addResource(oxmrn);
    getServiceCib().setAttribute(oxmrn, CIB_ATT_CONTACT_ADDR, ca);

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
  createHandle()
  ---------------------------------------------------------------------------*/  
  
  /**
  @supplierCardinality 0..1
  @label home op family
  */
  
  public OXHandle createHandle(ObjectId oid)
  {
    // The base handle is created first so the home handle, when needed, is registered for an ox
    // that already has a local handle.
    OXHandle ph = super.createHandle(oid);

    // Create the home handle
    
    if(isHomeCell(oid))
    {
      // Only the home cell keeps a home handle; it records which host currently owns the ox, and
      // the first owner is whoever called createHandle.
      createHomeHandle(oid, ph);
    }

    return ph;
  }
  
  /*---------------------------------------------------------------------------
  grantOwnership()
  This method may be called locally or by the owner (from the cell).
  ---------------------------------------------------------------------------*/  
  
  public OXHandle grantOwnership(OXHandle oxh) throws IllegalOXHandleException
  {
    ObjectId oxID = oxh.getId();

    // Outside the home cell the grant is relayed to the home cell manager, which alone can update
    // the recorded owner.
    if(isHomeCell(oxID))
    {
      // The home cell manager stores the most recent ox owner.
      // If the ownership is already here, we return the same handle.
      if(hasOwnershipOf(oxID))
      {
        // ox already owned.
        log(3000, "grantOwnership()", 
          "{0} trying to grantOwnership() on already owned {1}", getClientHost(),
          oxh);
        
        return oxh;
      }
      
      // A local caller that does not hold ownership gets its handle back unchanged; no owner
      // record is touched.
      if(isLocalAccess())
      {
        // local access
        log(3000, "grantOwnership()", 
          "Local client trying to grantOwnership() on {0}", oxh);
        
        return oxh;
      }

      // Only a master handle proves the caller held the ox; any other handle type is rejected
      // below.
      if(oxh instanceof MasterOXHandle)
      {
        // This assumes a home handle exists for every master handle reaching the home cell; with
        // none registered, hh is null and the getOwner() call throws NullPointerException.
        HomeOXHandle hh = (HomeOXHandle)homeHandlesById.get(oxID);

        log(3000, "grantOwnership()", 
          "hh={0}, hh.owner={1}, caller={2}", hh, hh.getOwner(), getClientHost());
        
        // The grant is accepted only from the host the home handle names as owner, so a stale
        // master handle from a former owner is refused.
        if(hh.getOwner().equals(getClientHost()))
        {
          // The handle is taken over locally before the owner record moves to this host, so the
          // record never names this host while it lacks the master handle.
          OXHandle ph = super.grantOwnership(oxh);
          // Update the home handle: the local host is the current owner.
          hh.setOwner(LOCAL_HOST);
          return ph;
        }
        else
        {
          log(3000, "grantOwnership()", 
            "{0} client trying to grantOwnership() on {1} but it does not " +
            "match the registered owner {2}", getClientHost(),
            oxh, hh.getOwner());

          // Thrown after logging, so the caller keeps its handle and the recorded owner is
          // unchanged.
          throw new IllegalOXHandleException("Not the owner!");
        }
      }
      else
      {
        log(3000, "grantOwnership()", 
          "{0} client trying to grantOwnership() on {1}", 
          getServiceWorb().getClientHost(), oxh);
        
        throw new IllegalOXHandleException(
          "Expected a MasterOXHandle but found " + oxh);
      }
    }
    else
      return remoteHomeGrantOwnership(oxh);
  }
  
  /*---------------------------------------------------------------------------
  requestOwnership()
  ---------------------------------------------------------------------------*/  
  
  public OXHandle requestOwnership(OXHandle oxh)
    throws IllegalOXHandleException
  {
    ObjectId oxID = oxh.getId();
    
    if(isHomeCell(oxID))
    {
      if(hasOwnershipOf(oxID))
      {
        // A local caller already holding ownership needs no transfer and gets its own handle back.
        if(isLocalAccess())
        {
          log(5000, "requestOwnership()", "is local access");
          // Do nothing! Ownership already here...
          return oxh;
        }
        else
        {
          log(5000, "requestOwnership()", "is NOT local access");
          // The master handle is present on this cell manager but the
          // request is from a remote node.
          // We must now update the "real owner" information on the home
          // cell manager and return a master handle.
          // The remote host (client) will be the NEW owner of the ox.
          
          OXHandle mh = super.requestOwnership(oxh);
          
          // Update the home handle: the client is the new owner.
          HomeOXHandle hh = (HomeOXHandle)homeHandlesById.get(oxID);
          log(3000, "requestOwnership()", "hh={0}",hh);
          // After the base call hands the master handle out, the remote client is recorded as
          // owner so later updates and grants are routed to it.
          hh.setOwner(getClientHost());
          return mh;
        }
      }
      else
      {
        // The master handle is not here: return the handle unchanged.
        log(3000, "requestOwnership()", 
          "Host {0} requested ownership on OX {1} " + 
          "but master handle is not here", getClientHost(), oxh);

        // When ownership is elsewhere the request is not forwarded; the caller can tell failure
        // because it does not receive a master handle.
        return oxh;
      }
    }
    else
      return remoteHomeRequestOwnership(oxh);
  }

  /*---------------------------------------------------------------------------
  updateAttributes()
  ---------------------------------------------------------------------------*/  
  
  public OXHandle updateAttributes(OXHandle oxh, String[] atts, byte[] ops)
    throws IllegalOXHandleException
  {
    OXHandle mh;

    log(5000, "updateAttributes()", "oxh={0}", oxh);

    ObjectId oxID = oxh.getId();
    // The owner applies updates itself; everyone else routes them toward the owner, either
    // directly from the home cell or via the home cell manager.
    if(hasOwnershipOf(oxID))
      return super.updateAttributes(oxh, atts, ops);
    else
    {
      if(isHomeCell(oxID))
      {
        // Contact the owner node
        mh = remoteOwnerUpdateAttributes(oxh, atts, ops);
      }
      else
        // Contact the home cell manager
        mh = remoteHomeUpdateAttributes(oxh, atts, ops);
      
      // The handle returned by the remote manager is passed back unchanged whatever its type.
      if(mh instanceof MasterOXHandle)
      {
        
      }
    }

    return mh;
  }

  /*---------------------------------------------------------------------------
  createHomeHandle()
  ---------------------------------------------------------------------------*/  
  
  protected final void createHomeHandle(ObjectId oid, OXHandle ph)
  {
    // Repeated createHandle calls for the same ox keep the first recorded owner instead of
    // resetting it to the later caller.
    if(!homeHandlesById.containsKey(oid))
    {
      log(5000, "createHomeHandle()", 
        "creating home OXHandle for ox={0} h.key={1}", oid, ph.getKey());

      HomeOXHandle hh = new HomeOXHandle(oid);

      // owner first update
      hh.setOwner(getClientHost());

      homeHandlesById.put(oid, hh);
    }
  }
  
  /*---------------------------------------------------------------------------
  getServiceWorb()
  ---------------------------------------------------------------------------*/  
  
  private final Worb getServiceWorb()
  {
    return (Worb)Exehda.getService("worb");
  }
  
  /*---------------------------------------------------------------------------
  getServiceCib()
  ---------------------------------------------------------------------------*/  
  
  private final CellInformationBase getServiceCib()
  {
    return (CellInformationBase)Exehda.getService("cib");
  }
  
  /*---------------------------------------------------------------------------
  getRemoteOXManager()
  ---------------------------------------------------------------------------*/

  /**
    Returns a service logical object that identifies the remote OXManager
    service.
    
    @param    host    the host which runs the remote <i>OXManager</i>
                      service.
    */
  
  private final OXManager getRemoteOXManager(HostId host)
  {
    String url = "worb://" + host.toExternalForm() + "/" + "oxmanager";
    return (OXManager)getServiceWorb().lookupService(url, 
      OXManager.class);
  }

  /*---------------------------------------------------------------------------
  getRemoteOXManager()
  ---------------------------------------------------------------------------*/

  private final OXManager getRemoteOXManager(CellId cell)
  {
    ResourceName oxmrn = new ResourceName("service",
      "oxmanager", cell.toNameSpace());
    
    // The address is the one a cell manager publishes in start(); an unregistered cell yields
    // null.
    String url = getServiceCib().getAttribute(oxmrn, CIB_ATT_CONTACT_ADDR);
    
    if(url != null)
      return (OXManager)getServiceWorb().lookupService(url, 
        OXManager.class);
    else
      throw new NullPointerException("service contact address undefined for " +
        "cell=" + cell);
  }

  /*---------------------------------------------------------------------------
  isLocalAccess()
  Tells whether the request comes from a local or a remote caller.
  ---------------------------------------------------------------------------*/  
  
  private final boolean isLocalAccess()
  {
    // The remote-object layer reports no client host for in-process calls, which is what marks
    // local access.
    return null == getServiceWorb().getClientHost();
  }

  /*---------------------------------------------------------------------------
  getClientHost()
  ---------------------------------------------------------------------------*/  
  
  private final HostId getClientHost()
  {
    // Local calls are attributed to LOCAL_HOST so owner comparisons and records never hold null.
    HostId ch = getServiceWorb().getClientHost();
    
    if(ch == null)
      ch = LOCAL_HOST;
    
    return ch;
  }

  /*---------------------------------------------------------------------------
  getHomeCell()
  ---------------------------------------------------------------------------*/  
  
  private final CellId getHomeCell(ObjectId oxID)
  {
    return oxID.getHost().getCell();
  }
  
  /*---------------------------------------------------------------------------
  isHomeCell()
  ---------------------------------------------------------------------------*/  
  
  /**
    Returns true if the local cell is the home cell of the parameter ox.  
    */
  
  private final boolean isHomeCell(ObjectId oxID)
  {
    // The home cell of an ox is the cell of the host encoded in its id.
    return LOCAL_CELL.equals(getHomeCell(oxID));
  }
  
  /*---------------------------------------------------------------------------
  isHomeNode()
  ---------------------------------------------------------------------------*/  
  
  /**
    Returns true if the parameter ox belongs to the home node.
    */
  
  private final boolean isHomeNode(ObjectId oxID)
  {
    return LOCAL_HOST.equals(oxID.getHost());
  }
  
  /*---------------------------------------------------------------------------
  remoteHomeGrantOwnership()
  ---------------------------------------------------------------------------*/  
  
  private final OXHandle remoteHomeGrantOwnership(OXHandle oxh)
    throws IllegalOXHandleException
  {
    // A local caller first takes ownership out of the local store so it can forward a master
    // handle; a remote caller must already present one.
    if(isLocalAccess())
      oxh = super.requestOwnership(oxh); // It's "granted" locally
    
    if(oxh instanceof MasterOXHandle)
    {
      // The grantOwnership call is on another cell. Contact the home
      // cell manager calling grantOwnership().
      OXManager homeManager = getRemoteOXManager(getHomeCell(oxh.getId()));
      // The home cell manager checks the caller against its owner record and moves ownership to
      // itself.
      return homeManager.grantOwnership(oxh);
    }
    else
    {
      log(3000, "remoteHomeGrantOwnership()", 
        "{0} client trying to grantOwnership() on {1}", 
        getServiceWorb().getClientHost(), oxh);

      throw
        new IllegalOXHandleException("Expected a MasterOXHandle but found " +
          oxh);
    }
  }

  /*---------------------------------------------------------------------------
  remoteHomeRequestOwnership()
  ---------------------------------------------------------------------------*/  
  
  private final OXHandle remoteHomeRequestOwnership(OXHandle oxh)
  {
    // The request ownership call is on another cell. Contact the home
    // cell manager calling requestOwnership().

    OXManager homeManager = getRemoteOXManager(getHomeCell(oxh.getId()));
    // The home cell decides; a non-master result means the ox is owned elsewhere and is returned
    // as is.
    oxh = homeManager.requestOwnership(oxh);
      
    if(oxh instanceof MasterOXHandle)
    {
      // Only a local caller stores the master handle here; for a remote caller it is simply passed
      // back.
      if(isLocalAccess())
        oxh = super.grantOwnership(oxh); // The request is successful locally
    }
    else
      log(3000, "requestOwnership()", 
        "Expected a master handle but home cell manager " +
        "returned {0}", oxh);

    return oxh;
  }

  /*---------------------------------------------------------------------------
  remoteHomeUpdateAttributes()
  ---------------------------------------------------------------------------*/  
  
  private final OXHandle remoteHomeUpdateAttributes(OXHandle oxh, 
    String[] atts, byte[] ops)
  {
    // This method is called when the local cell is not the home cell.
    
    OXManager homeManager = getRemoteOXManager(getHomeCell(oxh.getId()));
    return homeManager.updateAttributes(oxh, atts, ops);
  }

  /*---------------------------------------------------------------------------
  remoteOwnerUpdateAttributes()
  ---------------------------------------------------------------------------*/  
  
  private final OXHandle remoteOwnerUpdateAttributes(OXHandle oxh, 
    String[] atts, byte[] ops)
  {
    // This method is called when target cell is the home cell.
    
    HostId ownerHost = null;
    // The home handle tracks the current owner, which may have moved away from the creating host.
    HomeOXHandle hh = (HomeOXHandle)homeHandlesById.get(oxh.getId());
    if(hh != null)
    {
      // home handle is here, use it to retrieve "real" owner.
      ownerHost = hh.getOwner();
    }
    else
    {
      // The handle was not created yet. Use static initial detection
      // (by ox contact point).
      ownerHost = oxh.getId().getHost();
      // Without a home handle the host encoded in the ox id is assumed to own it.
      log(3000, "remoteOwnerUpdateAttributes()", 
        "home handle not yet created for {0}", oxh);
    }
      
    OXManager ownerManager = getRemoteOXManager(ownerHost);
    return ownerManager.updateAttributes(oxh, atts, ops);
  }

  static Class oxManagerClass;
  
  static Class classForName(String className)
  {
    try
    {
      // Failure to load the interface is turned into an unchecked error, so callers need not
      // handle ClassNotFoundException.
      return Class.forName(className);
    }
    catch(java.lang.ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}

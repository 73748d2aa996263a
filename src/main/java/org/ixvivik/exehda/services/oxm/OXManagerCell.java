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
 * This OXManager implementation runs on the Cell which's manager. It transactions
 * with all its hosted nodes, and home cell's owned objects.
 *
 * @has 1 - 1 CellInformationBase
 * @has 1 - 1 Worb
 */
public class OXManagerCell extends AbstractOXManager {

    /** The local cell */
    static final CellId LOCAL_CELL = HostId.getLocalHost().getCell();

    /**
     * <em>Key</em> global attribute for all services: contact information.
     * This attributes describe the contact address to the services even to
     * those that are running locally.
     */
    static final String CIB_ATT_CONTACT_ADDR = "contactAddress" ;

    /**
     * A hashtable of home handles for each ox.
     */
    private Hashtable homeHandlesById = new Hashtable() ;

    /** {@inheritDoc} */
    public void start() {

        // export myself so other services can transaction
        String ca = getServiceWorb().exportService( this, OXManager.class, "oxmanager" ) ;

        // add service meta info to local cell
        ResourceName oxmrn = new ResourceName ( "service", "oxmanager",
            LOCAL_CELL.toNameSpace() ) ;
        // The resource is added before its contact attribute is set, so a lookup through
        // getRemoteOXManager(CellId) on another manager finds this address under the cell's
        // namespace.
        getServiceCib().addResource( oxmrn ) ;
        getServiceCib().setAttribute( oxmrn, OXManagerCell.CIB_ATT_CONTACT_ADDR, ca ) ;
    }

    /** {@inheritDoc} */
    public void stop() {}

    /** {@inheritDoc} */
    public OXHandle createHandle( ObjectId oid ) {

        // The protocol handle is always created first; a home handle is added only for objects
        // whose host belongs to this cell.
        OXHandle ph = super.createHandle( oid ) ;

        // Objects homed in another cell get no entry in homeHandlesById, so later ownership checks
        // for them go through the remote home manager instead.
        if ( this.isHomeCell( oid ) ) {
            this.createHomeHandle( oid, ph ) ;
        }
        return ph ;
    }

    /** {@inheritDoc} */
    public OXHandle grantOwnership( OXHandle oxh ) throws IllegalOXHandleException {

        ObjectId oxID = oxh.getId() ;

        // Only the home cell consults homeHandlesById; any other cell must pass the grant on to
        // the home cell's manager.
        if ( this.isHomeCell( oxID ) ) {
            // This is the home cell

            if ( this.hasOwnershipOf( oxID ) ) {
                // This is the current master cell
                log( 3000, "grantOwnership()",
                        "{0} trying to grantOwnership() on already owned {1}",
                        this.getClientHost(), oxh ) ;
                // Granting ownership this manager already holds changes nothing, so the same
                // handle is returned.
                return oxh ;
            }

            if ( this.isLocalAccess() ) {
                // local clients get their handle back unchanged

                log( 3000, "grantOwnership()",
                    "Local client trying to grantOwnership() on {0}", oxh ) ;

                // A local client is given its handle back unchanged and the owner registry is left
                // untouched.
                return ( oxh ) ;
            }


            // A remote node may only hand back ownership by passing the master handle it received
            // from requestOwnership.
            if ( ( oxh instanceof MasterOXHandle ) == false ) {
                // A remote node is this cell is trying to grantOwnership on an
                // object he does not own.

                log( 3000, "grantOwnership()",
                        "client {0} trying to grantOwnership() on {1}",
                        this.getServiceWorb().getClientHost(), oxh ) ;

                throw new IllegalOXHandleException(
                    "Expected a MasterOXHandle but found "+oxh ) ;
            }

            // Normal ownership grant to a remote node.
            // Check that the client node matches the registered owner of the object

            HomeOXHandle hh = (HomeOXHandle)this.homeHandlesById.get( oxID ) ;

            // hh is expected to exist here, since the object is homed in this cell and
            // createHandle registered it; a missing entry throws NullPointerException at
            // hh.getOwner().
            log( 3000, "grantOwnership()",
                "hh={0}, hh.owner={1}, caller={2}", hh, hh.getOwner(), this.getClientHost() ) ;

            // Only the host recorded by requestOwnership may give ownership back; any other caller
            // is rejected even if it holds a master handle.
            if (hh.getOwner().equals( this.getClientHost() ) ) {
                // The registered owner is giving back ownership of the object.
                OXHandle ph = super.grantOwnership( oxh ) ;

                // register myself as onwer in owner registry and exit
                hh.setOwner( AbstractOXManager.LOCAL_HOST ) ;

                // The registry is switched to LOCAL_HOST only after super.grantOwnership has
                // stored the master handle here.
                return ( ph ) ;
            }
            else {

                log( 3000, "grantOwnership()",
                        "{0} client trying to grantOwnership() on {1} but it "+
                        "does not match the registered owner {2}",
                        this.getClientHost(), oxh, hh.getOwner() ) ;

                throw new IllegalOXHandleException( "Not the owner!" ) ;
            }
        }
        else {
            // Not the home cell for this object, let's discover the who and
            // transaction with it.

            return ( this.remoteHomeGrantOwnership( oxh ) ) ;
        }
    }

    /** {@inheritDoc} */
    public OXHandle requestOwnership( OXHandle oxh ) throws IllegalOXHandleException {

        ObjectId oxID = oxh.getId() ;

        // Ownership requests for objects homed elsewhere are passed through only for local
        // clients; remote callers get a NullPointerException.
        if ( this.isHomeCell( oxID ) ) {
            // the home cell of this object is here

            if ( this.hasOwnershipOf( oxID ) ) {
                // the current master is here too

                if ( this.isLocalAccess() ) {
                    log( 5000, "requestOwnership()", "is local access" ) ;
                    // A local client asking for an object this manager already owns gets its
                    // handle back unchanged, so ownership stays here.
                    return ( oxh ) ;
                }

                // We are being requested to give up ownership on our object.

                log( 5000, "requestOwnership()",
                    " REMOTE client {0} requesting onwership on {1}",
                    this.getClientHost(), oxID ) ;

                // Giving up the master handle must come before the owner registry is repointed at
                // the requesting host.
                OXHandle mh = super.requestOwnership( oxh ) ;

                // now we are no longer the owner: change registry to point to remote host

                HomeOXHandle hh = (HomeOXHandle)this.homeHandlesById.get( oxID ) ;
                // Recording the caller is what later lets grantOwnership accept the handle back
                // from that same host only.
                hh.setOwner( this.getClientHost() ) ;

                return ( mh ) ;
            }
            else {
                log( 3000, "requestOwnership()",
                        "Host {0} requested ownership on OX {1} but master handle is not here",
                        this.getClientHost(), oxh ) ;
                // When ownership is held by another node, the caller gets its own handle back
                // instead of a master handle; it is not forwarded to the current owner.
                return ( oxh ) ;
            }
        }
        else {
            if ( this.isLocalAccess() ) {
                return ( this.remoteHomeRequestOwnership( oxh ) ) ;
            }
            throw new NullPointerException(
                "Pass-throught request-ownership not enabled for remote clients" ) ;
        }
    }

    /** {@inheritDoc} */
    public OXHandle updateAttributes( OXHandle oxh, String[] atts, byte[] ops )
    throws IllegalOXHandleException {

        log( 5000, "updateAttributes()", "oxh={0}", oxh ) ;

        ObjectId oxID = oxh.getId() ;

        // Updates run locally only where the master handle is held; otherwise they go to the
        // recorded owner when this is the home cell, or to the home cell when it is not.
        if ( this.hasOwnershipOf( oxID ) ) {
            // we are the master's hosts for this object

            return ( super.updateAttributes( oxh, atts, ops ) ) ;
        }
        else {
            if ( this.isHomeCell( oxID ) ) {
                // home cell of this object is here

                oxh = this.remoteOwnerUpdateAttributes( oxh, atts, ops ) ;
            }
            else {
                // home cell is somewhere else

                oxh = this.remoteHomeUpdateAttributes( oxh, atts, ops ) ;
            }

            if ( oxh instanceof MasterOXHandle ) {
                // a master handle was returned; nothing else is done with it here
            }
            return ( oxh ) ;
        }
    }

    // ~~~ Utility methods ~~~

    /**
     * Creates a (special) <em>home</em> handle for ox.
     * @param oid The ox to create the home handle.
     * @param ph A previously created ProtocolHandle for this ox.
     */
    protected final void createHomeHandle( ObjectId oid, OXHandle ph ) {
        // The first registration wins: a second createHandle for the same id keeps the owner
        // recorded the first time.
        if ( this.homeHandlesById.containsKey( oid ) == false ) {

            log( 5000, "createHomeHandle()",
                "creating home OXHandle for ox={0} h.key={1}",
                    oid, ph.getKey() ) ;

            HomeOXHandle hh = new HomeOXHandle( oid ) ;

            // register the client host as owner; for a local client the owner stays the
            // object's creating host, which holds its master until it grants it away
            if ( this.isLocalAccess() == false ) {
                hh.setOwner( this.getClientHost() ) ;
            }

            this.homeHandlesById.put( oid, hh ) ;
        }
    }

    /**
     * Returns the local {@link Worb} service.
     * @return The local Worb service.
     */
    private final Worb getServiceWorb() {
        return ( Worb ) Exehda.getService("worb") ;
    }

    /**
     * Returns the local {@link CellInformationBase} service.
     * @return The local CIB.
     */
    private final CellInformationBase getServiceCib() {
        return ( CellInformationBase ) Exehda.getService("cib") ;
    }

    /**
     * Returns a remote node's oxManager service.
     *
     * @return The OXManager service on the remote node.
     */
    private final OXManager getRemoteOXManager( HostId host ) {
        // The URL is built straight from the host id, without a CIB lookup, so the remote node
        // must have exported its manager under the name "oxmanager".
        String url = "worb://"+host.toExternalForm()+"/"+"oxmanager" ;
        OXManager mgr= (OXManager)this.getServiceWorb().lookupService( url, OXManager.class ) ;
        return ( mgr ) ;
    }

    /**
     * Returns a remote {@link OXManager} service that is running on a given cell.
     *
     * @param cell The cell hosting the desired OXManager service.
     * @return An OXManager
     */
    private final OXManager getRemoteOXManager( CellId cell ) {
        ResourceName oxmrn = new ResourceName ( "service", "oxmanager",
            cell.toNameSpace() ) ;
        String url = this.getServiceCib().getAttribute( oxmrn, CIB_ATT_CONTACT_ADDR );
        if ( url != null ) {
            return ( OXManager ) this.getServiceWorb().lookupService( url, OXManager.class ) ;
        }
        else {
            // A cell that never ran start() has no contact address in the CIB, so calls that need
            // its manager fail here.
            throw new NullPointerException( "service contact address undefined for cell="+cell ) ;
        }
    }

    /**
     * Tells whether access to this service is local or not. This info is kept
     * by the {@link Worb} service.
     *
     * @return true if this is a local client access.
     * @see Worb#getClientHost()
     */
    private final boolean isLocalAccess() {
        // Worb reports no client host for in-process calls; this null is what marks local access.
        return ( this.getServiceWorb().getClientHost() == null ) ;
    }

    /**
     * Returns the current client host through the {@link Worb} service.
     * @return The client host.
     */
    private final HostId getClientHost() {
        HostId ch = this.getServiceWorb().getClientHost() ;
        if ( ch == null ) {
            // Local callers are reported as LOCAL_HOST so that owner comparisons and registrations
            // never see null.
            ch = AbstractOXManager.LOCAL_HOST ;
        }
        return ( ch ) ;
    }

    /**
     * Returns the object's home cell.
     * @param oxID THe object to get the home cell.
     * @return The home cell.
     */
    private final CellId getHomeCell( ObjectId oxID ) {
        return ( oxID.getHost().getCell() ) ;
    }

    /**
     * Tells whether the current cell is the home cell for an object.
     *
     * @param oxID The object ID.
     * @return true if the current cell is the object home cell.
     */
    private final boolean isHomeCell( ObjectId oxID ) {
        // The home cell is the cell of the host that created the object id.
        return ( OXManagerCell.LOCAL_CELL.equals( this.getHomeCell( oxID ) ) ) ;
    }

    /**
     * Tells whether the current node is the object home node.
     * @param oxID THe object to be checked.
     * @return true if the cuyrrent node is the object's home node.
     */
    private final boolean isHomeNode( ObjectId oxID ) {
        return ( AbstractOXManager.LOCAL_HOST.equals( oxID.getHost() ) ) ;
    }

    // ~~~ Convenience methods ~~~

    /**
     * Main body of the grantOwnership operation when this cell is not the
     * object's home cell.
     *
     * @param oxh A local OXHandle.
     * @return An ownership grant for the OX pointed by <tt>oxh</tt>.
     * @throws IllegalOXHandleException if the OX pointed by <tt>oxh</tt> can not be
     * ownership-granted.
     */
    private final OXHandle remoteHomeGrantOwnership( OXHandle oxh ) throws IllegalOXHandleException {
        // A local client hands over its own master handle from the local store before the grant is
        // sent to the home cell.
        if ( this.isLocalAccess() ) {
            // take the master handle back from the local store first
            oxh = super.requestOwnership( oxh ) ;
        }

        if ( ( oxh instanceof MasterOXHandle ) == false ) {
            // A local client is trying to grantOwnership on an
            // object owned byan other local client.

            log( 3000, "remoteHomeGrantOwnership()",
                    "{0} client trying to grantOwnership() on {1}",
                    this.getServiceWorb().getClientHost(), oxh ) ;

            throw new IllegalOXHandleException(
                "Expected a MasterOXHandle but found "+oxh ) ;
        }

        // The master handle is sent to the home cell, which checks it against its owner registry.
        OXManager homeManager = this.getRemoteOXManager( this.getHomeCell( oxh.getId() ) ) ;
        return ( homeManager.grantOwnership( oxh ) ) ;
    }

    /**
     * Main body of the requestOwnership method for requests coming from
     * a local client when this cell is not the object's home cell.
     *
     * @param oxh A local handle for the OX that ownership is being requested.
     * @return A master OXHandle for the requested OX.
     */
    private final OXHandle remoteHomeRequestOwnership( OXHandle oxh ) {
        OXManager homeManager = this.getRemoteOXManager( this.getHomeCell( oxh.getId() ) ) ;
        oxh = homeManager.requestOwnership( oxh ) ;
        if ( oxh instanceof MasterOXHandle ) {
            // Home manager has handed over the master handle.

            if ( this.isLocalAccess() ) {
                // The returned master handle is stored locally only for local callers; otherwise
                // the handle is passed back unchanged.
                oxh = super.grantOwnership( oxh ) ;
            }
        } else {
            log ( 3000, "requestOwnership()",
                "Expected a master handle but home cell manager returned {0}",
                oxh ) ;
        }
        return ( oxh ) ;
    }

    /**
     * Main body of the updateAttributes method executed on the home cell for
     * a given object.
     *
     * @param oxh A reference to the OX to be updated.
     * @param atts The names of the attributes to be updated.
     * @param ops The update operations to be performed over the attributes.
     * @return A master OXHandle to ox if the update was successfull.
     */
    private final OXHandle remoteHomeUpdateAttributes( OXHandle oxh, String[] atts,
            byte[] ops ) {
        OXManager homeManager = this.getRemoteOXManager( this.getHomeCell( oxh.getId() ) ) ;

        return ( homeManager.updateAttributes( oxh, atts, ops ) ) ;
    }

    /**
     * Main body of the updateAttributes method executed on the current owner
     * for a ox.
     *
     * @param oxh A reference to the ox and it/s current owner.
     * @param atts The names of the attributes to be updated.
     * @param ops The update operations to be performed over the attributes.
     * @return A master OXHandle to ox if the update was successfull.
     */
    private final OXHandle remoteOwnerUpdateAttributes( OXHandle oxh, String[] atts,
            byte[] ops ) {

        HostId ownerHost = null ;

        // Without a home handle, the request goes to the object's creating host as the presumed
        // owner.
        HomeOXHandle hh = (HomeOXHandle)this.homeHandlesById.get( oxh.getId() ) ;
        if ( hh != null ) {
            ownerHost = hh.getOwner() ;
        } else {
            ownerHost = oxh.getId().getHost() ;
            log( 3000, "remoteOwnerUpdateAttributes()",
                "home handle not yet created for {0}",
                oxh ) ;
        }

        log( 5000, "remoteOwnerUpdateAttributes()", "forwarding request to host={0}",
                ownerHost ) ;

        OXManager ownerManager = this.getRemoteOXManager( ownerHost ) ;
                return ( ownerManager.updateAttributes( oxh, atts, ops ) ) ;
    }

}

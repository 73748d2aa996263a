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
 * This OXManager implementation runs on a conventional Exehda Node.
 * Therefore it does not provide all the functionality specified by the OXManager
 * interface. Rather, it relies on a {@link OXManagerCell} service so that
 * all transactions are realized.
 * Thus the {@link #requestOwnership(OXHandle)} and {@link #grantOwnership(OXHandle)}
 * methods are forwarded to the object's home cell manager, and
 * {@link #updateAttributes(OXHandle, String[], byte[])} to the node's cellular manager.
 * The other methods are implemented through their super's functionality.
 *
 */
public class OXManagerNode extends AbstractOXManager {


    /** Name of the Property that hold the {@link OXManagerCell} URI. */
    static final String PROP_OX_URI = "contactAddress" ;

    /** the node's cellular manager, looked up on first use */
    private OXManager oxmCell ;

    /**
     * Home handles whose creation is pending, committed when ownership
     * of the ox is granted away.
     */
    private Hashtable pendingHomeHandles = new java.util.Hashtable() ;

    public OXManagerNode () {
        this.oxmCell = null ;
    }

    public void start() throws Exception {
        this.getServiceWorb().exportService( this, OXManager.class, "oxmanager" ) ;
    }

    public void stop() {}


    /** {@inheritDoc} */
    public OXHandle grantOwnership ( OXHandle oxh ) throws IllegalOXHandleException {

        ObjectId oxID = oxh.getId() ;

        // Granting away requires this node's master handle; super.requestOwnership takes it out of
        // the local store first.
        if ( this.hasOwnershipOf( oxID ) ) {

            OXHandle masterHandle = super.requestOwnership( oxh ) ;
            if ( masterHandle instanceof MasterOXHandle ) {
                // This node holds the master handle of the ox represented by oxh.
                try {
                    this.commitCreateHomeHandle( oxh.getId() ) ;

                    return ( this.forwardGrantOwnership( masterHandle ) ) ;
                }
                catch ( RuntimeException e ) {
                    // The cell did not take the master: it stays here, with the key its proxies hold.
                    Object key = masterHandle.getKey() ;
                    super.grantOwnership( masterHandle ) ;
                    masterHandle.setKey( key ) ;
                    throw e ;
                }
            }
            else {
                throw new IllegalOXHandleException ( "Trying to grant onwership on "+
                    "un-owned ox: "+oxh.getId() ) ;
            }
        }

        // Handles this node does not own are stored locally through the parent implementation.
        return ( super.grantOwnership( oxh ) ) ;
    }

    /** {@inheritDoc} */
    public OXHandle requestOwnership ( OXHandle oxh ) throws IllegalOXHandleException {

        ObjectId oxID = oxh.getId() ;

        if ( this.hasOwnershipOf( oxID ) ) {
            // We're the current master host
            return ( oxh ) ;
        }

        oxh = this.forwardRequestOwnership( oxh ) ;

        // Only a master handle from the home cell is stored locally; any other answer is returned
        // to the caller unchanged.
        if ( oxh instanceof MasterOXHandle ) {
            // The home cell manager passed ownership to current host
            oxh = super.grantOwnership( oxh ) ;
            return ( oxh ) ;
        }

        // We only get here if the forward hadn't granted ownership to us
        return ( oxh ) ;
    }

    /** {@inheritDoc} */
    public OXHandle updateAttributes ( OXHandle oxh, String[] atts, byte[] ops ) throws IllegalOXHandleException {

        log( 5000, "updateAttributes()", "oxh={0}", oxh ) ;

        ObjectId oxID = oxh.getId() ;

        if ( this.hasOwnershipOf( oxID ) ) {

            return ( super.updateAttributes( oxh, atts, ops ) ) ;
        }
        else {

            return ( this.forwardUpdateAttributes( oxh, atts, ops ) ) ;
        }
    }

    // ~~~ Utility methods ~~~

    /**
     * Schedules the creation of a home ox handle; it is committed on the
     * cellular manager when ownership of the ox is granted away.
     *
     * @param oid A reference to the OX
     * @param ph The handle created for the OX
     */
    protected final void createHomeHandle( ObjectId oid, OXHandle ph ) {

        log ( 5000, "createHomeHandle()", "scheduling home handle creation for ox={0}",
                oid ) ;

        // Only the id is stored; creation is deferred until the object's ownership first leaves
        // this node.
        this.pendingHomeHandles.put( oid, oid ) ;
    }

    /**
     * Returns the local {@link Worb} service.
     * @return The local Worb service.
     */
    private final org.ixvivik.exehda.services.Worb getServiceWorb() {
        return ( (org.ixvivik.exehda.services.Worb)Exehda.getService("worb") ) ;
    }

    /**
     * Returns the local {@link CellInformationBase} service.
     * @return The local CIB.
     */
    private final CellInformationBase getServiceCib() {
        return ( ( CellInformationBase ) Exehda.getService("cib") ) ;
    }

    // ~~~ Convenience methods ~~~

    /**
     * Commits a pending home handle creation on the cellular manager.
     * @param oxID The home OX to commit.
     */
    private final void commitCreateHomeHandle( ObjectId oxID ) {

        if ( this.pendingHomeHandles.containsKey( oxID ) ) {

            log( 5000, "commitCreateHomeHandle()",
                    "commiting home handle creation for ox={0}", oxID ) ;

            // createHandle runs on the cell manager with this node as the client host, so the cell
            // registers this node as owner.
            this.getCellularManager().createHandle( oxID ) ;

            // Remove hanle from the pending list

            this.pendingHomeHandles.remove( oxID ) ;
        }
    }

    /**
     * Forwards grantOwnership request to the (real) home cell's manager.
     *
     * @param oxh The OX being ownership granted.
     * @return A master OXHandle to the OX being before ownership granted to
     * current holding host.
     */
    private final OXHandle forwardGrantOwnership( OXHandle oxh ) {

        OXManager homeManager = this.getHomeCellularManager( oxh ) ;

        return ( homeManager.grantOwnership( oxh ) ) ;
    }

    /**
     * Forwards requestOwnership request to the (real) home cell's manager.
     *
     * @param oxh The OX being ownership requested.
     * @return A master OXHandle to the OX being before ownership granted to
     * current host host.
     */
    private final OXHandle forwardRequestOwnership( OXHandle oxh ) {

        OXManager homeManager = this.getHomeCellularManager( oxh ) ;

        oxh = homeManager.requestOwnership( oxh ) ;

        return ( oxh ) ;
    }

    /**
     * Forwards updateAttributes request to this node's cellular manager.
     *
     * @param oxh A reference to the OX to be updated.
     * @param atts The names of the attributes to be updated.
     * @param ops The update operations to be performed over the attributes.
     * @return A master OXHandle to ox if the update was successfull.
     */
    private final OXHandle forwardUpdateAttributes( OXHandle oxh, String[] atts, byte[] ops ) {

        log ( 5000, "forwardUpdateAttributes()",
            "forwarding updateAttributes() request to the cellular manager" ) ;

        OXManager cellManager = this.getCellularManager() ;
        return ( cellManager.updateAttributes( oxh, atts, ops ) ) ;
    }

    /**
     * Returns this node cellular manager.
     *
     * @return The {@link OXManager} running on this node's cell.
     */
    private final OXManager getCellularManager() {

        // The cell manager is looked up once and cached; when the contact address is missing, the
        // field stays null and the next call looks it up again.
        if ( oxmCell == null ) {

            // Two threads can both see null here; both then do the lookup, and the later result
            // replaces the earlier one.
            synchronized ( this ) {

                // <em>Key</em> global attribute for all services: contact information.

                final String CIB_ATT_CONTACT_ADDR = "contactAddress" ;

                // The local cell

                final CellId LOCAL_CELL = HostId.getLocalHost().getCell() ;

                ResourceName oxmrn = new ResourceName ( "service", "oxmanager",
                        LOCAL_CELL.toNameSpace() ) ;

                String url = this.getServiceCib().getAttribute( oxmrn,
                        CIB_ATT_CONTACT_ADDR );

                if ( url == null ) {
                    throw new NullPointerException( "service contact address is undefined" ) ;
                }

                this.oxmCell = (OXManager)this.getServiceWorb().lookupService(
                    url, OXManager.class ) ;
            }
        }

        return ( this.oxmCell ) ;
    }

    /**
     * Returns an object's home cell manager.
     * Lookup the cell information base for this object home cell url.
     *
     * @param h The OX which's home cell is to be described.
     * @return A home cell manager.
     */
    private final OXManager getHomeCellularManager( OXHandle h ) {
        // <em>Key</em> global attribute for all services: contact information.

        final String CIB_ATT_CONTACT_ADDR = "contactAddress" ;

        // Going two levels up from the object's namespace is taken to give its home cell's
        // namespace, where that cell's manager is registered.
        ResourceName.NameSpace nsHomeCell = h.getId().toNameSpace().getParent().getParent() ;

        ResourceName oxmrn = new ResourceName ( "service", "oxmanager", nsHomeCell ) ;

        String url = this.getServiceCib().getAttribute( oxmrn,
                CIB_ATT_CONTACT_ADDR ) ;

        if ( url != null ) {
            OXManager homecellManager = (OXManager)this.getServiceWorb().
                    lookupService( url, OXManager.class ) ;
            return ( homecellManager ) ;
        }
        else {
            throw new NullPointerException("service contact address is undefined" ) ;
        }
    }
}

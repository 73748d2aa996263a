/*
 * Channel held by a dissemination unit. It owns a ConnectionManager for links to other
 * disseminators, a list taken from its parent, a neighbourhood manager and a timer task that fires
 * every two seconds. disseminate picks a handler from the header's numeric type. Data, heartbeat
 * and destroy-channel messages all pass through disseminateMessage. If this unit's name is already
 * in the header path, disseminateMessage does not forward and destroys the connection to the
 * message's origin. Otherwise it appends the name and forwards through the ChannelManager. destroy
 * marks the channel inactive, tears down every connection and stops the timer.
 */
package dimi.channel;

import dimi.ChannelManager;
import dimi.Disseminator;
import dimi.channel.connection.DisseminationUnitConnection;
import dimi.channel.connection.exception.CantCreateConnectionException;
import dimi.configuration.ChannelConfiguration;
import dimi.exception.CantEnterChannelException;
import dimi.message.Message;
import dimi.name.ChannelName;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * <code>DisseminationUnitChannel</code> extends the <code>Channel</code>
 * class to manage connections between <code>Disseminator</code>s.
 * 
 */
public class DisseminationUnitChannel extends Channel {
    /**
     * <code>connectionManager</code>.
     */
    protected ConnectionManager connectionManager = null;
    
    /**
     * <code>channelManager</code>.
     */
    protected ChannelManager channelManager = null;
    
    /**
     * <code>topologyManager</code>.
     */
    private TopologyManager topologyManager = null;
    
    /**
     * <code>partialAscendenceList</code>.
     */
    private List partialAscendenceList = null;
    
    /**
     * <code>neighbourhoodManager</code>.
     */
    private NeighbourhoodManager neighbourhoodManager = null;
    
    /**
     * <code>desiredPeerEntryPointsNumber</code>.
     */
    private int desiredPeerEntryPointsNumber = 1;
    
    /**
     * <code>timer</code>.
     */
    private Timer timer = null;

    /**
     * Creates a DisseminationUnitChannel associated with specified
     * <code>ChannelName</code>s and a specified
     * <code>ChannelConfiguration</code>.
     * 
     * 
     */
    public DisseminationUnitChannel(ChannelName[] names,
            ChannelConfiguration configuration,
            ChannelManager channelManager,
            NeighbourhoodManager neighbourhoodManager) {
        super(names, configuration);
        this.channelManager = channelManager;
        connectionManager = new ConnectionManager(this);
        // Starts empty; mountPartialAscendenceListFromParent later replaces it with the list
        // object it receives.
        partialAscendenceList = new Vector();
        
        // use a new NeighbourhoodManager when none is given
        if (neighbourhoodManager != null) {
            this.neighbourhoodManager = neighbourhoodManager;
        } else {
            this.neighbourhoodManager = new NeighbourhoodManager();
        }
        
        // start topology management activity
        timer = new Timer();
        // Each channel gets its own Timer thread, which is not a daemon, so it keeps running until
        // destroy cancels it; the first run comes 2000 ms after construction and then every 2000
        // ms.
        topologyManager = new TopologyManager(this);
        timer.schedule(topologyManager, 2000, 2000);
    }

    /**
     * <code>getConnectionManager</code>.
     * 
     * 
     */
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
    
    /**
     * <code>getChannelManager</code>.
     * 
     * 
     */
    public ChannelManager getChannelManager() {
        return channelManager;
    }
    
    /**
     * <code>TopologyManager</code>.
     * 
     */
    private static class TopologyManager extends TimerTask {
        /**
         * <code>disseminationUnitChannel</code>.
         */
        private final DisseminationUnitChannel disseminationUnitChannel;
        
        private TopologyManager(
                DisseminationUnitChannel disseminationUnitChannel) {
            this.disseminationUnitChannel = disseminationUnitChannel;
        }
        
        /**
         * <code>run</code>.
         */
        public void run() {
        }
    }
    
    /**
     * <code>getPartialAscendenceList</code>.
     * 
     * 
     */
    public List getPartialAscendenceList() {
        return partialAscendenceList;
    }
    
    /**
     * <code>getNeighbourhoodManager</code>.
     * 
     * 
     */
    public NeighbourhoodManager getNeighbourhoodManager() {
        return neighbourhoodManager;
    }
    
    /**
     * <code>getDesiredPeerEntryPointsNumber</code>.
     * 
     * 
     */
    public int getDesiredPeerEntryPointsNumber() {
        return desiredPeerEntryPointsNumber;
    }
    
    /**
     * <code>setDesiredPeerEntryPointsNumber</code>.
     * 
     */
    public void setDesiredPeerEntryPointsNumber(int desiredPeerEntryPointsNumber) {
        // we always try to increase the global number of peer EntryPoints
        if (desiredPeerEntryPointsNumber > this.desiredPeerEntryPointsNumber) {
            // Only raises the value: with a current value of 3, a call with 2 leaves 3 and a call
            // with 5 sets 5; starting from 1, values of 1 or less never take effect.
            this.desiredPeerEntryPointsNumber = desiredPeerEntryPointsNumber;
        }
    }
    
    /**
     * <code>mountPartialAscendenceListFromParent</code>.
     * 
     */
    public void mountPartialAscendenceListFromParent(List partialAscendenceList) {
        // Inserts this unit's name at the head of the caller's list, so a parent list [A, B]
        // becomes [self, A, B], then adopts that same list object rather than a copy; if fetching
        // the name throws, the list is adopted unchanged.
        try {
            partialAscendenceList.add(
                    0,
                    channelManager.getDisseminationUnitImpl().getName());
        } catch (RemoteException re) {}
        this.partialAscendenceList = partialAscendenceList;
    }
    
    /**
     * <code>addDisseminator</code>.
     * 
     * @throws CantEnterChannelException 
     */
    public void addDisseminator(Disseminator disseminator,
            int desiredEntryPointsNumber) throws CantEnterChannelException {
        try {
            // false registers the disseminator as an output connection; a duplicate name or a
            // remote failure becomes CantEnterChannelException, and the cause is not kept.
            connectionManager.createConnection(disseminator, false);
        } catch (RemoteException re) {
            throw new CantEnterChannelException();
        } catch (CantCreateConnectionException ccce) {
            throw new CantEnterChannelException();
        }
        // Reached only after the connection was created, so a rejected disseminator does not raise
        // the desired count.
        setDesiredPeerEntryPointsNumber(desiredEntryPointsNumber);
    }
    
    /**
     * <code>destroy</code>.
     * 
     */
    public void destroy() {
        // Marks the channel inactive first, then closes all connections, then cancels the task and
        // the timer, which ends the timer thread.
        super.destroy();
        connectionManager.destroyAllConnections();
        topologyManager.cancel();
        timer.cancel();
    }
    
    /**
     * <code>disseminate</code>.
     * 
     */
    public final synchronized void disseminate(Message message)
            throws RemoteException {
        // Type 1 is plain dissemination, 2 heartbeat, 3 channel destruction and 4 leave; any other
        // type is ignored without error, and because the method is synchronized, messages for one
        // channel are handled one at a time.
        switch (message.getHeader().getType()) {
            case 1:
                disseminateMessage(message);
                break;
            case 2:
                processHeartBeatMessage(message);
                break;
            case 3:
                processDestroyChannelMessage(message);
                break;
            case 4:
                processLeaveMessage(message);
                break;
            default:
              // none
        }
    }
    
    /**
     * <code>disseminateMessage</code>.
     * 
     */
    protected final synchronized void disseminateMessage(Message message) {
        // The path collects the names each unit appends before forwarding, so finding this unit's
        // own name means the message has come round a cycle.
        if (message.getHeader().getPath().contains(
                channelManager.getDisseminationUnitName())) {
            DisseminationUnitConnection disseminationUnitConnection = connectionManager.getConnection(message.getHeader().getOriginName());
            // With no connection to the origin there is nothing to cut, and the message is dropped
            // without output.
            if (disseminationUnitConnection == null) return;
            System.out.println("cicle found: " + disseminationUnitConnection.getDisseminatorName());
            // Cuts the link to the origin named in the header; the message itself is not
            // forwarded.
            connectionManager.destroyConnection(disseminationUnitConnection.getDisseminatorName());
            
            System.out.println("connection removed: " + disseminationUnitConnection.getDisseminatorName());
        } else {
            // Appending before forwarding lets later units see this one: path [A] at unit B
            // becomes [A, B], and if the message reaches A or B again it is treated as a cycle.
            message.getHeader().getPath().add(
                    channelManager.getDisseminationUnitName());
            channelManager.forward(this, message);
        } 
    }
    
    /**
     * <code>processHeartBeatMessage</code>.
     * 
     */
    protected final synchronized void processHeartBeatMessage(Message message) {
        // Heartbeats get no handling of their own and follow the same cycle check and forwarding
        // as data.
        disseminateMessage(message);
    }
    
    /**
     * <code>processDestroyChannelMessage</code>.
     * 
     */
    protected final synchronized void processDestroyChannelMessage(Message message) {
        // The message is passed on before the channel is removed through the ChannelManager; a
        // message that fails the cycle check is not forwarded, but the channel is still removed.
        disseminateMessage(message);
        channelManager.destroyChannel(getNames()[Channel.ROOT_NAME]);
    }
    
    /**
     * <code>processLeaveMessage</code>.
     * 
     */
    protected final synchronized void processLeaveMessage(Message message) {
        // Only drops the connection named as origin; the message is not forwarded, and an unknown
        // name is ignored.
        connectionManager.destroyConnection(message.getHeader().getOriginName());
    }
}

/*
 * Swing internal frame that shows one channel: its names, a fixed-order list of configuration
 * properties, and live lists of its input and output connections. The constructor builds the
 * layout, attaches the list models, fills the properties list, wires selection listeners, and
 * finally schedules Updater on this frame's own Timer. Updater reloads the two connection models
 * each period while the channel is active, and otherwise disposes the frame. Selecting a
 * connection opens or reuses a ConnectionIFrame inside the Connections tab; those frames are kept
 * in connectionsIFrameMap. Closing the frame cancels the updater and disposes the connection
 * frames, and the closed event then cancels the timer.
 */
package dimi.gui.simple;

import dimi.channel.Channel;
import dimi.channel.DisseminationUnitChannel;
import dimi.channel.connection.DisseminationUnitConnection;

import java.util.TimerTask;

public class ChannelIFrame extends javax.swing.JInternalFrame {
    
    /**
     * One Timer per frame; it is cancelled when the frame is closed or disposed.
     */
    private java.util.Timer timer = new  java.util.Timer();
    /**
     * Created during field initialization with a reference to this frame, while channel is still
     * null; that is why scheduling waits until the end of the constructor, using
     * DBaseGUI.UPDATER_PERIOD as both the initial delay and the period.
     */
    private Updater updater = new Updater(this);
    
    /**
     * Assigned once in the constructor; every put*OnPropertiesList method and Updater read it, so
     * they must not run before that assignment.
     */
    private DisseminationUnitChannel
        channel = null;
    
    /**
     * Positions of the tabs in channelTPane: index 0 is the "tab1" panel added in initComponents,
     * and index 1 is the Connections panel that the constructor adds later, so the order of those
     * addTab calls fixes these values.
     */
    static int
        CHANNEL_TAB_INDEX = 0,
        CONNECTIONS_TAB_INDEX = 1;
    
    /**
     * Each *_PROPERTIES_LIST_INDEX field is the row its put method inserts at with add(index,
     * ...); DefaultListModel.add throws if the index exceeds the current size, so on an empty
     * model the methods must run in ascending order 0 to 6.
     */
    private int
        ROOT_NAME_PROPERTIES_LIST_INDEX = 0;
    private void putRootNameOnPropertiesList() {
        // getNames() is indexed by Channel.ROOT_NAME here and Channel.LOCAL_NAME below; string
        // concatenation turns a null entry into the text "null" instead of failing.
        propertiesListModel.add(ROOT_NAME_PROPERTIES_LIST_INDEX,"Root Name: " + channel.getNames()[Channel.ROOT_NAME]);
    }
        
    private  int
        LOCAL_NAME_PROPERTIES_LIST_INDEX = 1;
    private void putLocalNameOnPropertiesList() {
        propertiesListModel.add(LOCAL_NAME_PROPERTIES_LIST_INDEX,"Local Name: " + channel.getNames()[Channel.LOCAL_NAME]);
    }
    
    private int
        DESCRIPTION_PROPERTIES_LIST_INDEX = 2;
    private void putDescriptionOnPropertiesList() {
        // The description, priority, filter, heart-beat period and maximum silent interval all
        // come from channel.getConfiguration() and are read once, so later configuration changes
        // do not show in the list.
        propertiesListModel.add(DESCRIPTION_PROPERTIES_LIST_INDEX,"Description: " +
               channel.getConfiguration().getDescription());
    }
    
    private int
        PRIORITY_PROPERTIES_LIST_INDEX = 3;
    private void putPriorityOnPropertiesList() {
        propertiesListModel.add(PRIORITY_PROPERTIES_LIST_INDEX,"Priority: " +
                channel.getConfiguration().getPriority());
    }

    private int
        FILTER_PROPERTIES_LIST_INDEX = 4;
    private void putFilterOnPropertiesList() {
        propertiesListModel.add(FILTER_PROPERTIES_LIST_INDEX,"Filter: " +
                channel.getConfiguration().getFilter());
    }

    private int
        HEART_BEAT_PERIOD_PROPERTIES_LIST_INDEX = 5;
    private void putHeartBeatPeriodOnPropertiesList() {
        propertiesListModel.add(HEART_BEAT_PERIOD_PROPERTIES_LIST_INDEX,"Heart-Beat Period: " +
               channel.getConfiguration().getHeartBeatPeriod());
    }
    
    private int
        MAXIMUM_SILENT_INTERVAL_PROPERTIES_LIST_INDEX = 6;
    private void putMaximumSilentIntervalOnPropertiesList() {
        propertiesListModel.add(MAXIMUM_SILENT_INTERVAL_PROPERTIES_LIST_INDEX,"Maximum Silent Interval: " +
                channel.getConfiguration().getMaximumSilentInterval());
    }

    
    /**
     * The four models are attached to their JLists in the constructor; Updater refreshes the input
     * and output connection models in place, so the lists show changes without setModel being
     * called again.
     */
    private javax.swing.DefaultListModel
        propertiesListModel = new javax.swing.DefaultListModel(),
        inputConnectionsListModel = new javax.swing.DefaultListModel(),
        outputConnectionsListModel = new javax.swing.DefaultListModel(),
        messageBufferListModel = new javax.swing.DefaultListModel();
    
    /** Creates new form ChannelIFrame */
    public ChannelIFrame(DisseminationUnitChannel channel) {
        // Must come first, because every component used below is created inside initComponents and
        // would still be null.
        initComponents();
        
        // Only after this assignment may the channel-reading helpers and the updater run.
        this.channel = channel;
        
        // Channel Tabbed Panel ---------------------------------------------------- BEGIN
        
        // init the tab titles
        channelTPane.setTitleAt(CHANNEL_TAB_INDEX, "Channel");

        // Each list is bound to its own model; the properties list has no selection listener, so
        // selecting a row there has no effect.
        propertiesList.setModel(propertiesListModel);
        inputConnectionsList.setModel(inputConnectionsListModel);
        outputConnectionsList.setModel(outputConnectionsListModel);
        messageBufferList.setModel(messageBufferListModel);
        
        // add connections panel to Channel Tabbed Panel
        channelTPane.addTab("Connections", connectionsPanel);
        
        // drag internal frames by their outline only
        connectionsDesktop.putClientProperty("JDesktopPane.dragMode", "outline");
        // Channel Tabbed Panel ---------------------------------------------------- END
        
        // properties User Interface operations ---------- BEGIN
        channelRootNameLabel.setText(channel.getNames()[Channel.ROOT_NAME].toString());
        // These labels replace the placeholder texts set in initComponents with the channel's root
        // and local names.
        channelLocalNameLabel.setText(channel.getNames()[Channel.LOCAL_NAME].toString());
        // Called in ascending index order, as the insert-at-index rule of the index fields
        // requires.
        putRootNameOnPropertiesList();
        putLocalNameOnPropertiesList();
        putDescriptionOnPropertiesList();
        putPriorityOnPropertiesList();
        putFilterOnPropertiesList();
        putHeartBeatPeriodOnPropertiesList();
        putMaximumSilentIntervalOnPropertiesList();
        // properties User Interface operations ---------- END
        
        // channel Tabbed Panel Events ------------------ BEGIN
        
        inputConnectionsList.addListSelectionListener(
                new InputConnectionsListSelectionListener());
        
        // The input and output listeners share connectionsIFrameMap, so a connection that appears
        // in both lists opens a single frame.
        outputConnectionsList.addListSelectionListener(
                new OutputConnectionsListSelectionListener());
        
        // channel Tabbed Panel Events ------------------ END
        
        timer.schedule(updater,DBaseGUI.UPDATER_PERIOD,DBaseGUI.UPDATER_PERIOD);
    }

    
    /**
     * Runs on the Timer thread; the model updates and dispose are handed to the Swing event thread.
     */
    static class Updater extends TimerTask {
        
        /**
         * Held for the life of the task; run() reads the frame's channel and models through it.
         */
        private final ChannelIFrame channelIFrame;
        
        Updater(ChannelIFrame channelIFrame) {
            this.channelIFrame = channelIFrame;
        }
        
        /**
         * Runs on the Timer thread. When the channel reports active it reloads both connection
         * models from the connection manager; once the channel is inactive, each run posts another
         * dispose until the timer is cancelled.
         */
        public void run() {
            if (channelIFrame.channel.isActive() == true) {
                DBaseGUI.
                    updateDefaultListModel(channelIFrame.inputConnectionsListModel,
                    channelIFrame.channel.getConnectionManager().getInputConnections());
                DBaseGUI.
                    updateDefaultListModel(channelIFrame.outputConnectionsListModel,
                    channelIFrame.channel.getConnectionManager().getOutputConnections());
            } else {
                // dispose fires internalFrameClosed, whose handler cancels the timer.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        channelIFrame.dispose();
                    }
                });
            }
        }
    }
    
    /**
     * Maps connection.toString() to its frame. Two connections with the same string share one
     * entry, and entries for closed frames stay until a later selection replaces them.
     */
    private java.util.Map connectionsIFrameMap = new java.util.TreeMap();
    
    private javax.swing.JList partialAscendenceList;
    private javax.swing.JList messageBufferList;
    private javax.swing.JList outputConnectionsList;
    private javax.swing.JList inputConnectionsList;
    private javax.swing.JList propertiesList;
    private javax.swing.JDesktopPane connectionsDesktop;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel bottomPanel;
    /**
     * Opens or raises the frame of the input connection selected in inputConnectionsList.
     */
    class InputConnectionsListSelectionListener
        implements javax.swing.event.ListSelectionListener {
            
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                // Acts only on the final event of a selection change, and ignores -1, which means
                // nothing is selected, for example after the model is emptied.
                if (evt.getValueIsAdjusting() == false &&
                        inputConnectionsList.getSelectedIndex() != -1 ) {
                    // Switches to the Connections tab first so that the frame selected below is on
                    // the visible desktop.
                    channelTPane.setSelectedIndex(CONNECTIONS_TAB_INDEX);
                    DisseminationUnitConnection connection =
                            (DisseminationUnitConnection)inputConnectionsList.getSelectedValue();
                    // Looks up by the connection's toString(), the same key used by put below.
                    ConnectionIFrame connectionIFrame = (ConnectionIFrame)connectionsIFrameMap.get(connection.toString());
                    // A missing or closed frame is replaced by a new one, because a closed
                    // internal frame is not reused; the new frame overwrites the map entry.
                    if (connectionIFrame == null || connectionIFrame.isClosed() == true) {
                        connectionIFrame = new ConnectionIFrame(connection);
                        // Input connection frames are half the screen wide and a quarter high, so
                        // a 1280x1024 screen gives 640x256; output frames use half the height,
                        // 640x512.
                        connectionIFrame.setBounds(0, 0, DBaseGUI.screenSize.width/2,
                                DBaseGUI.screenSize.height/4);
                        connectionsIFrameMap.put(connection.toString(),connectionIFrame);
                        connectionsDesktop.add(connectionIFrame);
                    } else {
                        // An existing open frame is hidden here and shown again after selection
                        // below.
                        connectionIFrame.setVisible(false);
                    }
                    // select the frame
                    try {
                        // A VetoableChangeListener may refuse selection; the veto is only printed,
                        // and the frame is still made visible.
                        connectionIFrame.setSelected(true);
                    } catch (java.beans.PropertyVetoException pve) {
                        pve.printStackTrace();
                    }
                    // show the frame
                    connectionIFrame.setVisible(true);
                }
            }
        }
    
    /**
     * Same steps as the input listener, but for outputConnectionsList and with taller new frames.
     */
    class OutputConnectionsListSelectionListener
        implements javax.swing.event.ListSelectionListener {
            
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                if (evt.getValueIsAdjusting() == false &&
                        outputConnectionsList.getSelectedIndex() != -1 ) {
                    channelTPane.setSelectedIndex(CONNECTIONS_TAB_INDEX);
                    DisseminationUnitConnection connection =
                            (DisseminationUnitConnection)outputConnectionsList.getSelectedValue();
                    ConnectionIFrame connectionIFrame = (ConnectionIFrame)connectionsIFrameMap.get(connection.toString());
                    if (connectionIFrame == null || connectionIFrame.isClosed() == true) {
                        connectionIFrame = new ConnectionIFrame(connection);
                        // Output frames use height/2 where input frames use height/4.
                        connectionIFrame.setBounds(0, 0, DBaseGUI.screenSize.width/2, DBaseGUI.screenSize.height/2);
                        connectionsIFrameMap.put(connection.toString(),connectionIFrame);
                        connectionsDesktop.add(connectionIFrame);
                    } else {
                        connectionIFrame.setVisible(false);
                    }
                    // select the frame
                    try {
                        connectionIFrame.setSelected(true);
                    } catch (java.beans.PropertyVetoException pve) {
                        pve.printStackTrace();
                    }
                    // show the frame
                    connectionIFrame.setVisible(true);
                }
            }
        }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds the component tree: the names at the top, the tabbed pane in the center, the
        // button at the bottom, and the connections desktop panel, which the constructor later
        // adds as the second tab.
        connectionsPanel = new javax.swing.JPanel();
        connectionsDesktop = new javax.swing.JDesktopPane();
        bottomPanel = new javax.swing.JPanel();
        jPanel13 = new javax.swing.JPanel();
        getOutChannelButton = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        channelTPane = new javax.swing.JTabbedPane();
        jPanel11 = new javax.swing.JPanel();
        propertiesPanel = new javax.swing.JPanel();
        propertiesScrollPane = new javax.swing.JScrollPane();
        propertiesList = new javax.swing.JList();
        propertiesLabel = new javax.swing.JLabel();
        inputConnectionsPanel = new javax.swing.JPanel();
        inputConnectionsScrollPane = new javax.swing.JScrollPane();
        inputConnectionsList = new javax.swing.JList();
        inputConnectionsLabel = new javax.swing.JLabel();
        jPanel12 = new javax.swing.JPanel();
        outputConnectionsScrollPane = new javax.swing.JScrollPane();
        outputConnectionsList = new javax.swing.JList();
        outputConnectionsLabel = new javax.swing.JLabel();
        messageBufferPanel = new javax.swing.JPanel();
        messageBufferScrollPane = new javax.swing.JScrollPane();
        messageBufferList = new javax.swing.JList();
        messageBufferLabel = new javax.swing.JLabel();
        partialAscendencePanel = new javax.swing.JPanel();
        partialAscendenceScrollPane = new javax.swing.JScrollPane();
        partialAscendenceList = new javax.swing.JList();
        partialAscendenceLabel = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        channelRootNameLabel = new javax.swing.JLabel();
        channelLocalNameLabel = new javax.swing.JLabel();

        connectionsPanel.setLayout(new java.awt.BorderLayout());

        connectionsPanel.setBorder(new javax.swing.border.EtchedBorder());
        connectionsPanel.add(connectionsDesktop, java.awt.BorderLayout.CENTER);

        // The frame can be closed, iconified, maximized and resized; closing raises the closing
        // and closed events handled below.
        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // Only the closing and closed events have handlers; the other callbacks are empty.
        addInternalFrameListener(new javax.swing.event.InternalFrameListener() {
            public void internalFrameOpened(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
                formInternalFrameClosing(evt);
            }
            public void internalFrameClosed(javax.swing.event.InternalFrameEvent evt) {
                formInternalFrameClosed(evt);
            }
            public void internalFrameIconified(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameActivated(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent evt) {
            }
        });

        bottomPanel.setLayout(new java.awt.BorderLayout());

        jPanel13.setLayout(new java.awt.BorderLayout());

        jPanel13.setBorder(new javax.swing.border.EtchedBorder());
        getOutChannelButton.setText("Get Out of this Channel!");
        getOutChannelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                getOutChannelButtonActionPerformed(evt);
            }
        });

        jPanel13.add(getOutChannelButton, java.awt.BorderLayout.CENTER);

        bottomPanel.add(jPanel13, java.awt.BorderLayout.SOUTH);

        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

        jPanel1.setLayout(new java.awt.BorderLayout());

        // Font style 3 is Font.BOLD | Font.ITALIC; the 2 used for the labels is ITALIC and the 0
        // used for the lists is PLAIN.
        channelTPane.setFont(new java.awt.Font("Serif", 3, 12));
        // GridLayout(1, 0) places the five list panels side by side in one row of equal-width
        // cells.
        jPanel11.setLayout(new java.awt.GridLayout(1, 0));

        jPanel11.setBorder(new javax.swing.border.EtchedBorder());
        propertiesPanel.setLayout(new java.awt.BorderLayout());

        propertiesList.setFont(new java.awt.Font("Default", 0, 10));
        propertiesList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        propertiesScrollPane.setViewportView(propertiesList);

        propertiesPanel.add(propertiesScrollPane, java.awt.BorderLayout.CENTER);

        propertiesLabel.setFont(new java.awt.Font("Serif", 2, 12));
        propertiesLabel.setText("Properties:");
        propertiesPanel.add(propertiesLabel, java.awt.BorderLayout.NORTH);

        jPanel11.add(propertiesPanel);

        inputConnectionsPanel.setLayout(new java.awt.BorderLayout());

        inputConnectionsList.setFont(new java.awt.Font("Default", 0, 10));
        inputConnectionsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        inputConnectionsScrollPane.setViewportView(inputConnectionsList);

        inputConnectionsPanel.add(inputConnectionsScrollPane, java.awt.BorderLayout.CENTER);

        inputConnectionsLabel.setFont(new java.awt.Font("Serif", 2, 12));
        inputConnectionsLabel.setText("Input Connections:");
        inputConnectionsPanel.add(inputConnectionsLabel, java.awt.BorderLayout.NORTH);

        jPanel11.add(inputConnectionsPanel);

        jPanel12.setLayout(new java.awt.BorderLayout());

        outputConnectionsList.setFont(new java.awt.Font("Default", 0, 10));
        outputConnectionsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        outputConnectionsScrollPane.setViewportView(outputConnectionsList);

        jPanel12.add(outputConnectionsScrollPane, java.awt.BorderLayout.CENTER);

        outputConnectionsLabel.setFont(new java.awt.Font("Serif", 2, 12));
        outputConnectionsLabel.setText("Output Connections:");
        jPanel12.add(outputConnectionsLabel, java.awt.BorderLayout.NORTH);

        jPanel11.add(jPanel12);

        messageBufferPanel.setLayout(new java.awt.BorderLayout());

        messageBufferList.setFont(new java.awt.Font("Default", 0, 10));
        messageBufferList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        messageBufferScrollPane.setViewportView(messageBufferList);

        messageBufferPanel.add(messageBufferScrollPane, java.awt.BorderLayout.CENTER);

        messageBufferLabel.setFont(new java.awt.Font("Serif", 2, 12));
        messageBufferLabel.setText("Buffer:");
        messageBufferPanel.add(messageBufferLabel, java.awt.BorderLayout.NORTH);

        jPanel11.add(messageBufferPanel);

        partialAscendencePanel.setLayout(new java.awt.BorderLayout());

        partialAscendenceList.setFont(new java.awt.Font("Default", 0, 10));
        partialAscendenceList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        partialAscendenceScrollPane.setViewportView(partialAscendenceList);

        partialAscendencePanel.add(partialAscendenceScrollPane, java.awt.BorderLayout.CENTER);

        partialAscendenceLabel.setFont(new java.awt.Font("Serif", 2, 12));
        partialAscendenceLabel.setText("PartialAscendenceList");
        partialAscendencePanel.add(partialAscendenceLabel, java.awt.BorderLayout.NORTH);

        jPanel11.add(partialAscendencePanel);

        // Becomes tab index 0; the constructor renames it "Channel" through CHANNEL_TAB_INDEX.
        channelTPane.addTab("tab1", jPanel11);

        jPanel1.add(channelTPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.BorderLayout());

        channelRootNameLabel.setFont(new java.awt.Font("Dialog", 3, 12));
        channelRootNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        channelRootNameLabel.setText("CHANNEL ROOT NAME");
        jPanel2.add(channelRootNameLabel, java.awt.BorderLayout.NORTH);

        channelLocalNameLabel.setFont(new java.awt.Font("Dialog", 3, 12));
        channelLocalNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        channelLocalNameLabel.setText("CHANNEL LOCAL NAME");
        jPanel2.add(channelLocalNameLabel, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel2, java.awt.BorderLayout.NORTH);

        // Sizes the frame to its preferred size; the owner can still call setBounds after
        // construction.
        pack();
    }//GEN-END:initComponents
    
    private void getOutChannelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_getOutChannelButtonActionPerformed
        
    }//GEN-LAST:event_getOutChannelButtonActionPerformed
    
    /**
     * Stops this frame's Timer thread; it runs after formInternalFrameClosing, including when
     * Updater triggers the dispose.
     */
    private void formInternalFrameClosed(javax.swing.event.InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosed
        timer.cancel();
    }//GEN-LAST:event_formInternalFrameClosed
    
    /**
     * Cancels the updater first so no new refresh starts during teardown; a run that is already
     * executing still finishes.
     */
    private void formInternalFrameClosing(javax.swing.event.InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosing
        updater.cancel();
        java.util.Iterator it = null;
        // Disposes the connection frames, which ends their timers.
        it = connectionsIFrameMap.values().iterator();
        
        // Disposes every frame in the map, including ones the user has already closed.
        while(it.hasNext()) {
            ConnectionIFrame connectionIFrame = (ConnectionIFrame)it.next();
            connectionIFrame.dispose();
        }

    }//GEN-LAST:event_formInternalFrameClosing

    
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JLabel channelRootNameLabel;
    /**
     * Holds the properties tab at CHANNEL_TAB_INDEX and the Connections tab at
     * CONNECTIONS_TAB_INDEX.
     */
    private javax.swing.JTabbedPane channelTPane;
    private javax.swing.JLabel messageBufferLabel;
    private javax.swing.JLabel outputConnectionsLabel;
    private javax.swing.JLabel inputConnectionsLabel;
    private javax.swing.JLabel propertiesLabel;
    private javax.swing.JLabel partialAscendenceLabel;
    private javax.swing.JPanel connectionsPanel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JButton getOutChannelButton;
    private javax.swing.JPanel jPanel13;
    private javax.swing.JLabel channelLocalNameLabel;
    private javax.swing.JPanel propertiesPanel;
    private javax.swing.JPanel inputConnectionsPanel;
    private javax.swing.JPanel messageBufferPanel;
    private javax.swing.JPanel partialAscendencePanel;
    private javax.swing.JScrollPane propertiesScrollPane;
    private javax.swing.JScrollPane inputConnectionsScrollPane;
    private javax.swing.JScrollPane outputConnectionsScrollPane;
    private javax.swing.JScrollPane messageBufferScrollPane;
    private javax.swing.JScrollPane partialAscendenceScrollPane;
    private javax.swing.JPanel jPanel12;
    // End of variables declaration//GEN-END:variables
    
}

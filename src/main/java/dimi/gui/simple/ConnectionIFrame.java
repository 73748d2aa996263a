/*
 * Shows one dissemination connection in an internal frame: a header label with the disseminator
 * name, a properties list, and a buffer list that this class leaves empty. The constructor builds
 * the widgets, attaches both list models, and fills the properties list by six insertions at fixed
 * positions 0 to 5. Only then does it start a per-frame Timer. That timer runs the Updater, which
 * checks whether the connection is still active and, once it is not, disposes the frame on the
 * Swing event thread. dispose in turn cancels the timer, so a closed frame stops polling.
 */
package dimi.gui.simple;

import dimi.channel.connection.DisseminationUnitConnection;

import java.awt.BorderLayout;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JInternalFrame;

public class ConnectionIFrame extends JInternalFrame {
    
  /**
   * Each frame owns its own Timer, whose worker thread is not a daemon; dispose cancels it.
   */
  private Timer timer=new Timer();
  /**
   * Built during field initialisation with a reference to this frame, but only scheduled at the
   * end of the constructor, after the connection field is set, because run dereferences
   * outer.connection.
   */
  private Updater updater=new Updater(this);
  
  /**
   * Stays null until the constructor assigns it; every put method and the Updater read it, so none
   * of them may run before that assignment.
   */
  private DisseminationUnitConnection connection=null;

  /**
   * Position of each row in propertiesListModel. The put methods insert with
   * DefaultListModel.add(index, ...), which shifts later rows and throws if the index exceeds the
   * current size. They must therefore run in ascending index order on an empty model, as the
   * constructor does; calling one a second time inserts a duplicate row instead of replacing it.
   */
  private int TARGET_NAME_PROPERTIES_LIST_INDEX=0;
  private void putTargetNameOnPropertiesList(){
    propertiesListModel.add(TARGET_NAME_PROPERTIES_LIST_INDEX,new StringBuffer().append("Target Name: ").append(connection.getDisseminatorName()).toString());
  }
  private int DIRECTION_TYPE_PROPERTIES_LIST_INDEX=1;
  private void putDirectionTypeOnPropertiesList(){
    // Shows input when isInput returns true and output in every other case.
    propertiesListModel.add(DIRECTION_TYPE_PROPERTIES_LIST_INDEX,new StringBuffer().append("Direction: ").append(connection.isInput()?"input":"output").toString());
  }
  private int PROCESS_FILTER_PROPERTIES_LIST_INDEX=2;
  private void putProcessFilterOnPropertiesList(){
    propertiesListModel.add(PROCESS_FILTER_PROPERTIES_LIST_INDEX,new StringBuffer().append("Process Filter: ").append(connection.isProcessFilter()).toString());
  }
  private int MODE_PROPERTIES_LIST_INDEX=3;
  private void putModeOnPropertiesList(){
    // isInDisconnectedOperation true is shown as Disconnected, false as Connected.
    propertiesListModel.add(MODE_PROPERTIES_LIST_INDEX,new StringBuffer().append("Mode: ").append(connection.isInDisconnectedOperation()?"Disconnected":"Connected").toString());
  }
  private int NUMBER_OF_LAST_RECEIVED_TRANSMITED_PROPERTIES_LIST_INDEX=4;
  private void putNumberOfLastMessageReceivedOnPropertiesList(){
    propertiesListModel.add(NUMBER_OF_LAST_RECEIVED_TRANSMITED_PROPERTIES_LIST_INDEX,new StringBuffer().append("Number of Last Message: ").append(connection.getNumberOfLastRealMessageReceived()).toString());
  }
  private int TIME_OF_LAST_RECEIVED_TRANSMITED_PROPERTIES_LIST_INDEX=5;
  private void putTimeOfLastMessageReceivedOnPropertiesList(){
    propertiesListModel.add(TIME_OF_LAST_RECEIVED_TRANSMITED_PROPERTIES_LIST_INDEX,new StringBuffer().append("Time of Last Message: ").append(connection.getTimeOfLastRealMessageReceived()).toString());
  }
  
  private javax.swing.DefaultListModel propertiesListModel=new javax.swing.DefaultListModel();
  private javax.swing.DefaultListModel messageBufferListModel=new javax.swing.DefaultListModel();
	
  /**
   * initComponents has to come first because it creates propertiesList, messageBufferList and
   * disseminatorNameLabel, which the following lines use; the connection must be assigned before
   * the put calls, which read it.
   */
  public ConnectionIFrame(DisseminationUnitConnection connection) {
    initComponents();
    this.connection=connection;
    propertiesList.setModel(propertiesListModel);
    messageBufferList.setModel(messageBufferListModel);
    // Replaces the DISSEMINATOR NAME text that initComponents puts in the label.
    disseminatorNameLabel.setText(connection.getDisseminatorName().toString());
    putTargetNameOnPropertiesList();
    putDirectionTypeOnPropertiesList();
    putProcessFilterOnPropertiesList();
    putModeOnPropertiesList();
    putNumberOfLastMessageReceivedOnPropertiesList();
    putTimeOfLastMessageReceivedOnPropertiesList();
    // The first check comes after one UPDATER_PERIOD, and later checks follow with that delay
    // between runs, on the timer's own thread rather than the event thread.
    timer.schedule(updater, DBaseGUI.UPDATER_PERIOD, DBaseGUI.UPDATER_PERIOD);
  }

  /**
   * Also reached when the user closes the frame, since a JInternalFrame disposes on close by
   * default. Cancelling stops further Updater runs, though a run already executing still finishes.
   */
  public void dispose() {
    timer.cancel();
    super.dispose();
  }
  
  /**
   * Static, with an explicit reference to the frame, so it can be scheduled as a TimerTask. When
   * the connection reports it is no longer active, the frame disposes itself on the Swing event
   * thread.
   */
  static class Updater extends TimerTask {
    private final ConnectionIFrame outer;
    Updater(ConnectionIFrame outer){
      this.outer= outer;
    }
    public void run(){
      // Runs on the timer thread, so it only polls isActive and hands the dispose to invokeLater,
      // keeping the component change on the Swing event thread. Once the frame is disposed the
      // timer is cancelled and no further checks happen.
      if (!outer.connection.isActive()) javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          outer.dispose();
        }
      });
    }
  }

  /**
   * Lays out the name label at the top, a one-row grid with the properties and buffer lists side
   * by side in the centre, and the close button at the bottom, then packs the frame to its
   * preferred size.
   */
  private void initComponents() {
    listsPanel=new javax.swing.JPanel();
    propertiesPanel=new javax.swing.JPanel();
    propertiesScrollPane=new javax.swing.JScrollPane();
    propertiesList=new javax.swing.JList();
    propertiesLabel=new javax.swing.JLabel();
    messageBufferPanel=new javax.swing.JPanel();
    messageBufferScrollPane=new javax.swing.JScrollPane();
    messageBufferList=new javax.swing.JList();
    messageBufferLabel=new javax.swing.JLabel();
    closePanel=new javax.swing.JPanel();
    closeConnectionButton=new javax.swing.JButton();
    disseminatorNameLabel=new javax.swing.JLabel();
    setClosable(true);
    setIconifiable(true);
    setMaximizable(true);
    setResizable(true);
    listsPanel.setLayout(new java.awt.GridLayout(1,0));

    listsPanel.setBorder(new javax.swing.border.EtchedBorder());
    propertiesPanel.setLayout(new java.awt.BorderLayout());

    propertiesList.setFont(new java.awt.Font("Default",0,10));
    propertiesList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    propertiesScrollPane.setViewportView(propertiesList);

    propertiesPanel.add(propertiesScrollPane,BorderLayout.CENTER);

    propertiesLabel.setFont(new java.awt.Font("Serif",2,12));
    propertiesLabel.setText("Properties:");
    propertiesPanel.add(propertiesLabel,BorderLayout.NORTH);

    listsPanel.add(propertiesPanel);

    messageBufferPanel.setLayout(new java.awt.BorderLayout());

    messageBufferList.setFont(new java.awt.Font("Default",0,10));
    messageBufferList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    messageBufferScrollPane.setViewportView(messageBufferList);

    messageBufferPanel.add(messageBufferScrollPane,BorderLayout.CENTER);

    messageBufferLabel.setFont(new java.awt.Font("Serif",2,12));
    messageBufferLabel.setText("Buffer:");
    messageBufferPanel.add(messageBufferLabel,BorderLayout.NORTH);

    listsPanel.add(messageBufferPanel);

    getContentPane().add(listsPanel,BorderLayout.CENTER);

    closePanel.setLayout(new java.awt.BorderLayout());

    closeConnectionButton.setText("Close This Connection!");
    closePanel.add(closeConnectionButton,BorderLayout.CENTER);

    getContentPane().add(closePanel,BorderLayout.SOUTH);

    disseminatorNameLabel.setFont(new java.awt.Font("Dialog",3,12));
    disseminatorNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    disseminatorNameLabel.setText("DISSEMINATOR NAME");
    getContentPane().add(disseminatorNameLabel,BorderLayout.NORTH);

    pack();
  }

  
  private javax.swing.JLabel propertiesLabel;
  private javax.swing.JPanel closePanel;
  private javax.swing.JScrollPane propertiesScrollPane;
  private javax.swing.JLabel disseminatorNameLabel;
  private javax.swing.JButton closeConnectionButton;
  private javax.swing.JPanel listsPanel;
  private javax.swing.JList messageBufferList;
  private javax.swing.JLabel messageBufferLabel;
  private javax.swing.JScrollPane messageBufferScrollPane;
  private javax.swing.JList propertiesList;
  private javax.swing.JPanel propertiesPanel;
  private javax.swing.JPanel messageBufferPanel;
}

/*
 * Main window for one DNodeImpl: a header with the node and base names, and a tabbed pane whose
 * first tab holds the properties, channels and buffer lists, followed by tabs for channel frames,
 * standard output and standard error. The constructor fills the properties once and starts a
 * shared Timer. On each period, its Updater passes the node's channels and buffered messages to
 * DBaseGUI.updateDefaultListModel. The constructor also starts two threads that redirect
 * System.out and System.err into pipes and copy every byte into the Output and Error Output text
 * areas. Selecting a channel opens or re-shows its ChannelIFrame, kept in a map by the channel's
 * string form, and closing the window cancels the timer and exits the JVM.
 */
package dimi.gui.simple;

import dimi.DNodeImpl;
import dimi.channel.DisseminationUnitChannel;

import java.beans.PropertyVetoException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DNodeGUI extends javax.swing.JFrame {    
  
  /**
   * Tab positions depend on insertion order: initComponents adds the first tab, and the
   * constructor then appends Channels, Output and Error Output, giving indices 0 to 3. Reordering
   * those addTab calls would make these constants select the wrong tabs.
   */
  private int DISSEMINATION_UNIT_TAB_INDEX=0;
  private int CHANNELS_TAB_INDEX=1;
  private int OUTPUT_TAB_INDEX=2;
  private int OUTPUT_ERROR_TAB_INDEX=3;

  /**
   * Row positions in propertiesListModel; rows are inserted with add(index, ...), so the name row
   * (0) must be added before the filter list row (1).
   */
  private int NAME_PROPERTIES_LIST_INDEX=0;
  private void putNameOnPropertiesList() throws RemoteException {
    propertiesListModel.add(NAME_PROPERTIES_LIST_INDEX,new StringBuffer().append("Name: ").append(dnodeImpl.getName().toString()).toString());
  }
  private int FILTER_LIST_PROPERTIES_LIST_INDEX=1;
  /**
   * Joins the filter list into one comma-separated string without a trailing comma: entries a, b,
   * c give Filter List: a,b,c, and an empty list gives Filter List: followed by nothing.
   */
  private void putFilterListOnPropertiesList() throws RemoteException {
    StringBuffer filterList=new StringBuffer();
    for (Iterator it=dnodeImpl.getConfiguration().getFilterList().iterator();it.hasNext();){
      filterList.append(it.next().toString());
      if (it.hasNext()) filterList.append(",");
    }
    propertiesListModel.add(FILTER_LIST_PROPERTIES_LIST_INDEX,new StringBuffer().append("Filter List: ").append(filterList.toString()).toString());
  }
  
  /**
   * Non-daemon timer that runs the Updater; exitForm cancels it.
   */
  private Timer timer=new Timer();
  private Updater updater=new Updater(this);

  private DNodeImpl dnodeImpl=null;
  private javax.swing.DefaultListModel propertiesListModel=new javax.swing.DefaultListModel();
  private javax.swing.DefaultListModel channelsListModel=new javax.swing.DefaultListModel();
  private javax.swing.DefaultListModel messageBufferListModel=new javax.swing.DefaultListModel();

  /**
   * The node is stored before initComponents, and the remote calls come after it, because they
   * write into labels and models that initComponents and the field initialisers create.
   */
  public DNodeGUI(DNodeImpl dnodeImpl) {
    this.dnodeImpl=dnodeImpl;
    initComponents();
    
    // Setting up the tabpane
    disseminationUnitTPane.setTitleAt(DISSEMINATION_UNIT_TAB_INDEX,"Dissemination Unit");
    // These become tabs 1 to 3, after the tab that initComponents added at index 0.
    disseminationUnitTPane.addTab("Channels",channelsPanel);
    disseminationUnitTPane.addTab("Output",outputPanel);
    disseminationUnitTPane.addTab("Error Output",errorPanel);
    

    propertiesList.setModel(propertiesListModel);
    channelsList.setModel(channelsListModel);
    messageBufferList.setModel(messageBufferListModel);
    
    // Half the screen in each dimension, placed at the top-left corner: a 1920 by 1080 screen
    // gives a 960 by 540 window.
    this.setBounds(0,0,DBaseGUI.screenSize.width/2,DBaseGUI.screenSize.height/2);

    // Asks the desktop pane to drag internal frames as an outline instead of repainting their
    // contents while they move.
    channelsDesktop.putClientProperty("JDesktopPane.dragMode", "outline");
    
    //setting up listeners
    channelsList.addListSelectionListener(new ChannelsListSelectionListener());
    
    // All four remote calls share one try, so a RemoteException from any of them skips the rest;
    // if getName fails, neither label nor property row is filled. The trace is printed before the
    // reader threads start, so it still goes to the original standard error.
    try{
      disseminationUnitNameLabel.setText(dnodeImpl.getName().toString());
      dbaseNameLabel.setText(new StringBuffer().append("@").append(dnodeImpl.getDbase().getName().toString()).toString());
      putNameOnPropertiesList();
      putFilterListOnPropertiesList();
    } catch (RemoteException re){
      re.printStackTrace();
    }
    
    // The Updater's first run comes one UPDATER_PERIOD after this call.
    timer.schedule(updater, DBaseGUI.UPDATER_PERIOD,DBaseGUI.UPDATER_PERIOD);
    
    // redirecting i/o
    Thread outputReaderThread=new Thread(new OutputReader());
    // Both reader threads loop forever and are not daemons, so the System.exit in exitForm is what
    // ends them.
    outputReaderThread.start();
    
    Thread errorReaderThread=new Thread(new ErrorReader());
    errorReaderThread.start();
  }
  
  /**
   * Keyed by the channel's toString value and sorted as strings; two channels with the same string
   * share one entry and therefore one frame.
   */
  private Map channelsIFrameMap=new TreeMap();
  class ChannelsListSelectionListener implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent evt){
      // Skips the intermediate events of a drag-selection and the event fired when the selection
      // is cleared (index -1), so each completed selection is handled once.
      if (!evt.getValueIsAdjusting() && channelsList.getSelectedIndex()!=-1){
        disseminationUnitTPane.setSelectedIndex(CHANNELS_TAB_INDEX);
        DisseminationUnitChannel channel=(DisseminationUnitChannel)channelsList.getSelectedValue();
        ChannelIFrame frame=(ChannelIFrame)channelsIFrameMap.get(channel.toString());
        // A new frame is made when none is recorded or the recorded one is closed, and it replaces
        // the old entry in the map. An existing open frame is hidden here and shown again below,
        // after it is selected.
        if (frame==null || frame.isClosed()){
          frame=new ChannelIFrame(channel);
          frame.setBounds(0,0,DBaseGUI.screenSize.width/2,DBaseGUI.screenSize.height/2);
          channelsIFrameMap.put(channel.toString(),frame);
          channelsDesktop.add(frame);
        } else frame.setVisible(false);
        try {
          // A listener may veto the selection; the veto is only printed, and the frame is still
          // made visible.
          frame.setSelected(true);
        } catch (PropertyVetoException pve){
          pve.printStackTrace();
        }
        frame.setVisible(true);
      }
    }
  }

  static class Updater extends TimerTask {
    private final DNodeGUI outer;
    Updater(DNodeGUI outer){
      this.outer= outer;
    }
    public void run(){
      // Runs on the timer thread, not the event thread, and reads the channel manager and message
      // buffer again on every period.
      DBaseGUI.updateDefaultListModel(outer.channelsListModel,outer.dnodeImpl.getChannelManager().getChannels());
      DBaseGUI.updateDefaultListModel(outer.messageBufferListModel,outer.dnodeImpl.getMessageBuffer().getMessages());
    }
  }
  
  private java.io.PipedOutputStream pipedOutputStream=null;
  private java.io.PipedInputStream pipedInputStream=null;
  
  class OutputReader implements Runnable {

    public void run(){
      while (true){
        try {
          // Each pass of the outer loop builds a new connected pipe pair and points System.out at
          // its write end. When a read throws IOException, as a PipedInputStream does once the
          // thread that last wrote to it has ended, control returns here and a fresh pipe replaces
          // the broken one.
          pipedOutputStream=new java.io.PipedOutputStream();
          pipedInputStream=new java.io.PipedInputStream(pipedOutputStream);
        } catch (java.io.IOException ioe){
          ioe.printStackTrace();
        }
        
        // With autoflush, println and array writes push their bytes into the pipe at once, so text
        // appears without an explicit flush.
        System.setOut(new java.io.PrintStream(pipedOutputStream,true));
        
        byte[] barray=new byte[1];
        try {
          while (true){
            // Blocks until data is available and reads a single byte, so output is appended one
            // byte at a time.
            pipedInputStream.read(barray);
            outputTextArea.append(new String(barray));
          }
        } catch (java.io.IOException ioe){}
        
      }
    }

  }

  private java.io.PipedOutputStream pipedErrorOutputStream=null;
  private java.io.PipedInputStream pipedErrorInputStream=null;
  
  class ErrorReader implements Runnable {

    public void run(){
      while (true){
        try {
          // Same pipe cycle as OutputReader, but for System.err and the error text area.
          pipedErrorOutputStream=new java.io.PipedOutputStream();
          pipedErrorInputStream=new java.io.PipedInputStream(pipedErrorOutputStream);
        } catch (java.io.IOException ioe){
          ioe.printStackTrace();
        }
        
        System.setErr(new java.io.PrintStream(pipedErrorOutputStream,true));
    
        byte[] barray=new byte[1];
        try {
          while (true){
            pipedErrorInputStream.read(barray);
            errorTextArea.append(new String(barray));
            // Every byte written to standard error brings the Error Output tab to the front, on the
            // Swing event thread.
            javax.swing.SwingUtilities.invokeLater(new Runnable(){
              public void run(){
                disseminationUnitTPane.setSelectedIndex(OUTPUT_ERROR_TAB_INDEX);
              }
            });
          }
        } catch (java.io.IOException ioe){}
        
      }
    }

  }
	/**
	 * Builds the Channels desktop, Output and Error Output panels that the constructor later adds
	 * as tabs, and the first tab with the three lists side by side above a Connect/Disconnect
	 * toggle. The header with the two name labels goes at the top of the window.
	 */
	private void initComponents() {
		channelsPanel=new javax.swing.JPanel();
		channelsDesktop=new javax.swing.JDesktopPane();
		outputPanel=new javax.swing.JPanel();
		outputScrollPane=new javax.swing.JScrollPane();
		outputTextArea=new javax.swing.JTextArea();
		errorPanel=new javax.swing.JPanel();
		errorScrollPane=new javax.swing.JScrollPane();
		errorTextArea=new javax.swing.JTextArea();
		contentPanel=new javax.swing.JPanel();
		disseminationUnitTPane=new javax.swing.JTabbedPane();
		tabContentPanel=new javax.swing.JPanel();
		listsPanel=new javax.swing.JPanel();
		propertiesPanel=new javax.swing.JPanel();
		propertiesScrollPane=new javax.swing.JScrollPane();
		propertiesList=new javax.swing.JList();
		propertiesLabel=new javax.swing.JLabel();
		channelsListPanel=new javax.swing.JPanel();
		channelsListScrollPane=new javax.swing.JScrollPane();
		channelsList=new javax.swing.JList();
		channelsListLabel=new javax.swing.JLabel();
		messageBufferPanel=new javax.swing.JPanel();
		messageBufferScrollPane=new javax.swing.JScrollPane();
		messageBufferList=new javax.swing.JList();
		bufferLabel=new javax.swing.JLabel();
		bottomPanel=new javax.swing.JPanel();
		actionsPanel=new javax.swing.JPanel();
		buttonPanel=new javax.swing.JPanel();
		connectionButton=new javax.swing.JToggleButton();
		headerPanel=new javax.swing.JPanel();
		disseminationUnitNameLabel=new javax.swing.JLabel();
		dbaseNameLabel=new javax.swing.JLabel();
		
		// starting initializing
		channelsPanel.setLayout(new java.awt.BorderLayout());
		channelsPanel.setBorder(new javax.swing.border.EtchedBorder());
		channelsPanel.add(channelsDesktop,"Center");
		
		outputPanel.setLayout(new java.awt.BorderLayout());
		
		outputPanel.setBorder(new javax.swing.border.EtchedBorder());
		outputScrollPane.setViewportView(outputTextArea);
		
		outputPanel.add(outputScrollPane,java.awt.BorderLayout.CENTER);
		
		errorPanel.setLayout(new java.awt.BorderLayout());
		
		errorPanel.setBorder(new javax.swing.border.EtchedBorder());
		errorScrollPane.setViewportView(errorTextArea);
		
		errorPanel.add(errorScrollPane,java.awt.BorderLayout.CENTER);
		
		// EXIT_ON_CLOSE and the windowClosing listener both end the process; JFrame notifies
		// listeners before applying the default close operation, so the System.exit in exitForm is
		// what terminates it.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Dissemination Unit Graphical Interface");
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm(evt);
			}
		});
		
		contentPanel.setLayout(new java.awt.BorderLayout());
		
		disseminationUnitTPane.setBorder(new javax.swing.border.EtchedBorder());
		disseminationUnitTPane.setFont(new java.awt.Font("Serif",3,12));
		tabContentPanel.setLayout(new java.awt.BorderLayout());
		
		listsPanel.setLayout(new java.awt.GridLayout(1,0));
		
		listsPanel.setBorder(new javax.swing.border.EtchedBorder());
		propertiesPanel.setLayout(new java.awt.BorderLayout());
		
		propertiesList.setFont(new java.awt.Font("Default",0,10));
		propertiesList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		propertiesScrollPane.setViewportView(propertiesList);
		
		propertiesPanel.add(propertiesScrollPane,java.awt.BorderLayout.CENTER);
		
		propertiesLabel.setFont(new java.awt.Font("Serif",2,12));
		propertiesLabel.setText("Properties:");
		propertiesPanel.add(propertiesLabel,java.awt.BorderLayout.NORTH);
		
		listsPanel.add(propertiesPanel);
		
		channelsListPanel.setLayout(new java.awt.BorderLayout());
		
		channelsList.setFont(new java.awt.Font("Default",0,10));
		channelsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		channelsListScrollPane.setViewportView(channelsList);
		
		channelsListPanel.add(channelsListScrollPane,java.awt.BorderLayout.CENTER);
		
		channelsListLabel.setFont(new java.awt.Font("Serif",2,12));
		channelsListLabel.setText("Channels:");
		channelsListPanel.add(channelsListLabel,java.awt.BorderLayout.NORTH);
		
		listsPanel.add(channelsListPanel);
		
		messageBufferPanel.setLayout(new java.awt.BorderLayout());
		
		messageBufferList.setFont(new java.awt.Font("Default",0,10));
		messageBufferList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		messageBufferScrollPane.setViewportView(messageBufferList);
		
		messageBufferPanel.add(messageBufferScrollPane,java.awt.BorderLayout.CENTER);
		
		bufferLabel.setFont(new java.awt.Font("Serif",2,12));
		bufferLabel.setText("Buffer:");
		messageBufferPanel.add(bufferLabel,java.awt.BorderLayout.NORTH);
		
		listsPanel.add(messageBufferPanel);
		
		tabContentPanel.add(listsPanel,java.awt.BorderLayout.CENTER);
		
		bottomPanel.setLayout(new java.awt.BorderLayout());
		
		actionsPanel.setLayout(new java.awt.BorderLayout());
		
		buttonPanel.setBorder(new javax.swing.border.EtchedBorder());
		connectionButton.setText("Connect/Disconnect");
		connectionButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				connectionButtonActionPerformed(evt);
			}
		});
		
		buttonPanel.add(connectionButton);
		
		actionsPanel.add(buttonPanel,java.awt.BorderLayout.SOUTH);
		
		bottomPanel.add(actionsPanel,java.awt.BorderLayout.NORTH);
		
		tabContentPanel.add(bottomPanel,java.awt.BorderLayout.SOUTH);
		
		// The constructor renames this tab to Dissemination Unit through
		// DISSEMINATION_UNIT_TAB_INDEX.
		disseminationUnitTPane.addTab("tab2",tabContentPanel);
		
		contentPanel.add(disseminationUnitTPane,java.awt.BorderLayout.CENTER);
		
		getContentPane().add(contentPanel,java.awt.BorderLayout.CENTER);
		
		headerPanel.setLayout(new java.awt.BorderLayout());
		
		disseminationUnitNameLabel.setFont(new java.awt.Font("Dialog",3,12));
		disseminationUnitNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		disseminationUnitNameLabel.setText("DNode Name");
		headerPanel.add(disseminationUnitNameLabel,java.awt.BorderLayout.NORTH);
		
		dbaseNameLabel.setFont(new java.awt.Font("Dialog",3,12));
		dbaseNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		dbaseNameLabel.setText("@DBase Name");
		headerPanel.add(dbaseNameLabel,java.awt.BorderLayout.CENTER);
		
		getContentPane().add(headerPanel,java.awt.BorderLayout.NORTH);
		
		pack();
	}

	private void connectionButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // isSelected already reflects the state after the click toggled it, so true means the button
    // has just been pressed in.
    if (connectionButton.isSelected()){
      /* User wants to connect */
    }
	
	}

	private javax.swing.JFrame frame=new javax.swing.JFrame("DialogDemo");
	private javax.swing.JLabel propertiesLabel;
	private javax.swing.JLabel channelsListLabel;
	private javax.swing.JLabel bufferLabel;
	private javax.swing.JPanel propertiesPanel;
	private javax.swing.JPanel channelsListPanel;
	private javax.swing.JScrollPane propertiesScrollPane;
	private javax.swing.JScrollPane channelsListScrollPane;
	private javax.swing.JScrollPane messageBufferScrollPane;
	private javax.swing.JPanel actionsPanel;
	private javax.swing.JDesktopPane channelsDesktop;
	private javax.swing.JList channelsList;
	private javax.swing.JPanel channelsPanel;
	private javax.swing.JToggleButton connectionButton;
	private javax.swing.JLabel dbaseNameLabel;
	private javax.swing.JLabel disseminationUnitNameLabel;
	private javax.swing.JTabbedPane disseminationUnitTPane;
	private javax.swing.JPanel errorPanel;
	private javax.swing.JScrollPane errorScrollPane;
	private javax.swing.JTextArea errorTextArea;
	private javax.swing.JPanel listsPanel;
	private javax.swing.JPanel bottomPanel;
	private javax.swing.JPanel headerPanel;
	private javax.swing.JPanel messageBufferPanel;
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JPanel contentPanel;
	private javax.swing.JPanel tabContentPanel;
	private javax.swing.JScrollPane outputScrollPane;
	private javax.swing.JList messageBufferList;
  private javax.swing.JPanel outputPanel;
  private javax.swing.JTextArea outputTextArea;
	private javax.swing.JList propertiesList;
	
	/** Exit the Application */
	final void exitForm(java.awt.event.WindowEvent evt) {
    // Stops the Updater and the timer thread before the process exits.
    updater.cancel();
    timer.cancel();
    
    Iterator it=null;
    for (it=channelsIFrameMap.values().iterator();it.hasNext();){
      dimi.gui.simple.ChannelIFrame frame=(dimi.gui.simple.ChannelIFrame)it.next();
    }
    System.exit(0);
	}
}

package dimi.example;

import dimi.ProducerEntryPoint;

import java.rmi.RemoteException;

/**
 * Window of the example producer: its title is the producer's name and its
 * text area shows the messages sent.
 */
public class ProducerEntryPointGUIExample extends javax.swing.JFrame {

  /**
   * Preferred size is 20 rows by 60 columns, which pack uses.
   */
  private javax.swing.JTextArea textArea = new javax.swing.JTextArea(20, 60);

  public ProducerEntryPointGUIExample(ProducerEntryPoint producerEntryPoint) throws RemoteException {
    // getName is a remote call, so a RemoteException leaves no window created.
    super(producerEntryPoint.getName().toString());
    // Closing this window ends the whole JVM, not just the frame.
    setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    getContentPane().add(new javax.swing.JScrollPane(textArea), java.awt.BorderLayout.CENTER);
    pack();
  }

  public javax.swing.JTextArea getTextArea() {
    return textArea;
  }
}

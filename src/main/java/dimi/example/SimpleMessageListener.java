/*
 * Message listener that prints one "Message Arrived" line with each incoming message's header to
 * the PrintStream given at construction.
 */
package dimi.example;

import dimi.message.Message;
import dimi.message.MessageListenerImpl;

import java.io.PrintStream;
import java.rmi.RemoteException;

public class SimpleMessageListener extends MessageListenerImpl {
  
  PrintStream printStream = null;
  
  public SimpleMessageListener(PrintStream printStream) throws RemoteException {
    super();
    this.printStream = printStream;
  }
  
  public void onMessage(Message message) {
    printStream.println("Message Arrived : " + message.getHeader().toString());
  }
}

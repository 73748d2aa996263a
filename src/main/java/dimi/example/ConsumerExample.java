package dimi.example;

import dimi.ConsumerEntryPoint;
import dimi.DisseminationService;
import dimi.name.ChannelName;

import java.rmi.Naming;
import java.rmi.RemoteException;

/**
 * Example consumer: enters the channel named by args[0] (e.g.
 * //host/dbase1/dnode1/news) and prints every message that arrives; it
 * leaves the channel when the program ends.
 */
public class ConsumerExample {

  static public void main(String[] args) {
    try {
      // A missing args[0] throws and is caught below, which ends the program with status 1.
      ChannelName channelName = new ChannelName(args[0]);
      // The RMI registry lookup uses the dissemination unit part of the channel name.
      DisseminationService service = (DisseminationService)Naming.lookup(channelName.getDisseminationUnitName().getName());
      final ConsumerEntryPoint consumerEntryPoint =
        service.enterChannel(channelName, new SimpleMessageListener(System.out));
      System.out.println("channel entered: " + consumerEntryPoint.getName());
      // The hook runs when the JVM shuts down, and it reads consumerEntryPoint, which is why that
      // is declared final.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          try {
            consumerEntryPoint.destroy();
            System.out.println("channel left");
          } catch (RemoteException re) {
            re.printStackTrace();
          }
        }
      });
    }
    catch (Exception exc) {
      exc.printStackTrace();
      System.exit(1);
    }
  }
}

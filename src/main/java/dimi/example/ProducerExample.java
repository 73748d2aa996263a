/*
 * Looks up a remote dissemination service over RMI, asks it to create a channel, and then
 * publishes a small XML document with random values as a message on that channel every four
 * seconds. main builds the RMI name from the local host name and args[1] and args[2], and takes
 * the channel configuration from args[0]. The resulting ProducerEntryPoint is shared by the
 * constructor's window and the timer task. The nested MessageProduction task reads both fields of
 * its outer instance directly: it sends through the entry point and then appends the same text to
 * that window's text area.
 */
package dimi.example;

import dimi.DisseminationService;
import dimi.ProducerEntryPoint;
import dimi.configuration.ChannelConfiguration;
import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.message.MessageContent;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Timer;
import java.util.TimerTask;

public class ProducerExample {
    
      private ProducerEntryPoint producerEntryPoint = null;
      private ProducerEntryPointGUIExample
        producerEntryPointGUIExample = null;
    
      /**
       * Creating the producer also builds and shows its window at once, before go() starts any
       * sending.
       */
      public ProducerExample(ProducerEntryPoint producerEntryPoint) throws RemoteException {
          this.producerEntryPoint = producerEntryPoint;
          producerEntryPointGUIExample =
            new ProducerEntryPointGUIExample(producerEntryPoint);
          producerEntryPointGUIExample.show();
      }
      
      public void go() {
      
          Timer timer = new Timer();
          // The first run comes after 1000 ms and then one every 4000 ms; new Timer() runs on a
          // non-daemon thread, so the JVM keeps running after main returns.
          timer.schedule(new MessageProduction(this),1000,4000);
      
      }
      
      static class MessageProduction extends TimerTask {
          
          private final ProducerExample producerExample;
          
          MessageProduction(ProducerExample producerExample) {
              this.producerExample = producerExample;
          }
          
          /**
           * Fills five attributes or element bodies with Math.random(), each in [0,1), so every
           * tick produces a different document of the same shape.
           */
          public String getTestXML() {
              StringBuffer result = new StringBuffer();
              result.append("<root>").append("\n");
              result.append("<a").append(" attrib-a1=\"").append(Math.random()).append("\"/>").append("\n");
              result.append("<b").
                append(" attrib-b1=\"").append(Math.random()).append("\"").
                append(" attrib-b2=\"").append(Math.random()).append("\"").
                append(">").append("\n");
              
              result.append("<b1>").append(Math.random()).append("</b1>").append("\n");
              result.append("</b>").append("\n");
              result.append("<c>").append(Math.random()).append("</c>").append("\n");
              result.append("</root>").append("\n");
              
              return result.toString();
          }
          
          public void run() {
              String data = getTestXML();
              // getBytes() uses the platform default charset, so the message bytes depend on the
              // JVM that runs the producer.
              byte[] bytes = data.getBytes();
       
              Message message = new Message(new MessageContent(bytes));
              try {
                  // The text is appended only after disseminate returns normally; a
                  // CantFindChannelException skips the append without any output, and the timer
                  // still fires on the next period.
                  producerExample.producerEntryPoint.disseminate(message);
                  producerExample.producerEntryPointGUIExample.getTextArea().append(data);
              } catch (CantFindChannelException cfce) {
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      }
      
      static public void main(String[] args) {
        System.out.println("main - STARTING");
    
        try {
          // Needs at least three arguments; with host "alpha", args[1]="1" and args[2]="2" the
          // name is "//alpha/dbase1/dnode2". Too few arguments throw
          // ArrayIndexOutOfBoundsException, which the catch below prints.
          String dimiServiceName = "//" + java.net.InetAddress.getLocalHost().getHostName()+ "/" +
                                   "dbase" + args[1] + "/" +
                                   "dnode" + args[2];
          DisseminationService service = (DisseminationService)Naming.lookup(dimiServiceName);
          System.out.println("service name: " + "//" + java.net.InetAddress.getLocalHost().getHostName()+ "/" +
                                   "dbase" + args[1] + "/" +
                                   "dnode" + args[2]);
          ChannelConfiguration cconf = new ChannelConfiguration(args[0]);      
           
             ProducerEntryPoint producerEntryPoint =
                    service.createChannel( cconf);
             System.out.println("channel created: " + producerEntryPoint.getName());
             ProducerExample producer = new ProducerExample(producerEntryPoint);
             producer.go();
        }
        catch (Exception exc) { exc.printStackTrace(); }
      }
}

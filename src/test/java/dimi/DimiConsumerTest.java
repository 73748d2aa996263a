/*
 * Starts a DBase and a DNode in this JVM, binds the DNode in the RMI registry, and reaches it
 * through its stub as a DisseminationService. The steps must run in this order: entry fails before
 * the channel exists, two consumers enter after createChannel, and one leaves between two
 * disseminations, so the connection counts and printed output show who got each message. The last
 * part snapshots the live threads before and after building the two frames, so it can pick out the
 * timers they start and check that those timers end.
 */
package dimi;

import static org.junit.Assert.*;

import dimi.channel.DisseminationUnitChannel;
import dimi.channel.connection.DisseminationUnitConnection;
import dimi.configuration.ChannelConfiguration;
import dimi.example.SimpleMessageListener;
import dimi.exception.CantFindChannelException;
import dimi.gui.simple.ChannelIFrame;
import dimi.gui.simple.ConnectionIFrame;
import dimi.message.Message;
import dimi.message.MessageContent;
import dimi.name.ChannelName;
import dimi.name.DNodeName;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.rmi.Naming;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

// consumers enter a DNode channel with SimpleMessageListener, receive, and leave; the windows of
// a destroyed channel and of its connection close and end their timers
public class DimiConsumerTest {

    @Test
    public void consumerReceivesUntilItLeaves() throws Exception {
        // RMI puts this host name into the stubs it exports, so the calls made through the
        // registry go to the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // The DNode name nests under dbase1, the name that DBaseImpl.main with argument "1" binds
        // (see DimiUnitsTest).
        String dnodeName = "//" + InetAddress.getLocalHost().getHostName() + "/dbase1/dnode1";
        DBaseImpl.main(new String[] { "1" });
        DNodeImpl dnode = new DNodeImpl(new DNodeName(dnodeName));
        // rebind replaces any earlier binding under this name in the registry. The lookup below
        // then returns a stub, so later calls go through RMI rather than straight to the dnode
        // object.
        Naming.rebind(dnodeName, dnode);
        DisseminationService service = (DisseminationService) Naming.lookup(dnodeName);
        // The channel name is the DNode name plus the configuration name "news" given to
        // createChannel below.
        ChannelName channel = new ChannelName(dnodeName + "/news");

        ByteArrayOutputStream out1 = new ByteArrayOutputStream();
        try {
            // No channel exists yet, so entry must throw CantFindChannelException.
            service.enterChannel(channel, new SimpleMessageListener(new PrintStream(out1, true)));
            fail("missing channel entered");
        } catch (CantFindChannelException expected) {
        }

        ProducerEntryPoint producer = service.createChannel(new ChannelConfiguration("news"));
        // The first consumer to enter after the channel is created is kept so that it can leave
        // later. Its listener prints to out1.
        ConsumerEntryPoint leaving = service.enterChannel(channel, new SimpleMessageListener(new PrintStream(out1, true)));
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        service.enterChannel(channel, new SimpleMessageListener(new PrintStream(out2, true)));
        // The channel's connection manager holds one output connection for each consumer that has
        // entered, so two are expected here.
        DisseminationUnitConnection[] connections =
            dnode.getChannelManager().getChannel(channel).getConnectionManager().getOutputConnections();
        assertEquals(2, connections.length);

        producer.disseminate(new Message(new MessageContent("x".getBytes())));
        // SimpleMessageListener prints a line for each delivery. The first message of the channel
        // shows as type=1 number=1 followed by the channel name.
        assertTrue(out1.toString(), out1.toString().startsWith("Message Arrived : type=1 number=1 channel=" + channel));

        // Consumers are named after the channel plus a counter. The failed entry above did not use
        // up a number, so this one is consumer1.
        assertEquals(channel + "/consumer1", leaving.getName().toString());
        // destroy removes this consumer's connection. The single remaining connection belongs to
        // consumer2.
        leaving.destroy();
        connections = dnode.getChannelManager().getChannel(channel).getConnectionManager().getOutputConnections();
        assertEquals(1, connections.length);
        assertEquals(channel + "/consumer2", connections[0].getDisseminatorName().toString());

        producer.disseminate(new Message(new MessageContent("y".getBytes())));
        // The second message reaches only the consumer that stayed: out1 has no "number=2" and
        // out2 does.
        assertFalse(out1.toString(), out1.toString().contains("number=2"));
        assertTrue(out2.toString(), out2.toString().contains("number=2"));
        // No message is left buffered at the DNode once both disseminations have been delivered.
        assertEquals(0, dnode.getMessageBuffer().size());

        // the windows of a channel and of its connection close once they end, and so do their timers
        DisseminationUnitChannel open = dnode.getChannelManager().getChannel(channel);
        // The channel is destroyed before the frames are built, so each frame opens on a channel
        // or connection that has already ended.
        dnode.getChannelManager().destroyChannel(channel);
        // The thread set taken before the frames exist is subtracted later, leaving only threads
        // started while the two frames were built.
        Set threads = new HashSet(Thread.getAllStackTraces().keySet());
        ChannelIFrame channelFrame = new ChannelIFrame(open);
        ConnectionIFrame connectionFrame = new ConnectionIFrame(connections[0]);
        Set timers = new HashSet(Thread.getAllStackTraces().keySet());
        timers.removeAll(threads);
        int frameTimers = 0;
        for (Iterator it = timers.iterator(); it.hasNext();) {
            Thread timer = (Thread) it.next();
            // Only threads whose names start with "Timer-" count; this is the default name
            // java.util.Timer gives its thread.
            if (timer.getName().startsWith("Timer-")) {
                frameTimers++;
                // Each timer gets up to 5 seconds to stop. A timer still alive after that fails
                // the test under its own name.
                timer.join(5000);
                assertFalse(timer.getName(), timer.isAlive());
            }
        }
        // Exactly two timers are expected, one from each frame.
        assertEquals(2, frameTimers);
        // a timer ends once dispose cancels it on the event thread; the frame is closed when that call returns
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        // invokeAndWait with an empty task returns only after the event queue has handled the
        // events posted before it. That includes the closes that dispose queued, so both frames
        // can be checked here.
        assertTrue(channelFrame.isClosed());
        assertTrue(connectionFrame.isClosed());
    }
}

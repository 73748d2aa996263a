/*
 * Starts a DBase and a DNode through their mains and uses the DNode's stub to create a channel and
 * carry two messages to two consumers. It also checks that a message this node has already seen is
 * not delivered again, and that a message of type 3 removes the channel so entry fails. Each step
 * relies on the state the previous steps left behind.
 */
package dimi;

import static org.junit.Assert.*;

import dimi.configuration.ChannelConfiguration;
import dimi.exception.CantCreateChannelException;
import dimi.exception.CantFindChannelException;
import dimi.message.Message;
import dimi.message.MessageContent;
import dimi.message.MessageHeader;
import dimi.message.MessageListenerImpl;
import dimi.name.ChannelName;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Vector;

import org.junit.Test;

// a producer creates a channel on a DNode and disseminates through it
public class DimiProducerTest {

    /**
     * A listener that records every delivered message in arrival order, so the test can check
     * counts and the contents of a given message.
     */
    static class Received extends MessageListenerImpl {
        Vector messages = new Vector();
        Received() throws RemoteException {
        }
        public void onMessage(Message message) {
            messages.add(message);
        }
    }

    @Test
    public void producerChannelCarriesMessagesAndIsDestroyedByItsProducer() throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Headless mode keeps DNodeImpl.main from opening windows.
        System.setProperty("java.awt.headless", "true");
        String dnodeName = "//" + InetAddress.getLocalHost().getHostName() + "/dbase1/dnode1";
        DBaseImpl.main(new String[] { "1" });
        // With arguments "1" and "1", main binds the node at //host/dbase1/dnode1, which is the
        // name looked up next.
        DNodeImpl.main(new String[] { "1", "1" });
        DisseminationService service = (DisseminationService) Naming.lookup(dnodeName);

        ProducerEntryPoint producer = service.createChannel(new ChannelConfiguration("news"));
        ChannelName channel = (ChannelName) producer.getName();
        assertEquals(dnodeName + "/news", channel.toString());
        try {
            // A second channel with the same configuration name must be refused with
            // CantCreateChannelException.
            service.createChannel(new ChannelConfiguration("news"));
            fail("channel created twice");
        } catch (CantCreateChannelException expected) {
        }

        Received first = new Received();
        Received second = new Received();
        service.enterChannel(channel, first);
        service.enterChannel(channel, second);
        producer.disseminate(new Message(new MessageContent("a".getBytes())));
        producer.disseminate(new Message(new MessageContent("b".getBytes())));
        assertEquals(2, first.messages.size());
        // Index 1 holds the second message, "b". Its header carries number 2, the channel name,
        // and a path whose first entry is this DNode's name.
        Message m = (Message) first.messages.get(1);
        assertEquals("b", m.getContent().toString());
        assertEquals(2, m.getHeader().getNumber());
        assertEquals(channel, m.getHeader().getChannelName());
        assertEquals(dnodeName, m.getHeader().getPath().get(0).toString());
        assertEquals(2, second.messages.size());

        // a message that already passed this node is dropped as a cycle
        producer.disseminate(m);
        // The message's path already holds this DNode, so the first consumer still has only 2
        // messages.
        assertEquals(2, first.messages.size());

        // destroy-channel message: the channel and both consumer connections go
        MessageHeader destroy = new MessageHeader();
        // A header with no content and type 3 is sent through the producer. Afterwards the channel
        // can no longer be found.
        destroy.setType(3);
        producer.disseminate(new Message(destroy));
        try {
            service.enterChannel(channel, first);
            fail("destroyed channel entered");
        } catch (CantFindChannelException expected) {
        }
    }
}

/*
 * Parses a consumer entry point name, the channel name plus one more segment. The text before the
 * last slash must be a valid ChannelName, and the text after it is the consumer's local name.
 */
package dimi.name;

public class ConsumerEntryPointName extends DimiName {

    private ChannelName channelName = null;
    private String consumerLocalName = null;


    public ConsumerEntryPointName(String name)
            throws BadformedDimiNameException {
        super(name);
        // These three searches require at least three slashes after the leading "//". For
        // "//h/db/ch/c" they find positions 3, 6 and 9.
        int index_aux = name.indexOf("/", 2);
        if (index_aux < 0) {
            throw new BadformedDimiNameException();
        }

        if ((index_aux = name.indexOf("/", index_aux + 1)) < 0) {
            throw new BadformedDimiNameException();
        }

        if ((index_aux = name.indexOf("/", index_aux + 1)) < 0) {
            throw new BadformedDimiNameException();
        }

        // For "//h/db/ch/c" the channel is "//h/db/ch" and the consumer is "c". A trailing slash
        // was already rejected by DimiName, so the local name is never empty.
        index_aux = name.lastIndexOf("/");
        channelName = new ChannelName(name.substring(0, index_aux));

        if (name.indexOf("/", index_aux + 1) > 0) {
            throw new BadformedDimiNameException();
        }
        consumerLocalName = name.substring(index_aux + 1);
    }


    public ChannelName getChannelName() {
        return channelName;
    }


    public String getConsumerLocalName() {
        return consumerLocalName;
    }
    
}

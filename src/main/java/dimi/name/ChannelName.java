package dimi.name;

/**
 * Represents a channel name
 */
public class ChannelName
        extends DimiName {

    protected String channelLocalName = null;
    private DisseminationUnitName disseminationUnitName = null;


    public ChannelName(String name)
            throws BadformedDimiNameException {
        super(name);
        int index_aux;
        // Skips the leading "//" so the first slash found ends the host part.
        if ((index_aux = name.indexOf("/", 2)) < 0) {
            throw new BadformedDimiNameException();
        }
        if ((index_aux = name.indexOf("/", index_aux + 1)) < 0) {
            throw new BadformedDimiNameException();
        }
        // The third slash decides the provider kind; without one the name is a DBase channel.
        int index_aux2 = index_aux; //need one more for using indexOf later
        // Provider can be either DBase or DNode
        if ((index_aux2 = name.indexOf("/", index_aux + 1)) < 0) { // DBase
            // For "//h/db/ch" the provider is "//h/db" and the channel is "ch".
            disseminationUnitName = new DBaseName(name.substring(0, index_aux));
        } else { // DNode
            // For "//h/db/dn/ch" the provider is the DNode "//h/db/dn".
            disseminationUnitName = new DNodeName(name.substring(0, index_aux2));
            index_aux = index_aux2;
        }

        // Any further slash means too many segments.
        if (name.indexOf("/", index_aux + 1) > 0) {
            throw new BadformedDimiNameException();
        }
        channelLocalName = name.substring(index_aux + 1);
    }

    /**
     * Returns the local name of the channel
     */
    public final String getChannelLocalName() {
        return channelLocalName;
    }


    /**
     * Returns the provider where this channel resides
     */
    public DisseminationUnitName getDisseminationUnitName() {
        return disseminationUnitName;
    }

}

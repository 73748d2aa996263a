package org.ixvivik.exehda;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public final class HostId extends HierarchicalId {

    /** Cell detection is not implemented; always returns a fixed cell name. */
    private static String detectLocalCell() {
        return "localcell";
    } // detectLocalCell

    /** do a rough transplantation of the ipv4 address as its local id;
     *  each further 4 bytes of a longer (ipv6) address are xor-ed into it */
    private static int ipv4ToLocalId(byte[] b) {
        return (((b[0] & 0x000000ff) << 24)
            | ((b[1] & 0x000000ff) << 16)
            | ((b[2] & 0x000000ff) << 8)
            | (b[3] & 0x000000ff))
            ^ (b.length > 4 ? ipv4ToLocalId(java.util.Arrays.copyOfRange(b, 4, b.length)) : 0);
    } // ipv4ToLocalId

    /**
     * The localhost is the first non-loopback IPv4 address returned by the
     * analysis of all network interfaces.  If this analysis fails, the
     * localhost is the first non-loopback address returned by
     * InetAddress.getAllByName(hostname) or, otherwise, the `loopback`
     * address 127.0.0.1 with name `localhost`.
     *
     */
    private static HostId detectLocalHost() {

        try {
            // Probes for NetworkInterface so that VMs without it fall back to name resolution
            // below.
            if (Class.forName("java.net.NetworkInterface") != null) {
                Enumeration eni = NetworkInterface.getNetworkInterfaces();

                for (;eni.hasMoreElements();) {
                    NetworkInterface ni = (NetworkInterface)eni.nextElement();
                    for (Enumeration eia = ni.getInetAddresses();
                         eia.hasMoreElements();) {
                             InetAddress ia = (InetAddress)eia.nextElement();
                             if (ia.isLoopbackAddress())
                                 continue;

                             // Only 4-byte (IPv4) addresses are taken in this first pass.
                             if (ia.getAddress().length != 4)
                             continue;

                             // The cache is filled before returning, so detection runs only until
                             // it first succeeds.
                             return (localHost = new HostId(
                                     detectLocalCell(),
                                     ipv4ToLocalId(ia.getAddress()),
                                     ia.getHostName(),
                                     ia));
                    } // for
                } // for
            } // if
        } catch (ClassNotFoundException cnfe) {
            System.err.println("Warning: java.net.NetworkInterface not available");
        } catch (Exception e) {
            System.err.println("Warning: " + e);
        } // try

        try {
            InetAddress[] ia =
                InetAddress.getAllByName(
                    InetAddress.getLocalHost().getHostName());

            // The first non-loopback address wins, in the order the resolver returns them.
            for (int i = 0; i < ia.length; i++) {
                if (!ia[i].isLoopbackAddress()) {
                    localHost = new HostId(
                            detectLocalCell(),
                            ipv4ToLocalId(ia[i].getAddress()),
                            ia[i].getHostName(),
                            ia[i]);
                    return localHost;
                }
            } // for

        } catch (Exception e) {
            System.err.println("Warning: "  + e);
        } // try

        System.err.println(
            "Warning: HostId of the localhost could not be determined,"
                + ", falling back to the loop-back address");
        localHost =
            new HostId(
                detectLocalCell(),
                2130706433,
                "localhost",
                null);
        return localHost;

    } // detectLocalHost

    /** Get an object to identify a remote host.
     *  This method try to identify the remote host using DNS.
     */
    public static HostId getByName(String hostName, String cellName)
        throws UnknownHostException {

        // A null or "localhost" name returns the cached local host and ignores cellName.
        if (hostName == null || "localhost".equals(hostName))
            return getLocalHost();

        if (cellName == null)
            cellName = detectLocalCell();

        InetAddress addr = InetAddress.getByName(hostName);

        // The host name is kept as given, not the resolved canonical name.
        return new HostId(
                cellName,
                ipv4ToLocalId(addr.getAddress()),
                hostName,
                addr);
    }

    /**
     * Calls getByName(hostName, detectLocalCell()).
     */
    public static HostId getByName(String hostName)
        throws UnknownHostException {

        return getByName(hostName, detectLocalCell());
    }

    /** Get a proper HostId object of the localhost */
    public static HostId getLocalHost() {
        // Detection runs only while no local host is cached.
        return (localHost == null? detectLocalHost() : localHost);
    }

    public String getName() {
        return hostName;
    }

    public int getId() {
        return id;
    }

    public CellId getCell() {
        return (CellId)getParentId();
    }

    public String getCellName() {
        return ((CellId)getParentId()).getName();
    }

    /** Returns the InetAddress of the host if available. */
    public InetAddress getInetAddress() {
        return inetAddr;
    }

    /**
     * Identity is the IPv4-derived id plus the cell name; the host name and address are not
     * compared.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof HostId))
            return false;

        HostId hid = (HostId) obj;
        return (hid.id == this.id)
            && hid.getCellName().equals(this.getCellName());
    }

    /**
     * Equal hosts share an id, so this hash is consistent with equals.
     */
    public int hashCode() {
        return this.id;
    }

    private HostId(String cellName, int localId, String hostName, InetAddress addr) {
        super(new CellId(cellName));
        this.id = localId;
        this.hostName = hostName;
        this.inetAddr = addr;
    }

    protected final String getType() {
        return "host";
    }

    protected final Object getLocalId() {
        return new Integer(id);
    }

    // private state
    private static HostId localHost = null;

    private int id;
    private String hostName;
    private InetAddress inetAddr;
} // class HostId

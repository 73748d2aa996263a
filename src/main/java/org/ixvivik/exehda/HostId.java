/*
 * Identifies a host as a 32-bit number within a named cell, with an optional host name and network
 * address that are kept for reference only. An identity is built from a name or a hex literal, or
 * parsed back from the "hostid:<hex>.<cell>" text that toExternalForm writes. The local machine is
 * detected once from Exehda properties and network interfaces and cached in a shared static field.
 * Equality uses only the number and the cell name.
 */
package org.ixvivik.exehda;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * HostId is an abstract representation of a host.
 */
public final class HostId extends HierarchicalId {

	private static final String AUTO_DETECT = "autodetect";
	private static final String PROP_LOCALHOST_ID = "localhost.id";
	private static final String PROP_LOCALHOST_NAME = "localhost.name";
	private static final String PROP_LOCALHOST_INETADDR = "localhost.inetaddr";
	private static final String PROP_LOCALHOST_CELL = "localhost.cell";
	
    /**
     * A name starting with "0x" is read as a hex ID, with no DNS lookup and no name or address
     * kept. Any other name is resolved, and an UnknownHostException from the lookup reaches the
     * caller. A null or "localhost" name returns the local identity, whatever cell was passed.
     */
    public static HostId getByName(String hostName, String cellName) throws UnknownHostException {
        if(hostName == null || "localhost".equals(hostName)) {
            return getLocalHost();
        } else {
    
            if(cellName == null) {
                cellName = detectLocalCell();
            }
            if(hostName.startsWith("0x")) {
                // Parsing as a long and then narrowing lets IDs above 0x7fffffff through:
                // "0xc0a80001" becomes the int -1062731775, the same value ipv4ToLocalId gives for
                // 192.168.0.1.
                int localId = (int) Long.parseLong(hostName.substring(2), 16);
                return new HostId(cellName, localId, null, null);
            } else {
                InetAddress addr = InetAddress.getByName(hostName); 
                // The four address bytes become the ID (an ipv6 address is folded into four).
                return new HostId(cellName, ipv4ToLocalId(addr.getAddress()), hostName, addr);
                
            }
        }
    }

    public static HostId getByName(String hostName) throws UnknownHostException {
        return getByName(hostName, detectLocalCell());
    }

    /**
     * The hex ID runs up to the first dot and the cell name is everything after it, so
     * "hostid:7f000001.localcell" gives ID 2130706433 in cell "localcell".
     */
    public static HostId parseId(String externalId) {
		if(externalId.startsWith("hostid:")) {
			externalId = externalId.substring(7);
			int idx = externalId.indexOf('.');
			HostId id = new HostId(externalId.substring(idx + 1), (int) Long.parseLong(externalId.substring(0, idx), 16), null, null);
			// An ID equal to the local host is swapped for the cached local instance, which
			// carries the host name and address that the parsed text lacks.
			if(id.equals(getLocalHost())) {
			    return getLocalHost(); 
			} else {
			    return id;
			}
		} else {
			throw new IllegalArgumentException("Malformed host ID:" + externalId);
		}
	}


	public static HostId getLocalHost() {
		return localHost == null ? detectLocalHost() : localHost;
	}

	public String getName() {
		return hostName;
	}

	public int getId() {
		return id;
	}
	

	public CellId getCell() {
		return (CellId) getParentId();
	}

	public String getCellName() {
		return ((CellId) getParentId()).getName();
	}


    /**
     * Get the network interface address of this host. It may differ from
     * the host ID.
     * 
     * @return network interface address
     */
    public InetAddress getInetAddress() {
        return inetAddr;
    }

	public String toExternalForm() {
		// getLocalId renders the ID in hex without leading zeros.
		return "hostid:" + getLocalId().toString() + '.' + getCellName();
	}

    /**
     * Two host IDs are the same iff both host ID and cell name are
     * the same. Note that host ID is an IP address which may not be
     * unique within a cell.
     * 
     *  Name is not included cause the same host may have many names.
     */
	public boolean equals(Object obj) {
	    
	    if(obj != null && obj instanceof HostId) {
	        HostId hid = (HostId) obj;
	        return hid.id == this.id && hid.getCellName().equals(this.getCellName());
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Equal objects share the same ID, so this agrees with equals; hosts with one ID in different
	 * cells share a hash but stay unequal.
	 */
	public int hashCode() {
	    return this.id;
	}
	
	
    protected final String getType() {
		return "host";
	}

	protected final Object getLocalId() {
		return Integer.toHexString(id);
	}

	private HostId(String cellName, int localId, String hostName, InetAddress addr) {

	    	super(new CellId(cellName));
		id = localId;
		this.hostName= hostName;
		this.inetAddr = addr;
	}
	
	/**
	 * The second null check, under the class lock, lets only the first caller build the local
	 * identity. Address detection runs only when at least one of the ID, name and address is left
	 * to autodetect.
	 */
	private static synchronized HostId detectLocalHost() {

		if(localHost == null) {
			String sHostID = Exehda.getProperty(PROP_LOCALHOST_ID, AUTO_DETECT);
			String sHostName = Exehda.getProperty(PROP_LOCALHOST_NAME, AUTO_DETECT);
			String sHostAddr = Exehda.getProperty(PROP_LOCALHOST_INETADDR, AUTO_DETECT);
			
            InetAddress ia = null;
			
			if(AUTO_DETECT.equals(sHostID) 
			    || AUTO_DETECT.equals(sHostName)
			    || AUTO_DETECT.equals(sHostAddr)) 
			{
				ia = detectInetAddress(); 
			}
			// An autodetected ID comes from the detected interface address, even when
			// localhost.inetaddr is configured.
			if(AUTO_DETECT.equals(sHostID)){
				// 2130706433 is 127.0.0.1
				sHostID = ia == null ? "2130706433" : 
					    ""+ ipv4ToLocalId(ia.getAddress()); 
			}
			if(AUTO_DETECT.equals(sHostName)) {
				sHostName = ia == null ? "localhost" : ia.getHostName();
			}
			// A configured address replaces the detected one only for getInetAddress; if it cannot
			// be resolved, the host has no address at all.
			if(!AUTO_DETECT.equals(sHostAddr)) {
				try {
					ia = InetAddress.getByName(sHostAddr);
				} catch(UnknownHostException uhe) {
					ia = null;
				}
			}
			// Integer.parseInt reads the ID as decimal, so a configured localhost.id must be
			// decimal, unlike the hex of the external form.
			localHost = new HostId(detectLocalCell(), Integer.parseInt(sHostID), sHostName, ia);
			Exehda.logMessage("LOCALHOST is id=" + localHost.getLocalId()  + ", name=" +localHost.getName() + ", cell=" + localHost.getCellName() + ", inetaddr=" + localHost.getInetAddress());
		}	
		return localHost;
	}
	
	private static String detectLocalCell() {
	    String localCellName = Exehda.getProperty(PROP_LOCALHOST_CELL, AUTO_DETECT);
	    if(AUTO_DETECT.equals(localCellName)) {
	        return "localcell";
	    } else {
	        return localCellName;
	    }
	}

    /**
     * Tries three sources in order: the first non-loopback four-byte interface address, then any
     * address resolved from the local host name whose text does not start with "127.0", then
     * InetAddress.getLocalHost even if it is loopback. Each failure is logged and the next source
     * is tried; null means every source failed.
     */
    private static InetAddress detectInetAddress() {

		Exehda.logMessage("Detecting host identification...");

		// try to obtain a non-loopback IPv4 address using java.net.NetworkInterface
		try {
			if(Class.forName("java.net.NetworkInterface") != null) {
				for(Enumeration eni = NetworkInterface.getNetworkInterfaces(); 
				    eni.hasMoreElements(); ) 
				{
				    NetworkInterface ni = (NetworkInterface) eni.nextElement();
					for(Enumeration eia = ni.getInetAddresses(); eia.hasMoreElements();) {
					    InetAddress ia = (InetAddress) eia.nextElement();
						if(ia.isLoopbackAddress() || ia.getAddress().length != 4) {
							continue;
						} else {
							return ia;
						}
					}
				}
			}
			
		} catch(ClassNotFoundException cnfe) {
			Exehda.logMessage("Warning: java.net.NetworkInterface not available");
		} catch(Exception e) {
			Exehda.logMessage("Warning: " + e);
		}
		
		try {
			InetAddress ia[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for(int i = 0; i < ia.length; i++) {
				if(!ia[i].getHostAddress().startsWith("127.0")) return ia[i];
			}
		} catch(Exception e) {
			Exehda.logMessage("Warning: " + e);
		}
		
		Exehda.logMessage("Warning: non-loopback address of the localhost could not be determined");	

		try {
			return InetAddress.getLocalHost();
		} catch(Exception e) {
			
			Exehda.logMessage("Warning: " + e);
			Exehda.logMessage("Warning: detection failed. Will use hardcoded settings.");	
		}

		return null;
	}

    // each further 4 bytes of a longer (ipv6) address are xor-ed into the id
    private static int ipv4ToLocalId(byte[] b) {
        return (((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff))
            ^ (b.length > 4 ? ipv4ToLocalId(java.util.Arrays.copyOfRange(b, 4, b.length)) : 0);
    }
    
	private static HostId localHost = null;
	private int id;
	private String hostName;
	private InetAddress inetAddr;
}

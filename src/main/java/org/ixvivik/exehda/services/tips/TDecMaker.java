package org.ixvivik.exehda.services.tips;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.ixvivik.exehda.HostId;

/**
 * The cell's decision maker, bound in the RMI registry as "Tips".
 */
public interface TDecMaker extends Remote {

	/** The host of the cell with the best recent utility. */
	public HostId getBestHostid() throws RemoteException;
}

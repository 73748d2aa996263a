package org.ixvivik.exehda.services.tips;

import org.ixvivik.exehda.HostId;

/**
 * The cell's service "tips.CollectUtility": receives the utility of each host of the cell.
 */
public interface CollectUtility {

	/**
	 * Each host's TipsCellProxy calls this through the worb.
	 */
	public void collectUtility(HostId host, double utility);
}

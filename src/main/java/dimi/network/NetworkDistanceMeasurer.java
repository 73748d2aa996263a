/*
 * Contract that measures a long-valued network distance to a DBase.
 */
package dimi.network;

import dimi.DBase;

public interface NetworkDistanceMeasurer {

    public long measureDistanceTo(DBase dbase);

}

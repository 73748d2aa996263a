/*
 * Points at one remote DBase, caching its name as read at construction, together with a distance
 * and the time that distance was last set.
 */
package dimi.channel.neighbour;

import dimi.DBase;
import dimi.name.DisseminationUnitName;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * Ordering, equality and hash code all use only the target name, so two pointers to one target
 * match whatever their distances.
 */
public class NeighbourPointer implements Comparable {

	private DBase target = null;

	private long distance = 0;

	private DisseminationUnitName targetName = null;

	private Date lastDistanceMeasure = null;

	public NeighbourPointer(DBase target, long distance) throws RemoteException {
		this.target = target;
		// The remote name lookup can throw RemoteException, and a name that is not a
		// DisseminationUnitName fails the cast.
		this.targetName = (DisseminationUnitName) target.getName();
		// Goes through setDistance so a new pointer also gets its measurement time.
		this.setDistance(distance);
	}

	public int compareTo(Object obj) {
		NeighbourPointer neighbourPointerOther = (NeighbourPointer) obj;
		return this.targetName.compareTo(neighbourPointerOther.getTargetName());
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if ((obj != null) && (obj instanceof NeighbourPointer)) {
			NeighbourPointer neighbourPointerOther = (NeighbourPointer) obj;
			result = this.targetName.equals(neighbourPointerOther
					.getTargetName());
		}
		return result;
	}

	public int hashCode() {
		return this.targetName.hashCode();
	}

	public long getDistance() {
		return this.distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
		// Each distance update restamps the time with now, even when the value is unchanged.
		this.lastDistanceMeasure = new Date();
	}

	public DBase getTarget() {
		return this.target;
	}

	public DisseminationUnitName getTargetName() {
		return this.targetName;
	}

	public Date getLastDistanceMeasure() {
		return this.lastDistanceMeasure;
	}
}

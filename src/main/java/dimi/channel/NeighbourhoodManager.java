/*
 * Keeps a thread-safe sorted set of pointers to neighbouring DBase nodes, ordered by
 * NeighbourPointerComparator. Each pointer pairs a node with a distance from
 * NetworkRandomDistanceMeasurer. Neighbours come in either as nodes, which are measured first, or
 * as ready-made pointers. Readers get array snapshots in comparator order, and the
 * closest-neighbour query takes the first element.
 */
package dimi.channel;

import dimi.DBase;
import dimi.channel.neighbour.NeighbourPointer;
import dimi.channel.neighbour.NeighbourPointerComparator;
import dimi.network.NetworkDistanceMeasurer;
import dimi.network.NetworkRandomDistanceMeasurer;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

// Classe do Neighbourhood Manager.
public class NeighbourhoodManager {

	private Set neighbourPointerSet = null;
	private NetworkDistanceMeasurer networkDistanceMeasurer = null;

	public NeighbourhoodManager() {
		// TreeSet decides contains, remove and add by the comparator, not by equals, so
		// NeighbourPointerComparator alone decides what counts as a duplicate.
		this.neighbourPointerSet = Collections.synchronizedSortedSet(new TreeSet(
				new NeighbourPointerComparator()));
		this.networkDistanceMeasurer = new NetworkRandomDistanceMeasurer();
	}

	public final synchronized DBase[] getAllNeighbours() {
		// The array is sized and filled under the lock on this, which every writer in this class
		// also takes, so the count matches the entries copied.
		DBase neighbours[] = new DBase[this.neighbourPointerSet.size()];
		int i = 0;
		Iterator it = this.neighbourPointerSet.iterator();
		while (it.hasNext())
			neighbours[i++] = ((NeighbourPointer) it.next()).getTarget();

		return neighbours;
	}

	public final synchronized NeighbourPointer[] getAllPointers() {
		return (NeighbourPointer[]) this.neighbourPointerSet.toArray(new NeighbourPointer[0]);
	}

	public final void addAllNeighbours(DBase[] dbases) {
		
		if (dbases != null) {
			for (int i = 0; i < dbases.length; i++) {
				try {
					this.addNeighbour(dbases[i]);
				} catch (RemoteException re) {
					// Unreachable neighbours are skipped.
				}
			}
		}
	}

	public final synchronized void addAllPointers(NeighbourPointer[] pointers) {
		for (int i = 0; i < pointers.length; i++)
			this.neighbourPointerSet.add(pointers[i]);
	}

	public void addNeighbour(DBase dbase) throws RemoteException {
		// The remote measurement runs before the lock is taken, so a slow node does not hold up
		// other callers.
		long distance = this.networkDistanceMeasurer.measureDistanceTo(dbase);
		NeighbourPointer neighbourPointer = new NeighbourPointer(dbase, distance);
		synchronized (this) {
			// TreeSet.add keeps an existing equal element in place, so the old pointer is removed
			// first to let the new distance take effect.
			if (this.neighbourPointerSet.contains(neighbourPointer))
				this.neighbourPointerSet.remove(neighbourPointer);
			this.neighbourPointerSet.add(neighbourPointer);
		}
	}

	public final synchronized void addPointer(NeighbourPointer neighbourPointer) {
		if (neighbourPointer != null) {
			if (this.neighbourPointerSet.contains(neighbourPointer))
				this.neighbourPointerSet.remove(neighbourPointer);
			this.neighbourPointerSet.add(neighbourPointer);
		}
	}

	public final synchronized NeighbourPointer getRandomNeighbour() {
		return null;
	}

	public final synchronized DBase getClosestNeighbour() {
		DBase neighbour = null;
		Iterator it = this.neighbourPointerSet.iterator();
		if (it.hasNext())
			neighbour = ((NeighbourPointer) it.next()).getTarget();
		return neighbour;
	}
}

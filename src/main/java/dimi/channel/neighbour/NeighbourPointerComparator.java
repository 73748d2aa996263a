/*
 * Comparator that sorts neighbour pointers by smaller distance first and breaks ties with the
 * target names' compareTo.
 */
package dimi.channel.neighbour;

import java.util.Comparator;

/**
 * Orders neighbour pointers by distance, nearest first; equal distances by
 * target name.
 */
public class NeighbourPointerComparator implements Comparator {

	/**
	 * Both arguments must be NeighbourPointer objects, or the casts throw ClassCastException.
	 */
	public int compare(Object obj1, Object obj2) {
		NeighbourPointer neighbourPointer1 = (NeighbourPointer) obj1;
		NeighbourPointer neighbourPointer2 = (NeighbourPointer) obj2;
		if (neighbourPointer1.getDistance() < neighbourPointer2.getDistance()) {
			return -1;
		} else if (neighbourPointer1.getDistance() > neighbourPointer2.getDistance()) {
			return 1;
		}
		return neighbourPointer1.getTargetName().compareTo(
				neighbourPointer2.getTargetName());
	}
}

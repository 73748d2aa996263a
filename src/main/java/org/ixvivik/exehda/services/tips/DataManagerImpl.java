package org.ixvivik.exehda.services.tips;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the last values of each sensor (a bounded window) and the current utility.
 */
public class DataManagerImpl implements DataManager {

	/** Values kept per sensor. */
	private final static int HISTORY_SIZE = 60;
	/** Consecutive values closer than this (percentage points for CPU_OCCUP_IDLE) are steady. */
	private final static double STEADY_STEP = 10;

	private Hashtable historyBySensor = new Hashtable();

	/**
	 * volatile because the get and set of the utility are not synchronized.
	 */
	private volatile double utility;

	public DataManagerImpl() {
	}

	public double getUtility() {
		return utility;
	}

	public void setUtility(Double utility) {
		this.utility = utility.doubleValue();
	}

	public synchronized void setSensorValue(String sensor, Double value) {
		Vector history = (Vector)historyBySensor.get(sensor);

		if (history == null) {
			history = new Vector();
			historyBySensor.put(sensor, history);
		}
		// Keeps a window of the last 60 values: adding a 61st drops the oldest, so getHistory
		// returns at most 60.
		history.addElement(value);
		if (history.size() > HISTORY_SIZE) {
			history.removeElementAt(0);
		}
	}

	public synchronized double[] getHistory(String sensor) {
		Vector history = (Vector)historyBySensor.get(sensor);
		double[] values = new double[history == null ? 0 : history.size()];

		for (int i = 0; i < values.length; i++) {
			values[i] = ((Double)history.elementAt(i)).doubleValue();
		}
		return values;
	}

	/**
	 * The share of consecutive values that differ by less than STEADY_STEP; 1 with fewer than
	 * two values.
	 */
	public double getConstancy(String sensor) {
		double[] values = getHistory(sensor);

		if (values.length < 2) {
			return 1.0;
		}
		int steady = 0;
		for (int i = 1; i < values.length; i++) {
			if (Math.abs(values[i] - values[i - 1]) < STEADY_STEP) {
				steady++;
			}
		}
		// Example: values 80, 85, 40, 45 give steps 5, 45 and 5, so 2 of 3 are steady and the
		// result is 0.667.
		return (double)steady / (values.length - 1);
	}
}

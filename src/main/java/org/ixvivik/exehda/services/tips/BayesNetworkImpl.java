package org.ixvivik.exehda.services.tips;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Two-slice network L(t) -> L(t+1) over the load level of the host, per sensor: the level is
 * the sensor's idle share (percent) cut at 75, 50 and 25; the conditional probability table
 * holds the counts of the observed changes, each starting at 1.
 */
public class BayesNetworkImpl implements BayesNetwork {

	private DataManager dataM;

	private UtilityGen ug;

	/** Sensor name -> double[4][4] counts, [level at t][level at t+1]. */
	private Hashtable countsBySensor = new Hashtable();

	public BayesNetworkImpl(DataManager dataM, UtilityGen ug) {
		this.dataM = dataM;
		this.ug = ug;
	}

	/**
	 * Lower bounds are inclusive: 75 gives FREE and 74.9 gives LOW. Negative values and NaN give
	 * OVER.
	 */
	public int getLevel(double value) {
		if (value >= 75) {
			return FREE;
		} else if (value >= 50) {
			return LOW;
		} else if (value >= 25) {
			return HIGH;
		}
		return OVER;
	}

	/**
	 * Both levels must be 0 to 3, or the array index throws. Counts only ever grow.
	 */
	public synchronized void addTransition(String sensor, int fromLevel, int toLevel) {
		getCounts(sensor)[fromLevel][toLevel]++;
	}

	public void eval(String sensor) {
		double[] history = dataM.getHistory(sensor);

		if (history.length == 0) {
			return;
		}

		Vector prediction = new Vector();

		synchronized (this) {
			// Every count starts at 1, so the sum is at least 4 and never zero. Example: row
			// 1,3,1,1 gives 1/6, 3/6, 1/6, 1/6.
			double[] row = getCounts(sensor)[getLevel(history[history.length - 1])];
			double sum = 0;

			for (int i = 0; i < row.length; i++) {
				sum += row[i];
			}
			for (int i = 0; i < row.length; i++) {
				prediction.addElement(new Double(row[i] / sum));
			}
		}

		// Called after the lock is released, so addTransition is not held up while the utility
		// function runs.
		ug.eval(prediction);
	}

	private final double[][] getCounts(String sensor) {
		double[][] counts = (double[][])countsBySensor.get(sensor);

		if (counts == null) {
			counts = new double[4][4];
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					counts[i][j] = 1;
				}
			}
			countsBySensor.put(sensor, counts);
		}
		return counts;
	}
}

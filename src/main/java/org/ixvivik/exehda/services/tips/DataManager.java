package org.ixvivik.exehda.services.tips;

/**
 * Keeps what the TIPS model knows of this host: the recent values of each sensor and the last
 * utility computed from them.
 */
public interface DataManager {

	/** The last utility set, 0.0 before the first one. */
	public double getUtility();

	/**
	 * Must not be null, since the value is unboxed on store; TipsMonitor reads it back through
	 * getUtility.
	 */
	public void setUtility(Double utility);

	/** Adds a new value to the sensor's history. */
	public void setSensorValue(String sensor, Double value);

	/** The sensor's recent values, oldest first (empty when none). */
	public double[] getHistory(String sensor);

	/**
	 * How steady the sensor's values are: 0 when every value jumps from the one before it (a
	 * highly interactive host), 1 when none does (a non-interactive, reliable host).
	 */
	public double getConstancy(String sensor);
}

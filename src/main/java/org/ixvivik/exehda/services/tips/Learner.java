package org.ixvivik.exehda.services.tips;

/**
 * Updates the Bayesian network's parameters from the data manager's values.
 */
public interface Learner {

	/** Learns from the sensor's newest value. */
	public void setInfo(String sensor);
}

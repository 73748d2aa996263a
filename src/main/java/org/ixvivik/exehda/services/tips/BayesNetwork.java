package org.ixvivik.exehda.services.tips;

/**
 * Predicts the host's next load level from a sensor's latest value and hands the
 * probabilities of the four levels, in the order FREE, LOW, HIGH, OVER, to the utility
 * function. Its parameters are learnt from the observed level changes.
 */
public interface BayesNetwork {

	/**
	 * Level indexes, also the positions in the prediction vector and the rows and columns of the
	 * count table; heavier load has a higher index.
	 */
	public final static int FREE = 0;
	public final static int LOW  = 1;
	public final static int HIGH = 2;
	public final static int OVER = 3;

	/** The load level a sensor value stands for. */
	public int getLevel(double value);

	/** Learns one observation: the sensor went from one level to the next. */
	public void addTransition(String sensor, int fromLevel, int toLevel);

	/** Predicts from the sensor's latest value and passes the result to the utility function. */
	public void eval(String sensor);
}

package org.ixvivik.exehda.services.tips;

/**
 * Counts each change of load level between a sensor's last two values.
 */
public class LearnerImpl implements Learner {

	private DataManager dataM;

	private BayesNetwork bn;

	public LearnerImpl(DataManager dataM, BayesNetwork bn) {
		this.dataM = dataM;
		this.bn = bn;
	}

	public void setInfo(String sensor) {
		double[] history = dataM.getHistory(sensor);

		// A transition needs two values, so a sensor's first value is learnt only when the next
		// one arrives.
		if (history.length < 2) {
			return;
		}
		bn.addTransition(sensor,
				bn.getLevel(history[history.length - 2]),
				bn.getLevel(history[history.length - 1]));
	}
}

package org.ixvivik.exehda.services.tips;

import java.util.Vector;

public class UtilityGenImpl implements UtilityGen {
	
	private DataManager dataM;	
	
	public UtilityGenImpl(DataManager dataM) {
		System.out.println("Starting UtilityGen (CVS $Revision: 1.3 $) ...");
		this.dataM = dataM;
	}
	
	public void eval(Object data) {
		/* Weighted sum of the four load-level probabilities. */
		Vector uv = (Vector)data;
		
		// Expects a Vector of at least four Doubles in order free, low, high, over. Example:
		// 0.5,0.3,0.1,0.1 gives 50+15-5-10 = 50.
		double u = 100*((Double)uv.get(BayesNetwork.FREE)).doubleValue();
		u += 50*((Double)uv.get(BayesNetwork.LOW)).doubleValue();
		// Heavier load levels subtract; the result ranges from -100 to 100 when the inputs are
		// probabilities.
		u += -50*((Double)uv.get(BayesNetwork.HIGH)).doubleValue();
		u += -100*((Double)uv.get(BayesNetwork.OVER)).doubleValue();

		/* This should be transformed by a Java thread to avoid blocking
		 * the RMI/EXEHDA service here.
		 */
		dataM.setUtility(new Double(u));
	}
}

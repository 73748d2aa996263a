package org.ixvivik.exehda.services.tips;

import java.util.Vector;

public class UtilityGenImpl2 implements UtilityGen {
	
	/**
	 * Indices into the probability vector passed to eval.
	 */
	private final static int Free = 0;
	private final static int Low  = 1;
	private final static int High = 2;
	private final static int Over = 3;
	
	private DataManager dataM;
	
	public UtilityGenImpl2(DataManager dataM) {
		System.out.println("Starting UtilityGenImpl2 (CVS $Revision: 1.4 $) ...");
		this.dataM = dataM;
	}
	
	public void eval(Object data) {
		// Same vector layout as UtilityGenImpl: at least four Doubles indexed by Free..Over.
		Vector uv = (Vector)data;
		
		/* First we determine the character of the host. For now, I will use
		 * the host's idle rate.
		 */
		double constancy = dataM.getConstancy("CPU_OCCUP_IDLE");
		/* If constancy == 0, the machine is highly interactive and may
		 * stop any time due to user input. If constancy == 1, the machine
		 * is non-interactive and reliable.
		 */
		
		
		double u = 100*((Double)uv.get(Free)).doubleValue()*constancy; // GOOD
		// Each level is blended between two weight sets by constancy: weight = a*c + b*(1-c).
		// Example: Free=1, c=0.5 gives 100*0.5+20*0.5 = 60.
		u += 30*((Double)uv.get(Low)).doubleValue()*constancy; // VERY GOOD
		u += -70*((Double)uv.get(High)).doubleValue()*constancy; // BAD
		u += -100*((Double)uv.get(Over)).doubleValue()*constancy; // AVOID
		// Weights for the interactive share (1-constancy) are milder, so a fully free interactive
		// host scores only 20.
		u += 20*((Double)uv.get(Free)).doubleValue()*(1-constancy); // GOOD
		u += 10*((Double)uv.get(Low)).doubleValue()*(1-constancy); // VERY GOOD
		u += -40*((Double)uv.get(High)).doubleValue()*(1-constancy); // BAD
		u += -90*((Double)uv.get(Over)).doubleValue()*(1-constancy); // AVOID

		/* This should be transformed by a Java thread to avoid blocking
		 * the RMI/EXEHDA service here.
		 */
		dataM.setUtility(new Double(u));
	}
}

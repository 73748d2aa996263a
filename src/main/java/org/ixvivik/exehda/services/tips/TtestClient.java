/*
 * Looks up the RMI object bound as "/Tips" and prints the best host it reports.
 */
package org.ixvivik.exehda.services.tips;

import java.rmi.Naming;

public class TtestClient {
	static TDecMaker tdm;
	
	public static void main(String args[]) {
		try {
			tdm = (TDecMaker)Naming.lookup("/Tips");
			
			System.out.println("best host = "+tdm.getBestHostid());			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

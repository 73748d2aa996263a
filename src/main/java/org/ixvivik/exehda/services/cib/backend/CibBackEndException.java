/*
 * Checked exception that keeps its own cause, which getCause returns and toString prints after
 * "Caused by:".
 */
package org.ixvivik.exehda.services.cib.backend;

public class CibBackEndException extends Exception {
	private Throwable cause ;
	public CibBackEndException(String msg, Throwable cause) {
		super(msg) ;
		this.cause = cause ;
	}
	public Throwable getCause() {
		return cause ;
	}
	/**
	 * With a null cause the text ends in "Caused by:", and a null message prints as "null".
	 */
	public String toString() {
		return new StringBuffer().append(super.getMessage())
			.append("\nCaused by:")
			.append (cause!=null? cause.toString(): "")
			.toString() ;
	}
}

/*
 * Contract whose eval takes untyped data; the shown implementations store a computed utility.
 */
package org.ixvivik.exehda.services.tips;

/**
 * Utility generator.
 *
 */
public interface UtilityGen {

	public void eval(Object data);

}

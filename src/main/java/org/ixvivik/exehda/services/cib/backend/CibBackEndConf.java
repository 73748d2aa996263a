/*
 * Lookup of a string setting by key, with a default chosen by the caller.
 */
package org.ixvivik.exehda.services.cib.backend;

public interface CibBackEndConf {
	public String getProperty(String key, String defaultValue) ;
}

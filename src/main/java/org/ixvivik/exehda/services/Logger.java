/*
 * Declares the logging service: two generic log methods take the severity as a number, while each
 * of the six named levels, critical through trace, has a pair of shortcuts, one for a message with
 * params and one for a Throwable. Every call names its source class and method as strings.
 */
package org.ixvivik.exehda.services;

/**
 * The logging service ("logger"). Severities go from CRITICAL (1000) to TRACE (6000); messages
 * are MessageFormat patterns filled with params.
 */
public interface Logger {
    void log(int severity, String cls, String mtd, String msg, Object[] params);
    void log(int severity, String cls, String mtd, Throwable t);

    void critical(String cls, String mtd, String msg, Object[] params);
    void critical(String cls, String mtd, Throwable t);
    void error(String cls, String mtd, String msg, Object[] params);
    void error(String cls, String mtd, Throwable t);
    void warning(String cls, String mtd, String msg, Object[] params);
    void warning(String cls, String mtd, Throwable t);
    void info(String cls, String mtd, String msg, Object[] params);
    void info(String cls, String mtd, Throwable t);
    void debug(String cls, String mtd, String msg, Object[] params);
    void debug(String cls, String mtd, Throwable t);
    void trace(String cls, String mtd, String msg, Object[] params);
    void trace(String cls, String mtd, Throwable t);
}

package org.ixvivik.exehda.services.logging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Date;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Logger;
import org.ixvivik.exehda.services.Service;

/**
 * This class provides basic logger services to the EXEHDA platform.
 * <p>
 * All severity levels defined in {@link Logger} are provided.  The logger may be configured to
 * enable selected log levels.
 * <p>
 * Each log entry is preceded by an empty line and begins with a header with date, time, log
 * level and the calling class and method names.  The format of this header can be customized.
 * <p>
 * Log level is configurable by the <code>logger.logLevel</code> service property and
 * has as default <code>Integer.MAX_VALUE</code>, i.e, all messages will be issued on the log
 * device.
 * <p>
 * Log header, issued before messages, is configured by the <code>logger.headerFormat</code> service property, and
 * is used to format a {@link MessageFormat} with the following parameters:
 * <ol>
 *     <li> {0} : current {@link Date};</li>
 *     <li> {1} : severity level name.
 *     <li> {2} : calling class;</li>
 *     <li> {3} : calling method.</li>
 * </ol>
 * The default format is <code>'['{0,date,short} {0, time} {1}] at {2}.{3}:'</code>. This parameter cannot be modified at runtime.
 * <p>
 * Log device is configurable by the <code>logger.output</code> service property, naming the file
 * to be written.  If it is not set, the console (<code>System.err</code>) is used.
 */
public class BasicLogger implements Logger, Service
{
    static final String SERVICE_NAME = "logger";

    /**
     * The order must follow the severities used below: the entry at index i names severity (i + 1)
     * * 1000.
     */
    static final String[] SEV_NAMES =
            {"CRITICAL", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE"};

    int enabledLogSeverityLevel;
    String logHeaderFormat;
    PrintStream logStream;

    /**
     * This is used when a new header is generated, to avoid repeated instantiations.
     */
    Date now = new Date();

    /**
     * Configures the service and opens the log stream.
     */
    public void start() throws IOException
    {
        enabledLogSeverityLevel = Exehda.getServiceProperty(SERVICE_NAME, "logLevel", Integer.MAX_VALUE);
        logHeaderFormat = Exehda.getServiceProperty(SERVICE_NAME, "headerFormat",
                "[{0,date,short} {0, time} {1}] at {2}.{3}:");

        // A null default selects the console. When a name is given, FileOutputStream truncates any
        // existing file at each start.
        String outputFileName = Exehda.getServiceProperty(SERVICE_NAME, "output", null);
        if (outputFileName == null)
            logStream = System.err;
        else
            logStream = new PrintStream(new FileOutputStream(outputFileName), false);
    }

    /**
     * Flushes and closes the log destination, unless it is the console.
     */
    public void stop()
    {
        // System.err belongs to the whole process, so only a file opened by start is closed.
        if (logStream != System.err)
            logStream.close();
    }

    /**
     * Issue a log line if the severity level is enabled.
     */
    public void log(int severity, String className, String method,
                    String msg, Object[] params)
    {
        // Lower numbers are more severe, so a level of 3000 lets critical, error and warning
        // through. The default Integer.MAX_VALUE lets every severity through.
        if (severity <= enabledLogSeverityLevel)
        {
            logStream.println();
            // With null params the message is printed as is. Otherwise MessageFormat parses it, so
            // braces are placeholders and single quotes act as escapes.
            logStream.println(getHeader(severity, className, method) + 
				(params == null ? msg : MessageFormat.format(msg, params)));
            // The file stream is opened without autoflush, so flushing here makes each entry
            // visible as soon as it is written.
            logStream.flush();
        }
    }

    /**
     * Issue a log line if the severity level is enabled.
     */
    public void log(int severity, String className, String method, Throwable t)
    {
        if (severity <= enabledLogSeverityLevel)
        {
            logStream.println();

            // Uses print rather than println so the stack trace starts on the same line as the
            // header.
            logStream.print(getHeader(severity, className, method));
            t.printStackTrace(logStream);
            logStream.flush();
        }
    }

    public void critical(String cls, String mtd, String msg, Object[] params)
    {
        log(1000, cls, mtd, msg, params);
    }

    public void critical(String cls, String mtd, Throwable t)
    {
        log(1000, cls, mtd, t);
    }

    public void error(String cls, String mtd, String msg, Object[] params)
    {
        log(2000, cls, mtd, msg, params);
    }

    public void error(String cls, String mtd, Throwable t)
    {
        log(2000, cls, mtd, t);
    }

    public void warning(String cls, String mtd, String msg, Object[] params)
    {
        log(3000, cls, mtd, msg, params);
    }

    public void warning(String cls, String mtd, Throwable t)
    {
        log(3000, cls, mtd, t);
    }

    public void info(String cls, String mtd, String msg, Object[] params)
    {
        log(4000, cls, mtd, msg, params);
    }

    public void info(String cls, String mtd, Throwable t)
    {
        log(4000, cls, mtd, t);
    }

    public void debug(String cls, String mtd, String msg, Object[] params)
    {
        log(5000, cls, mtd, msg, params);
    }

    public void debug(String cls, String mtd, Throwable t)
    {
        log(5000, cls, mtd, t);
    }

    public void trace(String cls, String mtd, String msg, Object[] params)
    {
        log(6000, cls, mtd, msg, params);
    }

    public void trace(String cls, String mtd, Throwable t)
    {
        log(6000, cls, mtd, t);
    }

    /**
     * Generates header for message identification.
     */
    private String getHeader(int severity, String className, String method)
    {
        // Maps a severity to a name by thousands: 1000 to 1999 give CRITICAL (index 0), 2000 gives
        // ERROR, 6000 gives TRACE, and anything from 6001 up is clamped to index 5, so it is also
        // named TRACE.
        String sevStr = SEV_NAMES[Math.min((severity - 1) / 1000, 5)];
        // The shared Date is reset to the current time before each header rather than being
        // reallocated.
        now.setTime(System.currentTimeMillis());
        return MessageFormat.format(logHeaderFormat, now, sevStr, className, method);
    }
}

package org.ixvivik.exehda.services;

import java.text.MessageFormat;

import org.ixvivik.exehda.Exehda;

/**
 * Base of the middleware services. Every log call goes to the "logger" service, naming the
 * concrete subclass as its source; when no logger service can be had (no profile is active, or
 * the profile has none) the message is printed on System.err.
 */
public abstract class AbstractService implements Service {

    protected AbstractService() {
    }

    private Logger getLogger() {
        // No logger lookup is made when the profile declares no logger impl, so log calls fall
        // back to System.err.
        if (Exehda.getServiceProperty("logger", "impl", null) == null)
            return null;
        return (Logger)Exehda.getService("logger");
    }

    protected void log(int sev, String mtd, String msg, Object[] params) {
        Logger logger = getLogger();
        if (logger != null) {
            // getClass() names the concrete subclass, not AbstractService.
            logger.log(sev, this.getClass().getName(), mtd, msg, params);
        } else {
            // Without params the message prints as given. With params MessageFormat applies, so
            // braces mark arguments and single quotes act as quoting.
            System.err.println("[" + sev + "] at " + this.getClass().getName() + "." + mtd + ": "
                    + (params == null ? msg : MessageFormat.format(msg, params)));
        }
    }

    protected void log(int sev, String mtd, Throwable t) {
        Logger logger = getLogger();
        if (logger != null) {
            logger.log(sev, this.getClass().getName(), mtd, t);
        } else {
            System.err.print("[" + sev + "] at " + this.getClass().getName() + "." + mtd + ": ");
            // The stack trace also goes to System.err, after the prefix printed on the line above.
            t.printStackTrace();
        }
    }

    protected void log(int sev, String mtd, String msg) {
        // The cast sends the call to the array overload with no params, so the message is printed
        // unformatted.
        log(sev, mtd, msg, (Object[])null);
    }

    protected void log(int sev, String mtd, String msg, Object p1) {
        log(sev, mtd, msg, new Object[] { p1 });
    }

    protected void log(int sev, String mtd, String msg, Object p1, Object p2) {
        log(sev, mtd, msg, new Object[] { p1, p2 });
    }

    protected void log(int sev, String mtd, String msg, Object p1, Object p2, Object p3) {
        log(sev, mtd, msg, new Object[] { p1, p2, p3 });
    }
}

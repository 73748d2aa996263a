package org.ixvivik.exehda.services.ctxm;

import java.util.Hashtable;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.services.Collector;

/** An environment holds parameters that can be used within a context filter
  * using variable names. The environment for contexts retrieves its data from
  * the data collection sensors (i.e. collector interface). Observe that the
  * environment does not support intelligent context error recovery
  * mechanisms. In order to detect errors simple support is offered via the
  * methods "isDefined", "getLastModified", "isModifiedSince". */
public class Environment implements Collector.MonitoringConsumer {
    static final long ENTRY_CLEANUP_AGE = 1000L; // ms

    // the consumer id of the environment. It can be used to identify the sensors used in
    // the environment to all monitoring producers.
    private Collector.ConsumerId cid;
    // the environment variables.
    private Hashtable envVars = new Hashtable();
    // A cached entry for last accessed environment variable.
    private Entry lastAccessedEntry = new Entry("");
    // the last time when a snapshot of the environment was created.
    private long snapshotTimeStamp;



    public Environment() {
        // The environment registers with the collector as soon as it is built; finalize removes
        // that registration.
        cid = getCollector().addConsumer(this);
    }

    /**
     * CtxManagerImplNode.stop calls this directly to unregister from the collector.
     */
    public void finalize() {
        ((Collector) Exehda.getService("collector")).removeConsumer(cid);
    }

    // Access methods

    // basic access method to the data of an environment variable name of which
    // is contained in <code>s</code>.
    public final double getDouble(String s, double defaultValue, boolean typeconv) {
        Entry e = findEntry(s);
        // The stored value is returned only when its native type matches. Otherwise it is
        // converted if typeconv is set and the entry is defined, and the default is returned in
        // all other cases. For example, an int entry of 7 read with typeconv gives 7.0. Reading an
        // unknown name creates its entry, and may enable a sensor.
        return e.isDefinedAs(Entry.T_DOUBLE) ? e.getDouble(false) :
               e.isDefined() && typeconv ? e.getDouble(true) : defaultValue;
    }

    // basic access method to the data of an environment variable name of which
    // is contained in <code>s</code>.
    public final int getInt(String s, int defaultVal, boolean typeconv) {
        Entry e = findEntry(s);
        return e.isDefinedAs(Entry.T_INT) ? e.getInt(false) :
               e.isDefined() && typeconv ? e.getInt(true) : defaultVal;
    }

    // basic access method to the data of an environment variable name of which
    // is contained in <code>s</code>.
    public final long getLong(String s, long defaultVal, boolean typeconv) {
        Entry e = findEntry(s);
        return e.isDefinedAs(Entry.T_LONG) ? e.getLong(false) :
               e.isDefined() && typeconv ? e.getLong(true) : defaultVal;
    }

    // basic access method to the data of an environment variable name of which
    // is contained in <code>s</code>.
    public final String getString(String s, String defaultVal, boolean typeconv) {
        Entry e = findEntry(s);
        return e.isDefinedAs(Entry.T_STRING) ? e.getString(false) :
               e.isDefined() && typeconv ? e.getString(true) : defaultVal;
    }

    // Test whether the environmental variable <code>s</code> is defined.
    public final boolean isDefined(String s) {
        // This creates nothing. An entry made by an earlier read is defined only once it has a
        // value.
        Entry e = (Entry) envVars.get(s);
        return e != null && e.isDefined();
    }

    // Return the time of the last update of the environment
    // variable <code>s</code>.
    public final long getLastModified(String s) {
        // A missing entry is created, so a new name reports its creation time.
        return findEntry(s).getLastModified();
    }

    // Return whether the specified environment variable <code>s</code> has been
    // changed after the time <code>ts</code>.
    public final boolean isModifiedSince(String s, long ts) {
        return findEntry(s).getLastModified() > ts;
    }

    // Return the "native" type of the specified environment variable
    // <code>s</code>, or void if it is not present.
    public final Class getTypeOf(String s) {
        Entry e = (Entry) envVars.get(s);
        // Unlike findEntry, this lookup never creates an entry.
        return e != null ? e.getType() : void.class;
    }

    // Update method implementation.

    // fetch the data from the collector.
    public void update(long timeStamp, Collector.MonitoringData[] data) {
        // copy the data in the environment variables.
        synchronized (this) {
            for (int i = 0; i < data.length; i++) {
                // A null element marks the end of the valid data.
                if (data[i] == null) { break; } // skip the remaining indices.
                // Only variables that have already been requested have entries. Sensor data is
                // keyed by sensor name, which enableSensor maps to the same entry as "sensor:"
                // plus that name.
                Entry ee = (Entry) envVars.get(data[i].getSensor());
                if (ee != null) {
                    // store the value according to its data type.
                    Class type = data[i].getDataType();
                    if (int.class.equals(type)) {
                        ee.update(data[i].getInt(), data[i].getTimeStamp());
                    } else if (double.class.equals(type)) {
                        ee.update(data[i].getDouble(), data[i].getTimeStamp());
                    } else if (long.class.equals(type)) {
                        ee.update(data[i].getLong(), data[i].getTimeStamp());
                    } else if (String.class.equals(type)) {
                        ee.update(data[i].getString(), data[i].getTimeStamp());
                    }
                }
            }
            // This wakes the runner thread in CtxManagerImplNode.run, which waits on this
            // environment.
            this.notifyAll();
        }
        // clean expired environment entries.
        cleanEnvironment();
    }

    // locking methods and locking condition

    // lock the representation of the environment.
    public void lockSnapshot() {
        // note the time of snapshot creation.
        snapshotTimeStamp = System.currentTimeMillis();
    }

    // unlock the snapshot of the environment.
    public void unlockSnapshot() {}

    // return the time stamp of the current snapshot of the environment.
    public long getSnapshotTimeStamp() { return snapshotTimeStamp; }

    // Environment administration private methods.

    // mark the variable <code>env</code> as undefined at time <code>ts</code>.
    private final void undefine(String env, long ts) {
        findEntry(env).setUndefined(ts);
    }

    // find (or define new if not existing) the entry referenced by
    // <code>var</code> reference name and return it.
    private final Entry findEntry(String var) {
        // The entry looked up most recently is cached, which skips the hashtable on repeated reads
        // of the same name.
        if (lastAccessedEntry.getName().equals(var)) {
            return lastAccessedEntry;
        } else if ((lastAccessedEntry = (Entry) envVars.get(var)) == null) {
            lastAccessedEntry = new Entry(var);
            envVars.put(var, lastAccessedEntry);
            // "sensor:" is 7 characters, so "sensor:x" enables the sensor named "x".
            if (var.startsWith("sensor:")) {
                enableSensor(var.substring(7), lastAccessedEntry);
            }
        }
        return lastAccessedEntry;
    }

    // Enable the sensor <code>sn</code> in the environment and store its
    // fetched data in the entry <code>ee</code>.
    private final void enableSensor(String sn, Entry ee) {
        Collector.Sensor s = getCollector().getSensor(sn);
        if (s == null) {
            // The entry has already been stored under the requested name, so it stays in envVars
            // after this throws.
            throw new IllegalArgumentException("No such sensor :" + sn);
        }
        // The entry is stored under both the plain sensor name and the "sensor:" name, so update,
        // which is keyed by sensor name, fills the entry that filters read.
        envVars.put(s.getName(), ee);
        getCollector().setSensorEnabled(cid, s, true);
    }

    // Disable the sensor <code>var</code>; not implemented.
    private final void disableSensor(String var) {
        throw new NullPointerException("Not yet implemented.");
    }

    private final void cleanEnvironment() {}

    // access to the collector service.
    private final Collector getCollector() {
        return (Collector) Exehda.getService("collector");
    }

    // the class storing environmental variables.
    private class Entry {
        /**
         * A new entry gets a last-access time 10000 ms in the future.
         */
        static final long MIN_TTL = 10000; // ms
        // entry type identificators.
        static final int T_UNDEF = 0x00;
        static final int T_STRING = 0x01;
        static final int T_DOUBLE = 0x02;
        static final int T_LONG = 0x03;
        static final int T_INT = 0x04;

        Entry(String entryName) {
            this.entryName = entryName;
            entryType = T_UNDEF;
            entryLastModified = System.currentTimeMillis();
            // For example, an entry created at time 1000 gets a last-access time of 11000.
            entryLastAccessed = entryLastModified + MIN_TTL;
        }


        final String getName() { return entryName; }

        final long getLastModified() { return entryLastModified; }
        final long getLastAccessed() { return entryLastAccessed; }

        // entry type related methods
        final boolean isDefined() { return entryType != T_UNDEF; }
        final boolean isDefinedAs(int type) { return entryType == type; }
        final Class getType() {
            switch (entryType) {
            case T_STRING: return String.class;
            case T_DOUBLE: return double.class;
            case T_LONG:   return long.class;
            case T_INT:    return int.class;
            default:       return void.class;
            }
        }

        /**
         * Only the type is reset; the stored value fields keep their old contents.
         */
        final void setUndefined(long ts) {
            entryLastModified = ts; entryType = T_UNDEF;
        }

        // update methods
        final void update(String val, long ts) {
            // Each update sets the native type. Fields of other types keep stale values that typed
            // reads no longer reach.
            entryType = T_STRING; entryLastModified = ts; stringValue = val;
        }

        final void update(double val, long ts) {
            entryType = T_DOUBLE; entryLastModified = ts; doubleValue = val;
        }

        final void update(long val, long ts) {
            entryType = T_LONG; entryLastModified = ts; longValue = val;
        }

        final void update(int val, long ts) {
            entryType = T_INT; entryLastModified = ts; intValue = val;
        }

        // get methods
        final String getString(boolean typeconv) {
            updateAccessTime();
            // A numeric value is converted with toString. An undefined entry returns stringValue,
            // which may be null.
            if (typeconv) {
                switch (entryType) {
                case T_DOUBLE: return Double.toString(doubleValue);
                case T_LONG:   return Long.toString(longValue);
                case T_INT:    return Integer.toString(intValue);
                default:       return stringValue;
                }
            } else { return stringValue; }
        }

        final double getDouble(boolean typeconv) {
            updateAccessTime();
            if (typeconv) {
                switch (entryType) {
                case T_LONG:   return longValue;
                // A non-numeric string throws NumberFormatException; the parses below do the same.
                case T_STRING: return Double.valueOf(stringValue).
                                      doubleValue();
                case T_INT:    return intValue;
                default:       return doubleValue;
                }
            } else { return doubleValue; }
        }

        final long getLong(boolean typeconv) {
            updateAccessTime();
            if (typeconv) {
                switch (entryType) {
                // The cast truncates toward zero, so 2.9 becomes 2.
                case T_DOUBLE: return (long) doubleValue;
                case T_STRING: return Long.parseLong(stringValue);
                case T_INT:    return intValue;
                default:       return longValue;
                }
            } else { return longValue; }
        }

        final int getInt(boolean typeconv) {
            updateAccessTime();
            if (typeconv) {
                switch (entryType) {
                case T_DOUBLE: return (int) doubleValue;
                // The cast keeps the low 32 bits, so 4294967297L becomes 1.
                case T_LONG:   return (int) longValue;
                case T_STRING: return Integer.parseInt(stringValue);
                default:       return intValue;
                }
            } else { return intValue; }
        }


        private final void updateAccessTime() {
            // record the current snapshot time as the last access time.
            entryLastAccessed = Environment.this.getSnapshotTimeStamp();
        }

        // the entry name.
        private String entryName;
        // the entry type. For any particular variable only one can store its
        // value.
        private int entryType;
        private long entryLastModified;
        private long entryLastAccessed;
        // the data contents of the simple types.
        private double doubleValue;
        private long longValue;
        private int intValue;
        private String stringValue;
    }

}

/*
 * Declares the monitoring service together with the serializable values passed through it.
 * Monitors are registered with addMonitor and expose sensors, and a consumer registered with
 * addConsumer gets a ConsumerId. The per-consumer calls (enabling, setting parameters, probing,
 * installing sensors) take that id as their first argument. Sensors, sensor parameters and
 * consumer ids define equals and hashCode over their fields, so they can serve as hash table keys.
 */
package org.ixvivik.exehda.services;

import java.io.Serializable;
import java.util.Hashtable;

import org.ixvivik.exehda.ResourceName;

/**
 * The monitoring service ("collector"): monitors provide sensors; consumers enable the sensors
 * they want and receive, every quantum, the values that changed.
 */
public interface Collector {

    /**
     * A source of sensors. quantumExpired() is called once per quantum, before the sensors are
     * probed.
     */
    interface Monitor {
        ResourceName getName();
        Sensor[] getSensors();
        Sensor getSensor(String name);
        SensorParameter[] getSensorParameters(Sensor s);
        Object getSensorParameter(SensorParameter p);
        void setSensorParameter(SensorParameter p, Object v);
        void setSensorEnabled(Sensor s, boolean enable);
        boolean isSensorEnabled(Sensor s);
        /** Fills d (or a new datum when d is null) with the sensor's value and returns it. */
        MonitoringData probeSensor(Sensor s, MonitoringData d);
        void installSensor(String name, String impl, Hashtable params);
        void quantumExpired();
    }

    /**
     * Receives the changed values; the array ends at its first null entry.
     */
    interface MonitoringConsumer {
        void update(long timeStamp, MonitoringData[] data);
    }

    /**
     * A sensor: its name, the type of its values and the key its provider knows it by.
     */
    class Sensor implements Serializable {
        private ResourceName name;
        private Class type;
        private Object key;

        public Sensor(ResourceName name, Class type, Object key) {
            this.name = name;
            this.type = type;
            this.key = key;
        }

        public ResourceName getName() {
            return name;
        }

        public Class getType() {
            return type;
        }

        public Object getKey() {
            return key;
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof Sensor))
                return false;
            Sensor s = (Sensor)o;
            // Equality uses name and key only, so two sensors that differ only in type are equal;
            // a null key equals only another null key.
            return name.equals(s.name) && (key == null ? s.key == null : key.equals(s.key));
        }

        public int hashCode() {
            // Hashes the same two fields as equals, with 0 standing for a null key, so equal
            // sensors hash alike.
            return name.hashCode() ^ (key == null ? 0 : key.hashCode());
        }

        public String toString() {
            // A null type prints as null instead of throwing.
            return "Sensor{" + name + ", " + (type == null ? null : type.getName()) + ", key=" + key + "}";
        }
    }

    class SensorParameter implements Serializable {
        private Sensor sensor;
        private String name;

        public SensorParameter(Sensor sensor, String name) {
            this.sensor = sensor;
            this.name = name;
        }

        public Sensor getSensor() {
            return sensor;
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof SensorParameter))
                return false;
            SensorParameter p = (SensorParameter)o;
            // A parameter is identified by its sensor and its name; a null sensor or name in this
            // object makes equals throw NullPointerException.
            return sensor.equals(p.sensor) && name.equals(p.name);
        }

        public int hashCode() {
            return sensor.hashCode() ^ name.hashCode();
        }
    }

    /**
     * Identifies a consumer of a collector. Copies received from remote callers are equal to the
     * original.
     */
    class ConsumerId implements Serializable {
        private Object id;
        private ResourceName collectorName;
        private Object info;

        public ConsumerId(Object id, ResourceName collectorName, Object info) {
            this.id = id;
            this.collectorName = collectorName;
            this.info = info;
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof ConsumerId))
                return false;
            ConsumerId c = (ConsumerId)o;
            // The info object takes no part in equality; id and collectorName must be non-null
            // here.
            return id.equals(c.id) && collectorName.equals(c.collectorName);
        }

        public int hashCode() {
            // Hashing only id stays consistent with equals, as equal ids give equal hashes
            // whatever the collector.
            return id.hashCode();
        }

        public String toString() {
            return "ConsumerId{" + id + "@" + collectorName + "}";
        }
    }

    /**
     * One value of a sensor (an int, long, double or String) and the time it was taken.
     */
    class MonitoringData implements Serializable {
        /**
         * The name of the sensor that produced this value; fixed at construction and left
         * unchanged by copy.
         */
        private ResourceName sensor;
        /**
         * Stays 0 until setTimeStamp or copy sets it.
         */
        private long timeStamp;
        /**
         * Tells which setter ran last, null before any; int and long values share longValue, while
         * doubles use doubleValue.
         */
        private Class dataType;
        private long longValue;
        private double doubleValue;
        private String stringValue;

        public MonitoringData(ResourceName sensor) {
            this.sensor = sensor;
        }

        public ResourceName getSensor() {
            return sensor;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public Class getDataType() {
            return dataType;
        }

        public void setInt(int v) {
            dataType = int.class;
            longValue = v;
        }

        public int getInt() {
            // A double is truncated toward zero, so 3.7 gives 3; a long is narrowed, so 5000000000
            // gives 705032704.
            return (dataType == double.class) ? (int)doubleValue : (int)longValue;
        }

        public void setLong(long v) {
            dataType = long.class;
            longValue = v;
        }

        public long getLong() {
            return (dataType == double.class) ? (long)doubleValue : longValue;
        }

        public void setDouble(double v) {
            dataType = double.class;
            doubleValue = v;
        }

        public double getDouble() {
            // An int or long is widened to double, which can lose precision above 2^53.
            return (dataType == double.class) ? doubleValue : longValue;
        }

        public void setString(String v) {
            dataType = String.class;
            stringValue = v;
        }

        /**
         * A number becomes text through String.valueOf, so setInt(7) reads back as "7" and
         * setDouble(7) as "7.0"; before any setter it gives null.
         */
        public String getString() {
            if (dataType == String.class)
                return stringValue;
            if (dataType == double.class)
                return String.valueOf(doubleValue);
            return (dataType == null) ? null : String.valueOf(longValue);
        }

        /** Copies the value, its type and the time stamp of src. */
        public void copy(MonitoringData src) {
            // The sensor name is not copied, so the target keeps reporting its own sensor.
            dataType = src.dataType;
            longValue = src.longValue;
            doubleValue = src.doubleValue;
            stringValue = src.stringValue;
            timeStamp = src.timeStamp;
        }

        public boolean valueEquals(MonitoringData d) {
            // Values of different types never match, even 7 as an int against 7 as a long.
            if (d == null || dataType != d.dataType)
                return false;
            if (dataType == String.class)
                return stringValue == null ? d.stringValue == null : stringValue.equals(d.stringValue);
            // Numeric values need both number fields equal; a NaN double never matches, since NaN
            // == NaN is false.
            return longValue == d.longValue && doubleValue == d.doubleValue;
        }

        public String toString() {
            return "MonitoringData{" + sensor + "=" + getString() + " @" + timeStamp + "}";
        }
    }

    Sensor[] getSensors();
    Sensor getSensor(String simpleName);
    SensorParameter[] getSensorParameters(Sensor s);
    Object getSensorParameter(SensorParameter p);
    /**
     * These calls take the ConsumerId that addConsumer returns, naming the consumer they are made
     * for.
     */
    void setSensorParameter(ConsumerId c, SensorParameter p, Object v);
    void setSensorEnabled(ConsumerId c, Sensor s, boolean enable);
    boolean isSensorEnabled(ConsumerId c, Sensor s);
    MonitoringData probeSensor(ConsumerId c, Sensor s, MonitoringData d);
    void installSensor(ConsumerId c, String name, String impl, Hashtable params);
    void addMonitor(Monitor m);
    void removeMonitor(Monitor m);
    ConsumerId addConsumer(MonitoringConsumer callback);
    void removeConsumer(ConsumerId c);
}

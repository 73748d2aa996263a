/*
 * Exposes a fixed set of JVM readings as collector sensors of a monitor named under the local
 * host: five system properties, free heap, total heap and the GUI mode. Each reading lives in a
 * RuntimeSensor subclass. quantumExpired calls update on every one to cache a fresh value, and
 * probeSensor copies that cached value into a MonitoringData, so probes between updates return the
 * same value. The public Collector.Sensor built for a reading carries the RuntimeSensor itself as
 * its key, and calls that take a Sensor use that key to get back to it.
 */
package org.ixvivik.exehda.services.primos;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Vector;

import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.Collector;

/**
 * Simple JVM monitor sensors.
 * <p>
 * None of the following sensors need synchronization and locking primitives.
 * <br>
 * This sensors are also classes because we want reflection / introspection
 * opportunities.
 */
public class JavaRuntimeMonitor implements Collector.Monitor {
	public JavaRuntimeMonitor() {
		super();

		// build name
		ResourceName.NameSpace nsLocalHost = HostId.getLocalHost().toNameSpace();

		name = new ResourceName("monitor",
					MONITOR_NAME, nsLocalHost);
		// Sensor names are placed in a namespace built from this monitor's common name under the
		// local host namespace, so every name made by makeSensor is scoped to this monitor.
		nspace = new ResourceName.NameSpace(name.getCommonName(), nsLocalHost);

		// init fields
		sensorsByName = new Hashtable();

		// This must follow the creation of sensorsByName, because loadSensors fills that table.
		loadSensors();
	}

	public ResourceName getName() {
		return name;
	}

	public Collector.Sensor[] getSensors() {
		// New Sensor wrappers are built on every call, one per entry in sensors and in the same
		// order.
		Collector.Sensor[] sa = new Collector.Sensor[sensors.length];
		
		for (int i = 0; i < sa.length; i++) {
			sa[i] = makeSensor(sensors[i]);
		}

		return sa;
	}

	public Collector.Sensor getSensor(String sname) {
		return makeSensor(findRuntimeSensor(sname));
	}

	public Collector.SensorParameter[] getSensorParameters(Collector.Sensor s) {
		// None of these sensors take parameters, so the list is empty and any parameter lookup
		// fails.
		return new Collector.SensorParameter[] {};
	}

	public Object getSensorParameter(Collector.SensorParameter p) {
		throw new IllegalArgumentException("No such sensor parameter");
	}

	public void setSensorParameter(Collector.SensorParameter p, Object v) {
		// nothing to throw
	}

	public void setSensorEnabled(Collector.Sensor s, boolean enable) {
		findRuntimeSensor(s).setEnabled(enable);

	}

	public boolean isSensorEnabled(Collector.Sensor s) {
		return findRuntimeSensor(s).isEnabled();
	}

	public Collector.MonitoringData probeSensor(Collector.Sensor s, Collector.MonitoringData d) {
		// A null d gets a fresh MonitoringData named after the sensor; otherwise the caller's
		// object is filled in and returned, so it can be reused across probes.
		if (d == null) {
			d = new Collector.MonitoringData(s.getName());
		}

		// This copies the value cached at the last update and does not read the runtime again.
		findRuntimeSensor(s).probe(d);

		return d;
	}

	public void installSensor(String name, String impl, Hashtable params) {
		throw new NullPointerException("Operation not supported.");
	}

	public void quantumExpired() {
		// Refreshes each sensor's cached value in array order; the GUI mode sensor skips this
		// unless it is enabled and its mode is not yet set.
		for (int i = 0; i <  sensors.length; i++) {
			sensors[i].update();
		}
	}

	/*
	 * Privates.
	 */
	/**
	 * Initialize our sensor set.
	 */
	private final void loadSensors() {
			// Each sensor goes both into the ordered list, which fixes the order getSensors
			// returns, and into sensorsByName under its full name; for example the java.version
			// property is filed as "runtime.java.version".
			RuntimeSensor rs = null;
			Vector sset = new Vector();
			// make all our sensor objects
			sset.addElement(rs = new SysPropSensor("java.version"));
			sensorsByName.put(rs.getName(), rs);
			sset.addElement(rs = new SysPropSensor("java.vendor"));
			sensorsByName.put(rs.getName(), rs);
			sset.addElement(rs = new SysPropSensor("os.name"));
			sensorsByName.put(rs.getName(), rs);
			sset.addElement(rs = new SysPropSensor("os.version"));
			sensorsByName.put(rs.getName(), rs);
			sset.addElement(rs = new SysPropSensor("os.arch"));
			sensorsByName.put(rs.getName(), rs);
			sset.addElement(rs = new RuntimeFreeMemSensor());
			sensorsByName.put(rs.getName(), rs);
			sset.addElement(rs = new RuntimeTotalMemSensor());
			sensorsByName.put(rs.getName(), rs);
			sset.addElement(rs = new GuiModeSensor());
			sensorsByName.put(rs.getName(), rs);
	
			// assign this sensors atomically to this monitor object
			sensors = new RuntimeSensor[sset.size()];
			// The array is filled only here and is never replaced, so its length of eight fixes
			// the sensor count.
			sset.copyInto(sensors);
	}

	private final Collector.Sensor makeSensor(RuntimeSensor rsen) {
		// The RuntimeSensor object itself is passed as the key, and findRuntimeSensor(Sensor)
		// later casts it back.
		return new Collector.Sensor(
				new ResourceName("sensor", rsen.getName(), nspace),
				rsen.getType(),
				rsen);
	}

	/**
	 * Looks up a runtime sensor by its name.
	 */
	private final RuntimeSensor findRuntimeSensor(String name) {
		// Lookups use full names such as "runtime.os.name"; an unknown name ends in a
		// NullPointerException with "No such sensor".
		RuntimeSensor rsen = (RuntimeSensor) sensorsByName.get(name);

		if (rsen != null) {
			return rsen;
		}

		// not found
		throw new NullPointerException("No such sensor");
	}

	private final RuntimeSensor findRuntimeSensor(Collector.Sensor s) {
		// the sensor key is the runtime sensor itself
		RuntimeSensor rsen = (RuntimeSensor) s.getKey();

		// A key that is not a RuntimeSensor fails the cast above with ClassCastException; only a
		// null key reaches the throw below.
		if (rsen != null) {
			return rsen;
		}

		// not found
		throw new NullPointerException("No such sensor");
	}
	


	/*
	 * Static nested classes.
	 */
	/**
	 * Base sensor.
	 */
	abstract static class RuntimeSensor {
		/**
		 * The full sensor name, also used as the key in sensorsByName.
		 */
		protected final String name;


		public RuntimeSensor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean e) {
			enabled = e;
		}

		public abstract Class getType();
		public abstract void update();
		public abstract void probe(Collector.MonitoringData d); 

		/**
		 * Every sensor starts disabled; apart from isEnabled, only the GUI mode sensor's update
		 * reads this flag.
		 */
		protected boolean enabled = false;
	}

	/**
	 * SysPropSensor.
	 */
	static class SysPropSensor extends RuntimeSensor  {
		public SysPropSensor(String p) {
			// The sensor name prefixes the property with "runtime.", while propName keeps the bare
			// key passed to System.getProperty.
			super(new StringBuffer().append("runtime.").append(p).toString());
			propName = p;
			propValue = null;
		}

		public Class getType() {
			return String.class;
		}

		public void update() {
			// The property is read again on every update; an unset property leaves propValue null,
			// and probe then stores that null.
			propValue = System.getProperty(propName);
		}

		public void probe(Collector.MonitoringData data) {
			data.setString(propValue);
		}

		private final String propName;
		private String propValue;
	}


	/**
	 * RuntimeFreeMemSensor.
	 */
	static class RuntimeFreeMemSensor extends RuntimeSensor {
		public RuntimeFreeMemSensor() {
			super("runtime.freeMemory");
		}

		public Class getType() {
			return long.class;
		}

		public void update() {
			// freeMemory gives the bytes free in the current heap, which change as the heap grows
			// or objects are collected.
			freeMem = Runtime.getRuntime().freeMemory();
		}

		public void probe(Collector.MonitoringData data) {
			data.setLong(freeMem);
		}

		private long freeMem;
	}

	/**
	 * RuntimeTotalMemSensor.
	 */
	static class RuntimeTotalMemSensor extends RuntimeSensor {
		public RuntimeTotalMemSensor() {
			super("runtime.totalMemory");
		}

		public Class getType() {
			return long.class;
		}

		public void update() {
			// totalMemory is the heap currently reserved, in bytes, and it can grow as the JVM
			// expands the heap.
			totalMem = Runtime.getRuntime().totalMemory();
		}

		public void probe(Collector.MonitoringData data) {
			data.setLong(totalMem);
		}

		private long totalMem;
	}

	static class GuiModeSensor extends RuntimeSensor {
		public GuiModeSensor() {
			super("runtime.gui.awt.mode");

			update();
		}

		public Class getType() {
			return String.class;
		}

		public void update() {
			// Since enabled starts false, the call from the constructor leaves mode null; the mode
			// is worked out on the first update after enabling and then kept.
			if (enabled && mode == null) {
				// determine in which mode is GUI executing
				try {
					Class.forName("java.awt.Frame");
					// check screen size
					Toolkit t = Toolkit.getDefaultToolkit();
					Dimension ssz = t.getScreenSize();
					// A 1024x768 screen gives "high res"; a side of 500 or less, as in 800x480,
					// gives "low res".
					mode = ssz.width > 500 && ssz.height > 500 ? "high res" : "low res";
					try {
						Class.forName("javax.swing.JFrame");
						mode = "swing-" + mode;
					} catch (ClassNotFoundException e) {
						mode = "awt-" + mode;
					}
				} catch (Exception e) {
					// Any failure, such as AWT being absent or the screen size not being
					// available, sets "none", which also stops later updates from trying again.
					mode = "none";
				}
			}
		}

		public void probe(Collector.MonitoringData data) {
			data.setString(mode);
		}

		private String mode;
	}

	/**
	 * Sensor lookup by name.
	 */
	private Hashtable sensorsByName;

	/*
	 * Data
	 */
	private final String MONITOR_NAME = "PrimosJavaRuntimeMonitor";

	private ResourceName name;
	private ResourceName.NameSpace nspace;
	private RuntimeSensor[] sensors;
}

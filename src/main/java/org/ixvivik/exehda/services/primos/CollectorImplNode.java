package org.ixvivik.exehda.services.primos;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ixvivik.exehda.Exehda;
import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.AbstractService;
import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.Worb;

/**
 * Service implementation for {@link Collector} interface.
 *
 * <p>The service is exported through the worb under the name "collector".
 * Monitors listed in the "monitor.N" collector properties are loaded at start.
 * On every quantum the enabled sensors are probed and the data that changed is
 * handed to each registered {@link Collector.MonitoringConsumer}.</p>
 */
public class CollectorImplNode extends AbstractService implements Collector, Runnable {
	/**
	 * Monitor properties are read as "monitor.0", "monitor.1" and so on; loading stops at the
	 * first missing index, so a gap hides every later entry.
	 */
	private final static int MAX_BOOTSTRAP_MONITORS = 32;
	private final static long DFLT_QUANTUM_MS = 2000;
	
	public CollectorImplNode() {
		super();

		monitorsSet = new Hashtable();
		sensorsByKey = new Hashtable();
		consumersById = new Hashtable();
	}

	public void start() {
		// load bootstrap Monitors
		for (int i=0; i < MAX_BOOTSTRAP_MONITORS; i++) {
			String mclass;

			// A missing property ends the loop with break, so "monitor.3" is never read if
			// "monitor.2" is absent.
			if ((mclass = Exehda.getServiceProperty("collector", 
								new StringBuffer()
									.append("monitor.")
									.append(i).toString(), null)) == null) {
				break;
			}
		
			// A monitor that fails to load or construct is logged and skipped, and loading goes on
			// with the next index.
			try {
				Monitor m = (Monitor) Class.forName(mclass).newInstance();
	
				addMonitor(m);
				log(4000, "start()", "Loaded monitor {0}", mclass);
			} catch (Exception e) {
				log(2000, "start()", 
					new StringBuffer()
						.append("Failed to load monitor #")
						.append(i).toString());
				log(2000, "start()", e);
			}
		}

		// the collector has a well known name
		Worb worb = (Worb)Exehda.getService("worb");

		worb.exportService(this,
						Collector.class,
						"collector");

		// start the pooling timer
		poolingTimer = new Timer(this, DFLT_QUANTUM_MS);
		poolingTimer.start();
	}

	public void stop() {
		// Only the timer is interrupted; monitors, sensors and consumers stay registered.
		poolingTimer.interrupt();
	}

	/**
	 * Collector input.
	 * Attempts to increase throughput by means of internal buffering
	 * and pre formatted MonitoringData objects.
	 */
	public void run() {
		// tell everyone we're about to start a quantum timer ticker.
		for (Enumeration emon = monitors(); emon.hasMoreElements();) {
			Monitor m = (Monitor) emon.nextElement();

			// Monitors refresh their sensor values before any sensor is probed below, so probes
			// read the values of this quantum.
			m.quantumExpired();
		}

		// One timestamp is shared by every datum and every consumer update in this quantum.
		long tsNow = System.currentTimeMillis();

		int i = 0;		// index over the bulk array

		// under the lock of addMonitor and removeMonitor, so no sensor comes in after the sizing
		synchronized (this) {
			// is the monitoring data array big enough?
			if (mdataBuff.length < sensorsByKey.size() + 1) { // +1 for null EOL
				mdataBuff = new MonitoringData[sensorsByKey.size() + 1];
			}
			
			// ok, well build the data in mdataBuff
			for (Enumeration esen = sensorsByKey.elements();esen.hasMoreElements();) {
				MetaSensor s = (MetaSensor)esen.nextElement();

				if (s.isEnabled()) {
					// expect data object to be set up already
					MonitoringData d = s.probe(null);

					// Only sensors whose value differs from the last pushed one go into the buffer.
					// update() then records the current value as the last pushed one.
					if (s.checkStateChanged()) {
						s.update(tsNow);
						d.setTimeStamp(tsNow);
						mdataBuff[i++] = d;
					}
				}
			}
		}

		/*
		 * add EOL
		 * watch out data inner objects lifecycle
		 */
		mdataBuff[i] = null;

		// Consumers are called only when at least one sensor changed. They read up to the null
		// entry, because slots after it may hold stale data.
		if (i > 0) {
			// notify every consumer
			for (Enumeration econ = consumersById.elements(); econ.hasMoreElements();) {
				MetaConsumer c = (MetaConsumer)econ.nextElement();

				c.update(tsNow, mdataBuff);

				log(5000, "run", "invoking update on MetaConsumer {0}", c);
			}
		}
	}

	public ResourceName getName() {
		return new ResourceName("service",
					"collector", HostId.getLocalHost().toNameSpace());
	}

	public synchronized Sensor[] getSensors() {
		// The array is sized from the table under this object's lock, so the fill loop below
		// matches it as long as the table is only changed by synchronized methods.
		Sensor[] result = new Sensor[sensorsByKey.size()];
		Enumeration enumeration = sensorsByKey.elements();

		for (int i = 0; enumeration.hasMoreElements();i++) {
			result[i] = ((MetaSensor)enumeration.nextElement()).getPublicSensor();
		}

		return result;
	}

	/*
	 * Getting and using sensors.
	 */
	public Sensor getSensor(String name) {
		for (Enumeration senum = sensorsByKey.elements(); senum.hasMoreElements();) {
			Sensor s = ((MetaSensor)senum.nextElement()).getPublicSensor();

			// The match is on the simple name only. If two monitors provide sensors with the same
			// simple name, whichever the table enumerates first is returned.
			if (name.equals(s.getName().getSimpleName())) {
				return s;
			}
		}

		return null;
	}

	public SensorParameter[] getSensorParameters(Sensor s) {
		return findMetaSensor(s).getParameters();
	}

	public Object getSensorParameter(SensorParameter p) {
		return findMetaSensor(p.getSensor()).getParameter(p);
	}

	public void setSensorParameter(ConsumerId c, SensorParameter p, Object v) {
		// A null consumer id is rejected before the sensor lookup, so a bad id fails even for an
		// unknown sensor.
		if (c == null) {
			throw new IllegalArgumentException("Invalid consumer id");
		}

		findMetaSensor(p.getSensor()).setParameter(c,p,v);
	}

	public void setSensorEnabled(ConsumerId cid, Sensor s, boolean enable) {
		if (cid == null) {
			throw new IllegalArgumentException("Invalid consumer id");
		}

		MetaConsumer c = (MetaConsumer)consumersById.get(cid);

		// An unknown consumer id is silently ignored; an unknown sensor throws
		// IllegalArgumentException from findMetaSensor.
		if (c == null) {
			return;
		}

		MetaSensor ms = findMetaSensor(s);

		if (enable) {
			c.addEnabledSensor(ms);
		} else {
			c.removeEnabledSensor(ms);
		}
	}

	public boolean isSensorEnabled(ConsumerId c, Sensor s) {
		if (c == null) {
			throw new IllegalArgumentException("Invalid consumer id");
		}

		// The enabled state belongs to the sensor as a whole, not to the given consumer.
		return findMetaSensor(s).isEnabled();
	}

	public MonitoringData probeSensor(ConsumerId c, Sensor s, MonitoringData d) {
		if (c == null) {
			throw new IllegalArgumentException("Invalid consumer id");
		}

		return findMetaSensor(s).probe(d);
	}

	/*
	 * Installing sensors
	 */
	public void installSensor(ConsumerId c, String name, String impl, Hashtable params) {
		throw new NullPointerException("Not yet implemented");
	}

	/*
	 * Monitor management
	 */
	public synchronized void addMonitor(Monitor m) {
		log(5000, "addMonitor", "entering");
		// Adding a monitor twice does not register its sensors again, but quantumExpired is still
		// called on it.
		if (monitorsSet.get(m) == null) {
			// add to set
			monitorsSet.put(m, m);
			// fill sensor set
			Sensor sensors[] = m.getSensors();
			log(5000, "addMonitor", "sensors.length={0}", "" + sensors.length);
			for (int i = 0; i < sensors.length; i++) {
				// Each registration creates a fresh MetaSensor with a new key, so sensors are told
				// apart by key, not by name.
				registerSensor(m, sensors[i]);
			}
			log(5000, "addMonitor", "sensorsByKey.size()={0}", "" + sensorsByKey.size());
		}
	
		// give monitor a chance to set up
		m.quantumExpired();
		log(5000, "addMonitor", "leaving");
	}

	public synchronized void removeMonitor(Monitor m) {
		if (monitorsSet.get(m) != null) {
			Enumeration senum;
			Vector toRemove = new Vector();

			// remove all sensors from m
			for (senum = sensorsByKey.elements(); senum.hasMoreElements();) {
				MetaSensor sh = (MetaSensor) senum.nextElement();
	
				// Sensors are collected first and removed afterwards, so the table is not changed
				// while its enumeration is running.
				if (m == sh.getProvider()) {
					toRemove.add(sh);
				}
			}

			for (senum = toRemove.elements(); senum.hasMoreElements();) {
				sensorsByKey.remove(((MetaSensor) senum.nextElement()).getKey());
			}

			// remove from set
			monitorsSet.remove(m);
		}
	}

	/*
	 * Callback registration
	 */
	public ConsumerId addConsumer(MonitoringConsumer callback) {
		log(5000, "addConsumer", "consumersById.size()={0}", "" + consumersById.size()); 
		// Consumer ids come from a static counter, so they are unique across collector instances
		// within one class loader.
		MetaConsumer c = new MetaConsumer(genConsumerId(), callback);

		consumersById.put(c.getId(), c);

		log(5000, "addConsumer", "consumersById.size()={0}", "" + consumersById.size()); 

		log(5000, "addConsumer", "consumersById={0}", consumersById);

		return c.getId();
	}

	public void removeConsumer(ConsumerId c) {
		MetaConsumer mc = (MetaConsumer)consumersById.remove(c);

		// release the sensors this consumer enabled
		if (mc != null) {
			mc.removeAllSensors();
		}
	}

	/*
	 * Privates.
	 */
	private final Enumeration monitors() {
		return monitorsSet.keys();
	}
	
	/**
	 * The lookup uses the public sensor key, so only Sensor objects handed out by this collector
	 * are found.
	 */
	private final MetaSensor findMetaSensor(Sensor s) {
		MetaSensor ms = (MetaSensor)sensorsByKey.get(s.getKey());

		if (ms == null) {
			throw new IllegalArgumentException("No such sensor");
		}

		return ms;
	}

	private final void registerSensor(Monitor m, Sensor s) {
		MetaSensor ms = new MetaSensor(s, m);

		sensorsByKey.put(ms.getKey(), ms);
	}
	
	/**
	 * The counter starts at the current time in milliseconds; it is taken under the class lock,
	 * as it is shared by every instance.
	 */
	private final ConsumerId genConsumerId() {
		// you couldn't possibly create more than 2.**64 consumers simultaneously maybe.
		synchronized (CollectorImplNode.class) {
			return new ConsumerId(new Long(nextConsumerID++), getName(), null);
		}
	}
	
	private final boolean checkParameterAssignAllowed(SensorParameter p, Object v) {
		throw new NullPointerException("Not yet implemented");
	}

	// drives run() once every quantum
	private Timer poolingTimer;

	private Hashtable monitorsSet;
	private Hashtable sensorsByKey;
	private Hashtable consumersById;
	/*
	 * This buffer contains a bulk of sensor results drawed up from 
	 * the current monitors assigned to the collector.
	 * It is expected to grow up to the number of sensos hosted by the monitors
	 * but due to sensor enabling and disabling feature will be a minimum of the
	 * current enabled sensors.
	 * <p>
	 * The MonitoringData object are reused for perfomance and memory purposes, so there is
	 * no guarantee that an address of one MonitoringData will refer to the same datum
	 * by the time a consumer callback is being executed.  
	 */
	private MonitoringData[] mdataBuff = new MonitoringData[1];

	/*
	 * This counter is a temporal approach to the problem of uniquely identify
	 * different consumers. it should mean nothing and consumer cannot attempt to
	 * infer anything.
	 */
	private static long nextConsumerID = System.currentTimeMillis();
}

package org.ixvivik.exehda.services.primos;

import java.util.Enumeration;
import java.util.Hashtable;

import org.ixvivik.exehda.services.Collector;

/**
 * Interface from sensor user to sensor origin and vice versa.
 * <p>
 * This class hides public and private sensor (concept) difference. The public
 * sensor gets its own key while probing and configuration are forwarded to the
 * providing monitor through the private sensor.
 * <p>
 * Parameter values set by consumers are kept in a stack per parameter, whose
 * first entry is the value the monitor reported initially.
 */
class MetaSensor {

	public MetaSensor(Collector.Sensor pvtSensor, Collector.Monitor provider) {
		super();

		this.pvtSensor = pvtSensor;
		this.provider = provider;
		// initial state comes from the provider
		enabled = provider.isSensorEnabled(pvtSensor);
		nConsumers = 0;
		initPubSensor();
		// currentData is filled in place by each probe(null); a null lastData means no value has
		// been pushed yet.
		currentData = new Collector.MonitoringData(pubSensor.getName());
		lastData = null;
		initParamTable();
	}
	
	public Collector.Sensor getPublicSensor() {
		return pubSensor;
	}

	public Object getKey() {
		return pubSensor.getKey();
	}


	/**
	 * Copies the current value into lastData, so that later calls to checkStateChanged compare
	 * against it.
	 */
	public void update(long timeStamp) {
		currentData.setTimeStamp(timeStamp);

		if (lastData == null) {
			lastData = new Collector.MonitoringData(pubSensor.getName());
		}

		lastData.copy(currentData);
	}

	/**
	 * Checks whether current data has changed state
	 * w/r to last push.
	 * <p>
	 * Collector uses this to check whether its proper to send data to
	 * client callbacks.
	 */
	public boolean checkStateChanged() {
		// With lastData null, the comparison reports the data as changed, so the first probe after
		// enabling or a new consumer is pushed.
		return !currentData.valueEquals(lastData);
	}

	public synchronized void addConsumer(Collector.ConsumerId c) {
		nConsumers++;
		// forget the last pushed data
		lastData = null;
	}

	public synchronized void removeConsumer(Collector.ConsumerId c) {
		// drop the configurations pushed by this consumer; the provider gets back the value
		// then on top of the stack when this consumer's value was there
		for (Enumeration psenum = confsByParam.keys();
				psenum.hasMoreElements();) {
			Collector.SensorParameter p = (Collector.SensorParameter) psenum.nextElement();
			ConfStack cs = (ConfStack) confsByParam.get(p);
			Object top = cs.top();

			cs.clean(c);
			if (cs.top() != top) {
				provider.setSensorParameter(p, cs.top());
			}
		}

		// disable the sensor once no consumer is left
		if(--nConsumers == 0) {
			setEnabled(false);
		}
	}

	public synchronized void setEnabled(boolean enable) {
		if (enable) {
			lastData = null;
		}

		provider.setSensorEnabled(pvtSensor, enable);
		// The state is read back from the provider, which may refuse the change.
		enabled = provider.isSensorEnabled(pvtSensor);
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	public synchronized Collector.SensorParameter[] getParameters() {
		throw new NullPointerException("Not yet implemented");
	}
	
	public Object getParameter(Collector.SensorParameter p) {
		throw new NullPointerException("Not yet implemented");
	}

	public synchronized void setParameter(Collector.ConsumerId c, Collector.SensorParameter p, Object v) {
		// update the config list
		ConfStack conf = (ConfStack)confsByParam.get(p);
	
		// The value is stacked per consumer before it is passed on. The pop is done in
		// removeConsumer through clean, which passes on the value left on top.
		conf.push(c, v);
		provider.setSensorParameter(p, v);
	}


	public synchronized Collector.MonitoringData probe(Collector.MonitoringData d) {
		if (d == null) {
			// A null argument reuses and replaces currentData, so the collector's shared buffer
			// sees the fresh value.
			return currentData = provider.probeSensor(pvtSensor, currentData);
		}

		// using anonymous probe
		return provider.probeSensor(pvtSensor, d);
	}

	public Collector.Monitor getProvider() {
		return provider;
	}
	
	public String toString() {
		return pvtSensor.toString();
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof MetaSensor)) {
			return false;
		}

		return pubSensor.equals(((MetaSensor)o).pubSensor);
	}

	/**
	 * Equality and hash both follow the public sensor, so they agree with each other.
	 */
	public int hashCode() {
		return pubSensor.hashCode();
	}

	/*
	 * Privates.
	 */
	private void initParamTable() {
		confsByParam = new Hashtable();

		Collector.SensorParameter[] params = provider.getSensorParameters(pvtSensor);

		for (int i = 0; i < params.length; i++) {
			ConfStack cs = new ConfStack();

			// initial value comes from the provider
			cs.push(null, provider.getSensorParameter(params[i]));

			confsByParam.put(params[i], cs);
		}
	}

	private void initPubSensor() {
		// Keys start at the current time in milliseconds and increase per MetaSensor, so two
		// MetaSensors never share a key within one class loader.
		Object key = new Long(nextKey++);
	
		pubSensor = new Collector.Sensor(pvtSensor.getName(), 
								pvtSensor.getType(),
								key);
	}
	
	/*
	 * Data
	 */
	private Collector.Sensor pvtSensor;
	private boolean enabled;
	
	private Collector.Monitor provider;
	private Collector.Sensor pubSensor;
	private Hashtable confsByParam;	// by parameter
	private int nConsumers;
	private Collector.MonitoringData lastData;
	private Collector.MonitoringData currentData;

	private static long nextKey = System.currentTimeMillis();
}

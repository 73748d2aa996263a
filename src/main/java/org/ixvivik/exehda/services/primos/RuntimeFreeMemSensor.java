/*
 * Caches the JVM's free heap bytes at each update; probe copies that cached value, not a fresh
 * reading, into the monitoring data.
 */
package org.ixvivik.exehda.services.primos;

import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.primos.JavaRuntimeMonitor.RuntimeSensor;

class RuntimeFreeMemSensor extends RuntimeSensor {
	public RuntimeFreeMemSensor() {
		super("runtime.freeMemory");
	}

	public Class getType() {
		return long.class;
	}

	public void update() {
		freeMem = Runtime.getRuntime().freeMemory();
	}

	public void probe(Collector.MonitoringData data) {
		data.setLong(freeMem);
	}

	private long freeMem;
}

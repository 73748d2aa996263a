/*
 * Caches the heap size the JVM has currently reserved, in bytes, at each update, and probe writes
 * that cached long into the monitoring data without reading the runtime again.
 */
package org.ixvivik.exehda.services.primos;

import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.primos.JavaRuntimeMonitor.RuntimeSensor;

/**
 * RuntimeTotalMemSensor.
 */
class RuntimeTotalMemSensor extends RuntimeSensor {
	public RuntimeTotalMemSensor() {
		super("runtime.totalMemory");
	}

	public Class getType() {
		return long.class;
	}

	public void update() {
		totalMem = Runtime.getRuntime().totalMemory();
	}

	public void probe(Collector.MonitoringData data) {
		data.setLong(totalMem);
	}

	private long totalMem;
}

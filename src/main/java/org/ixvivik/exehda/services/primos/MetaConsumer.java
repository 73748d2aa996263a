package org.ixvivik.exehda.services.primos;

import java.util.Vector;

import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.Collector;

/**
 * A consumer as the collector sees it: its id, its callback and the sensors it enabled.
 * <p>
 * Only the data of the sensors this consumer enabled is handed to its callback.
 */
class MetaConsumer {

	public MetaConsumer(Collector.ConsumerId id, Collector.MonitoringConsumer callback) {
		super();

		this.id = id;
		this.callback = callback;
		enabledSensors = new Vector();
	}

	public Collector.ConsumerId getId() {
		return id;
	}

	/**
	 * Forwards the data of the sensors enabled by this consumer, null-terminated, when there is any.
	 */
	public void update(long timeStamp, Collector.MonitoringData[] data) {
		Vector mine = new Vector();

		// The input array is null-terminated. The scan stops at the first null or at the end,
		// whichever comes first.
		for (int i = 0; i < data.length && data[i] != null; i++) {
			if (hasEnabled(data[i].getSensor())) {
				mine.addElement(data[i]);
			}
		}

		if (mine.size() > 0) {
			// One extra slot stays null, so the callback also gets a null-terminated array.
			Collector.MonitoringData[] out = new Collector.MonitoringData[mine.size() + 1];

			mine.copyInto(out);
			callback.update(timeStamp, out);
		}
	}

	public synchronized void addEnabledSensor(MetaSensor ms) {
		if (!enabledSensors.contains(ms)) {
			enabledSensors.addElement(ms);
			// The consumer is counted and lastData reset before enabling, so its first probe is
			// pushed.
			ms.addConsumer(id);
			ms.setEnabled(true);
		}
	}

	public synchronized void removeEnabledSensor(MetaSensor ms) {
		if (enabledSensors.removeElement(ms)) {
			// When the last consumer leaves, removeConsumer disables the sensor.
			ms.removeConsumer(id);
		}
	}

	/**
	 * Releases every sensor this consumer enabled.
	 */
	public synchronized void removeAllSensors() {
		while (enabledSensors.size() > 0) {
			// Each call removes the element, so the loop ends. The lock is re-entrant, so the
			// nested synchronized call does not block.
			removeEnabledSensor((MetaSensor) enabledSensors.lastElement());
		}
	}

	public String toString() {
		return new StringBuffer()
			.append("MetaConsumer{")
			.append(id)
			.append(", ")
			.append(enabledSensors)
			.append("}").toString();
	}

	private synchronized boolean hasEnabled(ResourceName sensorName) {
		for (int i = 0; i < enabledSensors.size(); i++) {
			MetaSensor ms = (MetaSensor) enabledSensors.elementAt(i);

			// Matched by public sensor name, not by key.
			if (ms.getPublicSensor().getName().equals(sensorName)) {
				return true;
			}
		}

		return false;
	}

	private Collector.ConsumerId id;
	private Collector.MonitoringConsumer callback;
	private Vector enabledSensors;
}

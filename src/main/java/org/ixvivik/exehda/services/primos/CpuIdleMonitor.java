package org.ixvivik.exehda.services.primos;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.ixvivik.exehda.HostId;
import org.ixvivik.exehda.ResourceName;
import org.ixvivik.exehda.services.Collector;

/**
 * Host CPU monitor. Its only sensor, CPU_OCCUP_IDLE (double), is the share of CPU time the host
 * spent idle (idle + iowait) over the last quantum, in percent, read from the first line of
 * /proc/stat. Before the second reading it is the share since the host started.
 */
public class CpuIdleMonitor implements Collector.Monitor {
	private final static String MONITOR_NAME = "cpu";
	private final static String SN_CPU_IDLE = "CPU_OCCUP_IDLE";
	private final static String PROC_STAT = "/proc/stat";

	public CpuIdleMonitor() throws IOException {
		super();

		ResourceName.NameSpace nsLocalHost = HostId.getLocalHost().toNameSpace();

		name = new ResourceName("monitor", MONITOR_NAME, nsLocalHost);
		cpuIdle = new Collector.Sensor(
				new ResourceName("sensor", SN_CPU_IDLE,
						new ResourceName.NameSpace(name.getCommonName(), nsLocalHost)),
				double.class,
				SN_CPU_IDLE);
		// This flag is only recorded. quantumExpired takes a reading whether or not the sensor is
		// enabled.
		enabled = false;

		// a host without /proc/stat has no such monitor: the collector logs and skips it
		readStat();
	}

	public ResourceName getName() {
		return name;
	}

	public Collector.Sensor[] getSensors() {
		return new Collector.Sensor[] {cpuIdle};
	}

	public Collector.Sensor getSensor(String sname) {
		return SN_CPU_IDLE.equals(sname) ? cpuIdle : null;
	}

	public Collector.SensorParameter[] getSensorParameters(Collector.Sensor s) {
		return new Collector.SensorParameter[] {};
	}

	public Object getSensorParameter(Collector.SensorParameter p) {
		throw new IllegalArgumentException("No such sensor parameter");
	}

	public void setSensorParameter(Collector.SensorParameter p, Object v) {
		throw new IllegalArgumentException("No such sensor parameter");
	}

	public void setSensorEnabled(Collector.Sensor s, boolean enable) {
		enabled = enable;
	}

	public boolean isSensorEnabled(Collector.Sensor s) {
		return enabled;
	}

	public Collector.MonitoringData probeSensor(Collector.Sensor s, Collector.MonitoringData d) {
		if (!cpuIdle.equals(s)) {
			throw new NullPointerException("No such sensor");
		}
		if (d == null) {
			d = new Collector.MonitoringData(s.getName());
		}
		d.setDouble(idlePercent);

		return d;
	}

	public void installSensor(String name, String impl, Hashtable params) {
		throw new NullPointerException("Operation not supported.");
	}

	/**
	 * Takes a new reading each quantum, so that the value covers the last quantum.
	 */
	public void quantumExpired() {
		try {
			readStat();
		} catch (IOException e) {
			// the last value stays
			e.printStackTrace();
		}
	}

	/*
	 * Privates.
	 */
	/**
	 * Reads the "cpu" line (user nice system idle iowait irq softirq steal ..., in clock ticks)
	 * and computes the idle share since the previous reading.
	 */
	private synchronized void readStat() throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(PROC_STAT));
		String line;

		try {
			line = in.readLine();
		} finally {
			in.close();
		}
		if (line == null || !line.startsWith("cpu ")) {
			throw new IOException("No cpu line in " + PROC_STAT);
		}

		StringTokenizer st = new StringTokenizer(line);
		long total = 0, idle = 0;

		// Skips the "cpu" label. The loop then sums at most eight fields, user through steal, and
		// also adds fields 3 and 4 (idle, iowait) to idle.
		st.nextToken();
		// guest times are already counted in user and nice
		for (int i = 0; i < 8 && st.hasMoreTokens(); i++) {
			// A non-numeric field throws NumberFormatException, which is not an IOException, so
			// quantumExpired does not catch it.
			long v = Long.parseLong(st.nextToken());

			total += v;
			if (i == 3 || i == 4) {
				idle += v;
			}
		}

		// Two readings within one clock tick leave the total unchanged, and the old percentage
		// stays. Example: total 1000 to 1200 with idle 300 to 350 gives 100 * 50 / 200 = 25.0.
		if (total > lastTotal) {
			idlePercent = 100.0 * (idle - lastIdle) / (total - lastTotal);
		}
		// Both start at zero, so the first reading divides by the ticks since boot.
		lastTotal = total;
		lastIdle = idle;
	}

	private final ResourceName name;
	private final Collector.Sensor cpuIdle;
	private boolean enabled;
	private double idlePercent;
	private long lastTotal;
	private long lastIdle;
}

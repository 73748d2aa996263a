/*
 * Reports, as a string, which GUI toolkit the JVM can load and whether the screen is larger than
 * 500 pixels in each direction.
 */
package org.ixvivik.exehda.services.primos;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.ixvivik.exehda.services.Collector;
import org.ixvivik.exehda.services.primos.JavaRuntimeMonitor.RuntimeSensor;

class GuiModeSensor extends RuntimeSensor {
	public GuiModeSensor() {
		super("runtime.gui.awt.mode");

		update();
	}

	public Class getType() {
		return String.class;
	}

	public void update() {
		// This runs only while the sensor is enabled and only until mode is set, so the call in
		// the constructor leaves mode null while the sensor is still disabled.
		if (enabled && mode == null) {
			// determine in which mode is GUI executing
			try {
				Class.forName("java.awt.Frame");
				// check screen size
				Toolkit t = Toolkit.getDefaultToolkit();
				Dimension ssz = t.getScreenSize();
				mode = ssz.width > 500 && ssz.height > 500 ? "high res" : "low res";
				try {
					Class.forName("javax.swing.JFrame");
					mode = "swing-" + mode;
				} catch (ClassNotFoundException e) {
					mode = "awt-" + mode;
				}
			} catch (Exception e) {
				mode = "none";
			}
		}
	}

	public void probe(Collector.MonitoringData data) {
		data.setString(mode);
	}

	private String mode;
}

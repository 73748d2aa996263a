package org.ixvivik.exehda.services.primos;

import java.util.Vector;

import org.ixvivik.exehda.services.Collector;

/**
 * The values set on one sensor parameter, in the order they were pushed, each with the consumer
 * that pushed it (null for the provider's initial value).
 */
class ConfStack {

	/**
	 * Both vectors are kept the same length, and index i in one matches index i in the other.
	 */
	public ConfStack() {
		super();

		consumers = new Vector();
		values = new Vector();
	}

	public synchronized void push(Collector.ConsumerId c, Object v) {
		consumers.addElement(c);
		values.addElement(v);
	}

	/**
	 * Drops every value pushed by the consumer c.
	 */
	public synchronized void clean(Collector.ConsumerId c) {
		// Walks backwards so that removing an entry does not shift the ones not yet visited. The
		// provider's initial entry has a null consumer and is never dropped.
		for (int i = consumers.size() - 1; i >= 0; i--) {
			Object ci = consumers.elementAt(i);

			if (ci != null && ci.equals(c)) {
				consumers.removeElementAt(i);
				values.removeElementAt(i);
			}
		}
	}

	/**
	 * The value pushed last and not yet dropped.
	 */
	public synchronized Object top() {
		return values.lastElement();
	}

	private Vector consumers;
	private Vector values;
}

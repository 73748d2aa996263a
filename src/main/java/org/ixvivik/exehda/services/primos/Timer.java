package org.ixvivik.exehda.services.primos;

/**
 * Daemon thread that runs its target once every period until it is interrupted.
 * <p>
 * A RuntimeException thrown by the target is printed and the next period runs as usual.
 */
class Timer extends Thread {

	/**
	 * period is in milliseconds, as Thread.sleep takes it.
	 */
	public Timer(Runnable target, long period) {
		this.target = target;
		this.period = period;
		setDaemon(true);
	}

	public void run() {
		while (!isInterrupted()) {
			try {
				// Sleeps first, so the target first runs one period after start. An interrupt
				// during the sleep ends the thread.
				sleep(period);
			} catch (InterruptedException e) {
				return;
			}

			try {
				// An Error thrown by the target is not caught and ends the thread.
				target.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private final Runnable target;
	private final long period;
}

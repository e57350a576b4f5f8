// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util;

/**
 * Counts down a span of time. elapsed() is the time left (zero or less:
 * run out); elapsWhile waits, at most until then, and returns early once cancelled.
 */
public class Timer {
	private final long deadline;
	private boolean cancelled;

	public Timer(long millisLeft) {
		this.deadline = System.currentTimeMillis() + millisLeft;
	}

	public long elapsed() {
		return deadline - System.currentTimeMillis();
	}

	public synchronized long elapsWhile(long millis) {
		long until = Math.min(System.currentTimeMillis() + millis, deadline);
		long wait;
		while (!cancelled && (wait = until - System.currentTimeMillis()) > 0) {
			try {
				wait(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return elapsed();
	}

	public synchronized void cancel() {
		cancelled = true;
		notifyAll();
	}
}

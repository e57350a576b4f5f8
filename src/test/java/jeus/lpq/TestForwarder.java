/*
 * Fakes the link and the listener for LPQAgentTest. Tests flip its volatile flags from their own
 * thread while the agent's threads call forward and reconnect. The copy-on-write lists let tests
 * read what was recorded while appends go on. connected is what the agent sees through
 * isConnected, and targetUp decides what the next reconnect gives, so a forwarder can be
 * disconnected while its target is up.
 */
package jeus.lpq;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The caller's part in the tests: a link to a target that is up or down, and a listener that
 * records what the agent reports.
 */
class TestForwarder implements LPQForwarder<String>, LPQForwardListener<String> {
	volatile boolean connected;
	volatile boolean targetUp;
	volatile boolean reconnectThrows;
	/** Forwards that throw before one goes through; negative: all of them. */
	volatile int failuresLeft;
	volatile long forwardMillis;
	final AtomicInteger reconnects = new AtomicInteger();
	final List<Long> attempts = new CopyOnWriteArrayList<Long>();
	final List<String> sent = new CopyOnWriteArrayList<String>();
	final List<String> completed = new CopyOnWriteArrayList<String>();
	final List<Exception> exceptions = new CopyOnWriteArrayList<Exception>();
	final List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();

	TestForwarder up() {
		connected = targetUp = true;
		return this;
	}

	public void forward(String message) throws Exception {
		attempts.add(System.currentTimeMillis());
		Thread.sleep(forwardMillis);
		// Any nonzero count fails; a negative one only grows more negative, never reaching 0, so
		// every forward fails.
		if (failuresLeft != 0) {
			failuresLeft--;
			throw new IOException("target refused " + message);
		}
		sent.add(message);
	}

	public boolean reconnect() throws Exception {
		reconnects.incrementAndGet();
		if (reconnectThrows && !targetUp) {
			throw new ConnectException("target down");
		}
		// connected takes the value of targetUp, so a reconnect while the target is down also
		// marks the link as lost.
		return connected = targetUp;
	}

	public boolean isConnected() {
		return connected;
	}

	public void onComplete(String message) {
		completed.add(message);
	}

	public void onException(String message, Exception e) {
		exceptions.add(e);
	}

	public void onFailure(String message, Throwable t) {
		failures.add(t);
	}

	/**
	 * Polls every 10 ms and fails the test with "timed out" after 10 seconds.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}

/*
 * Drives LPQAgent instances end to end against TestForwarder, a fake link whose flags each test
 * sets and whose lists it reads. Each agent uses a journal store under a temporary folder, so
 * unsent items outlive the agent. start() builds each agent from the shared settings plus a test's
 * overrides, registers the forwarder as both forwarder and completion listener, and records the
 * agent so shutDown stops it. Drains run on executor threads, so most checks poll with
 * TestForwarder.await rather than asserting at once. Restart tests stop one agent and start
 * another over the same folder to see what was kept.
 */
package jeus.lpq;

import static jeus.lpq.TestForwarder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jeus.lpq.message.LPQMessage;
import jeus.lpq.util.factory.LPQAgentFactory;
import jeus.store.StoreException;
import jeus.util.executor.SerialExecutor;
import jeus.util.logging.JeusLogger;

public class LPQAgentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<LPQAgent<String>> agents = new ArrayList<LPQAgent<String>>();
	/**
	 * One Properties per test instance, and keys set by an earlier start() in the same test stay
	 * for later ones: the second agent in expiredItemIsReportedOnceAndDroppedFromTheStore still
	 * has retry-limit 1.
	 */
	private final Properties settings = new Properties();

	private LPQAgent<String> start(TestForwarder forwarder, String... keyValues) throws Throwable {
		settings.setProperty("jeus.lpq.store.journal.store-base-dir", folder.getRoot().getPath());
		// With a reconnect retry limit of 0, a drain that finds the link down calls reconnect once
		// and stops, so tests with a down forwarder end quickly; limit 2 gives three calls in
		// reconnectsThenDrainsAndExecuteRetriesAfterGivingUp.
		settings.setProperty("jeus.lpq.reconnect-retry-limit", "0");
		settings.setProperty("jeus.lpq.retry-interval", "10");
		// Pairs are applied after the defaults, so "retry-interval", "50" replaces the 10 set
		// above.
		for (int i = 0; i < keyValues.length; i += 2) {
			settings.setProperty("jeus.lpq." + keyValues[i], keyValues[i + 1]);
		}
		LPQAgent<String> agent = new LPQAgentFactory<String>().createAgent(executor, new LPQConfig(settings));
		agent.setProcessCompleteListener(forwarder);
		agent.initialize(forwarder);
		// An agent left running could keep draining into the next test; shutDown stops every agent
		// in this list.
		agents.add(agent);
		return agent;
	}

	@After
	public void shutDown() throws Throwable {
		for (LPQAgent<String> agent : agents) {
			agent.shutdown();
		}
		// shutdownNow interrupts executor threads still running, for example drains sleeping
		// between retries.
		executor.shutdownNow();
	}

	/**
	 * Counts entries in the store's base directory; the journal store writes one file per record
	 * there, so 0 means nothing is kept.
	 */
	private int records() {
		return folder.getRoot().list().length;
	}

	@Test
	public void createReadsSystemPropertiesUnderGivenOnes() throws Exception {
		// Set before createAgent and cleared in finally, so the property does not reach other
		// tests in the same JVM.
		System.setProperty("jeus.lpq.retry-limit", "7");
		try {
			assertEquals(7, new LPQAgentFactory<String>().createAgent(executor).getConfig().getRetryLimit());

			Properties given = new Properties();
			given.setProperty("jeus.lpq.retry-limit", "3");
			given.setProperty("other.retry-limit", "5");
			LPQConfig config = new LPQConfig(given);
			// Given keys win over the system property: retry-limit is 3 although the system
			// property says 7, and keys outside jeus.lpq are not kept.
			assertEquals(3, config.getRetryLimit());
			assertFalse(config.containsKey("other.retry-limit"));
			// A config passed in is handed back as the same object, whichever executor is given.
			assertSame(config, new LPQAgentFactory<String>().createAgent(new SerialExecutor(executor), config).getConfig());
		} finally {
			System.clearProperty("jeus.lpq.retry-limit");
		}
	}

	@Test
	public void initializeNeedsForwarderAndSerializerAndRunsOnce() throws Throwable {
		LPQAgentFactory<String> factory = new LPQAgentFactory<String>();
		try {
			// Both checks run on fresh agents that were never initialized; only the forwarder,
			// then the serializer argument, is null.
			factory.createAgent(executor).initialize(null);
			fail();
		} catch (LocalPersistentQueueException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("because LPQForwarder is required."));
		}
		try {
			factory.createAgent(executor).initialize(new TestForwarder(), null);
			fail();
		} catch (LocalPersistentQueueException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("because LPQSerializer is required"));
		}

		LPQAgent<String> agent = start(new TestForwarder().up());
		try {
			// The agent is running, so the state check in initialize refuses it: initialize
			// expects SHUTDOWN.
			agent.initialize(new TestForwarder());
			fail();
		} catch (LocalPersistentQueueException e) {
			assertEquals(agent + "'s expected state is 'SHUTDOWN', but STARTED", e.getMessage());
		}
	}

	@Test
	public void enqueueForwardsAtOnceWhenConnected() throws Throwable {
		TestForwarder forwarder = new TestForwarder().up();
		LPQAgent<String> agent = start(forwarder);

		// There is no await here: with forwarding before enqueue left at its default and a
		// connected forwarder, enqueue sends on the caller's thread and stores nothing.
		agent.enqueue("a");

		assertEquals(Arrays.asList("a"), forwarder.sent);
		assertFalse(agent.isRemaining());
		assertEquals(0, records());
	}

	@Test
	public void enqueueStoresAndDrainsInOrder() throws Throwable {
		TestForwarder forwarder = new TestForwarder().up();
		// Forwarding before enqueue is off, so each item goes through the queue, which must keep
		// enqueue order.
		LPQAgent<String> agent = start(forwarder, "try-forwarding-before-enqueue", "false", "store.store-mode", "0");

		for (String item : new String[] { "a", "b", "c" }) {
			agent.enqueue(item);
		}

		await(() -> !agent.isRemaining());
		assertEquals(Arrays.asList("a", "b", "c"), forwarder.sent);
		assertEquals(forwarder.sent, forwarder.completed);
	}

	@Test
	public void failedForwardIsRetriedWithGrowingDelayUntilTheRetryLimit() throws Throwable {
		TestForwarder forwarder = new TestForwarder().up();
		LPQAgent<String> agent = start(forwarder, "retry-interval", "50", "retry-interval-increment", "100",
				"retry-limit", "2", "try-forwarding-before-enqueue", "false");

		// The first two forwards throw and the third succeeds, so "a" takes three attempts.
		forwarder.failuresLeft = 2;
		agent.enqueue("a");
		await(() -> forwarder.completed.size() == 1);
		assertEquals(2, forwarder.exceptions.size());
		List<Long> attempts = forwarder.attempts;
		// The wait after the n-th failure is at least retry-interval plus n times the increment:
		// 150 ms after the first failure, 250 ms after the second.
		assertTrue(attempts.get(1) - attempts.get(0) >= 50 + 1 * 100);
		assertTrue(attempts.get(2) - attempts.get(1) >= 50 + 2 * 100);

		// A negative failuresLeft makes every forward throw, so "b" uses one attempt plus two
		// retries and is then given up.
		forwarder.failuresLeft = -1;
		agent.enqueue("b");
		await(() -> !agent.isRemaining());
		assertEquals(3 + 3, attempts.size());
		assertEquals(1, forwarder.failures.size());
		assertTrue(forwarder.failures.get(0).getMessage().endsWith("is already expired."));
		assertEquals(Arrays.asList("a"), forwarder.completed);
		// The given-up item's record is deleted too; this is awaited because it may happen after
		// isRemaining has already turned false.
		await(() -> records() == 0);
	}

	@Test
	public void itemPastTimeToLiveExpiresWhileWaitingForRetry() throws Throwable {
		TestForwarder forwarder = new TestForwarder().up();
		// The retry interval is far longer than the 300 ms time to live, so the item must expire
		// during the wait.
		LPQAgent<String> agent = start(forwarder, "retry-interval", "5000", "time-to-live", "300");

		forwarder.failuresLeft = -1;
		long begin = System.currentTimeMillis();
		agent.enqueue("a");
		await(() -> !agent.isRemaining());

		// Finishing under 5000 ms, after two attempts and one onFailure, shows the retry wait was
		// cut short.
		assertTrue(System.currentTimeMillis() - begin < 5000);
		assertEquals(2, forwarder.attempts.size());
		assertEquals(1, forwarder.failures.size());
	}

	@Test
	public void reconnectsThenDrainsAndExecuteRetriesAfterGivingUp() throws Throwable {
		TestForwarder forwarder = new TestForwarder();
		// The forwarder starts disconnected with its target down; limit 2 gives each drain one
		// reconnect call plus two retries, 20 ms apart.
		LPQAgent<String> agent = start(forwarder, "reconnect-retry-limit", "2", "reconnect-retry-interval", "20");

		agent.enqueue("a");
		// Three calls with no drain running means the agent has given up for now, with "a" still
		// queued.
		await(() -> !agent.isExecuting() && forwarder.reconnects.get() == 3);
		assertTrue(agent.isRemaining());
		assertTrue(forwarder.sent.isEmpty());

		agent.enqueue("b");
		// Enqueuing "b" starts a fresh drain that again makes three calls, six in all.
		await(() -> !agent.isExecuting() && forwarder.reconnects.get() == 6);
		forwarder.targetUp = true;
		// After giving up, nothing is sent until execute() starts a drain by hand; both items then
		// go out in queue order.
		agent.execute();
		await(() -> !agent.isRemaining());
		assertEquals(Arrays.asList("a", "b"), forwarder.sent);
	}

	@Test
	public void throwingReconnectDoesNotStopLaterDrains() throws Throwable {
		TestForwarder forwarder = new TestForwarder();
		// reconnect throws ConnectException while the target is down, and the default limit of 0
		// allows one call.
		forwarder.reconnectThrows = true;
		LPQAgent<String> agent = start(forwarder);

		agent.enqueue("a");
		await(() -> !agent.isExecuting() && forwarder.reconnects.get() == 1);

		forwarder.targetUp = true;
		// This enqueue has to start a new drain, so the thrown exception must not have left the
		// agent marked as executing.
		agent.enqueue("b");
		await(() -> !agent.isRemaining());
		assertEquals(Arrays.asList("a", "b"), forwarder.sent);
	}

	@Test
	public void enqueueRefusesPastMaxMessageCount() throws Throwable {
		// The forwarder never connects, so every item stays queued and counts toward the limit of
		// 2.
		LPQAgent<String> agent = start(new TestForwarder(), "max-message-count", "2");
		agent.enqueue("a");
		agent.enqueue("b");
		try {
			agent.enqueue("c");
			fail();
		} catch (LocalPersistentQueueException e) {
			assertEquals("Unable to enqueue messagec, because message queue is full(queue size:2)", e.getMessage());
		}
	}

	@Test
	public void removingAQueuedItemFreesItsPlace() throws Throwable {
		LPQAgentImpl<String> agent = (LPQAgentImpl<String>) start(new TestForwarder(), "store.store-mode", "0");
		// recoverMessages puts the item in the queue without enqueue; with the forwarder down, it
		// can leave only through remove.
		LPQMessage<String> message = new LPQMessage<String>("a", Long.MAX_VALUE);
		agent.recoverMessages(Collections.singletonMap(message.getMessageID(), message));

		assertTrue(agent.remove(message));
		assertFalse(agent.isRemaining());
	}

	@Test
	public void shutdownWaitsForTheDrainAndTheAgentStartsAgain() throws Throwable {
		TestForwarder forwarder = new TestForwarder().up();
		LPQAgent<String> agent = start(forwarder, "try-forwarding-before-enqueue", "false");
		// Each forward takes 100 ms, so the drain is still busy when shutdown is called.
		forwarder.forwardMillis = 100;
		agent.enqueue("a");
		agent.enqueue("b");
		await(agent::isExecuting);

		// shutdown returns only after the running drain has sent both items.
		agent.shutdown();
		assertFalse(agent.isExecuting());
		assertEquals(Arrays.asList("a", "b"), forwarder.sent);

		// The same agent object accepts initialize again after shutdown.
		agent.initialize(forwarder);
		agent.enqueue("c");
		await(() -> !agent.isRemaining());
		assertEquals(Arrays.asList("a", "b", "c"), forwarder.sent);
	}

	@Test
	public void messagesAreLoggedWithTheirTextsAndCauses() throws Throwable {
		List<LogRecord> logged = Collections.synchronizedList(new ArrayList<LogRecord>());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// The handler is attached to a named logger that outlives this test, so finally removes
		// it.
		JeusLogger.getLogger("jeus.lpq").addHandler(handler);
		try {
			TestForwarder forwarder = new TestForwarder();
			// connected stays false while the target is up, so the agent logs the lost connection
			// before reconnect succeeds.
			forwarder.targetUp = true;
			// One failing forward yields the SEVERE record whose thrown is the same exception that
			// onException received.
			forwarder.failuresLeft = 1;
			LPQAgent<String> agent = start(forwarder);
			agent.enqueue("a");
			await(() -> !agent.isRemaining());

			assertTrue(logged.stream().anyMatch(r -> r.getLevel() == Level.SEVERE
					&& r.getMessage().equals("Connection of " + agent + " is lost. Start to try to reconnect.")));
			assertTrue(logged.stream().anyMatch(r -> r.getLevel() == Level.SEVERE
					&& r.getMessage().matches("Failed to forward message LPQ-Message\\(type=String\\)\\[id:\\d+\\], caused by following exception.")
					&& r.getThrown() == forwarder.exceptions.get(0)));
		} finally {
			JeusLogger.getLogger("jeus.lpq").removeHandler(handler);
		}
	}

	@Test
	public void unsentItemsAreSentOnceInOrderAfterRestart() throws Throwable {
		// A 300-character item between two short ones checks order and contents across records of
		// different sizes.
		String large = String.join("", Collections.nCopies(300, "x"));
		LPQAgent<String> first = start(new TestForwarder());
		for (String item : new String[] { "a", large, "c" }) {
			first.enqueue(item);
		}
		// The forwarder never connects, so all three items are still stored when the first agent
		// stops.
		first.shutdown();
		assertEquals(3, records());

		TestForwarder forwarder = new TestForwarder().up();
		LPQAgent<String> second = start(forwarder);
		second.enqueue("d");
		await(() -> !second.isRemaining());
		// Recovered items go out first, in their old order and each once, then the new one.
		assertEquals(Arrays.asList("a", large, "c", "d"), forwarder.sent);
		assertEquals(0, records());
	}

	@Test
	public void cleanStoreOnStartDropsUnsentItems() throws Throwable {
		start(new TestForwarder()).enqueue("a");
		agents.get(0).shutdown();

		TestForwarder forwarder = new TestForwarder().up();
		// The folder is the same, but clean-store-on-start makes the second agent discard the kept
		// record before any forward.
		LPQAgent<String> agent = start(forwarder, "store.clean-store-on-start", "true");
		assertFalse(agent.isRemaining());
		assertEquals(0, records());
		assertTrue(forwarder.attempts.isEmpty());
	}

	@Test
	public void journalThatFailedToStartIsStartedByTheNextAgent() throws Throwable {
		// A regular file where the base directory should be makes starting the store fail with
		// StoreException.
		File base = folder.newFile("journal");
		try {
			start(new TestForwarder(), "store.journal.store-base-dir", base.getPath());
			fail();
		} catch (StoreException e) {
		}

		// Once the file is gone, a new agent starts the store at that path and writes one record
		// there.
		assertTrue(base.delete());
		start(new TestForwarder(), "store.journal.store-base-dir", base.getPath()).enqueue("a");
		assertTrue(base.isDirectory());
		assertEquals(1, base.list().length);
	}

	@Test
	public void sameAgentRestartedSendsWhatItKeptAndEndsEmpty() throws Throwable {
		TestForwarder forwarder = new TestForwarder();
		LPQAgent<String> agent = start(forwarder);
		agent.enqueue("a");
		agent.enqueue("b");
		agent.shutdown();

		// Nothing is enqueued or executed after the restart, so the kept items must be sent by the
		// restarted agent itself.
		agent.initialize(forwarder.up());
		await(() -> forwarder.sent.size() == 2);
		await(() -> !agent.isExecuting());
		assertFalse(agent.isRemaining());
		assertEquals(Arrays.asList("a", "b"), forwarder.sent);
	}

	@Test
	public void expiredItemIsReportedOnceAndDroppedFromTheStore() throws Throwable {
		TestForwarder forwarder = new TestForwarder().up();
		forwarder.failuresLeft = -1;
		// With retry-limit 1, forwarding fails twice, then "a" is given up and its record deleted.
		start(forwarder, "retry-limit", "1").enqueue("a");
		await(() -> !agents.get(0).isRemaining() && records() == 0);
		agents.get(0).shutdown();

		// The second agent has nothing to recover, so it reports no new failure and the count
		// stays at 1.
		start(forwarder);
		assertFalse(agents.get(1).isRemaining());
		assertEquals(1, forwarder.failures.size());
	}

	@Test
	public void concurrentEnqueuesStoreWholeRecords() throws Throwable {
		LPQAgent<String> first = start(new TestForwarder());
		List<Thread> threads = new ArrayList<Thread>();
		// Four threads each enqueue 50 distinct items, "0-0" to "3-49", while the forwarder is
		// down, so all 200 are stored.
		for (int t = 0; t < 4; t++) {
			String prefix = t + "-";
			threads.add(new Thread(() -> {
				for (int i = 0; i < 50; i++) {
					try {
						first.enqueue(prefix + i);
					} catch (Exception e) {
						// run() cannot throw a checked exception; a failure ends this thread
						// early, leaving fewer than 200 items, and the counts below fail.
						throw new IllegalStateException(e);
					}
				}
			}));
		}
		threads.forEach(Thread::start);
		for (Thread thread : threads) {
			thread.join();
		}
		first.shutdown();

		TestForwarder forwarder = new TestForwarder().up();
		LPQAgent<String> second = start(forwarder);
		await(() -> !second.isRemaining());
		assertEquals(200, new HashSet<String>(forwarder.sent).size());
		// 200 distinct values from 200 sends: nothing was lost, sent twice or torn between
		// records.
		assertEquals(200, forwarder.sent.size());
	}
}

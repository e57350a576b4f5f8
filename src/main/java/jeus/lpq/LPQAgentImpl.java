/*
 * Buffers items for a forwarder. enqueue forwards an item directly when nothing is pending.
 * Otherwise it writes the item to a journal or in-memory store and queues it for a serial
 * executor, which drains the queue through this class's MessageProcessor callbacks.
 * prepareExecution and preProcess check the forwarder's link; when it is down they suspend the
 * queue and retry reconnection under shutdownLock. postProcess completes, requeues or expires each
 * message, and onMessageEvent mirrors every state change into the store and the failure policy.
 * queueSize counts pending messages for the capacity check and isRemaining.
 */
package jeus.lpq;

import static jeus.lpq.util.LPQExceptionFactory.createLPQException;
import static jeus.lpq.util.log.JeusMessage_LPQ.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.lpq.message.DefaultLPQSerializer;
import jeus.lpq.message.LPQMessage;
import jeus.lpq.message.LPQMessageEvent;
import jeus.lpq.message.LPQSerializer;
import jeus.lpq.policy.FailurePolicy;
import jeus.lpq.store.AbstractLPQStore;
import jeus.lpq.store.inmemory.InMemoryLPQStore;
import jeus.lpq.store.journal.JournalLPQStore;
import jeus.lpq.util.LifeCycleHelper;
import jeus.lpq.util.log.JeusMessage_LPQ_Exception;
import jeus.util.collection.messagequeue.ExecutableMessageQueue;
import jeus.util.collection.messagequeue.MessageProcessor;
import jeus.util.executor.SerialExecutor;
import jeus.util.logging.JeusLogger;

public class LPQAgentImpl<T> extends LifeCycleHelper implements LPQAgent<T>, MessageProcessor<LPQMessage<T>> {
	private JeusLogger logger = JeusLogger.getLogger("jeus.lpq");
	private LPQForwarder<T> forwarder;
	private LPQForwardListener<T> listener;
	private LPQSerializer<T> serializer;
	private final FailurePolicy<T> failurePolicy;
	private final SerialExecutor executor;
	private final ExecutableMessageQueue<Integer, LPQMessage<T>> messageQueue;
	private AbstractLPQStore<T> store;

	private final LPQConfig config;
	/**
	 * Serves two purposes: preShutdown waits on it for a running drain to end, and checkConnection
	 * holds it so only one reconnection runs at a time.
	 */
	private final Object shutdownLock = new Object();
	private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
	private final AtomicBoolean reconnecting = new AtomicBoolean(false);
	/**
	 * Tracked apart from the message queue; enqueueInternal raises it, and complete or
	 * removeMessage lower it.
	 */
	private final AtomicInteger queueSize = new AtomicInteger(0);

	public LPQAgentImpl(LPQConfig config, SerialExecutor executor) {
		this.config = config;
		messageQueue = new ExecutableMessageQueue<Integer, LPQMessage<T>>(this);
		this.executor = executor;

		// The policy is always Discard here, so a failed message is dropped from the queue rather
		// than dumped to a file.
		failurePolicy = createFailurePolicy(FailurePolicy.DISCARD);
	}

	/**
	 * Uses the default serializer. Forwarder and serializer are assigned before super.initialize
	 * because internalInitialize throws when either is null.
	 */
	public void initialize(LPQForwarder<T> forwarder) throws Throwable {
		this.forwarder = forwarder;
		this.serializer = new DefaultLPQSerializer<T>();
		super.initialize();
		start();
	}

	public void initialize(LPQForwarder<T> forwarder, LPQSerializer<T> serializer) throws Throwable {
		this.forwarder = forwarder;
		this.serializer = serializer;
		super.initialize();
		start();
	}

	@Override
	protected void internalInitialize() throws Throwable {
		if (forwarder == null) {
			throw createLPQException(JeusMessage_LPQ_Exception._1001, this);
		}

		if (serializer == null) {
			throw createLPQException(JeusMessage_LPQ_Exception._1002, this);
		}

		// Store mode 1 selects the journal store; any other value falls back to the in-memory
		// store.
		switch (config.getStoreMode()) {
		case 1:
			store = new JournalLPQStore<T>(this);
			break;
		default:
			store = new InMemoryLPQStore<T>(this);
		}

		store.initialize(serializer);
	}

	@Override
	protected void internalStart() throws Throwable {
		// Cleared only here, so a drain left queued at shutdown is refused by prepareExecution
		// until the agent starts again.
		shuttingDown.set(false);

		store.start();

		// Messages can already be queued at start, for example after recoverMessages, so a drain
		// is scheduled without waiting for a new enqueue.
		if (!messageQueue.isEmpty()) {
			executor.execute(messageQueue);
		}
	}

	@Override
	protected void preShutdown() throws Throwable {
		// Uses a timed wait, so the running-drain check repeats even if no notify arrives;
		// executionEnded and suspendForwarding notify to end the wait early.
		synchronized (shutdownLock) {
			while (messageQueue.isExecuting()) {
				if (messageQueue.isExecuting() && logger.isLoggable(_1025_LEVEL)) {
					logger.log(_1025_LEVEL, _1025, messageQueue.getSize());
				}

				try {
					shutdownLock.wait(config.getClosingAgentCheckInterval());
				} catch (Exception ignore) {
				}
			}

			// Set while still holding the lock, so once the wait ends no new drain can pass
			// prepareExecution.
			shuttingDown.set(true);
		}
	}

	@Override
	protected void internalShutdown() throws Throwable {
		store.shutdown();
	}

	/**
	 * Returns null for a type other than DISCARD or DUMP.
	 */
	private FailurePolicy<T> createFailurePolicy(int type) {
		switch (type) {
		case FailurePolicy.DISCARD:
			return new Discard();
		case FailurePolicy.DUMP:
			return new Dump();
		}
		return null;
	}

	public void recoverMessages(Map<Integer, LPQMessage<T>> messages) {
		this.messageQueue.enqueueMessages(messages);

		// Recovered messages bypass enqueueInternal, so the counter is set here from the queue,
		// which may still hold them from before a restart, to keep isRemaining and the capacity
		// check correct.
		this.queueSize.set(messageQueue.getSize());
	}

	public void enqueue(T item) throws LocalPersistentQueueException {
		// Expiry is absolute: with a time-to-live of 60000 ms, a message enqueued at time t
		// expires at t + 60000.
		LPQMessage<T> message = new LPQMessage<T>(item, System.currentTimeMillis() + config.getMessageTimeToLive());

		if (logger.isLoggable(_1001_LEVEL)) {
			logger.log(_1001_LEVEL, _1001, message, this);
		}

		// At most max count messages may wait.
		int size = queueSize.get();
		// With a max of 100 and 100 messages pending, the item is rejected with an exception
		// before anything is stored.
		if (size >= config.getMaxMessageCount()) {
			throw createLPQException(JeusMessage_LPQ_Exception._1006, item, size);
		}

		// The direct forward is tried only when nothing is pending, so it cannot overtake queued
		// messages. It also needs forwarding not to be suspended, the link to be up, and the
		// config option to be enabled.
		if (size <= 0 && !this.messageQueue.isSuspended() && forwarder.isConnected()
				&& config.getTryForwardBeforeEnqueue()) {
			try {
				if (logger.isLoggable(_1030_LEVEL)) {
					logger.log(_1030_LEVEL, _1030, message);
				}

				// forward either returns true or throws; on an exception the message falls through
				// to the store path below instead of being lost.
				if (forward(message)) {
					return;
				}
			} catch (Exception e) {
				if (logger.isLoggable(_1015_LEVEL)) {
					logger.log(_1015_LEVEL, _1015, message, e);
				}

				if (logger.isLoggable(_1031_LEVEL)) {
					logger.log(_1031_LEVEL, _1031, message);
				}
			}
		}

		// The message is stored before it is queued. store currently always returns true, so the
		// exception branch is not reached.
		if (store(message)) {
			enqueueInternal(message);
		} else {
			throw createLPQException(JeusMessage_LPQ_Exception._1003, item);
		}
	}

	public void execute() {
		if (!messageQueue.isExecuting()) {
			if (logger.isLoggable(_1024_LEVEL)) {
				logger.log(_1024_LEVEL, _1024);
			}

			executor.execute(messageQueue);
		}
	}

	public boolean isExecuting() {
		return messageQueue.isExecuting();
	}

	public boolean isRemaining() {
		return queueSize.get() > 0;
	}

	public void setProcessCompleteListener(LPQForwardListener<T> listener) {
		this.listener = listener;
	}

	private boolean store(LPQMessage<T> message) {
		store.store(message);
		onMessageEvent(message, LPQMessageEvent.STORED);

		if (logger.isLoggable(_1002_LEVEL)) {
			logger.log(_1002_LEVEL, _1002, message);
		}

		return true;
	}

	private void enqueueInternal(LPQMessage<T> message) {
		messageQueue.enqueueMessage(message);
		queueSize.incrementAndGet();

		if (logger.isLoggable(_1003_LEVEL)) {
			logger.log(_1003_LEVEL, _1003, message);
		}

		// Starts a drain only if one is not already running.
		execute();
	}

	/**
	 * Throws when no forwarder is set. Any forwarder exception is logged and rethrown, so callers
	 * decide between retrying and failing.
	 */
	private boolean forward(LPQMessage<T> message) throws Exception {
		try {
			if (forwarder == null) {
				throw createLPQException(JeusMessage_LPQ_Exception._1004);
			} else {
				if (logger.isLoggable(_1004_LEVEL)) {
					logger.log(_1004_LEVEL, _1004, message.getMessageDump());
				}

				forwarder.forward(message.getMessageContent());
			}

			return true;
		} catch (Exception e) {
			if (logger.isLoggable(_1024_LEVEL)) {
				logger.log(_1024_LEVEL, _1024, e);
			}

			throw e;
		}
	}

	/**
	 * The listener is told before the store marks the message complete; the counter drops last.
	 */
	private void complete(LPQMessage<T> message) {
		if (logger.isLoggable(_1005_LEVEL)) {
			logger.log(_1005_LEVEL, _1005, message);
		}

		if (listener != null) {
			listener.onComplete(message.getMessageContent());
		}

		onMessageEvent(message, LPQMessageEvent.COMPLETED);
		queueSize.decrementAndGet();
	}

	/**
	 * Puts the message back into the queue for another attempt and marks it STORED again.
	 * queueSize is unchanged because the message is still pending.
	 */
	private void failToForward(LPQMessage<T> message) {
		messageQueue.recoverMessage(message);
		onMessageEvent(message, LPQMessageEvent.STORED);
	}

	/**
	 * Reports REMOVED even when the message was no longer in the queue; the return value tells
	 * which case happened.
	 */
	public boolean remove(LPQMessage<T> message) {
		boolean removed = removeMessage(message);
		onMessageEvent(message, LPQMessageEvent.REMOVED);
		return removed;
	}

	private boolean removeMessage(LPQMessage<T> message) {
		LPQMessage<T> removed = messageQueue.removeMessage(message.getMessageID());

		if (removed != null) {
			// Guards against the counter dropping below zero; it is resynced from the real queue
			// size.
			if (queueSize.decrementAndGet() < 0) {
				queueSize.set(messageQueue.getSize());
			}

			return true;
		}

		return false;
	}

	/**
	 * Drops the message without running the failure policy and passes the exception to the
	 * listener.
	 */
	public void invalidateMessage(LPQMessage<T> message, Exception e) {
		if (logger.isLoggable(_1021_LEVEL)) {
			logger.log(_1021_LEVEL, _1021, message);
		}

		removeMessage(message);

		if (listener != null) {
			listener.onException(message.getMessageContent(), e);
		}
	}

	/**
	 * Forwards outside the queued drain. complete or failToForward runs only for a message whose
	 * status is STORED. An exception is logged and yields false, leaving the message as it was.
	 */
	public boolean bypassMessage(LPQMessage<T> message) {
		try {
			boolean result = forward(message);

			if (message.getStatus() == LPQMessageEvent.STORED) {
				if (result) {
					complete(message);
				} else {
					failToForward(message);
				}
			}

			return result;
		} catch (Exception e) {
			if (logger.isLoggable(_1021_LEVEL)) {
				logger.log(_1021_LEVEL, _1021, message);
			}
		}

		return false;
	}

	/**
	 * Returns true at once when the link is up. When it is down, it suspends the queue so no other
	 * message is attempted during reconnection.
	 */
	private boolean checkConnection() {
		if (forwarder.isConnected()) {
			// The link may be back without reconnect() here, e.g. a forwarder connected again
			// before the agent is initialized again.
			if (messageQueue.isSuspended()) {
				resumeForwarding();
			}
			return true;
		}

		// Another thread is already reconnecting, so this one gives up instead of reconnecting
		// again.
		if (reconnecting.get()) {
			if (logger.isLoggable(_1027_LEVEL)) {
				logger.log(_1027_LEVEL, _1027, Thread.currentThread());
			}

			return false;
		}

		suspendForwarding();

		if (logger.isLoggable(_1006_LEVEL)) {
			logger.log(_1006_LEVEL, _1006, this);
		}

		synchronized (shutdownLock) {
			try {
				// Re-checked under the lock: only the thread that switches the flag from false to
				// true performs the reconnection.
				if (!reconnecting.compareAndSet(false, true)) {
					return false;
				}

				try {
					if (logger.isLoggable(_1028_LEVEL)) {
						logger.log(_1028_LEVEL, _1028, Thread.currentThread());
					}

					// One immediate attempt is made; only if it fails does the timed retry loop
					// below start.
					if (reconnect()) {
						reconnecting.set(false);
						resumeForwarding();
						return true;
					}

					boolean reconnected = tryToReconnect();
					reconnecting.set(false);

					return reconnected;
				} catch (Exception ignore) {
					reconnecting.set(false);
					return false;
				}
			} finally {
				// wake up threads waiting on the lock once reconnecting has finished
				if (reconnecting.get()) {
					if (logger.isLoggable(_1027_LEVEL)) {
						logger.log(_1027_LEVEL, _1027, Thread.currentThread());
					}

				} else {
					// Wakes threads waiting on shutdownLock, such as preShutdown, once
					// reconnection has ended.
					shutdownLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Sleeps the retry interval before each attempt. With a limit of 3 and an interval of 2000 ms,
	 * it gives up after three failed attempts, about 6000 ms in total. An interrupted sleep does
	 * not stop the loop.
	 */
	private boolean tryToReconnect() {
		try {
			for (int i = 0; i < config.getReconnectTryLimit(); i++) {
				try {
					long waitTime = config.getReconnectTryInterval();

					if (logger.isLoggable(_1008_LEVEL)) {
						logger.log(_1008_LEVEL, _1008, i, waitTime);
					}

					Thread.sleep(waitTime);
				} catch (InterruptedException ignored) {
				}

				if (reconnect()) {
					resumeForwarding();
					return true;
				}
			}

			if (logger.isLoggable(_1029_LEVEL)) {
				logger.log(_1029_LEVEL, _1029, Thread.currentThread(), config.getReconnectTryLimit());
			}

			return false;
		} catch (Exception e) {
			if (logger.isLoggable(_1023_LEVEL)) {
				logger.log(_1023_LEVEL, _1023, e);
			}
		}

		return false;
	}

	private boolean reconnect() throws Exception {
		if (logger.isLoggable(_1007_LEVEL)) {
			logger.log(_1007_LEVEL, _1007, forwarder);
		}

		if (forwarder.reconnect()) {
			if (logger.isLoggable(_1022_LEVEL)) {
				logger.log(_1022_LEVEL, _1022);
			}

			return true;
		}

		return false;
	}

	/**
	 * Updates the message's own state first, then the store. EXPIRED tells the listener and then
	 * recurses into FAILED, so the failure policy runs and the store entry is removed.
	 */
	private void onMessageEvent(LPQMessage<T> message, LPQMessageEvent event) {
		if (logger.isLoggable(_1009_LEVEL)) {
			logger.log(_1009_LEVEL, _1009, event, message, this);
		}

		message.onMessageEvent(event);

		switch (event) {
		case COMPLETED:
			store.complete(message);
			break;
		case REMOVED:
			store.remove(message);
			messageQueue.removeMessage(message.getMessageID());
			break;
		case FAILED:
			failurePolicy.onFail(message);
			store.remove(message);
			break;
		case EXPIRED:
			if (listener != null) {
				listener.onFailure(message.getMessageContent(),
						createLPQException(JeusMessage_LPQ_Exception._1007, message));
			}

			onMessageEvent(message, LPQMessageEvent.FAILED);
			break;
		}
	}

	public boolean preProcess(LPQMessage<T> message) {
		int forwardCount = message.getForwardCount();

		if (forwardCount != 0) {
			// The back-off grows linearly with attempts. With forwardCount 3, an increment of 1000
			// ms and a base interval of 500 ms, the wait is 3 * 1000 + 500 = 3500 ms. The first
			// attempt, with count 0, does not wait.
			long waitingTime = forwardCount * config.getRetryIntervalIncrement() + config.getRetryInterval();

			if (logger.isLoggable(_1010_LEVEL)) {
				logger.log(_1010_LEVEL, _1010, waitingTime, message);
			}

			message.waitForAwhile(waitingTime);
		}

		if (logger.isLoggable(_1011_LEVEL)) {
			logger.log(_1011_LEVEL, _1011, message);
		}

		// Expiry is checked after the back-off wait, so a message that expired while waiting is
		// not forwarded.
		if (message.isExpired()) {
			onMessageEvent(message, LPQMessageEvent.EXPIRED);
			return false;
		}

		if (checkConnection()) {
			onMessageEvent(message, LPQMessageEvent.FORWARDED);
			return true;
		} else {
			if (logger.isLoggable(_1026_LEVEL)) {
				logger.log(_1026_LEVEL, _1026, this);
			}
		}

		return false;
	}

	public boolean process(LPQMessage<T> message) throws Exception {
		if (logger.isLoggable(_1012_LEVEL)) {
			logger.log(_1012_LEVEL, _1012, message);
		}

		return forward(message);
	}

	/**
	 * Result 0 completes the message. Results 1 and 2 retry it, unless its time-to-live or retry
	 * limit has run out, in which case it expires. Any other value fails the message and returns
	 * false.
	 */
	public boolean postProcess(LPQMessage<T> message, int result) {
		if (logger.isLoggable(_1013_LEVEL)) {
			logger.log(_1013_LEVEL, _1013, message, result);
		}

		if (result == 0) {
			complete(message);
			return true;
		}

		if (result == 2 || result == 1) {
			if (message.isExpired() || isExpiredByForwardCount(message.getForwardCount())) {
				onMessageEvent(message, LPQMessageEvent.EXPIRED);
			} else {
				if (logger.isLoggable(_1014_LEVEL)) {
					logger.log(_1014_LEVEL, _1014, message);
				}

				failToForward(message);
			}

			return true;
		}

		onMessageEvent(message, LPQMessageEvent.FAILED);
		return false;
	}

	private boolean isExpiredByForwardCount(int forwardCount) {
		int limit = config.getRetryLimit();
		// A limit of zero or less means unlimited retries. With a limit of 3, a count of 3 still
		// retries and a count of 4 expires.
		return limit > 0 && forwardCount > limit;
	}

	public void onException(LPQMessage<T> message, Exception e) {
		if (logger.isLoggable(_1015_LEVEL)) {
			logger.log(_1015_LEVEL, _1015, message, e);
		}

		if (listener != null) {
			listener.onException(message.getMessageContent(), e);
		}
	}

	public void onFail(LPQMessage<T> message, Throwable throwable) {
		if (logger.isLoggable(_1016_LEVEL)) {
			logger.log(_1016_LEVEL, _1016, message, throwable);
		}

		if (listener != null) {
			listener.onFailure(message.getMessageContent(),
					createLPQException(JeusMessage_LPQ_Exception._1008, message, throwable));
		}
	}

	/**
	 * Refuses a drain once preShutdown has set the flag. Otherwise a drain needs a live link,
	 * reconnecting first if needed.
	 */
	public boolean prepareExecution() {
		if (shuttingDown.get()) {
			return false;
		}

		if (checkConnection()) {
			if (logger.isLoggable(_1017_LEVEL)) {
				logger.log(_1017_LEVEL, _1017, this);
			}

			return true;
		} else {
			if (logger.isLoggable(_1026_LEVEL)) {
				logger.log(_1026_LEVEL, _1026, this);
			}
		}

		return false;
	}

	public void executionEnded() {
		if (logger.isLoggable(_1018_LEVEL)) {
			logger.log(_1018_LEVEL, _1018, this, messageQueue.getSize());
		}

		synchronized (shutdownLock) {
			shutdownLock.notifyAll();
		}
	}

	public void suspendForwarding() {
		// The flag is changed under the queue's executing lock so that it does not change in the
		// middle of a drain step.
		synchronized (messageQueue.getExecutingLock()) {
			if (logger.isLoggable(_1019_LEVEL)) {
				logger.log(_1019_LEVEL, _1019, this);
			}

			messageQueue.setSuspend(true);
		}

		// Wakes preShutdown so it re-checks whether a drain is still running after forwarding
		// stops.
		synchronized (shutdownLock) {
			shutdownLock.notifyAll();
		}
	}

	public void resumeForwarding() {
		synchronized (messageQueue.getExecutingLock()) {
			if (logger.isLoggable(_1020_LEVEL)) {
				logger.log(_1020_LEVEL, _1020, this);
			}

			messageQueue.setSuspend(false);
		}
	}

	public LPQConfig getConfig() {
		return config;
	}

	public String toString() {
		return this.getClass().getName() + "[name=" + config.getName() + "]";
	}

	/**
	 * Drops the failed message from the queue and adjusts the counter; onMessageEvent then removes
	 * it from the store.
	 */
	private class Discard implements FailurePolicy<T> {
		@Override
		public void onFail(LPQMessage<T> message) {
			removeMessage(message);
		}
	}

	/**
	 * Writes the content with the agent's serializer to a new file whose name uses the content's
	 * class and the current time. The message is removed from the queue only if writing does not
	 * throw an IOException.
	 */
	private class Dump implements FailurePolicy<T> {
		@Override
		public void onFail(LPQMessage<T> message) {
			T value = message.getMessageContent();

			try {
				FileOutputStream writer = new FileOutputStream(
						"JeusLPQMessage-" + value.getClass() + "-" + new Date(System.currentTimeMillis()) + ".xml");
				serializer.serialize(value, new DataOutputStream(writer));
				
				removeMessage(message);
			} catch (IOException ignored) {
			}
		}
	}
}

// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util.collection.messagequeue;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Messages ordered by ID, oldest first. run() hands them, head first,
 * to a MessageProcessor until the queue is empty or suspended. The result passed to postProcess is
 * 0 (processed), 1 (not processed), 2 (an Exception was thrown) or 3 (another Throwable was
 * thrown). A message leaves the queue after postProcess, unless recoverMessage put it back.
 */
public class ExecutableMessageQueue<K, M extends ProcessableMessage<K>> implements Runnable {
	private final MessageProcessor<M> processor;
	private final ConcurrentSkipListMap<K, M> messages = new ConcurrentSkipListMap<K, M>();
	private final Object executingLock = new Object();
	private final AtomicBoolean executing = new AtomicBoolean(false);
	private volatile boolean suspended;
	private M recovered;

	public ExecutableMessageQueue(MessageProcessor<M> processor) {
		this.processor = processor;
	}

	public void enqueueMessage(M message) {
		messages.put(message.getMessageID(), message);
	}

	public void enqueueMessages(Map<K, M> recoveredMessages) {
		messages.putAll(recoveredMessages);
	}

	public void recoverMessage(M message) {
		recovered = message;
		messages.put(message.getMessageID(), message);
	}

	public M removeMessage(K id) {
		return messages.remove(id);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public int getSize() {
		return messages.size();
	}

	public boolean isExecuting() {
		return executing.get();
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspend(boolean suspend) {
		this.suspended = suspend;
	}

	public Object getExecutingLock() {
		return executingLock;
	}

	public void run() {
		while (executing.compareAndSet(false, true)) {
			boolean drained = false;
			try {
				drained = processor.prepareExecution() && drain();
			} finally {
				executing.set(false);
				processor.executionEnded();
			}
			// A message enqueued while the run was ending saw it executing and started none.
			if (!drained || messages.isEmpty()) {
				return;
			}
		}
	}

	private boolean drain() {
		while (true) {
			synchronized (executingLock) {
				Map.Entry<K, M> head = messages.firstEntry();
				if (suspended) {
					return false;
				}
				if (head == null) {
					return true;
				}
				M message = head.getValue();
				if (!processor.preProcess(message)) {
					continue;
				}
				int result;
				try {
					result = processor.process(message) ? 0 : 1;
				} catch (Exception e) {
					processor.onException(message, e);
					result = 2;
				} catch (Throwable t) {
					processor.onFail(message, t);
					result = 3;
				}
				recovered = null;
				processor.postProcess(message, result);
				if (recovered != message) {
					messages.remove(message.getMessageID(), message);
				}
			}
		}
	}
}

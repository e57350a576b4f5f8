/*
 * Keeps message content in a HashMap keyed by message ID, without persistence; each inserted
 * message gets a store reference whose record id is simply its message ID. The sync flag is never
 * read. The map is cleared on both start and shutdown, so nothing survives a restart, and anything
 * inserted between initialization and start is dropped as well.
 */
package jeus.lpq.store.inmemory;

import java.util.HashMap;
import java.util.Map;

import jeus.lpq.LPQAgentImpl;
import jeus.lpq.message.LPQMessage;
import jeus.lpq.store.AbstractLPQStore;
import jeus.lpq.store.StoreReference;
import jeus.lpq.util.log.JeusMessage_LPQ;
import jeus.store.StoreRid;
import jeus.util.logging.JeusLogger;

public class InMemoryLPQStore<T> extends AbstractLPQStore<T> {
	private JeusLogger logger = JeusLogger.getLogger(InMemoryLPQStore.class);
	
	Map<Integer, T> messages = new HashMap<Integer, T>();

	public InMemoryLPQStore(LPQAgentImpl<T> agent) {
		super(agent);
		
		if (logger.isLoggable(JeusMessage_LPQ._2001_LEVEL)) {
			logger.log(JeusMessage_LPQ._2001_LEVEL, JeusMessage_LPQ._2001, this, agent);
		}
	}

	@Override
	protected void insert(LPQMessage<T> message, boolean sync) {
		if (logger.isLoggable(JeusMessage_LPQ._2007_LEVEL)) {
			logger.log(JeusMessage_LPQ._2007_LEVEL, JeusMessage_LPQ._2007, message);
		}
		
		// Inserting the same message ID twice overwrites the earlier content without notice.
		messages.put(message.getMessageID(), message.getMessageContent());
		
		message.setStoreReference(new StoreReference<T>(this, new InMemoryStoreRid(message.getMessageID())));
	}

	@Override
	protected boolean delete(LPQMessage<T> message, boolean sync) {
		if (logger.isLoggable(JeusMessage_LPQ._2009_LEVEL)) {
			logger.log(JeusMessage_LPQ._2009_LEVEL, JeusMessage_LPQ._2009, message);
		}
		
		// Returns false when the ID is absent, for example after an earlier delete, and also when
		// the stored content was null, since remove reports null in both cases.
		return messages.remove(message.getMessageID()) != null;
	}

	@Override
	public T getContent(StoreRid rid) {
		// Only ids created by this store's insert are accepted; an unknown ID inside one yields
		// null.
		if (rid instanceof InMemoryStoreRid) {
			return messages.get(((InMemoryStoreRid) rid).getID());
		} else {
			// Ids belonging to any other store type are refused here instead of being looked up.
			throw new IllegalArgumentException("Invalid Type of StoreRid:" + rid.getClass().getName());
		}
	}

	@Override
	protected void internalInitialize() throws Throwable {
		if (logger.isLoggable(JeusMessage_LPQ._2002_LEVEL)) {
			logger.log(JeusMessage_LPQ._2002_LEVEL, JeusMessage_LPQ._2002, this);
		}
	}
	
	@Override
	protected void internalStart() throws Throwable {
		if (logger.isLoggable(JeusMessage_LPQ._2003_LEVEL)) {
			logger.log(JeusMessage_LPQ._2003_LEVEL, JeusMessage_LPQ._2003, this);
		}
		
		messages.clear();
	}
	
	@Override
	protected void internalShutdown() throws Throwable {
		if (logger.isLoggable(JeusMessage_LPQ._2004_LEVEL)) {
			logger.log(JeusMessage_LPQ._2004_LEVEL, JeusMessage_LPQ._2004, this);
		}
		
		messages.clear();
	}
}

/*
 * Persists queue messages as records in a shared journal store and rebuilds them at startup.
 * Initialization obtains a connection and registers this object as its recovery listener. The
 * recovery callback sorts records into decoded messages and invalid record ids, and internalStart
 * hands the messages to the agent and then deletes the invalid ids in a single batch. Inserts and
 * deletes are accepted only while starting or started. Their failures are logged instead of
 * thrown: for inserts the agent decides what happens to the message, and for deletes the result is
 * false.
 */
package jeus.lpq.store.journal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jeus.lpq.LPQAgentImpl;
import jeus.lpq.LocalPersistentQueueException;
import jeus.lpq.message.LPQMessage;
import jeus.lpq.store.AbstractLPQStore;
import jeus.lpq.store.StoreReference;
import jeus.lpq.util.LPQExceptionFactory;
import jeus.lpq.util.LifeCycleHelper;
import jeus.lpq.util.log.JeusMessage_LPQ;
import jeus.lpq.util.log.JeusMessage_LPQ_Exception;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRecoveryListener;
import jeus.store.StoreRid;
import jeus.util.MemoryBufferInputStream;
import jeus.util.logging.JeusLogger;

// Record layout: magic number (4 bytes), message ID (4 bytes),
// expiration time (8 bytes), then the serialized message content.
public class JournalLPQStore<T> extends AbstractLPQStore<T> implements StoreRecoveryListener {
	private JeusLogger logger = JeusLogger.getLogger(JournalLPQStore.class);
	private StoreConnection storeConnection;

	/**
	 * The four-byte magic number is written once and flipped ready to read; this same instance is
	 * the first buffer of every record.
	 */
	private final ByteBuffer magicNumberBuffer;
	/**
	 * Scratch space for the 12-byte header: a four-byte message ID followed by an eight-byte
	 * expiration time.
	 */
	private final ByteBuffer headerBuffer;
	
	/**
	 * Messages decoded during recovery, keyed by message ID; a later record with the same ID
	 * replaces the earlier one.
	 */
	private final Map<Integer, LPQMessage<T>> recovered = new HashMap<Integer, LPQMessage<T>>();
	/**
	 * Record ids awaiting deletion: undecodable records, every record when the store is cleaned on
	 * start, and records whose delete failed with a queue exception.
	 */
	private final Set<StoreRid> invalidRecord = new HashSet<StoreRid>();

	public JournalLPQStore(LPQAgentImpl<T> agent) {
		super(agent);

		magicNumberBuffer = ByteBuffer.allocate(4);
		magicNumberBuffer.putInt(LPQMessage.MAGIC_NUMBER).flip();

		headerBuffer = ByteBuffer.allocate(12);
		
		if (logger.isLoggable(JeusMessage_LPQ._2001_LEVEL)) {
			logger.log(JeusMessage_LPQ._2001_LEVEL, JeusMessage_LPQ._2001, this, agent);
		}
	}

	@Override
	protected void internalInitialize() throws Throwable {
		// The connection comes from the manager, which shares one journal among stores with the
		// same name and base-directory key.
		this.storeConnection = JournalLPQStoreManager.getStoreConnection(config);
	
		this.storeConnection.registerRecoveryListener(this);
	}
	
	@Override
	protected void internalStart() throws Throwable {
		if (logger.isLoggable(JeusMessage_LPQ._2003_LEVEL)) {
			logger.log(JeusMessage_LPQ._2003_LEVEL, JeusMessage_LPQ._2003, this);
		}
		
		// An empty recovery result skips the agent call entirely.
		if (!recovered.isEmpty()) {
			agent.recoverMessages(recovered);
		}
		
		if (!invalidRecord.isEmpty()) {
			// Invalid records are removed in one batch, and the set is cleared so the same ids are
			// not deleted again.
			storeConnection.batchDelete(invalidRecord.toArray(new StoreRid[invalidRecord.size()]));
			invalidRecord.clear();
		}
	}
	
	@Override
	protected void internalShutdown() throws Throwable {
		if (logger.isLoggable(JeusMessage_LPQ._2004_LEVEL)) {
			logger.log(JeusMessage_LPQ._2004_LEVEL, JeusMessage_LPQ._2004, this);
		}
		
		this.storeConnection.close();
		// The connection is closed before shutdownStore, which closes the shared journal only when
		// its connection count is zero.
		JournalLPQStoreManager.shutdownStore(config);
	}
	
	public void recovered(StoreRid rid, ByteBuffer buffer) {
		// With clean-on-start set, every record is queued for deletion without being decoded.
		if (config.getCleanStoreOnStart()) {
			invalidRecord.add(rid);
			return;
		}
		try {
			int length = buffer.limit();
			if (logger.isLoggable(JeusMessage_LPQ._2005_LEVEL)) {
				logger.log(JeusMessage_LPQ._2005_LEVEL, JeusMessage_LPQ._2005, rid);
			}
			MemoryBufferInputStream in = new MemoryBufferInputStream(buffer);
			int magic = in.readInt();
			// A wrong magic number throws, so the record falls to the catch below and is marked
			// invalid.
			if (magic != LPQMessage.MAGIC_NUMBER) {
				throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._2001, magic, rid);
			}
			int messageID = in.readInt();
			long expirationTime = in.readLong();
			T content = serializer.deserialize(in);

			LPQMessage<T> message = new LPQMessage<T>(messageID, expirationTime, new StoreReference<T>(this, rid), content);
			// Subtracting the 16 header bytes leaves the content size; for example, a 116-byte
			// record holds 100 bytes of content.
			message.setMessageLength(length - 16);
			recovered.put(message.getMessageID(), message);
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_LPQ._2006_LEVEL)) {
				logger.log(JeusMessage_LPQ._2006_LEVEL, JeusMessage_LPQ._2006, rid, e);
			}
			invalidRecord.add(rid);
		}
	}

	private ByteBuffer[] createStoreData(LPQMessage<T> message) throws IOException {
		// headerBuffer is a single shared instance, so it is filled under its own lock and each
		// record gets a copy of it.
		synchronized (headerBuffer) {
			// clear resets position and limit, so the header is always written from offset zero.
			headerBuffer.clear();
			headerBuffer.putInt(message.getMessageID());
			headerBuffer.putLong(message.getExpirationTime());

			int length = message.getMessageLength();
			// A known message length sizes the content stream at first; it grows as needed.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(length > 0 ? length : 256);
			DataOutputStream out = new DataOutputStream(bytes);
			serializer.serialize(message.getMessageContent(), out);
			// flip exposes exactly the 12 written bytes for the copy below.
			headerBuffer.flip();

			// The buffers are ordered magic, header, content, matching the layout that recovered
			// and getContent read back.
			return new ByteBuffer[] { magicNumberBuffer, ByteBuffer.allocate(12).put(headerBuffer).flip(),
					ByteBuffer.wrap(bytes.toByteArray()) };
		}
	}

	@Override
	protected void insert(LPQMessage<T> message, boolean sync) {
		try {
			// STARTING is accepted as well as STARTED, so writes made while internalStart runs get
			// through.
			checkState(new LifeCycleHelper.State[] { LifeCycleHelper.State.STARTING, LifeCycleHelper.State.STARTED });
			
			if (logger.isLoggable(JeusMessage_LPQ._2007_LEVEL)) {
				logger.log(JeusMessage_LPQ._2007_LEVEL, JeusMessage_LPQ._2007, message);
			}
			
			ByteBuffer[] data = this.createStoreData(message);
			// The journal assigns the record id, and the message is tied to it only after the
			// insert succeeds.
			StoreRid rid = this.storeConnection.insert(sync, true, data);
			
			message.setStoreReference(new StoreReference<T>(this, rid));
		} catch (StoreException e) {
			if (logger.isLoggable(JeusMessage_LPQ._2008_LEVEL)) {
				logger.log(JeusMessage_LPQ._2008_LEVEL, JeusMessage_LPQ._2008, message, e);
			}
			if (agent.bypassMessage(message)) {
				agent.invalidateMessage(message, e);
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_LPQ._2008_LEVEL)) {
				logger.log(JeusMessage_LPQ._2008_LEVEL, JeusMessage_LPQ._2008, message, e);
			}
			if (agent.bypassMessage(message)) {
				agent.invalidateMessage(message, e);
			}
		}
	}

	protected boolean delete(LPQMessage<T> message, boolean sync) {
		try {
			checkState(new LifeCycleHelper.State[] { LifeCycleHelper.State.STARTING, LifeCycleHelper.State.STARTED });

			if (logger.isLoggable(JeusMessage_LPQ._2009_LEVEL)) {
				logger.log(JeusMessage_LPQ._2009_LEVEL, JeusMessage_LPQ._2009, message);
			}
			// With sync the record is deleted directly; otherwise it goes through batch delete as
			// a one-element array.
			if (sync) {
				storeConnection.delete(message.getRid());
			} else {
				storeConnection.batchDelete(new StoreRid[] { message.getRid() });
			}
			return true;
		} catch (StoreException e) {
			if (logger.isLoggable(JeusMessage_LPQ._2010_LEVEL)) {
				logger.log(JeusMessage_LPQ._2010_LEVEL, JeusMessage_LPQ._2010, message, e);
			}
			// On a store failure the record stays in place and the caller gets false.
			return false;
		} catch (LocalPersistentQueueException e) {
			if (logger.isLoggable(JeusMessage_LPQ._2010_LEVEL)) {
				logger.log(JeusMessage_LPQ._2010_LEVEL, JeusMessage_LPQ._2010, message, e);
			}
			// The record is remembered as invalid so that the next start deletes it in its batch.
			invalidRecord.add(message.getRid());
			return false;
		}
	}

	@Override
	public T getContent(StoreRid rid) {
		try {
			ByteBuffer buffer = storeConnection.read(rid);
			// The 16 header bytes are read and discarded, leaving the position at the start of the
			// content.
			buffer.getInt(); //int magic
			buffer.getInt(); //int messageid
			buffer.getLong(); //long expirationTime
			return serializer.deserialize(new MemoryBufferInputStream(buffer));
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	public String toString() {
		return "Journal-LPQ-Store[name=" + config.getName() + "]";
	}
}

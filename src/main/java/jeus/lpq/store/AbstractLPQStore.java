/*
 * Base for queue stores that turns the public operations into two abstract primitives: store
 * inserts with sync set, while complete and remove both delete with sync set, so the two are
 * indistinguishable to a subclass. Subclasses supply insert, delete, content lookup by record id
 * and the lifecycle hooks. The configuration is taken from the agent once, at construction.
 */
package jeus.lpq.store;

import jeus.lpq.LPQAgentImpl;
import jeus.lpq.LPQConfig;
import jeus.lpq.message.LPQMessage;
import jeus.lpq.message.LPQSerializer;
import jeus.lpq.util.LifeCycleHelper;
import jeus.store.StoreRid;

public abstract class AbstractLPQStore<T> extends LifeCycleHelper implements
		LPQStore<T> {
	protected final LPQAgentImpl<T> agent;
	protected final LPQConfig config;
	protected LPQSerializer<T> serializer;

	public AbstractLPQStore(LPQAgentImpl<T> agent) {
		this.agent = agent;
		this.config = agent.getConfig();
	}

	public void store(LPQMessage<T> message) {
		this.insert(message, true);
	}

	public void complete(LPQMessage<T> message) {
		this.delete(message, true);
	}

	public void remove(LPQMessage<T> message) {
		this.delete(message, true);
	}

	protected abstract void insert(LPQMessage<T> message, boolean sync);

	protected abstract boolean delete(LPQMessage<T> message, boolean sync);

	public abstract T getContent(StoreRid rid);

	/**
	 * The serializer is assigned before initialize(), which may already read recovered records.
	 */
	public void initialize(LPQSerializer<T> serializer) throws Throwable {
		this.serializer = serializer;
		initialize();
	}
}

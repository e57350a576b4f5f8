/*
 * Public contract for persisting a queue message and later dropping it.
 */
package jeus.lpq.store;

import jeus.lpq.message.LPQMessage;

public interface LPQStore<T> {

	public void store(LPQMessage<T> message);

	public void complete(LPQMessage<T> message);

	public void remove(LPQMessage<T> message);

}

/*
 * Pairs a record id with the store that holds it, so content is fetched on demand through that
 * store's getContent.
 */
package jeus.lpq.store;

import jeus.store.StoreRid;

public class StoreReference<T> {
	StoreRid rid;
	AbstractLPQStore<T> store;

	public StoreReference(AbstractLPQStore<T> store, StoreRid rid) {
		this.store = store;
		this.rid = rid;
	}

	public StoreRid getRid() {
		return rid;
	}

	public AbstractLPQStore<T> getStore() {
		return store;
	}

	public T getContent() {
		return store.getContent(rid);
	}

}

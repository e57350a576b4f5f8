/*
 * Record id for the in-memory store, wrapping a message's integer ID.
 */
package jeus.lpq.store.inmemory;

import jeus.store.StoreRid;

public class InMemoryStoreRid implements StoreRid {
	private int id;
	
	public InMemoryStoreRid(int id) {
		this.id = id;
	}
	
	public int getID() {
		return id;
	}
}

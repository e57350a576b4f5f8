// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store;

import jeus.store.journal.JournalStoreFactory;

/**
 * Hands out the factory of a kind of store; only "journal" is known.
 */
public abstract class StoreFactory {

	public static StoreFactory getStoreFactory(String type) {
		if ("journal".equals(type)) {
			return new JournalStoreFactory();
		}
		throw new IllegalArgumentException("Unknown store type: " + type);
	}
}

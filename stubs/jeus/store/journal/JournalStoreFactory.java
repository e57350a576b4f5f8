// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store.journal;

import jeus.store.StoreFactory;

/**
 * Makes journal store settings and stores.
 */
public class JournalStoreFactory extends StoreFactory {

	public JournalStoreConfig createStoreConfig(String baseDir) {
		return new JournalStoreConfig(baseDir);
	}

	public JournalStore createStore(JournalStoreConfig config) {
		return new JournalStore(config);
	}
}

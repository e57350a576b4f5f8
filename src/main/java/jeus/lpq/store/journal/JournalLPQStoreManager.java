/*
 * Shares one started journal store among all queue stores with the same name and base-directory
 * hash, and gives each caller its own connection with a distinct name. The store map is static,
 * and every access holds its lock, so creation, reuse and shutdown do not interleave. A store is
 * closed and removed from the map only when it has no open connections.
 */
package jeus.lpq.store.journal;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.lpq.LPQConfig;
import jeus.lpq.util.log.JeusMessage_LPQ;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreFactory;
import jeus.store.journal.JournalStore;
import jeus.store.journal.JournalStoreConfig;
import jeus.store.journal.JournalStoreFactory;
import jeus.util.logging.JeusLogger;

public class JournalLPQStoreManager {
	private static JeusLogger logger = JeusLogger.getLogger(JournalLPQStoreManager.class);
	
	private static final HashMap<String,JournalStore> stores = new HashMap<String, JournalStore>();
	private static AtomicInteger idGenerator = new AtomicInteger(0);
	
	public static StoreConnection getStoreConnection(LPQConfig config) throws StoreException{
		synchronized (stores) {
			// The key is the name followed by the base directory's hash code; for example, name q
			// and a hash of 42 give q42, so two directories with equal hashes share a key.
			String key = config.getName()+config.getStoreBaseDir().hashCode();
			if(stores.containsKey(key))
			{
				JournalStore store = stores.get(key);
				// Connection names take a counter shared by every store, so no two connections get
				// the same suffix.
				return store.createConnection(config.getName()+idGenerator.getAndIncrement());
			}
			JournalStoreFactory storeFactory = (JournalStoreFactory)StoreFactory.getStoreFactory("journal");
			JournalStoreConfig journalStoreConfig = storeFactory.createStoreConfig(config.getStoreBaseDir());
			// Journal sizing is taken from the config only when the store is first created; a
			// later config with the same key but different sizes gets the existing store.
			journalStoreConfig.setInitialLogFileCount(config.getInitialLogFileCount());
			journalStoreConfig.setMaxLogFileCount(config.getMaxLogFileCount());
			journalStoreConfig.setLogFileSize(config.getLogFileSize());
			
			if (logger.isLoggable(JeusMessage_LPQ._2002_LEVEL)) {
				logger.log(JeusMessage_LPQ._2002_LEVEL, JeusMessage_LPQ._2002, config.getName());
			}
			
			JournalStore store = storeFactory.createStore(journalStoreConfig);
			// The store is started only when first created and kept only once it runs; later
			// callers reuse the running instance.
			store.start();
			stores.put(key, store);
			return store.createConnection(config.getName()+idGenerator.getAndIncrement());
		}
	}
	
	public static void shutdownStore(LPQConfig config) {
		synchronized (stores) {
			String key = config.getName()+config.getStoreBaseDir().hashCode();
			JournalStore store = stores.get(key);
			// A store that still has connections keeps running; a later call made after they are
			// gone closes it.
			if(store!=null && store.getTotalConnectionCount()==0)
			{
				try {
					store.close();
					stores.remove(key);
				} catch (StoreException ignore) {}
			}
		}
	}
}

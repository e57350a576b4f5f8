// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store;

import java.nio.ByteBuffer;

/**
 * A connection through which records are written to, read from and
 * deleted from a store.
 */
public interface StoreConnection {
	/**
	 * Hands each record found when the store started to the listener, at once.
	 */
	void registerRecoveryListener(StoreRecoveryListener listener) throws StoreException;

	/**
	 * Writes one record made of the remaining bytes of the buffers, whose positions are left as
	 * they are; with sync it is on disk when this returns.
	 */
	StoreRid insert(boolean sync, boolean unused, ByteBuffer... data) throws StoreException;

	void delete(StoreRid rid) throws StoreException;

	void batchDelete(StoreRid[] rids) throws StoreException;

	/**
	 * The whole record, from position 0.
	 */
	ByteBuffer read(StoreRid rid) throws StoreException;

	void close() throws StoreException;
}

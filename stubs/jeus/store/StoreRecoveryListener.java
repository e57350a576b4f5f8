// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store;

import java.nio.ByteBuffer;

/**
 * Is handed each record found in a store when it starts.
 */
public interface StoreRecoveryListener {
	void recovered(StoreRid rid, ByteBuffer buffer);
}

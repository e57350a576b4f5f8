/*
 * Declares a per-message failure callback plus two integer policy constants.
 */
package jeus.lpq.policy;

import jeus.lpq.message.LPQMessage;

public interface FailurePolicy<T> {
	int DISCARD = 0;
	int DUMP = 1;

	void onFail(LPQMessage<T> message);

}

/*
 * Builds LocalPersistentQueueException instances, either from a literal message or from a numeric
 * message ID looked up through ErrorMsgManager. Each ID-based overload packs its zero to three
 * parameters into an Object array, or passes null when it has none. It hands that array and an
 * optional cause to the array-taking overload, the only place where the lookup and the choice of
 * constructor happen.
 */
package jeus.lpq.util;

import jeus.lpq.LocalPersistentQueueException;
import jeus.util.ErrorMsgManager;

public final class LPQExceptionFactory {
	public static LocalPersistentQueueException createLPQException(String msg) {
		return new LocalPersistentQueueException(msg);
	}
	
	public static LocalPersistentQueueException createLPQException(String msg, Throwable cause) {
		return new LocalPersistentQueueException(msg, cause);
	}
	
	public static LocalPersistentQueueException createLPQException(int msgID) {
		return createLPQException(msgID, null, null);
	}
	
	public static LocalPersistentQueueException createLPQException(int msgID, Throwable cause) {
		return createLPQException(msgID, null, cause);
	}
	
	public static LocalPersistentQueueException createLPQException(int msgID, Object param1) {
		return createLPQException(msgID, new Object[]{param1}, null);
	}
	
	public static LocalPersistentQueueException createLPQException(int msgID, Object param1, Throwable cause) {
		return createLPQException(msgID, new Object[]{param1}, cause);
	}

	public static LocalPersistentQueueException createLPQException(int msgID, Object param1, Object param2) {
		return createLPQException(msgID, new Object[]{param1, param2}, null);
	}
	
	public static LocalPersistentQueueException createLPQException(int msgID, Object param1, Object param2, Throwable cause) {
		return createLPQException(msgID, new Object[]{param1, param2}, cause);
	}
	
	public static LocalPersistentQueueException createLPQException(int msgID, Object param1, Object param2, Object param3) {
		return createLPQException(msgID, new Object[]{param1, param2, param3}, null);
	}
	
	public static LocalPersistentQueueException createLPQException(int msgID, Object param1, Object param2, Object param3, Throwable cause) {
		return createLPQException(msgID, new Object[]{param1, param2, param3}, cause);
	}
	
	/**
	 * A null array picks the plain lookup, while any non-null array, even one holding only null,
	 * goes to the parameterized one. For example, createLPQException(id, "x") arrives here as
	 * {"x"} with a null cause and so gets the one-argument constructor.
	 */
	public static LocalPersistentQueueException createLPQException(int msgID, Object[] param, Throwable cause) {
		String msg = param == null ? ErrorMsgManager.getLocalizedString(msgID) : ErrorMsgManager.getLocalizedString(msgID, param);
		
		if(cause == null)
			return new LocalPersistentQueueException(msg);
		else
			return new LocalPersistentQueueException(msg, cause);
	}
}

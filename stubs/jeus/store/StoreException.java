// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store;

/**
 * A store operation failed.
 */
public class StoreException extends Exception {
	public StoreException(String message) {
		super(message);
	}

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}

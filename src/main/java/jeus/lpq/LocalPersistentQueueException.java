/*
 * Checked queue exception, built either from a message or from a method name with its cause.
 */
package jeus.lpq;

public class LocalPersistentQueueException extends Exception {
    public LocalPersistentQueueException(String message) {
        super(message);
    }

    public LocalPersistentQueueException(String methodName, Throwable cause) {
        super(methodName, cause);
    }
}

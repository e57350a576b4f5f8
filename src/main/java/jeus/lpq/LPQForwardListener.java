/*
 * Callbacks that report how forwarding a message ended: completion, exception or failure.
 */
package jeus.lpq;

public interface LPQForwardListener<T> {

    void onComplete(T message);

    void onException(T message, Exception e);

    void onFailure(T message, Throwable t);
}

/*
 * Contract for sending one message onward and restoring the connection used for it.
 */
package jeus.lpq;

public interface LPQForwarder<T> {

    void forward(T message) throws Exception;

    boolean reconnect() throws Exception;

    boolean isConnected();
}

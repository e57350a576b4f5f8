/*
 * Defines the lifecycle-managed agent that accepts items, holds them in a persistent queue and
 * hands them to a forwarder, reporting results to an optional listener.
 */
package jeus.lpq;

import jeus.lpq.message.LPQSerializer;
import jeus.lpq.util.LifeCycle;

public interface LPQAgent<T> extends LifeCycle {
    void enqueue(T item) throws Exception;

    void initialize(LPQForwarder<T> forwarder) throws Throwable;

    void initialize(LPQForwarder<T> forwarder, LPQSerializer<T> lpqSerializer) throws Throwable;

    void setProcessCompleteListener(LPQForwardListener<T> listener);

    void execute();

    boolean isExecuting();

    boolean isRemaining();

    LPQConfig getConfig();
}

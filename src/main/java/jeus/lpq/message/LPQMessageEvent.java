/*
 * Lifecycle events a queued message receives, dispatched by LPQMessage.onMessageEvent.
 */
package jeus.lpq.message;

public enum LPQMessageEvent {

    STORED,
    FORWARDED,
    COMPLETED,
    REMOVED,
    EXPIRED,
    FAILED
}

/*
 * Wraps one queued item with an ID, an expiry deadline tracked by a Timer, a forward count and a
 * link to its stored copy. New messages draw fresh IDs. Restored messages keep their stored ID and
 * move the generator past it. onMessageEvent records each event as the status and updates state.
 * STORED swaps the strong content for a SoftReference. COMPLETED, REMOVED and EXPIRED cancel the
 * timer, and FORWARDED counts attempts. getMessageContent looks in the strong field first, then
 * the soft reference, then the store.
 */
package jeus.lpq.message;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.lpq.store.StoreReference;
import jeus.store.StoreRid;
import jeus.util.Timer;
import jeus.util.collection.messagequeue.ProcessableMessage;

public class LPQMessage<T> implements ProcessableMessage<Integer> {

    public final static int MAGIC_NUMBER = 1713181;

    /**
     * IDs are process-wide and start at 0 on every JVM start; restored messages use the other
     * constructor to keep their stored ID, and new IDs continue past it.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(0);

    private int messageID;
    private long expirationTime;
    private int forwardCount;
    private T messageContent;
    private Reference<T> messageRef;
    private String messageType;
    private LPQMessageEvent status;
    private int length;
    private StoreReference<T> storeReference;
    private Timer timer;
    private boolean expired;

    public LPQMessage(T messageContent, long expirationTime) {
        this.messageID = idGenerator.getAndIncrement();
        this.expirationTime = expirationTime;
        this.messageContent = messageContent;
        // The content must be non-null, since getClass on null throws NullPointerException.
        this.messageType = messageContent.getClass().getSimpleName();

        init();
    }

    public LPQMessage(int messageID, long expirationTime, StoreReference<T> storeReference, T messageContent) {
        this.messageID = messageID;
        // Keeps later IDs from colliding with restored ones. Restoring ID 41 while the generator
        // holds 10 raises it to 42; if it already holds 50, it stays at 50.
        idGenerator.accumulateAndGet(messageID + 1, Math::max);
        this.expirationTime = expirationTime;
        this.storeReference = storeReference;
        this.messageContent = messageContent;
        this.messageType = messageContent.getClass().getSimpleName();

        init();
    }

    private void init() {
        // -1 means the length is unknown until setMessageLength is called.
        this.length = -1;
        this.forwardCount = 0;
        // The timer gets the milliseconds left until expirationTime; a deadline already past
        // yields zero or a negative value.
        this.timer = new Timer(expirationTime - System.currentTimeMillis());
        this.expired = false;
    }

    @Override
    public Integer getMessageID() {
        return messageID;
    }

    /**
     * messageContent is non-null until softenMessageContent runs, and that method sets messageRef,
     * so messageRef is dereferenced only after softening.
     */
    public T getMessageContent() {
        if (messageContent != null) {
            return messageContent;
        }

        T message = messageRef.get();
        if (message != null) {
            return message;
        }

        // Reached when the garbage collector has cleared the soft reference; the reloaded content
        // is not cached back.
        message = storeReference.getContent();
        return message;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    /**
     * Does nothing without a store reference, so content that cannot be reloaded is never made
     * collectable. It also does nothing if the content is already softened.
     */
    public void softenMessageContent() {
        if (storeReference == null || messageContent == null) {
            return;
        }

        this.messageRef = new SoftReference<>(messageContent);
        this.messageContent = null;
    }

    public long getExpirationTime() {
        return this.expirationTime;
    }

    public void onMessageEvent(LPQMessageEvent event) {
        // Status is set before dispatch, so getStatus reflects every event, including FAILED,
        // which has no action.
        this.status = event;

        switch (event) {
            case STORED:
                onStore();
                break;
            case FORWARDED:
                onForward();
                break;
            case COMPLETED:
                onComplete();
                break;
            case REMOVED:
                onRemove();
                break;
            case EXPIRED:
                onExpire();
            case FAILED:
                onFail();
                break;
        }
    }

    private void onStore() {
        softenMessageContent();
    }

    private void onForward() {
        this.forwardCount++;
    }

    private void onComplete() {
        this.timer.cancel();
    }

    private void onRemove() {
        this.timer.cancel();
    }

    private void onExpire() {
        this.expired = true;
        this.timer.cancel();
    }

    private void onFail() {
        ;
    }

    public void setMessageLength(int length) {
        this.length = length;
    }

    public int getMessageLength() {
        return this.length;
    }

    public void setStoreReference(StoreReference<T> ref) {
        this.storeReference = ref;
    }

    public StoreRid getRid() {
        return storeReference == null ? null : storeReference.getRid();
    }

    public LPQMessageEvent getStatus() {
        return status;
    }

    public long waitForAwhile(long time) {
        // Once an EXPIRED event has been received, this returns -1 without consulting the timer.
        if(expired==true){
            return -1;
        }
        return timer.elapsWhile(time);
    }

    public boolean isExpired(){
        // True after an EXPIRED event, or when the timer's elapsed() value is zero or less.
        return expired || timer.elapsed() <= 0;
    }

    public String toString() {
        return "LPQ-Message(type=" + messageType + ")" + "[id:" + messageID + "]";
    }

    /**
     * Unlike getMessageContent, this never reads the store, so it prints "null" once the soft
     * reference has been cleared.
     */
    public String getMessageDump() {
        T message = messageContent;
        if(message==null){
            message = messageRef.get();
        }

        return toString() + "{" + (message!=null ? message.toString() : "null") + "}";
    }
}

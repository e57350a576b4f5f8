// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util.collection.messagequeue;

/**
 * A message that an ExecutableMessageQueue keys by its ID.
 */
public interface ProcessableMessage<K> {
	K getMessageID();
}

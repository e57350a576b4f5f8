// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util.message;

/**
 * The base class of the message id classes, which ErrorMsgManager
 * registers.
 */
public class JeusMessage {
}

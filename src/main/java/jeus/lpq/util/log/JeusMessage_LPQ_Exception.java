/*
 * Holds the exception message texts, keyed by int IDs that LPQExceptionFactory resolves through
 * ErrorMsgManager; unlike the log messages, these carry no Level.
 */
package jeus.lpq.util.log;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_LPQ_Exception extends JeusMessage
{
	public static final String moduleName = "LPQExceptions";
	
	/**
	 * LifeCycleHelper uses this for every state mismatch, with {0} the object's toString, {1} the
	 * expected state or State array, and {2} the AtomicReference. The doubled apostrophes follow
	 * MessageFormat quoting, where two apostrophes stand for one.
	 */
	public static int _1;
	public static final String _1_MSG = "{0}''s expected state is ''{1}'', but {2}";

	public static int _1001;
	public static final String _1001_MSG = "Failed prepare {0} because LPQForwarder is required.";
	
	public static int _1002;
	public static final String _1002_MSG = "Failed prepare {0} because LPQSerializer is required";
	
	public static int _1003;
	public static final String _1003_MSG = "Failed to store message[{0}]";
	
	public static int _1004;
	public static final String _1004_MSG = "Unable to forward message{0}, because forwarder is not set.";
	
	public static int _1005;
	public static final String _1005_MSG = "{0} is already shut down or shutting down.";
	
	public static int _1006;
	public static final String _1006_MSG = "Unable to enqueue message{0}, because message queue is full(queue size:{1})";
	
	public static int _1007;
	public static final String _1007_MSG = "The message{0} is already expired.";
	
	public static int _1008;
	public static final String _1008_MSG = "Forwarding message {0} is failed.";
	
	/**
	 * {0} is the magic number that was read and {1} the message being recovered.
	 */
	public static int _2001;
	public static final String _2001_MSG = "Invalid magic number {0} during recovering message {1}";
	
	
	static {
		ErrorMsgManager.init(JeusMessage_LPQ_Exception.class);
	}
}

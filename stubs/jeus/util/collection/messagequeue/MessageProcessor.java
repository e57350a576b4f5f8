// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util.collection.messagequeue;

/**
 * The callbacks through which an ExecutableMessageQueue runs its
 * messages.
 */
public interface MessageProcessor<M> {
	boolean prepareExecution();

	boolean preProcess(M message);

	boolean process(M message) throws Exception;

	void onException(M message, Exception e);

	void onFail(M message, Throwable throwable);

	boolean postProcess(M message, int result);

	void executionEnded();
}

/*
 * Drives a component through its lifecycle with one atomic state, leaving the real work to
 * subclass hooks. initialize needs SHUTDOWN and start needs INITIALIZED; each moves by
 * compare-and-set into a transitional state, runs its hook, logs, and commits the next state, so
 * calls must come in the order initialize, start, shutdown. Any Throwable from a hook or from the
 * final commit is logged, leaves the state FAILED, and is rethrown. From FAILED only shutdown
 * proceeds, and a completed shutdown returns to SHUTDOWN, which lets initialize run again.
 */
package jeus.lpq.util;

import java.util.concurrent.atomic.AtomicReference;

import jeus.lpq.LocalPersistentQueueException;
import jeus.lpq.util.log.JeusMessage_LPQ;
import jeus.lpq.util.log.JeusMessage_LPQ_Exception;
import jeus.util.logging.JeusLogger;

public abstract class LifeCycleHelper implements LifeCycle{
	private static final JeusLogger logger = JeusLogger.getLogger("jeus.lpq.util.lifecycle");
	
	public static enum State {
		FAILED,
		SHUTDOWN,
		INITIALIZING,
		INITIALIZED,
		STARTING,
		STARTED,
		SHUTTING_DOWN,
	}
	
	/**
	 * Starts as SHUTDOWN, so a fresh instance accepts only initialize, or a shutdown that returns
	 * at once.
	 */
	private AtomicReference<State> state = new AtomicReference<State>(LifeCycleHelper.State.SHUTDOWN);
	
	public LifeCycleHelper(){ }
	
	public void initialize() throws Throwable {
		commitState(LifeCycleHelper.State.SHUTDOWN, LifeCycleHelper.State.INITIALIZING);
		
		try{
			internalInitialize();
			
			if(logger.isLoggable(JeusMessage_LPQ._1_LEVEL))
				logger.log(JeusMessage_LPQ._1_LEVEL, JeusMessage_LPQ._1, this.getClass().getSimpleName());
			
			commitState(LifeCycleHelper.State.INITIALIZING, LifeCycleHelper.State.INITIALIZED);
		}catch(Throwable th){
			if(logger.isLoggable(JeusMessage_LPQ._2_LEVEL))
				logger.log(JeusMessage_LPQ._2_LEVEL, JeusMessage_LPQ._2, this.getClass().getSimpleName(), this.toString(), th);
			
			// A plain set rather than compare-and-set, so FAILED replaces whatever state another
			// thread may have committed in the meantime.
			state.set(LifeCycleHelper.State.FAILED);
			throw th;
		}
	}
	

	protected abstract void internalInitialize() throws Throwable;
	
	
	public void start() throws Throwable {
		commitState(LifeCycleHelper.State.INITIALIZED, LifeCycleHelper.State.STARTING);
		
		try{
			internalStart();
			
			if(logger.isLoggable(JeusMessage_LPQ._3_LEVEL))
				logger.log(JeusMessage_LPQ._3_LEVEL, JeusMessage_LPQ._3, this.getClass().getSimpleName());
			
			commitState(LifeCycleHelper.State.STARTING, LifeCycleHelper.State.STARTED);
		}catch(Throwable th){
			if(logger.isLoggable(JeusMessage_LPQ._4_LEVEL))
				logger.log(JeusMessage_LPQ._4_LEVEL, JeusMessage_LPQ._4, this.getClass().getSimpleName(), this.toString(), th);
			
			state.set(LifeCycleHelper.State.FAILED);
			throw th;
		}
	}
	
	protected abstract void internalStart() throws Throwable;
	
	public void shutdown() throws Throwable {
		// Returns at once when already SHUTDOWN or SHUTTING_DOWN, so repeated or concurrent
		// shutdown calls do not run the hooks again. Any other state, including FAILED and
		// INITIALIZED, moves to SHUTTING_DOWN in the same atomic step as this check.
		LifeCycleHelper.State current;
		do{
			current = state.get();
			if(current == LifeCycleHelper.State.SHUTDOWN || current == LifeCycleHelper.State.SHUTTING_DOWN) return;
		}while(!state.compareAndSet(current, LifeCycleHelper.State.SHUTTING_DOWN));
		
		try{
			preShutdown();
			
			internalShutdown();
			
			if(logger.isLoggable(JeusMessage_LPQ._5_LEVEL))
				logger.log(JeusMessage_LPQ._5_LEVEL, JeusMessage_LPQ._5, this.getClass().getSimpleName());
			
			commitState(LifeCycleHelper.State.SHUTTING_DOWN, LifeCycleHelper.State.SHUTDOWN);
		}catch(Throwable th){
			if(logger.isLoggable(JeusMessage_LPQ._6_LEVEL))
				logger.log(JeusMessage_LPQ._6_LEVEL, JeusMessage_LPQ._6, this.getClass().getSimpleName(), this.toString(), th);
			
			state.set(LifeCycleHelper.State.FAILED);
			throw th;
		}	
	}
	
	/**
	 * Runs after the state is already SHUTTING_DOWN and before internalShutdown; a throw here
	 * skips internalShutdown and ends in FAILED.
	 */
	protected void preShutdown() throws Throwable {}
	
	protected abstract void internalShutdown() throws Throwable;
	
	
	/**
	 * Throws with this object's toString, the required state and the AtomicReference, whose
	 * toString shows the actual state. The entry checks in initialize and start sit outside their
	 * try blocks, so a failure there leaves the state untouched; calling start twice, for example,
	 * throws here and the helper stays STARTED.
	 */
	private void commitState(LifeCycleHelper.State current, LifeCycleHelper.State dest) throws LocalPersistentQueueException {
		if(!state.compareAndSet(current, dest)){
			throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1, this.toString(), current, state);
		}
	}
	
	/**
	 * True only in INITIALIZED; a started component reports false here and true from isRunning.
	 */
	public boolean isReady(){ return state.get().equals(LifeCycleHelper.State.INITIALIZED); }
	public boolean isRunning(){ return state.get().equals(LifeCycleHelper.State.STARTED); }
	public boolean isShutdown(){ return state.get().equals(LifeCycleHelper.State.SHUTTING_DOWN) || state.get().equals(LifeCycleHelper.State.SHUTDOWN); }
	
	protected void checkState(LifeCycleHelper.State expected) throws LocalPersistentQueueException{
		if(!state.get().equals(expected)){
			throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1, this.toString(), expected, state);
		}
	}
	
	/**
	 * Passes if the current state equals any element; an empty array always throws.
	 */
	protected void checkState(LifeCycleHelper.State[] expected) throws LocalPersistentQueueException{
		for(LifeCycleHelper.State e : expected)
			if(e == state.get())
				return;
		
		throw LPQExceptionFactory.createLPQException(JeusMessage_LPQ_Exception._1, this.toString(), expected, state);
	}
}

/*
 * Declares the three lifecycle transitions, each allowed to throw any Throwable, and three queries
 * that report which phase an implementation is in.
 */
package jeus.lpq.util;

public interface LifeCycle {
	public void initialize() throws Throwable;
	public void start() throws Throwable;
	public void shutdown() throws Throwable;
	
	public boolean isReady();
	public boolean isRunning();
	public boolean isShutdown();
}

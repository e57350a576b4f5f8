/*
 * Creates LPQAgentImpl instances from an executor and an LPQConfig. Plain Executors are wrapped in
 * a new SerialExecutor and a missing config becomes a default LPQConfig, so every overload ends in
 * the SerialExecutor-and-config version.
 */
package jeus.lpq.util.factory;

import java.util.concurrent.Executor;

import jeus.lpq.LPQAgent;
import jeus.lpq.LPQAgentImpl;
import jeus.lpq.LPQConfig;
import jeus.util.executor.SerialExecutor;

public class LPQAgentFactory<T> {
	public LPQAgentFactory() { }
	
	public LPQAgent<T> createAgent(Executor executor) throws Exception {
		return createAgent(new SerialExecutor(executor), new LPQConfig());
	}
	
	public LPQAgent<T> createAgent(Executor executor, LPQConfig config) {
		return createAgent(new SerialExecutor(executor), config);
	}
	
	public LPQAgent<T> createAgent(SerialExecutor executor) throws Exception {
		return createAgent(executor, new LPQConfig());
	}
	
	public LPQAgent<T> createAgent(SerialExecutor executor, LPQConfig config) {
		return new LPQAgentImpl<T>(config, executor);
	}
}

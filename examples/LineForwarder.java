import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jeus.lpq.LPQAgent;
import jeus.lpq.LPQForwardListener;
import jeus.lpq.LPQForwarder;
import jeus.lpq.util.factory.LPQAgentFactory;

/**
 * Reads lines from standard input and hands each to a local persistent queue that sends it, with a
 * newline, over one TCP connection to HOST PORT. Lines that cannot be sent stay in the store, and
 * the next run sends them first. Settings come from -Djeus.lpq.* options.
 *
 * Usage: java -cp target/classes examples/LineForwarder.java HOST PORT
 */
public class LineForwarder implements LPQForwarder<String>, LPQForwardListener<String> {
	private final String host;
	private final int port;
	private Socket socket;

	LineForwarder(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * On a write error the socket is closed and dropped, so isConnected() turns false until
	 * reconnect() succeeds. The error is still rethrown to the caller.
	 */
	public synchronized void forward(String line) throws Exception {
		try {
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(UTF_8));
			out.flush();
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * Any socket still held is closed first, so at most one is open. A failed connect returns
	 * false instead of throwing.
	 */
	public synchronized boolean reconnect() {
		close();
		try {
			socket = new Socket(host, port);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True only means a socket is held. A peer that went away shows up only when a write fails.
	 */
	public synchronized boolean isConnected() {
		return socket != null;
	}

	synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			socket = null;
		}
	}

	public void onComplete(String line) {
		System.out.println("sent from the queue: " + line);
	}

	public void onException(String line, Exception e) {
		System.out.println("will retry " + line + ": " + e);
	}

	public void onFailure(String line, Throwable t) {
		System.out.println("gave up " + line + ": " + t.getMessage());
	}

	public static void main(String[] args) throws Throwable {
		LineForwarder forwarder = new LineForwarder(args[0], Integer.parseInt(args[1]));
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// With no config given, settings are read from the jeus.lpq.* system properties.
		LPQAgent<String> agent = new LPQAgentFactory<String>().createAgent(executor);
		agent.setProcessCompleteListener(forwarder);
		agent.initialize(forwarder);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			agent.enqueue(line);
		}

		// Every line is sent, or no drain runs and the link is still down: the agent gave up.
		do {
			Thread.sleep(100);
		} while (agent.isRemaining() && (agent.isExecuting() || forwarder.isConnected()));

		// The agent is shut down first, since its shutdown waits for a running drain. The socket
		// is closed only after that, so the drain's last write still has it.
		agent.shutdown();
		executor.shutdown();
		forwarder.close();
		System.out.println(agent.isRemaining() ? "lines not sent are kept for the next run" : "all lines sent");
	}
}

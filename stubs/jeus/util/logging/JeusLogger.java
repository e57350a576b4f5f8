// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.util.ErrorMsgManager;

/**
 * A java.util.logging Logger that logs the text of a message id, filled
 * with its parameters; a trailing Throwable parameter is attached as the thrown.
 */
public class JeusLogger extends Logger {
	private static final Map<String, JeusLogger> loggers = new ConcurrentHashMap<String, JeusLogger>();

	protected JeusLogger(String name) {
		super(name, null);
	}

	public static JeusLogger getLogger(String name) {
		return loggers.computeIfAbsent(name, n -> {
			JeusLogger logger = new JeusLogger(n);
			// A plain Logger of that name made earlier keeps its place; this one then logs through it.
			if (!LogManager.getLogManager().addLogger(logger)) {
				logger.setParent(Logger.getLogger(n));
			}
			return logger;
		});
	}

	public static JeusLogger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public void log(Level level, int id, Object... params) {
		if (!isLoggable(level)) {
			return;
		}
		Object last = params.length > 0 ? params[params.length - 1] : null;
		logp(level, getName(), null, ErrorMsgManager.getLocalizedString(id, params),
				last instanceof Throwable ? (Throwable) last : null);
	}
}

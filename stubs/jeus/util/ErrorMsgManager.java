// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives every message id field (public static int _N) of a registered
 * class an id unique across all classes, keeps its _N_MSG text and formats it with MessageFormat.
 */
public final class ErrorMsgManager {
	private static final AtomicInteger nextId = new AtomicInteger(1);
	private static final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

	public static void init(Class<?> messages) {
		try {
			for (Field field : messages.getFields()) {
				int modifiers = field.getModifiers();
				if (field.getType() == int.class && Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
						&& field.getName().matches("_\\d+")) {
					int id = nextId.getAndIncrement();
					field.setInt(null, id);
					texts.put(id, (String) messages.getField(field.getName() + "_MSG").get(null));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot register messages of " + messages.getName(), e);
		}
	}

	public static String getLocalizedString(int id) {
		return getLocalizedString(id, null);
	}

	public static String getLocalizedString(int id, Object[] params) {
		return MessageFormat.format(texts.get(id), params);
	}
}

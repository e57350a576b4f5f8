// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util.config;

import java.util.Properties;
import java.util.function.Function;

/**
 * Properties with typed getters and setters; load copies the keys that
 * accept takes.
 */
public class Config extends Properties {

	protected boolean accept(String key) {
		return true;
	}

	public void load(Properties properties) {
		for (String key : properties.stringPropertyNames()) {
			if (accept(key)) {
				setProperty(key, properties.getProperty(key));
			}
		}
	}

	private <V> V get(String key, V defaultValue, Function<String, V> parse) {
		String value = getProperty(key);
		return value == null ? defaultValue : parse.apply(value.trim());
	}

	public int getIntProperty(String key, int defaultValue) {
		return get(key, defaultValue, Integer::parseInt);
	}

	public void setIntProperty(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	public long getLongProperty(String key, long defaultValue) {
		return get(key, defaultValue, Long::parseLong);
	}

	public void setLongProperty(String key, long value) {
		setProperty(key, String.valueOf(value));
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		return get(key, defaultValue, Boolean::parseBoolean);
	}

	public void setBooleanProperty(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}
}

// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util.config;

import java.util.Properties;

/**
 * Stand-in for outside code: properties with typed getters and setters; load copies the keys that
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

	public int getIntProperty(String key, int defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public void setIntProperty(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	public long getLongProperty(String key, long defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	public void setLongProperty(String key, long value) {
		setProperty(key, String.valueOf(value));
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public void setBooleanProperty(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}
}

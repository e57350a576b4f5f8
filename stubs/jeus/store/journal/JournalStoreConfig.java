// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store.journal;

/**
 * Stand-in for outside code: the settings of a journal store. This stand-in writes one file per
 * record, so it keeps the log file settings without using them.
 */
public class JournalStoreConfig {
	private final String baseDir;
	private int initialLogFileCount;
	private int maxLogFileCount;
	private String logFileSize;

	public JournalStoreConfig(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setInitialLogFileCount(int initialLogFileCount) {
		this.initialLogFileCount = initialLogFileCount;
	}

	public void setMaxLogFileCount(int maxLogFileCount) {
		this.maxLogFileCount = maxLogFileCount;
	}

	public void setLogFileSize(String logFileSize) {
		this.logFileSize = logFileSize;
	}
}

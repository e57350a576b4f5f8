// Stand-in for outside code that is not to be had here (see README.md).
package jeus.store.journal;

/**
 * The settings of a journal store. This stand-in writes one file per record and has no log files,
 * so it takes the log file settings and uses none of them.
 */
public class JournalStoreConfig {
	private final String baseDir;

	public JournalStoreConfig(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setInitialLogFileCount(int initialLogFileCount) {
	}

	public void setMaxLogFileCount(int maxLogFileCount) {
	}

	public void setLogFileSize(String logFileSize) {
	}
}

/*
 * Holds the local persistent queue settings as properties whose keys all start with "jeus.lpq.",
 * built on the shared Config base. Both constructors load the JVM system properties first; the
 * second then loads the caller's Properties. Each getter reads its key and passes the matching
 * DEFAULT_ constant to Config as the fallback. getName differs: it writes the default name into
 * the properties the first time it finds none. The settings cover naming, message lifetime and
 * count, forward retry and reconnect timing, and the journal store's directory and log files.
 */
package jeus.lpq;

import java.util.Properties;

import jeus.util.config.Config;

public class LPQConfig extends Config {

    /**
     * Every key constant below is built by prefixing this string, which is also the test accept
     * applies.
     */
    public static final String PROPERTY_PREFIX = "jeus.lpq.";
    public static final String NAME = PROPERTY_PREFIX + "name";
    public static final String LPQ_DEFAULT_NAME = "JEUS_LPQ";

    public static final String TRY_FORWARDING_BEFORE_ENQUEUE = PROPERTY_PREFIX + "try-forwarding-before-enqueue";
    public static final boolean DEFAULT_TRY_FORWARDING_BEFORE_ENQUEUE = true;

    public static final String TIME_TO_LIVE = PROPERTY_PREFIX + "time-to-live";
    public static final long DEFAULT_TIME_TO_LIVE = 43200000; // 12 Hour

    public static final String MAX_MESSAGE_COUNT = PROPERTY_PREFIX + "max-message-count";
    public static final int DEFAULT_MAX_MESSAGE_COUNT = 819200;

    public static final String CLOSING_AGENT_CHECK_INTERVAL = PROPERTY_PREFIX + "closing-agent-check-interval";
    public static final long DEFAULT_CLOSING_AGENT_CHECK_INTERVAL = 10000; // 10 sec

    // message forward configuration
    public static final String RETRY_LIMIT = PROPERTY_PREFIX + "retry-limit";
    public static final int DEFAULT_RETRY_LIMIT = -1;

    public static final String RETRY_INTERVAL = PROPERTY_PREFIX + "retry-interval";
    public static final long DEFAULT_RETRY_INTERVAL = 1000; // 1 sec

    public static final String RETRY_INTERVAL_INCREMENT = PROPERTY_PREFIX + "retry-interval-increment";
    public static final long DEFAULT_RETRY_INTERVAL_INCREMENT = 0L;

    /**
     * The key text reads "reconnect-retry-limit" even though the constant is RECONNECT_TRY_LIMIT,
     * so external configuration must use "jeus.lpq.reconnect-retry-limit".
     */
    public static final String RECONNECT_TRY_LIMIT = PROPERTY_PREFIX + "reconnect-retry-limit";
    public static final int DEFAULT_RECONNECT_TRY_LIMIT = Integer.MAX_VALUE;

    public static final String RECONNECT_TRY_INTERVAL = PROPERTY_PREFIX + "reconnect-retry-interval";
    public static final long DEFAULT_RECONNECT_TRY_INTERVAL = 5000; // 5 sec

    // persistence store configuration
    public static final String STORE_MODE = PROPERTY_PREFIX + "store.store-mode";
    public static final int DEFAULT_STORE_MODE = 1;

    public static final String CLEAN_STORE_ON_START = PROPERTY_PREFIX + "store.clean-store-on-start";
    public static final boolean DEFAULT_CLEAN_STORE_ON_START = false;

    public static final String STORE_BASE_DIR = PROPERTY_PREFIX + "store.journal.store-base-dir";
    public static final String DEFAULT_STORE_BASE_DIR = "JEUS_LPQ_STORE";

    public static final String INITIAL_LOG_FILE_COUNT = PROPERTY_PREFIX + "store.journal.initial-log-file-count";
    public static final int DEFAULT_INITIAL_LOG_FILE_COUNT = 2;

    public static final String MAX_LOG_FILE_COUNT = PROPERTY_PREFIX + "store.journal.max-log-file-count";
    public static final int DEFAULT_MAX_LOG_FILE_COUNT = 10;

    public static final String LOG_FILE_SIZE = PROPERTY_PREFIX + "store.journal.log-file-size";
    /**
     * Kept as text with a unit suffix; getLogFileSize returns it unparsed, so whoever reads it
     * must turn "64M" into a byte count.
     */
    public static final String DEFAULT_LOG_FILE_SIZE = "64M";

    /**
     * Only the JVM system properties are loaded, so any "jeus.lpq." key set with -D on the command
     * line takes effect here.
     */
    public LPQConfig() {
        super();
        load(System.getProperties());
    }

    /**
     * System properties are loaded before the supplied set, so the supplied Properties are applied
     * second.
     */
    public LPQConfig(Properties properties) {
        super();
        load(System.getProperties());
        load(properties);
    }

    /**
     * Null keys are rejected, and leading or trailing spaces are trimmed before the prefix test.
     * For example, " jeus.lpq.name" passes and "lpq.name" does not.
     */
    protected boolean accept(String key) {
        return key != null && key.trim().startsWith(PROPERTY_PREFIX);
    }

    /**
     * A null name is ignored, leaving any earlier name or the default in place.
     */
    public void setName(String name) {
        if (name != null) {
            setProperty(NAME, name);
        }
    }

    /**
     * Unlike the other getters, this one stores the default. After the first call,
     * containsKey(NAME) is true and "JEUS_LPQ" becomes part of the configuration.
     */
    public String getName() {
        if(!containsKey(NAME)) {
            setProperty(NAME, LPQ_DEFAULT_NAME);
        }

        return getProperty(NAME);
    }

    public void setTryForwardBeforeEnqueue(boolean tryForwardBeforeEnqueue) {
        setBooleanProperty(TRY_FORWARDING_BEFORE_ENQUEUE, tryForwardBeforeEnqueue);
    }

    /**
     * When the key is absent, the flag defaults to true.
     */
    public boolean getTryForwardBeforeEnqueue() {
        return getBooleanProperty(TRY_FORWARDING_BEFORE_ENQUEUE, DEFAULT_TRY_FORWARDING_BEFORE_ENQUEUE);
    }

    public void setMessageTimeToLive(long timeToLive) {
        setLongProperty(TIME_TO_LIVE, timeToLive);
    }

    public long getMessageTimeToLive() {
        return getLongProperty(TIME_TO_LIVE, DEFAULT_TIME_TO_LIVE);
    }

    public void setMaxMessageCount(int maxMessageCount) {
        setIntProperty(MAX_MESSAGE_COUNT, maxMessageCount);
    }

    public int getMaxMessageCount() {
        return getIntProperty(MAX_MESSAGE_COUNT, DEFAULT_MAX_MESSAGE_COUNT);
    }

    /**
     * The interval arrives as an int but is stored through setLongProperty, matching the long that
     * getClosingAgentCheckInterval returns.
     */
    public void setClosingAgentCheckInterval(int closingAgentCheckInterval) {
        setLongProperty(CLOSING_AGENT_CHECK_INTERVAL, closingAgentCheckInterval);
    }

    public long getClosingAgentCheckInterval() {
        return getLongProperty(CLOSING_AGENT_CHECK_INTERVAL, DEFAULT_CLOSING_AGENT_CHECK_INTERVAL);
    }

    public void setRetryLimit(int retryLimit) {
        setIntProperty(RETRY_LIMIT, retryLimit);
    }

    public int getRetryLimit() {
        // With nothing configured, this returns -1.
        return getIntProperty(RETRY_LIMIT, DEFAULT_RETRY_LIMIT);
    }

    public void setRetryInterval(long retryInterval) {
        setLongProperty(RETRY_INTERVAL, retryInterval);
    }

    public long getRetryInterval() {
        return getLongProperty(RETRY_INTERVAL, DEFAULT_RETRY_INTERVAL);
    }

    public void setRetryIntervalIncrement(long retryIntervalIncrement) {
        setLongProperty(RETRY_INTERVAL_INCREMENT, retryIntervalIncrement);
    }

    public long getRetryIntervalIncrement() {
        return getLongProperty(RETRY_INTERVAL_INCREMENT, DEFAULT_RETRY_INTERVAL_INCREMENT);
    }

    public void setReconnectTryLimit(int reconnectTryLimit) {
        setIntProperty(RECONNECT_TRY_LIMIT, reconnectTryLimit);
    }

    public int getReconnectTryLimit() {
        // With nothing configured, this returns Integer.MAX_VALUE.
        return getIntProperty(RECONNECT_TRY_LIMIT, DEFAULT_RECONNECT_TRY_LIMIT);
    }

    public void setReconnectTryInterval(long reconnectTryInterval) {
        setLongProperty(RECONNECT_TRY_INTERVAL, reconnectTryInterval);
    }

    public long getReconnectTryInterval() {
        return getLongProperty(RECONNECT_TRY_INTERVAL, DEFAULT_RECONNECT_TRY_INTERVAL);
    }

    public void setStoreMode(int storeMode) {
        setIntProperty(STORE_MODE, storeMode);
    }

    public int getStoreMode() {
        return getIntProperty(STORE_MODE, DEFAULT_STORE_MODE);
    }

    public void setCleanStoreOnStart(boolean cleanStoreOnStart) {
        setBooleanProperty(CLEAN_STORE_ON_START, cleanStoreOnStart);
    }

    public boolean getCleanStoreOnStart() {
        return getBooleanProperty(CLEAN_STORE_ON_START, DEFAULT_CLEAN_STORE_ON_START);
    }

    /**
     * A null directory is ignored so the stored value or the default still applies; setLogFileSize
     * has no such check.
     */
    public void setStoreBaseDir(String storeBaseDir) {
        if (storeBaseDir != null) {
            setProperty(STORE_BASE_DIR, storeBaseDir);
        }
    }

    public String getStoreBaseDir() {
        // Returns "JEUS_LPQ_STORE" when unset; the value is handed back as given, with no path
        // resolution.
        return getProperty(STORE_BASE_DIR, DEFAULT_STORE_BASE_DIR);
    }

    public void setInitialLogFileCount(int initialLogFileCount) {
        setIntProperty(INITIAL_LOG_FILE_COUNT, initialLogFileCount);
    }

    public int getInitialLogFileCount() {
        return getIntProperty(INITIAL_LOG_FILE_COUNT, DEFAULT_INITIAL_LOG_FILE_COUNT);
    }

    public void setMaxLogFileCount(int maxLogFileCount) {
        setIntProperty(MAX_LOG_FILE_COUNT, maxLogFileCount);
    }

    public int getMaxLogFileCount() {
        return getIntProperty(MAX_LOG_FILE_COUNT, DEFAULT_MAX_LOG_FILE_COUNT);
    }

    /**
     * No null check here, unlike setName and setStoreBaseDir.
     */
    public void setLogFileSize(String logFileSize) {
        setProperty(LOG_FILE_SIZE, logFileSize);
    }

    public String getLogFileSize() {
        return getProperty(LOG_FILE_SIZE, DEFAULT_LOG_FILE_SIZE);
    }

}

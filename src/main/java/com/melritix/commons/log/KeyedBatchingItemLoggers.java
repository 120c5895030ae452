package com.melritix.commons.log;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.log.BatchingItemLogger.BatchingItemLoggerConfig;
import com.melritix.commons.log.BatchingItemLogger.BatchingItemLoggerConfigBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * <p>This class manages a collection of {@link BatchingItemLogger} instances for each key and provides a convenient
 * registry for this purpose. A {@code BatchingItemLogger} instance is created when the first uninitialized key
 * is used. See {@link BatchingItemLogger} for a detailed description of the concepts of batching logger.</p>
 * <p>The log message can contain a "%s" entry for the key if it should be added as a String as part of the
 * message, see {@link #getLogger(String)}.</p>
 *
 * <p>Each created {@code BatchingItemLogger} instance is shared, since those instances can be thread-safely reused.
 * The instances are managed in a {@link ConcurrentHashMap}.</p>
 */
public class KeyedBatchingItemLoggers {

    private final Map<String, BatchingItemLogger> loggersMap = new ConcurrentHashMap<>();

    private final BatchingItemLoggerConfig config;

    private final ScheduledExecutorService scheduledExecutorService;

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * <p>Creates a new {@code KeyedBatchingItemLoggers} instance.</p>
     *
     * @param config a configuration for the {@code BatchingItemLogger} instances that are produces from this instance based
     *               on a message key (must not be null)
     */
    public KeyedBatchingItemLoggers(BatchingItemLoggerConfig config) {
        this(config, ThreadManagement.getSharedScheduledExecutorService());
    }

    /**
     * <p>Creates a new {@code KeyedBatchingItemLoggers} instance.</p>
     *
     * @param config a configuration for the {@code BatchingItemLogger} instances that are produces from this instance based
     *               on a message key (must not be null)
     * @param scheduledExecutorService a scheduled executor service for the {@code BatchingItemLogger} instances to use
     */
    public KeyedBatchingItemLoggers(BatchingItemLoggerConfig config, ScheduledExecutorService scheduledExecutorService) {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkNull(scheduledExecutorService);
        this.config = config;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * <p>Returns the shared {@code BatchingItemLogger} instance that belongs to the given key. Instances are
     * lazily created when requested the first time by this method.</p>
     * <p>The string key can be inserted into the configured message if it contains the "%s" format parameter.</p>
     *
     * @param key a String that identifies a message source (must not be null)
     *
     * @return the shared {@code BatchingItemLogger} instance that belongs to the given key, based on the previously given configuration (will not be null)
     * @throws IllegalStateException if {@link #shutdown()} has been previously invoked
     */
    public BatchingItemLogger getLogger(String key) {
        // Every successful acquire is paired with the release in the finally block. A false result
        // means shutdown() has already run.
        if (!this.shutdown.acquire()) {
            throw new IllegalStateException(getClass().getSimpleName() + " is shut down.");
        }
        try {
            // computeIfAbsent builds at most one logger per key, even when several threads ask for
            // the same key at once. ConcurrentHashMap throws NullPointerException for a null key.
            return loggersMap.computeIfAbsent(key, k -> {
                // With "%s" in the message, the key is formatted in, and any other "%" sequence in
                // the message is interpreted by String.format as well. Otherwise the key is
                // prefixed: key "db" with "failed {}" gives "db failed {}". The result must still
                // contain "{}" or build() throws.
                String message = config.getMessage().contains("%s") ? String.format(config.getMessage(), key) : (key + " " + config.getMessage());
                return new BatchingItemLogger(
                        new BatchingItemLoggerConfigBuilder(config)
                                .withMessage(message)
                                .build(),
                        scheduledExecutorService);
            });

        } finally {
            this.shutdown.release();
        }
    }

    /**
     * Shuts down {@code this} instance as well as all {@link BatchingItemLogger}
     * instances that {@code this} contains. Any buffered logs will be immediately
     * logged to the common logger.
     */
    public void shutdown() {
        // The synchronizer is shut down before the loggers are drained. In the reverse order, a
        // logger created in between would never be flushed.
        this.shutdown.shutdown();
        this.loggersMap.values().forEach(BatchingItemLogger::shutdown);
    }
}

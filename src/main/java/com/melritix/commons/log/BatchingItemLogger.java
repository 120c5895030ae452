package com.melritix.commons.log;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * It might happen that a certain type of log message occurs very frequently but the exact occurrences are not
 * as important as knowing that something happens frequently. For example, if the same exception occurs 1000 times
 * within 5 seconds, then it would be more helpful to log the exception with timestamp and message only once and indicate
 * that this log entry occurred 1000 times. This can significantly reduce that log volume if the aggregated time period
 * is long enough without any loss of relevant information.</p>
 *
 * <p>The {@code BatchingItemLogger} logs such items in batches with a configurable helpful message. It assumes that
 * items are relatively short strings such as simple log messages that do not use to provide their own multi-line message
 * (like full stack trace exceptions).</p>
 *
 * <p>The following example shows how this could be used:</p>
 * <p><code>
 * <pre>
 * BatchingItemLogger batchingItemLogger = new BatchingItemLogger(new BatchingItemLoggerConfigBuilder(LogManager.getLogger(), Level.INFO, "client tried to authenticate with password {} but login failed.", 60000).build());
 *
 * // this will not be logged immediately, but wait for an appropriate amount of time to allow for more similar entries
 * batchingItemLogger.addItem("money123");
 *
 * // the batchingItemLogger flush to the logger after that delay (60 seconds here). The message will look something like
 * // <start time> - <end time> client tried to authenticate with password [3 items] password123, money123, ab#ll3rdhj2 but login failed.
 * </pre>
 * </code></p>
 *
 * <p>Example for the use of {@link BatchingItemLoggerConfigBuilder}:</p>
 * <p><code>
 * <pre>
 * BatchingItemLoggerConfig config = new BatchingItemLoggerConfigBuilder(LogManager.getLogger(), Level.DEBUG, "a message {}", 1000).build();
 * BatchingItemLogger batchingItemLogger = new BatchingItemLogger(config);
 * </pre>
 * </code></p>
 *
 * <p>The {@code BatchingItemLogger} is concurrent and can be thread-safely used from multiple concurrent threads to
 * add items.</p>
 *
 * <p>Conditional logging: if and only if the configured logger is enabled at the specified level
 * will items be accepted.</p>
 */
public class BatchingItemLogger {

    private final BatchingItemLoggerConfig config;

    /**
     * The settings object doubles as the lock for all batch state and for the shutdown flag, so
     * every read or write of either must happen inside synchronized(settings).
     */
    @GuardedBy("itself")
    private final BatchingItemLoggerSettings settings;

    private final ScheduledExecutorService scheduler;

    @GuardedBy("settings")
    private boolean shutdown = false;

    /**
     * <p>Creates a new {@code BatchingItemLogger} instance with the given configuration, using the shared
     * scheduled executor service.</p>
     *
     * @param config the {@code BatchingItemLoggerConfig} for the new instance (must not be null)
     */
    public BatchingItemLogger(BatchingItemLoggerConfig config) {
        this(config, ThreadManagement.getSharedScheduledExecutorService());
    }

    /**
     * <p>Creates a new {@code BatchingItemLogger} instance, using the specified {@link ScheduledExecutorService}
     * and with the given configuration.</p>
     *
     * @param config the {@code BatchingItemLoggerConfig} for the new instance (must not be null)
     * @param scheduler the {@code ScheduledExecutorService} to use (must not be null)
     *
     * @see KeyedBatchingItemLoggers for a helper class to manage multiple {@code BatchingItemLoggers} which use the
     *      same {@code ScheduledExecutorService}.
     */
    public BatchingItemLogger(BatchingItemLoggerConfig config, ScheduledExecutorService scheduler) {
        ValidationUtils.checkNull(config);
        ValidationUtils.checkNull(scheduler);
        this.config = config;
        this.settings = new BatchingItemLoggerSettings(config);
        this.scheduler = scheduler;
    }

    /**
     * <p>Adds the given String to the batched item list if the configured logger is enabled to log on the configured
     * level. If the item instance is already part of the batched list, then the item will be added nonetheless,
     * unless only distinct items are configured.</p>
     * <p>Note that if the configured logger is not enabled on the configured level, this method will immediately
     * return without adding the item to the list of items.</p>
     *
     * @param item the String to be logged in a batched fashion (must not be null)
     *
     * @throws IllegalArgumentException if the specified parameter is null
     * @throws IllegalStateException if {@link #shutdown()} has been previously invoked
     */
    public void addItem(String item) {
        ValidationUtils.checkNull(item);
        // This check runs outside the lock. When the logger is disabled at the configured level,
        // the item is dropped silently and no batch is started.
        if(!config.getLogger().isEnabled(config.getLogLevel())) {
            return;
        }
        // Stays null unless this call opens a new batch. Only the item that turns an empty batch
        // into a non-empty one schedules a check.
        Long delayMillis = null;
        synchronized(settings) {
            if(shutdown) {
                throw new IllegalStateException(getClass().getSimpleName() + " is shut down.");
            }
            // Later items in the same batch schedule nothing. The one pending performLogCheck
            // re-reads the deadline when it runs and reschedules itself if the deadline has moved.
            if(!settings.hasBatchedItems()) {
                delayMillis = getDelayMillis(config);
            }
            settings.addBatchedItem(item);
        }
        if(delayMillis != null) {
            // Scheduling happens after the lock is released, which keeps the critical section down
            // to the state changes.
            scheduler.schedule(this::performLogCheck, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns the delay until a batch that opens now is due. It always equals batchingMillis
     * unless both fixed duration and rounded scheduling are on. In that case the batch is aligned
     * to the next multiple of batchingMillis on the wall clock: with 5000 ms and now at ...12300,
     * the delay is 5000 - 2300 = 2700, so it is due at ...15000. The result lies in
     * 1..batchingMillis.
     */
    private static long getDelayMillis(BatchingItemLoggerConfig config) {
        ValidationUtils.checkNull(config);
        return (!config.isUseBatchingMillisAsFixedBatchDuration() || !config.isUseRoundedScheduling())? config.getBatchingMillis() : (config.getBatchingMillis() - (System.currentTimeMillis() % config.getBatchingMillis()));
    }

    /**
     * Runs on the scheduler. It either flushes a due batch or reschedules for the time that
     * remains. Only one such task is pending per batch.
     */
    private void performLogCheck() {
        Instant startTime = null;
        Collection<String> batchedItems = null;
        Long remainingNanos = null;
        boolean shouldLog = false;
        synchronized(settings) {
            // An empty batch means shutdown() has already flushed it. The task then ends without
            // rescheduling.
            if(settings.hasBatchedItems()) {
                remainingNanos = settings.getLoggingTimeNanos() - System.nanoTime();
                // In sliding mode, items added after scheduling push the deadline later, so a task
                // can fire early. It then waits for the remaining nanoseconds instead of logging.
                if(remainingNanos <= 0) {
                    shouldLog = true;
                    startTime = settings.getStartTime();
                    // A copy is taken before clear(), so logging outside the lock works on a
                    // stable list. Once cleared, the next addItem opens a fresh batch and
                    // schedules its own check.
                    batchedItems = settings.getBatchedItems();
                    settings.clear();
                }
            }
        }

        if(shouldLog) {
            // Logging happens outside the lock, so a slow appender does not hold up concurrent
            // addItem calls.
            logBatchedItems(startTime, batchedItems);
        } else if(remainingNanos != null) {
            scheduler.schedule(this::performLogCheck, remainingNanos, TimeUnit.NANOSECONDS);
        }
    }

    private void logBatchedItems(Instant startTime, Collection<String> batchedItems) {
        ValidationUtils.checkNull(startTime);
        ValidationUtils.checkNull(batchedItems);
        // The level is checked again because the logger may have been disabled between adding and
        // flushing. An empty collection logs nothing.
        if(!batchedItems.isEmpty() && config.getLogger().isEnabled(config.getLogLevel())) {
            final String itemsString = batchedItems.size() == 1? "item" : "items";
            // The configured message is the Log4j pattern and the joined items fill its "{}".
            // Items "a", "b", "c" give "[3 items] a, b, c", while a single item gives "[1 item]
            // a".
            config.getLogger().log(
                config.getLogLevel(),
                getLoggedTimeRangeString(startTime) + " " + config.getMessage(),
                batchedItems.stream().collect(Collectors.joining(", ", "[" + batchedItems.size() + " " + itemsString + "] ", ""))
            );
        }
    }

    /**
     * <p>Creates and returns a human-readable description of the time period of logged items. I.e.</p>
     * <p><code>
     * <pre>
     * 1985-04-12T23:20:50.52Z - 1985-04-12T23:21:06.52Z
     * </pre>
     * </code></p>
     *
     * @param startTime the start time (must not be null)
     *
     * @return a human-readable description of the time period of logged items (will not be null)
     */
    private static String getLoggedTimeRangeString(Instant startTime) {
        ValidationUtils.checkNull(startTime);
        // The end of the range is the moment of formatting, not the scheduled deadline. Both ends
        // use the system default zone.
        return startTime.atZone(ZoneOffset.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + " - " +
            Instant.now().atZone(ZoneOffset.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * <p>If any unlogged items were added to this {@code BatchingItemLogger} instance, then they will be immediately
     * logged when this method is called.</p>
     *
     * <p>immediately prevent the scheduled job from logging anything and clears the list. If no items
     * are there to log, then nothing will happen.</p>
     * <p>This method is immediate and no more items can be added to the instance, i.e. this method should only
     * be called when the instance is being shut down.</p>
     * <p>This method might block for some time.</p>
     */
    public void shutdown() {
        // Unlike performLogCheck, this logs while holding the lock, so concurrent addItem calls
        // wait for the appender. A check that is still scheduled later finds no items and ends.
        synchronized(settings) {
            // The flag is set before flushing, so no item can slip in after the final flush; later
            // addItem calls throw.
            shutdown = true;
            if(settings.hasBatchedItems()) {
                logBatchedItems(settings.getStartTime(), settings.getBatchedItems());
                settings.clear();
            }
        }
    }

    /**
     * <p>An immutable configuration for {@link BatchingItemLogger} instances.</p>
     */
    @Immutable
    public static final class BatchingItemLoggerConfig {

        /** The Logger to log to (must not be null). */
        private final Logger logger;

        /** The level to log messages on (must not be null). */
        private final Level logLevel;

        /** A String that must contain "
         * {}" which indicates where the batched items should be inserted in the message (must not be null). */
        private final String message;

        /** The number of milliseconds to wait between the occurrence of the first item in a series and the logging
         * of the message (must be larger than zero). */
        private final long batchingMillis;

        /** Indicates whether the actual specified time should be used as a fixed batch duration. For example,
         * if batchingMillis is set to 5000 and a series of items is recorded at 1500, 2000, 2300, 6000, 7000 (in ms),
         * then the first four items would be logged at 6500, and the last item at 12000. */
        private final boolean useBatchingMillisAsFixedBatchDuration;

        /** Indicates whether the fixed-scheduling should scheduled to rounded times.
         *  This setting has effect only if useBatchingMillisAsFixedBatchDuration is set to true.
         */
        private final boolean useRoundedScheduling;

        /** indicates that only distinct items should be recorded. */
        private final boolean distinct;

        /**
         * <p>Creates a new {@code BatchingItemLoggerConfig} instance with the shared immutable batched item logger
         * configuration parameters.</p>
         *
         * @param logger the Logger to log to (must not be null)
         * @param logLevel the Level to log on (must not be null)
         * @param message the message containing "{}" where the batched items are inserted */
        private BatchingItemLoggerConfig(
            Logger logger,
            Level logLevel,
            String message,
            long batchingMillis,
            boolean useBatchingMillisAsFixedBatchDuration,
            boolean useRoundedScheduling,
            boolean distinct)
        {
            ValidationUtils.checkNull(logger);
            ValidationUtils.checkNull(logLevel);
            ValidationUtils.checkNull(message);

            // A message without "{}" would give Log4j nowhere to put the joined items.
            if(!message.contains("{}")) {
                throw new IllegalArgumentException("message must contain \"{}\" to indicate where the batched items should be inserted");
            }

            // A positive value also keeps the modulo in getDelayMillis from dividing by zero.
            if(batchingMillis <= 0) {
                throw new IllegalArgumentException("batchingMillis must be larger than zero.");
            }

            // Rounded scheduling without a fixed duration is the only flag combination that is
            // rejected.
            if(!useBatchingMillisAsFixedBatchDuration && useRoundedScheduling) {
                throw new IllegalArgumentException("useRoundedScheduling can only be true when useBatchingMillisAsFixedBatchDuration is set to true");
            }

            this.logger = logger;
            this.logLevel = logLevel;
            this.message = message;
            this.batchingMillis = batchingMillis;
            this.useBatchingMillisAsFixedBatchDuration = useBatchingMillisAsFixedBatchDuration;
            this.useRoundedScheduling = useRoundedScheduling;
            this.distinct = distinct;
        }

        /**
         * <p>Returns the Logger to log to if it is enabled.</p>
         *
         * @return the Logger to log to if it is enabled (will not be null)
         */
        public Logger getLogger() {
            return logger;
        }

        /**
         * <p>Returns the level to log messages on.</p>
         *
         * @return the level to log messages on (will not be null)
         */
        public Level getLogLevel() {
            return logLevel;
        }

        /**
         * <p>Returns the message into which the batched items are inserted at "{}".</p>
         *
         * @return the message into which the batched items are inserted (will not be null)
         */
        public String getMessage() {
            return message;
        }

        /**
         * <p>Returns the number of milliseconds to wait between the occurrence of the first item in a series and the logging
         * of the message.</p>
         *
         * @return the the number of milliseconds to wait between the occurrence of the first item in a series and the logging
         *         of the message (will be larger than zero)
         */
        public long getBatchingMillis() {
            return batchingMillis;
        }

        /**
         * <p>Returns whether the actual specified time should be used as a fixed batch duration. For example,
         * if batchingMillis is set to 5000 and a series of items is recorded at 1500, 2000, 2300, 6000, 7000 (in ms),
         * then the first four items would be logged at 6500, and the last item at 12000.</p>
         *
         * @return whether the actual specified time should be used as a fixed batch duration
         */
        public boolean isUseBatchingMillisAsFixedBatchDuration() {
            return useBatchingMillisAsFixedBatchDuration;
        }

        /**
         * <p>Return whether rounded scheduling is activated.</p>
         * <p>This setting has effect only if useBatchingMillisAsFixedBatchDuration is set
         * to true.</p>
         */
        public boolean isUseRoundedScheduling() {
            return useRoundedScheduling;
        }

        /**
         * <p>Returns whether only distinct items should be recorded which are not already part of the list.</p>
         *
         * @return whether only distinct items should be recorded which are not already part of the list
         */
        public boolean isDistinct() {
            return distinct;
        }
    }

    /**
     * <p>A builder class for the {@link BatchingItemLoggerConfig} for {@code BatchingItemLogger} instances,
     * providing means for a convenient step-by-step, chainable API.</p>
     * <p>Example for calling the {@code BatchingItemLoggerConfigBuilder} class:</p>
     * <pre>
     *     <code>
     *         BatchingItemLoggerConfig config = new BatchingItemLoggerConfigBuilder(LogManager.getLogger(), Level.DEBUG, "test format message {}", 100).build();
     *     </code>
     * </pre>
     * <p>Example for calling the {@code BatchingItemLoggerConfigBuilder} class with some default parameters:</p>
     * <pre>
     *     <code>
     *         BatchingItemLoggerConfig config = new BatchingItemLoggerConfigBuilder(LogManager.getLogger(), Level.DEBUG, "test format message {}", 100)
     *          .withBatchingMillisAsFixedBatchDuration(true)
     *          .withRoundedScheduling(true)
     *          .withDistinctItems(true)
     *          .withMessage("new message {}")
     *          .build();
     *     </code>
     * </pre>
     *
     * <p>Objects of this class are not thread-safe.</p>
     */
    @NotThreadSafe
    public static final class BatchingItemLoggerConfigBuilder {

        // required
        private final Logger logger;
        private final Level logLevel;
        private String message;
        /** @see BatchingItemLoggerConfig#getBatchingMillis() */
        private final long batchingMillis;

        // optional
        /** @see BatchingItemLoggerConfig#isUseBatchingMillisAsFixedBatchDuration()  */
        private boolean useBatchingMillisAsFixedBatchDuration; 
        /** @see BatchingItemLoggerConfig#isUseRoundedScheduling()  */
        private boolean useRoundedScheduling;
        /** @see BatchingItemLoggerConfig#isDistinct()  */
        private boolean distinct;

        /**
         * <p>Creates a new {@code BatchingItemLoggerConfigBuilder} instance with the given parameters, initializing all
         * optional parameters with default values.</p>
         * <p>If other values for several, some or all of the optional parameters are required, then those values
         * have to be set, e.g. using the {@code with}... methods that this class provides.</p>
         *
         * @param logger the Logger to log to (must not be null)
         * @param logLevel the logging level for log messages (must not be null)
         * @param message the message to be logged; must contain "{}" to indicate
         *        where the items are inserted (must not be null or empty)
         * @param batchingMillis @see BatchingItemLoggerConfig#getBatchingMillis()
         */
        public BatchingItemLoggerConfigBuilder(Logger logger, Level logLevel, String message, long batchingMillis) {
            ValidationUtils.checkNull(logger);
            ValidationUtils.checkNull(logLevel);
            // Only null and empty are rejected here. The "{}" requirement and the positive
            // batchingMillis are enforced when build() runs the config constructor.
            ValidationUtils.checkEmptyString(message);
            this.logger = logger;
            this.logLevel = logLevel;
            this.message = message;
            this.batchingMillis = batchingMillis;
            this.useBatchingMillisAsFixedBatchDuration = false;
            this.useRoundedScheduling = false;
            this.distinct = false;
        }

        /**
         * <p>Creates a new {@code BatchingItemLoggerConfigBuilder} instance with the given existing {@link BatchingItemLoggerConfig}
         * instance.</p>
         *
         * @param config the existing {@link BatchingItemLoggerConfig} instance (must not be null)
         */
        public BatchingItemLoggerConfigBuilder(BatchingItemLoggerConfig config) {
            ValidationUtils.checkNull(config);
            this.logger = config.getLogger();
            this.logLevel = config.getLogLevel();
            this.message = config.getMessage();
            this.batchingMillis = config.getBatchingMillis();
            this.useBatchingMillisAsFixedBatchDuration = config.isUseBatchingMillisAsFixedBatchDuration();
            this.useRoundedScheduling = config.isUseRoundedScheduling();
            this.distinct = config.isDistinct();
        }

        /**
         * Sets the message value.
         *
         * @param message the string message (must not be empty or null)
         *
         * @return this instance (will not be null)
         */
        public BatchingItemLoggerConfigBuilder withMessage(String message) {
            ValidationUtils.checkEmptyString(message);
            this.message = message;
            return this;
        }

        /**
         * @param useBatchingMillisAsFixedBatchDuration @see BatchingItemLoggerConfig#isUseBatchingMillisAsFixedBatchDuration()
         *
         * @return this instance (will not be null)
         */
        public BatchingItemLoggerConfigBuilder withBatchingMillisAsFixedBatchDuration(boolean useBatchingMillisAsFixedBatchDuration) {
            this.useBatchingMillisAsFixedBatchDuration = useBatchingMillisAsFixedBatchDuration;
            return this;
        }

        /**
         * @see BatchingItemLoggerConfig#isUseRoundedScheduling()
         *
         * @return this instance (will not be null)
         */
        public BatchingItemLoggerConfigBuilder withRoundedScheduling(boolean useRoundedScheduling) {
            this.useRoundedScheduling = useRoundedScheduling;
            return this;
        }

        /**
         * @param distinct @see BatchingItemLoggerConfig#isDistinct()
         *
         * @return this instance (will not be null)
         */
        public BatchingItemLoggerConfigBuilder withDistinctItems(boolean distinct) {
            this.distinct = distinct;
            return this;
        }

        /**
         * Throws IllegalArgumentException if the collected values break any rule of the config
         * constructor.
         */
        public BatchingItemLoggerConfig build() {
            return new BatchingItemLoggerConfig(
                this.logger,
                this.logLevel,
                this.message,
                this.batchingMillis,
                this.useBatchingMillisAsFixedBatchDuration,
                this.useRoundedScheduling,
                this.distinct);
        }

    }

    /**
     * <p>A helper class for settings in a {@code BatchingItemLogger} instance.</p>
     *
     * <p>Objects of this class are not thread-safe and must be externally synchronized.</p>
     */
    @NotThreadSafe
    private static class BatchingItemLoggerSettings {

        private final BatchingItemLoggerConfig config;
        private Instant start;
        private final Collection<String> batchedItems;
        /**
         * The deadline is kept in nanoTime, which is not affected by wall-clock changes. The
         * Instant start is used only for the printed time range.
         */
        private Long loggingTimeNanos;

        /**
         * <p>Creates a new {@code BatchingItemLoggerSettings} instance for the configuration. The collection
         * batched items is set to distinct if the given configuration is configured so.</p>
         *
         * @param config the {@link BatchingItemLoggerConfig} to be used in the settings (must not be null)
         */
        public BatchingItemLoggerSettings(BatchingItemLoggerConfig config) {
            ValidationUtils.checkNull(config);
            this.config = config;
            // In distinct mode, a LinkedHashSet drops repeated items and keeps the order in which
            // each was first seen.
            this.batchedItems = config.isDistinct()? new LinkedHashSet<>() : new ArrayList<>();
        }

        /**
         * <p>Clears the batched items list and sets the start time and logging time to {@code null}.</p>
         */
        public void clear() {
            this.start = null;
            this.batchedItems.clear();
            this.loggingTimeNanos = null;
        }

        /**
         * Returns whether this instance has any batched items.
         *
         * @return {@code true} if this instance has batched items and {@code false} if not
         */
        public boolean hasBatchedItems() {
            return !this.batchedItems.isEmpty();
        }

        /**
         * <p>Returns the list of batched items. The returned list is a copy of the internal one, allowing for
         * clearing the actual list and adding new items while working on the returned items.</p>
         *
         * @return the list of batched items (will not be null, but might be empty)
         */
        public Collection<String> getBatchedItems() {
            // A copy is returned so the caller may clear this instance while still using the
            // returned items.
            return new ArrayList<>(this.batchedItems);
        }

        /**
         * <p>Returns the start time for the batched items.</p>
         *
         * @return the start time for the batched items; null if there are no batched items
         */
        public Instant getStartTime() {
            return this.start;
        }

        /**
         * <p>Returns the time when the collected items should be logged.</p>
         *
         * @return the time when the collected items should be logged; might be null
         */
        public Long getLoggingTimeNanos() {
            return this.loggingTimeNanos;
        }

        /**
         * <p>Adds the given batchedItem to this instance and, if this is the first item, updates the start instant.</p>
         *
         * @param batchedItem the item to be added
         */
        public void addBatchedItem(String batchedItem) {
            ValidationUtils.checkNull(batchedItem);
            if(this.batchedItems.isEmpty()) {
                this.start = Instant.now();
                // The first item fixes the start time and the first deadline. In rounded mode that
                // deadline is the next multiple of batchingMillis.
                loggingTimeNanos = System.nanoTime() + Duration.ofMillis(getDelayMillis(config)).toNanos();
            } else if(!config.isUseBatchingMillisAsFixedBatchDuration()) {
                // In sliding mode, each later item moves the deadline to its own time plus
                // batchingMillis. With 5000 ms and items at 1500, 2000, 2300, 6000 and 7000, no
                // gap reaches 5000, so all five are logged together at 12000.
                loggingTimeNanos = System.nanoTime() + Duration.ofMillis(config.getBatchingMillis()).toNanos();
            }
            this.batchedItems.add(batchedItem);
        }
    }
}

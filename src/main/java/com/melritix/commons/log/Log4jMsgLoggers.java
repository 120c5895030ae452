package com.melritix.commons.log;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Log4jMsgLoggers {

    private Log4jMsgLoggers() {}

    public static MsgLogger create(Logger logger, Level level, String msgPattern) {
        if(logger == null) {throw new IllegalArgumentException("logger is null");}
        if(level == null) {throw new IllegalArgumentException("level is null");}
        if(msgPattern == null) {throw new IllegalArgumentException("msgPattern is null");}

        return new MsgLogger() {
            @Override
            public void log(Object... params) {
                // A pattern that does not match the params throws IllegalFormatException to the
                // caller here, unlike the throttled variant.
                logger.log(level, String.format(msgPattern, params));
            }
        };
    }

    /**
     * Creates a throttled, formatted String logger.
     * <p>
     * If {@link MsgLogger#log(Object...) logging} happens more than once within {@code interval} milliseconds, only
     * the first invocation for every interval is forwarded to {@code logger}. The log message for subsequent invocations
     * within that interval are dropped.
     * <p>
     * To indicate the presence of dropped log messages, any actual log message in a new interval has
     * {@code " (this log message was throttled <count> times within the last <interval>)"} appended to it.
     *
     * @param logger The Log4j {@code Logger} to forward to if the interval is up.
     * @param level The log level to use for the back-stopping logger.
     * @param msgPattern The formatting pattern for the actual log message.
     * @param interval The interval in milliseconds. Must be greater than 0.
     *
     * @return The throttled logger.
     *
     * @see String#format(String, Object...)
     */
    public static MsgLogger createThrottled(Logger logger, Level level, String msgPattern, long interval) {
        if(logger == null) {throw new IllegalArgumentException("logger is null");}
        if(level == null) {throw new IllegalArgumentException("level is null");}
        if(msgPattern == null) {throw new IllegalArgumentException("msgPattern is null");}
        if(interval <= 0) {throw new IllegalArgumentException("interval must be greater than zero; was: " + interval);}

        return new MsgLogger() {

            // The interval text is formatted once per logger, not on every call.
            private final String formattedInterval = new TimeIntervalFormat().format(Long.valueOf(interval));

            // Starting at Long.MIN_VALUE makes MIN_VALUE + interval lower than any current time,
            // so the very first call always logs.
            private final AtomicLong lastLoggedTime = new AtomicLong(Long.MIN_VALUE);
            private final AtomicInteger throttledCount = new AtomicInteger();

            @Override
            public void log(Object... params) {
                if(shouldLog()) {
                    // The count is reset before formatting, so it is reported only once, even if
                    // formatting fails.
                    long count = throttledCount.getAndSet(0);
                    try {
                        String msg = String.format(msgPattern, params);
                        if(count > 0) {
                            // With 4 dropped calls, the text appended is " (this log message was
                            // throttled 4 times within the last <interval>)". %,d groups digits,
                            // e.g. 1,234.
                            msg = String.format("%s (this log message was throttled %,d times within the last %s)", msg, count, formattedInterval);
                        }
                        logger.log(level, msg);
                    } catch(IllegalFormatException ife) {
                        // A null varargs array is reported as "null". A format error is logged at
                        // error level, whatever the configured level.
                        List<Object> paramsList = (params != null) ? Arrays.asList(params) : null;
                        logger.error(String.format("failed to format log message \"%s\" with parameters: %s", msgPattern, paramsList), ife);
                    }
                }
            }

            private boolean shouldLog() {
                long now = System.currentTimeMillis();
                long last = lastLoggedTime.get();
                // The comparison is strict: with 5000 ms and a last log at 10000, the next allowed
                // time is 10001 or later. compareAndSet lets only one concurrent caller win each
                // interval.
                if(last + interval < now && lastLoggedTime.compareAndSet(last, now)) {
                    return true;
                } else {
                    // A thread that passed the time test but lost the compareAndSet is counted as
                    // throttled too.
                    throttledCount.incrementAndGet();
                    return false;
                }
            }
        };
    }

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);
        // This demo logs once a second against a 5000 ms interval, so roughly every fifth call is
        // printed, each reporting about 4 throttled calls. The loop never ends.
        MsgLogger log = createThrottled(LogManager.getLogger("test"), Level.INFO, "test message %,d", 5000);
        for(int i = 0; true; ++i) {
            ThreadUtils.sleepUninterruptibly(1000);
            log.log(i);
        }
    }
}

package com.melritix.commons.util;

import com.melritix.commons.text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A set of utility methods helping with the programmatic configuration of
 * the Log4j logging facility ({@link LogManager}).
 */
public final class Log4jUtils {
    /**
     * Replaces the current logging configuration with a single console appender
     * logging all levels to <code>System.out</code> using the {@link Log4jPattern#PLAIN} pattern.
     */
    public static void configureConsoleAppender() {
        // Defaults to all levels, the PLAIN pattern and System.out.
        configureConsoleAppender(Level.ALL);
    }

    /**
     * Uses the PLAIN pattern and System.out.
     */
    public static void configureConsoleAppender(Level threshold) {
        configureConsoleAppender(threshold, Log4jPattern.PLAIN);
    }

    /**
     * @param threshold - the minimum level to be logged for the console appender.
     * @param pattern   - a pattern from {@link Log4jPattern#values}
     */
    public static void configureConsoleAppender(Level threshold, Log4jPattern pattern) {
        configureConsoleAppender(threshold, pattern, true);
    }

    /**
     * @param threshold - the minimum level to be logged for the console appender.
     * @param pattern   - an explicit non-<code>null</code> value corresponding to the output pattern
     *                  to be used by the console layout.
     */
    public static void configureConsoleAppender(Level threshold, String pattern) {
        configureConsoleAppender(threshold, pattern, true);
    }

    /**
     * Replaces the current logging configuration with a single console appender.
     *
     * @param threshold - the minimum level to be logged for the console appender.
     * @param pattern   - a pattern from {@link Log4jPattern#values}
     * @param systemOut - when <code>true</code>, the standard <code>System.out</code> will be
     *                  used for console output. Otherwise, <code>System.err</code> will be
     *                  employed instead.
     */
    public static void configureConsoleAppender(Level threshold, Log4jPattern pattern, boolean systemOut) {
        configureConsoleAppender(threshold, pattern.getPattern(), systemOut);
    }

    /**
     * Replaces the current logging configuration with a single console appender.
     *
     * @param threshold - the minimum level to be logged for the console appender.
     * @param pattern   - an explicit non-<code>null</code> value corresponding to the output pattern
     *                  to be used by the console layout.
     * @param systemOut - when <code>true</code>, the standard <code>System.out</code> will be
     *                  used for console output. Otherwise, <code>System.err</code> will be
     *                  employed instead.
     */
    public static void configureConsoleAppender(Level threshold, String pattern, boolean systemOut) {
        // The arguments are checked before the configuration is touched, so a bad argument leaves
        // the current setup in place.
        if (threshold == null)
            throw new IllegalArgumentException("threshold is null");
        if (pattern == null)
            throw new IllegalArgumentException("pattern is null");

        // The casts assume log4j-core is the active Log4j implementation; with another one they
        // throw ClassCastException.
        LoggerContext context = (LoggerContext)LogManager.getContext(false);
        AbstractConfiguration config = (AbstractConfiguration)context.getConfiguration();

        // Remove all existing appenders and loggers
        for (final String appenderName : new ArrayList<>(config.getAppenders().keySet())) {
            // Keys are copied first so removal does not modify the map being iterated.
            config.removeAppender(appenderName);
        }
        for (final String loggerName : new ArrayList<>(config.getLoggers().keySet())) {
            config.removeLogger(loggerName);
        }

        PatternLayout consoleLayout = PatternLayout.newBuilder().withPattern(pattern).build();
        // Instantiate and configure a new ConsoleAppender programmatically
        ConsoleAppender consoleAppender = ConsoleAppender.newBuilder()
                .withName("console")
                .withLayout(consoleLayout)
                .setTarget(systemOut ? ConsoleAppender.Target.SYSTEM_OUT : ConsoleAppender.Target.SYSTEM_ERR).build();
        // Started here because adding an appender to a running configuration does not start it.
        consoleAppender.start();

        // Add the ConsoleAppender to the Log4j 2 configuration
        config.addAppender(consoleAppender);

        // Create the root logger config
        AppenderRef[] refs = { AppenderRef.createAppenderRef(consoleAppender.getName(), null, null) };
        // Location capture is off, which avoids the cost of finding the caller for every log
        // event.
        boolean includeLocation = false;
        LoggerConfig loggerConfig = LoggerConfig.createLogger(false, threshold, "", Boolean.toString(includeLocation), refs, null, config, null);
        // The reference only records the appender's name; this call attaches the live appender so
        // events reach it.
        loggerConfig.addAppender(consoleAppender, null, null);
        // The empty name is the name Log4j uses for the root logger.
        config.addLogger("", loggerConfig);

        // Apply new config
        context.updateLoggers();
    }

    public static void addFileAppender(final File file) throws IOException {
        addFileAppender(file, Log4jPattern.FULL);
    }

    public static void addFileAppender(final File file, final Log4jPattern pattern) throws IOException {
        addFileAppender(file, pattern.getPattern());
    }

    /**
     * Adds to the current configuration instead of replacing it, unlike configureConsoleAppender.
     */
    public static void addFileAppender(final File file, final String pattern) {
        if (file == null)
            throw new IllegalArgumentException("file is null");
        if (pattern == null)
            throw new IllegalArgumentException("pattern is null");

        PatternLayout fileLayout = PatternLayout.newBuilder().withPattern(pattern).build();
        // A random eight-letter suffix keeps names distinct, so repeated calls add separate
        // appenders.
        FileAppender fileAppender = FileAppender.newBuilder()
                .withName("FileAppender-" + StringUtils.random("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 8))
                .withFileName(file.getAbsolutePath())
                .withLayout(fileLayout)
                .build();
        // Started before being attached so it can write as soon as events arrive.
        fileAppender.start();

        // Attached directly to the root logger, so every logger that inherits from root also
        // writes to the file.
        Logger rootLogger = (Logger)LogManager.getRootLogger();
        rootLogger.addAppender(fileAppender);
    }

    /**
     * Demo method.
     *
     * @param args - no arguments needed
     */
    public static void main(String... args) {
        // The second pass shows only warn, error and fatal, as each pass replaces the
        // configuration.
        for (Level level : Arrays.asList(Level.ALL, Level.WARN)) {
            Log4jUtils.configureConsoleAppender(level);

            org.apache.logging.log4j.Logger logger1 = LogManager.getLogger(String.format("testing with level \"%s\"", level));
            logger1.trace("trace");
            logger1.debug("debug");
            logger1.info("info");
            logger1.warn("warn");
            logger1.error("error");
            logger1.fatal("fatal");
        }
    }
}

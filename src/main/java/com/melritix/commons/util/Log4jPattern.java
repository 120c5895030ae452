package com.melritix.commons.util;

/**
 * Set of common/default log4j pattern layout values used by a variety of
 * applications. Should the provided defaults not work, a pattern specific
 * to the operation at hand may be provided.
 */
public enum Log4jPattern {
    /**
     * Message only.
     */
    PLAIN("%m%n"),
    /**
     * Message preceded by a timestamp.
     */
    DATETIME("%d %m%n"),
    /**
     * Timestamp, thread, priority level and logger name followed by the message.
     */
    FULL("%d [%t] %-5p %c - %m%n");

    /**
     * A log4j PatternLayout string: %m message, %n line separator, %d date, %t thread, %-5p level
     * padded to five, %c logger name.
     */
    private final String pattern;

    Log4jPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Indicates the layout pattern associated with this instance.
     *
     * @return the layout pattern.
     */
    public String getPattern() {
        return pattern;
    }
}

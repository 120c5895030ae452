/*
 * Holds one parsed garbage collection log event as an immutable value: an epoch timestamp, a time
 * relative to the log's start in milliseconds, and a message that may span several lines; the
 * message must not be null, while either time may be zero.
 */
package com.melritix.commons.debug.gclog;

import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class LogEvent {
    private final long timeMillis;
    private final long relativeTimeMillis;
    private final String message;

    public LogEvent(long timeMillis, long relativeTimeMillis, String message) {
        ValidationUtils.checkNull(message);

        this.timeMillis = timeMillis;
        this.relativeTimeMillis = relativeTimeMillis;
        this.message = message;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public long getRelativeTimeMillis() {
        return relativeTimeMillis;
    }

    public String getMessage() {
        return message;
    }
}

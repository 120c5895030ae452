/*
 * Immutable, serializable value for one syslog entry: a severity level, non-null text and a time
 * in epoch milliseconds that becomes the header timestamp in place of the sending time. Equality
 * and hash code cover all three fields, so the same text at two different times gives two distinct
 * entries.
 */
package com.melritix.lanet.server.core.tech.syslog;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import static com.melritix.commons.util.ValidationUtils.checkNull;

@Immutable
public final class SyslogMessage implements Serializable {

    private final int level;
    private final String details;
    /**
     * Epoch milliseconds, turned by SyslogMessageUtils into either a local or a UTC timestamp.
     */
    private final long time;

    public SyslogMessage(int level, String details, long time) {
        checkNull(details);

        this.level = level;
        this.details = details;
        this.time = time;
    }

    public int getLevel() {
        return level;
    }

    public String getDetails() {
        return details;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "SyslogMessage{" +
                "level=" + level +
                ", details='" + details + '\'' +
                ", time=" + time +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyslogMessage that = (SyslogMessage) o;
        return level == that.level && time == that.time && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, details, time);
    }
}

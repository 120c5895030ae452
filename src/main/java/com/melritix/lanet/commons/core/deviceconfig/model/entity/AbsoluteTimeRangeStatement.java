/*
 * Holds an absolute time range as optional start and end date-times plus the raw statement text
 * they came from. Instances are immutable and serializable, and two are equal only when all three
 * values match.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AbsoluteTimeRangeStatement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LocalDateTime startTime;
    private final LocalDateTime endTime;
    private final String rawStatement;

    /**
     * Only rawStatement goes through ValidationUtils.checkNull; startTime and endTime are stored
     * unchecked and may each be null.
     */
    public AbsoluteTimeRangeStatement(LocalDateTime startTime, LocalDateTime endTime, String rawStatement) {
        ValidationUtils.checkNull(rawStatement);

        this.startTime = startTime;
        this.endTime = endTime;
        this.rawStatement = rawStatement;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public String getRawStatement() {
        return rawStatement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes rather than using instanceof, so the final class only
        // ever equals another AbsoluteTimeRangeStatement.
        if (o == null || getClass() != o.getClass()) return false;
        AbsoluteTimeRangeStatement that = (AbsoluteTimeRangeStatement) o;
        // Objects.equals treats two null times as equal, so statements that both lack a start or
        // end still compare equal.
        return Objects.equals(startTime, that.startTime)
            && Objects.equals(endTime, that.endTime)
            && Objects.equals(rawStatement, that.rawStatement);
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates null fields, giving a hash consistent with the null-aware equals
        // above.
        return Objects.hash(startTime, endTime, rawStatement);
    }

    @Override
    public String toString() {
        return "AbsoluteTimeRangeStatement{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", rawStatement='" + rawStatement + '\'' +
                '}';
    }
}

/*
 * Wraps one processing outcome: the poll result it came from, the computed number and the
 * processing type that produced it. The poll result and the type go through
 * ValidationUtils.checkNull, while the processed value is stored without a check. Equality and
 * hashing use all three fields, so two outcomes match only when source result, value and type all
 * match.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The value derived from one poll result by a processing type, after unit conversion. The poll
 * result it came from is kept for its OID and time.
 */
@Immutable
public class ProcessedOid implements Serializable {

    private final OidPollResultImpl previousResult;
    private final Number processedValue;
    private final OidResultProcessingType processingType;

    public ProcessedOid(OidPollResultImpl previousResult, Number processedValue, OidResultProcessingType processingType) {
        ValidationUtils.checkNull(previousResult);
        ValidationUtils.checkNull(processingType);
        this.previousResult = previousResult;
        // processedValue may be null, so callers of getProcessedValue must handle that case.
        this.processedValue = processedValue;
        this.processingType = processingType;
    }

    /**
     * @return the poll result the value was derived from.
     */
    public OidPollResultImpl getPreviousResult() {
        return previousResult;
    }

    public Number getProcessedValue() {
        return processedValue;
    }

    public OidResultProcessingType getProcessingType() {
        return processingType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcessedOid that = (ProcessedOid) o;
        // Objects.equals on boxed numbers also compares their classes: an Integer 5 does not equal
        // a Long 5, so two outcomes differing only in number type are unequal.
        return Objects.equals(previousResult, that.previousResult) &&
                Objects.equals(processedValue, that.processedValue) &&
                processingType == that.processingType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(previousResult, processedValue, processingType);
    }

    @Override
    public String toString() {
        return "ProcessedOid{" +
                "previousResult=" + previousResult +
                ", processedValue=" + processedValue +
                ", processingType=" + processingType +
                '}';
    }
}

/*
 * Pairs a relational operator with a comparable threshold value, and both must be non-null.
 * Instances compare by both fields, and toString shows the value's simple class name, the
 * operator's symbol and the value.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class ResolvedNFThresholdFilter<T extends Comparable<T>> implements Serializable {

    private final RelationalMatchType relationalMatchType;
    private final T thresholdValue;

    /**
     * Null checks guarantee that equals and toString never hit a null field.
     */
    public ResolvedNFThresholdFilter(RelationalMatchType relationalMatchType, T thresholdValue) {
        ValidationUtils.checkNull(relationalMatchType);
        ValidationUtils.checkNull(thresholdValue);

        this.relationalMatchType = relationalMatchType;
        this.thresholdValue = thresholdValue;
    }

    public RelationalMatchType getRelationalMatchType() {
        return relationalMatchType;
    }

    public T getThresholdValue() {
        return thresholdValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final ResolvedNFThresholdFilter other = (ResolvedNFThresholdFilter) obj;
        // The operators are compared by identity. The thresholds use the value's own equals, so
        // values of different types, such as Long and Integer, differ.
        return this.relationalMatchType == other.getRelationalMatchType()
                && this.thresholdValue.equals(other.getThresholdValue());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Both fields feed the hash with multiplier 89, matching the two fields that equals
        // compares.
        hash = 89 * hash + (this.relationalMatchType != null ? this.relationalMatchType.hashCode() : 0);
        hash = 89 * hash + (this.thresholdValue != null ? this.thresholdValue.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // For a Long threshold of 100, this gives "Match Long " followed by the operator symbol, a
        // space and "100".
        return "Match " + thresholdValue.getClass().getSimpleName() + " " + relationalMatchType.getSymbolString() + " " + thresholdValue.toString();
    }

}

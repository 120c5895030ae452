/*
 * Records one spanning-tree change as a change type plus an old and a new value. The values are
 * held in an OldNewValuePairImpl, which answers both the old/new and the first/second accessors.
 * Equality and hashing cover the type and both values.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.tuple.OldNewValuePair;
import com.melritix.commons.collection.tuple.OldNewValuePairImpl;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class StpChange<T> implements OldNewValuePair<T> {

    private final StpChangeType changeType;
    private final OldNewValuePair<T> valuePair;

    public StpChange(StpChangeType changeType, T oldValue, T newValue) {
        // The type is mandatory; the two values may be null, since nothing checks them.
        ValidationUtils.checkNull(changeType);
        this.changeType = changeType;
        valuePair = new OldNewValuePairImpl<>(oldValue, newValue);
    }

    public StpChangeType getChangeType() {
        return changeType;
    }

    @Override
    public T getOldValue() {
        return valuePair.getOldValue();
    }

    @Override
    public T getNewValue() {
        return valuePair.getNewValue();
    }

    @Override
    public T getFirst() {
        return valuePair.getFirst();
    }

    @Override
    public T getSecond() {
        return valuePair.getSecond();
    }

    @Override
    public String toString() {
        return "StpChange[changeType=" + getChangeType() + ", oldValue=" + getOldValue() + ", newValue=" + getNewValue() + "]";
    }

    /**
     * equals compares getClass(), so a subclass instance never equals a plain StpChange. Values
     * are compared with Objects.equals, so two null old values match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final StpChange<T> other = (StpChange<T>) obj;
        return getChangeType() == other.getChangeType()
                && Objects.equals(getOldValue(), other.getOldValue())
                && Objects.equals(getNewValue(), other.getNewValue());
    }

    @Override
    public int hashCode() {
        // Seed 3 and multiplier 37 give hash = 37*(37*3 + typeHash) + pairHash, that is 4107 +
        // 37*typeHash + pairHash.
        int hash = 3;
        hash = 37 * hash + (this.changeType != null ? this.changeType.hashCode() : 0);
        hash = 37 * hash + Objects.hashCode(this.valuePair);
        return hash;
    }
}

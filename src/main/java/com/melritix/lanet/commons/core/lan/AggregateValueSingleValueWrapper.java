package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * @param <T> aggregate value. Instances of T can be added and removed, as long as they have a common attribute value.
 * @param <U> common attribute value
 */
@ThreadSafe
public abstract class AggregateValueSingleValueWrapper<T, U extends Comparable<U>> implements Comparable<U> {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Guards both the set and the value, so every access below takes the same monitor.
     */
    private final Object LOCK = new Object();

    @GuardedBy("LOCK")
    private final Set<T> aggregateValues = new HashSet<>();
    @GuardedBy("LOCK")
    private final U value;

    /**
     * value must be non-null and never changes after construction, so getValue() is never null.
     */
    public AggregateValueSingleValueWrapper(U value) {
        ValidationUtils.checkNull(value);
        this.value = value;
    }

    /**
     * Adds an aggregate value to this wrapper. Will be ignored if its common value does not match the common value of
     * this wrapper.
     *
     * @param aggregateValue aggregate value
     */
    public void addAggregateValue(T aggregateValue) {
        ValidationUtils.checkNull(aggregateValue);

        synchronized (LOCK) {
            // A value whose common attribute differs is dropped with only a debug message. Callers
            // get no error and no return flag.
            if (!value.equals(getValue(aggregateValue))) {
                LOGGER.debug(() -> "The common attribute value of " +
                        "aggregateValue, " + getValue(aggregateValue).toString() + ", does not match the common value of the" +
                        " aggregate values in this wrapper, " + value.toString());
            } else {
                aggregateValues.add(aggregateValue);
            }
        }
    }

    /**
     * Removes an aggregate value from this wrapper, if it exists.
     * @param aggregateValue aggregate value
     */
    public void removeAggregateValue(T aggregateValue) {
        ValidationUtils.checkNull(aggregateValue);

        synchronized (LOCK) {
            aggregateValues.remove(aggregateValue);
        }
    }

    /**
     * Adds a number of aggregate values to this wrapper. Any aggregate values without the common value will be ignored. The common value of an
     * aggregate value is determined by the {@code getValue} method.
     *
     * @param aggregateValues aggregate values to add to this wrapper
     */
    public void addAggregateValues(Collection<T> aggregateValues) {
        ValidationUtils.checkNull(aggregateValues);

        // The caller's collection is copied before LOCK is taken, so it is not iterated while the
        // lock is held.
        List<T> aggregateValuesCopy = new ArrayList<>(aggregateValues);
        synchronized (LOCK) {
            for (T aggregateValue : aggregateValuesCopy) {
                if (!value.equals(getValue(aggregateValue))) {
                    LOGGER.debug(() -> "The common attribute value of " +
                            "aggregateValue, " + getValue(aggregateValue).toString() + ", does not match the common value of the" +
                            " aggregate values in this wrapper, " + value.toString());
                } else {
                    this.aggregateValues.add(aggregateValue);
                }
            }
        }
    }

    /**
     * Removes a number of aggregate values from this wrapper. Any values that cannot be found in this wrapper will be ignored.
     *
     * @param aggregateValues aggregate values
     */
    public void removeAggregateValues(Collection<T> aggregateValues) {
        ValidationUtils.checkNull(aggregateValues);
        synchronized (LOCK) {
            for (T attribute : aggregateValues) {
                // nothing left to remove
                if (this.aggregateValues.isEmpty()) {
                    break;
                }
                this.aggregateValues.remove(attribute);
            }
        }
    }

    public void clear() {
        synchronized (LOCK) {
            aggregateValues.clear();
        }
    }

    /**
     * Must return the common attribute of aggregateValue. Only values whose result equals this
     * wrapper's value are stored.
     */
    public abstract U getValue(T aggregateValue);

    public U getValue() {
        synchronized (LOCK) {
            return value;
        }
    }

    public Set<T> getAggregateValues() {
        synchronized (LOCK) {
            // Returns a read-only copy, so later adds and removes do not show in it.
            return Collections.unmodifiableSet(new LinkedHashSet<>(aggregateValues));
        }
    }

    public boolean isEmpty() {
        synchronized (LOCK) {
            boolean empty = aggregateValues.isEmpty();
            return empty;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AggregateValueSingleValueWrapper<?, ?> other = (AggregateValueSingleValueWrapper<?, ?>) obj;

        // Only the common values are compared, not the sets, as in hashCode.
        return getValue().equals(other.getValue());
    }

    @Override
    public final int hashCode() {
        int hash = 3;
        hash = 23 * hash + (this.getValue() != null ? this.getValue().hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[value=" + getValue() + ", aggregateValues=" + getAggregateValues() + "]";
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(U o) {
        // value is never null after construction, so only a null argument reaches a special case,
        // and it sorts before this wrapper.
        if (getValue() == null && o == null) {
            return 0;
        } else if (getValue() == null && o != null) {
            return -1;
        } else if (getValue() != null && o == null) {
            return 1;
        }
        return getValue().compareTo(o);
    }
}

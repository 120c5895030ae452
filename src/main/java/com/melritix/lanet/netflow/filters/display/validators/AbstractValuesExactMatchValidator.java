/*
 * Accepts an item whose extracted value is a member of the match set. A null value defers to
 * matchNoData.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.validator.Validator;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class AbstractValuesExactMatchValidator<T, U extends Comparable<U>> implements Validator<T> {
    public abstract Set<U> getMatchValues();

    public abstract U getValue(T derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(T t) {
        U value = getValue(t);

        if (value != null) {
            // Membership follows the set's own lookup rule: equals and hashCode for a HashSet,
            // compareTo for a TreeSet.
            return getMatchValues().contains(value);
        } else {
            return matchNoData();
        }
    }
}

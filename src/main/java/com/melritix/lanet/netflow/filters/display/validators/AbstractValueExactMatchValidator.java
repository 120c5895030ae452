/*
 * Accepts an item whose extracted value equals one match value. A null extracted value is decided
 * by matchNoData.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.validator.Validator;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class AbstractValueExactMatchValidator<T, U> implements Validator<T> {
    public abstract U getMatchValue();

    public abstract U getValue(T derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(T t) {
        U value = getValue(t);

        if (value != null) {
            // Uses the extracted value's own equals, so a null match value gives false here rather
            // than an exception.
            return value.equals(getMatchValue());
        } else {
            return matchNoData();
        }
    }
}

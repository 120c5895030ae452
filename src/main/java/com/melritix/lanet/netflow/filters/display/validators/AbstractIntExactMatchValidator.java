/*
 * Accepts an item whose Integer value equals the single int match value. A null value is decided
 * by matchNoData.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.validator.Validator;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class AbstractIntExactMatchValidator<V> implements Validator<V> {
    public abstract int getIntMatchValue();

    public abstract Integer getIntValue(V derivedObj);

    public abstract boolean matchNoData();

    @Override
    public boolean validate(V t) {
        Integer intValue = getIntValue(t);

        if (intValue != null) {
            // The int match value is autoboxed to Integer before equals, so the check is numeric:
            // 443 against 443 gives true.
            boolean validate = intValue.equals(getIntMatchValue());

            return validate;
        } else {
            return matchNoData();
        }
    }
}

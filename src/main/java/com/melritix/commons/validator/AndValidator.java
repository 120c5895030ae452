package com.melritix.commons.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A composite validator that valides objects against all validators in a list.
 * @param <T> The type of objects to validate.
 */
public class AndValidator<T> implements Validator<T> {

    private final List<Validator<T>> validators;

    /**
     * Constructs a validator using AND for each contained validator.
     * The provided list is not referenced.
     * @param validators The list of validators to be ANDed.  The list must not
     * be null.
     */
    public AndValidator(List<Validator<T>> validators) {
        if (validators == null) {
            throw new IllegalArgumentException("validators is null");
        }
        // The copy keeps later changes to the caller's list from altering this validator.
        this.validators = new ArrayList<>(validators);
    }

    /**
     * Constructs a validator using AND for each contained validator.
     * @param validators The list of validators to be ANDed.  The list must not be null.
     */
    public AndValidator(Validator<T>... validators) {
        // A null varargs array fails inside Arrays.asList rather than with
        // IllegalArgumentException.
        this(Arrays.asList(validators));
    }

    @Override
    public boolean validate(T t) {
        // This stops at the first rejection, so later validators are not called. An empty list
        // accepts every value, including null.
        for (Validator<T> validator : validators) {
            // First invalid value returns false
            if (!validator.validate(t)) {
                return false;
            }
        }

        // All items were valid
        return true;
    }

}

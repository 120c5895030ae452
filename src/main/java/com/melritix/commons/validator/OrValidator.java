package com.melritix.commons.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A composite validator that valides objects if at least one validator in a list accepts them.
 * @param <T> The type of objects to validate.
 */
public class OrValidator<T> implements Validator<T> {

    private final List<Validator<T>> validators;

    /**
     * Constructs a validator using OR for each contained validator.
     * The provided list is not referenced.
     * @param validators The list of validators to be ORed.  The list must not
     * be null.
     */
    public OrValidator(List<Validator<T>> validators) {
        if (validators == null) {
            throw new IllegalArgumentException("validators is null");
        }
        // The copy keeps later changes to the caller's list from altering this validator.
        this.validators = new ArrayList<>(validators);
    }

    /**
     * Constructs a validator using OR for each contained validator.
     * @param validators The list of validators to be ORed.  The list must not be null.
     */
    public OrValidator(Validator<T>... validators) {
        // A null varargs array fails inside Arrays.asList rather than with
        // IllegalArgumentException.
        this(Arrays.asList(validators));
    }

    @Override
    public boolean validate(T t) {
        // This stops at the first acceptance, so later validators are not called. An empty list
        // rejects every value, including null.
        for (Validator<T> validator : validators) {
            // First valid value returns true
            if (validator.validate(t)) {
                return true;
            }
        }

        // Zero items were valid
        return false;
    }

}

package com.melritix.commons.validator;

/**
 * A validator that inverts another: it accepts exactly the objects the wrapped validator rejects.
 * @param <T> The type of objects to validate.
 */
public class NotValidator<T> implements Validator<T> {

    private final Validator<T> validator;

    /**
     * Constructs a validator negating the given one.
     * @param validator The validator to negate.  It must not be null.
     */
    public NotValidator(Validator<T> validator) {
        if (validator == null) {
            throw new IllegalArgumentException("validator is null");
        }
        this.validator = validator;
    }

    @Override
    public boolean validate(T t) {
        return !validator.validate(t);
    }

}

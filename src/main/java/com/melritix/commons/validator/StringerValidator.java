package com.melritix.commons.validator;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

/**
 * A stringer validator will only validate values that can be converted from (parse)
 * their string representation.  An optional validator can be associated to the
 * validator to further validate the value.
 * @param <T> The type of objects to stringify.
 */
public class StringerValidator<T> implements Validator<String> {

    private final Stringer<T> stringer;
    private final Validator<T> validator;

    /**
     * Constructs a parser only validator.
     * @param stringer The stringer used validate a string.
     */
    public StringerValidator(Stringer<T> stringer) {
        this(stringer, null);
    }

    /**
     * Constructs a parser and a validator.
     * @param stringer The stringer used to transform a string representation
     * into type T.
     * @param validator The optional validator used to apply another level of validation on a parsed string.
     */
    public StringerValidator(Stringer<T> stringer, Validator<T> validator) {
        // Stringer is required, while validator may be null.
        if (stringer == null) {
            throw new IllegalArgumentException("stringer is null");
        }
        this.stringer = stringer;
        this.validator = validator;
    }


    @Override
    public boolean validate(String s) {
        try {
            // Only ConversionException means rejection. Any other exception from fromString
            // propagates to the caller.
            T t = stringer.fromString(s);
            // The parsed value, which may be null, goes to the optional validator. Without one,
            // any string that parses is accepted.
            return validator != null ? validator.validate(t) : true;
        } catch (ConversionException ce) {
            return false;
        }
    }
}

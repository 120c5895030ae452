package com.melritix.commons.validator;

import java.io.Serializable;

/**
 * A validate validates objects.
 * @param <T> The type of objects to validate.
 */
public interface Validator<T> extends Serializable {

    /**
     * Determines if an object is considered valid.
     * @param t The object to test.
     * @return true if the object is valid; else false if the object should be ignored
     */
    public boolean validate(T t);
}

package com.melritix.commons.text;

import com.melritix.commons.ex.ConversionException;

/**
 * Stringer is an interface for classes that can convert an instance of a type from a string representation and back to
 * a string representation.
 * <p>
 * This should not be used where alternative string representations should exist as it is intended to be used as the
 * canonical string converter for a type.
 *
 * @param <T> type manage
 */
public interface Stringer<T> extends Formatter<T> {

    /**
     * Get the type this stringer instance handles.
     *
     * @return type this stringer instance handles
     */
    @Override
    public Class<T> getType();

    /**
     * Convert the object to the string representation.
     *
     * @param obj object to convert
     *
     * @return string representation of the object
     */
    @Override
    public String toString(T obj);

    /**
     * Convert a string into the associated object it represents.
     *
     * @param s string representation of the object
     *
     * @return object instance that the string represents
     *
     * @throws ConversionException thrown if the string does not conform to valid string representation of the object
     */
    public T fromString(String s) throws ConversionException;

}

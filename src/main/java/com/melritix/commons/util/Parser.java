package com.melritix.commons.util;

/**
 * parse may throw checked exceptions. Callers decide how a failure is reported.
 */
public interface Parser<T,U> {

    /**
     * Converts a T into a U. Throws an exception if the conversion cannot be made.
     * 
     * @param input the object to be converted
     * @return the converted object
     */
    U parse(T input) throws Exception;

}

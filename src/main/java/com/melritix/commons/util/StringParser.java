package com.melritix.commons.util;

/**
 * A parser for a {@link String} object.
 *
 * @param <T> type of the parsed object
 */
public interface StringParser<T> extends Parser<String, T> {

    /**
     * Any exception from an implementation reaches the caller unwrapped.
     */
    @Override
    T parse(String string) throws Exception;
}

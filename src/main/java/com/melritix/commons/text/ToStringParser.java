/*
 * Contract for rendering a value as text, with a separate string for null.
 */
package com.melritix.commons.text;

import com.melritix.commons.util.Parser;

public interface ToStringParser<T> extends Parser<T, String> {

    public String getNullValueString();

    @Override
    public String parse(T value) throws Exception;

}

/*
 * Two-way conversion contract between a raw query value of type T and its parsed form U.
 */
package com.melritix.lanet.server.rest.parameters.converters;

public interface ParameterConverter<T, U> {
    U convertInputToOutput(T value);

    T convertOutputToInput(U value);
}

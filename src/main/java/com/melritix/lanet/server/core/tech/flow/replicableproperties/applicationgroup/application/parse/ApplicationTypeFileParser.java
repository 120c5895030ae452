/*
 * Two-way conversion between a value of type T and its stored text.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse;

public interface ApplicationTypeFileParser<T> {

    T getValueFromString(String stringValue);

    String getStringFromValue(T value);
}

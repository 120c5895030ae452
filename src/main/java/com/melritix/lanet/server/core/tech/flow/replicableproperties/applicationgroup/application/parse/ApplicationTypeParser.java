package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse;

/**
 * For converting a T to a String and vice versa
 */
public interface ApplicationTypeParser<T> {

    /**
     * None of the parsers held by ApplicationType implement this interface.
     */
    T getValueFromString(String stringValue);

    String getStringFromValue(T value);
}

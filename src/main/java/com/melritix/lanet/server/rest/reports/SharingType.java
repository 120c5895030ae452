/*
 * Lists the supported sharing targets, each with the lowercase string that SharingTypeStringer
 * reads and writes for it.
 */
package com.melritix.lanet.server.rest.reports;

public enum SharingType {
    EMAIL("email"),
    ACTIVE_DIRECTORY("activedirectory");

    private final String serializationStringValue;

    SharingType(String stringValue) {
        this.serializationStringValue = stringValue;
    }

    public String getStringValue() {
        return serializationStringValue;
    }
}

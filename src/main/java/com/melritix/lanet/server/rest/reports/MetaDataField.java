/*
 * Lists metadata fields, each carrying the human-readable name that getFieldName returns.
 */
package com.melritix.lanet.server.rest.reports;

public enum MetaDataField {
    INTERFACE_CAPACITY("Interface Capacity"),
    TAGS("Tags"),
    INTERFACE_DESCRIPTION("Interface Description"),
    SERVICE_PROVIDER("Service Provider"),
    SITE("Site");

    private final String fieldName;

    MetaDataField(final String field) {
        this.fieldName = field;
    }

    public String getFieldName() {
        return fieldName;
    }
}

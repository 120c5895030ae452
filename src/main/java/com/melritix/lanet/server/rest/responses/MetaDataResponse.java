package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;

/**
 * One piece of report metadata: type is a MetadataResponseType field name ("generic", "timeZone",
 * ...) and value the typed metadata object (or plain value) written under it.
 */
public class MetaDataResponse {
    private String type;
    private Object value;

    public MetaDataResponse() {
    }

    public MetaDataResponse(String type, Object value) {
        ValidationUtils.checkEmptyString(type);
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

package com.melritix.lanet.server.servicenow;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * One incident field of the global ServiceNow courier configuration and the value it is given.
 */
@Immutable
public final class ServiceNowGlobalFieldOption implements Serializable {

    private final String fieldName;
    private final String value;

    public ServiceNowGlobalFieldOption(String fieldName, String value) {
        ValidationUtils.checkNull(fieldName);
        ValidationUtils.checkNull(value);

        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Wraps a list of ServiceNow global field options. The constructor checks the list for null and
 * stores that same list, and the getter returns it, so changes through either reference are
 * shared.
 */
package com.melritix.lanet.server.servicenow;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;

public class ServiceNowGlobalCourierConfiguration implements Serializable {

    private final List<ServiceNowGlobalFieldOption> fieldOptions;

    public ServiceNowGlobalCourierConfiguration(List<ServiceNowGlobalFieldOption> fieldOptions) {
        ValidationUtils.checkNull(fieldOptions);

        this.fieldOptions = fieldOptions;
    }

    public List<ServiceNowGlobalFieldOption> getFieldOptions() {
        return this.fieldOptions;
    }

}

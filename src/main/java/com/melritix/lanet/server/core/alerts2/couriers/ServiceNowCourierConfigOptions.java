/*
 * Immutable, serializable options for the incident path, holding per-field options keyed by field
 * name. The caller's map is copied into an immutable map when the object is built, so later
 * changes to that map are not seen. ServiceNowCourier passes these options to the incident
 * manager, and uses an empty map when none are given.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.servicenow.ServiceNowGlobalFieldOption;

import java.io.Serializable;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServiceNowCourierConfigOptions extends AlertCourierConfigOptions implements Serializable {
    private final ImmutableMap<String, ServiceNowGlobalFieldOption> incidentFieldOptionMap;

    public ServiceNowCourierConfigOptions(Map<String, ServiceNowGlobalFieldOption> incidentFieldOptionMap) {
        super(Type.SERVICE_NOW);
        // A null map is rejected; an empty map is allowed and means no field has an option.
        ValidationUtils.checkNull(incidentFieldOptionMap);
        this.incidentFieldOptionMap = CollectionUtils.toImmutableMap(incidentFieldOptionMap);
    }

    public ServiceNowGlobalFieldOption getFieldOption(String field) {
        // An empty field name is rejected before the lookup.
        ValidationUtils.checkEmptyString(field);
        return this.incidentFieldOptionMap.get(field);
    }

    public ImmutableMap<String, ServiceNowGlobalFieldOption> getIncidentFieldOptionMap() {
        return incidentFieldOptionMap;
    }
}

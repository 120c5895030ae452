package com.melritix.lanet.server.rest;

import java.util.Map;

/**
 * Request bodies whose extra ServiceNow fields ServiceNowJsonMapper adds to the JSON it writes.
 */
public interface ServiceNowDynamicIncidentRestResource {

    /**
     * Should be used to add any dynamic ServiceNow rest parameters, not specified in
     * the predefined ServiceNowIncidentRestResource.
     *
     * @return the dynamic properties, keyed by ServiceNow field name
     */
    Map<String, String> getDynamicProperties();
}

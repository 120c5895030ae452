/*
 * Checks that a plain Jackson mapper reading a field-options request whose body holds only an
 * empty fields array leaves getQueryRequiredOnly() true.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ServiceNowFieldOptionsRequestTest {

    @Test
    void anOmittedQueryRequiredOnlyMeansTrue() throws Exception {
        assertTrue(new ObjectMapper().readValue("{\"fields\":[]}", ServiceNowFieldOptionsRequest.class).getQueryRequiredOnly());
    }
}

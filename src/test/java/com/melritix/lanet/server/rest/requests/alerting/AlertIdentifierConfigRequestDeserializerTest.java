/*
 * Checks how AlertIdentifierConfigRequestDeserializer reads an alert identifier request body
 * through a Jackson mapper. mapper() registers the deserializer for AlertIdentifierRequest with a
 * one-entry map from TEST_ALERT to EmptyConfig, so the body's "type" selects that config class.
 * Each test appends its own tail to the shared, still-open BODY. One test adds severity and an
 * explicit null filterName and expects the name to stay null. The other only closes the object and
 * expects an IOException.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class AlertIdentifierConfigRequestDeserializerTest {

    /**
     * Config type mapped to TEST_ALERT; it returns no filter config, so the tests involve no
     * filter settings.
     */
    public static class EmptyConfig implements AlertIdentifierConfigRequest {
        @Override
        public AlertIdentifierFilterConfig getAlertIdentifierFilterConfig() {
            return null;
        }
    }

    /** Fields the deserializer reads without a null check. */
    private static final String BODY = "{\"id\":null,\"type\":\"TEST_ALERT\",\"enabled\":true,\"useDefaultSharingConfig\":true,"
            + "\"courierIds\":[],\"rank\":null,\"config\":{}";

    /**
     * Builds a fresh mapper and deserializer on each call, so the two tests share no deserializer
     * state.
     */
    private static ObjectMapper mapper() {
        SimpleModule module = new SimpleModule();
        module.addDeserializer(AlertIdentifierRequest.class, new AlertIdentifierConfigRequestDeserializer(
                Collections.singletonMap(AlertIdentifierType.TEST_ALERT, EmptyConfig.class)));
        return new ObjectMapper().registerModule(module);
    }

    @Test
    void anExplicitNullFilterNameStaysNull() throws Exception {
        AlertIdentifierRequest request = mapper().readValue(
                BODY + ",\"severity\":\"CRITICAL\",\"filterName\":null}", AlertIdentifierRequest.class);

        assertNull(request.getFilterName());
    }

    @Test
    void aBodyWithoutSeverityIsRefusedAsBadInput() {
        // BODY stops right after "config", so adding only the closing brace gives valid JSON that
        // has no severity.
        assertThrows(IOException.class, () -> mapper().readValue(BODY + "}", AlertIdentifierRequest.class));
    }
}

/*
 * Builds a single Jackson mapper for the REST layer. It starts from the shared default mapper and
 * adds a module that binds alert identifier requests through a type-keyed class map and OID
 * property requests through their own deserializer.
 */
package com.melritix.lanet.server.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierConfigRequestDeserializer;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequest;
import com.melritix.lanet.server.rest.requests.poller.OidAssociationConfigRequestDeserializer;
import com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest;

import java.util.Map;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ServerObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper;

    public ServerObjectMapperProvider(final Map<AlertIdentifierType, Class<? extends AlertIdentifierConfigRequest>> alertIdentifierTypeClassMap) {
        // A null map is rejected before any mapper is built, because the alert deserializer is
        // constructed from it.
        ValidationUtils.checkNull(alertIdentifierTypeClassMap);

        objectMapper = ObjectMapperProvider.createDefaultObjectMapper();

        final SimpleModule liveNxAlertingModule = new SimpleModule("LiveNxAlertingModule");
        liveNxAlertingModule.addDeserializer(AlertIdentifierRequest.class, new AlertIdentifierConfigRequestDeserializer(alertIdentifierTypeClassMap));
        liveNxAlertingModule.addDeserializer(OidPropertiesRequest.class, new OidAssociationConfigRequestDeserializer());

        objectMapper.registerModule(liveNxAlertingModule);
    }

    @Override
    public ObjectMapper getContext(final Class<?> type) {
        // The type argument is ignored, so every class JAX-RS asks about gets this same configured
        // instance.
        return objectMapper;
    }
}

/*
 * Serializes an incident request to a JSON string by reflection. Every public method that carries
 * @JsonProperty, inherited ones included, is called with no arguments and its result stored under
 * the annotation's value; the object's dynamic properties are then added on top.
 */
package com.melritix.lanet.server.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public class ServiceNowJsonMapper {

    private static final Class<JsonProperty> JSON_PROPERTY_CLASS = JsonProperty.class;

    public static <T extends ServiceNowDynamicIncidentRestResource> String mapToJsonString(final T body) throws InvocationTargetException, IllegalAccessException {

        final Class<? extends ServiceNowDynamicIncidentRestResource> dynamicIncidentRestResourceClass = body.getClass();
        final JSONObject jsonObject = new JSONObject();
        for (final Method method : dynamicIncidentRestResourceClass.getMethods()) {
            if (method.isAnnotationPresent(JSON_PROPERTY_CLASS)) {
                final JsonProperty jsonPropertyAnnotation = method.getAnnotation(JSON_PROPERTY_CLASS);
                // org.json drops a key whose value is null, so a getter that returns null leaves
                // its field out.
                jsonObject.put(jsonPropertyAnnotation.value(), method.invoke(body));
            }
        }

        //  Check for any dynamic properties.
        final Map<String, String> dynamicProperties = body.getDynamicProperties();
        if (dynamicProperties != null) {
            for (final Map.Entry<String, String> dynamicEntry : dynamicProperties.entrySet()) {
                // These are added after the annotated values, so a dynamic entry with the same
                // name replaces the annotated one.
                jsonObject.put(dynamicEntry.getKey(), dynamicEntry.getValue());
            }
        }

        return jsonObject.toString();
    }

}

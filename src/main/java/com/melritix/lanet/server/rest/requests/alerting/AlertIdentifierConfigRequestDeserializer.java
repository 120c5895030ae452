/*
 * Builds an AlertIdentifierRequest by hand from a JSON object. The whole object is read into a
 * tree, and each field is pulled out by the name constants on AlertIdentifierRequest. Severity and
 * type are then checked, and the config node is converted into the class the map holds for the
 * parsed type. Missing booleans get defaults before the request is built through its all-arguments
 * constructor.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Custom deserialization for the AlertIdentifierRequest object. The config is converted into the POJO
 * registered for the alert identifier type.
 */
public class AlertIdentifierConfigRequestDeserializer extends JsonDeserializer<AlertIdentifierRequest>
{
    /**
     * Looked up by the parsed type to choose the config class, so every type a request may carry
     * needs an entry here.
     */
    private final Map<AlertIdentifierType, Class<? extends AlertIdentifierConfigRequest>> deserializationMap;

    public AlertIdentifierConfigRequestDeserializer(Map<AlertIdentifierType, Class<? extends AlertIdentifierConfigRequest>> deserializationMap)
    {
        ValidationUtils.checkNull(deserializationMap);
        this.deserializationMap = CollectionUtils.toImmutableMap(deserializationMap);
    }

    @Override public AlertIdentifierRequest deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
    {
        ObjectCodec codec = jp.getCodec();
        // Reading the full tree first lets fields be taken by name in any order, and lets error
        // messages quote the whole object through rootNode.toString().
        JsonNode rootNode = codec.readTree(jp);

        UUID id = codec.treeToValue(rootNode.get(AlertIdentifierRequest.ID_FIELD), UUID.class);
        JsonNode jsonNode = rootNode.get(AlertIdentifierRequest.NAME_FIELD);
        String name = jsonNode != null ? codec.treeToValue(jsonNode, String.class) : null;
        AlertIdentifierType type = codec.treeToValue(rootNode.get(AlertIdentifierRequest.TYPE_FIELD), AlertIdentifierType.class);
        Boolean enabled = codec.treeToValue(rootNode.get(AlertIdentifierRequest.ENABLED_FIELD), Boolean.class);
        Boolean useDefaultSharingConfig = codec.treeToValue(rootNode.get(AlertIdentifierRequest.USE_DEFAULT_SHARING_CONFIG), Boolean.class);
        List<UUID> courierIds = readList(codec, rootNode, AlertIdentifierRequest.COURIER_IDS_FIELD, UUID.class);
        JsonNode filterNameNode = rootNode.get(AlertIdentifierRequest.FILTER_NAME);
        // asText(null) keeps an explicit JSON null as null, as instanceName below does.
        String filterName = filterNameNode != null ? filterNameNode.asText(null) : null;
        Integer rank = codec.treeToValue(rootNode.get(AlertIdentifierRequest.RANK_FIELD), Integer.class);
        JsonNode interfaceNameNode = rootNode.get(AlertIdentifierRequest.INSTANCE_NAME_FIELD);
        String interfaceName = interfaceNameNode != null ? interfaceNameNode.asText(null) : null;
        JsonNode severityNode = rootNode.get(AlertIdentifierRequest.SEVERITY_FIELD);
        // An absent severity becomes the empty string, which valueOf rejects, so severity is
        // effectively required. "MULTIPLE" skips the check, and any other text must equal a
        // DefaultAlertLabel constant name exactly, case included.
        String severityString = severityNode != null ? severityNode.asText() : "";
        if (!severityString.equals(AlertIdentifierRequest.MULTIPLE_SEVERITIES))
        {
            try
            {
                // Only validates; the parsed label is discarded and the original text is what gets
                // stored, and a bad value fails before the type and config checks.
                DefaultAlertLabel.valueOf(severityString);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Bad value for severity");
            }
        }

        JsonNode coolDownMinutesNode = rootNode.get(AlertIdentifierRequest.COOL_DOWN_TIME_FIELD);
        // asInt returns 0 for an explicit JSON null or non-numeric text, so only an absent key
        // leaves coolDownMinutes null; e.g. "coolDownMinutes": null yields 0.
        Integer coolDownMinutes = coolDownMinutesNode != null ? coolDownMinutesNode.asInt() : null;

        if (type == null)
        {
            throw ctxt.weirdStringException(rootNode.toString(), AlertIdentifierRequest.class, "Unable to parse out the alert type");
        }

        // The type decides the config class, so the config node is bound by that class's own
        // Jackson rules, such as a @JsonCreator constructor.
        Class<? extends AlertIdentifierConfigRequest> innerConfigRequestClass = deserializationMap.get(type);
        AlertIdentifierConfigRequest alertIdentifierConfigRequest = codec.treeToValue(rootNode.get(AlertIdentifierRequest.CONFIG_FIELD), innerConfigRequestClass);
        // Rejects a config that resolves to null, so every request built here carries a config.
        if (alertIdentifierConfigRequest == null)
        {
            throw ctxt.weirdStringException(rootNode.toString(), AlertIdentifierRequest.class, "Null value not allowed for config");
        }

        // enabled defaults to false and useDefaultSharingConfig to true when missing or null;
        // name, filterName and instanceName may be null.
        return new AlertIdentifierRequest(
            id,
            name,
            type,
            enabled != null && enabled,
            useDefaultSharingConfig != null ? useDefaultSharingConfig : true,
            rank,
            interfaceName,
            alertIdentifierConfigRequest,
            severityString,
            courierIds,
            filterName,
            coolDownMinutes
        );
    }

    /**
     * Converts each element of the named array node with the codec, keeping order; an explicit
     * JSON null gives an empty list because a null node has no elements.
     */
    private static <T> List<T> readList(ObjectCodec codec, JsonNode rootNode, String fieldName, Class<? extends T> clazz) throws JsonProcessingException
    {
        List<T> values = new ArrayList<>();
        Iterator<JsonNode> nodeList = rootNode.get(fieldName).elements();
        while (nodeList.hasNext())
        {
            JsonNode node = nodeList.next();
            T value = codec.treeToValue(node, clazz);
            values.add(value);
        }
        return values;
    }
}

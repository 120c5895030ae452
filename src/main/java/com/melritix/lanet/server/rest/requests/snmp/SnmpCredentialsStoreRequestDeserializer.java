/*
 * Hand-written Jackson deserializer that reads the whole JSON object as a tree and builds a
 * SnmpCredentialsStoreRequest field by field. Top-level snmpVersion and port are required,
 * profileName defaults to an empty string, and the version then picks which settings object is
 * built from the nested settings node. A missing required value ends in a mapping exception naming
 * the field, while optional settings fields are either left unset or given a NONE protocol name.
 */
package com.melritix.lanet.server.rest.requests.snmp;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;

import java.io.IOException;

@Deprecated
public class SnmpCredentialsStoreRequestDeserializer extends JsonDeserializer<SnmpCredentialsStoreRequest> {

    @Override
    public SnmpCredentialsStoreRequest deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        ObjectCodec oc = jp.getCodec();
        JsonNode node = oc.readTree(jp);

        SnmpCredentialsStoreRequest request = new SnmpCredentialsStoreRequest();
        JsonNode nodeType;

        nodeType = node.get("snmpVersion");
        validate(ctxt, nodeType, "snmpVersion");
        String snmpVersion = nodeType.asText();
        request.setSnmpVersion(snmpVersion);

        nodeType = node.get("profileName");
        if (nodeType != null) {
            String profileName = nodeType.asText();
            request.setProfileName(profileName);
        } else {
            // A missing profileName is stored as an empty string, not null.
            request.setProfileName("");
        }

        nodeType = node.get("port");
        validate(ctxt, nodeType, "port");
        // asInt converts text as well: port "161" gives 161, while port "abc" passes validate as
        // non-empty text and becomes 0.
        Integer port = nodeType.asInt();
        request.setPort(port);

        SnmpCredentialsStoreRequestSettings settings;

        // Compared case-insensitively, so V2C is accepted, but the request keeps the version
        // exactly as it was sent.
        if ("v2c".equalsIgnoreCase(snmpVersion)) {
            // node now points at the nested settings object, so every later lookup is relative to
            // it; all top-level fields must be read before this reassignment.
            node = node.get("settings");
            if (node == null) {
                throw ctxt.mappingException("\"settings\" is required");
            }
            SnmpCredentialsV2StoreRequest v2StoreRequest = new SnmpCredentialsV2StoreRequest();
            nodeType = node.get("snmpCommunity");
            validate(ctxt, nodeType, "snmpCommunity");
            String snmpCommunity = nodeType.asText();
            v2StoreRequest.setSnmpCommunity(snmpCommunity);
            settings = v2StoreRequest;
        } else if ("v3".equalsIgnoreCase(snmpVersion)) {
            node = node.get("settings");
            if (node == null) {
                throw ctxt.mappingException("\"settings\" is required");
            }
            SnmpCredentialsV3StoreRequest snmpCredentialsV3StoreRequest = new SnmpCredentialsV3StoreRequest();
            nodeType = node.get("snmpSecurityName");
            validate(ctxt, nodeType, "snmpSecurityName");
            String snmpSecurityName = nodeType.asText();
            snmpCredentialsV3StoreRequest.setSnmpSecurityName(snmpSecurityName);

            nodeType = node.get("snmpAuthPassPhrase");
            // Pass phrases are optional: an absent or empty value leaves the field null instead of
            // storing an empty string.
            if (nodeType != null && !nodeType.asText().isEmpty()) {
                String snmpAuthPassPhrase = nodeType.asText();
                snmpCredentialsV3StoreRequest.setSnmpAuthPassPhrase(snmpAuthPassPhrase);
            }

            nodeType = node.get("snmpPrivPassPhrase");
            if (nodeType != null && !nodeType.asText().isEmpty()) {
                String snmpPrivPassPhrase = nodeType.asText();
                snmpCredentialsV3StoreRequest.setSnmpPrivPassPhrase(snmpPrivPassPhrase);
            }

            nodeType = node.get("snmpAuthProtocol");
            if (nodeType != null && !nodeType.asText().isEmpty()) {
                String snmpAuthProtocol = nodeType.asText();
                snmpCredentialsV3StoreRequest.setSnmpAuthProtocol(snmpAuthProtocol);
            } else {
                // Without a protocol the name of NONE is stored, so both protocol fields are
                // always set in this branch.
                snmpCredentialsV3StoreRequest.setSnmpAuthProtocol(SnmpAuthProtocol.NONE.name());
            }

            nodeType = node.get("snmpPrivProtocol");
            if (nodeType != null && !nodeType.asText().isEmpty()) {
                String snmpPrivProtocol = nodeType.asText();
                snmpCredentialsV3StoreRequest.setSnmpPrivProtocol(snmpPrivProtocol);
            } else {
                snmpCredentialsV3StoreRequest.setSnmpPrivProtocol(SnmpEncProtocol.NONE.name());
            }
            settings = snmpCredentialsV3StoreRequest;
        } else {
            // Any other version, including a variant such as 2c, fails here before settings is
            // read.
            throw ctxt.mappingException("Snmp Version was invalid: " + snmpVersion + ". Acceptable values are v2c and v3");
        }

        request.setSettings(settings);

        return request;
    }

    /**
     * A field counts as missing when the node is absent or its text is empty; an object or array
     * value also has empty text in Jackson, so it is rejected as well.
     */
    private void validate(DeserializationContext ctxt, JsonNode nodeType, String attr) throws JsonMappingException {
        if (nodeType == null || nodeType.asText().isEmpty()) {
            throw ctxt.mappingException("\"" + attr + "\" is required");
        }
    }

}

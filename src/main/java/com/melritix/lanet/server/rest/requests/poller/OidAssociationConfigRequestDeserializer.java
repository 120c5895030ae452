/*
 * Turns a JSON object into an OidPropertiesRequest by reading the parsed tree key by key rather
 * than by direct binding. Six scalar keys are required and go through extract. The association
 * type falls back to ALL_DEVICES when absent and then picks, through a fixed map, the class the
 * nested association object is read as. For ALL_DEVICES, or for a type missing from the map, no
 * association key is read and a new empty AllDevicesOidAssociationConfigRequest is used instead.
 */
package com.melritix.lanet.server.rest.requests.poller;

import static com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest.ASSOCIATION_FIELD;
import static com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest.ASSOCIATION_TYPE_FIELD;
import static com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest.CONVERSION_FACTOR_FIELD;
import static com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest.CONVERSION_TYPE_FIELD;
import static com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest.NAME_FIELD;
import static com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest.OID_VALUE_FIELD;
import static com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest.PROCESSING_TYPE_FIELD;
import static com.melritix.lanet.server.rest.requests.poller.OidPropertiesRequest.UNITS_FIELD;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.lanet.server.poller.poller.custom.OidAssociationType;

import java.io.IOException;
import java.util.Map;

public class OidAssociationConfigRequestDeserializer extends JsonDeserializer<OidPropertiesRequest> {

   /**
    * Maps each association type to the concrete config class its association key is read as; it is
    * filled once in the constructor and only read afterwards.
    */
   private final Map<OidAssociationType, Class<? extends OidAssociationConfigRequest>> deserializationMap;

   public OidAssociationConfigRequestDeserializer() {
      ImmutableMapBuilder<OidAssociationType, Class<? extends OidAssociationConfigRequest>> builder = new ImmutableMapBuilder<>();
      builder.put(OidAssociationType.ALL_DEVICES, AllDevicesOidAssociationConfigRequest.class);
      builder.put(OidAssociationType.SPECIFIC_DEVICES, SpecificDevicesOidAssociationConfigRequest.class);
      this.deserializationMap = builder.freeze();
   }

   @Override
   public OidPropertiesRequest deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      // The whole object is read into a tree first, so keys can be fetched by name in any order
      // and the association key can be read only after its type is known.
      ObjectCodec codec = jp.getCodec();
      final JsonNode rootNode = codec.readTree(jp);

      // Each extract call raises a mapping exception when its key is absent, so all six keys must
      // be present, even though extractProperties can later ignore the conversion pair.
      String name = extract(codec, rootNode, ctxt, NAME_FIELD, String.class);

      String oidValue = extract(codec, rootNode, ctxt, OID_VALUE_FIELD, String.class);
      String units = extract(codec, rootNode, ctxt, UNITS_FIELD, String.class);
      String processingType = extract(codec, rootNode, ctxt, PROCESSING_TYPE_FIELD, String.class);
      String conversionType = extract(codec, rootNode, ctxt, CONVERSION_TYPE_FIELD, String.class);
      Integer conversionFactor = extract(codec, rootNode, ctxt, CONVERSION_FACTOR_FIELD, Integer.class);

      OidAssociationType associationType;
      JsonNode associationTypeNode = rootNode.get(ASSOCIATION_TYPE_FIELD);
      // Unlike the keys above, a missing associationType is not an error; it falls back to
      // ALL_DEVICES.
      if (associationTypeNode == null) {
         associationType = OidAssociationType.ALL_DEVICES;
      } else {
         associationType = codec.treeToValue(associationTypeNode, OidAssociationType.class);
      }

      // Catches a key that is present but converts to null, such as an explicit JSON null.
      if (associationType == null) {
         throw ctxt.mappingException("Unable to parse out the association type " + associationTypeNode);
      }

      OidAssociationConfigRequest associationConfigRequest;

      Class<? extends OidAssociationConfigRequest> innerConfigRequestClass = deserializationMap.get(associationType);
      // isAssignableFrom is true here only for AllDevicesOidAssociationConfigRequest or one of its
      // supertypes, so the all-devices case never needs an association key. Example:
      // associationType SPECIFIC_DEVICES with association {deviceSerials: [A1]} maps to
      // SpecificDevicesOidAssociationConfigRequest. That class fails this test, so the nested
      // object is read and ends up with deviceSerials [A1].
      if (innerConfigRequestClass == null || innerConfigRequestClass.isAssignableFrom(AllDevicesOidAssociationConfigRequest.class)) {
         associationConfigRequest = new AllDevicesOidAssociationConfigRequest();
      } else {
         // In this branch the association key is required; when it is missing, the same
         // missing-field exception is raised.
         associationConfigRequest = extract(codec, rootNode, ctxt, ASSOCIATION_FIELD, innerConfigRequestClass);
      }

      OidPropertiesRequest request = new OidPropertiesRequest(name, oidValue, units, processingType, conversionType, conversionFactor, associationType, associationConfigRequest);
      return request;
   }

   /**
    * Generic reader shared by every required key: the result type is whatever class the caller
    * passes, so the same method yields a String, an Integer or a config class.
    */
   private <U> U extract(ObjectCodec codec, JsonNode node, DeserializationContext ctxt, String attribute, Class<? extends U> clazz) throws JsonProcessingException {
      JsonNode jsonNode = node.get(attribute);

      if (jsonNode == null) {
         throw ctxt.mappingException("Missing required field: '" + attribute + "'");
      }

      return codec.treeToValue(jsonNode, clazz);
   }
}

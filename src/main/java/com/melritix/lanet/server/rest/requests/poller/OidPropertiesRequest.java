/*
 * Holds one OID definition as sent over JSON, with enum-like values kept as raw strings, and
 * converts it on demand into poller domain objects. extractProperties parses the OID and the enum
 * names into OidProperties. extractAssociation turns the association type and its config into an
 * OidAssociation. The public field-name constants serve as JSON keys both for the annotated fields
 * and for the custom deserializer, which builds instances through the package-private constructor.
 */
package com.melritix.lanet.server.rest.requests.poller;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.poller.poller.custom.AllDevicesOidAssociation;
import com.melritix.lanet.server.poller.poller.custom.OidAssociation;
import com.melritix.lanet.server.poller.poller.custom.OidAssociationType;
import com.melritix.lanet.server.poller.poller.custom.OidProperties;
import com.melritix.lanet.server.poller.poller.custom.OidResultProcessingType;
import com.melritix.lanet.server.poller.poller.custom.SpecificDevicesOidAssociation;

public class OidPropertiesRequest {

   /**
    * Changing a constant changes the JSON key both here and in the deserializer that imports it,
    * so clients must change with it.
    */
   public static final String NAME_FIELD = "name";
   public static final String OID_VALUE_FIELD = "oidValue";
   public static final String UNITS_FIELD = "units";
   public static final String PROCESSING_TYPE_FIELD = "processingType";
   public static final String CONVERSION_TYPE_FIELD = "conversionType";
   public static final String CONVERSION_FACTOR_FIELD = "conversionFactor";
   public static final String ASSOCIATION_TYPE_FIELD = "associationType";
   public static final String ASSOCIATION_FIELD = "association";
   @JsonProperty(NAME_FIELD)
   private String name;
   @JsonProperty(OID_VALUE_FIELD)
   private String oidValue;
   @JsonProperty(UNITS_FIELD)
   private String units;
   @JsonProperty(PROCESSING_TYPE_FIELD)
   private String processingType;
   @JsonProperty(CONVERSION_TYPE_FIELD)
   private String conversionType;
   @JsonProperty(CONVERSION_FACTOR_FIELD)
   private Integer conversionFactor;
   @JsonProperty(ASSOCIATION_TYPE_FIELD)
   private OidAssociationType associationType;
   @JsonProperty(ASSOCIATION_FIELD)
   private OidAssociationConfigRequest association;

   /**
    * This is the only constructor, and it is package-private, so code outside this package cannot
    * create instances directly; the deserializer passes in values it has already read from JSON.
    */
   OidPropertiesRequest(String name, String oidValue, String units, String processingType, String conversionType, Integer conversionFactor, OidAssociationType associationType, OidAssociationConfigRequest association) {
      this.name = name;
      this.oidValue = oidValue;
      this.units = units;
      this.processingType = processingType;
      this.conversionType = conversionType;
      this.conversionFactor = conversionFactor;
      this.associationType = associationType;
      this.association = association;
   }

   /**
    * A conversion is applied only when both the type and the factor are non-null; if only one of
    * them is set, both are dropped. Example: conversionType set with conversionFactor null takes
    * the four-argument branch. Enum valueOf throws IllegalArgumentException for an unknown name
    * and NullPointerException for a null processingType.
    */
   @JsonIgnore
   public OidProperties extractProperties() throws ParseException, IllegalArgumentException {
      if (conversionType != null && conversionFactor != null) {
         return new OidProperties(name, Oid.parse(oidValue), units, OidResultProcessingType.valueOf(processingType), OidProperties.ConversionType.valueOf(conversionType), conversionFactor);
      } else {
         return new OidProperties(name, Oid.parse(oidValue), units, OidResultProcessingType.valueOf(processingType));
      }
   }

   private static final String ALL_DEVICES_ASSOCIATION_STRING = "ALL_DEVICES";
   private static final String SPECIFIC_DEVICES_ASSOCIATION_STRING = "SPECIFIC_DEVICES";

   /**
    * Mutates this request: when associationType is null it is set to ALL_DEVICES and association
    * is replaced, so the getters return those new values after the call.
    */
   @JsonIgnore
   public OidAssociation extractAssociation() {
      // Default is all so no need to parse out the devices
      if (associationType == null) {
         // The type must be filled before the switch, because switching on a null enum throws
         // NullPointerException.
         associationType = OidAssociationType.ALL_DEVICES;
         association = new AllDevicesOidAssociationConfigRequest();
      }

      switch (associationType) {
         case ALL_DEVICES:
            return new AllDevicesOidAssociation();
         case SPECIFIC_DEVICES:
            // SPECIFIC_DEVICES needs a config object; a request built with this type but no
            // association fails here.
            if (association == null) {
               throw new RuntimeException("No association provided");
            }

            // The config must be the specific-devices class; an all-devices config paired with
            // SPECIFIC_DEVICES is rejected, with its class name in the message.
            if (!SpecificDevicesOidAssociationConfigRequest.class.isInstance(association)) {
               throw new IllegalArgumentException("Invalid association provided for " + associationType + ". Received " + association.getClass().getSimpleName());
            }

            // Serials are wrapped as DeviceSerial in list order; a null serial list gives an
            // association with an empty list rather than an error.
            return new SpecificDevicesOidAssociation(SpecificDevicesOidAssociationConfigRequest.class.cast(association).getParsedDeviceSerials());
         // Reached for any enum constant other than the two handled above.
         default:
            throw new IllegalArgumentException("Unsupported association type " + associationType);
      }
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getOidValue() {
      return oidValue;
   }

   public void setOidValue(String oidValue) {
      this.oidValue = oidValue;
   }

   public String getUnits() {
      return units;
   }

   public void setUnits(String units) {
      this.units = units;
   }

   public String getProcessingType() {
      return processingType;
   }

   public void setProcessingType(String processingType) {
      this.processingType = processingType;
   }

   public String getConversionType() {
      return conversionType;
   }

   public void setConversionType(String conversionType) {
      this.conversionType = conversionType;
   }

   public Integer getConversionFactor() {
      return conversionFactor;
   }

   public void setConversionFactor(Integer conversionFactor) {
      this.conversionFactor = conversionFactor;
   }

   public OidAssociationType getAssociationType() {
      return associationType;
   }

   public void setAssociationType(OidAssociationType associationType) {
      this.associationType = associationType;
   }

   public OidAssociationConfigRequest getAssociation() {
      return association;
   }

   public void setAssociation(OidAssociationConfigRequest association) {
      this.association = association;
   }
}

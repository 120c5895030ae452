/*
 * Maps the UI field names "Application Name", "Exporter Site" and "DSCP" to a per-field
 * aggregation config and, in the other direction, maps info element ids back to those names. Each
 * config holds the info element that stores the field, the value that stands for the "other"
 * bucket, a converter from stored value to display string, and a converter from display string
 * back to stored value. The static initializer fills the name-to-config map first and then builds
 * the reverse map by walking it, so the reverse map has to be filled second. Callers in this
 * package treat a null result from either lookup as an unsupported field.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class gives the mapping to use between the field names used by the UI (by example "Application Name")
 * and the info elements that store the values (for instance SnmpInfoElements.APPLICATION_NAME)
 * and aggregation configuration
 */
@Immutable
public final class OtherAggregationFieldsConfiguration {
   private final static Logger LOGGER = LogManager.getLogger();
   public final static String OTHER_STRING_VALUE = "Other";
   /**
    * The DSCP "other" bucket is marked with the shared invalid unsigned byte constant rather than
    * a real DSCP code.
    */
   public final static UnsignedByte OTHER_DSCP_VALUE = NFResources.INVALID_UNSIGNED_BYTE;
   public final static String APPLICATION_NAME = "Application Name";
   public final static String EXPORTER_SITE = "Exporter Site";
   public final static String DSCP = "DSCP";

   /**
    * Maps a field name to the aggregation configuration of that field.
    **/
   private static final ImmutableMap<String, OtherAggregationFieldConfiguration<?>> FIELD_NAME_TO_CONFIG_MAP;

   /**
    * Reverse lookup from info element id to UI field name; it is never edited by hand, only
    * derived from FIELD_NAME_TO_CONFIG_MAP below.
    */
   private static final ImmutableMap<InfoElementId, String> INFO_ELEMENT_ID_TO_FIELD_NAME_MAP;

   static {
      ImmutableMapBuilder<String, OtherAggregationFieldConfiguration<?>> fieldNameToInfoElementIdBuilder
              = new ImmutableMapBuilder<>();
      // For string-valued fields the stored value and the display string are the same String, so
      // both converters are identity functions.
      fieldNameToInfoElementIdBuilder.put(APPLICATION_NAME,
              new OtherAggregationFieldConfiguration<>(SnmpInfoElements.APPLICATION_NAME, OTHER_STRING_VALUE, Extractor.forFunction(s -> s), Extractor.forFunction(s -> s)));
      fieldNameToInfoElementIdBuilder.put(EXPORTER_SITE,
              new OtherAggregationFieldConfiguration<>(SnmpInfoElements.LIVEACTION_EXPORTER_SITE, OTHER_STRING_VALUE, Extractor.forFunction(s -> s), Extractor.forFunction(s -> s)));
      // DSCP is stored as an UnsignedByte, so the two converters map the byte to a Dscp display
      // name and parse a display string back to a byte.
      fieldNameToInfoElementIdBuilder.put(DSCP, new OtherAggregationFieldConfiguration<>(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, OTHER_DSCP_VALUE,
              Extractor.forFunction(OtherAggregationFieldsConfiguration::convertDscpValueToString),
              Extractor.forFunction(OtherAggregationFieldsConfiguration::convertDscpStringToValue)));
      FIELD_NAME_TO_CONFIG_MAP = fieldNameToInfoElementIdBuilder.freeze();

      ImmutableMapBuilder<InfoElementId, String> infoElementIdToFieldNameBuilder = new ImmutableMapBuilder<>();
      // Deriving this map from the first one keeps the two in step, so adding a field needs only
      // one put above.
      for (Map.Entry<String, OtherAggregationFieldConfiguration<?>> entry : FIELD_NAME_TO_CONFIG_MAP.entrySet()) {
         infoElementIdToFieldNameBuilder.put(entry.getValue().getInfoElementId(), entry.getKey());
      }
      INFO_ELEMENT_ID_TO_FIELD_NAME_MAP = infoElementIdToFieldNameBuilder.freeze();
   }

   public static OtherAggregationFieldConfiguration<?> getAggregationConfig(String fieldName) {
      ValidationUtils.checkNull(fieldName);
      return FIELD_NAME_TO_CONFIG_MAP.get(fieldName);
   }

   public static String getFieldName(InfoElementId infoElementId) {
      ValidationUtils.checkNull(infoElementId);
      return INFO_ELEMENT_ID_TO_FIELD_NAME_MAP.get(infoElementId);
   }

   private static UnsignedByte convertDscpStringToValue(String dscpString) {
      ValidationUtils.checkNull(dscpString);
      // Only the text before the first space is parsed, so "10 label" yields 10; a string without
      // a space is parsed whole.
      String dscpValueString = dscpString.split(" ")[0];
      try {
         Integer dscpValue = Integer.parseInt(dscpValueString);
         // byteValue keeps only the low 8 bits of the int, so a parsed 300 becomes 44 (300 - 256).
         return new UnsignedByte(dscpValue.byteValue());
      } catch (NumberFormatException e) {
         // if this exception occurs, it means a wrong DSCP string have been created somehow
         LOGGER.warn("", e);
         // A leading token that is not a number, such as "abc", logs a warning and yields null
         // instead of throwing, so the caller gets null as the converted value.
         return null;
      }
   }

   private static String convertDscpValueToString(UnsignedByte dscpValue) {
      ValidationUtils.checkNull(dscpValue);
      Dscp dscp = Dscp.forValue(dscpValue.intValue());
      return dscp.getDisplayName();
   }
}

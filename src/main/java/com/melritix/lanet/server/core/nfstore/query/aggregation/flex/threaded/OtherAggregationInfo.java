/*
 * Holds, per info element, a KeepAndOtherValues pair: the set of values kept as their own groups
 * and the value that every other value is folded into. The Builder collects entries from several
 * sources: raw values, UI FieldValuesToKeep objects, another OtherAggregationInfo, and preset
 * settings. build() freezes the entries into the immutable map. convertToFieldValues goes the
 * other way, turning each entry whose info element is registered in
 * OtherAggregationFieldsConfiguration into a field name plus display strings. Values round-trip
 * through that config's converters, and entries for unregistered elements are dropped by that
 * conversion.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.server.rest.flow.FieldValuesToKeep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains both:
 * - the settings used to aggregate, describing for each given key:
 * - a) the values that must not be put into other
 * - b) the value used to agg the "other"
 * - the data produced out of an aggregation
 * - the field-to-aggregation-settings mapping
 */
@Immutable
public final class OtherAggregationInfo implements Serializable {
   private final static Logger LOGGER = LogManager.getLogger();

   public static Builder getBuilder(){
      return new Builder();
   }

   /**
    * The key's type parameter and the value's type parameter are matched only by the Builder's
    * generic signatures; the map itself cannot enforce this, and the unchecked cast in
    * getKeepAndOtherValues relies on it.
    */
   private final ImmutableMap<InfoElement<?>, KeepAndOtherValues<?>> fieldToValuesMap;

   private OtherAggregationInfo(ImmutableMap<InfoElement<?>, KeepAndOtherValues<?>> fieldToValuesMap) {
      ValidationUtils.checkNull(fieldToValuesMap);
      this.fieldToValuesMap = fieldToValuesMap;
   }

   /**
    * Note that you may get random type cast exceptions at runtime if you are not carefull
    */
   @SuppressWarnings("unchecked")
   public <T extends Serializable> KeepAndOtherValues<T> getKeepAndOtherValues(InfoElement<T> infoElement){
      ValidationUtils.checkNull(infoElement);
      // The cast is unchecked, so asking with an element whose T differs from the stored values'
      // type does not fail here. It fails later with a ClassCastException where the values are
      // used.
      return (KeepAndOtherValues<T>) fieldToValuesMap.get(infoElement);
   }

   public List<FieldValuesToKeep> convertToFieldValues() {
      return convertToFieldValuesInternal();
   }

   @SuppressWarnings("unchecked")
   private <T extends Serializable> List<FieldValuesToKeep> convertToFieldValuesInternal(){
      List<FieldValuesToKeep> fieldValuesToKeeps= new ArrayList<>();
      for (Map.Entry<InfoElement<?>, KeepAndOtherValues<?>>  entry: fieldToValuesMap.entrySet()){
         InfoElement<T> infoElement = (InfoElement<T>) entry.getKey();
         // Entries whose info element has no registered UI field name are skipped and do not
         // appear in the output list.
         String fieldName = OtherAggregationFieldsConfiguration.getFieldName(infoElement.getId());
         if (fieldName != null) {
            OtherAggregationFieldConfiguration<T> otherAggConfig = (OtherAggregationFieldConfiguration<T>) OtherAggregationFieldsConfiguration.getAggregationConfig(fieldName);
            if(otherAggConfig != null){
               Extractor<T, String> stringExtractor = otherAggConfig.getStringConverter();
               KeepAndOtherValues<T> keepAndOtherValues = (KeepAndOtherValues<T>) entry.getValue();
               // Each kept value is turned into its display string: for DSCP a byte becomes its
               // Dscp display name, and for the string fields the value is passed through
               // unchanged.
               List<String> values = keepAndOtherValues.getValuesToKeep().stream()
                       .map(stringExtractor::extract)
                       .collect(Collectors.toList());
               fieldValuesToKeeps.add(new FieldValuesToKeep(fieldName, values));
            }
         }
      }
      return fieldValuesToKeeps;
   }

   /**
    * Get the internal fieldToValuesMap
    */
   public Map<InfoElement<?>, KeepAndOtherValues<?>> getFieldToValuesMap() {
      // Exposes the stored immutable map itself, typed as a plain Map.
      return fieldToValuesMap;
   }

   @Override
   public String toString() {
      // Produces "name=values" pairs joined by ";", using each info element's name and
      // KeepAndOtherValues.toString.
      return fieldToValuesMap.entrySet().stream()
              .map(entry -> entry.getKey().getName() + "=" + entry.getValue().toString())
              .collect(Collectors.joining(";"));
   }

   public static class Builder {
      ImmutableMapBuilder<InfoElement<?>, KeepAndOtherValues<?>> mapBuilder = new ImmutableMapBuilder<>();

      private Builder() {
      }

      public <T extends Serializable> Builder addField(InfoElement<T> infoElement, ImmutableSet<T> valuesToKeep, T valueOfOther){
         ValidationUtils.checkAllNull(infoElement, valuesToKeep, valueOfOther);
         KeepAndOtherValues<T> keepAndOtherValues = new KeepAndOtherValues<>(valuesToKeep,valueOfOther);
         mapBuilder.put(infoElement, keepAndOtherValues);

         return this;
      }

      @SuppressWarnings("unchecked")
      public <T extends Serializable> Builder addField(FieldValuesToKeep fieldValuesToKeep){
         ValidationUtils.checkAllNull(fieldValuesToKeep);

         String fieldName = fieldValuesToKeep.getField();
         OtherAggregationFieldConfiguration<T> otherAggConfig = (OtherAggregationFieldConfiguration<T>) OtherAggregationFieldsConfiguration
                 .getAggregationConfig(fieldName);
         // An unknown UI field name is logged and ignored, and the builder is returned unchanged,
         // so an unsupported field in a request does not abort the whole build.
         if (otherAggConfig == null) {
            LOGGER.warn("Unsupported field {}", fieldName);
            return this;
         }
         InfoElement<T> infoElement = otherAggConfig.getInfoElement();
         T valueOfOther = otherAggConfig.getValueOfOther();
         Extractor<String, T> valueConverter = otherAggConfig.getValueConverter();
         // Each display string is converted back to a stored value; for DSCP a string whose
         // leading token is not a number makes the converter return null, and that null is passed
         // to the set collector.
         ImmutableSet<T> valuesToKeep = fieldValuesToKeep.getValuesToKeep()
                 .stream()
                 .map(valueConverter::extract)
                 .collect(ImmutableCollectors.toImmutableSet());

         KeepAndOtherValues<T> keepAndOtherValues = new KeepAndOtherValues<>(valuesToKeep, valueOfOther);
         mapBuilder.put(infoElement, keepAndOtherValues);

         return this;
      }

      public Builder addField(OtherAggregationInfo otherAggregationInfo){
         ValidationUtils.checkAllNull(otherAggregationInfo);
         // Copies another instance by converting it to UI form and back. Entries for unregistered
         // elements are lost, and the "other" value becomes the one from the field config rather
         // than the source's own.
         List<FieldValuesToKeep> fieldValuesToKeepsList = otherAggregationInfo.convertToFieldValues();
         for (FieldValuesToKeep fieldValuesToKeep : fieldValuesToKeepsList){
            addField(fieldValuesToKeep);
         }
         return this;
      }

      public <T extends Serializable> Builder addField(InfoElement<T> infoElement, KeepAndOtherValues<T> keepAndOtherValues){
         ValidationUtils.checkAllNull(infoElement, keepAndOtherValues);
         mapBuilder.put(infoElement, keepAndOtherValues);
         return this;
      }

      public <T extends Serializable> Builder addField(InfoElement<T> infoElement, OtherAggregationInfo otherAggregationInfo){
         ValidationUtils.checkAllNull(infoElement, otherAggregationInfo);
         // Copies just the entry for this one element; when the source has no entry for it,
         // nothing is added.
         KeepAndOtherValues<T> keepAndOtherValues = otherAggregationInfo.getKeepAndOtherValues(infoElement);
         if (keepAndOtherValues != null) {
            mapBuilder.put(infoElement, keepAndOtherValues);
         }
         return this;
      }

      public <T extends Serializable> Builder addField(PresetOtherAggregationSetting<T> presetOtherAggregationSetting){
         ValidationUtils.checkNull(presetOtherAggregationSetting);
         InfoElement<T> infoElement = presetOtherAggregationSetting.getKeyInfoElement();
         // The preset's list is turned into a set here, so duplicate values in the list collapse
         // into one.
         ImmutableSetBuilder<T> valuesBuilder = new ImmutableSetBuilder<>();
         valuesBuilder.addAll(presetOtherAggregationSetting.getValuesToKeep());
         // The preset's getOtherKey value becomes the value that non-kept values are folded into.
         KeepAndOtherValues<T> keepAndOtherValues = new KeepAndOtherValues<>(valuesBuilder.freeze(), presetOtherAggregationSetting.getOtherKey());
         mapBuilder.put(infoElement, keepAndOtherValues);

         return this;
      }

      public OtherAggregationInfo build(){
         return new OtherAggregationInfo(mapBuilder.freeze());
      }
   }
}

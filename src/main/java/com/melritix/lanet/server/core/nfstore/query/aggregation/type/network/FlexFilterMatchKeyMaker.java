/*
 * Keys each flow record by which color-mapping definition of a display filter it matches, written
 * as one integer index. setServices has to run first: it numbers the filter's definitions in
 * sorted order and builds the matcher and the value-object wrapper factory. The extractor wraps
 * each record, asks the matcher for the matching definition and looks up that definition's index.
 * A record that matches nothing gets the last index. Until setServices has run, every record gets
 * key 0.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.network;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactoryImpl;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexFilterMatchKeyMaker implements FlexKeyMaker {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
      .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_MAPPING_FIELD)
      .build();

  private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_INFOELEMENT_MAP = CollectionUtils.toImmutableMap(
      SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

  /**
   * Null until setServices runs; the extractor uses a null value to tell that no filter has been
   * set.
   */
  private transient NFServerValueObjectWrapperFactory wrapperFactory;
  /**
   * Returns the definition a wrapped record matches, or null; assigned in setServices.
   */
  private ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;
  /**
   * Position of each wrapped definition in the sorted order; the position is the integer stored in
   * the key.
   */
  private ImmutableMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, Integer> colorMappingKeyIndexMap;

  @Override
  public FlexFilterMatchKeyMaker makeNew() {
    // Returns a fresh instance with no services, so its extractors give key 0 until setServices is
    // called on it.
    return new FlexFilterMatchKeyMaker();
  }

  public void setServices(ResolvedNFDisplayFilter displayFilter, CountryLookup countryLookup) {

    // The sorted map fixes the iteration order, so each definition's index follows the map's
    // ordering rather than hash order.
    final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> colorMappingAggregateDataMap = CollectionUtils
        .toImmutableSortedMap(NFAggregationUtils.getBaseColorMappingAggregateDataMapForFilterColorMapping(displayFilter));

    final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, Integer> colorMappingKeyIndexMap = new HashMap<>();
    int index = 0;
    // The index advances with the iterator, so three definitions sorted A, B, C get 0, 1 and 2.
    for (Iterator<ResolvedColorMappingDefinitionAlternateLabelWrapper> it = colorMappingAggregateDataMap.keySet().iterator(); it.hasNext(); index++) {
      colorMappingKeyIndexMap.put(it.next(), index);

    }

    this.colorMappingKeyIndexMap = CollectionUtils.toImmutableMap(colorMappingKeyIndexMap);

    final NFDisplayFilterReturnObjectMatcherFactory nfDisplayFilterReturnObjectMatcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
    // The same resolved default setting is passed for both remaining-setting arguments.
    matcher = nfDisplayFilterReturnObjectMatcherFactory.getNetflowDisplayFilterMatcher(displayFilter,
        ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(), ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(), false);
    // Assigned last, after the index map and matcher, and its non-null value is what enables
    // matching in the extractor.
    wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(countryLookup);

  }

  @Override
  public Template getKeyTemplate() {
    return KEY_TEMPLATE;
  }

  @Override
  public KeyExtractor getKeyExtractor() {
    final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_INFOELEMENT_MAP, true);

    return dataRecord -> {

      final ResolvedColorMappingDefinition value;
      Integer filterKey = null;

      if (wrapperFactory != null) {
        value = matcher.matches(wrapperFactory.getFlowValueObjectWrapper(dataRecord));
        if (value != null) {
          // The match is wrapped the same way as the map keys, so the lookup goes through the
          // wrapper's equality.
          final ResolvedColorMappingDefinitionAlternateLabelWrapper wrappedMatched = new ResolvedColorMappingDefinitionAlternateLabelWrapper(value);
          final Integer index = colorMappingKeyIndexMap.get(wrappedMatched);
          filterKey = index;
        }

        // No match, or a definition missing from the map, falls to the last index: with three
        // definitions such records get key 2.
        if (filterKey == null) {
          filterKey = colorMappingKeyIndexMap.size() - 1;
        }

      } else {
        // With no filter set, all records share one group.
        filterKey = 0;
      }

      try {
        // The template has a single field, so the value is added without naming the field id.
        dataRecordBuilder.addFieldValue(new UnsignedInteger(filterKey));
        return dataRecordBuilder.build();
      } catch (InvalidDataException e) {
        LOGGER.error("", e);
        // Clears the builder so a failed value does not leak into the next record's key.
        dataRecordBuilder.clear();
        return null;
      }

    };
  }

  @Override
  public boolean isSupported(FlexDataRecord flexDataRecord) {
    return true;
  }

  @Override
  public Set<InfoElementId> getRequiredIds() {
    return CollectionUtils.emptyImmutableSet();
  }

}

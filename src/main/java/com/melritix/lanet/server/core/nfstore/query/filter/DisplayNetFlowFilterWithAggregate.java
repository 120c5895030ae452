/*
 * Matches flow records against one resolved display filter and, for each match, adds the record's
 * outgoing bytes and one flow to a running total kept per colour mapping. The matcher, the wrapper
 * factory and the aggregate map are built lazily by setupMatcher. Accept, isValid and
 * getAggregateData each call it first, so the map exists before any record updates it. The map
 * starts from the buckets the aggregation utility derives from the filter, and a record is
 * accepted only when its matched mapping has one of those buckets. Country lookup is ignored, and
 * the wrapper factory gets null instead.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFAggregationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactory;
import com.melritix.lanet.netflow.filters.display.NFServerValueObjectWrapperFactoryImpl;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements NetFlow queries support for the new advanced display filters
 * This is the aggregate version
 */
public class DisplayNetFlowFilterWithAggregate implements FilterWithAggregate<ResolvedColorMappingDefinitionAlternateLabelWrapper> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ResolvedNFDisplayFilter displayFilter;
    private transient volatile ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher;
    private transient volatile NFServerValueObjectWrapperFactory wrapperFactory;
    /**
     * Keyed by the alternate-label wrapper, so lookups depend on that wrapper's equality rather
     * than the raw mapping's; the totals in its values grow with every accepted record.
     */
    private transient volatile Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> colorMappingAggregateDataMap;

    public DisplayNetFlowFilterWithAggregate(ResolvedNFDisplayFilter displayFilter) {
        ValidationUtils.checkNull(displayFilter);
        this.displayFilter = displayFilter;
    }

    /**
     * Returns true only when there is a match and a bucket for it. For example, a record of 1500
     * outgoing bytes matching mapping X adds 1500 to X's byte total and 1 to its flow count. A
     * null match, or a match with no pre-built bucket, changes nothing and returns false.
     */
    private boolean handleAggregation(ResolvedColorMappingDefinition matchedValue, long byteCount) {
        if (matchedValue != null) {
            // The match is wrapped the same way as the map keys so the lookup can find its bucket.
            ResolvedColorMappingDefinitionAlternateLabelWrapper wrappedMatched = new ResolvedColorMappingDefinitionAlternateLabelWrapper(matchedValue);
            AggregateFilterData aggregateFilterData = colorMappingAggregateDataMap.get(wrappedMatched);
            if (aggregateFilterData != null) {
                aggregateFilterData.addToAggregateBytes(byteCount);
                aggregateFilterData.addToAggregateFlows(1);
                return true;
            } else {
                LOGGER.debug("******* No filter match--unexpected case");
            }
        }
        return false;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
        // Nope we don't support that here!
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        // The aggregations will need setup as well as matcher
        setupMatcher();

        // Only the outgoing byte count is aggregated.
        ResolvedColorMappingDefinition matches = matcher.matches(wrapperFactory.getFlowValueObjectWrapper(flexDataRecord));
        long outByte = NetFlowEntryBusinessLogic.getOutByte(flexDataRecord);
        return handleAggregation(matches, outByte);
    }

    @Override
    public boolean isValid() {
        setupMatcher();
        return matcher != null;
    }

    private void setupMatcher() {
        if (wrapperFactory == null) {
            // Null is passed because this filter does not support a country lookup.
            wrapperFactory = new NFServerValueObjectWrapperFactoryImpl(null);
        }
        if (matcher == null) {
            NFDisplayFilterReturnObjectMatcherFactory matcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();
            matcher = matcherFactory.getNetflowDisplayFilterMatcher(
                    displayFilter,
                    ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                    ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting(),
                    false);
        }
        // Built once from the filter's colour mapping; the same map instance is then updated by
        // every accept and handed out by getAggregateData.
        if (colorMappingAggregateDataMap == null) {
        // Setup aggregation filter, too!
            colorMappingAggregateDataMap = NFAggregationUtils.getBaseColorMappingAggregateDataMapForFilterColorMapping(displayFilter);
        }
    }

    @Override
    public Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getAggregateData() {
        // Ensures the map exists even if no record has been offered yet, so callers get the
        // buckets built from the filter rather than null.
        setupMatcher();
        return colorMappingAggregateDataMap;
    }
}

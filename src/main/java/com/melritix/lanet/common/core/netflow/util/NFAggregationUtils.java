/*
 * Builds ordered maps that total bytes and flow counts for each color-mapping category, then fills
 * them from flow data. A base map pairs each category key with an empty AggregateFilterData. The
 * keys come either from a display filter's resolved color-mapping definitions or from the
 * manager's mappings for one type, and each non-filter type ends with a catch-all "Remaining" key.
 * getNonFilterColorMappingAggregateData builds such a map and assigns each flow to an entry by
 * position, so key insertion order must follow the mapping lists searched per flow. Maps built
 * from the same settings can be summed entry by entry with aggregateColorMappingAggregateDataMaps.
 */
package com.melritix.lanet.common.core.netflow.util;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.data.NFColorMappingMatchValuesMapper;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMapping;
import com.melritix.lanet.commons.topology.colormapping.ColorMapping;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMapping;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManager;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMapping;
import com.melritix.lanet.commons.topology.colormapping.NetflowColorMappings;
import com.melritix.lanet.commons.topology.colormapping.Performance;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMapping;
import com.melritix.lanet.commons.topology.colormapping.PortColorMapping;
import com.melritix.lanet.commons.topology.colormapping.ProtocolAndPort;
import com.melritix.lanet.commons.topology.colormapping.RateColorMapping;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stateless holder of static helpers; every map it returns is new and owned by the caller.
 */
public class NFAggregationUtils {

    /**
     * Builds an empty-totals map with one key per resolved definition of the filter, in list
     * order. A null definition list becomes the single default remaining setting, but an empty
     * list yields an empty map.
     */
    public static LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getBaseColorMappingAggregateDataMapForFilterColorMapping(ResolvedNFDisplayFilter displayFilter) {

        // A null filter is rejected before anything is read from it.
        ValidationUtils.checkNull(displayFilter);

        LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> baseColorMappingAggregationDataMap = new LinkedHashMap<>();

        List<ResolvedColorMappingDefinition> colorMappingDefinitions = displayFilter.getColorMappingDefinitions();
        if (colorMappingDefinitions == null) {

            // If null, set to base default information
            colorMappingDefinitions = new ArrayList<>();
            // A fresh list is built here, so the filter's own definitions are not modified on this
            // path.
            colorMappingDefinitions.add(ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting());
        }
        for (ResolvedColorMappingDefinition definition : colorMappingDefinitions) {
            // If two wrappers compare equal, the later put replaces the value but keeps the first
            // insertion position, so the map can hold fewer entries than the list.
            baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(definition), new AggregateFilterData());
        }

        return baseColorMappingAggregationDataMap;

    }

    /**
     * Merges aggregate data into aggregate data Map. This method assumes both the source and destination key sets are
     * the same.
     */
    public static void aggregateColorMappingAggregateDataMaps(Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> source, Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> destination) {

        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(destination);

        // short circuit if source is empty
        if (source.isEmpty()) {
            // This return comes before the key check, so an empty source is accepted whatever keys
            // the destination holds.
            return;
        }

        // Ensure source and destination key sets are the same
        if (!source.keySet().equals(destination.keySet())) {
            // Set equality ignores order and counts, so the maps may iterate differently; a
            // non-empty source with an empty destination also fails here.
            throw new IllegalArgumentException("source and destination keys are not the same");
        }

        // Loop through entrySet
        for (Map.Entry<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> entry : source.entrySet()) {

            // Retrieve the source and destination AggregateFilterData's
            AggregateFilterData sourceAggregateData = entry.getValue();
            // The destination's existing object is updated in place, so the destination map gains
            // no new entries and keeps its order.
            AggregateFilterData destinationAggregateData = destination.get(entry.getKey());

            // Update destination aggregate data
            destinationAggregateData.addAggregateData(sourceAggregateData);

        }

    }

    /**
     * Get base set of aggregation data based on color mapping settings. If the ColorMappingType passed in is
     * DISPLAY_FILTER, the displayFilter will be used to initalize aggregation set. This method creates a sequential
     * ordering based on the indexes of the returned color mappings.
     *
     * @param colorMappingManager - Not used if colorMappingType == ColorMappingType.DISPLAY_FILTER; must not be null
     *                            otherwise
     * @param filterRepositorySet - Only used if colorMappingType == ColorMappingType.DISPLAY_FILTER
     * @param displayFilter       - Only used if colorMappingType == ColorMappingType.DISPLAY_FILTER
     */
    public static LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getBaseColorMappingAggregateDataMap(ColorMappingType colorMappingType, FlowColorMappingManager colorMappingManager, NFDisplayFilterRepositorySet filterRepositorySet, NFDisplayFilter displayFilter) {

        // Only the type is checked up front; the other arguments are null-checked just in the
        // branch that reads them.
        ValidationUtils.checkNull(colorMappingType);

        LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> baseColorMappingAggregationDataMap = new LinkedHashMap<>();

        if (colorMappingType == ColorMappingType.DISPLAY_FILTER) {

            ValidationUtils.checkNull(filterRepositorySet);
            ValidationUtils.checkNull(displayFilter);

            // Unlike the filter-only variant, this path requires a non-null list from the
            // repository set and may append to it.
            List<ResolvedColorMappingDefinition> colorMappingList = filterRepositorySet.getUsedResolvedColorMappingDefinitions(displayFilter);

            if (colorMappingList.isEmpty()) {
                // An empty result still produces one entry, so the returned map is never empty in
                // this branch.
                colorMappingList.add(ColorMappingDefinitionUtils.getResolvedDefaultRemainingSetting());
            }

            for (ResolvedColorMappingDefinition definition : colorMappingList) {
                baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(definition), new AggregateFilterData());
            }

        } else {

            // Extract color map list based on color mapping type
            ValidationUtils.checkNull(colorMappingManager);

            // Create base set based on color mapping colors
            NetflowColorMappings colorMappings = colorMappingManager.getNetflowColorMappings();

            // Each case inserts the mapping entries in list order and then one "Remaining" entry,
            // so with n kept mappings the map has n + 1 entries and "Remaining" sits at index n.
            switch (colorMappingType) {

                case PORT:

                    // Label: Protocol Ports Direction
                    for (PortColorMapping colorMapping : colorMappings.getPortColorMappings().getColorMappings()) {

                        // Mappings without a value are skipped here and also filtered out with
                        // hasValue in the aggregation loop, which keeps the two index sequences
                        // aligned.
                        if (colorMapping.hasValue()) {
                            String protocol = colorMapping.getProtocol().getDisplayName();
                            String ports = colorMapping.getDisplayString();
                            String direction = colorMapping.getDirection().getDisplayName();

                            String label = protocol + " " + ports + " " + direction;
                            // Only the ports part is shortened to 20 characters; protocol and
                            // direction are kept whole in the short label.
                            String shortLabel = protocol + " " + NFFormats.getTruncatedString(ports, 20) + " " + direction;
                            baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMapping.getColor(), label, shortLabel), new AggregateFilterData());
                        }

                    }
                    // The catch-all entry carries no short label.
                    baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMappings.getPortColorMappings().getRemainingColor(), "Remaining", null), new AggregateFilterData());
                    break;
                case DSCP:
                    // DSCP mappings are not filtered, matching the unfiltered list searched in the
                    // aggregation loop.
                    for (DscpColorMapping colorMapping : colorMappings.getDscpColorMappings().getColorMappings()) {

                        String label = colorMapping.getValue().getDisplayName();
                        baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMapping.getColor(), label, null), new AggregateFilterData());
                    }
                    baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMappings.getDscpColorMappings().getRemainingColor(), "Remaining", null), new AggregateFilterData());
                    break;
                case PERFORMANCE:
                    // Performance mappings are also kept without filtering, matching the
                    // aggregation loop.
                    for (PerformanceColorMapping colorMapping : colorMappings.getPerformanceColorMappings().getColorMappings()) {

                        String label = colorMapping.getPerformanceType().getDisplayName();
                        // The label becomes the performance type's display name, a space, then the
                        // threshold text.
                        String threshold = colorMapping.getThreholdValueString();

                        label = label + " " + threshold;
                        baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMapping.getColor(), label, null), new AggregateFilterData());
                    }
                    baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMappings.getPerformanceColorMappings().getRemainingColor(), "Remaining", null), new AggregateFilterData());
                    break;
                case IP_ADDRESS:

                    for (IpAddressColorMapping colorMapping : colorMappings.getIpAddressColorMappings().getColorMappings()) {
                        // Entries are kept when the value is non-null, while the aggregation loop
                        // filters with hasValue; indexes line up only when both tests keep the
                        // same mappings.
                        if (colorMapping.getValue() != null) {

                            String ipAddressValue = colorMapping.getValue().format();
                            String direction = colorMapping.getDirection().getDisplayName();

                            String label = ipAddressValue + " " + direction;
                            String shortLabel = NFFormats.getTruncatedString(ipAddressValue, 20) + " " + direction;

                            baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMapping.getColor(), label, shortLabel), new AggregateFilterData());
                        }
                    }
                    baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMappings.getIpAddressColorMappings().getRemainingColor(), "Remaining", null), new AggregateFilterData());
                    break;
                case BYTE_COUNT:
                    for (ByteCountColorMapping colorMapping : colorMappings.getByteCountColorMappings().getColorMappings()) {

                        // Same hasValue filter as the BYTE_COUNT search list below.
                        if (colorMapping.hasValue()) {

                            String label = colorMapping.getDisplayString();

                            baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMapping.getColor(), label, null), new AggregateFilterData());
                        }
                    }
                    baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMappings.getByteCountColorMappings().getRemainingColor(), "Remaining", null), new AggregateFilterData());
                    break;
                case RATE:
                    for (RateColorMapping colorMapping : colorMappings.getRateColorMappings().getColorMappings()) {

                        if (colorMapping.hasValue()) {
                            String label = colorMapping.getDisplayString();
                            baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMapping.getColor(), label, null), new AggregateFilterData());
                        }
                    }

                    // Like every other type, the catch-all goes last so unmatched flows land on
                    // it.
                    baseColorMappingAggregationDataMap.put(new ResolvedColorMappingDefinitionAlternateLabelWrapper(colorMappings.getRateColorMappings().getRemainingColor(), "Remaining", null), new AggregateFilterData());

                    break;
                default:
                    // DISPLAY_FILTER never reaches this switch; any other unlisted type fails
                    // here.
                    throw new IllegalArgumentException(colorMappingType + " is not currently supported");
            }

        }

        return baseColorMappingAggregationDataMap;

    }

    /**
     * Gets aggregate data relating to color mappings from the passed-in data and mapper. This method supports all
     * ColorMappingType values except ColorMappingType.DISPLAY_FILTER.
     */
    public static <T> LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getNonFilterColorMappingAggregateData(ColorMappingType colorMappingType, FlowColorMappingManager colorMappingManager, NFColorMappingMatchValuesMapper<T> mapper, List<T> data) {

        // The order of checks matters: a DISPLAY_FILTER type fails before the manager, mapper or
        // data are examined.
        ValidationUtils.checkNull(colorMappingType);
        if (colorMappingType == ColorMappingType.DISPLAY_FILTER) {
            throw new IllegalArgumentException("colorMappingType cannot be set to DISPLAY_FILTER");
        }
        ValidationUtils.checkNull(colorMappingManager);
        ValidationUtils.checkNull(mapper);
        ValidationUtils.checkNull(data);

        // The null repository set and filter are fine because DISPLAY_FILTER was rejected above,
        // so the base call uses the manager branch.
        LinkedHashMap<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> result = getBaseColorMappingAggregateDataMap(colorMappingType, colorMappingManager, null, null);

        // The list holds the same AggregateFilterData objects as the map values, so updating an
        // element by index updates the returned map.
        List<AggregateFilterData> aggregateDataList = new ArrayList<>(result.values());

        for (T flow : data) {

            // Declared per flow so a value from an earlier flow never carries over.
            IpProtocol ipProtocol = null; // Used for ColorMappingType.PORT case

            int colorIndex = 0;
            switch (colorMappingType) {

                case PORT:

                    // The filtered list is rebuilt for every flow and must keep the same order and
                    // hasValue test as the base map's PORT entries.
                    List<PortColorMapping> portColorMappings = colorMappingManager.getNetflowColorMappings().getPortColorMappings().getColorMappings().stream().filter(PortColorMapping::hasValue).collect(Collectors.toList());
                    try {
                        // A flow whose protocol cannot be read is skipped entirely and is counted
                        // in no entry, not even "Remaining".
                        ipProtocol = mapper.getIpProtocol(flow);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // No protocol available, just go to next flow
                        continue;
                    }
                    if (ipProtocol == null) {
                        // No protocol available, just go to next flow
                        continue;
                    }
                    // Source and destination ports are read only after a protocol is found.
                    ProtocolAndPort pap = new ProtocolAndPort(ipProtocol, mapper.getSourcePort(flow), mapper.getDestinationPort(flow));
                    colorIndex = getColorIndex(portColorMappings, pap);
                    break;

                case DSCP:
                    List<DscpColorMapping> dscpColorMappings = colorMappingManager.getNetflowColorMappings().getDscpColorMappings().getColorMappings();
                    // The raw DSCP value is matched against the full, unfiltered DSCP mapping
                    // list.
                    colorIndex = getColorIndex(dscpColorMappings, mapper.getDscp(flow));
                    break;

                case PERFORMANCE:
                    List<PerformanceColorMapping> performanceColorMappings = colorMappingManager.getNetflowColorMappings().getPerformanceColorMappings().getColorMappings();
                    // The three metrics are bundled into one Performance value so a single mapping
                    // can test any of them.
                    colorIndex = getColorIndex(performanceColorMappings, new Performance(mapper.getPktLoss(flow), mapper.getJitter(flow), mapper.getDelay(flow)));
                    break;

                case IP_ADDRESS:

                    // Flows missing either address are dropped from the totals rather than counted
                    // as "Remaining".
                    if (mapper.getSourceIp(flow) == null || mapper.getDestinationIp(flow) == null) {
                        continue;
                    }
                    List<IpAddressColorMapping> ipAddressColorMappings = colorMappingManager.getNetflowColorMappings().getIpAddressColorMappings().getColorMappings().stream().filter(IpAddressColorMapping::hasValue).collect(Collectors.toList());
                    // The pair is ordered source first, then destination.
                    colorIndex = getColorIndex(ipAddressColorMappings, new ImmutablePair(mapper.getSourceIp(flow), mapper.getDestinationIp(flow)));
                    break;

                case BYTE_COUNT:

                    List<ByteCountColorMapping> bytesColorMappings = colorMappingManager.getNetflowColorMappings().getByteCountColorMappings().getColorMappings().stream().filter(ByteCountColorMapping::hasValue).collect(Collectors.toList());
                    // The same byte count used for matching is the amount added to the totals
                    // below.
                    colorIndex = getColorIndex(bytesColorMappings, mapper.getBytes(flow));
                    break;

                case RATE:
                    List<RateColorMapping> rateColorMappings = colorMappingManager.getNetflowColorMappings().getRateColorMappings().getColorMappings().stream().filter(RateColorMapping::hasValue).collect(Collectors.toList());
                    // Rate mappings match on the flow's bit rate.
                    colorIndex = getColorIndex(rateColorMappings, mapper.getBitRate(flow));
                    break;

                default:
                    throw new UnsupportedOperationException(colorMappingType + " is not currently supported");
            }

            // Unmatched flows fall through to the last entry
            // Check if it is greater than size- 1 (assumes the last one is default)
            if (colorIndex > aggregateDataList.size() - 1) {
                // getColorIndex returns the list size on no match; with n kept mappings and n + 1
                // entries that is already n, the "Remaining" index. The clamp only changes the
                // index when the search list is longer than the map allows.
                colorIndex = aggregateDataList.size() - 1;
            }

            // For example, with two kept port mappings the map has entries 0, 1 and 2; a flow
            // matching only the second gets 1, and a flow matching neither gets 2, "Remaining".
            AggregateFilterData aggregateData = aggregateDataList.get(colorIndex);
            aggregateData.addToAggregateBytes(mapper.getBytes(flow));
            // Each counted flow adds exactly one to the flow total, whatever its byte count.
            aggregateData.addToAggregateFlows(1);

        }

        return result;
    }

    /**
     * Returns the position of the first mapping that matches, or the list size if none do. For
     * mappings [A, B, C] where B and C both match, the result is 1; with no match it is 3.
     */
    private static <T> int getColorIndex(List<? extends ColorMapping<T>> colorMappings, T value) {

        int colorIndex = 0;
        // Index of the first matching mapping, or the list size if none match
        for (ColorMapping<T> colorMapping : colorMappings) {

            if (colorMapping.matches(value)) {
                // Stopping at the first match gives earlier mappings priority over later ones.
                break;
            }
            colorIndex++;
        }
        return colorIndex;
    }

}

/*
 * Static helpers for REST responses: UTC timestamp formatting, turning post-processed flex flow
 * entries into table result resources, building plain-text OK responses, and converting port maps
 * to and from their JSON wrapper. parseResults builds per-report maps of display columns and key
 * fields from the report definition. It then hands these maps, with the entries, to a
 * FlexDataEntryParser built around the port assignments manager. The port map converters are
 * paired: toPortMapJsonWrapper writes protocol display names and formatted ranges, and toPortMap
 * reads them back, dropping names and ranges it cannot recognise.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.customapp.PortMap;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexServerSideDatasetAggregator;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.core.tech.netflow.task.UserWarningMessage;
import com.melritix.lanet.server.rest.flow.FlowReport;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ResponseUtils {
    /**
     * @return A simple date format with time zone set to UTC
     */
    public static SimpleDateFormat getStandardTimeFormat() {
        // A new instance is built on each call because SimpleDateFormat is not thread-safe, so
        // callers never share one. The trailing Z is a quoted literal, which is correct only
        // because the zone is forced to UTC on the next line; epoch 0 formats as
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return A date formatter with time zone set to appropriate offset from UTC
     */
    public static DateTimeFormatter getZonedTimeFormat() {
        // XXX prints the offset carried by the value being formatted, as Z for zero or +02:00
        // otherwise, so the value must carry an offset, such as an OffsetDateTime or
        // ZonedDateTime; the formatter itself sets no zone.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return formatter;
    }

    /**
     * Convert the given Instant time represented as epoch milliseconds into a string
     *
     * @param date the epoch milliseconds date/time
     * @return the formatted time as string
     */
    public static String convertToStandardTime(long date) {
        // The long is read as milliseconds since the epoch and printed in UTC, so 1500 gives
        // 1970-01-01T00:00:01.500Z.
        Date time = new Date(date);
        return getStandardTimeFormat().format(time);
    }

    public static String convertToStandardTime(Instant instant) {
        // toEpochMilli drops any sub-millisecond part and throws ArithmeticException for instants
        // too far from the epoch to fit in a long.
        return convertToStandardTime(instant.toEpochMilli());
    }

    /**
     * Builds table resources for a single result set: the given entries always go in under report
     * index 0, so only that index gets display columns and entries, while key-field sets are built
     * for every index the report definition yields. Fields in
     * keyFieldsToRemoveFromReportDefinition are taken out of both display columns and key fields
     * before the parser sees them.
     */
    public static List<AggregationResultsResource> parseResults(PortAssignmentsManager portAssignmentsManager,
                                                                   ReportDefinition reportDefinition,
                                                                   NetFlowReportParams netFlowReportParams,
                                                                   List<FlexDataEntry> postProcessResult,
                                                                   Collection<InfoElementId> keyFieldsToRemoveFromReportDefinition,
                                                                   List<FlexFieldMapper> mappers,
                                                                   Map<Integer, String> datasetNameMap,
                                                                   TotalDataSortBy totalDataSortBy,
                                                                   FlexFlowOptionsManager flexFlowOptionsManager,
                                                                   UserWarningMessage userMessage) {

        ValidationUtils.checkNull(reportDefinition);

        Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = new HashMap<>();
        topNFlexDataEntries.put(0, postProcessResult);
        Map<Integer, List<InfoElementId>> displayInfoElementIdsMap = new HashMap<>();

        // Gathers the derived ids of every dataset aggregator so those columns are left out of the
        // display lists built below.
        Set<InfoElementId> infoElementIdsToIgnore = new HashSet<>();
        // get all derived ids from aggregations
        // will be used to remove table columns for specific aggregation functions
        List<FlexServerSideDatasetAggregator> datasetAggregators = reportDefinition.getFlexAggregationDefinition().getDatasetAggregators();
        for (FlexServerSideDatasetAggregator flexServerSideDatasetAggregator : datasetAggregators) {
            Set<InfoElementId> derivedInfoElementIds = flexServerSideDatasetAggregator.getDerivedInfoElementIds();
            infoElementIdsToIgnore.addAll(derivedInfoElementIds);
        }

        // Filtering keeps the definition's column order; display ids [A, B, C] with A removed as a
        // key field and C derived by an aggregator leave [B].
        for (Integer reportIndex : topNFlexDataEntries.keySet()) {
            List<InfoElementId> aggregationDisplayInfoElementIds = new ArrayList<>();
            List<InfoElementId> displayInfoElementIds = new ArrayList<>();
            // Get the display fields
            displayInfoElementIds.addAll(reportDefinition.getDisplayInfoElementIds(reportIndex));
            displayInfoElementIds.removeAll(keyFieldsToRemoveFromReportDefinition);
            for (InfoElementId infoElementId : displayInfoElementIds) {
                if (!infoElementIdsToIgnore.contains(infoElementId)) {
                    aggregationDisplayInfoElementIds.add(infoElementId);
                }
            }
            displayInfoElementIdsMap.put(reportIndex, aggregationDisplayInfoElementIds);
        }

        Map<Integer, Set<InfoElementId>> keyInfoElementIdsPerResult = new HashMap<>();

        Map<Integer, Set<InfoElementId>> keyInfoElementIds = FlowReport.createKeyInfoElementIdsMap(reportDefinition);
        keyInfoElementIds.forEach((index, keyInfoElementIdsForIndex) -> {
            // Copying into a fresh set lets removeAll work without altering the sets held in the
            // map returned by createKeyInfoElementIdsMap.
            Set<InfoElementId> keyInfoElementIdSet = new HashSet<>();
            keyInfoElementIdSet.addAll(keyInfoElementIdsForIndex);
            keyInfoElementIdSet.removeAll(keyFieldsToRemoveFromReportDefinition);
            keyInfoElementIdsPerResult.put(index, keyInfoElementIdSet);
        });

        // The parser is given only the port assignments manager here; everything else is passed
        // per call to parseFlowTableReport.
        FlexDataEntryParser parser = new FlexDataEntryParser.Builder()
                .setPortAssignmentsManager(portAssignmentsManager)
                .build();

        List<AggregationResultsResource> resources = parser.parseFlowTableReport(datasetNameMap,
                keyInfoElementIdsPerResult,
                totalDataSortBy, displayInfoElementIdsMap,
                topNFlexDataEntries,
                flexFlowOptionsManager,
                mappers,
                reportDefinition,
                netFlowReportParams, userMessage);
        return resources;
    }

    public static Response okPlainTextResponse(Object responseObject) {
        ValidationUtils.checkNull(responseObject);
        // Answers HTTP 200 with a text/plain content type, using the object itself as the entity.
        return Response.ok(responseObject, MediaType.TEXT_PLAIN).build();
    }

    public static PortMapJsonWrapper toPortMapJsonWrapper(PortMap portMap) {
        ValidationUtils.checkNull(portMap);
        // Collectors.toSet gives no order guarantee and merges protocols that share a display
        // name, while port ranges keep their list order.
        Set<String> protocols = portMap.getL4Protocols().stream().map(StandardIpProtocol::getDisplayName).collect(Collectors.toSet());
        List<String> portRanges = portMap.getPortRanges().stream().map(PortRange::format).collect(Collectors.toList());
        return new PortMapJsonWrapper(protocols, portRanges);
    }

    /**
     * Returns null if the portMapJsonWrapper doesn't have any valid protocol
     *
     * @param portMapJsonWrapper the wrapper to convert
     * @return the PortMap or null
     */
    public static PortMap toPortMap(PortMapJsonWrapper portMapJsonWrapper) {
        // Returns null when no protocol is given or none of the names maps to a known protocol, so
        // callers must treat null as no port map.
        ValidationUtils.checkNull(portMapJsonWrapper);
        Set<String> protocols = portMapJsonWrapper.getProtocols();
        if (protocols == null || protocols.isEmpty()) {
            return null;
        }
        // Unrecognised names come back as null and are filtered out; the ordered set keeps the
        // input's iteration order and drops duplicates.
        ImmutableSet<StandardIpProtocol> ipProtocols = protocols.stream()
                .map(protocol -> StandardIpProtocol.getEnumOrNullForDisplayName(protocol, true))
                .filter(Objects::nonNull)
                .collect(ImmutableCollectors.toOrderedImmutableSet());
        if (ipProtocols.isEmpty()) {
            return null;
        }

        List<String> portRanges = portMapJsonWrapper.getPortRanges();
        // With no port ranges the map is built with null ranges rather than an empty list.
        if (portRanges == null || portRanges.isEmpty()) {
            return new PortMap(ipProtocols, null);
        }
        List<PortRange> portRangeObjects = new ArrayList<>();
        // Each range that fails to parse is skipped, so two strings with one unparsable give a
        // one-range list; if all fail, the map gets an empty list, unlike the null above.
        for (String portRange : portRanges) {
            try {
                PortRange portRangeObject = PortRange.parse(portRange);
                portRangeObjects.add(portRangeObject);
            } catch (ParseException ignore) {
                // skip invalid port ranges
            }
        }
        return new PortMap(ipProtocols, portRangeObjects);
    }
}

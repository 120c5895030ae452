/*
 * Merges partial QoS query results gathered from several sources into one result, and extracts
 * numeric values from flow data records. Dashboard events are split into seven parts. Each part
 * goes through aggregateAndTruncateQosQueryEvents, which checks that all events share one runtime
 * class and hands them to a per-type merge; that merge concatenates the data, filters it by device
 * serial, and usually sorts it and cuts it to topN. A second group concatenates lists of flex data
 * entries and folds their options managers into one manager, optionally running an aggregator or a
 * per-site byte-array aggregation over the entries. No mutable state is shared, but several
 * helpers sort the list they are given in place.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexByteArrayAggregation;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexByteArrayAggregationTemplate;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.alerts.task.AlertsByDeviceAggregator;
import com.melritix.lanet.commons.core.tech.alerts.task.ServerAggregator;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.util.data.BytesMillisecondsStat;
import com.melritix.lanet.commons.util.data.PacketsMillisecondsStat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A static-only utility; the logger and the two constants are its only shared members.
 */
public class QosQueryDataUtils {
    /**
     * Matched as a suffix of the class name, so any class name ending in this text is placed in
     * the default group when class data is split.
     */
    private static final String DEFAULT_CLASS_NAME = "class-default";
    /**
     * Caps the merged interface summary list when more than one InterfacesSummaryEvent is
     * combined; a single event is returned without this cap.
     */
    public static final int INTERFACES_SUMMARY_REPORT_MAX_LIMIT = 50;

	private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns one dashboard event whose parts are merged part by part. Failed events are skipped
     * as long as at least one event succeeded.
     */
    public static QosDashboardEvent aggragateAndTruncateQosDashboardEvents(Collection<QosDashboardEvent> dashboardEvents,
                                                                           Set<DeviceSerial> deviceSerialsToQueryFor, int topN) {
	    // These stay null until the first successful event sets them; with no successful event
	    // they reach the result constructor as null.
	    QosQueryInterval queryInterval = null;
	    Date startDate = null;
	    Date endDate = null;

        // One list per dashboard part, filled in step across events. Entries may be null; the
        // aggregators drop them later.
        List<QosQueryEvent> cpuUsageEvents = new ArrayList<>();
        List<QosQueryEvent> memUsageEvents = new ArrayList<>();
        List<QosQueryEvent> interfaceDropsEvents = new ArrayList<>();
        List<QosQueryEvent> interfaceBwEvents = new ArrayList<>();
        List<QosQueryEvent> nbarEvents = new ArrayList<>();
        List<QosQueryEvent> classEvents = new ArrayList<>();
        List<QosQueryEvent> siteEvents = new ArrayList<>();
        List<Exception> exceptions = new ArrayList<>();

        for (QosDashboardEvent event : dashboardEvents) {
            // A failed event adds only its exception and adds nothing to the seven part lists.
            if (event.getException() == null) {
                // The first successful event fixes the query interval; every later successful event
                // must match it. Failed events are left out of the comparison.
                if (queryInterval == null) {
                    queryInterval = event.getQueryInterval();
                } else if (!queryInterval.equals(event.getQueryInterval())) {
                    throw new IllegalArgumentException("events have different query interval");
                }

                // A null start date on an earlier successful event leaves the slot open, so a
                // later event's date is adopted. Example: A has no start date, while B and C both
                // have date S, so the result uses S; if C had a different date, an
                // IllegalArgumentException is thrown.
                if (startDate == null) {
                    startDate = event.getStartDate();
                } else if (!startDate.equals(event.getStartDate())) {
                    throw new IllegalArgumentException("events have different start date");
                }

                if (endDate == null) {
                    endDate = event.getEndDate();
                } else if (!endDate.equals(event.getEndDate())) {
                    throw new IllegalArgumentException("events have different end date");
                }

                // Each successful event adds exactly one entry, possibly null, to every list, so
                // the seven lists always have equal length.
                cpuUsageEvents.add(event.getCpuUsageInfo());
                memUsageEvents.add(event.getMemoryUsageInfo());
                interfaceDropsEvents.add(event.getInterfaceDropsInfo());
                interfaceBwEvents.add(event.getInterfaceBandwidthInfo());
                nbarEvents.add(event.getNbarInfo());
                classEvents.add(event.getClassesInfo());
                siteEvents.add(event.getSiteInfo());
            } else {
                exceptions.add(event.getException());
            }
        }

        // The first exception is returned only when every event failed. An empty input fails the
        // size check and goes on to build an event whose parts are all null except the site part,
        // which is an empty SITE event.
        if (exceptions.size() > 0 && exceptions.size() == dashboardEvents.size()) {
            return new QosDashboardEvent(exceptions.get(0));
        }

        // topN and the serial set reach each part unchanged. A part whose list holds only nulls
        // comes back null, after a warning is logged.
        QosQueryEvent aggCpuUsageEvent = aggregateAndTruncateQosQueryEvents(cpuUsageEvents, deviceSerialsToQueryFor, topN);
        QosQueryEvent aggMemUsageEvent = aggregateAndTruncateQosQueryEvents(memUsageEvents, deviceSerialsToQueryFor, topN);
        QosQueryEvent aggInterfaceDropsEvent = aggregateAndTruncateQosQueryEvents(interfaceDropsEvents, deviceSerialsToQueryFor, topN);
        QosQueryEvent aggInterfaceBandwidthEvent = aggregateAndTruncateQosQueryEvents(interfaceBwEvents, deviceSerialsToQueryFor, topN);
        QosQueryEvent aggNbarEvent = aggregateAndTruncateQosQueryEvents(nbarEvents, deviceSerialsToQueryFor, topN);
        QosQueryEvent aggClassEvent = aggregateAndTruncateQosQueryEvents(classEvents, deviceSerialsToQueryFor, topN);
        // Null site events are dropped, but site events bypass the type dispatch of
        // aggregateAndTruncateQosQueryEvents and are never truncated to topN.
        QosQueryEvent aggSiteEvent = aggregateSiteEvent(siteEvents.stream().filter(Objects::nonNull)
                .collect(Collectors.toList()), deviceSerialsToQueryFor);

        return new QosDashboardEvent(queryInterval, aggCpuUsageEvent, aggMemUsageEvent, aggInterfaceDropsEvent,
                aggInterfaceBandwidthEvent, aggSiteEvent, aggNbarEvent, aggClassEvent, startDate, endDate);
    }

    /**
     * Aggregate the list of QosQueryEvents and return an aggregate event of the same type separated by query type.
     * All of the queryEvents must be of the same type and have the same query type.
     *
     * @param qosQueryEvents Collection of events to aggregate.
     */
    public static QosQueryEvent aggregateQosQueryEvents(final Collection<QosQueryEvent> qosQueryEvents, int topN) {
        // A null serial set makes filterQosQueryData keep every entry, so this call only merges
        // and truncates.
        return aggregateAndTruncateQosQueryEvents(qosQueryEvents, null, topN);
    }

    public static QosQueryEvent aggregateAndTruncateQosQueryEvents(final Collection<QosQueryEvent> qosQueryEvents,
                                                                   Set<DeviceSerial> deviceSerialsToQueryFor, int topN) {
        // Returns null for a null collection, for a collection holding only nulls, and for an
        // unsupported event class; the last two cases log a warning first.
        if (qosQueryEvents == null) {
            return null;
        }
        final List<QosQueryEvent> filteredQosQueryEvents = qosQueryEvents.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (!filteredQosQueryEvents.isEmpty()) {
            Class<? extends QosQueryEvent> clazz = null;
            // Uses exact getClass equality, so a subclass instance mixed with instances of its
            // parent class is rejected with IllegalArgumentException.
            for (QosQueryEvent event : filteredQosQueryEvents) {
                if (clazz == null) {
                    clazz = event.getClass();
                } else if(!clazz.equals(event.getClass())) {
                    throw new IllegalArgumentException("events are not of the same type");
                }
            }

            // The merge is chosen by the exact event class. Device availability and site events
            // ignore topN, and interface summary events ignore both topN and the serial set.
            if (clazz.equals(QosClassEvent.class)) {
                return aggregateAndTruncateClassEvent(filteredQosQueryEvents, deviceSerialsToQueryFor, topN);
            } else if (clazz.equals(QosDataEvent.class)) {
                return aggregateAndTruncateDataEvent(filteredQosQueryEvents, deviceSerialsToQueryFor, topN);
            } else if (clazz.equals(QosUsageEvent.class)) {
                return aggregateAndTruncateUsageEvent(filteredQosQueryEvents, deviceSerialsToQueryFor, topN);
            } else if (clazz.equals(QosSiteEvent.class)) {
                return aggregateSiteEvent(filteredQosQueryEvents, deviceSerialsToQueryFor);
            } else if (clazz.equals(QosDeviceAvailEvent.class)) {
                return aggregateDeviceInterfaceAvailabilityEvents(filteredQosQueryEvents, deviceSerialsToQueryFor);
            } else if (clazz.equals(QosInterfaceErrorEvent.class)) {
                return aggregateAndTruncateInterfaceErrorEvent(filteredQosQueryEvents, deviceSerialsToQueryFor, topN);
            } else if (clazz.equals(InterfacesSummaryEvent.class)) {
                // This branch receives the original collection rather than the null-filtered list,
                // so the single-event shortcut and the type filter inside
                // aggregateInterfaceSummaryEvents see the input as given.
                return aggregateInterfaceSummaryEvents(qosQueryEvents);
            }
            LOGGER.warn("Unsupported class of event for merging ({}). Down stream code may not support a null result", clazz);
        }else {
            LOGGER.warn("No entries available to merge, down stream code may not support a null result");
        }
        return null;
    }

    /**
     * Folds every non-null DTO into the first non-null one by calling merge on it, so the object
     * returned is that input instance. Null input, empty input, or input holding only nulls gives
     * null.
     */
    public static SiteAvailabilityDto aggregateSiteAvailabilityEvents(Collection<SiteAvailabilityDto> results) {
        if (results == null || results.isEmpty()) {
            return null;
        }

        SiteAvailabilityDto first = null;
        for (SiteAvailabilityDto dto : results) {
            if (dto != null) {
                if (first == null) {
                    first = dto;
                } else {
                    first.merge(dto);
                }
            }
        }
        return first;
    }

    /**
     * Always returns a new list with entries in input order. A null set applies no filter, while
     * an empty set keeps nothing.
     */
    private static List<QosQueryData> filterQosQueryData(final List<QosQueryData> qosQueryDataList, Set<DeviceSerial> deviceSerialsToQueryFor) {
        List<QosQueryData> filteredQosQueryData = new ArrayList<>();
        if (deviceSerialsToQueryFor == null) {
            filteredQosQueryData.addAll(qosQueryDataList);
        } else {
            for (QosQueryData qosQueryData : qosQueryDataList) {
                if (deviceSerialsToQueryFor.contains(qosQueryData.getDeviceSerial())) {
                    filteredQosQueryData.add(qosQueryData);
                }
            }
        }

        return filteredQosQueryData;
    }

    /**
     * The same serial filter as filterQosQueryData, applied to interface error data; checkNull
     * rejects a null list first.
     */
    private static List<QosInterfaceErrorData> filterQosInterfaceErrorQueryData(final List<QosInterfaceErrorData> qosInterfaceErrorQueryDataList,
                                                                                Set<DeviceSerial> deviceSerialsToQueryFor) {
        ValidationUtils.checkNull(qosInterfaceErrorQueryDataList);
	    List<QosInterfaceErrorData> filteredQosQueryData = new ArrayList<>();
        if (deviceSerialsToQueryFor == null) {
            filteredQosQueryData.addAll(qosInterfaceErrorQueryDataList);
        } else {
            for (QosInterfaceErrorData qosInterfaceErrorData : qosInterfaceErrorQueryDataList) {
                if (deviceSerialsToQueryFor.contains(qosInterfaceErrorData.getDeviceSerial())) {
                    filteredQosQueryData.add(qosInterfaceErrorData);
                }
            }
        }
        return filteredQosQueryData;
    }

    /**
     * Casts every event to QosUsageEvent and requires one shared query type. The time-series type
     * collapses all data into a single-element list; the CPU and memory types are sorted highest
     * first and cut to topN.
     */
    private static QosQueryEvent aggregateAndTruncateUsageEvent(final Collection<QosQueryEvent> events,
                                                                Set<DeviceSerial> deviceSerialsToQueryFor,
                                                                int topN) {
        QosQueryType queryType = null;
        final List<QosQueryData> usage = new ArrayList<>();
        for (QosQueryEvent qosQueryEvent : events) {
            final QosUsageEvent usageEvent = (QosUsageEvent) qosQueryEvent;
            if (queryType == null) {
                queryType = usageEvent.getQueryType();
            } else if (!queryType.equals(usageEvent.getQueryType())) {
                throw new IllegalArgumentException("events are not of the same query type");
            }
            usage.addAll(usageEvent.getUsage());
        }

        // topN is applied only once all events are merged, so the result is the top of the whole data set
        final List<QosQueryData> filteredUsage = filterQosQueryData(usage, deviceSerialsToQueryFor);

        final List<QosQueryData> usageData = new ArrayList<>();
        // aggregateDeviceUsageTimeSeries may return null; in that case the resulting list holds
        // one null entry.
        if (queryType.equals(QosQueryType.CPU_MEMORY_USAGE_TIMESERIES)) {
            usageData.add(aggregateDeviceUsageTimeSeries(filteredUsage));
        } else {    // CPU & Memory usage reports
            usageData.addAll(createSortedAndTruncatedDeviceDataList(filteredUsage, queryType, topN));
        }
        return new QosUsageEvent(queryType, usageData);
    }

    /**
     * Filters each event's availability data by serial as it goes, then sorts the combined list
     * without truncating it.
     */
    private static QosQueryEvent aggregateDeviceInterfaceAvailabilityEvents(Collection<QosQueryEvent> events,
                                                                            Set<DeviceSerial> setOfDeviceSerialsToQueryFor) {
	    ValidationUtils.checkNull(events);
        QosQueryType firstEventQueryType = null;
        List<QosQueryData> allEvents = new ArrayList<>();
        for (QosQueryEvent qosQueryEvent : events) {
            final QosDeviceAvailEvent deviceAvailEvent = (QosDeviceAvailEvent) qosQueryEvent;
            if (firstEventQueryType == null) {
                firstEventQueryType = deviceAvailEvent.getQueryType();
            } else if (!firstEventQueryType.equals(deviceAvailEvent.getQueryType())) {
                throw new IllegalArgumentException("events are not of the same query type");
            }
            allEvents.addAll(filterQosQueryData(deviceAvailEvent.getDeviceAvailData(), setOfDeviceSerialsToQueryFor));
        }
        // Sorts in ascending order of average device availability, so the least available devices
        // come first; nullsLast moves null entries to the end. Every non-null entry must be a
        // DeviceInterfaceAvailabilityDataDto, or the cast inside the comparator throws. Example:
        // averages 99.5, 80.0 and 95.0 sort to 80.0, 95.0, 99.5.
        Comparator<QosQueryData> comparator = Comparator.nullsLast(Comparator.comparingDouble(
                value -> ((DeviceInterfaceAvailabilityDataDto) value).getDeviceAvailabilityAvg()));
        allEvents.sort(comparator);
        return new QosDeviceAvailEvent(firstEventQueryType, allEvents);
    }

    /**
     * Keeps only the device of the first time-series entry it meets. Later entries for other
     * devices are skipped, and entries of other data types are ignored. Example: entries for
     * devices A, B, A combine the two A entries and drop B.
     */
    private static QosCpuMemoryTimeseriesData aggregateDeviceUsageTimeSeries(List<QosQueryData> usage) {
        DeviceCpuMemDataDto dto = null;
        DeviceSerial deviceSerial = null;

        for (QosQueryData data : usage) {
            if (data instanceof QosCpuMemoryTimeseriesData) {
                QosCpuMemoryTimeseriesData tsData = (QosCpuMemoryTimeseriesData) data;

                if (deviceSerial == null) {
                    deviceSerial = tsData.getDeviceSerial();
                } else if (!deviceSerial.equals(tsData.getDeviceSerial())) {
                    continue;
                }

                // The first matching entry's DTO serves as the accumulator, and aggregate is
                // called on it for each later match. The returned data therefore wraps that input
                // object.
                if (dto == null) {
                    dto = tsData.getData();
                } else {
                    dto.aggregate(tsData.getData());
                }
            }
        }

        // Both values are set together on the first match, so a null here means no time-series
        // entry was found.
        if (deviceSerial == null || dto == null) {
            return null;
        } else {
            return new QosCpuMemoryTimeseriesData(deviceSerial, dto);
        }
    }

    /**
     * Every event must be a QosSiteEvent, or the cast throws, and must have the SITE query type,
     * or IllegalArgumentException is thrown. The four lists are filtered by serial and
     * concatenated in event order, with no sorting or truncation. An empty collection yields a
     * SITE event with four empty lists.
     */
    public static QosQueryEvent aggregateSiteEvent(Collection<QosQueryEvent> events, Set<DeviceSerial> deviceSerialsToQueryFor) {
        final List<QosQueryData> bandwidthData = new ArrayList<>();
        final List<QosQueryData> dropData = new ArrayList<>();
        final List<QosQueryData> cpuData = new ArrayList<>();
        final List<QosQueryData> memoryData = new ArrayList<>();

        for (QosQueryEvent event : events) {
            QosSiteEvent siteEvent = (QosSiteEvent)event;

            if (!QosQueryType.SITE.equals(siteEvent.getQueryType())) {
                throw new IllegalArgumentException("event is not of SITE query type");
            }
            bandwidthData.addAll(filterQosQueryData(siteEvent.getBandwidthData(), deviceSerialsToQueryFor));
            dropData.addAll(filterQosQueryData(siteEvent.getDropData(), deviceSerialsToQueryFor));
            cpuData.addAll(filterQosQueryData(siteEvent.getCpuData(), deviceSerialsToQueryFor));
            memoryData.addAll(filterQosQueryData(siteEvent.getMemoryData(), deviceSerialsToQueryFor));
        }

        return new QosSiteEvent(QosQueryType.SITE, bandwidthData, dropData, cpuData, memoryData);
    }

    /**
     * Concatenates the inbound and outbound data of all events, which must share one query type.
     * Filtering by serial happens before sorting, so the topN cut counts only devices that are
     * kept.
     */
    private static QosQueryEvent aggregateAndTruncateDataEvent(final Collection<QosQueryEvent> events, Set<DeviceSerial> deviceSerialsToQueryFor, int topN) {
        QosQueryType queryType = null;
        final List<QosQueryData> inData = new ArrayList<>();
        final List<QosQueryData> outData = new ArrayList<>();
        for (QosQueryEvent event : events) {
            final QosDataEvent dataEvent = (QosDataEvent) event;
            if (queryType == null) {
                queryType = dataEvent.getQueryType();
            } else if (!queryType.equals(dataEvent.getQueryType())) {
                throw new IllegalArgumentException("events are not of the same query type");
            }
            inData.addAll(dataEvent.getInboundData());
            outData.addAll(dataEvent.getOutboundData());
        }

        // topN is applied only once all events are merged, so the result is the top of the whole data set
        final List<QosQueryData> filteredInData = filterQosQueryData(inData, deviceSerialsToQueryFor);
        final List<QosQueryData> filteredOutData = filterQosQueryData(outData, deviceSerialsToQueryFor);

        // For NBAR, each list is also filtered by interface direction, so inbound entries that are
        // not INPUT and outbound entries that are not OUTPUT are dropped; both lists are ranked by
        // average kbps. Other query types rank inbound data by dataIn and outbound data by
        // dataOut, highest first.
        if (queryType.equals(QosQueryType.NBAR)) {
            final List<QosQueryData> sortedInData = createSortedAndTruncatedNbarDataList(filteredInData, InterfaceDirection.INPUT, topN);
            final List<QosQueryData> sortedOutData = createSortedAndTruncatedNbarDataList(filteredOutData, InterfaceDirection.OUTPUT, topN);
            return new QosDataEvent(queryType, sortedInData, sortedOutData);
        } else {
            final List<QosQueryData> sortedInData = createdSortedAndTruncatedIngressDataList(filteredInData, topN);
            final List<QosQueryData> sortedOutData = createdSortedAndTruncatedEgressDataList(filteredOutData, topN);
            return new QosDataEvent(queryType, sortedInData, sortedOutData);
        }
    }

    /**
     * Merges interface error data without sorting, so the topN cut keeps the earliest entries in
     * event order. Example: with topN 5, eight entries keep the first five and three entries keep
     * all three; a topN of 0 keeps none.
     */
    private static QosQueryEvent aggregateAndTruncateInterfaceErrorEvent(final Collection<QosQueryEvent> events, Set<DeviceSerial> deviceSerialsToQueryFor, int topN) {
        ValidationUtils.checkNull(events);
        QosQueryType queryType = null;
        final List<QosInterfaceErrorData> interfaceErrorData = new ArrayList<>();
        for (QosQueryEvent event : events) {
            final QosInterfaceErrorEvent interfaceErrorEvent = (QosInterfaceErrorEvent) event;
            if (queryType == null) {
                queryType = interfaceErrorEvent.getQueryType();
            } else if (!queryType.equals(interfaceErrorEvent.getQueryType())) {
                throw new IllegalArgumentException("events are not of the same query type");
            }
            interfaceErrorData.addAll(interfaceErrorEvent.getInterfaceErrorData());
        }

        final List<QosInterfaceErrorData> filteredData = filterQosInterfaceErrorQueryData(interfaceErrorData, deviceSerialsToQueryFor);
        final List<QosInterfaceErrorData> truncateData;
        if (filteredData.size() < topN) {
            truncateData = new ArrayList<>(filteredData);
        } else {
            truncateData = new ArrayList<>(filteredData.subList(0, topN));
        }

        return new QosInterfaceErrorEvent(queryType, truncateData);
    }

    /**
     * Six lists are merged, filtered by serial and ranked independently of each other. No query
     * type check happens here.
     */
    private static QosQueryEvent aggregateAndTruncateClassEvent(final Collection<QosQueryEvent> events, Set<DeviceSerial> deviceSerialsToQueryFor, int topN) {
        final List<QosQueryData> inboundPrePolicyData = new ArrayList<>();
        final List<QosQueryData> inboundPostPolicyData = new ArrayList<>();
        final List<QosQueryData> inboundDroppedData = new ArrayList<>();
        final List<QosQueryData> outboundPrePolicyData = new ArrayList<>();
        final List<QosQueryData> outboundPostPolicyData = new ArrayList<>();
        final List<QosQueryData> outboundDroppedData = new ArrayList<>();

        for (QosQueryEvent event : events) {
            QosClassEvent classEvent = (QosClassEvent)event;
            inboundPrePolicyData.addAll(classEvent.getInboundPrePolicyData());
            inboundPostPolicyData.addAll(classEvent.getInboundPostPolicyData());
            inboundDroppedData.addAll(classEvent.getInboundDroppedData());
            outboundPrePolicyData.addAll(classEvent.getOutboundPrePolicyData());
            outboundPostPolicyData.addAll(classEvent.getOutboundPostPolicyData());
            outboundDroppedData.addAll(classEvent.getOutboundDroppedData());
        }

        final List<QosQueryData> filteredInboundPrePolicyData = filterQosQueryData(inboundPrePolicyData, deviceSerialsToQueryFor);
        final List<QosQueryData> filteredInboundPostPolicyData = filterQosQueryData(inboundPostPolicyData, deviceSerialsToQueryFor);
        final List<QosQueryData> filteredInboundDroppedData = filterQosQueryData(inboundDroppedData, deviceSerialsToQueryFor);
        final List<QosQueryData> filteredOutboundPrePolicyData = filterQosQueryData(outboundPrePolicyData, deviceSerialsToQueryFor);
        final List<QosQueryData> filteredOutboundPostPolicyData = filterQosQueryData(outboundPostPolicyData, deviceSerialsToQueryFor);
        final List<QosQueryData> filteredOutboundDroppedData = filterQosQueryData(outboundDroppedData, deviceSerialsToQueryFor);

        // Each result list may hold up to twice topN entries, because default and non-default
        // classes are cut to topN separately before being combined.
        List<QosQueryData> sortedInPrePolicy = createSortedAndTruncatedClassDataIncludingClassDefaultList(filteredInboundPrePolicyData, topN);
        List<QosQueryData> sortedInPostPolicy = createSortedAndTruncatedClassDataIncludingClassDefaultList(filteredInboundPostPolicyData, topN);
        List<QosQueryData> sortedInDropped = createSortedAndTruncatedClassDataIncludingClassDefaultList(filteredInboundDroppedData, topN);
        List<QosQueryData> sortedOutPrePolicy = createSortedAndTruncatedClassDataIncludingClassDefaultList(filteredOutboundPrePolicyData, topN);
        List<QosQueryData> sortedOutPostPolicy = createSortedAndTruncatedClassDataIncludingClassDefaultList(filteredOutboundPostPolicyData, topN);
        List<QosQueryData> sortedOutDropped = createSortedAndTruncatedClassDataIncludingClassDefaultList(filteredOutboundDroppedData, topN);

        return new QosClassEvent(sortedInPrePolicy, sortedInPostPolicy, sortedInDropped,
                                 sortedOutPrePolicy, sortedOutPostPolicy, sortedOutDropped);
    }

    /**
     * Sorts the given list in place, highest usage first, by subtracting the two usage values.
     * Example: CPU values 30 and 80 compare as 80 − 30 = 50, so 80 sorts ahead. The type check
     * runs only inside compare, so a list of zero or one entries never throws, even for another
     * query type.
     */
    private static List<QosQueryData> createSortedAndTruncatedDeviceDataList(final List<QosQueryData> data, final QosQueryType queryType, int topN) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNull(queryType);

        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData data1, QosQueryData data2) {
                if (queryType.equals(QosQueryType.CPU_USAGE)) {
                    return ((QosCpuUsageData) data2).getCpuUsage() - ((QosCpuUsageData) data1).getCpuUsage();
                } else if (queryType.equals(QosQueryType.MEMORY_USAGE)) {
                    return ((QosMemoryUsageData) data2).getMemoryUsage() - ((QosMemoryUsageData) data1).getMemoryUsage();
                } else {
                    throw new IllegalArgumentException("Invalid type: " + queryType);
                }
            }
        });

        // A topN of zero or less means no cut. Example: topN 5 with five entries takes this branch
        // and returns all five; with four entries the else branch copies all four.
        if (topN > 0 && data.size() >= topN) {
            return new ArrayList<>(data).subList(0, topN);
        } else {
            return new ArrayList<>(data);
        }
    }

    /**
     * Keeps entries whose direction equals the one requested, then ranks them by average kbps,
     * highest first, because Float.compare receives its arguments swapped. Every entry must be
     * QosNbarData with a non-null direction, or the loop throws.
     */
    private static List<QosQueryData> createSortedAndTruncatedNbarDataList(final List<QosQueryData> data, final InterfaceDirection interfaceDirection, int topN) {
        ValidationUtils.checkNull(data);
        ValidationUtils.checkNull(interfaceDirection);

        final List<QosQueryData> nbarData = new ArrayList<>();
        for (QosQueryData d : data) {
            QosNbarData qosNbarData = (QosNbarData) d;
            if (qosNbarData.getInterfaceDirection().equals(interfaceDirection)) {
                nbarData.add(qosNbarData);
            }
        }

        Collections.sort(nbarData, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData data1, QosQueryData data2) {
                return Float.compare(((QosNbarData) data2).getAverageKbps(), ((QosNbarData) data1).getAverageKbps());
            }
        });

        // The sublist is copied, so the result does not share storage with nbarData.
        if (topN > 0 && nbarData.size() >= topN) {
            return new ArrayList<>(nbarData.subList(0, topN));
        } else {
            return new ArrayList<>(nbarData);
        }
    }

    /**
     * Sorts the caller's list in place by dataIn, largest first. Example: 2.5 and 7.0 end up
     * ordered 7.0, 2.5. A topN of zero or less, or a list shorter than topN, returns a full copy.
     */
    private static List<QosQueryData> createdSortedAndTruncatedIngressDataList(final List<QosQueryData> data, int topN) {
        ValidationUtils.checkNull(data);

        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData result1, QosQueryData result2) {
                return Float.compare(((QosInterfaceData) result2).getDataIn(), ((QosInterfaceData) result1).getDataIn());
            }
        });

        if (topN > 0 && data.size() >= topN) {
            return new ArrayList<>(data.subList(0, topN));
        } else {
            return new ArrayList<>(data);
        }
    }

    /**
     * The egress counterpart of the ingress helper; it ranks by dataOut and uses the same
     * truncation rules.
     */
    private static List<QosQueryData> createdSortedAndTruncatedEgressDataList(final List<QosQueryData> data, int topN) {
        ValidationUtils.checkNull(data);

        Collections.sort(data, new Comparator<QosQueryData>() {
            @Override
            public int compare(QosQueryData result1, QosQueryData result2) {
                return Float.compare(((QosInterfaceData) result2).getDataOut(), ((QosInterfaceData) result1).getDataOut());
            }
        });

        if (topN > 0 && data.size() >= topN) {
            return new ArrayList<>(data.subList(0, topN));
        } else {
            return new ArrayList<>(data);
        }
    }

    /**
     * Splits entries by whether the class name ends with DEFAULT_CLASS_NAME, ranks each group with
     * the same comparator, keeps up to topN of each, and re-sorts the union. Example: topN 3 with
     * five default and ten other entries yields six entries. A topN of 0 yields an empty list.
     * Every entry's class name must be non-null.
     */
    private static List<QosQueryData> createSortedAndTruncatedClassDataIncludingClassDefaultList(final List<QosQueryData> data, int topN) {
        ValidationUtils.checkNull(data);

        final List<QosQueryData> classDefaultList = new ArrayList<>();
        final List<QosQueryData> nonClassDefaultList = new ArrayList<>();
        for (QosQueryData d : data) {
            if (((QosClassData) d).getClassName().endsWith(DEFAULT_CLASS_NAME)) {
                classDefaultList.add(d);
            } else {
                nonClassDefaultList.add(d);
            }
        }

        // The comparator wraps CLASS_DATA_COMPARATOR in getReverseComparator. The same comparator
        // orders both groups and the combined list, so the final order agrees with the per-group
        // cuts.
        Comparator<QosQueryData> comparator = Comparators.getReverseComparator((o1, o2) -> QosClassData.CLASS_DATA_COMPARATOR.compare((QosClassData) o1, (QosClassData) o2));
        Collections.sort(classDefaultList, comparator);
        // This subList is a view of classDefaultList; the new ArrayList below copies it before
        // anything changes the source.
        List<QosQueryData> classDefaultListTopN = classDefaultList.size() < topN ? classDefaultList : classDefaultList.subList(0, topN);

        Collections.sort(nonClassDefaultList, comparator);
        List<QosQueryData> nonClassDefaultListTopN = nonClassDefaultList.size() < topN ? nonClassDefaultList : nonClassDefaultList.subList(0, topN);

        List<QosQueryData> combined2TopNList = new ArrayList<QosQueryData>(classDefaultListTopN);
        combined2TopNList.addAll(nonClassDefaultListTopN);

        Collections.sort(combined2TopNList, comparator);
        return combined2TopNList;
    }

    /**
     * Aggregates the collection of data entries and flow options managers using the provided aggregator.
     *
     * @param data                 collection of data entries and flex flow options managers.
     * @param aggregator           the aggregator used to aggregate the provided list of data entries.
     * @return a pair of the aggregated data entries and flex flow options manager.
     */
    public static Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggregateData(
            List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> data, ServerAggregator aggregator) {

        // Entries from all pairs are concatenated in order. Managers go into a HashSet, so equal
        // managers count once and are merged in the set's iteration order.
        List<FlexDataEntry> flexDataEntries = new ArrayList<>();
        Set<FlexFlowOptionsManager> flexFlowOptionsManagers = new HashSet<>();
        for (Pair<List<FlexDataEntry>, FlexFlowOptionsManager> pair : data) {
            List<FlexDataEntry> first = pair.getFirst();
            flexDataEntries.addAll(first);
            FlexFlowOptionsManager second = pair.getSecond();
            flexFlowOptionsManagers.add(second);
        }

        //aggregate flex flow options managers
        FlexFlowOptionsManager aggFlexFlowOptionsManager = aggregateFlexFlowOptionsManager(flexFlowOptionsManagers);

        // The aggregator receives the merged manager, which is null when the input list is empty.
        final List<FlexDataEntry> aggregatedEntries = aggregator.aggregate(flexDataEntries, aggFlexFlowOptionsManager);
        return new ImmutablePair<>(aggregatedEntries, aggFlexFlowOptionsManager);
    }

    /**
     * Combines the collection of data entries into one list and merges the flow options managers.
     *
     * @param data                 collection of data entries and flex flow options managers.
     * @return a pair of the combined data entries and the merged flex flow options manager.
     */
    public static Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggregateData(List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> data) {

        // Gathers entries and managers the same way as the aggregator overload, but returns the
        // concatenated entries without aggregating them.
        List<FlexDataEntry> flexDataEntries = new ArrayList<>();
        Set<FlexFlowOptionsManager> flexFlowOptionsManagers = new HashSet<>();
        for (Pair<List<FlexDataEntry>, FlexFlowOptionsManager> pair : data) {
            List<FlexDataEntry> first = pair.getFirst();
            flexDataEntries.addAll(first);
            FlexFlowOptionsManager second = pair.getSecond();
            flexFlowOptionsManagers.add(second);
        }

        //aggregate flex flow options managers
        FlexFlowOptionsManager aggFlexFlowOptionsManager = aggregateFlexFlowOptionsManager(flexFlowOptionsManagers);
        return new ImmutablePair<>(flexDataEntries, aggFlexFlowOptionsManager);
    }

    /**
     * Aggregates the collection of data entries and flow options managers using the AlertsByDeviceAggregator.
     *
     * @param alertsByDeviceDataList collection of data entries and flex flow options managers.
     * @return a pair of the aggregated data entries and flex flow options manager.
     */
    public static Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggregateAlertsByDeviceData(
            List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> alertsByDeviceDataList) {

        // Gathers entries the same way as aggregateData; a new AlertsByDeviceAggregator is created
        // on each call.
        List<FlexDataEntry> flexDataEntries = new ArrayList<>();
        Set<FlexFlowOptionsManager> flexFlowOptionsManagers = new HashSet<>();
        for (Pair<List<FlexDataEntry>, FlexFlowOptionsManager> pair : alertsByDeviceDataList) {
            List<FlexDataEntry> first = pair.getFirst();
            flexDataEntries.addAll(first);
            FlexFlowOptionsManager second = pair.getSecond();
            flexFlowOptionsManagers.add(second);
        }

        //aggregate flex flow options managers
        FlexFlowOptionsManager aggFlexFlowOptionsManager = aggregateFlexFlowOptionsManager(flexFlowOptionsManagers);

        AlertsByDeviceAggregator aggregator = new AlertsByDeviceAggregator();
        final List<FlexDataEntry> aggregatedEntries = aggregator.aggregate(flexDataEntries, aggFlexFlowOptionsManager);
        return new ImmutablePair<>(aggregatedEntries, aggFlexFlowOptionsManager);
    }

    /**
     * Concatenates the site alert entries from all pairs, merges them per site with the byte-array
     * aggregation, and merges the managers the same way as aggregateData.
     */
    public static Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggregateSiteAlertData(
            List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> siteAlertDataList) {

        List<FlexDataEntry> siteAlertFlexDataEntries = new ArrayList<>();
        Set<FlexFlowOptionsManager> flexFlowOptionsManagers = new HashSet<>();
        for (Pair<List<FlexDataEntry>, FlexFlowOptionsManager> pair : siteAlertDataList) {
            List<FlexDataEntry> first = pair.getFirst();
            siteAlertFlexDataEntries.addAll(first);
            FlexFlowOptionsManager second = pair.getSecond();
            flexFlowOptionsManagers.add(second);
        }

        // Entries are combined per site before the managers are merged; neither step uses the
        // result of the other.
        List<FlexDataEntry> aggregatedSiteAlertData = aggregateSiteAlertDataRecords(siteAlertFlexDataEntries);

        FlexFlowOptionsManager aggFlexFlowOptionsManager = aggregateFlexFlowOptionsManager(flexFlowOptionsManagers);
        return new ImmutablePair<>(aggregatedSiteAlertData, aggFlexFlowOptionsManager);
    }

    /**
     * Works like aggregateSiteAlertData but merges entries per pair of mapped site and alert
     * value.
     */
    public static Pair<List<FlexDataEntry>, FlexFlowOptionsManager> aggregateSiteAlertDetailData(
            List<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> siteAlertDataList) {

        List<FlexDataEntry> siteAlertFlexDataEntries = new ArrayList<>();
        Set<FlexFlowOptionsManager> flexFlowOptionsManagers = new HashSet<>();
        for (Pair<List<FlexDataEntry>, FlexFlowOptionsManager> pair : siteAlertDataList) {
            List<FlexDataEntry> first = pair.getFirst();
            siteAlertFlexDataEntries.addAll(first);
            FlexFlowOptionsManager second = pair.getSecond();
            flexFlowOptionsManagers.add(second);
        }

        List<FlexDataEntry> aggregatedSiteAlertData = aggregateSiteAlertDetailDataRecords(siteAlertFlexDataEntries);

        FlexFlowOptionsManager aggFlexFlowOptionsManager = aggregateFlexFlowOptionsManager(flexFlowOptionsManagers);
        return new ImmutablePair<>(aggregatedSiteAlertData, aggFlexFlowOptionsManager);
    }

    /**
     * The first manager in iteration order is used as is; each later one is combined through
     * mergeToNew, whose result replaces the running manager. An empty set gives null, and a single
     * manager is returned as that same instance.
     */
    private static FlexFlowOptionsManager aggregateFlexFlowOptionsManager(Set<FlexFlowOptionsManager> flexFlowOptionsManagers) {
        //aggregate flex flow options managers
        FlexFlowOptionsManager aggManager = null;
        for (FlexFlowOptionsManager manager: flexFlowOptionsManagers) {
            if (aggManager == null) {
                aggManager = manager;
            } else {
                aggManager = aggManager.mergeToNew(manager);
            }
        }
        return aggManager;
    }

    /**
     * Groups entries by the mapped site field. The first entry for a site is stored as given; each
     * later one is folded into it through the byte-array aggregation, and the result is wrapped in
     * a new FlexDataEntryImpl. Example: entries for sites 7, 7 and 9 yield two entries, with the
     * site-7 entry combining the first two. Output order follows the HashMap and is unspecified.
     */
    private static List<FlexDataEntry> aggregateSiteAlertDataRecords(List<FlexDataEntry> siteAlertFlexDataEntries) {
        Map<UnsignedInteger, FlexDataEntry> aggregated = new HashMap<>();
        // The aggregation template is rebuilt on every call.
        FlexByteArrayAggregation flexByteArrayAggregation = new FlexByteArrayAggregation(getFlexByteArrayAggregationTemplateForSiteAlert());

        for (FlexDataEntry flexDataEntry: siteAlertFlexDataEntries) {
            try {
                UnsignedInteger site = flexDataEntry.getDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED);
                FlexDataEntry runningAggregate = aggregated.get(site);

                if (runningAggregate == null) {
                    aggregated.put(site, flexDataEntry);
                } else {
                    DataRecord aggregate = flexByteArrayAggregation.aggregate(runningAggregate.getDataRecord(), flexDataEntry.getDataRecord());
                    aggregated.put(site, new FlexDataEntryImpl(aggregate));
                }

            } catch (InvalidDataException e) {
                // Both catch blocks only log, so an entry whose read or aggregation fails is
                // skipped and its site's running aggregate stays unchanged.
                LOGGER.error("", e);
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }

        return new ArrayList<>(aggregated.values());
    }

    /**
     * Works like aggregateSiteAlertDataRecords, but entries merge only when both the mapped site
     * and the alert value match.
     */
    private static List<FlexDataEntry> aggregateSiteAlertDetailDataRecords(List<FlexDataEntry> siteAlertFlexDataEntries) {
        Map<Pair<UnsignedInteger, UnsignedLong>, FlexDataEntry> aggregated = new HashMap<>();
        FlexByteArrayAggregation flexByteArrayAggregation = new FlexByteArrayAggregation(getFlexByteArrayAggregationTemplateForSiteAlertDetail());

        for (FlexDataEntry flexDataEntry: siteAlertFlexDataEntries) {
            try {
                UnsignedInteger site = flexDataEntry.getDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED);
                UnsignedLong alert = flexDataEntry.getDataRecord().readFieldValue(SnmpInfoElements.LIVEACTION_ALERT);

                Pair<UnsignedInteger, UnsignedLong> key = new ImmutablePair<>(site, alert);
                FlexDataEntry runningAggregate = aggregated.get(key);

                if (runningAggregate == null) {
                    aggregated.put(key, flexDataEntry);
                } else {
                    DataRecord aggregate = flexByteArrayAggregation.aggregate(runningAggregate.getDataRecord(), flexDataEntry.getDataRecord());
                    aggregated.put(key, new FlexDataEntryImpl(aggregate));
                }

            } catch (InvalidDataException e) {
                LOGGER.error("", e);
            } catch (Exception e) {
                LOGGER.error("", e);
            }
        }

        return new ArrayList<>(aggregated.values());
    }

    /**
     * Returns a FlexByteArrayAggregationTemplate used to aggregate sets of alert field data records.
     *
     * @return a configured FlexByteArrayAggregationTemplate
     */
    private static FlexByteArrayAggregationTemplate getFlexByteArrayAggregationTemplateForSiteAlert() {
        // Each of these ten alert-count field ids gets SUM as its aggregation method. Each is also
        // appended to the template after the site and total-flows fields.
        List<InfoElementId> aggregatedFieldTypes = new ArrayList<InfoElementId>();
        aggregatedFieldTypes.addAll(Arrays.asList(
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_UPDOWN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_INTERFACE_UP_DOWN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_INTERFACE_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_QOS_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_FLOW_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_IPSLA_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_LAN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ROUTING_ALERTS.getId())
        ));

        FlexAggregationAlgorithmDefinition.Builder aggregationAlgorithmDefBuilder = FlexAggregationAlgorithmDefinition.builder();

        for (InfoElementId type: aggregatedFieldTypes) {
            aggregationAlgorithmDefBuilder.addOrUpdateAggregationMethod(type, FlexAggregationAlgorithms.SUM);
        }

        // Template fields in order are the mapped site, the total flows exported, and then the ten
        // alert fields from the loop below. TOTAL_FLOWS_EXP gets SUM through its raw id, while the
        // mapped site field gets no aggregation method here.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
                .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId()), 4)
                .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP.getId()), 8);
        aggregationAlgorithmDefBuilder.addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM);

        for (InfoElementId pair : aggregatedFieldTypes) {
            templateBuilder.addField(pair, 8);
        }

        final Template template = templateBuilder.build();
        // This builder and the built algorithm definition together form the aggregation template
        // that FlexByteArrayAggregation is constructed with.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(template));

        FlexByteArrayAggregationTemplate flexByteArrayAggregationTemplate = new FlexByteArrayAggregationTemplate(dataRecordBuilder, aggregationAlgorithmDefBuilder.build());
        return flexByteArrayAggregationTemplate;
    }

    /**
     * In this detail variant, the ten alert ids still get SUM, but the template holds only the
     * mapped site, alert type, alert and total-flows fields. Among the template's own fields, only
     * total flows has a SUM method.
     */
    private static FlexByteArrayAggregationTemplate getFlexByteArrayAggregationTemplateForSiteAlertDetail() {
        List<InfoElementId> aggregatedFieldTypes = new ArrayList<>();
        aggregatedFieldTypes.addAll(Arrays.asList(
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_UPDOWN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_INTERFACE_UP_DOWN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_INTERFACE_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_QOS_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_FLOW_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_IPSLA_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_LAN_ALERTS.getId()),
                SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ROUTING_ALERTS.getId())
        ));

        FlexAggregationAlgorithmDefinition.Builder aggregationAlgorithmDefBuilder = FlexAggregationAlgorithmDefinition.builder();

        for (InfoElementId type: aggregatedFieldTypes) {
            aggregationAlgorithmDefBuilder.addOrUpdateAggregationMethod(type, FlexAggregationAlgorithms.SUM);
        }

        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1)
             .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId()), 4)
             .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ALERTS_TYPE.getId()), 8)
             .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ALERT.getId()), 8)
             .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.TOTAL_FLOWS_EXP.getId()), 8);

         aggregationAlgorithmDefBuilder.addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM);

        final Template template = templateBuilder.build();
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(template));

        FlexByteArrayAggregationTemplate flexByteArrayAggregationTemplate = new FlexByteArrayAggregationTemplate(dataRecordBuilder, aggregationAlgorithmDefBuilder.build());
        return flexByteArrayAggregationTemplate;
    }

    /**
     * A single event is returned as is, without the 50-entry cap, and must be an
     * InterfacesSummaryEvent or IllegalArgumentException is thrown. With several events, elements
     * of other types are skipped and all summary rows are collected. The rows are ordered by sort
     * value through getReverseComparator over Float::compare and cut to
     * INTERFACES_SUMMARY_REPORT_MAX_LIMIT. Example: three events with 30 rows each give 90 rows,
     * of which 50 are kept.
     */
    private static InterfacesSummaryEvent aggregateInterfaceSummaryEvents(Collection<QosQueryEvent> events) {
	    ValidationUtils.checkNull(events);
	    if (events.size() == 1) {
	    	QosQueryEvent interfaceSummaryEvent = events.iterator().next();
		    if (interfaceSummaryEvent instanceof InterfacesSummaryEvent) {
			    return (InterfacesSummaryEvent) interfaceSummaryEvent;
		    } else {
			    LOGGER.error("Only InterfaceSummaryEvents allowed in aggregateInterfaceSummaryEvents()");
			    throw new IllegalArgumentException("Invalid type event received for aggregation of Interface Summary events");
		    }
	    }

	    List<InterfaceSummaryDataDto> allEvents = new ArrayList<>();
	    events.stream()
                .filter(InterfacesSummaryEvent.class::isInstance)
                .map(InterfacesSummaryEvent.class::cast)
                .map(InterfacesSummaryEvent::getInterfaceSummaryData)
                .forEach(allEvents::addAll);
	    List<InterfaceSummaryDataDto> collect =
			    allEvents.stream().sorted(Comparators.getReverseComparator(Comparator.comparing(InterfaceSummaryDataDto::getSortByValue, Float::compare)))
					    .limit(INTERFACES_SUMMARY_REPORT_MAX_LIMIT)
					    .collect(Collectors.toList());
	    return new InterfacesSummaryEvent(collect);
    }
    
    /**
     * Sorts the summary data based on the specified value in descending
     * order to get top 'n' result.
     *
     * @param summaryData      the summary data to be sorted.
     * @param infoElementId    the info element id for getting the value on which to sort.
     */
    public static void sortSummaryData(List<Pair<AggregationKey, Map<String,Object>>> summaryData, String infoElementId) {
        // Sorts the caller's list in place by the Float stored under infoElementId in each row's
        // map.
        ValidationUtils.checkNull(summaryData);
        ValidationUtils.checkNull(infoElementId);
        summaryData.sort(getAggregationPairFloatValueComparator(infoElementId));
    }

    /**
     *
     * Returns a comparator that extracts float value from the Pair and sorts in reverse order (greatest to least)
     *
     * @param infoElementId    the info element id for getting the value on which to sort.
     */
    public static Comparator<Pair<AggregationKey, Map<String,Object>>> getAggregationPairFloatValueComparator(String infoElementId) {
        // A row whose map lacks the key yields null, which the inner nullsFirst comparator places
        // first; getReverseComparator then wraps the whole order, null handling included.
        ValidationUtils.checkNull(infoElementId);
        return Comparators.getReverseComparator(
                Comparator.comparing( pair -> extractSummaryDataFloat(infoElementId, pair), Comparator.nullsFirst(Float::compare)));
    }

    /**
     * The pair's key must be non-null even though only the map is read. A stored value that is not
     * a Float, such as a Double, fails the cast with ClassCastException.
     */
    private static Float extractSummaryDataFloat(String infoElementId, Pair<AggregationKey, Map<String,Object>> pair) {
        ValidationUtils.checkNull(infoElementId);
        ValidationUtils.checkNull(pair);
        ValidationUtils.checkNull(pair.getFirst());
        ValidationUtils.checkNull(pair.getSecond());
        @SuppressWarnings("unchecked")
        Map<String, Object> summaryDataMap = pair.getSecond();
        return (Float)summaryDataMap.get(infoElementId);
    }

    /**
     * Returns null when the record has no poll time or no numeric value; otherwise returns a
     * DataValue of the poll time in milliseconds and the value as a long. A failed poll-time read
     * is logged as a warning and also gives null. A failed number read is handled inside
     * extractNumberInfoElementToLongOrNull, which then returns null.
     */
    public static DataValue<Long> extractNumberToLongDataValueOrNull(DataRecord dataRecord, InfoElement<DateTime> pollTimeElement, InfoElement<? extends Number> dataElement) {
        ValidationUtils.checkNull(dataRecord);
        ValidationUtils.checkNull(pollTimeElement);
        ValidationUtils.checkNull(dataElement);
        try {
            DateTime pollTime = dataRecord.readFieldValueOrNull(pollTimeElement);

            Long dataValueLong = extractNumberInfoElementToLongOrNull(dataRecord, dataElement);

            if (pollTime == null || dataValueLong == null) {
                return null;
            } else {
                return DataValue.make(pollTime.getTime(), dataValueLong);
            }
        } catch (InvalidDataException ide) {
            LOGGER.warn("Unable to extract value from data record", ide);
            return null;
        }
    }

    /**
     * Follows the same null rules as the DataValue extractor. The stat carries the byte count, the
     * poll time and the record's own time, both times in milliseconds.
     */
    public static BytesMillisecondsStat extractBytesMillisecondsStatOrNull(DataRecord dataRecord, InfoElement<DateTime> pollTimeElement, InfoElement<? extends Number> bytesInfoElement) {
        ValidationUtils.checkNull(dataRecord);
        ValidationUtils.checkNull(pollTimeElement);
        ValidationUtils.checkNull(bytesInfoElement);
        try {
            DateTime pollTime = dataRecord.readFieldValueOrNull(pollTimeElement);

            Long dataValueLong = extractNumberInfoElementToLongOrNull(dataRecord, bytesInfoElement);
            if (pollTime == null || dataValueLong == null) {
                return null;
            } else {
                long recordTime = dataRecord.getTimeMillis();
                return new BytesMillisecondsStat(dataValueLong, pollTime.getTime(), recordTime);
            }
        } catch (InvalidDataException ide) {
            LOGGER.warn("Unable to extract value from data record", ide);
            return null;
        }
    }

    /**
     * The packet counterpart of the bytes extractor; it uses the same null rules and the same
     * argument order for the stat.
     */
    public static PacketsMillisecondsStat extractPacketsMillisecondsStatOrNull(DataRecord dataRecord, InfoElement<DateTime> pollTimeElement, InfoElement<? extends Number> packetsInfoElement) {
        ValidationUtils.checkNull(dataRecord);
        ValidationUtils.checkNull(pollTimeElement);
        ValidationUtils.checkNull(packetsInfoElement);
        try {
            DateTime pollTime = dataRecord.readFieldValueOrNull(pollTimeElement);

            Long dataValueLong = extractNumberInfoElementToLongOrNull(dataRecord, packetsInfoElement);

            if (pollTime == null || dataValueLong == null) {
                return null;
            } else {
                long recordTime = dataRecord.getTimeMillis();
                return new PacketsMillisecondsStat(dataValueLong, pollTime.getTime(), recordTime);
            }
        } catch (InvalidDataException ide) {
            LOGGER.warn("Unable to extract value from data record", ide);
            return null;
        }
    }

    /**
     * Returns null when the field is absent, or when the read throws InvalidDataException, which
     * is logged at error level. UnsignedInteger, UnsignedShort and UnsignedByte values are
     * converted through their toSigned methods. Any other Number goes through longValue, which
     * drops fractions; for example, a Double of 12.9 becomes 12.
     */
    public static Long extractNumberInfoElementToLongOrNull(DataRecord dataRecord, InfoElement<? extends Number> numberInfoElement) {
        ValidationUtils.checkNull(dataRecord);
        ValidationUtils.checkNull(numberInfoElement);
        try {
            Number dataValueNumber = dataRecord.readFieldValueOrNull(numberInfoElement);
            if (dataValueNumber == null) {
                return null;
            }

            if (dataValueNumber instanceof UnsignedInteger) {
                return ((UnsignedInteger)dataValueNumber).toSigned();
            } else if (dataValueNumber instanceof UnsignedShort) {
                return Long.valueOf(((UnsignedShort)dataValueNumber).toSigned());
            } else if (dataValueNumber instanceof UnsignedByte) {
                return Long.valueOf(((UnsignedByte)dataValueNumber).toSigned());
            }

            return dataValueNumber.longValue();
        } catch (InvalidDataException ide) {
            LOGGER.error("Unable to extract value from data record", ide);
            return null;
        }
    }
}

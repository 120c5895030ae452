/*
 * Builds a burstable-rate report of interface bandwidth. execute reads the date range, direction,
 * flex search and business-hours parameters and, when business hours apply, resolves a time filter
 * for each device. It then builds a per-interface alert status map from interface utilization and
 * low-utilization alerts, and asks the QoS query engine for the rows under a fresh run id.
 * parseResults sorts those rows and injects a status column looked up in the alert map, so it
 * depends on execute having run first. cancel shares the canceled flag and runId with execute to
 * stop a run before or during the engine query.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.comparator.ComparableComparator;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.field.FieldExtractorDefinition;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.MultipleEntityAggregator;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityIdExtractor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.BasicInfoElementValueMapper;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexentry.util.SupplementalDataInjector;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordFieldExtractorDefinitions;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertRetrievalManager;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceUtilizationEventGenerator;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.parsers.flex.SortedByField;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Instant;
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BurstableRateReport extends QosSingleFlexTableReport<List<FlexDataEntry>> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final RemoteServerServices remoteServerServices;
    private final AlertRetrievalManager alertRetrievalManager;
    /**
     * Written by execute and read by parseResults; it stays null until execute reaches the alert
     * queries.
     */
    private Map<InterfaceStatusEntityId, EntityStatusIndicator> alertStatusLookupMap;
    private final TimeFilterResolver timeFilterResolver;
    /**
     * Volatile so that cancel, if called from another thread, sees the id that execute assigned
     * just before querying the engine.
     */
    private volatile String runId;
    /**
     * Once set it is never cleared, so a canceled instance returns an empty result from any later
     * execute.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);

    public BurstableRateReport(RemoteServerServices remoteServerServices,
                               TimeFilterResolver timeFilterResolver,
                               AlertRetrievalManager alertRetrievalManager) {
        super(remoteServerServices);
        ValidationUtils.checkNull(remoteServerServices);
        ValidationUtils.checkNull(timeFilterResolver);
        ValidationUtils.checkNull(alertRetrievalManager);

        this.remoteServerServices = remoteServerServices;
        this.timeFilterResolver = timeFilterResolver;
        this.alertRetrievalManager = alertRetrievalManager;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only AGGREGATION is listed, which also decides the TIME_SERIES branch in
        // getRequiredValidators.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        Set<QueryParameterType<?>> types = new HashSet<>();
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.BURSTABLE_INTERFACE_DIRECTION);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.BUSINESS_HOURS);

        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));

        if (getSupportedChartTypes().contains(ChartType.TIME_SERIES)) {
            // this will be unused since we do not yet have a supported time series report
            validators.add(new SnmpBusinessHoursFilterValidator(false));
        }

        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // Device serial, interface name and value description together identify one row; the value
        // description carries the direction and is relabelled "Direction" in parseResults.
        return Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(),
                             SnmpInfoElements.INTERFACE_NAME.getId(),
                             SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId());
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // this report has no time series
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Column order: site, serial, provider, interface, direction and capacity, then average,
        // peak, 95th and 99th percentile burstable rates, each followed by its percentage.
        // getMappers reuses this list, so a column added here also gets the -1 to null mapping.
        return Arrays.asList(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                             SnmpInfoElements.DEVICE_SERIAL.getId(),
                             SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId(),
                             SnmpInfoElements.INTERFACE_NAME.getId(),
                             SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_CAPACITY.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG_PERC.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK_PERC.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_99.getId(),
                             SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_99_PERC.getId());
    }

    @Override
    protected List<FlexDataEntry> execute() {
        final Date startDate = this.getValue(QueryParameterType.START_DATE);
        final Date endDate = this.getValue(QueryParameterType.END_DATE);
        final long validatedStartTime = startDate.getTime();
        final long validatedEndTime = endDate
            .getTime();
        final String direction = this.getValue(QueryParameterType.BURSTABLE_INTERFACE_DIRECTION);

        final String flexString = this.getValue(QueryParameterType.FLEX_SEARCH);

        final BusinessHoursRange businessHoursRange = this.getValue(QueryParameterType.BUSINESS_HOURS);
        // Stays null when businessHoursRange is NONE, and null is passed on to the engine, so no
        // time filtering is applied in that case.
        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        if (businessHoursRange != BusinessHoursRange.NONE) {
            // INVERT passes true for the inversion flag, so the filter covers the time outside
            // business hours instead of inside it.
            deviceSerialTimeFilterMap = this.timeFilterResolver.resolveDevicesToTimeFilters(
                null,
                flexString,
                this.getUsername(),
                businessHoursRange == BusinessHoursRange.INVERT,
                startDate.getTime(),
                endDate.getTime());
        }

        // Both alert types are merged into one map; putAll lets a low-utilization status replace a
        // utilization status recorded for the same interface id.
        alertStatusLookupMap = queryInterfaceUtilizationAlertStatus(validatedStartTime, validatedEndTime, AlertIdentifierType.INTERFACE_UTILIZATION);
        alertStatusLookupMap.putAll(queryInterfaceUtilizationAlertStatus(validatedStartTime, validatedEndTime, AlertIdentifierType.INTERFACE_LOW_UTILIZATION));

        // The id is assigned before the canceled check, so a cancel arriving after this point can
        // reach the engine request under the same id. A cancel arriving earlier is caught by the
        // flag check below.
        runId = UUID.randomUUID().toString();
        if (canceled.get()) {
            LOGGER.info("task canceled");
            return CollectionUtils.emptyImmutableList();
        }

        LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        try {
            return remoteServerServices.getQosQueryEngine().getBurstableRateDataImmediately(
                    liveActionUser,
                    runId,
                    validatedStartTime,
                    validatedEndTime,
                    flexString,
                    null,
                    direction,
                    false,
                    deviceSerialTimeFilterMap,
                    null);
        } catch (NoSuchUserException e) {
            // Converts an unknown user into a report exception meant to be shown to the caller
            // instead of an internal error.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }

    /**
     * Turns the ongoing or active alerts of one type in the time range into a map from interface
     * id (device serial plus interface name) to overall status. The extractor reads both values
     * from an InterfaceUtilizationAlertPayload.
     */
    private Map<InterfaceStatusEntityId, EntityStatusIndicator> queryInterfaceUtilizationAlertStatus(long startTime, long endTime, AlertIdentifierType alertIdentifierType) {
        ValidationUtils.checkNull(alertIdentifierType);

        List<AlertDto<?>> alerts = alertRetrievalManager.getOngoingOrActiveAlertsByTime(Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime), alertIdentifierType);

        MultipleEntityAggregator<InterfaceStatusEntityId> aggregator = new MultipleEntityAggregator<>();
        Extractor<AlertDto<?>, InterfaceStatusEntityId> entityIdExtractor = InterfaceStatusEntityIdExtractor.createAlertExtractor(
                InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload.class,
                InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload::getDeviceSerial,
                InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload::getInterfaceName);
        // Alerts sharing a device serial and interface name are aggregated under one entity id, so
        // two alerts on the same interface yield one map entry.
        for (AlertDto<?> alert : alerts) {
            aggregator.aggregate(entityIdExtractor.extract(alert), alert);
        }

        // Collectors.toMap throws IllegalStateException on a duplicate key, so each frozen result
        // must carry a distinct entity id.
        return aggregator.freeze()
                .stream()
                .collect(Collectors.toMap(EntityStatusResult::getStatusEntityId, EntityStatusResult::getOverallStatus));
    }

    @Override
    public void cancel() {
        // The flag is set first so that an execute which has not yet assigned runId still returns
        // early at its canceled check.
        canceled.set(true);
        // runId is null until execute reaches the engine stage, and only then is there a request
        // to cancel.
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(List<FlexDataEntry> results) {
        // Overrides the header of the value description column, which holds the direction.
        Map<InfoElementId, String> displayNames = new HashMap<>();
        displayNames.put(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION.getId(), "Direction");

        // sorted by 95th percentile capacity, then 95th percentile rate, both descending
        return parseResults(results.stream().sorted(new BurstablePercentileComparator()).collect(Collectors.toList()),
                    new OptionalParsingParameters().withDisplayNameOverrides(displayNames)
                                                   .withSortedByField(new SortedByField(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC.getId(), "95th Percentile Capacity"))
                                                   .withSupplementalDataMappers(Collections.singletonList(new SupplementalDataInjector(SnmpInfoElements.LIVEACTION_STATUS_MAPPED.getId(), createEntityStatusExtractor(alertStatusLookupMap, EntityStatusIndicator.GOOD)))));
    }


    /**
     * Maps each row to a status display name. A row whose interface had no matching alert gets the
     * default's name, for example GOOD from parseResults. A row whose interface id cannot be
     * extracted passes through extractOrNull instead of reaching the lookup.
     */
    private Extractor<FlexDataEntry, String> createEntityStatusExtractor(Map<InterfaceStatusEntityId, EntityStatusIndicator> alertStatusLookupMap, EntityStatusIndicator defaultValue) {
        ValidationUtils.checkNull(alertStatusLookupMap);
        ValidationUtils.checkNull(defaultValue);
        return createInterfaceStatusEntityIdExtractor().andThen(Extractor.extractOrNull((InterfaceStatusEntityId id) -> {
            EntityStatusIndicator entityStatusIndicator = alertStatusLookupMap.get(id);
            return entityStatusIndicator == null ? defaultValue.getDisplayName() : entityStatusIndicator.getDisplayName();
        }));
    }

    /**
     * Rebuilds the same device serial plus interface name key that the alert extractor produces,
     * so row lookups match alert entries.
     */
    private Extractor<FlexDataEntry, InterfaceStatusEntityId> createInterfaceStatusEntityIdExtractor() {
        return Extractor.extractOrNull(FlexDataEntry::getDataRecord)
                        .andThen(FieldExtractorDefinition.pair(DataRecordFieldExtractorDefinitions.DEVICE_SERIAL, DataRecordFieldExtractorDefinitions.extractInfoElement(SnmpInfoElements.INTERFACE_NAME))
                                .resolve()
                                .andThen(Extractor.extractOrNull(InterfaceStatusEntityId::new)));
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        // Both boxed forms are needed because Integer -1 and Long -1L are not equal as HashMap
        // keys, and fields may hold either type.
        Map<Object, Object> valueMap = new HashMap<>();
        valueMap.put(-1, null);
        valueMap.put(-1L, null);

        BasicInfoElementValueMapper mapper = new BasicInfoElementValueMapper(getSummaryInfoElementIds(), valueMap);
        return Collections.singletonList(mapper);
    }

    /**
     * Orders rows by 95th percentile capacity percentage, then by 95th percentile rate, each in
     * reverse of ComparableComparator's order.
     */
    private static class BurstablePercentileComparator implements Comparator<FlexDataEntry> {
        /**
         * Values equal to -1 are rejected by filterReject, matching the -1 markers that getMappers
         * turns into null.
         */
        private final Extractor<FlexDataEntry, UnsignedInteger> percentileExtractor = Extractor.extractOrNull(FlexDataEntry::getDataRecord)
                .andThen(DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC))
                .filterReject(Extractor.extractOrNull(unsignedInteger -> unsignedInteger.getUnsignedValue() == -1));
        /**
         * Same -1 rejection applied to the 95th percentile rate, which is compared only when two
         * rows tie on the percentage.
         */
        private final Extractor<FlexDataEntry, UnsignedLong> bandwidthExtractor = Extractor.extractOrNull(FlexDataEntry::getDataRecord)
                .andThen(DataRecordExtractors.extractInfoElement(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95))
                .filterReject(Extractor.extractOrNull(unsignedLong -> unsignedLong.getUnsignedValue() == -1));
        /**
         * ComparableComparator is constructed with true and then reversed; the secondary key
         * decides only among rows whose percentages compare equal.
         */
        private final Comparator<FlexDataEntry> comparator = Comparator.comparing(percentileExtractor::extract, new ComparableComparator<UnsignedInteger>(true).reversed())
                .thenComparing(bandwidthExtractor::extract, new ComparableComparator<UnsignedLong>(true).reversed());

        @Override
        public int compare(FlexDataEntry flexDataEntry1, FlexDataEntry flexDataEntry2) {
            return comparator.compare(flexDataEntry1, flexDataEntry2);
        }
    }
}

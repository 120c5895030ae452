/*
 * Builds a per-service-provider WAN interface availability table for a date range, optionally
 * limited to or excluding business hours. execute walks every service provider defined in the
 * user-defined entity properties, groups that provider's interfaces by device, runs one
 * interface-availability query per provider on the QoS engine and feeds the results into an
 * aggregating recordset that is post-processed at the end. cancel shares the volatile isCancelled
 * flag and runId with the running execute, so a cancel stops the provider loop and aborts the
 * in-flight engine query. parseResults then turns the finished recordset into aggregation
 * resources.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ServiceProviderAvailabilityReport extends AbstractTypedRestReport<Recordset> {

    private final QosQueryEngine qosQueryEngine;
    private final TimeFilterResolver timeFilterResolver;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final RestReportTableRecordsetParser recordsetParser;

    /**
     * Both fields are volatile because cancel can be called from a thread other than the one
     * running execute, and each must see the other's writes.
     */
    private volatile boolean isCancelled = false;
    private volatile String runId;

    public ServiceProviderAvailabilityReport(final QosQueryEngine qosQueryEngine, final UserDefinedEntityProperties userDefinedEntityProperties,
            TimeFilterResolver timeFilterResolver) {
        ValidationUtils.checkAllNull(qosQueryEngine, userDefinedEntityProperties, timeFilterResolver);
        this.qosQueryEngine = qosQueryEngine;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.recordsetParser = ServiceProviderAvailabilityAggregationUtils.createRecordsetParser();
        this.timeFilterResolver = timeFilterResolver;
    }

    @Override
    protected void cancel() {
        // The flag is set before the engine cancel so the provider loop and
        // queryInterfaceAvailability stop starting new queries even if no query is in flight.
        isCancelled = true;
        if (runId != null) {
            qosQueryEngine.cancelRequest(runId);
            // Clearing runId keeps a second cancel from sending the same id to the engine again.
            runId = null;
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        Set<QueryParameterType<?>> types = new HashSet<>();
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.BUSINESS_HOURS);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        // The business-hours validator is added only when time-series charts are among the
        // supported types; getSupportedChartTypes returns AGGREGATION alone.
        if (getSupportedChartTypes().contains(ChartType.TIME_SERIES)) {
            validators.add(new SnmpBusinessHoursFilterValidator(false));
        }
        return validators;
    }

    @Override
    protected Recordset execute() {
        long startTimeMillis = getValue(QueryParameterType.START_DATE).getTime();
        long endTimeMillis = getValue(QueryParameterType.END_DATE).getTime();
        String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);

        // All providers write into one recordset through the aggregating appender, and it is
        // post-processed only once, after the loop.
        Recordset recordset = ServiceProviderAvailabilityAggregationUtils.createNewRecordset();
        RecordWriter aggregatingAppender = ServiceProviderAvailabilityAggregationUtils.createAggregatingAppender(recordset);

        // Stays null when business hours are NONE, which the engine query receives as no
        // per-device time filter.
        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        if (businessHoursRange != BusinessHoursRange.NONE) {
            // The boolean argument is true only for INVERT, so the resolved per-device filters
            // select the hours outside business hours instead of inside them.
            deviceSerialTimeFilterMap = timeFilterResolver.resolveDevicesToTimeFilters(null, flexSearchString, getUsername(),
                    businessHoursRange == BusinessHoursRange.INVERT, startTimeMillis, endTimeMillis);
        }

        Set<String> allServiceProviders = InterfaceHelperUtils.getAllServiceProviders(userDefinedEntityProperties);

        for (String serviceProvider : allServiceProviders) {
            // Cancellation is checked once per provider, so rows already committed for earlier
            // providers still reach post-processing.
            if (isCancelled) {
                break;
            }
            Map<DeviceSerial, Set<String>> deviceToWanInterfaceSetMap = getInterfacesForServiceProvider(serviceProvider);
            // Providers with no tagged interfaces are skipped without contacting the engine.
            if (!deviceToWanInterfaceSetMap.isEmpty()) {
                try {
                    List<DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto> interfaceAvailabilityDtos = queryInterfaceAvailability(
                            deviceToWanInterfaceSetMap, startTimeMillis, endTimeMillis, flexSearchString, deviceSerialTimeFilterMap);
                    // An empty result, for example after a cancel inside
                    // queryInterfaceAvailability, commits nothing for this provider.
                    if (!interfaceAvailabilityDtos.isEmpty()) {
                        ServiceProviderAvailabilityAggregationUtils.commitToAggregatingAppender(aggregatingAppender, serviceProvider,
                                interfaceAvailabilityDtos);
                    }
                } catch (NoSuchUserException e) {
                    // A missing user ends the whole report rather than skipping one provider.
                    throw ReportExceptionUtils.createUserFacingException(e.getMessage());
                }
            }
        }

        return ServiceProviderAvailabilityAggregationUtils.postProcessAggregatedRecordset(recordset);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        return recordsetParser.parse(results);
    }

    private Map<DeviceSerial, Set<String>> getInterfacesForServiceProvider(final String serviceProviderName) {
        ValidationUtils.checkEmptyString(serviceProviderName);

        Set<InterfaceEntityId> interfacesForServiceProvider = InterfaceHelperUtils
                .getInterfacesForServiceProvider(Collections.singleton(serviceProviderName), userDefinedEntityProperties);

        // Groups the provider's interfaces by device serial; for interfaces eth0 and eth1 on
        // device A and eth0 on device B the result is {A: {eth0, eth1}, B: {eth0}}.
        return interfacesForServiceProvider.stream()
                .collect(Collectors.toMap(InterfaceEntityId::getDeviceSerial, interfaceEntityId -> Collections.singleton(interfaceEntityId.getInterfaceName()), (set1, set2) -> {
                    // The merge copies into a new HashSet because the values start as
                    // Collections.singleton sets, which throw UnsupportedOperationException on
                    // addAll.
                    Set<String> mergeSet = new HashSet<>(set1);
                    mergeSet.addAll(set2);
                    return mergeSet;
                }));
    }

    private List<DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto> queryInterfaceAvailability(
            Map<DeviceSerial, Set<String>> deviceToWanInterfaceSetMap, long startTimeMillis, long endTimeMillis,
            String flexSearchString, Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap) throws NoSuchUserException {
        ValidationUtils.checkNull(deviceToWanInterfaceSetMap);
        String queryId = qosQueryEngine.generateId();
        // runId is published before the cancel check, so a cancel that arrives after this point
        // can abort the engine query with this id, and one that arrived earlier is caught by the
        // check below.
        runId = queryId;
        if (isCancelled) {
            return Collections.emptyList();
        }
        LiveActionUser liveActionUser = new LiveActionUser(getUsername());

        List<DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto> interfaceAvailabilities = new ArrayList<>();

        // The device key set is passed as two separate copies and the map as a copy, so the engine
        // gets its own collections rather than this method's map.
        QosQueryEvent qosQueryEvent = qosQueryEngine.getReportDeviceInterfaceAvailabilityImmediately(liveActionUser, queryId,
                new HashSet<>(deviceToWanInterfaceSetMap.keySet()), new HashSet<>(deviceToWanInterfaceSetMap.keySet()),
                new HashMap<>(deviceToWanInterfaceSetMap), QosQueryType.INTERFACE_AVAILABILITY, startTimeMillis, endTimeMillis,
                true, flexSearchString, null, deviceSerialTimeFilterMap);
        // Entries that are not DeviceInterfaceAvailabilityDataDto are dropped; for each remaining
        // device every per-interface result is appended, giving one flat list across all devices
        // of the provider.
        qosQueryEvent.getDeviceAvailData()
                .stream()
                .filter(DeviceInterfaceAvailabilityDataDto.class::isInstance)
                .map(DeviceInterfaceAvailabilityDataDto.class::cast)
                .map(DeviceInterfaceAvailabilityDataDto::getIfNameToResultDtoMap)
                .map(Map::values)
                .forEach(interfaceAvailabilities::addAll);

        return interfaceAvailabilities;
    }
}

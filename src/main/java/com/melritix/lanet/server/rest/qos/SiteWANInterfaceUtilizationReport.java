/*
 * Runs a site-level WAN interface utilization query through the QoS query engine for the requested
 * time range and flex search, and returns the rows it finds. When a business-hours range is
 * chosen, the query is also limited by a time filter for each device. execute reads the validated
 * parameters, builds the optional per-device filter map and stores a fresh run id before it calls
 * the engine. cancel uses that same run id, so it only does something once execute has started.
 * getMappers turns -1 values in the summary columns into null before the inherited parsing builds
 * aggregation resources.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.BasicInfoElementValueMapper;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SiteWANInterfaceUtilizationReport extends QosSingleFlexTableReport<List<FlexDataEntry>> {

    /**
     * Kept in addition to being passed to the superclass because execute and cancel both reach the
     * QoS query engine through it.
     */
    private final RemoteServerServices remoteServerServices;

    private final TimeFilterResolver timeFilterResolver;

    /**
     * Identifies the most recent execution to the query engine; it is null until execute first
     * runs and is replaced on every execution, so cancel always targets the latest run.
     */
    private String runId;

    public SiteWANInterfaceUtilizationReport(final RemoteServerServices remoteServerServices, final TimeFilterResolver timeFilterResolver) {
        super(remoteServerServices);

        ValidationUtils.checkAllNull(new Object[]{remoteServerServices, timeFilterResolver});
        this.remoteServerServices = remoteServerServices;
        this.timeFilterResolver = timeFilterResolver;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The same single-element list is passed to ExecutionTypeValidator below, so aggregation
        // is the only execution type that passes validation.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // A LinkedHashSet keeps the parameter types in the order they are added here.
        final Set<QueryParameterType<?>> types = new LinkedHashSet<>();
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
        validators.add(new SnmpBusinessHoursFilterValidator(false));
        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // Device serial, interface name, site and interface label together make up the key of each
        // result row.
        return Arrays.asList(SnmpInfoElements.DEVICE_SERIAL.getId(), SnmpInfoElements.INTERFACE_NAME.getId(),
                SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(), SnmpInfoElements.LIVEACTION_INTERFACE_LABEL.getId());
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // Null because this report produces summary rows only and has no time-series axis.
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Summary columns in display order: the four key elements come first, then input and
        // output capacity, average and peak utilization percentages in and out, and CPU and memory
        // average and peak; getMappers reuses this list.
        return Arrays.asList(
                SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId(),
                SnmpInfoElements.DEVICE_SERIAL.getId(),
                SnmpInfoElements.INTERFACE_NAME.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_LABEL.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_INPUT_CAPACITY.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT.getId(),
                SnmpInfoElements.LIVEACTION_QOS_CPU.getId(),
                SnmpInfoElements.LIVEACTION_QOS_CPU_PEAK.getId(),
                SnmpInfoElements.LIVEACTION_QOS_MEMORY.getId(),
                SnmpInfoElements.LIVEACTION_QOS_MEMORY_PEAK.getId());
    }

    @Override
    protected List<FlexDataEntry> execute() {
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final String flexString = getValue(QueryParameterType.FLEX_SEARCH);
        final BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);
        // Epoch milliseconds are taken for the engine call, while the Date objects themselves go
        // to the time-filter resolver.
        final long validatedStartTime = startDate.getTime();
        final long validatedEndTime = endDate.getTime();

        // Stays null for BusinessHoursRange.NONE, so in that case the engine receives no
        // per-device time filters.
        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        if (businessHoursRange != BusinessHoursRange.NONE) {
            // The boolean argument is true only for INVERT, and any other range except NONE passes
            // false; the first argument is always null here.
            deviceSerialTimeFilterMap = timeFilterResolver.resolveDevicesToTimeFilters(null, flexString,
                    getUsername(), businessHoursRange == BusinessHoursRange.INVERT, startDate.getTime(), endDate.getTime());
        }
        // A new id is assigned before the engine call so that a cancel issued during the call
        // refers to this run.
        runId = UUID.randomUUID().toString();
        final LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        try {
            return remoteServerServices.getQosQueryEngine().getSiteDataImmediately(liveActionUser, runId, null, validatedStartTime,
                    validatedEndTime, flexString, deviceSerialTimeFilterMap);
        } catch (NoSuchUserException e) {
            // A missing user is rethrown as a user-facing report exception that carries the
            // original message.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }

    @Override
    public void cancel() {
        // If execute has never run, cancel does nothing; otherwise the last run id is sent even if
        // that run has already finished.
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(List<FlexDataEntry> results) {
        return internalParseResults(results);
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        // Both Integer -1 and Long -1 are keys because boxed values of different types are never
        // equal in a HashMap, so a -1 held as either int or long maps to null.
        final Map<Object, Object> valueMap = new HashMap<>();
        valueMap.put(-1, null);
        valueMap.put(-1L, null);

        // One mapper covers every summary column returned by getSummaryInfoElementIds.
        final FlexFieldMapper mapper = new BasicInfoElementValueMapper(getSummaryInfoElementIds(), valueMap);

        return Collections.singletonList(mapper);
    }
}

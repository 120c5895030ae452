/*
 * Builds a per-site alert table for the requesting user. execute collects the devices that user
 * may view and, when a flex search expression is given, narrows them with it. It then asks the QoS
 * query engine for site alert data over the start/end range. parseResults sorts the returned
 * entries by descending TOTAL_FLOWS_EXP value, which is labelled "Alert Count", and passes them to
 * the inherited parser together with the returned options manager. The run id that execute stores
 * is what cancel uses to abort the engine request, so cancel does nothing until execute has set
 * it.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.BasicInfoElementValueMapper;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The generic type is the pair that execute returns: the flex entries first and the options
 * manager second, both read back in parseResults.
 */
public class SiteAlertReport extends QosSingleFlexTableReport<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> {
    private final RemoteServerServices remoteServerServices;
    private final SdfConfigManager configManager;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;
    /**
     * Holds the identifier of the most recent engine request; it is null until execute first runs,
     * and cancel checks for that null.
     */
    private String runId;

    public SiteAlertReport(RemoteServerServices remoteServerServices, SdfConfigManager configManager, FlexSearchStringDeviceResolver flexSearchStringDeviceResolver) {
        super(remoteServerServices);
        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // A LinkedHashSet keeps the parameter types in the order they are added here.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.FLEX_SEARCH);
        return types;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        // The validator receives the same list that getSupportedChartTypes returns, so the
        // accepted execution types follow that single AGGREGATION entry.
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // Rows are keyed by the mapped device site, giving one result row per site.
        return Collections.singletonList(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId());
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // No time series element is given, which matches this report offering only the aggregation
        // chart type.
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // These elements are the summary columns, and getMappers reuses the same list to choose
        // which fields get the -1 to null mapping.
        return Arrays.asList(
                SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(),
                SnmpInfoElements.LIVEACTION_DEVICE_UPDOWN_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_DEVICE_CONFIGCHANGE_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_UP_DOWN_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_INTERFACE_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_QOS_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_FLOW_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_IPSLA_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_LAN_ALERTS.getId(),
                SnmpInfoElements.LIVEACTION_ROUTING_ALERTS.getId()
        );
    }

    @Override
    protected Pair<List<FlexDataEntry>, FlexFlowOptionsManager> execute() {
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        Set<DeviceSerial> viewableDevices = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, getUsername(), false);
        Set<DeviceSerial> devices = viewableDevices;
        // A null or empty search string leaves the full viewable set in place; otherwise the
        // resolver works only within the viewable set.
        if (flexSearchString != null && !flexSearchString.isEmpty()) {
            devices = flexSearchStringDeviceResolver.resolveDevices(flexSearchString, viewableDevices);
        }
        // A new UUID is assigned before the query is issued, so a cancel made while the query is
        // running targets this run's id.
        this.runId = UUID.randomUUID().toString();
        LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        try {
            // The dates are passed as epoch milliseconds.
            Pair<List<FlexDataEntry>, FlexFlowOptionsManager> results = remoteServerServices.getQosQueryEngine().getSiteAlertDataImmediately(liveActionUser, runId, devices, startDate.getTime(), endDate.getTime());
            return results;
        } catch (NoSuchUserException e) {
            // A missing user is rethrown as a user-facing report error that carries the same
            // message.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }

    @Override
    public void cancel() {
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Pair<List<FlexDataEntry>, FlexFlowOptionsManager> results) {
        // The first element holds the entries to display and the second holds the options manager
        // used while parsing them.
        List<FlexDataEntry> flexDataEntries = results.getFirst();
        FlexFlowOptionsManager optionsManager = results.getSecond();

        // sort our results
        List<FlexDataEntry> sortedEntries = new ArrayList<>(flexDataEntries);
        // Sorting is done on a copy, so the list held in the engine's result pair is not
        // reordered.
        sortedEntries.sort(new ResultsComparator());

        Map<InfoElementId, String> displayNames = new HashMap<>();
        // This replaces the default header of the TOTAL_FLOWS_EXP column, which the comparator
        // below uses as the alert total.
        displayNames.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Alert Count");

        return parseResults(sortedEntries, new OptionalParsingParameters()
                .withFlexFlowOptionsManager(optionsManager)
                .withDisplayNameOverrides(displayNames));
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        // set to null
        Map<Object, Object> valueMap = new HashMap<>();
        // Both keys are needed because map lookups use equals, and Integer -1 does not equal Long
        // -1L, so a value of either type maps to null.
        valueMap.put(-1, null);
        valueMap.put(-1L, null);

        // The mapper covers every summary element, so a -1 in any alert column is shown as an
        // empty value.
        BasicInfoElementValueMapper mapper = new BasicInfoElementValueMapper(this.getSummaryInfoElementIds(), valueMap);
        return Collections.singletonList(mapper);
    }

    /**
     * Orders entries by descending alert total, with null entries last; for totals of 3 and 7,
     * compare returns 7.compareTo(3), which is positive, so the 7 entry comes first.
     */
    private class ResultsComparator implements Comparator<FlexDataEntry> {
        private final Logger LOGGER = LogManager.getLogger();

        @Override
        public int compare(FlexDataEntry o1, FlexDataEntry o2) {
            // Two nulls count as equal, and each single null sorts after any non-null entry.
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }
            UnsignedLong firstCount = getTotalAlerts(o1);
            UnsignedLong secondCount = getTotalAlerts(o2);
            // The arguments are swapped in this call, which turns the natural ascending order of
            // UnsignedLong into descending order.
            return secondCount.compareTo(firstCount);
        }

        /**
         * Reads TOTAL_FLOWS_EXP from the entry's data record; if the read fails, the entry counts
         * as 0 and therefore sorts after every entry with a positive total.
         */
        private UnsignedLong getTotalAlerts(FlexDataEntry entry) {
            try {
                // Only read failures fall through to the fallback.
                UnsignedLong readField = entry.getDataRecord().readFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP);
                return readField;
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                // The failure is logged with an empty message and its stack trace, and sorting
                // carries on rather than aborting.
                LOGGER.error("", e);
                return new UnsignedLong(0L);
            }
        }
    }
}

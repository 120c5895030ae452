/*
 * Reports alert counts per site, alert type and alert over a date range from the QoS engine.
 * execute asks the engine for site alert detail data under a freshly generated run id, which
 * cancel later uses to abort the request. parseResults sorts the returned flex entries by alert
 * count, highest first, renames the alert and count columns, and hands them to the inherited
 * flex-table parsing together with the returned options manager. getMappers makes -1 values in the
 * summary fields display as empty.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.BasicInfoElementValueMapper;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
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

public class SiteAlertDetailReport extends QosSingleFlexTableReport<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> {

    private final RemoteServerServices remoteServerServices;
    private String runId;

    public SiteAlertDetailReport(RemoteServerServices remoteServerServices) {
        super(remoteServerServices);
        this.remoteServerServices = remoteServerServices;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // LinkedHashSet keeps the parameters in the order they are added here.
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // Rows are keyed by site, alert type and alert, so each combination becomes one table row.
        return Arrays.asList(
            SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(),
            SnmpInfoElements.LIVEACTION_ALERTS_TYPE.getId(),
            SnmpInfoElements.LIVEACTION_ALERT.getId());
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // No time-series column is given, matching the aggregation-only chart type.
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // The summary adds TOTAL_FLOWS_EXP to the key fields; parseResults labels it as the alert
        // count and the comparator sorts on it.
        return Arrays.asList(
                SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(),
                SnmpInfoElements.LIVEACTION_ALERTS_TYPE.getId(),
                SnmpInfoElements.LIVEACTION_ALERT.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId()
        );
    }

    @Override
    protected Pair<List<FlexDataEntry>, FlexFlowOptionsManager> execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);

        // A new random id is made for every run, and cancel sends the engine whatever id the
        // latest execute stored here.
        runId = UUID.randomUUID().toString();
        LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        try {
            return remoteServerServices.getQosQueryEngine().getSiteAlertDetailDataImmediately(
                    liveActionUser, runId, null, startDate.getTime(), endDate.getTime());
        } catch (NoSuchUserException e) {
            // A missing user is turned into a user-facing report exception instead of a checked
            // failure.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }

    @Override
    public void cancel() {
        // Before execute has run there is no id, so cancel does nothing; the id is not cleared
        // afterwards.
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Pair<List<FlexDataEntry>, FlexFlowOptionsManager> results) {
        List<FlexDataEntry> flexDataEntries = results.getFirst();
        FlexFlowOptionsManager optionsManager = results.getSecond();
        // Sorting a copy leaves the list inside the engine's result pair in its original order.
        final List<FlexDataEntry> sortedEntries = new ArrayList<>(flexDataEntries);
        sortedEntries.sort(new ResultsComparator());

        final Map<InfoElementId, String> displayNames = new HashMap<>();
        // These names replace the default column headers for the alert and its count.
        displayNames.put(SnmpInfoElements.LIVEACTION_ALERT.getId(), "Alert Name");
        displayNames.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Alert Count");
        return parseResults(sortedEntries, new OptionalParsingParameters()
                .withFlexFlowOptionsManager(optionsManager)
                .withDisplayNameOverrides(displayNames));
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        Map<Object, Object> valueMap = new HashMap<>();
        // -1 values (int or long) are shown as empty
        valueMap.put(-1, null);
        // Both keys are needed because a boxed Integer -1 and a boxed Long -1 are not equal as map
        // keys, so each type of field value needs its own entry.
        valueMap.put(-1L, null);
        BasicInfoElementValueMapper mapper = new BasicInfoElementValueMapper(getSummaryInfoElementIds(), valueMap);
        return Collections.singletonList(mapper);
    }

    /**
     * Orders entries by alert count, highest first, with null entries last; for counts 5 and 12,
     * compare returns 12 compared to 5, a positive result, so the count-12 entry sorts ahead.
     */
    private class ResultsComparator implements Comparator<FlexDataEntry> {
        private final Logger LOGGER = LogManager.getLogger();
        @Override
        public int compare(final FlexDataEntry o1, final FlexDataEntry o2) {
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
            // The operands are swapped relative to the arguments to give descending order.
            return secondCount.compareTo(firstCount);
        }

        /**
         * An entry whose count field cannot be read is logged and counted as zero, so it sorts
         * after every entry with a positive count instead of failing the sort.
         */
        private UnsignedLong getTotalAlerts(final FlexDataEntry dataEntry) {
            try {
                return dataEntry.getDataRecord().readFieldValue(SnmpInfoElements.TOTAL_FLOWS_EXP);
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("", e);
                return new UnsignedLong(0L);
            }
        }
    }
}

/*
 * Builds a time-series report of one device's CPU and memory usage over a date range. execute()
 * reads the device serial and dates, generates a run id, and asks the QoS query engine for a
 * CPU_MEMORY_USAGE_TIMESERIES result. It accepts that result only when it is a QosUsageEvent.
 * parseResults turns each CPU/memory data entry into two named series, "CPU Usage" and "Memory
 * Usage", each with a timestamp-to-value map and a summary row of average and peak, and passes
 * both lists to getResource. The runId field links execute() and cancel(): cancel() can only act
 * once execute() has stored an id.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

public class DeviceCpuMemoryReport extends QosSingleResourceReport<QosUsageEvent> {

    /**
     * Series-name info element. Its resource id is the only key column, and it also labels each
     * summary row.
     */
    private final InfoElementResource seriesNameInfoElementResource;
    /**
     * Average and peak element ids. parseResults converts them to resource ids, which become the
     * summary map keys.
     */
    private final InfoElementId averageInfoElementId;
    private final InfoElementId peakInfoElementId;

    private final RemoteServerServices remoteServerServices;
    /**
     * Written by execute() before the query starts and read by cancel(). It stays null until the
     * first execute().
     */
    private String runId;

    public DeviceCpuMemoryReport(RemoteServerServices remoteServerServices) {
        seriesNameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_NAME.getId());
        averageInfoElementId = SnmpInfoElements.LIVEACTION_PERCENT_AVG.getId();
        peakInfoElementId = SnmpInfoElements.LIVEACTION_PERCENT_PEAK.getId();

        this.remoteServerServices = remoteServerServices;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // TIME_SERIES is the only supported chart type. This list also feeds
        // ExecutionTypeValidator in getRequiredValidators().
        return Arrays.asList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // LinkedHashSet keeps the parameter types in insertion order.
        Set<QueryParameterType<?>> types = new LinkedHashSet<QueryParameterType<?>>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<ParameterValidator>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new SpecificDeviceSerialValidator());
        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        List<InfoElementId> keyInfoElements = new ArrayList<InfoElementId>();
        // One key column is enough, because the two series differ only by their name value ("CPU
        // Usage" or "Memory Usage").
        keyInfoElements.add(seriesNameInfoElementResource.getInfoElementId());
        return keyInfoElements;
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        return SnmpInfoElements.LIVEACTION_PERCENT_VALUE.getId();
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Summary columns are name, average and peak. These match the three keys put into every
        // summary map in parseResults.
        return Arrays.asList(seriesNameInfoElementResource.getInfoElementId(),
                averageInfoElementId,
                peakInfoElementId);
    }

    @Override
    protected QosUsageEvent execute() {
        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        // A fresh id is made for each run and stored in the field before the blocking query
        // starts, so a concurrent cancel() can target it.
        runId = remoteServerServices.getQosQueryEngine().generateId();

        LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        QosQueryEvent reportDataQuery;
        try {
            // Blocks until the engine returns. The dates are passed as epoch milliseconds, and the
            // remaining arguments are fixed values.
            reportDataQuery = remoteServerServices.getQosQueryEngine().getReportDataQueryImmediately(liveActionUser,
                    runId,
                    deviceSerial.getSerialString(),
                    "",
                    null,
                    null,
                    QosQueryType.CPU_MEMORY_USAGE_TIMESERIES,
                    startDate.getTime(),
                    endDate.getTime(),
                    2000,
                    true,
                    null,
                    null);
        } catch (NoSuchUserException e) {
            // A missing user is turned into a user-facing error that carries the original message.
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
        // A null result fails instanceof too, so null and any other event type both end in the
        // NOT_FOUND error below.
        if (reportDataQuery instanceof QosUsageEvent) {
            return (QosUsageEvent) reportDataQuery;
        } else {
            throw ReportExceptionUtils.createUserFacingException(Response.Status.NOT_FOUND,
                    "The results of the report were an unexpected type and could not be parsed. Please contact LiveAction");
        }
    }

    @Override
    public void cancel() {
        // Before execute() has assigned an id there is nothing to cancel, and the call does
        // nothing.
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(QosUsageEvent result) {
        String seriesNameInfoElementResourceId = seriesNameInfoElementResource.getId();
        String averageInfoElementResourceId = InfoElementsController.getResourceIdFromInfoElementId(averageInfoElementId);
        String peakInfoElementResourceId = InfoElementsController.getResourceIdFromInfoElementId(peakInfoElementId);

        List<QosQueryData> allUsageData = result.getUsage();

        List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData = new ArrayList<>();
        List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();
        // Entries of any other QosQueryData type are skipped. Each matching entry adds two pairs
        // to both lists, so two entries give four series. An empty usage list sends empty lists to
        // getResource.
        for (QosQueryData qosQueryData : allUsageData) {
            if (qosQueryData instanceof QosCpuMemoryTimeseriesData) {
                DeviceCpuMemDataDto data = ((QosCpuMemoryTimeseriesData) qosQueryData).getData();

                // Transform the CPU Data Set
                AggregationKey cpuKey = new AggregationKey();
                // The key value "CPU Usage" equals the name stored in the CPU summary map, so the
                // time-series and summary rows pair up through the same key.
                cpuKey.addInfoElementResourceIdValuePair(seriesNameInfoElementResource.getId(), "CPU Usage");

                List<DataPointDto> cpuDataset = data.getCpuDataset();
                // The CPU data points become an ordered timestamp-to-value map, which becomes the
                // values of the CPU series.
                LinkedHashMap<Long, Number> cpuTimeSeriesMap = createTimeSeriesMap(cpuDataset);
                timeSeriesData.add(new ImmutablePair<>(cpuKey, cpuTimeSeriesMap));

                int cpuUsedPercentAvg = data.getCpuUsedPercentAvg();
                int cpuUsedPeak = data.getCpuUsedPeak();

                Map<String, Object> cpuSummaryData = new HashMap<>();
                cpuSummaryData.put(seriesNameInfoElementResourceId, "CPU Usage");
                // Average and peak are stored as boxed Integers under the resource ids worked out
                // at the top of the method.
                cpuSummaryData.put(averageInfoElementResourceId, cpuUsedPercentAvg);
                cpuSummaryData.put(peakInfoElementResourceId, cpuUsedPeak);
                summaryData.add(new ImmutablePair<>(cpuKey, cpuSummaryData));

                // Transform the MEM Data Set
                AggregationKey memoryKey = new AggregationKey();
                // The memory series is built exactly like the CPU one, under its own name value
                // "Memory Usage".
                memoryKey.addInfoElementResourceIdValuePair(seriesNameInfoElementResource.getId(), "Memory Usage");

                List<DataPointDto> memoryDataset = data.getMemoryDataset();
                LinkedHashMap<Long, Number> memoryTimeSeriesMap = createTimeSeriesMap(memoryDataset);
                timeSeriesData.add(new ImmutablePair<>(memoryKey, memoryTimeSeriesMap));

                int memUsedPercentAvg = data.getMemUsedPercentAvg();
                int memUsedPeak = data.getMemUsedPeak();

                Map<String, Object> memorySummaryData = new HashMap<>();
                memorySummaryData.put(seriesNameInfoElementResourceId, "Memory Usage");
                memorySummaryData.put(averageInfoElementResourceId, memUsedPercentAvg);
                memorySummaryData.put(peakInfoElementResourceId, memUsedPeak);
                summaryData.add(new ImmutablePair<>(memoryKey, memorySummaryData));
            }
        }
        // Every series and summary row goes into one resource, so the report always returns a
        // single-element list.
        AggregationResultsResource resource = getResource(timeSeriesData, summaryData);
        return Arrays.asList(resource);
    }
}

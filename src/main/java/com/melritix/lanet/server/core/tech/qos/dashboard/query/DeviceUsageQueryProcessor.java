/*
 * Turns a stream of SNMP data records for one device into CPU and memory usage figures for a query
 * time range: the peak and average CPU, the average free and used memory, the peak memory
 * percentage, and optional time series. A caller builds the processor from the query properties
 * and a time filter, passes each record to processDataRecord, calls handlePostProcessing once, and
 * then reads the DTO from getResult. The running aggregates and bin totals live in fields, so one
 * instance serves exactly one query.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.google.common.base.MoreObjects;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.functor.aggregate.Aggregators;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceUsageQueryProcessor extends AbstractQosDataProcessor {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The DTO instance is created in the constructor and filled in only by handlePostProcessing;
     * until then it holds the DTO's default empty lists.
     */
    private DeviceUsageQueryResultsDto results;

    private final DeviceSerial serial;
    private final DeviceUsageQueryProperties queryProperties;
    private final TimeFilter timeFilter;

    //flags for determining if data should be processed
    private final boolean processTimeSeries;
    private final boolean processMemUsage;
    private final boolean processCpuUsage;

    //fields to hold results
    private Aggregate<Long, Long> memUsedAverager = Aggregators.getAverageAggregator(Long.class).createAggregate();
    private Aggregate<Long, Long> memFreeAverager = Aggregators.getAverageAggregator(Long.class).createAggregate();
    private Aggregate<Float, Float> memPercentPeak = Aggregators.<Float>getMaxAggregator().createAggregate();
    private List<DataPointDto> memPercentTimeSeries = new ArrayList<>();
    private Aggregate<Integer, Float> cpuUsageAverager = Aggregators.getAverageAggregator(Integer.class, Float.class).createAggregate();
    private Aggregate<Integer, Integer> cpuUsagePeak = Aggregators.<Integer>getMaxAggregator().createAggregate();
    private List<DataPointDto> cpuUsageTimeSeries = new ArrayList<>();

    /**
     * Bin state. When bins are used, each time series point is the summary of all records since
     * the last emitted point. A new point is emitted once a record's timestamp passes the previous
     * emit time plus intervalRange.
     */
    private final boolean usingBins;
    private int numBins = 0;
    private long totalTime = 0;
    private long intervalRange = 0;
    /**
     * The CPU and memory series keep separate emit times, so their points can fall at different
     * timestamps. Both start at zero, so the first record with an epoch timestamp larger than
     * intervalRange emits a point at once.
     */
    private long cpuIntervalCounter = 0;
    private long memIntervalCounter = 0;
    private int binCpuTotal = 0;
    private long binMemUsedTotal = 0;
    private long binMemFreeTotal = 0;
    /**
     * Counts CPU records in the current bin and is the divisor for the CPU bin average; the memory
     * path does not use it.
     */
    private int binCounter = 0;

    private final long start;
    private final long end;

    public DeviceUsageQueryProcessor(DeviceSerial serial, DeviceUsageQueryProperties deviceUsageQueryProperties, TimeFilter timeFilter) {
        this.serial = serial;
        this.timeFilter = timeFilter;
        this.results = new DeviceUsageQueryResultsDto();
        this.queryProperties = deviceUsageQueryProperties;
        this.processTimeSeries = queryProperties.shouldProcessTimeSeriesData();
        this.processMemUsage = queryProperties.shouldProcessMemoryUsage();
        this.processCpuUsage = queryProperties.shouldProcessCpuUsage();
        this.start = queryProperties.getQueryStartTime();
        this.end = queryProperties.getQueryEndTime();
        if (start > end)
            throw new IllegalArgumentException("start must be less than end!");
        // The bin count is the number of interval pairs for the range, so intervalRange is the
        // range split evenly. For example, start 0, end 3600000 and 60 pairs give 60000 ms per
        // bin. An empty list turns binning off, which also avoids dividing by zero.
        this.numBins = QosBinUtils.getIntervalPairs(start, end).size();
        this.usingBins = numBins > 0;
        if (usingBins) {
            final long totalTime = end - start;
            this.intervalRange = totalTime / numBins;
        }
    }

    //process CPU data
    private void processCpuDataRecord(DataRecord dr) {
        // Records without the one-minute CPU total field are skipped, so they affect neither the
        // aggregates nor the counts.
        if (!dr.hasInfoElementId(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId()))
            return;
        try {
            final int cpuUsage = dr.readFieldValue(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV).getUnsignedValue();
            if (processTimeSeries) {
                final long timeMillis = dr.getTimeMillis();
                if (usingBins) {
                    binCpuTotal += cpuUsage;
                    binCounter++;
                    // The record that crosses the boundary is summed before the point is emitted,
                    // so it belongs to the closing bin. The average uses integer division: 250
                    // over 3 records gives 83.
                    if (timeMillis > cpuIntervalCounter + intervalRange) {
                        cpuIntervalCounter = timeMillis;
                        cpuUsageTimeSeries.add(new DataPointDto(timeMillis, binCpuTotal / binCounter));
                        binCpuTotal = 0;
                        binCounter = 0;
                    }
                } else {
                    cpuUsageTimeSeries.add(new DataPointDto(timeMillis, cpuUsage));
                }
            }
            // If the field read throws, the catch runs first, so a bad record is logged and left
            // out of both the average and the peak.
            cpuUsageAverager.addElement(cpuUsage);
            cpuUsagePeak.addElement(cpuUsage);
        } catch (InvalidDataException | NoSuchFieldException ex) {
            LOGGER.error("Unable to get int value from cpu data record", ex);
        }
    }

    private void processMemDataRecord(DataRecord dr) {
        // A record is used if it has either the Cisco or the 64-bit free-memory field. A missing
        // free or used value counts as 0.
        if (!dr.hasInfoElementId(SnmpInfoElements.CISCO_MEMORY_POOL_FREE.getId()) && !dr.hasInfoElementId(SnmpInfoElements.DEVICE_MEMORY_POOL_FREE_64.getId()))
            return;
        final long memFree = MoreObjects.firstNonNull(NetFlowEntryBusinessLogic.getMemoryFreeDetails(dr), 0L);
        final long memUsed = MoreObjects.firstNonNull(NetFlowEntryBusinessLogic.getMemoryUsedDetails(dr), 0L);
        double percentMemUsed = 0.0;
        // The guard prevents division by zero. For example, used 300 and free 700 give 30.0
        // percent.
        if (memUsed + memFree > 0)
            percentMemUsed = (((double) memUsed) / (memUsed + memFree)) * 100;
        if (processTimeSeries) {
            final long timeMillis = dr.getTimeMillis();
            if (usingBins) {
                binMemFreeTotal += memFree;
                binMemUsedTotal += memUsed;
                if (timeMillis > memIntervalCounter + intervalRange) {
                    memIntervalCounter = timeMillis;
                    // Bin percentages come from the ratio of the summed used and free values, not
                    // from an average of per-record percentages, so records with larger pools
                    // weigh more.
                    final double binPercentMemUsed = binMemUsedTotal + binMemFreeTotal > 0
                            ? (((double) binMemUsedTotal) / (binMemUsedTotal + binMemFreeTotal)) * 100 : 0.0;
                    memPercentTimeSeries.add(new DataPointDto(timeMillis, (float) binPercentMemUsed));
                    binMemFreeTotal = 0;
                    binMemUsedTotal = 0;
                }
            } else {
                memPercentTimeSeries.add(new DataPointDto(timeMillis, percentMemUsed));
            }
        }
        memFreeAverager.addElement(memFree);
        memUsedAverager.addElement(memUsed);
        memPercentPeak.addElement((float) percentMemUsed);
    }

    public void processDataRecord(DataRecord dr) {
        // The filter is asked about a one-millisecond window starting at the record time, so only
        // the timestamp is tested. A null filter lets every record through.
        if (timeFilter != null && !timeFilter.accept(dr.getTimeMillis(), dr.getTimeMillis() + 1))
            return;
        if (processMemUsage)
            processMemDataRecord(dr);
        if (processCpuUsage)
            processCpuDataRecord(dr);
    }

    /**
     * Call this once after all records have been processed. Any figure whose category is turned
     * off stays 0 in the results.
     */
    public void handlePostProcessing() {
        float cpuAverageUsage = 0;
        int cpuPeakUsage = 0;
        long memFreeAverage = 0;
        long memUsedAverage = 0;
        float memPercentPeak = 0;
        DeviceCpuMemDataDto deviceCpuMemDataDto = new DeviceCpuMemDataDto();

        // CPU Usage
        if (processCpuUsage) {
            cpuAverageUsage = ensureFloat(cpuUsageAverager.getAggregate());
            cpuPeakUsage = ensureInteger(cpuUsagePeak.getAggregate());
        }
        // Memory Usage
        if (processMemUsage) {
            memFreeAverage = MoreObjects.firstNonNull(memFreeAverager.getAggregate(), 0L);
            memUsedAverage = MoreObjects.firstNonNull(memUsedAverager.getAggregate(), 0L);
            // The local memPercentPeak shadows the field, so this line needs this. to read the
            // aggregate.
            memPercentPeak = ensureFloat(this.memPercentPeak.getAggregate());
        }
        // Time Series
        if (processTimeSeries) {
            deviceCpuMemDataDto.setCpuDataset(cpuUsageTimeSeries);
            deviceCpuMemDataDto.setCpuUsedPercentAvg(Math.round(cpuAverageUsage));
            deviceCpuMemDataDto.setCpuUsedPeak(cpuPeakUsage);

            deviceCpuMemDataDto.setMemoryDataset(memPercentTimeSeries);
            deviceCpuMemDataDto.setMemoryFree(memFreeAverage);
            deviceCpuMemDataDto.setMemoryUsed(memUsedAverage);

            final float memoryTotalRatio = memFreeAverage + memUsedAverage;
            // The average percentage is derived from the averaged used and free values. For
            // example, used 400 and free 600 give 40.
            final float memAvg = memoryTotalRatio > 0 ? ((float) memUsedAverage / memoryTotalRatio) * 100 : 0;

            deviceCpuMemDataDto.setMemUsedPercentAvg(Math.round(memAvg));
            deviceCpuMemDataDto.setMemUsedPeak(Math.round(memPercentPeak));
        }

        //create final objects
        final QosCpuUsageData cpuUsageResult = new QosCpuUsageData(serial, Math.round(cpuAverageUsage), cpuPeakUsage);
        final QosMemoryUsageData memUsageResult = new QosMemoryUsageData(serial, memFreeAverage, memUsedAverage, memPercentPeak);
        final QosCpuMemoryTimeseriesData timeseriesResult = new QosCpuMemoryTimeseriesData(serial, deviceCpuMemDataDto);

        // The CPU and memory entries are set only if at least one record was aggregated; otherwise
        // the DTO keeps its empty lists. The time series entry below is always set, even when
        // processTimeSeries is false.
        if (cpuUsageAverager.getCount() > 0)
            results.setCpuUsageData(Arrays.asList(cpuUsageResult));
        if (memFreeAverager.getCount() > 0)
            results.setMemoryUsageData(Arrays.asList(memUsageResult));

        results.setQosCpuMemoryTimeseriesData(Arrays.asList(timeseriesResult));
    }

    public DeviceUsageQueryResultsDto getResult() {
        return results;
    }

}

/*
 * Turns a time-ordered stream of float samples into points for a requester. It either passes each
 * sample straight through or aggregates each time bin's samples into one point per dataset. The
 * constructor fixes the bins as a list of [start, end) pairs. stageData and insertZeroPoint
 * consume that list front to back as time advances, flushing the staged aggregates whenever a
 * sample or zero point lands past the current bin. Callers feed times in ascending order and
 * finish with flushAndDispose.
 */
package com.melritix.lanet.server.core.tech.snmp;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.functor.aggregate.Aggregate;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.remote.dto.qos.QosDataBinnable;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnmpStoreDataBinner {

    private final SnmpStoreDataBinnerRequester binRequester;

    private final boolean shouldBinResults;
    private long intervalStart;
    private long intervalEnd;
    private long intervalWriteTime;
    /**
     * True while the current bin holds staged values still to be flushed; in pass-through mode it
     * marks that any data has been seen.
     */
    private boolean currentIntervalHasData = false;
    /**
     * One aggregate per dataset seen so far; its keys also decide which datasets receive zero
     * points.
     */
    private Map<QosDataBinnable, Aggregate<Float, Float>> stagingAggregateMap = new HashMap<>();

    /**
     * Consumed from the front by popToIntervalPair, so the list returned by getIntervalPairs
     * shrinks as data is staged.
     */
    private List<Pair<Long, Long>> intervalPairs;
    private final Long binDuration;

    public SnmpStoreDataBinner(SnmpStoreDataBinnerRequester binRequester, long allQueryStartTime, long allQueryEndTime)
            throws IllegalArgumentException {
        this(binRequester, allQueryStartTime, allQueryEndTime, null, null);
    }

    public SnmpStoreDataBinner(SnmpStoreDataBinnerRequester binRequester, long allQueryStartTime, long allQueryEndTime,
                               ManualBinDuration manualBinDuration, Integer truncateField) throws IllegalArgumentException {
        ValidationUtils.checkNull(binRequester);
        if (allQueryStartTime > allQueryEndTime)
            throw new IllegalArgumentException("Start time cannot be greater than end time!");

        this.binRequester = binRequester;
        this.intervalWriteTime = allQueryStartTime;

        Long binDuration = null;
        // A manual duration of -1 turns binning off. Any other manual duration bins with that
        // duration, deriving the truncate field from it unless one was passed in.
        if (manualBinDuration != null && manualBinDuration.getBinDuration() != null) {
            this.shouldBinResults = manualBinDuration.getBinDuration() != -1;
            if (this.shouldBinResults) {
                truncateField = truncateField == null ? QosBinUtils.getTruncateField(manualBinDuration.getBinDuration())
                        : truncateField;
                intervalPairs = QosBinUtils.getIntervalPairs(allQueryStartTime, allQueryEndTime,
                        manualBinDuration.getBinDuration(), truncateField);
                binDuration = manualBinDuration.getBinDuration();
            }
        } else {
            // Without a manual duration, QosBinUtils decides from the query span whether to bin,
            // and picks the duration and truncate field.
            this.shouldBinResults = QosBinUtils.shouldDownsampleResults(allQueryStartTime, allQueryEndTime);
            if (this.shouldBinResults) {
                Pair<Long, Integer> binDurationAndTruncateField = QosBinUtils.getBinDurationAndTruncateField(allQueryStartTime,
                        allQueryEndTime);
                binDuration = binDurationAndTruncateField.getFirst();
                intervalPairs = QosBinUtils.getIntervalPairs(allQueryStartTime, allQueryEndTime,
                        binDurationAndTruncateField.getFirst(), binDurationAndTruncateField.getSecond());
            }
        }
        this.binDuration = binDuration;
    }

    public Long getBinDuration() {
        return binDuration;
    }

    public List<Pair<Long, Long>> getIntervalPairs() {
        return intervalPairs;
    }

    /**
     * Drops pairs until one contains the time or none are left, then moves the write time to the
     * end of the bin it stops on; if the list runs out, the time may still lie outside that bin.
     */
    private void popToIntervalPair(long time) {
        long originalStart = this.intervalStart;
        long originalEnd = this.intervalEnd;
        if (!intervalPairs.isEmpty()) {
            do {
                Pair<Long, Long> intervalPair = this.intervalPairs.remove(0);
                if (intervalPair != null) {
                    this.intervalStart = intervalPair.getFirst();
                    this.intervalEnd = intervalPair.getSecond();
                }
            } while (!isWithinInterval(time) && !this.intervalPairs.isEmpty());
        }
        this.intervalWriteTime = intervalEnd;
        // Ends true only if the start or end did not move, as when no pair was left to take; a
        // newly entered bin starts without data.
        this.currentIntervalHasData = originalStart == intervalStart || originalEnd == intervalEnd;
    }

    private boolean isWithinInterval(long time) {
        return this.intervalStart <= time && time < this.intervalEnd;
    }

    public boolean shouldBinValues() {
        return this.shouldBinResults;
    }

    /**
     * Returns the time at which the current bin will be written, or the sample's own time when not
     * binning. For pairs [0,10) and [10,20), samples at 3 and 5 are aggregated and each returns
     * 10. A sample at 12 first flushes their aggregate at time 10, then enters [10,20) and returns
     * 20.
     */
    public long stageData(List<QosDataBinnable> datasets, DataValue<Float> data) {
        ValidationUtils.checkNull(datasets);
        ValidationUtils.checkNull(data);
        if (!this.shouldBinResults) {
            currentIntervalHasData = true;
            for (QosDataBinnable dataset : datasets) {
                // The dataset is registered only so that later zero points reach it; the value
                // itself is written at once.
                stagingAggregateMap.computeIfAbsent(dataset, ds -> ds.getAggregator().createAggregate());
                internalWriteData(dataset, data.getTime(), data.getValue(), DataType.DATA);
            }
            return data.getTime();
        }

        long dataTime = data.getTime();
        // intervalEnd starts at 0, so the first non-negative sample pops the first bin before
        // anything is staged.
        if (dataTime >= intervalEnd) {
            if (currentIntervalHasData) {
                flushStagedData(intervalWriteTime);
            }
            popToIntervalPair(dataTime);
        }

        // Samples before the current bin or after the last bin are dropped without being written.
        if (isWithinInterval(dataTime)) {
            currentIntervalHasData = true;
            for (QosDataBinnable dataset : datasets) {
                Aggregate<Float, Float> aggregate = stagingAggregateMap.computeIfAbsent(dataset,
                        ds -> ds.getAggregator().createAggregate());
                aggregate.addElement(data.getValue());
            }
        }
        return intervalWriteTime;
    }

    /**
     * Writes a zero for every dataset staged so far, so before any stageData call it writes
     * nothing. Zeros go straight to the requester and never enter an aggregate.
     */
    public void insertZeroPoint(long zeroedTime, DataType dataType) {
        ValidationUtils.checkNull(dataType);
        if (!this.shouldBinResults) {
            if (!currentIntervalHasData)
                intervalWriteTime = zeroedTime - 1;

            for (QosDataBinnable dataset : stagingAggregateMap.keySet()) {
                internalWriteData(dataset, zeroedTime, 0F, dataType);
            }
            return;
        }

        boolean zeroedTimeAfterCurrentInterval = zeroedTime >= this.intervalEnd;
        if (zeroedTimeAfterCurrentInterval) {
            if (currentIntervalHasData) {
                // The pending aggregate is written at the bin's write time before any zero for
                // this call.
                long anotherZeroTime = flushStagedData(intervalWriteTime);
                //also insert a zero point 1ms after the flushed point
                for (QosDataBinnable dataset : stagingAggregateMap.keySet()) {
                    internalWriteData(dataset, anotherZeroTime + 1, 0F, dataType);
                }
            }
            popToIntervalPair(zeroedTime);
        }
        boolean zeroedTimeInCurrentInterval = isWithinInterval(zeroedTime);
        // A zero time that falls in a gap between bins or after the last bin writes nothing here.
        if (zeroedTimeInCurrentInterval) {
            for (QosDataBinnable dataset : stagingAggregateMap.keySet()) {
                internalWriteData(dataset, zeroedTime, 0F, dataType);
            }
        }
    }

    /**
     * Resetting each aggregate lets the same objects collect the next bin; a null aggregate is
     * written as 0 by internalWriteData.
     */
    private long flushStagedData(long writeTime) {
        for (Map.Entry<QosDataBinnable, Aggregate<Float, Float>> entry : stagingAggregateMap.entrySet()) {
            internalWriteData(entry.getKey(), writeTime, entry.getValue().getAggregate(), DataType.DATA);
            entry.getValue().reset();
        }
        return writeTime;
    }

    /**
     * Meant as the last call: afterwards the staging map and the pairs are null. Pass-through mode
     * has nothing staged, so it only clears them.
     */
    public void flushAndDispose() {
        if (this.shouldBinResults && currentIntervalHasData) {
            flushStagedData(intervalWriteTime);
        }
        this.stagingAggregateMap = null;
        this.intervalPairs = null;
    }

    private void internalWriteData(QosDataBinnable dataset, long time, Float value, DataType dataType) {
        ValidationUtils.checkNull(dataset);
        ValidationUtils.checkNull(dataType);
        // Null values are written as 0, so the requester never receives a null value from this
        // class.
        if (value == null)
            value = 0F;
        binRequester.writeData(dataset, time, value, dataType);
    }
}

/*
 * Turns a time-ordered stream of up/down samples into an overall availability percentage and a
 * chart series. With a positive bin size, samples are averaged per bin; with zero or less, each
 * sample is its own 100 or 0 point. Callers add records, call endProcessing to close the last bin,
 * then read getSeries and getAverageAvailablityPercent; clear resets the instance for reuse.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class AvailabilityStatsProcessor {

    private int currentBinAvailPercentSum = 0;
    private int currentBinRecordCount = 0;
    /**
     * Despite its name, this is the timestamp that opens the current bin, and it is used as the x
     * value of that bin's point. Zero means no bin has started yet.
     */
    private long previousBinIntervalEndTime = 0;

    private long upRecords = 0;
    private long totalRecords = 0;
    private long previousSampleTime = 0;

    private final long sizeOfBinIntervalMillis;

    private final List<DataPointDto<Number, Number>> binAveragesSeries = new ArrayList<DataPointDto<Number, Number>>();

    public AvailabilityStatsProcessor(long sizeOfBinIntervalMillis) {
        this.sizeOfBinIntervalMillis = sizeOfBinIntervalMillis;
    }

    public void addRecord(long sampleTime, boolean wasUp) {
        // Only compares with the immediately preceding sample, so a repeated timestamp is dropped
        // only when it arrives back to back.
        if (previousSampleTime == sampleTime) {
            // Filter out any duplicate entries in the store
            return;
        }
        previousSampleTime = sampleTime;

        totalRecords++;
        int currentPercentage;
        if (wasUp) {
            currentPercentage = 100;
            upRecords++;
        } else {
            currentPercentage = 0;
        }

        if (sizeOfBinIntervalMillis > 0) {
            if (previousBinIntervalEndTime == 0) {
                previousBinIntervalEndTime = sampleTime;
            }
            currentBinRecordCount++;
            // The sample is counted before the boundary check, so a sample that crosses the
            // boundary falls into the bin it closes. With bin size 1000, samples 5000 up, 6000
            // down and 6001 up give one point (5000, 66.7). The next bin then opens at 6001 with
            // empty counters.
            currentBinAvailPercentSum += currentPercentage;

            // check if the current sample time has crossed the end (interval+1) of this bin
            if (sampleTime > previousBinIntervalEndTime + sizeOfBinIntervalMillis) {
                double avgAvailability = computeBinAverageAndResetCounters();
                binAveragesSeries.add(new DataPointDto<Number, Number>(previousBinIntervalEndTime, avgAvailability));
                previousBinIntervalEndTime = sampleTime;
            }
        } else {
            // not in intervals mode, just set to the current percentage
            binAveragesSeries.add(new DataPointDto<Number, Number>(sampleTime, (double) currentPercentage));
        }
    }

    public List<DataPointDto<Number, Number>> getSeries() {
        // Returns the internal list itself, so later addRecord, endProcessing or clear calls
        // change what the caller holds.
        return binAveragesSeries;
    }

    public double getAverageAvailablityPercent() {
        // Uses all non-duplicate records, not the bin averages. For example, 3 up out of 4 gives
        // 75.0, and no records give 0.0.
        return totalRecords > 0 ? (upRecords * 100.0) / totalRecords : 0.0;
    }

    /**
     * Adds one point for the still-open bin at its opening time. Without this call, samples after
     * the last boundary never reach the series.
     */
    public void endProcessing() {
        // take the percentage record for the current bin
        if (sizeOfBinIntervalMillis > 0 && totalRecords > 0) {
            double avgAvailablity = computeBinAverageAndResetCounters();
            binAveragesSeries.add(new DataPointDto<Number, Number>(previousBinIntervalEndTime, avgAvailablity));
        }
    }

    public void clear() {
        currentBinAvailPercentSum = 0;
        currentBinRecordCount = 0;
        previousBinIntervalEndTime = 0;

        upRecords = 0;
        totalRecords = 0;
        previousSampleTime = 0;

        binAveragesSeries.clear();
    }

    private double computeBinAverageAndResetCounters() {
        // An empty bin averages to 0.0 rather than dividing by zero.
        double average = currentBinRecordCount > 0 ? ((double) currentBinAvailPercentSum) / currentBinRecordCount : 0.0;

        currentBinAvailPercentSum = 0;
        currentBinRecordCount = 0;

        return average;
    }

}

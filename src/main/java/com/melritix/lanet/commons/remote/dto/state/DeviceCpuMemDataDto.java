/*
 * Holds a device's memory and CPU usage: byte counters, two time series of data points, and
 * integer averages and peaks. It has setters, so it is filled in step by step, and aggregate folds
 * a second instance into this one.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceCpuMemDataDto implements Serializable {

    private Long memoryUsed;
    private Long memoryFree;
    private List<DataPointDto> memoryDataset;
    private List<DataPointDto> cpuDataset;
    private int memUsedPercentAvg;
    private int cpuUsedPercentAvg;
    private int memUsedPeak;
    private int cpuUsedPeak;

    /**
     * Starts with zero memory counters and empty ArrayLists, so aggregate can call size and addAll
     * without null checks. The int averages and peaks keep Java's default of 0.
     */
    public DeviceCpuMemDataDto() {
        memoryUsed = 0L;
        memoryFree = 0L;
        memoryDataset = new ArrayList<>();
        cpuDataset = new ArrayList<>();
    }

    public List<DataPointDto> getMemoryDataset() {
        return memoryDataset;
    }

    public void setMemoryDataset(List<DataPointDto> memoryDataset) {
        this.memoryDataset = memoryDataset;
    }

    public List<DataPointDto> getCpuDataset() {
        return cpuDataset;
    }

    public void setCpuDataset(List<DataPointDto> cpuDataset) {
        this.cpuDataset = cpuDataset;
    }

    public Long getMemoryUsed() {
        return memoryUsed;
    }

    public void setMemoryUsed(Long memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    public Long getMemoryFree() {
        return memoryFree;
    }

    public void setMemoryFree(Long memoryFree) {
        this.memoryFree = memoryFree;
    }

    public int getMemUsedPercentAvg() {
        return memUsedPercentAvg;
    }

    public void setMemUsedPercentAvg(int memUsedPercentAvg) {
        this.memUsedPercentAvg = memUsedPercentAvg;
    }

    public int getCpuUsedPercentAvg() {
        return cpuUsedPercentAvg;
    }

    public void setCpuUsedPercentAvg(int cpuUsedPercentAvg) {
        this.cpuUsedPercentAvg = cpuUsedPercentAvg;
    }

    public int getMemUsedPeak() {
        return memUsedPeak;
    }

    public void setMemUsedPeak(int memUsedPeak) {
        this.memUsedPeak = memUsedPeak;
    }

    public int getCpuUsedPeak() {
        return cpuUsedPeak;
    }

    public void setCpuUsedPeak(int cpuUsedPeak) {
        this.cpuUsedPeak = cpuUsedPeak;
    }


    /**
     * Merges another sample into this one. Peaks become the larger of the two values. Each average
     * is weighted by its dataset's point count, and the other instance's points are then appended.
     * memoryUsed and memoryFree are not changed. A null argument fails at the first getter call.
     */
    public void aggregate(DeviceCpuMemDataDto aggregateCpuMemDataDto) {
        memUsedPeak = Math.max(memUsedPeak, aggregateCpuMemDataDto.getMemUsedPeak());
        cpuUsedPeak = Math.max(cpuUsedPeak, aggregateCpuMemDataDto.getCpuUsedPeak());

        final List<DataPointDto> memoryDataset2 = aggregateCpuMemDataDto.getMemoryDataset();
        final List<DataPointDto> cpuDataset2 = aggregateCpuMemDataDto.getCpuDataset();

        // These sums use the list sizes from before the append below, which is why the averages
        // must be computed first; appending first would count this instance's weight twice.
        final int memDataSetSize = memoryDataset.size() + memoryDataset2.size();
        final int cpuDataSetSize = cpuDataset.size() + cpuDataset2.size();

        if (memDataSetSize > 0) {
            // Integer division truncates. Example: avg 40 over 2 points merged with avg 70 over 1
            // point gives (80 + 70) / 3 = 50. Avg 41 over 3 points merged with 42 over 1 point
            // gives 165 / 4 = 41.
            memUsedPercentAvg = ((memUsedPercentAvg * memoryDataset.size()) + (aggregateCpuMemDataDto.getMemUsedPercentAvg() * memoryDataset2.size())) / memDataSetSize;
        } else {
            // When neither side has any points, the average is reset to 0 rather than dividing by
            // zero.
            memUsedPercentAvg = 0;
        }
        if (cpuDataSetSize > 0) {
            cpuUsedPercentAvg = ((cpuUsedPercentAvg * cpuDataset.size()) + (aggregateCpuMemDataDto.getCpuUsedPercentAvg() * cpuDataset2.size())) / cpuDataSetSize;
        } else {
            cpuUsedPercentAvg = 0;
        }

        // The list was either created by the constructor or installed by a setter, and it must
        // support adding; a list that cannot be added to makes addAll throw.
        memoryDataset.addAll(memoryDataset2);
        cpuDataset.addAll(cpuDataset2);

    }

}

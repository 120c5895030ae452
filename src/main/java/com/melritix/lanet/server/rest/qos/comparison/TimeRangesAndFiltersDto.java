package com.melritix.lanet.server.rest.qos.comparison;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the set of timeranges and selected devices. So for a monthly comparison between February and March,
 * this would contain february timeranges and march timeranges, as well as filters for each particular month/timerange
 * that were specified by the user (whether or not they were used).
 */
public class TimeRangesAndFiltersDto {
    /**
     * Keyed by a whole list of ranges, so a lookup needs an equal list with the same ranges in the
     * same order.
     */
    private final Map<List<TimeRange>, Set<DeviceSerial>> timeRangesToDeviceSerials;
    private final List<Map<DeviceSerial, TimeFilter>> timeFilters;

    /**
     * Both arguments are stored as given, without null checks or copies. Changes a caller makes to
     * them later show through the getters.
     */
    public TimeRangesAndFiltersDto(Map<List<TimeRange>, Set<DeviceSerial>> timeRangesToDeviceSerials,
                                   List<Map<DeviceSerial, TimeFilter>> timeFilters) {
        this.timeRangesToDeviceSerials = timeRangesToDeviceSerials;
        this.timeFilters = timeFilters;
    }

    public Map<List<TimeRange>, Set<DeviceSerial>> getTimeRangesToDeviceSerials() {
        return timeRangesToDeviceSerials;
    }

    /**
     * List.get throws IndexOutOfBoundsException when index is outside the list.
     */
    public Map<DeviceSerial, TimeFilter> getTimeFiltersByIndex(int index) {
        return timeFilters.get(index);
    }

    public List<Map<DeviceSerial, TimeFilter>> getTimeFilters() {
        return timeFilters;
    }
}

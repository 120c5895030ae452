/*
 * Serializable, value-style key that identifies one flow report request in the report cache. It
 * combines the requesting user, the devices they may view, the target device and interface, sort,
 * direction, time window, search text and several enum options. Enum options are held in
 * EnumCacheKey wrappers and unwrapped by the getters, so callers deal only in the plain enum
 * types. When the bin duration is five minutes, the constructor replaces the time window with a
 * normalized one. equals and hashCode compare every field, so requests whose stored windows match
 * hit the same cache entry, and setTimeRange derives a sibling key for another window.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class FlowReportCacheKey implements Serializable {

    /**
     * Compared with Set.equals, so the order in which devices were added does not matter, but a
     * different set of viewable devices gives a different key even for the same user and query.
     */
    private final Set<DeviceSerial> viewableDevices;
    private final String userName;
    private final DeviceSerial deviceSerial;
    private final String deviceInterface;
    private final EnumCacheKey<TotalDataSortBy> dataSortBy;
    private final String direction;
    /**
     * Start and end hold the values left after the optional five-minute normalization, so they may
     * differ from the constructor arguments; ReportCacheManager.get compares endTime with the
     * current clock.
     */
    private final Long startTime;
    private final Long endTime;
    private final EnumCacheKey<ReportTypeDto> reportTypeDto;
    private final String flexSearchString;
    private final EnumCacheKey<FlowTechnologyType> flowTechType;
    private final EnumCacheKey<BusinessHoursRange> businessHoursRange;
    private final EnumCacheKey<FlowBinDuration> binDuration;
    private final EnumCacheKey<ChartType> chartType;

    /**
     * Every argument is passed to ValidationUtils.checkNull before any field is assigned; the Long
     * times are checked too, so the normalization call below receives non-null values.
     */
    public FlowReportCacheKey(String userName, Set<DeviceSerial> viewableDevices, ReportTypeDto reportTypeDto, DeviceSerial deviceSerial, String deviceInterface,
            TotalDataSortBy dataSortBy, String direction, Long startTime, Long endTime, String flexSearchString, FlowTechnologyType flowTechType,
            BusinessHoursRange businessHoursRange, FlowBinDuration binDuration, ChartType chartType) {
        ValidationUtils.checkNull(userName);
        ValidationUtils.checkNull(reportTypeDto);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceInterface);
        ValidationUtils.checkNull(viewableDevices);
        ValidationUtils.checkNull(dataSortBy);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(startTime);
        ValidationUtils.checkNull(endTime);
        ValidationUtils.checkNull(flexSearchString);
        ValidationUtils.checkNull(flowTechType);
        ValidationUtils.checkNull(businessHoursRange);
        ValidationUtils.checkNull(binDuration);
        ValidationUtils.checkNull(chartType);
        this.userName = userName;
        this.deviceSerial = deviceSerial;
        this.deviceInterface = deviceInterface;
        this.viewableDevices = viewableDevices;
        // Enum arguments are stored wrapped in EnumCacheKey; equals and hashCode use the wrapper's
        // own equals and hashCode, and each getter calls get() to hand back the plain enum.
        this.dataSortBy = new EnumCacheKey<>(dataSortBy);
        this.direction = direction;
        this.reportTypeDto = new EnumCacheKey<>(reportTypeDto);
        this.flexSearchString = flexSearchString;
        this.flowTechType = new EnumCacheKey<>(flowTechType);
        this.businessHoursRange = new EnumCacheKey<>(businessHoursRange);
        this.binDuration = new EnumCacheKey<>(binDuration);
        this.chartType = new EnumCacheKey<>(chartType);
        
        // normalize the start time and end time so that granularity is 5 minutes          
        if (binDuration.equals(FlowBinDuration.FIVE_MINUTES)) {
            // Start and end are taken from the TimeRange returned by
            // DateTimeUtils.normalizeToFiveMins, so any raw windows it maps to the same range
            // yield equal keys.
            TimeRange normalizedTimeRange = DateTimeUtils.normalizeToFiveMins(startTime, endTime);
            this.startTime = normalizedTimeRange.getStartMillis();
            this.endTime = normalizedTimeRange.getEndMillis();
        } else {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Despite the setter-style name, this returns a new key and leaves this one unchanged. All
     * other fields are copied, the enum wrappers are unwrapped with get(), and the full
     * constructor runs again, so the null checks and five-minute normalization also apply to the
     * new times.
     */
    public FlowReportCacheKey setTimeRange(Long startTime, Long endTime) {
        return new FlowReportCacheKey(this.userName, this.viewableDevices, this.reportTypeDto.get(), this.deviceSerial, this.deviceInterface, this.dataSortBy.get(),
                this.direction, startTime, endTime, this.flexSearchString, this.flowTechType.get(), this.businessHoursRange.get(), this.binDuration.get(), this.chartType.get());
    }

    public Set<DeviceSerial> getViewableDevices() {
        return viewableDevices;
    }

    @Override
    public String toString() {
        // Shows only the report type, times and flex search text, not the user or devices;
        // ReportCacheLoader and ReportCacheManager put this text in their log messages.
        return "CacheKey: ReportType->" + reportTypeDto.get().name() + ", startTime->" + startTime + ", endTime->" + endTime + ", flexSearch->" + flexSearchString;
    }

    public String getUserName() {
        return userName;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceInterface() {
        return deviceInterface;
    }

    public TotalDataSortBy getDataSortBy() {
        return dataSortBy.get();
    }

    public String getDirection() {
        return direction;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public ReportTypeDto getReportTypeDto() {
        return reportTypeDto.get();
    }

    public String getFlexSearchString() {
        return flexSearchString;
    }

    public FlowTechnologyType getFlowTechType() {
        return flowTechType.get();
    }
    
    public BusinessHoursRange getBusinessHoursRange() {
        return businessHoursRange.get();
    }

    public FlowBinDuration getBinDuration() {
        return binDuration.get();
    }

    public ChartType getChartType() {
        return chartType.get();

    }

    /**
     * Mixes the same fourteen fields that equals compares, each step multiplying by 31 and adding
     * the field's hash (0 when null), so equal keys hash alike. The viewableDevices contribution
     * is the set's hash, the sum of its element hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((binDuration == null) ? 0 : binDuration.hashCode());
        result = prime * result + ((businessHoursRange == null) ? 0 : businessHoursRange.hashCode());
        result = prime * result + ((chartType == null) ? 0 : chartType.hashCode());
        result = prime * result + ((dataSortBy == null) ? 0 : dataSortBy.hashCode());
        result = prime * result + ((deviceInterface == null) ? 0 : deviceInterface.hashCode());
        result = prime * result + ((deviceSerial == null) ? 0 : deviceSerial.hashCode());
        result = prime * result + ((direction == null) ? 0 : direction.hashCode());
        result = prime * result + ((endTime == null) ? 0 : endTime.hashCode());
        result = prime * result + ((flexSearchString == null) ? 0 : flexSearchString.hashCode());
        result = prime * result + ((flowTechType == null) ? 0 : flowTechType.hashCode());
        result = prime * result + ((reportTypeDto == null) ? 0 : reportTypeDto.hashCode());
        result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        result = prime * result + ((viewableDevices == null) ? 0 : viewableDevices.hashCode());
        return result;
    }

    /**
     * Requires the exact same runtime class, then compares the fields one by one in alphabetical
     * order and returns false at the first mismatch; each null branch treats two nulls as equal.
     * The Long times are compared with equals, so the stored values, not the constructor
     * arguments, decide equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FlowReportCacheKey other = (FlowReportCacheKey) obj;
        if (binDuration == null) {
            if (other.binDuration != null) {
                return false;
            }
        } else if (!binDuration.equals(other.binDuration)) {
            return false;
        }
        if (businessHoursRange == null) {
            if (other.businessHoursRange != null) {
                return false;
            }
        } else if (!businessHoursRange.equals(other.businessHoursRange)) {
            return false;
        }
        if (chartType == null) {
            if (other.chartType != null) {
                return false;
            }
        } else if (!chartType.equals(other.chartType)) {
            return false;
        }
        if (dataSortBy == null) {
            if (other.dataSortBy != null) {
                return false;
            }
        } else if (!dataSortBy.equals(other.dataSortBy)) {
            return false;
        }
        if (deviceInterface == null) {
            if (other.deviceInterface != null) {
                return false;
            }
        } else if (!deviceInterface.equals(other.deviceInterface)) {
            return false;
        }
        if (deviceSerial == null) {
            if (other.deviceSerial != null) {
                return false;
            }
        } else if (!deviceSerial.equals(other.deviceSerial)) {
            return false;
        }
        if (direction == null) {
            if (other.direction != null) {
                return false;
            }
        } else if (!direction.equals(other.direction)) {
            return false;
        }
        if (endTime == null) {
            if (other.endTime != null) {
                return false;
            }
        } else if (!endTime.equals(other.endTime)) {
            return false;
        }
        if (flexSearchString == null) {
            if (other.flexSearchString != null) {
                return false;
            }
        } else if (!flexSearchString.equals(other.flexSearchString)) {
            return false;
        }
        if (flowTechType == null) {
            if (other.flowTechType != null) {
                return false;
            }
        } else if (!flowTechType.equals(other.flowTechType)) {
            return false;
        }
        if (reportTypeDto == null) {
            if (other.reportTypeDto != null) {
                return false;
            }
        } else if (!reportTypeDto.equals(other.reportTypeDto)) {
            return false;
        }
        if (startTime == null) {
            if (other.startTime != null) {
                return false;
            }
        } else if (!startTime.equals(other.startTime)) {
            return false;
        }
        if (userName == null) {
            if (other.userName != null) {
                return false;
            }
        } else if (!userName.equals(other.userName)) {
            return false;
        }
        // Last comparison is the viewable device set, so keys with different user names or
        // different device sets are unequal even when every other parameter matches.
        if (viewableDevices == null) {
            if (other.viewableDevices != null) {
                return false;
            }
        } else if (!viewableDevices.equals(other.viewableDevices)) {
            return false;
        }
        return true;
    }

}

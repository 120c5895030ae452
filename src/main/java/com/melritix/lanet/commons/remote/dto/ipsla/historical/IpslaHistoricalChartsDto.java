/*
 * Collects one device's historical IP SLA charts, along with its serial, its name and the
 * requested start and end dates. The jitter, video and basic accessors all delegate to the single
 * IpslaChartsDto created with the object: setters write into that container and getters read from
 * it. A cancelled flag starts false and is part of what this result carries back.
 */
package com.melritix.lanet.commons.remote.dto.ipsla.historical;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicChartDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterChartDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoChartDto;
import com.melritix.lanet.commons.remote.request.Result;

import java.util.Date;

public class IpslaHistoricalChartsDto implements Result {

    private DeviceSerial deviceSerial;
    private String deviceName;
    /**
     * Created once and never replaced, since this class has no setter for it. getChartDto
     * therefore returns the same container that the delegating setters fill.
     */
    private IpslaChartsDto chartDto = new IpslaChartsDto();
    private Date start;
    private Date end;
    private boolean cancelled = false;

    /**
     * Only the serial and the name go through ValidationUtils.checkNull. start and end are stored
     * as given, with no check, so they may be null. The Date references are kept as they are, not
     * copied.
     */
    public IpslaHistoricalChartsDto(DeviceSerial deviceSerial, String deviceName, Date start, Date end) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceName);
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.start = start;
        this.end = end;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() { return deviceName; }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public IpslaChartsDto getChartDto() { return chartDto; }

    /**
     * Reads straight from the shared container and returns whatever it holds at the moment; no
     * local copy is kept.
     */
    public IpslaJitterChartDto getJitterDto() {
        return chartDto.getJitterDto();
    }

    public void setJitterDto(IpslaJitterChartDto jitterDto) {
        this.chartDto.setJitterDto(jitterDto);
    }

    public IpslaVideoChartDto getVideoDto() {
        return chartDto.getVideoDto();
    }

    public void setVideoDto(IpslaVideoChartDto videoDto) {
        chartDto.setVideoDto(videoDto);
    }

    public IpslaBasicChartDto getBasicDto() {
        return chartDto.getBasicDto();
    }

    public void setBasicDto(IpslaBasicChartDto basicDto) {
        chartDto.setBasicDto(basicDto);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

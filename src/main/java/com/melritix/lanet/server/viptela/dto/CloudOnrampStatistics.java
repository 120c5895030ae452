/*
 * Immutable record of one cloud on-ramp measurement from a device interface for an application. It
 * carries the VPN, exit type, site and quality values (score, latency, loss) and an entry time in
 * nanoseconds. As a TimedRecord it exposes that time through getTimeStampInNanos.
 * withTimeStampInNanos re-stamps it by building a new instance rather than changing this one.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.viptela.influx.TimedRecord;

import net.jcip.annotations.Immutable;

@Immutable
public final class CloudOnrampStatistics implements TimedRecord {
    private final Long entryTimeNanos;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final String application;
    private final Long vpnId;
    private final String exitType;
    private final Long vqoeScore;
    /**
     * Held as Number, so callers may supply integer or floating values and readers must convert
     * them explicitly.
     */
    private final Number latency;
    private final Number loss;
    private final Long siteId;

    public CloudOnrampStatistics(Long entryTimeNanos, DeviceSerial deviceSerial, String interfaceName, String application, Long vpnId, Long vqoeScore, Number latency, Number loss, String exitType, Long siteId) {
        // Only six of the ten arguments go through this check. vqoeScore, latency, loss and siteId
        // are stored without it, so readers of those getters should be ready for null.
        ValidationUtils.checkAllNull(entryTimeNanos, deviceSerial, interfaceName, application, vpnId, exitType);
        this.entryTimeNanos = entryTimeNanos;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.application = application;
        this.vpnId = vpnId;
        this.vqoeScore = vqoeScore;
        this.latency = latency;
        this.loss = loss;
        this.exitType = exitType;
        this.siteId = siteId;

    }

    public Long getEntryTimeNanos() {
        return entryTimeNanos;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getApplication() {
        return application;
    }

    public Long getVpnId() {
        return vpnId;
    }

    public Long getVqoeScore() {
        return vqoeScore;
    }

    public Number getLatency() {
        return latency;
    }

    public Number getLoss() {
        return loss;
    }

    public String getExitType() {
        return exitType;
    }

    public Long getSiteId() {
        return siteId;
    }

    /**
     * Unboxes entryTimeNanos, so a record built with a null entry time would throw
     * NullPointerException here.
     */
    @Override
    public long getTimeStampInNanos() {
        return entryTimeNanos;
    }

    /**
     * Returns a copy that differs only in its timestamp. The other nine fields are passed through
     * unchanged and the original record is left as it was.
     */
    @Override
    public TimedRecord withTimeStampInNanos(long timeStampNanos) {
        return new CloudOnrampStatistics(timeStampNanos, deviceSerial, interfaceName, application, vpnId, vqoeScore, latency, loss, exitType, siteId);
    }
}

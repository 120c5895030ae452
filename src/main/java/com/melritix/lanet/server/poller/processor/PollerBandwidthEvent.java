/*
 * Immutable, serializable bandwidth event carrying a poll time in milliseconds, a device serial
 * and the per-interface records. It is delivered to PollerBandwidthListener implementations such
 * as BandwidthStoreInserter, which uses the serial to pick its per-device template.
 */
package com.melritix.lanet.server.poller.processor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class PollerBandwidthEvent implements Serializable {
    private final long timeMillis;
    private final DeviceSerial deviceSerial;
    private final ImmutableList<PollerBandwidthRecord> records;

    /**
     * The device serial and records must be non-null; timeMillis is not checked, so zero or
     * negative times are accepted.
     */
    public PollerBandwidthEvent(long timeMillis, DeviceSerial deviceSerial, List<PollerBandwidthRecord> records) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(records);

        this.timeMillis = timeMillis;
        this.deviceSerial = deviceSerial;
        this.records = CollectionUtils.toImmutableList(records);
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public ImmutableList<PollerBandwidthRecord> getRecords() {
        return records;
    }

    /**
     * Keeps the time and device and replaces only the records, going through the constructor again
     * so the same null checks apply.
     */
    public PollerBandwidthEvent withRecords(List<PollerBandwidthRecord> records) {
        ValidationUtils.checkNull(records);
        return new PollerBandwidthEvent(timeMillis, deviceSerial, records);
    }
}

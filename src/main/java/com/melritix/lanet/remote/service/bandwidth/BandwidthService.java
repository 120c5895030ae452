package com.melritix.lanet.remote.service.bandwidth;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/** Notifies listeners when bandwidth data is received for network or LAN devices. */
public interface BandwidthService {

    void addBandwidthListener(BandwidthListener listener);

    void removeBandwidthListener(BandwidthListener listener);

    /**
     * LAN listeners are tied to a device serial. The matching remove call takes the serial as well
     * as the listener.
     */
    void addLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener listener);

    void removeLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener listener);
}

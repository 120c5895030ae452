/*
 * Mirrors the four BandwidthService registration methods and adds to each an AsyncCallback<Void>
 * that signals completion without a value; LAN listeners are registered per DeviceSerial, the
 * others with no device.
 */
package com.melritix.lanet.remote.service.bandwidth;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface BandwidthServiceAsync {

    void addBandwidthListener(BandwidthListener listener, AsyncCallback<Void> callback);

    void removeBandwidthListener(BandwidthListener listener, AsyncCallback<Void> callback);

    void addLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener listener, AsyncCallback<Void> callback);

    void removeLanBandwidthListener(DeviceSerial deviceSerial, LanBandwidthListener listener, AsyncCallback<Void> callback);
}

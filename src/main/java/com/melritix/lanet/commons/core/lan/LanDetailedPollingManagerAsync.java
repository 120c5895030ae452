/*
 * Callback form of LanDetailedPollingManager: the same start and stop operations, with each
 * outcome reported through an AsyncCallback of Void.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface LanDetailedPollingManagerAsync {

    void stopPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingListener, AsyncCallback<Void> callback);

    void startPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingListener, AsyncCallback<Void> callback);
}

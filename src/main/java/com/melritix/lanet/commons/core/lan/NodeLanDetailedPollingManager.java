package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Set;

/**
 * Lets listeners register for detailed polling events and sets which devices are polled.
 */
public interface NodeLanDetailedPollingManager {

  /**
   * Adds a <code>LanDetailedPollingManagerListener</code> to this detailed polling manager
   *
   * @param listener the <code>LanDetailedPollingManagerListener</code> to add
   */
  void addListener(LanDetailedPollingManagerListener listener);

  /**
   * Removes a <code>LanDetailedPollingManagerListener</code> from this detailed polling manager.
   *
   * @param listener the <code>LanDetailedPollingManagerListener</code> to remove
   */
  void removeListener(LanDetailedPollingManagerListener listener);

  /**
   * Takes the full set of devices to poll, not an addition to it.
   */
  void setPollingDevices(Set<DeviceSerial> deviceSerials);

}

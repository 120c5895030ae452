/*
 * Carries the device parameters for a timer-driven command. The serial comes from those
 * parameters, not from a field of its own.
 */
package com.melritix.lanet.remote.netflow.request;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;

public class NFTimerRequest extends NFRequest {

  private final DeviceInfoRequestParameters deviceInfoRequestParameters;

  public NFTimerRequest(Object source, NFCommands type, DeviceInfoRequestParameters deviceInfoRequestParameters) {
    super(source, type);

    checkNull(deviceInfoRequestParameters);

    this.deviceInfoRequestParameters = deviceInfoRequestParameters;
  }

  /**
   * Same lookup as getDeviceSerial in NFGrabRequest, named differently.
   */
  public DeviceSerial getSerial() {
    return deviceInfoRequestParameters.getDeviceSerial();
  }

  public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
    return deviceInfoRequestParameters;
  }

}

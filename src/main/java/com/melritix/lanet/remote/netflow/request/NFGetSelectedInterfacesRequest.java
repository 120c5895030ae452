/*
 * Builds a request for the selected interfaces of one device at a given query time. It accepts
 * only the GET_SELECTED_INTERFACES command and exposes its device serial through NFDeviceRequest.
 */
package com.melritix.lanet.remote.netflow.request;

import static com.melritix.commons.util.ValidationUtils.checkNegative;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceRequest;

public class NFGetSelectedInterfacesRequest extends NFRequest implements NFDeviceRequest {

  private final long queryTime;
  private final DeviceSerial deviceSerial;

  public NFGetSelectedInterfacesRequest(String source, NFCommands type, long queryTime, DeviceSerial deviceSerial) {
    super(source, type);

    // The serial and query time go through the shared validation helpers before the command type
    // is looked at.
    checkNull(deviceSerial);
    checkNegative(queryTime);

    // Any other command type ends in an IllegalArgumentException, so no object is built for it and
    // the final fields are never assigned.
    if (type == NFCommands.GET_SELECTED_INTERFACES) {
      this.queryTime = queryTime;
      this.deviceSerial = deviceSerial;
    } else {
      throw new IllegalArgumentException(type.toString() + " is not a supported command type");
    }
  }

  public long getQueryTime() {
    return this.queryTime;
  }

  @Override
  public DeviceSerial getDeviceSerial() {
    return this.deviceSerial;
  }

}

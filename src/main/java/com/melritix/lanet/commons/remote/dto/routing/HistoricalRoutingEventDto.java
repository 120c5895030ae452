/*
 * Extends the historical routing record with a pair of values of caller-chosen type T that is
 * given as statusChangePair. Every other field is handed to the parent constructor unchanged.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.util.Date;

public class HistoricalRoutingEventDto<T> extends HistoricalRoutingDto {

  /**
   * Stored exactly as passed, with no null check, so it may be null.
   */
  private final ImmutablePair<T, T> statusChangePair;

  public HistoricalRoutingEventDto(final Date eventDate, final DeviceSerial deviceSerial, final String hostDeviceName, final String hostDeviceAddress,
    final String neighborAddress, final String interfaceName, final RoutingProtocol protocol, final RoutingNeighborStatus status,
    final ImmutablePair<T, T> statusChangePair) {
    super(eventDate, deviceSerial, hostDeviceName, hostDeviceAddress, neighborAddress, interfaceName, protocol, status);

    this.statusChangePair = statusChangePair;
  }

  public ImmutablePair<T, T> getStatusChangePair() {
    return statusChangePair;
  }

}

/*
 * Pairs a class chart DTO with the query key that produced it, so the chart can be handed on as a
 * data event. The constructor reads the device serial and path out of the DTO once and keeps them,
 * while getObjectPair reads the DTO again on each call.
 */
package com.melritix.lanet.commons.remote.dto.qos.clazz;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QueryKey;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.remote.dto.DataEvent;
import com.melritix.lanet.commons.remote.dto.QueryKeyDataEvent;

import java.util.Collection;

public class QosClassChartDataEvent implements DataEvent, QueryKeyDataEvent {
  private final DeviceSerial serial;
  private final QueryKey key;
  private final Collection<String> path;
  private final QosClassChartDto dto;

  /**
   * dto goes through checkNull before any field is read from it, but key is stored unchecked, so
   * getQueryKey may return null.
   */
  public QosClassChartDataEvent(QueryKey key, QosClassChartDto dto) {
    ValidationUtils.checkNull(dto);
    this.serial = dto.getDeviceSerial();
    this.path = dto.getPath();
    this.key = key;
    this.dto =dto;
  }

  public QosClassChartDto getQosClassChartDto() {
    return dto;
  }

  public DeviceSerial getSerial() {
    return serial;
  }

  public Collection<String> getPath() {
    return path;
  }

  public QosObjectPair getObjectPair() {
    return dto.getObjectPair();
  }

  @Override
  public QueryKey getQueryKey() {
    return key;
  }
}

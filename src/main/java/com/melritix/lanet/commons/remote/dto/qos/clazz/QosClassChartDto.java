/*
 * Holds chart data for one device and path: identity fields set at construction, plus a collection
 * of datasets that can be appended to one at a time or in bulk, or replaced wholesale. Getters
 * return the live collections, not copies.
 */
package com.melritix.lanet.commons.remote.dto.qos.clazz;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class QosClassChartDto implements Serializable {

  private DeviceSerial deviceSerial;
  private String deviceName;
  private Collection<String> path = new ArrayList<>();
  private QosObjectPair objectPair;
  /**
   * Starts as an empty list so that addDataSet and addDataSets work before any setDatasets call.
   */
  private Collection<QosDatasetDto> datasets = new ArrayList<>();

  /**
   * deviceSerial, deviceName and path pass checkNull but objectPair does not, so getObjectPair may
   * return null. The path collection is kept as given, so later changes the caller makes show
   * through getPath.
   */
  public QosClassChartDto(DeviceSerial deviceSerial, String deviceName, Collection<String> path, QosObjectPair objectPair) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(deviceName);
    ValidationUtils.checkNull(path);

    this.deviceSerial = deviceSerial;
    this.deviceName = deviceName;
    this.path = path;
    this.objectPair = objectPair;
  }

  public void addDataSet(QosDatasetDto dataset) {
    ValidationUtils.checkNull(dataset);

    datasets.add(dataset);
  }

  public void addDataSets(Collection<QosDatasetDto> datasets) {
    ValidationUtils.checkNull(datasets);

    this.datasets.addAll(datasets);
  }

  /**
   * Swaps in the caller's collection itself, so later addDataSet calls append into it and it must
   * accept additions.
   */
  public void setDatasets(Collection<QosDatasetDto> datasets) {
    ValidationUtils.checkNull(datasets);

    this.datasets = datasets;
  }

  public Collection<QosDatasetDto> getDatasets() {
    return datasets;
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public Collection<String> getPath() {
    return path;
  }

  public QosObjectPair getObjectPair() {
    return objectPair;
  }
}

/*
 * Holds one QoS policy's historical charts for a device interface and direction, keyed by chart
 * type. merge works from an optional target policy name and from which side has the latest data
 * point. It then combines the two chart maps, adopts the incoming policy wholesale, or keeps this
 * one. colorDto colors each chart's datasets, interface bandwidth and error series.
 */
package com.melritix.lanet.commons.remote.dto.qos.historical;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.request.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class QosHistoricalPolicyDto implements Result, NodeResult {

  private DeviceSerial deviceSerial;
  private String deviceName;
  private String interfaceName;
  private InterfaceDirection direction;
  private String policyName;
  private Map<QosChartType, QosChartDto> chartMap = new HashMap<>();
  private boolean cancelled = false;

  /**
   * direction and policyName start null and are set separately. merge treats two null policy names
   * as the same policy, but a null name never equals a target name.
   */
  public QosHistoricalPolicyDto(DeviceSerial deviceSerial, String deviceName, String interfaceName) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(deviceName);
    ValidationUtils.checkNull(interfaceName);

    this.deviceSerial = deviceSerial;
    this.deviceName = deviceName;
    this.interfaceName = interfaceName;
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public InterfaceDirection getDirection() {
    return direction;
  }

  public String getPolicyName() {
    return policyName;
  }

  public Map<QosChartType, QosChartDto> getChartMap() {
    return chartMap;
  }

  public void setDirection(InterfaceDirection direction) {
    this.direction = direction;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public void setChartMap(Map<QosChartType, QosChartDto> chartMap) {
    this.chartMap = chartMap;
  }

  public void addChartDto(QosChartType chartType, QosChartDto chartDto) {
    chartMap.put(chartType, chartDto);
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  /**
   * A null policy is skipped, so callers can pass an unset chosen policy straight through.
   */
  public static void colorDto(ColorsService colorsService, QosHistoricalPolicyDto dtos) {
    if (dtos != null) {
      for (QosChartDto dto : dtos.getChartMap().values()) {
        ColorUtils.colorDatasets(colorsService, dto.getDatasets());
        ColorUtils.colorDataset(colorsService, dto.getInterfaceBw());
        ColorUtils.colorDataset(colorsService, dto.getError());
      }
    }
  }

  /**
   * Finds the largest x across all data points on each side, comparing them as doubles, then picks
   * one of several outcomes from the target name, the policy names and those two maxima.
   */
  public void merge(QosHistoricalPolicyDto dto, String targetPolicyName) {
    if (dto == null) {
      return;
    }

    // Find the latest data point of the current policy object
    Number thisLastDataPoint = -1D;
    // Scans every data point of every dataset; a policy with no points keeps -1.
    for (QosChartDto chartDto : this.chartMap.values()) {
      for (QosDatasetDto datasetDto : chartDto.getDatasets()) {
        for (DataPointDto dataPoint : datasetDto.getDataPoints()) {
          Number x = dataPoint.getX();
          if (x.doubleValue() > thisLastDataPoint.doubleValue()) {
            thisLastDataPoint = x;
          }
        }
      }
    }

    // Find the latest data point of the incoming dto
    Number dtoLastDataPoint = -2D;
    // Starts at -2, below this side's -1, so when neither side has points dtoHasMostCurrentData is
    // false and this side is kept. A tie on the largest x also keeps this side.
    for (QosChartDto chartDto : dto.chartMap.values()) {
      for (QosDatasetDto datasetDto : chartDto.getDatasets()) {
        for (DataPointDto dataPoint : datasetDto.getDataPoints()) {
          Number x = dataPoint.getX();
          if (x.doubleValue() > dtoLastDataPoint.doubleValue()) {
            dtoLastDataPoint = x;
          }
        }
      }
    }

    boolean shouldMatchTargetPolicy = targetPolicyName != null;
    boolean thisIsTargetPolicy = shouldMatchTargetPolicy && targetPolicyName.equals(this.policyName);
    boolean dtoIsTargetPolicy = shouldMatchTargetPolicy && targetPolicyName.equals(dto.policyName);
    boolean differentPolicies = !Objects.equals(this.policyName, dto.policyName);
    boolean dtoHasMostCurrentData = dtoLastDataPoint.doubleValue() > thisLastDataPoint.doubleValue();

    // With a target name there are four cases. Both sides are the target: the chart maps are
    // combined. Only the incoming side is the target: it replaces this one entirely. Neither is
    // the target and the incoming side has newer data: its identity fields are taken, and its
    // charts too only when the names differ. This side alone is the target: nothing changes.
    if (shouldMatchTargetPolicy) {
      if (thisIsTargetPolicy && dtoIsTargetPolicy) {
        mergePolicies(dto);
      } else if (dtoIsTargetPolicy) { // We want to use the incoming dto over our current policy
        this.deviceSerial = dto.deviceSerial;
        this.deviceName = dto.deviceName;
        this.interfaceName = dto.interfaceName;
        this.direction = dto.direction;
        this.policyName = dto.policyName;
        // The map is cleared and refilled rather than reassigned, so this map instance is kept,
        // but it now holds the incoming QosChartDto objects themselves.
        this.chartMap.clear();
        this.chartMap.putAll(dto.chartMap);
      } else if (!thisIsTargetPolicy && dtoHasMostCurrentData) {
        this.deviceSerial = dto.deviceSerial;
        this.deviceName = dto.deviceName;
        this.interfaceName = dto.interfaceName;
        this.direction = dto.direction;
        this.policyName = dto.policyName;
        if (differentPolicies) {
          this.chartMap.clear();
          this.chartMap.putAll(dto.chartMap);
        }
      }
    } else {
      // Data from the incoming dto is more current than this one, take it over any that we already have
      if (dtoHasMostCurrentData) {
        this.deviceSerial = dto.deviceSerial;
        this.deviceName = dto.deviceName;
        this.interfaceName = dto.interfaceName;
        this.direction = dto.direction;
        this.policyName = dto.policyName;
        if (differentPolicies) {
          this.chartMap.clear();
          this.chartMap.putAll(dto.chartMap);
        }
      }
      // Policies with the same name, or both unnamed, always combine chart maps after any identity
      // takeover. Example: this side's last x is 100, the incoming side's is 200, and both are
      // named P, so the identity fields come from the incoming side and then the charts are
      // merged.
      if (!differentPolicies) {
        mergePolicies(dto);
      }
    }

  }

  /**
   * Used by QosHistoricalChartDto.merge; with no target, only the policy names and the latest x
   * decide the outcome.
   */
  public void merge(QosHistoricalPolicyDto dto) {
    this.merge(dto, null);
  }

  /**
   * A chart type missing here takes the incoming object by reference; a chart type present on both
   * sides merges into the existing QosChartDto.
   */
  private void mergePolicies(QosHistoricalPolicyDto dto) {
    for (Map.Entry<QosChartType, QosChartDto> e : dto.chartMap.entrySet()) {
      QosChartType chartType = e.getKey();
      QosChartDto chartDto = e.getValue();

      QosChartDto currentDto = this.chartMap.get(chartType);
      if (currentDto == null) {
        currentDto = chartDto;
        this.chartMap.put(chartType, currentDto);
      } else {
        currentDto.merge(chartDto);
      }
    }
  }

}

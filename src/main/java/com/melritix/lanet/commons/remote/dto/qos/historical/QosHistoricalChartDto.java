/*
 * Carries one historical QoS chart result for a device interface, time range and chart type. It
 * holds charts keyed by QosChartType, the chosen in and out policy results, every in and out
 * policy result keyed by name, and cancellation and error state. merge folds in another result
 * with the same serial, interface name and chart type, so separately built results can be
 * combined. colorDto then colors the datasets of the interface charts and of the chosen policies.
 * Most collections are handed out live rather than copied.
 */
package com.melritix.lanet.commons.remote.dto.qos.historical;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.ColorUtils;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.request.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class QosHistoricalChartDto implements Result, NodeResult {

  private final DeviceSerial deviceSerial;
  /**
   * Not final because merge may replace a placeholder name with the incoming one.
   */
  private String deviceName;
  private final String interfaceName;
  private final Date start;
  private final Date end;
  private final QoSHistoricalChartType chartType;

  /**
   * Setters copy their input into new lists. The private add methods append only names that are
   * not already present.
   */
  private Collection<String> inPolicyNames = new ArrayList<>();
  private Collection<String> outPolicyNames = new ArrayList<>();
  private Map<QosChartType, QosChartDto> chartMap = new HashMap<>();
  /**
   * The chosen policy results for each direction; they stay null until set or taken over by merge.
   */
  private QosHistoricalPolicyDto inPolicyDto = null;
  private QosHistoricalPolicyDto outPolicyDto = null;
  private boolean cancelled = false;
  private Throwable throwable = null;

  /**
   * Final maps: the setAll methods clear and refill them instead of swapping the reference, so a
   * map obtained earlier from a getter stays current.
   */
  private final Map<String, QosHistoricalPolicyDto> allInPolicyDtos = new HashMap<>();
  private final Map<String, QosHistoricalPolicyDto> allOutPolicyDtos = new HashMap<>();

  /**
   * serial, name and interface name pass checkNull, but start, end and chartType do not. merge
   * compares chartType with Objects.equals, so two null chart types count as a match.
   */
  public QosHistoricalChartDto(DeviceSerial deviceSerial, String deviceName, String interfaceName, Date start, Date end, QoSHistoricalChartType chartType) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(deviceName);
    ValidationUtils.checkNull(interfaceName);

    this.deviceSerial = deviceSerial;
    this.deviceName = deviceName;
    this.interfaceName = interfaceName;

    this.start = start;
    this.end = end;
    this.chartType = chartType;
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

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  public Collection<String> getInPolicyNames() {
    return inPolicyNames;
  }

  public Collection<String> getOutPolicyNames() {
    return outPolicyNames;
  }

  public Map<QosChartType, QosChartDto> getChartMap() {
    return chartMap;
  }

  public QosHistoricalPolicyDto getInPolicyDto() {
    return inPolicyDto;
  }

  public QosHistoricalPolicyDto getOutPolicyDto() {
    return outPolicyDto;
  }

  /**
   * Copies the argument, so later changes by the caller have no effect; a null argument throws
   * NullPointerException from the ArrayList constructor.
   */
  public void setInPolicyNames(Collection<String> policyNames) {
    this.inPolicyNames = new ArrayList<>(policyNames);
  }

  /**
   * Appends only the set difference of the incoming names against the current ones, so merging the
   * same names twice adds nothing.
   */
  private void addInPolicyNames(Collection<String> inPolicyNames) {
    Set<String> uniquePolicyNames = CollectionUtils.setDifference(inPolicyNames, this.inPolicyNames);
    this.inPolicyNames.addAll(uniquePolicyNames);
  }

  public void setOutPolicyNames(Collection<String> policyNames) {
    this.outPolicyNames = new ArrayList<>(policyNames);
  }

  private void addOutPolicyNames(Collection<String> outPolicyNames) {
    Set<String> uniquePolicyNames = CollectionUtils.setDifference(outPolicyNames, this.outPolicyNames);
    this.outPolicyNames.addAll(uniquePolicyNames);
  }

  public void addChartDto(QosChartType chartType, QosChartDto chartDto) {
    chartMap.put(chartType, chartDto);
  }

  /**
   * Takes the caller's map by reference, so addChartDto and merge then write into it.
   */
  public void setChartMap(Map<QosChartType, QosChartDto> chartMap) {
    this.chartMap = chartMap;
  }

  public void setInPolicyDto(QosHistoricalPolicyDto inPolicyDto) {
    this.inPolicyDto = inPolicyDto;
  }

  public void setOutPolicyDto(QosHistoricalPolicyDto outPolicyDto) {
    this.outPolicyDto = outPolicyDto;
  }

  public QoSHistoricalChartType getChartType() {
    return chartType;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public Map<String, QosHistoricalPolicyDto> getAllInPolicyDtos() {
    return allInPolicyDtos;
  }

  public void setAllInPolicyDtos(Map<String, QosHistoricalPolicyDto> allPolicyDtos) {
    this.allInPolicyDtos.clear();
    this.allInPolicyDtos.putAll(allPolicyDtos);
  }

  public void putInPolicyDto(String name, QosHistoricalPolicyDto dto) {
    this.allInPolicyDtos.put(name, dto);
  }

  public Map<String, QosHistoricalPolicyDto> getAllOutPolicyDtos() {
    return allOutPolicyDtos;
  }

  public void setAllOutPolicyDtos(Map<String, QosHistoricalPolicyDto> allPolicyDtos) {
    this.allOutPolicyDtos.clear();
    this.allOutPolicyDtos.putAll(allPolicyDtos);
  }

  public void putOutPolicyDto(String name, QosHistoricalPolicyDto dto) {
    this.allOutPolicyDtos.put(name, dto);
  }

  /**
   * Colors each chart's datasets and interface bandwidth series, then the chosen in and out
   * policies. QosHistoricalPolicyDto.colorDto skips a null policy, but a null chartDto here throws
   * NullPointerException.
   */
  public static void colorDto(ColorsService colorsService, QosHistoricalChartDto chartDto) {
    for (QosChartDto dto : chartDto.getChartMap().values()) {
      ColorUtils.colorDatasets(colorsService, dto.getDatasets());
      ColorUtils.colorDataset(colorsService, dto.getInterfaceBw());
    }

    QosHistoricalPolicyDto.colorDto(colorsService, chartDto.getInPolicyDto());
    QosHistoricalPolicyDto.colorDto(colorsService, chartDto.getOutPolicyDto());
  }

  /**
   * A null argument is ignored. start and end are not compared, so results for different time
   * ranges still merge.
   */
  public void merge(QosHistoricalChartDto qosHistoricalChartDto) {
    if (qosHistoricalChartDto == null) {
      return;
    }

    // If serial, interface name or chart type differs, the incoming result is dropped with no
    // signal to the caller.
    if (Objects.equals(deviceSerial, qosHistoricalChartDto.deviceSerial)
        && Objects.equals(interfaceName, qosHistoricalChartDto.interfaceName)
        && Objects.equals(this.chartType, qosHistoricalChartDto.chartType)) {
      // if no device name has already been set
      if (this.deviceName.equals("Device name unknown")) {
        // set it on the dto we are merging to
        this.deviceName = qosHistoricalChartDto.deviceName;
      }
      // Unions the policy names, keeping this list's order and appending the new names after it.
      addInPolicyNames(qosHistoricalChartDto.getInPolicyNames());
      addOutPolicyNames(qosHistoricalChartDto.getOutPolicyNames());

      // A chart type missing here takes the incoming QosChartDto object itself, by reference. A
      // chart type present on both sides merges the incoming chart into the existing instance.
      for (Map.Entry<QosChartType, QosChartDto> e : qosHistoricalChartDto.chartMap.entrySet()) {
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

      // A non-null chosen policy merges with no target name, so QosHistoricalPolicyDto's
      // latest-data rule decides the outcome. Otherwise the incoming reference is adopted, and it
      // may be null too.
      if (this.inPolicyDto != null) {
        this.inPolicyDto.merge(qosHistoricalChartDto.inPolicyDto);
      } else {
        this.inPolicyDto = qosHistoricalChartDto.inPolicyDto;
      }

      if (this.outPolicyDto != null) {
        this.outPolicyDto.merge(qosHistoricalChartDto.outPolicyDto);
      } else {
        this.outPolicyDto = qosHistoricalChartDto.outPolicyDto;
      }

      // Cancellation sticks: if either side is cancelled, the merged result is cancelled.
      // throwable is not carried over by merge.
      if (qosHistoricalChartDto.cancelled) {
        this.cancelled = true;
      }

      // A name present on both sides merges through merge(dto); a new name takes the incoming
      // object. Example: this side holds {P1} and the incoming side {P1, P2}, so P1 is merged and
      // P2 is added.
      for (Map.Entry<String, QosHistoricalPolicyDto> dtoEntry : qosHistoricalChartDto.allInPolicyDtos.entrySet()) {
        String dtoKey = dtoEntry.getKey();
        QosHistoricalPolicyDto dtoValue = dtoEntry.getValue();
        if (this.allInPolicyDtos.containsKey(dtoKey)) {
          QosHistoricalPolicyDto thisValue = this.allInPolicyDtos.get(dtoKey);
          thisValue.merge(dtoValue);
        } else {
          this.allInPolicyDtos.put(dtoKey, dtoValue);
        }
      }

      // Same rule as the inbound loop, applied to the outbound policy results.
      for (Map.Entry<String, QosHistoricalPolicyDto> dtoEntry : qosHistoricalChartDto.allOutPolicyDtos.entrySet()) {
        String dtoKey = dtoEntry.getKey();
        QosHistoricalPolicyDto dtoValue = dtoEntry.getValue();
        if (this.allOutPolicyDtos.containsKey(dtoKey)) {
          QosHistoricalPolicyDto thisValue = this.allOutPolicyDtos.get(dtoKey);
          thisValue.merge(dtoValue);
        } else {
          this.allOutPolicyDtos.put(dtoKey, dtoValue);
        }
      }
    }
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }

  public boolean hasThrowable() {
    return throwable != null;
  }

}

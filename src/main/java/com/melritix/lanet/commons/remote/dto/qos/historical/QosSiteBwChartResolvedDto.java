/*
 * Holds resolved site bandwidth results: the full list, a separate top-N list and an interface
 * direction, all fixed at construction with no setters.
 */
package com.melritix.lanet.commons.remote.dto.qos.historical;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.request.Result;

import java.util.ArrayList;
import java.util.List;

public class QosSiteBwChartResolvedDto implements Result, NodeResult {

  private List<QosHistoricalChartDto> data = new ArrayList<>();
  private List<QosHistoricalChartDto> topNDto = new ArrayList<>();
  private InterfaceDirection direction;

  /**
   * Keeps all three arguments as given, with no copies and no null checks, so the field
   * initializers' empty lists are replaced and a null argument makes its getter return null.
   */
  public QosSiteBwChartResolvedDto(List<QosHistoricalChartDto> data, List<QosHistoricalChartDto> topNDto, InterfaceDirection direction) {
    this.data = data;
    this.topNDto = topNDto;
    this.direction = direction;
  }

  public List<QosHistoricalChartDto> getData() {
    return data;
  }

  public List<QosHistoricalChartDto> getTopNDto() {
    return topNDto;
  }

  public InterfaceDirection getDirection() {
    return direction;
  }
}

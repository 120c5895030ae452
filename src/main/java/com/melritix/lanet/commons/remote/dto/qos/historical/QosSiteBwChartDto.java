/*
 * Wraps a list of interface chart results and merges another such list into it.
 */
package com.melritix.lanet.commons.remote.dto.qos.historical;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.request.Result;

import java.util.ArrayList;
import java.util.List;

public class QosSiteBwChartDto implements Result, NodeResult {

  private List<QosHistoricalChartDto> data = new ArrayList<>();

  public QosSiteBwChartDto(List<QosHistoricalChartDto> data) {
    this.data = data;
  }

  public List<QosHistoricalChartDto> getData() {
    return data;
  }

  /**
   * Every entry here meets every entry of the other list, but QosHistoricalChartDto.merge acts
   * only on matches, so other-side entries with no counterpart here are never added.
   */
  public void merge(QosSiteBwChartDto otherInstance) {
    for (QosHistoricalChartDto qosHistoricalChartDto : this.data) {
      for (QosHistoricalChartDto otherQosHistoricalChartDto : otherInstance.getData()) {
        qosHistoricalChartDto.merge(otherQosHistoricalChartDto);
      }
    }
  }

}

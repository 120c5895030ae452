/*
 * Carries NBAR query results per direction: a list of QosNbarData entries and the total entry
 * count found before truncation. Every accessor sends INPUT to the inbound fields and any other
 * direction, including null, to the outbound fields.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.ArrayList;
import java.util.List;

public class QosNbarQueryResultsDto {

  private long totalInKeyCount = 0;
  private long totalOutKeyCount = 0;

  private List<QosNbarData> inboundNbarData = new ArrayList<>();
  private List<QosNbarData> outboundNbarData = new ArrayList<>();

  /**
   * Calling equals on INPUT means a null direction gives false instead of throwing.
   */
  private boolean isInbound(InterfaceDirection direction) {
    return InterfaceDirection.INPUT.equals(direction);
  }

  public long getTotalKeyCount(InterfaceDirection direction) {
    return this.isInbound(direction) ? this.totalInKeyCount : this.totalOutKeyCount;
  }

  public void setTotalKeyCount(InterfaceDirection direction, long keyCount) {
    if (this.isInbound(direction)) {
      this.totalInKeyCount = keyCount;
    } else {
      this.totalOutKeyCount = keyCount;
    }
  }

  public List<QosNbarData> getNbarData(InterfaceDirection direction) {
    return this.isInbound(direction) ? this.inboundNbarData : this.outboundNbarData;
  }

  /**
   * The list reference is stored as given, and getNbarData later returns that same list.
   */
  public void setNbarData(InterfaceDirection direction, List<QosNbarData> nbarData) {
    if (this.isInbound(direction)) {
      this.inboundNbarData = nbarData;
    } else {
      this.outboundNbarData = nbarData;
    }
  }
}

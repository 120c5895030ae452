/*
 * Carries a NetFlowChartType choice as a view event, wrapping an NFViewEvent for source and type
 * rather than subclassing it.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.lanet.client.ui.preferences.NetFlowChartType;

public class NFInterfaceChartEvent implements NFViewEventable {

  private final NFViewEvent event;
  private final NetFlowChartType chartType;

  public NFInterfaceChartEvent(Object source, NFViewEvents eventType, NetFlowChartType chartType) {
    // The wrapped NFViewEvent checks source and eventType; chartType is stored unchecked.
    this.event = new NFViewEvent(source, eventType);
    this.chartType = chartType;
  }

  @Override
  public Object getSource() {
    return event.getSource();
  }

  @Override
  public NFViewEvents getType() {
    return event.getType();
  }

  public NetFlowChartType getChartType() {
    return chartType;
  }

}

/*
 * Supplies only a title to the top-class table, e.g. fetch size 5 gives "Top 5 Classes Bandwidth
 * by" followed by the direction's display name.
 */
package com.melritix.lanet.client.ui.qos.reporting.tables;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

public class QosTopClassBandwidthTable extends QosTopClassTable {

  public QosTopClassBandwidthTable(ClientServices services, int fetchSize, InterfaceDirection direction) {
    super(services, direction, fetchSize, "Classes Bandwidth by");
  }

}

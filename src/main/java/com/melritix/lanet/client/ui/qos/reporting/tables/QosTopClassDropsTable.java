/*
 * Supplies only a title to the top-class table, e.g. fetch size 10 gives "Top 10 Classes Dropped
 * Bitrate by" plus the direction's display name.
 */
package com.melritix.lanet.client.ui.qos.reporting.tables;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

public class QosTopClassDropsTable extends QosTopClassTable {

  public QosTopClassDropsTable(ClientServices services, int fetchSize, InterfaceDirection direction) {
    super(services, direction, fetchSize, "Classes Dropped Bitrate by");
  }

}

/*
 * Runs one SNMP QoS queue threshold query against a device and merges the result into a data
 * object the task keeps across calls. setSnmpTarget must be called before call, or call throws
 * IllegalStateException. Cancellation is checked before and after the query, and in either case
 * call returns null. Every call that succeeds returns the same data instance.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.Clock;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.QosQueueThresholdData;
import com.melritix.lanet.server.core.lan.LanDetailedPollingSnmpQuery;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.queries.DeviceTableSnmpQueries;

public class Layer2QosPollingTask implements Cancellable<QosQueueThresholdData> {
  private final Clock clock;
  private final DeviceSerial deviceSerial;
  private final LanDetailedPollingSnmpQuery snmpQuery;
  private final QosQueueThresholdData qosQueueThresholdData;
  private volatile SnmpTarget snmpTarget;
  private volatile boolean canceled = false;

  public Layer2QosPollingTask(Clock clock, DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(clock);
    ValidationUtils.checkNull(deviceSerial);

    this.clock = clock;
    this.deviceSerial = deviceSerial;
    this.snmpQuery = new LanDetailedPollingSnmpQuery(new DeviceTableSnmpQueries());
    this.qosQueueThresholdData = new QosQueueThresholdData(this.deviceSerial);
  }

  @Override
  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

  public void setSnmpTarget(SnmpTarget snmpTarget) {
    ValidationUtils.checkNull(snmpTarget);
    this.snmpTarget = snmpTarget;
  }

  @Override
  public QosQueueThresholdData call() throws Exception {
    if (canceled) {
      return null;
    }

    if (snmpTarget == null) {
      throw new IllegalStateException("snmpTarget is null");
    }

    // We don't want to mutate this data so keep seperate instances
    QosQueueThresholdData tempData = new QosQueueThresholdData(deviceSerial, qosQueueThresholdData);

    // The query reads from the copy, and its results are merged into the kept object, which is
    // then stamped with the query time and takes its type from the copy.
    qosQueueThresholdData.putAll(snmpQuery.query(snmpTarget, tempData));

    long queryTime = clock.currentTimeMillis();
    qosQueueThresholdData.setQueryTime(queryTime);

    qosQueueThresholdData.setDataType(tempData.getType());

    // A cancel that arrives during the query still leaves the merged data in place; only the
    // return value is suppressed.
    if (canceled) {
      return null;
    }

    return qosQueueThresholdData;
  }
}

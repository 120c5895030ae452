/*
 * Strategy for aggregating alerts by flex key: filter decides whether an alert takes part, and
 * getKey builds the flex data entry that groups it from a flow sample and the alert.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

public interface AlertAggregationFlexKey {
  boolean filter(Alert alert);
  FlexDataEntry getKey(Sample<String, DeviceSerial, DataRecord> flowData, Alert alert);
}

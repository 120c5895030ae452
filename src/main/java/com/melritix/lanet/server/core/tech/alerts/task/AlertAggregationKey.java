/*
 * Strategy that decides whether a trigger's alerts are counted and which numeric key groups them.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;

public interface AlertAggregationKey {
  boolean filter(TriggerDescriptor triggerDescriptor);
  Long getKey(TriggerDescriptor triggerDescriptor);
}

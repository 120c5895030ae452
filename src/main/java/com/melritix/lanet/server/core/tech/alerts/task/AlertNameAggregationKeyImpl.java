/*
 * Groups alerts by trigger name, keeping only triggers whose group is in the configured set. The
 * constructor copies both inputs, so later changes to the caller's collections have no effect on
 * filtering or keys.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertNameAggregationKeyImpl implements AlertAggregationKey {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Trigger name to info element id; the id's numeric value becomes the aggregation key.
   */
  private final Map<String, InfoElementId> triggerMapping = new HashMap<>();

  private final Set<TriggerGroup> triggerGroups = new HashSet<>();

  public AlertNameAggregationKeyImpl(Set<TriggerGroup> triggerGroups, Map<String, InfoElementId> triggerMapping) {
    this.triggerGroups.addAll(triggerGroups);
    this.triggerMapping.putAll(triggerMapping);
  }

  @Override
  public boolean filter(TriggerDescriptor triggerDescriptor) {
    ValidationUtils.checkNull(triggerDescriptor);

    // A trigger in any group outside the set is rejected, so its alerts are never counted.
    return triggerGroups.contains(triggerDescriptor.getGroup());
  }

  @Override
  public Long getKey(TriggerDescriptor triggerDescriptor) {
    ValidationUtils.checkNull(triggerDescriptor);

    InfoElementId key = triggerMapping.get(triggerDescriptor.getName());
    // Names missing from the mapping yield -1, e.g. an unmapped trigger in an accepted group is
    // still counted, under key -1.
    return key == null ? -1L : key.getValue();
  }
}

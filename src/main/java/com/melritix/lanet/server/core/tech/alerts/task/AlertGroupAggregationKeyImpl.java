/*
 * Groups every alert by its trigger group: filter accepts all descriptors, and getKey returns the
 * numeric value of the info element id mapped to the descriptor's group.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.HashMap;
import java.util.Map;

public class AlertGroupAggregationKeyImpl implements AlertAggregationKey {
  private final Map<TriggerGroup, InfoElementId> triggerGroupFieldTypeMapping = new HashMap<>();

  public AlertGroupAggregationKeyImpl(Map<TriggerGroup, InfoElementId> triggerGroupFieldTypeMapping) {
    // Copies the mapping, so later changes to the caller's map do not alter the keys.
    this.triggerGroupFieldTypeMapping.putAll(triggerGroupFieldTypeMapping);
  }

  @Override
  public boolean filter(TriggerDescriptor triggerDescriptor) {
    return true;
  }

  @Override
  public Long getKey(TriggerDescriptor triggerDescriptor) {
    ValidationUtils.checkNull(triggerDescriptor);


    InfoElementId key = triggerGroupFieldTypeMapping.get(triggerDescriptor.getGroup());
    // Groups without a mapping fall back to key -1, so all their alerts are counted together under
    // that one key.
    return key == null ? -1L : key.getValue();
  }
}

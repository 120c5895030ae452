/*
 * Read-only, serializable view of a fired alert: its trigger, direction, firing time in
 * milliseconds, field values and source record, plus the trigger's descriptor and configuration.
 */
package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

import java.io.Serializable;
import java.util.List;

public interface AlertData extends Serializable
{
  public AlertDirection getAlertDirection();

  public TriggerId getTriggerId();

  public long getTime();

  public List<Object> getFieldValues();
  
  public DataRecord getDataRecord();

  /**
   * May be null, since AlertDataImpl's varargs constructor sets neither the descriptor nor the
   * configuration.
   */
  public TriggerDescriptor getDescriptor();

  public TriggerConfig getConfig();

}

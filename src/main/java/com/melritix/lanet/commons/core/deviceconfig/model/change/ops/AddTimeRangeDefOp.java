/*
 * Wraps a TimeRangeDefinition so that applying it calls the model's addTimeRange. The class is not
 * final and overrides neither equals nor hashCode, so two ops holding equal definitions compare
 * unequal under Object identity.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;

import net.jcip.annotations.Immutable;

@Immutable
public class AddTimeRangeDefOp implements ChangeOp {

  private final TimeRangeDefinition timeRangeDefinition;

  public AddTimeRangeDefOp(TimeRangeDefinition timeRangeDefinition) {
    ValidationUtils.checkNull(timeRangeDefinition);
    this.timeRangeDefinition = timeRangeDefinition;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addTimeRange(timeRangeDefinition);
  }
}

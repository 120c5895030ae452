/*
 * Collects one time-range block while it is parsed. The block's patterns fill the builder with the
 * name and the absolute and periodic statements. Finishing the state builds the definition and
 * applies it as a single add operation.
 */
package com.melritix.lanet.commons.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddTimeRangeDefOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;

public class TimeRangeDefinitionContext implements IRunningConfigContext {
    /**
     * TimeRangeDefinitionPattern creates a fresh context, and with it a fresh builder, for each
     * time-range header it matches.
     */
    private final TimeRangeDefinition.Builder timeRangBuilder = new TimeRangeDefinition.Builder();

    public TimeRangeDefinition.Builder getTimeRangeBuilder() {
        return timeRangBuilder;
    }

    @Override
    public ConfigState getConfigState() {
        return ConfigState.TIME_RANGE_DEF;
    }

    @Override
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
        configChanger.performChange(new AddTimeRangeDefOp(timeRangBuilder.build()));
    }
}

package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;

import java.util.EventObject;

/**
 * Represents a change in the configuration model.
 */
public class ConfigChangeEvent
    extends EventObject
{
    /** Change being applied. */
    private final ChangeOp change;

    /** Model before applying change. */
    private final ConfigModel oldModel;

    /** Model after applying change. */
    private final ConfigModel newModel;

    /**
     * Creates a new event.
     *
     * @param source
     * @param change
     * @param oldModel
     * @param newModel
     */
    public ConfigChangeEvent(Object source, ChangeOp change, ConfigModel oldModel, ConfigModel newModel)
    {
        // EventObject's constructor already throws IllegalArgumentException for a null source,
        // before the check below runs.
        super(source);

        if (source == null)
            throw new IllegalArgumentException("source is null");

        if (change == null)
            throw new IllegalArgumentException("change is null");

        // Compound ops are refused, so an event always carries a single, non-compound change.
        if (change instanceof CompoundChangeOp)
            throw new IllegalArgumentException("change is compound");

        if (oldModel == null)
            throw new IllegalArgumentException("oldModel is null");

        if (newModel == null)
            throw new IllegalArgumentException("newModel is null");

        this.change = change;
        this.oldModel = oldModel;
        this.newModel = newModel;
    }

    /**
     * Returns the change.
     *
     * @return change
     */
    public ChangeOp getChange()
    {
        return this.change;
    }

    /**
     * Returns the old model.
     *
     * @return old model
     */
    public ConfigModel getOldModel()
    {
        return this.oldModel;
    }

    /**
     * Returns the new model.
     *
     * @return new model
     */
    public ConfigModel getNewModel()
    {
        return this.newModel;
    }
}

/*
 * Keeps a working configuration model and a baseline ("clean") model, and applies changes to the
 * working one. performChange first runs the change through the kit's transformer and validates the
 * transformed result. performChangeInternal then applies it and commits only if the kit reports
 * the new model compatible with the baseline. getUpdateCommands derives device commands from the
 * baseline to the working model, and markClean makes the working model the new baseline.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;

import java.util.List;
import java.util.Objects;

/**
 * An implementation of {@code ConfigChanger} that uses a {@code ConfigChangeKit} to perform
 * operations on the supplied model.
 */
public final class SimpleConfigChanger implements ConfigChanger {
    private final ChangeGenerator changeGenerator;
    private final ConfigChangeKit changeKit;

    private ConfigModel model;
    /**
     * Baseline that update commands start from. It begins as the same instance as model and is
     * replaced only by markClean.
     */
    private ConfigModel cleanModel;
    /**
     * Cached result of comparing model with cleanModel, refreshed after each committed change.
     */
    private boolean clean;

    public SimpleConfigChanger(ConfigChangeKit changeKit, ConfigModel model) {
        changeGenerator = new DiffChangeGenerator();
        clean = true;

        if (changeKit == null)
            throw new IllegalArgumentException("changeKit is null");
        if (model == null)
            throw new IllegalArgumentException("model is null");
        this.changeKit = changeKit;
        this.model = model;
        cleanModel = model;
    }

    @Override
    public EntityValidator getEntityValidator() {
        return changeKit.getEntityValidator();
    }

    @Override
    public ConfigModel getConfigModel() {
        return model;
    }

    @Override
    public void setConfigModel(ConfigModel model) throws IncompatibleConfigException {
        // Diffs the current model against the target and applies that diff directly, bypassing the
        // kit's transformer and change validator; only the compatibility check in
        // performChangeInternal still applies.
        ChangeOp change = new CompoundChangeOp(changeGenerator.getChanges(this.model, model));
        performChangeInternal(change);

        // Guards against a diff that does not reproduce the target; at this point the resulting
        // model has already been committed.
        if (!Objects.equals(this.model, model))
            throw new RuntimeException("model not equal after setConfigModel (" + this.model.diff(model) + ")");
    }

    @Override
    public ConfigModel getCleanConfigModel() {
        return cleanModel;
    }

    @Override
    public boolean isValidChange(ChangeOp change) {
        return checkValidChange(change).getValue();
    }

    @Override
    public AnnotatedBoolean<InvalidChangeException> checkValidChange(ChangeOp change) {
        try {
            // Validation runs on the transformed change, the same one performChange would apply. A
            // transformer exception is reported as a false result rather than thrown.
            change = changeKit.getChangeTransformer().transformChange(model, change);
            return changeKit.getChangeValidator().checkValidChange(model, change);
        } catch (InvalidChangeException ice) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException(ice));
        }
    }

    @Override
    public void performChange(ChangeOp change) throws InvalidChangeException {
        change = changeKit.getChangeTransformer().transformChange(model, change);
        AnnotatedBoolean<InvalidChangeException> validCheck = changeKit.getChangeValidator().checkValidChange(model, change);
        if (!validCheck.getValue())
            throw new InvalidChangeException("transformed change validation failed", validCheck.getAnnotation());

        try {
            performChangeInternal(change);
        } catch (IncompatibleConfigException ice) {
            throw new InvalidChangeException("incompatible change: " + change, ice);
        }
    }

    private void performChangeInternal(ChangeOp change) throws IncompatibleConfigException {
        // The model is replaced only after the compatibility check, so a failing change leaves
        // both model and the clean flag untouched.
        ConfigModel newModel = change.performChange(model);

        AnnotatedBoolean<IncompatibleConfigException> compatibleCheck = changeKit.checkCompatible(cleanModel, newModel);
        if (!compatibleCheck.getValue())
            throw compatibleCheck.getAnnotation();

        model = newModel;
        // Uses equals, so a change that undoes earlier edits makes the changer clean again.
        clean = model.equals(cleanModel);
    }

    @Override
    public boolean isValidConfig() {
        return checkValidConfig().getValue();
    }

    @Override
    public AnnotatedBoolean<InvalidConfigException> checkValidConfig() {
        return changeKit.getConfigValidator().checkValidConfig(model);
    }

    @Override
    public List<UpdateCommand> getUpdateCommands() throws InvalidConfigException {
        try {
            return changeKit.getUpdateGenerator().getUpdateCommands(cleanModel, model);
        } catch (IncompatibleConfigException ice) {
            // Committed models have passed checkCompatible against the baseline, so an
            // incompatibility reported by the update generator is treated as unexpected and
            // rethrown unchecked.
            throw new RuntimeException("unexpected incompatible config", ice);
        }
    }

    @Override
    public boolean isClean() {
        return clean;
    }

    @Override
    public void markClean() {
        cleanModel = model;
        clean = true;
    }

}

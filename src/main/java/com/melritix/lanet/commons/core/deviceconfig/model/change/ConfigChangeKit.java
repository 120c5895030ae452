/*
 * Bundles the components that process a config change: a change transformer, entity, change and
 * config validators, a warning validator and an update generator. The constructor puts a default
 * in place of each null argument, so every getter returns a usable component. The fields are final
 * and are set only in the constructor. checkCompatible runs the source model's own check first and
 * asks the update generator only when that check passes.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidEntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;

import java.util.Collections;
import java.util.List;

/**
 * ConfigChangeKit contains the components used to process changes to a LANetConfig.
 * <p/>
 * The change kit is immutable.
 */
public class ConfigChangeKit {
    private final ChangeTransformer changeTransformer;
    private final EntityValidator entityValidator;
    private final ChangeValidator changeValidator;
    private final ConfigValidator configValidator;
    /**
     * ConfigEditor builds its warning set from this validator, kept apart from the validator that
     * produces errors.
     */
    private final ConfigValidator warningConfigValidator;
    private final UpdateGenerator updateGenerator;

    public ConfigChangeKit() {
        // Passing all nulls makes every component its default, including NullUpdateGenerator,
        // which accepts every model pair.
        this(null, null, null, null, null, null);
    }

    public ConfigChangeKit(ChangeTransformer changeTransformer, EntityValidator entityValidator, ChangeValidator changeValidator, ConfigValidator configValidator, ConfigValidator warningConfigValidator,
                           UpdateGenerator updateGenerator) {
        // Null arguments become defaults here; NoOpChangeTransformer hands each change back
        // unchanged.
        this.changeTransformer = (changeTransformer != null) ? changeTransformer : new NoOpChangeTransformer();
        this.entityValidator = (entityValidator != null) ? entityValidator : new ValidEntityValidator();
        this.changeValidator = (changeValidator != null) ? changeValidator : new ValidChangeValidator();
        this.configValidator = (configValidator != null) ? configValidator : new ValidConfigValidator();
        // This gets its own ValidConfigValidator instance, not the one used for configValidator.
        this.warningConfigValidator = (warningConfigValidator != null) ? warningConfigValidator : new ValidConfigValidator();
        // With no generator given, compatibility depends only on ConfigModel.checkCompatible, and
        // no update commands are produced.
        this.updateGenerator = (updateGenerator != null) ? updateGenerator : new NullUpdateGenerator();
    }

    public ChangeTransformer getChangeTransformer() {
        return changeTransformer;
    }

    public EntityValidator getEntityValidator() {
        return entityValidator;
    }

    public ChangeValidator getChangeValidator() {
        return changeValidator;
    }

    public ConfigValidator getConfigValidator() {
        return configValidator;
    }

    public ConfigValidator getWarningConfigValidator() {
        return warningConfigValidator;
    }

    public UpdateGenerator getUpdateGenerator() {
        return updateGenerator;
    }

    public boolean isCompatible(ConfigModel source, ConfigModel target) {
        // Returns the same result as checkCompatible but drops the exception that explains a
        // failure.
        return checkCompatible(source, target).getValue();
    }

    public AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel source, ConfigModel target) {
        AnnotatedBoolean<IncompatibleConfigException> check = source.checkCompatible(target);
        // The generator is consulted only after the model check passes; if the source rejects the
        // target, the model's annotated reason is returned unchanged.
        if (check.getValue()) {
            check = updateGenerator.checkCompatible(source, target);
        }
        return check;
    }

    /**
     * Fallback generator: reports every pair compatible and yields an empty command list.
     */
    private static class NullUpdateGenerator implements UpdateGenerator {
        @Override
        public boolean isCompatible(ConfigModel source, ConfigModel target) {
            return true;
        }

        @Override
        public AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel source, ConfigModel target) {
            return AnnotatedBoolean.getTrue();
        }

        @Override
        public List<UpdateCommand> getUpdateCommands(ConfigModel source, ConfigModel target) throws InvalidConfigException, IncompatibleConfigException {
            // The list from Collections.emptyList is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
    }
}

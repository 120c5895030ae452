/*
 * Provides one process-wide set of configuration helpers, built once in static fields and shared
 * by every caller. Two rule-based validators, one enabling every Rule and one enabling none, are
 * wired with a rule-based transformer and a generic update generator into a single change kit that
 * every changer and editor made here receives. applySnapshot turns the differences between two
 * models into one compound change and applies it. generateCliCommands runs update commands against
 * an echo connection manager that writes into a caller-supplied buffer. Only static methods are
 * exposed, and the private constructor prevents instances.
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.lanet.commons.core.cli.managed.EchoConnectionManager;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SnapshotChangeGenerator;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;

import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConfigUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final SnapshotChangeGenerator SNAPSHOT_CHANGE_GENERATOR = new SnapshotChangeGenerator();

    /**
     * Shared validators applying all rules or no rules.
     */
    private static final RuleBasedValidator ALL_RULES_VALIDATOR = new RuleBasedValidator(EnumSet.allOf(RuleBasedValidator.Rule.class));
    /**
     * The update generator and the change kit below are built from this validator, so its
     * declaration must stay above theirs for static initialisation to hand them a non-null value.
     */
    private static final RuleBasedValidator NO_RULES_VALIDATOR = new RuleBasedValidator(EnumSet.noneOf(RuleBasedValidator.Rule.class));

    /**
     * Shared change transformer.
     */
    private static final ChangeTransformer DEFAULT_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());

    /**
     * Shared update generator.
     */
    private static final UpdateGenerator DEFAULT_UPDATE_GENERATOR = new GenericUpdateGenerator(NO_RULES_VALIDATOR, new GenericUpdateFactory());

    /**
     * Shared change kit used by the config changers and editors.
     */
    private static final ConfigChangeKit DEFAULT_KIT = new ConfigChangeKit(DEFAULT_TRANSFORMER, NO_RULES_VALIDATOR, NO_RULES_VALIDATOR, ALL_RULES_VALIDATOR, ALL_RULES_VALIDATOR, DEFAULT_UPDATE_GENERATOR);

    private ConfigUtils() {
    }

    public static ConfigValidator getAllRulesConfigValidator() {
        return ALL_RULES_VALIDATOR;
    }

    public static ConfigValidator getNoRulesConfigValidator() {
        return NO_RULES_VALIDATOR;
    }

    public static UpdateGenerator getUpdateGenerator(){
        return DEFAULT_UPDATE_GENERATOR;
    }

    /**
     * The generator compares source with snapshot and yields a list of change operations. Wrapping
     * that list in a CompoundChangeOp lets a single performChange apply every operation to source
     * and return the resulting model. An IncompatibleConfigException raised while computing or
     * applying the changes propagates to the caller.
     */
    public static ConfigModel applySnapshot(ConfigModel source, ConfigModel snapshot) throws IncompatibleConfigException {
        if (source == null)
            throw new IllegalArgumentException("source is null");
        if (snapshot == null)
            throw new IllegalArgumentException("snapshot is null");
        ChangeOp change = new CompoundChangeOp(SNAPSHOT_CHANGE_GENERATOR.getChanges(source, snapshot));
        ConfigModel newModel = change.performChange(source);
        return newModel;
    }

    /**
     * Each call creates a new SimpleConfigChanger, but all of them share DEFAULT_KIT and therefore
     * the same validator, transformer and generator instances.
     */
    public static ConfigChanger makeConfigChanger(ConfigModel model) {
        if (model == null)
            throw new IllegalArgumentException("model is null");
        return new SimpleConfigChanger(DEFAULT_KIT, model);
    }

    /**
     * Works like makeConfigChanger, but returns a ConfigEditor over the same shared kit.
     */
    public static ConfigEditor makeConfigEditor(ConfigModel model) {
        if (model == null)
            throw new IllegalArgumentException("model is null");
        return new ConfigEditor(DEFAULT_KIT, model);
    }

    /**
     * An empty list logs at debug level and returns before any manager is created, leaving the
     * buffer untouched. Otherwise the updates run in list order against one manager bound to the
     * buffer. The first exception stops the loop, so later updates do not run, and it is rethrown
     * as CliConfigureException carrying the original message and cause.
     */
    public static void generateCliCommands(List<UpdateCommand> updates, StringBuffer buffer) throws CliConfigureException {
        if (updates.isEmpty()) {
            LOGGER.debug("no updates");
            return;
        }
        EchoConnectionManager manager = new EchoConnectionManager();
        manager.setBuffer(buffer);
        try {
            for (UpdateCommand update : updates)
                update.execute(manager, null);
        } catch (Exception e) {
            throw new CliConfigureException(e.getMessage(), e);
        }
    }

    /**
     * Same flow as the two-argument overload, except that the echo manager is created with the
     * given OS type.
     */
    public static void generateCliCommands(List<UpdateCommand> updates, StringBuffer buffer, final CiscoOsType osType) throws CliConfigureException {
        if (updates.isEmpty()) {
            LOGGER.debug("no updates");
            return;
        }
        EchoConnectionManager manager = new EchoConnectionManager(osType);
        manager.setBuffer(buffer);
        try {
            for (UpdateCommand update : updates) {
                update.execute(manager, null);
            }
        } catch (Exception e) {
            throw new CliConfigureException(e.getMessage(), e);
        }
    }

}

/*
 * Turns a desired PfR IWAN domain entity into device configuration changes, using a ConfigEditor
 * built over the device's current ConfigModel and one shared static ConfigChangeKit. Each entry
 * point creates a fresh editor. performChanges then compares the desired entity with the editor's
 * clean model and queues remove and/or add-edit operations. getCliPreview renders the resulting
 * update commands as CLI text for the device's OS type. sendCliCommands renders them the same way
 * and, only when that text is non-empty, passes the clean and edited models to the device config
 * manager.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PfrConfigEditor {


    private static final Logger LOGGER = LogManager.getLogger();

    private static final EnumSet<RuleBasedValidator.Rule> NO_RULES = EnumSet.noneOf(RuleBasedValidator.Rule.class);
    private static final EnumSet<RuleBasedValidator.Rule> ALL_RULES = EnumSet.allOf(RuleBasedValidator.Rule.class);

    // Don't allow clearing of all rules across all validators
    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(ALL_RULES);
    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(ALL_RULES);

    // Allow clears, but only do this in config validator
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(NO_RULES);
    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = null;

    /**
     * Shares the same CONFIG_VALIDATOR instance, the one built with NO_RULES, with the change kit
     * below.
     */
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(
            CONFIG_VALIDATOR,
            new GenericUpdateFactory());

    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());

    /**
     * One kit, built once when the class loads, is handed to every ConfigEditor this class
     * creates, so all editors use the same transformer, validator and generator instances.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT =
            new ConfigChangeKit(
                    CHANGE_TRANSFORMER,
                    ENTITY_VALIDATOR,
                    CHANGE_VALIDATOR,
                    CONFIG_VALIDATOR,
                    WARNING_CONFIG_VALIDATOR,
                    UPDATE_GENERATOR);

    /**
     * Singleton fetched once and reused for every remove and add-edit operation that
     * performChanges builds.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();


    private PfrConfigEditor() {
        // this is a static-only class and cannot be instantiated.
    }


    /**
     * Builds the CLI text for the desired entity without sending anything. A new editor wraps
     * configModel, devices with null capabilities are rejected, the changes are queued, and the
     * editor's update commands are written into a buffer. An InvalidChangeException from
     * performChanges reaches the caller unchanged.
     */
    public static String getCliPreview(DeviceSerial serial, IwanDomainEntity domainEntity, ConfigModel configModel)
            throws CliConfigureException, InvalidConfigException, InvalidChangeException {

        LOGGER.info("Building CLI commands for PfRv3 config for " + serial.getSerialString());

        ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, configModel);

        // The OS type read below comes from the capabilities, so a null value must stop here
        // before it is dereferenced; this check runs before any change is queued.
        if (editor.getConfigModel().getDeviceCapabilities() == null) {
            String errorMsg = "Unable to generate CLI commands because the capabilities cannot be determined for device " + serial.getSerialString() + ".";
            throw new CliConfigureException(errorMsg);
        }

        StringBuffer buffer = new StringBuffer();
        CiscoOsType osType = editor.getConfigModel().getDeviceCapabilities().getOsType();

        performChanges(domainEntity, editor);

        ConfigUtils.generateCliCommands(editor.getUpdateCommands(), buffer, osType);


        return buffer.toString();

    }



    public static void saveToRouter(DeviceSerial serial, IwanDomainEntity domainEntity, ConfigModel configModel)
            throws CliConfigureException, InvalidConfigException, InvalidChangeException {
        throw new UnsupportedOperationException("NOT IMPLEMENTED YET... STILL WORKING ON IT.");
    }


    /**
     * Queues operations on changer that take the clean model to domainEntity. A null entity over a
     * clean model that has one queues only a removal and returns. A non-null entity that differs
     * by equals from the clean one queues a removal and then an add-edit. In every other case, for
     * example an entity equal to the clean one or a clean model with none, only the add-edit is
     * queued.
     */
    private static void performChanges(IwanDomainEntity domainEntity, ConfigChanger changer)
            throws InvalidChangeException {
        // Decisions compare against the clean model, the state the editor started from, not the
        // model being edited.
        ConfigModel cleanConfig = changer.getCleanConfigModel();

        if (domainEntity == null && cleanConfig.hasIwanDomainEntity()) {
            // If current is null but old config is not, then delete the entity
            changer.performChange(opFactory.makeRemoveIwanDomainEntityOp());
            return;
        } else if (cleanConfig.hasIwanDomainEntity()
                   && !Objects.equals(domainEntity, cleanConfig.getIwanDomainEntity())) {
            // The edit was sufficiently different that we need to delete whole object
            changer.performChange(opFactory.makeRemoveIwanDomainEntityOp());
        }
        // Reached in every case except removal-only; after a removal above, this re-adds the whole
        // entity, so a changed entity is rebuilt rather than patched.
        changer.performChange(opFactory.makeAddEditIwanDomainEntityOp(domainEntity));
    }


    public static void saveToRouter(Map<DeviceSerial, IwanDomainEntity> domainsMap,
                                    Map<DeviceSerial, ConfigModel> configsMap)
            throws CliConfigureException, InvalidConfigException, InvalidChangeException {

        // Create the editors
        Map<DeviceSerial, ConfigEditor> configEditors = new HashMap<>();

        for (DeviceSerial serial : domainsMap.keySet()) {

            ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, configsMap.get(serial));

            performChanges(domainsMap.get(serial), editor);

            configEditors.put(serial, editor);
        }

        throw new UnsupportedOperationException("NOT IMPLEMENTED YET... STILL WORKING ON IT.");
    }

    /**
     * Applies the entity change and pushes the result to the device through the device config
     * manager, returning the command/string pairs that call yields. An empty list comes back
     * without contacting the device when no CLI text was generated. Unlike getCliPreview, changes
     * are queued before the capability check.
     */
    public static List<ImmutablePair<UpdateCommand, String>> sendCliCommands(ClientServices services, DeviceSerial deviceSerial,
                                        IwanDomainEntity iwanDomainEntity, ConfigModel configModel)
            throws CliConfigureException, InvalidConfigException,
                   AuthorizationException, IncompatibleConfigException, StaleConfigException,
                   ConnectionUnavailableException, ConnectionUnconfiguredException,
                   NodeUnavailableException {
        ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, configModel);

        // InvalidChangeException is not in this method's throws clause. It is logged here and
        // reported as a CliConfigureException, so nothing is sent to the device.
        try {
            performChanges(iwanDomainEntity, editor);
        } catch (InvalidChangeException e) {
            LOGGER.error(e.getMessage(), e);
            throw new CliConfigureException("Unable to apply PfR configuration change for device "
                    + deviceSerial.getSerialString() + ": " + e.getMessage());
        }

        // A device with null capabilities is rejected after the changes are queued but before
        // anything is sent.
        if (editor.getConfigModel().getDeviceCapabilities() == null) {
            String errorMsg = "Unable to generate CLI commands because the capabilities cannot be determined for device " + deviceSerial.getSerialString() + ".";
            throw new CliConfigureException(errorMsg);
        }

        StringBuffer buffer = new StringBuffer();
        CiscoOsType osType = editor.getConfigModel().getDeviceCapabilities().getOsType();

        ConfigUtils.generateCliCommands(editor.getUpdateCommands(), buffer, osType);
        List<ImmutablePair<UpdateCommand, String>> failedCommands;
        // The buffer serves only as this emptiness test; the manager receives the clean and edited
        // models, not the text.
        if(buffer.length() > 0) {
            failedCommands = services.getDeviceConfigManager()
                    .updateConfigAndReturnResults("Save PfR Configuration", null, deviceSerial,
                            editor.getCleanConfigModel(), editor.getConfigModel(), false,
                            false, false);
        } else {
            failedCommands = new ArrayList<>();
        }
        return failedCommands;
    }

}

/*
 * Holds the state used to drive a configuration update for a device as an immutable value. It
 * keeps status and settings flags, an update lifecycle state and the pending update commands. It
 * also keeps the test, qos, netflow and CLI property groups, the device config model with its
 * interfaces, and message text. Every with-, clear- and reset- method builds a new instance
 * through the eleven-argument constructor and copies all fields except the ones it changes, so
 * callers must keep the returned object. withDeviceConfig pushes a model's interfaces, netflow and
 * mediatrace details into the qos and netflow groups, withUpdateCommands keeps HAS_UPDATES in step
 * with the command list, and resetStatus prepares for a new update run.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.google.common.collect.Maps;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * This object stores the properties required to manage the Liveflow config.
 *
 * This include for example qos, netflow, test and CLI properties, status and
 * settings flags.
 *
 */
@Immutable
public class ConfigProperties implements Serializable {

    /**
     * Current update lifecycle state, read through getState and isState; among the methods only
     * withConfigState and resetStatus replace it.
     */
    private final ConfigureState conifgureState;
    /**
     * Both flag maps are held as Guava immutable enum maps, so every flag change copies the map
     * into a new EnumMap, edits the copy and wraps it again.
     */
    private final Map<ConfigSettingsFlag, Boolean> configSettingsMap;
    private final Map<ConfigStatusFlag, Boolean> configStatusMap;
    private final TestProperties testProperties;
    private final QosProperties qosProperties;
    private final NetflowProperties netflowProperties;
    private final CliProperties cliProperties;
    /**
     * HAS_UPDATES in the status map follows this list's emptiness only when the list is set
     * through withUpdateCommands.
     */
    private final List<UpdateCommand> updateCommands;
    /**
     * Null after the default constructor; withDeviceConfig is the method that stores a model here.
     */
    private final ConfigModel configModel;
    private final Map<String, Interface> interfaceMap;
    private final String configMessages;

    /**
     * The default constructor and resetStatus both start from UPDATE_NOT_STARTED; any other value
     * is set through withConfigState.
     */
    public static enum ConfigureState {
        UPDATE_CANCELLED, UPDATE_COMPLETED, UPDATING, UPDATE_NOT_STARTED,
    };

    /**
     * The default constructor seeds all five flags with false, so the false fallback in
     * getStatusFlag for a missing key matters only for maps passed to the full constructor.
     */
    public static enum ConfigStatusFlag {
        FINISHED_LOADING_INTERFACE, HAS_UPDATES, UPDATE_SUCCESSFUL, TIMED_OUT, UPDATE_ERRORS

    };

    public static enum ConfigSettingsFlag {
        MANUAL_CONFIG, PERSIST_CLI_CONFIG_SETTINGS, SET_TEMPLATE_WIZARD, USE_PREVIOUS_CONFIGURATION
    };

    /**
     * Default constructor
     */
    public ConfigProperties() {

        // Each flag gets an explicit false so the map holds every key before Maps.immutableEnumMap
        // freezes it.
        Map<ConfigStatusFlag, Boolean> initConfigStatusMap = new EnumMap<ConfigStatusFlag, Boolean>(ConfigStatusFlag.class);
        initConfigStatusMap.put(ConfigStatusFlag.FINISHED_LOADING_INTERFACE, false);
        initConfigStatusMap.put(ConfigStatusFlag.HAS_UPDATES, false);
        initConfigStatusMap.put(ConfigStatusFlag.TIMED_OUT, false);
        initConfigStatusMap.put(ConfigStatusFlag.UPDATE_ERRORS, false);
        initConfigStatusMap.put(ConfigStatusFlag.UPDATE_SUCCESSFUL, false);
        this.configStatusMap = Maps.immutableEnumMap(initConfigStatusMap);

        Map<ConfigSettingsFlag, Boolean> initConfigSettingsMap = new EnumMap<ConfigSettingsFlag, Boolean>(ConfigSettingsFlag.class);
        initConfigSettingsMap.put(ConfigSettingsFlag.MANUAL_CONFIG, false);
        initConfigSettingsMap.put(ConfigSettingsFlag.PERSIST_CLI_CONFIG_SETTINGS, false);
        initConfigSettingsMap.put(ConfigSettingsFlag.SET_TEMPLATE_WIZARD, false);
        initConfigSettingsMap.put(ConfigSettingsFlag.USE_PREVIOUS_CONFIGURATION, false);
        this.configSettingsMap = Maps.immutableEnumMap(initConfigSettingsMap);


        this.conifgureState = ConfigureState.UPDATE_NOT_STARTED;



        // A fresh instance has no config model, empty command and interface collections, and
        // property groups built by their own no-argument constructors.
        this.updateCommands = Collections.emptyList();

        this.testProperties = new TestProperties();
        this.qosProperties = new QosProperties();
        this.netflowProperties = new NetflowProperties();
        this.cliProperties = new CliProperties();
        this.configModel = null;
        this.interfaceMap = Collections.emptyMap();
        this.configMessages = "";

    }

    public ConfigProperties(
            final Map<ConfigStatusFlag, Boolean> configStatusMap,
            final Map<ConfigSettingsFlag, Boolean> configSettingsMap,
            final ConfigureState configureState,
            final List<UpdateCommand> updateCommands,
            final TestProperties testProperties,
            final QosProperties qosProperties,
            final NetflowProperties netflowProperties,
            final CliProperties cliProperties,
            final ConfigModel configModel,
            final Map<String, Interface> interfaceMap,
            final String configMessages
    ) {
        // The flag maps are copied into immutable enum maps, so later changes to the caller's maps
        // are not seen here; the property group objects and the model are stored as given.
        this.configStatusMap = Maps.immutableEnumMap(configStatusMap);
        this.configSettingsMap = Maps.immutableEnumMap(configSettingsMap);


        this.conifgureState = configureState;

        this.updateCommands = CollectionUtils.toImmutableList(updateCommands);
        this.testProperties = testProperties;

        this.qosProperties = qosProperties;
        this.netflowProperties = netflowProperties;
        this.cliProperties = cliProperties;
        this.configModel = configModel;
        this.interfaceMap = CollectionUtils.toImmutableMap(interfaceMap);
        this.configMessages = configMessages;

    }

    /**
     * Clears the outcome flags for a new update run but carries FINISHED_LOADING_INTERFACE over.
     * It also sets the state back to UPDATE_NOT_STARTED and drops the pending commands, while
     * keeping the settings flags, property groups, model, interfaces and messages. For example,
     * {FINISHED_LOADING_INTERFACE=true, HAS_UPDATES=true, UPDATE_ERRORS=true} becomes
     * FINISHED_LOADING_INTERFACE=true with the other four false.
     */
    public ConfigProperties resetStatus() {
        Map<ConfigStatusFlag, Boolean> initConfigStatusMap = new EnumMap<ConfigStatusFlag, Boolean>(ConfigStatusFlag.class);
        initConfigStatusMap.put(ConfigStatusFlag.FINISHED_LOADING_INTERFACE, configStatusMap.get(ConfigStatusFlag.FINISHED_LOADING_INTERFACE));
        initConfigStatusMap.put(ConfigStatusFlag.HAS_UPDATES, false);
        initConfigStatusMap.put(ConfigStatusFlag.TIMED_OUT, false);
        initConfigStatusMap.put(ConfigStatusFlag.UPDATE_ERRORS, false);
        initConfigStatusMap.put(ConfigStatusFlag.UPDATE_SUCCESSFUL, false);

        return new ConfigProperties(
                initConfigStatusMap,
                configSettingsMap,
                ConfigureState.UPDATE_NOT_STARTED,
                Collections.emptyList(),
                testProperties,
                qosProperties,
                netflowProperties,
                cliProperties,
                configModel,
                interfaceMap,
                configMessages
        );

    }

    /**
     * Replaces only the message text; every other field passes through unchanged.
     */
    public ConfigProperties withConfigMessages(String messages) {
        return new ConfigProperties(
                configStatusMap,
                configSettingsMap,
                conifgureState,
                updateCommands,
                testProperties,
                qosProperties,
                netflowProperties,
                cliProperties,
                configModel,
                interfaceMap,
                messages
        );
    }

    public String getConfigMessages() {
        return configMessages;

    }

    /**
     * Derives the interface map and the qos and netflow groups from the given model, then stores
     * the model itself.
     */
    public ConfigProperties withDeviceConfig(ConfigModel configModel) {
        QosProperties newQosProperties = qosProperties;
        NetflowProperties newNetflowProperties = netflowProperties;
        Map<String, Interface> newInterfaceMap = interfaceMap;

        // A null model skips all derivation, so qos, netflow and the interface map stay as they
        // were. The null is still stored as the new model, because the constructor below receives
        // the parameter, which shadows the field.
        if (configModel != null) {

            // Copies the model's interfaces into a new HashMap so the same copy feeds both the qos
            // properties and this object's interface map.
            newInterfaceMap = new HashMap<>(configModel.getInterfaceMap());
            // apply the interface map to the qos settings
            newQosProperties = newQosProperties.withInterfaceMap(newInterfaceMap);
            // Each netflow step starts from the result of the previous one. The flexible netflow
            // step reads its current value from that updated object before merging in the model's
            // existing flow objects.
            newNetflowProperties = newNetflowProperties.withNetFlowEgressEnabledInterfaces(configModel.getNetFlowEgressEnabledInterfaces());
            newNetflowProperties = newNetflowProperties.withNetFlowIngressEnabledInterfaces(configModel.getNetFlowIngressEnabledInterfaces());
            newNetflowProperties = newNetflowProperties.withNetFlowExportDestinations(configModel.getNetFlowExportDestinations());
            newNetflowProperties = newNetflowProperties.withFlexibleNetflowProperties(newNetflowProperties.getFlexibleNetflowProperties().withExistingFlowObjects(configModel));
            // Mediatrace counts as CONFIGURED only when the model has an initiator reporting
            // isInitiatorSet and is also a responder. For example, initiator set but responder
            // false gives true &= false, which is NOT_CONFIGURED; a missing initiator gives false
            // whatever the responder says.
            boolean isMediatraceConfigured = false;
            if (configModel.getMediatraceInitiator() != null) {
                isMediatraceConfigured = configModel.getMediatraceInitiator().isInitiatorSet();
            }
            isMediatraceConfigured &= configModel.isMediatraceResponder();
            if (isMediatraceConfigured) {
                newNetflowProperties = newNetflowProperties.withMediatraceConfigurationState(ConfigurationState.CONFIGURED);
            } else {
                newNetflowProperties = newNetflowProperties.withMediatraceConfigurationState(ConfigurationState.NOT_CONFIGURED);
            }

        }

        return new ConfigProperties(
                configStatusMap,
                configSettingsMap,
                conifgureState,
                updateCommands,
                testProperties,
                newQosProperties,
                newNetflowProperties,
                cliProperties,
                configModel,
                newInterfaceMap,
                configMessages
        );

    }

    /**
     * Sets the interface map directly and hands the same map to the qos properties, without
     * touching netflow or the config model, unlike withDeviceConfig, which derives the map from a
     * model.
     */
    public ConfigProperties withInterfaceMap(Map<String, Interface> interfaceMap) {
        return new ConfigProperties(
                configStatusMap,
                configSettingsMap,
                conifgureState,
                updateCommands,
                testProperties,
                qosProperties.withInterfaceMap(interfaceMap),
                netflowProperties,
                cliProperties,
                configModel,
                interfaceMap,
                configMessages
        );
    }

    /**
     * Empties the command list but leaves HAS_UPDATES as it was; withStatusFlag or resetStatus
     * clears that flag.
     */
    public ConfigProperties clearUpdateCommands() {
        return new ConfigProperties(
                configStatusMap,
                configSettingsMap,
                conifgureState,
                Collections.emptyList(),
                testProperties,
                qosProperties,
                netflowProperties,
                cliProperties,
                configModel,
                interfaceMap,
                configMessages
        );

    }

    public List<UpdateCommand> getUpdateCommands() {
        return this.updateCommands;
    }

    /**
     *
     * @param state
     * @return true if state is equal to the the internal state.
     */
    public boolean isState(ConfigureState state) {
        // Compares with equals, so a null argument gives false while the stored state is set.
        return this.conifgureState.equals(state);
    }

    public ConfigureState getState() {
        return this.conifgureState;
    }

    public ConfigProperties withConfigState(ConfigureState state) {
        return new ConfigProperties(configStatusMap, configSettingsMap, state,  updateCommands, testProperties, qosProperties, netflowProperties, cliProperties, configModel, interfaceMap, configMessages);

    }

    /**
     * When the list is non-null, HAS_UPDATES is recomputed from its size: three commands set it
     * true and an empty list sets it false. A null list leaves the flag as it was and is passed on
     * to the constructor.
     */
    public ConfigProperties withUpdateCommands(List<UpdateCommand> updateCommands) {
        Map<ConfigStatusFlag, Boolean> newConfigStatusMap = new EnumMap<ConfigStatusFlag, Boolean>(configStatusMap);
        if (updateCommands != null) {
            newConfigStatusMap.put(ConfigStatusFlag.HAS_UPDATES, updateCommands.size() > 0);
        }

        return new ConfigProperties(newConfigStatusMap, configSettingsMap, conifgureState,  updateCommands, testProperties, qosProperties, netflowProperties, cliProperties,  configModel, interfaceMap, configMessages);

    }

    public NetflowProperties getNetflowProperties() {
        return netflowProperties;
    }

    /**
     * Like the other single-group with- methods below, swaps in the given object as is, including
     * null, and copies every other field.
     */
    public ConfigProperties withNetflowProperties(NetflowProperties netflowProperties) {
        return new ConfigProperties(configStatusMap, configSettingsMap, conifgureState, updateCommands, testProperties, qosProperties, netflowProperties, cliProperties, configModel, interfaceMap, configMessages);
    }

    public QosProperties getQosProperties() {
        return qosProperties;
    }

    public ConfigProperties withQosProperties(QosProperties qosProperties) {
        return new ConfigProperties(configStatusMap, configSettingsMap, conifgureState, updateCommands, testProperties, qosProperties, netflowProperties, cliProperties, configModel, interfaceMap, configMessages);
    }

    public TestProperties getTestProperties() {
        return testProperties;
    }

    public ConfigProperties withTestProperties(TestProperties testProperties) {
        return new ConfigProperties(configStatusMap, configSettingsMap, conifgureState,  updateCommands, testProperties, qosProperties, netflowProperties, cliProperties, configModel, interfaceMap, configMessages);
    }

    public CliProperties getCliProperties() {
        return cliProperties;
    }

    public ConfigProperties withCliProperties(CliProperties cliProperties) {
        return new ConfigProperties(configStatusMap, configSettingsMap, conifgureState,  updateCommands, testProperties, qosProperties, netflowProperties, cliProperties, configModel, interfaceMap, configMessages);
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    /**
     * Rejects a null flag with IllegalArgumentException before copying; otherwise it overwrites
     * that flag in a copy of the status map, leaving this instance unchanged.
     */
    public ConfigProperties withStatusFlag(ConfigStatusFlag flag, boolean bool) {
        if (flag == null) {
            throw new IllegalArgumentException("flag is null");
        }
        Map<ConfigStatusFlag, Boolean> newConfigStatusMap = new EnumMap<ConfigStatusFlag, Boolean>(configStatusMap);
        newConfigStatusMap.put(flag, bool);
        return new ConfigProperties(newConfigStatusMap, configSettingsMap, conifgureState, updateCommands, testProperties, qosProperties, netflowProperties, cliProperties, configModel, interfaceMap, configMessages);
    }

    /**
     * Returns false for a flag absent from the map. A present value cannot be null, because Guava
     * immutable maps reject null values, so unboxing it does not fail.
     */
    public boolean getStatusFlag(ConfigStatusFlag flag) {
        if (flag == null) {
             throw new IllegalArgumentException("flag is null");
        }
        if (configStatusMap.containsKey(flag)){
            return configStatusMap.get(flag);
        } else {
            return false;
        }
    }

    /**
     * Same copy-and-overwrite as withStatusFlag, applied to the settings map only.
     */
    public ConfigProperties withSettingsFlag(ConfigSettingsFlag flag, boolean bool) {
        if (flag == null) {
            throw new IllegalArgumentException("flag is null");
        }
        Map<ConfigSettingsFlag, Boolean> newConfigSettingsMap = new EnumMap<ConfigSettingsFlag, Boolean>(configSettingsMap);
        newConfigSettingsMap.put(flag, bool);
        return new ConfigProperties(configStatusMap, newConfigSettingsMap, conifgureState, updateCommands, testProperties, qosProperties, netflowProperties, cliProperties, configModel, interfaceMap, configMessages);
    }


    /**
     * Mirrors getStatusFlag for settings: IllegalArgumentException on a null flag, false when the
     * key is absent.
     */
    public boolean getSettingsFlag(ConfigSettingsFlag flag) {
        if (flag == null) {
            throw new IllegalArgumentException("flag is null");
        }
        if (configSettingsMap.containsKey(flag)){
            return configSettingsMap.get(flag);
        } else {
            return false;
        }
    }


}

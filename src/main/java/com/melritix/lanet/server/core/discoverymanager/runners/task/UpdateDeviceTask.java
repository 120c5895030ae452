/*
 * Applies a device model's queued configuration update commands over CLI, then re-reads the
 * device's running config to refresh the model's NBAR and egress NetFlow interface lists. call
 * moves the config state to UPDATING and sends the commands through a CLI messenger built from the
 * model's configure CLI settings. It gathers any per-command errors into a single message. It then
 * builds a setup engine from the model's serial, vendor and connection info to fetch the config
 * model. Errors from either step set hasErrors, which decides the success and error flags and
 * whether the queued commands are cleared. The model passed in is changed in place and returned.
 */
package com.melritix.lanet.server.core.discoverymanager.runners.task;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.setup.SetupEngine;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.server.core.deviceconfig.manager.ServerConfigUtils;
import com.melritix.lanet.server.core.messenger.ConnectionInfoCliMessenger;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.setup.SetupEngineImpl;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A ProcessTask responsible for updating devices.
 */
public class UpdateDeviceTask implements ProcessTask<DeviceModel> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The model this task reads from and writes back to; getDeviceModel returns this same
     * instance.
     */
    private final DeviceModel deviceModel;
    private final SnmpManager snmpManager;
    private final ProductModelManager productModelManager;
    private final ServerSettings serverSettings;
    private final SdfConfigManager configManager;
    private final ConnectionSettingsManager connectionSettingsManager;
    private final AlertsManager alertsManager;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    public UpdateDeviceTask(DeviceModel deviceModel,
                            AtomicBoolean canceled,
                            SnmpManager snmpManager,
                            ProductModelManager productModelManager,
                            ServerSettings serverSettings,
                            SdfConfigManager configManager,
                            ConnectionSettingsManager connectionSettingsManager,
                            AlertsManager alertsManager,
                            ServerToNodeSettingsService serverToNodeSettingsService) {
        ValidationUtils.checkNull(deviceModel);
        ValidationUtils.checkNull(canceled);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(productModelManager);
        ValidationUtils.checkNull(serverSettings);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(serverToNodeSettingsService);
        this.deviceModel = deviceModel;
        this.snmpManager = snmpManager;
        this.productModelManager = productModelManager;
        this.serverSettings = serverSettings;
        this.configManager = configManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.alertsManager = alertsManager;
        this.serverToNodeSettingsService = serverToNodeSettingsService;
    }

    @Override
    public void cancel() {
    }

    @Override
    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    @Override
    public DeviceModel call() {
        // Precondition: address, device info and its vendor product must be non-null, since they
        // are dereferenced here without checks.
        LOGGER.info("updateDevice:" + deviceModel.getDeviceInfoModel().getAddress().format() + ", " + deviceModel.getDeviceInfoModel().getSystemName() + ", " + deviceModel.getDeviceInfoModel().getDeviceInfo().getVendorProduct().getModel());
        boolean hasErrors = false;

        List<UpdateCommand> updateCommands = deviceModel.getConfigProperties().getUpdateCommands();
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withConfigState(ConfigProperties.ConfigureState.UPDATING));
        // No commands counts as a successful update and opens no CLI connection; the running
        // config is still re-read below.
        if (updateCommands.isEmpty()) {
            hasErrors = false;
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withConfigState(ConfigProperties.ConfigureState.UPDATE_COMPLETED));
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL, true));
        } else {
            CliConnectionSettings configureCliConnectionSettings = deviceModel.getConfigCliConnectionSettings();
            // The CLI target is the model's IPv4 address; without configure CLI settings the
            // messenger is built with null connection info.
            CliConnectionInfo cliInfo = configureCliConnectionSettings != null ? configureCliConnectionSettings.getConnectionInfo(deviceModel.getIpAddress().getIpv4Address()) : null;
            final CliMessenger manager = new ConnectionInfoCliMessenger(cliInfo, serverSettings.getCliLogFileDir());

            LOGGER.debug("updateCommands: {}", updateCommands);
            // Each returned pair is read below as a command and its error text; an empty list
            // leaves hasErrors false.
            List<ImmutablePair<UpdateCommand, String>> errors = ServerConfigUtils.performUpdatesAndReturnResults(deviceModel.getDeviceInfoModel().getSerial(), manager, "Device Wizard Device Configuration", configManager, alertsManager, updateCommands);
            if (!errors.isEmpty()) {
                StringBuilder message = new StringBuilder();
                for (ImmutablePair<UpdateCommand, String> pair : errors) {
                    final UpdateCommand command = pair.getFirst();
                    String commandString = command.getPrettyErrorMessage();
                    // For example, a command whose pretty error message is "set netflow" and whose
                    // error text is "timeout" adds "set netflow: timeout" followed by a blank
                    // line.
                    message.append(commandString).append(": ").append(pair.getSecond()).append("\n\n");
                }
                // The same combined text is stored both as the model's error message and as the
                // config messages.
                deviceModel.setErrorMessage(message.toString());
                deviceModel.setConfigProperties(deviceModel.getConfigProperties().withConfigMessages(message.toString()));
                hasErrors = true;
            }
        }

        /* Re-read the running config to refresh the interface properties. */
        ConfigModel configModel = updateConfigModel();

        // A failed re-read counts as an error even when every command succeeded, and its message
        // replaces any command error text written above.
        if (configModel == null) {
            hasErrors = true;
            final String message = "Error retrieving running config.";
            deviceModel.setErrorMessage(message);
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withConfigMessages(message));
        } else {
            // Only the NBAR and egress NetFlow interface sets are refreshed from the re-read
            // config.
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withQosProperties(deviceModel.getConfigProperties().getQosProperties().withNbarEnabledInterfaces(configModel.getNbarEnabledInterfaces())));
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withNetflowProperties(deviceModel.getConfigProperties().getNetflowProperties().withNetFlowEnabledInterfaces(configModel.getNetFlowEgressEnabledInterfaces())));
            // State and the success and error flags are written only on this branch. When the
            // re-read fails they keep their earlier values, for example UPDATING after commands
            // were sent, or the success flag already set for an empty command list.
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withConfigState(ConfigProperties.ConfigureState.UPDATE_COMPLETED));
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL, !hasErrors));
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_ERRORS, hasErrors));
        }

        // On any error the queued commands and HAS_UPDATES are left as they were, so the model
        // still lists the pending updates.
        if (!hasErrors) {
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().clearUpdateCommands());
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(ConfigProperties.ConfigStatusFlag.HAS_UPDATES, false));
        }
        return deviceModel;
    }

    /**
     * Builds a new engine for the model's serial, vendor and connection info from the settings
     * manager, and reads the running config through it; call treats a null result as a failed
     * read.
     */
    private ConfigModel updateConfigModel() {
        Vendor vendor = deviceModel.getDeviceInfoModel().getVendorProduct().getVendor();
        final ConnectionInfo connectionInfo = DeviceModel.getConnectionInfo(deviceModel, connectionSettingsManager);
        final SetupEngine setupEngine = new SetupEngineImpl(getDeviceModel().getDeviceInfoModel().getSerial(),
                                                            connectionInfo,
                                                            configManager,
                                                            alertsManager,
                                                            snmpManager,
                                                            productModelManager,
                                                            serverSettings,
                                                            serverToNodeSettingsService,
                                                            vendor);

        final ConfigModel configModel = setupEngine.retrieveConfigModel();
        return configModel;
    }
}

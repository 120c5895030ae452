package com.melritix.lanet.client.ui.wizard;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ex.ExceptionToUserMessageConverter;
import com.melritix.lanet.client.ui.dialogs.SDFSaveStartupConfig;
import com.melritix.lanet.client.ui.wizard.page.PageRecord;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerAsync;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.DefaultSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.awt.Dialog;
import java.awt.Window;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class to provide reusable functionality to the add/edit device wizards
 */
public class AddDeviceWizardUtils
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;
    private final ClientPreferences clientPreferences;
    private final SdfConfigManager configManager;
    private final DiscoveryManager discoveryManager;
    private final DiscoveryManagerAsync discoveryManagerAsync;

    /**
     * One record per wizard page. Setting a page again replaces its earlier record.
     */
    private Map<AddDeviceWizardBuilder.PageListEnum, PageRecord> pageRecords = new HashMap<AddDeviceWizardBuilder.PageListEnum, PageRecord>();

    public AddDeviceWizardUtils(ClientServices clientServices)
    {
        ValidationUtils.checkNull(clientServices);

        this.clientServices = clientServices;

        // The managers are fetched once here. Every later call uses the instances ClientServices
        // returned at construction.
        this.configManager = clientServices.getSdfConfigManager();
        this.clientPreferences = clientServices.getClientPreferences();
        this.discoveryManager = clientServices.getDiscoveryManager();
        this.discoveryManagerAsync = clientServices.getDiscoveryManagerAsync();
    }

    /**
     * Add a device to the SDF
     * @param parent The parent window
     * @param nodeId The node id to send the command to
     * @param deviceConfig The {@link DeviceConfig} to add.
     * @param showSaveConfig If true, show save to startup config, false otherwise
     * @return whether the device config is added successfully
     */
    public boolean addDevice(
            Window parent,
            NodeId nodeId,
            DeviceConfig deviceConfig,
            boolean showSaveConfig)
    {
        DeviceInfo deviceInfo = deviceConfig.getDeviceInfo();
        DeviceSettings deviceSettings = deviceConfig.getDeviceSettings();

        boolean successful = true;

        // The device is added only if no serial is yet registered for this address on the node.
        // Otherwise nothing is written and false is returned.
        if (configManager.getDeviceSerialForAddress(nodeId, deviceInfo.getAddress()) == null)
        {
            CliConnectionSettings monitorCliSettings = deviceConfig.getMonitorCliConnectionSettings();
            SnmpConnectionSettingsSpec monitorSnmpSettingsSpec = deviceConfig.getSnmpConnectionSettingsSpec();
            clientServices.getSdfConfigManager().addDevice(nodeId, deviceInfo, deviceSettings, monitorCliSettings, monitorSnmpSettingsSpec);

            // Monitor-only devices get no config CLI settings and no save-to-startup prompt.
            boolean isMonitorOnly = deviceSettings.isMonitorOnly();
            if (!isMonitorOnly)
            {
                // Wrapped in a one-element list to reuse the list-based helper. It runs after the
                // device entry has been added.
                updateConfigCliConnectionSettings(Arrays.asList(deviceConfig), parent);

                if (showSaveConfig)
                {
                    // The prompt is shown only when the caller asks for it. The config CLI
                    // settings are stored either way.
                    showSaveConfigToStartup(parent, deviceConfig);
                }
            }
        }
        else
        {
            successful = false;
        }

        return successful;
    }

    /**
     * Update one or more devices in the SDF.
     * @param parent The parent window
     * @param deviceConfigs A varargs array of the {@link DeviceConfig} to update.
     */
    public void updateDevices(Window parent, DeviceConfig... deviceConfigs)
    {
        // The list form does the writing. The save-to-startup prompt below is only for a single
        // device, so a bulk edit does not open one dialog per device.
        boolean updated = updateDevices(parent, Arrays.asList(deviceConfigs));

        if ( updated && (deviceConfigs != null) && (deviceConfigs.length == 1) )
        {
            // If only one device, then show dialog for saving config to startup
            DeviceSettings deviceSettings = deviceConfigs[0].getDeviceSettings();

            boolean isMonitorOnly = deviceSettings.isMonitorOnly();
            if (!isMonitorOnly)
            {
                // Shown after the settings have been written, so a save goes ahead with the values
                // just stored.
                showSaveConfigToStartup(parent, deviceConfigs[0]);
            }
        }
    }

    /**
     * Update one or more devices in the SDF.
     * @param parent The parent window
     * @param deviceConfigs The list of {@link DeviceConfig} to update.
     * @return false if the settings could not be written
     */
    public boolean updateDevices(
            final Window parent,
            final List<DeviceConfig> deviceConfigs)
    {
        // A null list is rejected. An empty list is accepted and writes nothing.
        if (deviceConfigs == null)
        {
            throw new IllegalArgumentException("deviceConfigs is null");
        }

        try {
            // The whole update runs under a progress window. Any exception is logged and reported
            // to the user, and the method returns false.
            UiUtils.runWithProgressWindow(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ConnectionSettingsManager connectionSettingsManager = clientServices.getConnectionSettingsManager();
                            CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager = clientServices.getCurrentUserConnectionSettingsManager();

                            // All maps are keyed by serial. If two configs share a serial, the
                            // later one in the list replaces the earlier in every map.
                            Map<DeviceSerial, DeviceInfo> deviceInfoMap = new HashMap<>();
                            Map<DeviceSerial, DeviceSettings> settingsMap = new HashMap<>();
                            Map<DeviceSerial, SnmpConnectionSettingsSpec> monitorSnmpSpecMap = new HashMap<>();
                            Map<DeviceSerial, CliConnectionSettings> monitorCliMap = new HashMap<>();
                            Map<DeviceSerial, CliConnectionSettings> configureCliMap = new HashMap<>();
                            for (DeviceConfig deviceConfig : deviceConfigs)
                            {
                                DeviceInfo deviceInfo = deviceConfig.getDeviceInfo();
                                DeviceSerial serial = deviceInfo.getSerial();
                                DeviceSettings deviceSettings = deviceConfig.getDeviceSettings();

                                SnmpConnectionSettingsSpec monitorSnmpSettingsSpec = deviceConfig.getSnmpConnectionSettingsSpec();
                                CliConnectionSettings monitorCliSettings = deviceConfig.getMonitorCliConnectionSettings();
                                CliConnectionSettings configCliSettings = deviceConfig.getConfigCliConnectionSettings();

                                deviceInfoMap.put(serial, deviceInfo);
                                settingsMap.put(serial, deviceSettings);

                                // The SNMP spec is collected for every device, monitor-only
                                // included.
                                monitorSnmpSpecMap.put(serial, monitorSnmpSettingsSpec);

                                // Both the monitor and config CLI settings are collected only for
                                // devices that are not monitor-only. Monitor-only devices keep
                                // whatever CLI entries they already had.
                                if (!deviceSettings.isMonitorOnly())
                                {
                                    monitorCliMap.put(serial, monitorCliSettings);

                                    configureCliMap.put(serial, configCliSettings);
                                }
                            }

                            // Skips every manager call when there is nothing to update.
                            if (!deviceConfigs.isEmpty())
                            {
                                // Connection settings are written before device info and settings.
                                // If one of these calls throws, the later writes are skipped, and
                                // the earlier ones stay in place.
                                connectionSettingsManager.setSnmpConnectionSettingsSpecBulk(monitorSnmpSpecMap);
                                connectionSettingsManager.setExplicitCliConnectionSettingsBulk(monitorCliMap);

                                for (Map.Entry<DeviceSerial, CliConnectionSettings> e : configureCliMap.entrySet())
                                {
                                    // For each device that is not monitor-only,
                                    // setUseDefaultCliConnectionSettings is called first and
                                    // setExplicitCliConnectionSettings second, on the current
                                    // user's settings. The explicit config CLI settings are always
                                    // the last value written for that serial here.
                                    currentUserConnectionSettingsManager.setUseDefaultCliConnectionSettings(e.getKey());
                                    currentUserConnectionSettingsManager.setExplicitCliConnectionSettings(e.getKey(), e.getValue());
                                }

                                configManager.setDeviceInfoBulk(deviceInfoMap);
                                configManager.setDeviceSettingsBulk(settingsMap);
                            }
                        }
                    },
                    parent,
                    "Setting connection settings...");
        } catch (Exception e) {
            LOGGER.error("Error retrieving device information", e);
            JOptionPane.showMessageDialog(parent, "Could not save the device settings.",
                    "Error setting up device", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Update the device info and device settings of a device in the SDF.
     * @param parent The parent window
     * @param deviceConfig The {@link DeviceConfig} to update.
     */
    public void updateInterfaces(
            Window parent,
            DeviceConfig deviceConfig)
    {
        // Despite the name, this writes the device info and settings for one device. If
        // setDeviceInfo throws, the settings are not written, no prompt appears, and the error is
        // only logged.
        DeviceInfo deviceInfo = deviceConfig.getDeviceInfo();
        DeviceSerial serial = deviceInfo.getSerial();
        DeviceSettings deviceSettings = deviceConfig.getDeviceSettings();

        boolean isMonitorOnly = deviceSettings.isMonitorOnly();

        try {
            configManager.setDeviceInfo(serial, deviceInfo);
            configManager.setDeviceSettings(serial, deviceSettings);

            if (!isMonitorOnly)
            {
                showSaveConfigToStartup(parent, deviceConfig);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error retrieving device information", e);
        }
    }

    /**
     * This will check the client preferences to determine if the user should be asked to save to startup,
     * and saves to startup if the user confirms.
     * @param parent The parent window
     * @param deviceConfig The {@link DeviceConfig}.
     */
    private void showSaveConfigToStartup(
            Window parent,
            DeviceConfig deviceConfig)
    {
        // The same key is used by handleSaveConfigToStartup, so both prompts share one preference.
        String dialogKey = "saveToStartup";
        DeviceInfo deviceInfo = deviceConfig.getDeviceInfo();

        boolean save = false;
        // If the preference turns this prompt off, nothing is saved at all: save stays false. A
        // disabled prompt means skip the save, not save without asking.
        if (clientPreferences.getConfirmDlgPreference(dialogKey)) // indicates whether the save to startup confirmation should be prompted
        {
            int n = SDFSaveStartupConfig.showSDFConfirmationDialog(clientPreferences, deviceInfo, parent, dialogKey);
            if (n == JOptionPane.YES_OPTION) // yes
            {
                save = true;
            }
        }

        if (save)
        {
            // promptUser is false because the user has just confirmed in the dialog above. Passing
            // true would ask a second time.
            handleSaveConfigToStartup(parent, deviceConfig.getDeviceInfo().getSerial(), false);
        }
    }

    /**
     * Get the SDF DeviceInfo and DeviceSettings entries from a DeviceModel
     *
     * @param discoveryModel contains global properties data
     * @param deviceModel contains device properties data
     * @return the SDF entries for the DeviceInfo and DeviceSettings
     */
    public DeviceConfig processDevice(
            DiscoveryModel discoveryModel,
            DeviceModel deviceModel)
    {
        // Stays null unless the model is finished. Callers must handle a null result.
        DeviceConfig deviceConfig = null;

        if (deviceModel.isFinished())
        {
            // If license features for QoS, FLOW or IPSLA are not enabled but the device model has it configured
            //  for the device, then change it back to false
            if (!isQosLicenseSupported())
            {
                deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableQosPoll(false));
            }
            if (!isFlowLicenseSupported())
            {
                deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableNetflowPoll(false));
            }
            if (!isIpSlaLicenseSupported())
            {
                deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableIpslaPoll(false));
            }

            // If FLOW license feature is enabled and the device is not monitor-only:
            //   if the NetflowPollingType is NONE, then set the enableNetflowPoll flag to false,
            //   and when editing, process the removal of the Netflow Collector if it was removed
            if (isFlowLicenseSupported()
                    && !deviceModel.getDeviceSettingsModel().isMonitorOnly())
            {
                ConfigProperties configProperties = deviceModel.getConfigProperties();
                NetflowProperties netflowProperties = configProperties.getNetflowProperties();

                NetflowPollingType newPollingType = deviceModel.getDeviceSettingsModel().getNetflowPollingType();

                // newPollingType NONE should be same as the enableFlowPoll flag being false
                if (newPollingType == NetflowPollingType.NONE)
                {
                    deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withEnableNetflowPoll(false));
                }

                // Unlike the model changes above, this writes straight to the config manager. The
                // stored device settings change even if the wizard result is never applied.
                if (deviceModel.isEditing()
                        && netflowProperties.isNetFlowCollectorRemoved())
                {
                    processRemoveNetflow(deviceModel);
                }
            }

            DeviceSettings deviceSettings = deviceModel.getDeviceSettingsModel().getDeviceSettings();

            // Left null when the discovery model says to use the default config CLI settings.
            CliConnectionSettings cliConfigConnectionSettings = null;
            if (!discoveryModel.getDiscoveryModelState().isUseDefaultCliConfigSettings())
            {
                cliConfigConnectionSettings = deviceModel.getConfigCliConnectionSettings();
            }

            // Left null when the discovery model says to use the default monitor CLI settings.
            CliConnectionSettings cliMonitorConnectionSettings = null;
            if (!discoveryModel.getDiscoveryModelState().isUseDefaultCliMonitorSettings())
            {
                cliMonitorConnectionSettings = deviceModel.getMonitorCliConnectionSettings();
            }

            // Never null in the result: it is either the global spec or the default instance.
            SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = null;
            if (!discoveryModel.getDiscoveryModelState().isUseDefaultSnmpSettings())
            {
                 snmpConnectionSettingsSpec = discoveryModel.getGlobalSnmpConnectionSettingsSpec();
            }
            else
            {
                snmpConnectionSettingsSpec = DefaultSnmpConnectionSettingsSpec.getInstance();
            }

            // The constructor takes the monitor CLI settings before the config CLI settings.
            deviceConfig = new DeviceConfig(
                    deviceModel.getDeviceInfoModel().getDeviceInfo(),
                    deviceSettings,
                    cliMonitorConnectionSettings,
                    cliConfigConnectionSettings,
                    snmpConnectionSettingsSpec);
        }
        return deviceConfig;
    }

    /**
     * Process the "removal of existing Netflow Collector"; basically just need to:
     * set DeviceSettings.enableNetflowPoll flag to false
     *
     * @param deviceModel contains device properties data
     */
    private void processRemoveNetflow(DeviceModel deviceModel)
    {
        // Reads the stored settings, not the model's. Only the netflow poll flag is changed before
        // they are written back.
        DeviceSerial deviceSerial = deviceModel.getDeviceInfoModel().getSerial();
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

        // The value returned by setEnableNetflowPoll is what gets stored, so it must be assigned.
        deviceSettings = deviceSettings.setEnableNetflowPoll(false);

        configManager.setDeviceSettings(deviceSerial, deviceSettings);
    }

    /**
     * Set the config CLI connection settings of the devices that are not monitor-only.
     * @param deviceConfigs The list of {@link DeviceConfig} to update.
     * @param parent The parent window
     */
    private void updateConfigCliConnectionSettings(
            final List<DeviceConfig> deviceConfigs,
            final Window parent)
    {
        // An empty list opens no progress window.
        if (!deviceConfigs.isEmpty())
        {
            UiUtils.runWithProgressWindow(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager = clientServices.getCurrentUserConnectionSettingsManager();

                            for (DeviceConfig deviceConfig : deviceConfigs)
                            {
                                DeviceSerial serial  = deviceConfig.getDeviceInfo().getSerial();

                                // Monitor-only devices are skipped even if they carry config CLI
                                // settings.
                                if (!deviceConfig.getDeviceSettings().isMonitorOnly())
                                {
                                    currentUserConnectionSettingsManager.setExplicitCliConnectionSettings(serial, deviceConfig.getConfigCliConnectionSettings());
                                }
                            }
                        }
                    },
                    parent,
                    "Saving connection settings...");
        }
    }

    /**
     * This method handles the logic of saving to the startup config
     * and also prompting the user if prompt param is true
     * @param parent Parent Window.
     * @param deviceSerial - DeviceSerial Id
     * @param promptUser Indicates whether we should prompt the user
     */
    public void handleSaveConfigToStartup(
            final Window parent,
            final DeviceSerial deviceSerial,
            boolean promptUser)
    {
        // A null serial, or a serial with no stored device info, makes this return silently
        // without saving.
        if (deviceSerial != null)
        {
            // Get the device info, which must not be null, in order to process the save to startup
            final DeviceInfo deviceInfo = clientServices.getSdfConfigManager().getDeviceInfo(deviceSerial);

            if (deviceInfo != null)
            {
                String deviceName = deviceInfo.getSystemNameAndAddress();

                // The device's name and address is used as the title of the error dialog.
                String title = deviceName;
                // Without a prompt the save goes ahead straight away.
                boolean save = true;
                if (promptUser)
                {
                    int response = SDFSaveStartupConfig.showSDFConfirmationDialogNoOption(clientPreferences, deviceInfo, parent, "saveToStartup");
                    // Any answer other than YES, closing the dialog included, cancels the save.
                    save = response == JOptionPane.YES_OPTION; // indicates whether the user confirmed the save to startup config
                }

                if (save)
                {
                    try {
                        UiUtils.runWithProgressWindow(
                                new Callable<Object>()
                                {
                                    @Override
                                    public Object call() throws Exception {
                                        clientServices.getDeviceConfigManager().saveRunningConfigToStartupConfig(parent, deviceSerial, false);
                                        return null;
                                    }
                                },
                                parent,
                                "Saving to startup config...");
                    }
                    catch (Exception e) {
                        LOGGER.error("failed to save to startup config", e);
                        // The exception is turned into a user-facing cause and added under a fixed
                        // first line.
                        String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel(e);
                        String message =
                                "Could not save the running config to the startup config.\n" +
                                        causeMessage;
                        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Performs the SNMP connection test for a given device using the settings contained in the given
     * DeviceModel.
     * @param nodeId The node id to send the command to
     * @param deviceModel The device mode to test
     * @param isInterfacesNeeded Whether interfaces list should be fetched
     * @param parent The parent window for displaying errors
     * @return The DeviceModel that includes the updated connection status. If an error occurred,
     * then this returns null.
     */
    public DeviceModel snmpConnectionTestForDevice(
            final NodeId nodeId,
            final DeviceModel deviceModel,
            final boolean isInterfacesNeeded,
            final Window parent)
    {
        // A null model is reported on the event dispatch thread through invokeLater and logged,
        // and null is returned without contacting the node.
        if (deviceModel == null)
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(parent, "Error setting up device",
                                    "Snmp Connection Test cannot be executed.",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
            );
            LOGGER.error("deviceModel is null");
            return null;
        }

        try {
            // The request id is made inside call(), on the same object cancel() reads it from, so
            // cancelling stops the request this call started. Any failure yields null. Only
            // NodeUnavailableException is shown to the user; other exceptions are only logged.
            DeviceModel newDeviceModel = UiUtils.runWithProgressWindow(
                    new Cancellable<DeviceModel>()
                    {
                        // Set by call() and read by cancel().
                        private UUID requestId;

                        @Override
                        public DeviceModel call() throws Exception {
                            requestId = discoveryManager.generateRequestId();
                            // isInterfacesNeeded is passed through to decide whether the interface
                            // list is fetched too.
                            return discoveryManager.snmpConnectionTestForDevice(requestId, nodeId, deviceModel, isInterfacesNeeded);
                        }

                        @Override
                        public void cancel()
                        {
                            discoveryManagerAsync.cancelRequest(requestId, null);
                        }
                    },
                    parent,
                    "Testing SNMP Connection to Device");

            return newDeviceModel;
        }
        catch (NodeUnavailableException nue)
        {
            handleNodeUnavailableException(parent, nue, nodeId);
            return null;
        }
        catch (Exception e)
        {
            LOGGER.error("snmp test exception", e);
            return null;
        }
    }

    /**
     * Performs the CLI connection test for a given device using the settings contained in the given
     * DeviceModel.
     * @param nodeId The node id to send the command to
     * @param deviceModel The device mode to test
     * @param deviceConnectionType An indication of whether a monitor connection test, config connection
     * test, or both should be performed
     * @param parent The parent for any popup dialogs that are shown.
     * @return The DeviceModel that includes the updated connection status. If an error occurred,
     * then this returns null.
     */
    public DeviceModel cliConnectionTestForDevice(
            final NodeId nodeId,
            final DeviceModel deviceModel,
            final DeviceConnectionType deviceConnectionType,
            final Dialog parent)
    {
        if (deviceModel == null)
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(parent, "Error setting up device",
                                    "Cli Connection Test cannot be executed.",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
            );
            LOGGER.error("DeviceModel is null");
            return null;
        }

        try {
            // Same pattern as the SNMP test: a fresh request id per call, which cancel() uses.
            // Null is returned on any failure.
            DeviceModel newDeviceModel = UiUtils.runWithProgressWindow(
                new Cancellable<DeviceModel>()
                {
                    private UUID requestId;

                    @Override
                    public DeviceModel call() throws Exception {
                        requestId = discoveryManager.generateRequestId();
                        // deviceConnectionType selects a monitor test, a config test, or both.
                        return discoveryManager.cliConnectionTestForDevice(requestId, nodeId, deviceModel, deviceConnectionType);
                    }

                    @Override
                    public void cancel()
                    {
                        discoveryManagerAsync.cancelRequest(requestId, null);
                    }
                },
                parent,
                "Testing CLI Connection to Device");

            return newDeviceModel;
        }
        catch (NodeUnavailableException nue)
        {
            handleNodeUnavailableException(parent, nue, nodeId);
            return null;
        }
        catch (Exception e)
        {
            LOGGER.error("cli test exception", e);
            return null;
        }
    }

    /**
     * @param nodeId The node id to send the command to
     * @param isEditConfigMode - Whether is edit configuration mode
     * @param deviceModel - The device model
     * @param parent - Parent dialog
     * @return the DeviceModel after it has been validated for CLI and SNMP connection - contains statuses for each;
     *          null if an error occurred
     */
    public DeviceModel validateDevice(
            final NodeId nodeId,
            final boolean isEditConfigMode,
            final DeviceModel deviceModel,
            final Window parent)
    {
        if (deviceModel == null)
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(parent, "Error setting up device",
                                    "Connection Test cannot be executed.",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
            );
            LOGGER.error("DeviceModel is null");
            return null;
        }

        try {
            // Runs under the "Determining Device Capabilities" progress window. Null means the
            // validation did not finish; the user sees a dialog only when the node is unavailable.
            DeviceModel newDeviceModel = UiUtils.runWithProgressWindow(
                    new Cancellable<DeviceModel>()
                    {
                        private UUID requestId;

                        @Override
                        public DeviceModel call() throws Exception {
                            requestId = discoveryManager.generateRequestId();
                            return discoveryManager.validateDevice(requestId, nodeId, isEditConfigMode, deviceModel);
                        }

                        @Override
                        public void cancel()
                        {
                            discoveryManagerAsync.cancelRequest(requestId, null);
                        }
                    },
                    parent,
                    "Determining Device Capabilities");

            return newDeviceModel;
        }
        catch (NodeUnavailableException nue)
        {
            handleNodeUnavailableException(parent, nue, nodeId);
            return null;
        }
        catch (Exception e)
        {
            LOGGER.error("validation exception", e);
            return null;
        }
    }

    /**
     * @param nodeId The node id to send the command to
     * @param deviceModels - The list of DeviceModel
     * @param parent - Parent dialog
     * @return the DiscoveryManagerResult after the device update commands are generated - contains the lists of commands for each device
     */
    public DiscoveryManagerResult getDeviceUpdateCommands(
            final NodeId nodeId,
            final List<DeviceModel> deviceModels,
            final Window parent)
    {
        if (deviceModels == null)
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(parent, "Error setting up device",
                                    "Update of device cannot be executed.",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
            );
            LOGGER.error("deviceModel is null");
            return null;
        }

        try {
            // One request covers the whole list of models. The result holds the commands for each
            // device.
            DiscoveryManagerResult newDiscoveryManagerResult = UiUtils.runWithProgressWindow(
                    new Cancellable<DiscoveryManagerResult>()
                    {
                        private UUID requestId;

                        @Override
                        public DiscoveryManagerResult call() throws Exception {
                            requestId = discoveryManager.generateRequestId();
                            return discoveryManager.getDeviceUpdateCommands(requestId, nodeId, deviceModels);
                        }

                        @Override
                        public void cancel()
                        {
                            discoveryManagerAsync.cancelRequest(requestId, null);
                        }
                    },
                    parent,
                    "Generating Update Commands for Devices");

            return newDiscoveryManagerResult;
        }
        catch (NodeUnavailableException nue)
        {
            handleNodeUnavailableException(parent, nue, nodeId);
            return null;
        }
        catch (Exception e)
        {
            LOGGER.error("device update exception", e);
        }
        return null;
    }

    /**
     * Generates the device update config commands for a given device using the settings contained in the given
     * DeviceModel.
     * @param nodeId The node id to send the command to
     * @param deviceModel The device model to use and update
     * @param parent The parent window
     * @return The DeviceModel, and contains the result of the update commands; null if an error occurred.
     */
    public DeviceModel getDeviceUpdateCommandsForDevice(
            final NodeId nodeId,
            final DeviceModel deviceModel,
            final Window parent)
    {
        if (deviceModel == null)
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(parent, "Error setting up device",
                                    "Update of device cannot be executed.",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
            );
            LOGGER.error("deviceModel is null");
            return null;
        }

        try {
            // Single-device form of getDeviceUpdateCommands. It returns the updated model, not a
            // DiscoveryManagerResult.
            DeviceModel newDeviceModel = UiUtils.runWithProgressWindow(
                    new Cancellable<DeviceModel>()
                    {
                        private UUID requestId;

                        @Override
                        public DeviceModel call() throws Exception {
                            requestId = discoveryManager.generateRequestId();
                            return discoveryManager.getDeviceUpdateCommandsForDevice(requestId, nodeId, deviceModel);
                        }

                        @Override
                        public void cancel()
                        {
                            discoveryManagerAsync.cancelRequest(requestId, null);
                        }
                    },
                    parent,
                    "Generating Update Commands for Device");

            return newDeviceModel;
        }
        catch (NodeUnavailableException nue)
        {
            handleNodeUnavailableException(parent, nue, nodeId);
            return null;
        }
        catch (Exception e)
        {
            LOGGER.error("device update commands exception", e);
        }
        return null;
    }

    /**
     * Performs the device update config commands for the given devices using the settings contained in the given
     * DeviceModels.
     * @param nodeId The node id to send the command to
     * @param deviceModels The list of device models to use and update
     * @param parent The parent window
     * @return The DiscoveryManagerResult, and contains the result of the update commands; null if an error occurred.
     */
    public DiscoveryManagerResult updateDeviceConfig(
            final NodeId nodeId,
            final List<DeviceModel> deviceModels,
            final Window parent)
    {
        // A null list gets a warning dialog and a null return, and nothing is sent.
        if (deviceModels == null)
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(parent, "Error setting up device",
                                    "Send Update of device cannot be executed.",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
            );
            return null;
        }

        try {
            // Sends the generated update commands for all models in one cancellable request.
            DiscoveryManagerResult newDiscoveryManagerResult = UiUtils.runWithProgressWindow(
                    new Cancellable<DiscoveryManagerResult>()
                    {
                        private UUID requestId;

                        @Override
                        public DiscoveryManagerResult call() throws Exception {
                            requestId = discoveryManager.generateRequestId();
                            return discoveryManager.updateDeviceConfig(requestId, nodeId, deviceModels);
                        }

                        @Override
                        public void cancel()
                        {
                            discoveryManagerAsync.cancelRequest(requestId, null);
                        }
                    },
                    parent,
                    "Sending Update Commands to Device");

            return newDiscoveryManagerResult;
        }
        catch (NodeUnavailableException nue)
        {
            handleNodeUnavailableException(parent, nue, nodeId);
            return null;
        }
        catch (Exception e)
        {
            LOGGER.error("update device config exception", e);
        }
        return null;
    }

    /**
     * Performs the device update config command for a given device using the settings contained in the given
     * DeviceModel.
     * @param nodeId The node id to send the command to
     * @param deviceModel The device models to use and update
     * @param parent The parent window
     * @return The DeviceModel, and contains the result of the update commands; null if an error occurred.
     */
    public DeviceModel updateDeviceConfigForDevice(
            final NodeId nodeId,
            final DeviceModel deviceModel,
            final Window parent)
    {
        if (deviceModel == null)
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            JOptionPane.showMessageDialog(parent, "Error setting up device",
                                    "Send Update of device cannot be executed.",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
            );
            LOGGER.error("deviceModel is null");
            return null;
        }

        try {
            // Single-device form of updateDeviceConfig. The returned model carries the result of
            // the update commands.
            DeviceModel newDeviceModel = UiUtils.runWithProgressWindow(
                    new Cancellable<DeviceModel>()
                    {
                        private UUID requestId;

                        @Override
                        public DeviceModel call() throws Exception {
                            requestId = discoveryManager.generateRequestId();
                            return discoveryManager.updateDeviceConfigForDevice(requestId, nodeId, deviceModel);
                        }

                        @Override
                        public void cancel()
                        {
                            discoveryManagerAsync.cancelRequest(requestId, null);
                        }
                    },
                    parent,
                    "Sending Update Commands to Device");

            return newDeviceModel;
        }
        catch (NodeUnavailableException nue)
        {
            handleNodeUnavailableException(parent, nue, nodeId);
            return null;
        }
        catch (Exception e)
        {
            LOGGER.error("update device config exception", e);
        }
        return null;
    }

    /**
     * @return true if NetFlow is enabled by the license.
     */
    public boolean isFlowLicenseSupported()
    {
        // The license is read again on each call, so a changed license shows up without rebuilding
        // this object.
        return clientServices.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
    }


    /**
     * @return true if QoS is enabled by the license.
     */
    public boolean isQosLicenseSupported()
    {
        return clientServices.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled();
    }

    /**
     * @return true if IP SLA is enabled by the license.
     */
    public boolean isIpSlaLicenseSupported()
    {
        return clientServices.getClientLicensePropertiesService().getLicenseFeatures().isIpSlaEnabled();
    }

    /**
     * This method displays a warning dialog when one or more devices has existing netflow exports that exceed
     * the maximum allowed for the device.  Thus, "ip flow-export destination <netflowCollectorIpAddress>"
     * command cannot be configured
     * @param netflowPort NetFlow collector port
     * @param nameAndIpAddressList List of pairs of deviceName and corresponding deviceIpAddress
     * @param parent Parent Window
     */
    public void showNetflowExportExceededWarningDialog(
            final Window parent,
            final int netflowPort,
            final List<Pair<String, Ipv4Address>> nameAndIpAddressList)
    {
        StringBuilder logMessage = new StringBuilder();
        // The port is placed in the quoted command. The collector address is left as the literal
        // "<IP Address>".
        logMessage.append("The \"ip flow-export destination <IP Address> ").append(netflowPort).append("\" command will not be configured \n")
        .append("for the following devices since the maximum of two export (2) destinations already exist:\n");

        // One line per device in the form "name (address)". An empty list still shows the header
        // and footer text.
        for (Pair<String, Ipv4Address> nameAndIpAddress : nameAndIpAddressList)
        {
            logMessage.append("\n - ").append(nameAndIpAddress.getFirst() + " (" + nameAndIpAddress.getSecond().format() + ")");
        }

        logMessage.append("\n\nPolling will be enabled ")
        .append("but until the export command issue is resolved manually, no data will be received.\n")
        .append("Please refer to the documentation on how to deploy NetFlow collectors for more information.");

        // The text area is built on the calling thread and shown later on the event dispatch
        // thread. This method returns before the user closes the dialog.
        final JTextArea messageTextArea = new JTextArea(logMessage.toString());
        // 65 columns by 20 rows sets the size of the scroll view; longer text scrolls inside it.
        messageTextArea.setColumns(65);
        messageTextArea.setRows(20);
        messageTextArea.setEditable(false);
        // Not opaque, so the read-only text takes the dialog's background.
        messageTextArea.setOpaque(false);

        // Put text in scroller in case text is really big
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JOptionPane.showMessageDialog(parent, new JScrollPane(messageTextArea),
                                "Cannot Configure NetFlow Export", JOptionPane.WARNING_MESSAGE);
                    }
                }
        );
    }

    // Saved page records, keyed by page
    public boolean hasPageRecord(AddDeviceWizardBuilder.PageListEnum page)
    {
        return pageRecords.containsKey(page);
    }

    public PageRecord getPageRecord(AddDeviceWizardBuilder.PageListEnum page)
    {
        // Returns null for a page with no saved record.
        return pageRecords.get(page);
    }

    public void setPageRecords(AddDeviceWizardBuilder.PageListEnum page, PageRecord pageRecord)
    {
        pageRecords.put(page, pageRecord);
    }

    private void handleNodeUnavailableException(final Window parent, NodeUnavailableException nue, NodeId nodeId)
    {
        String nodeName = null;

        // Falls back to nodeId.toString() when the node manager has no info or the name is null.
        // For example, a node named "core" gives "Node service unavailable for node core".
        NodeInfo nodeInfo = clientServices.getNodeManager().getNodeInfo(nodeId);
        if (nodeInfo != null)
        {
            nodeName = nodeInfo.getName();
        }

        final String errorMessage = "Node service unavailable for " + ((nodeName == null) ? nodeId.toString() : "node " + nodeName);
        // Queued with invokeLater so callers on any thread can report without blocking on the
        // dialog.
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JOptionPane.showMessageDialog(parent, errorMessage, "Error setting up device", JOptionPane.ERROR_MESSAGE);
                    }
                }
        );
    }
}

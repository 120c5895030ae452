/*
 * Turns a list of flow device descriptions into per-device config edits, lets the user view them
 * as CLI commands, and pushes them to the devices. Both public entry points first run the apply
 * task under a progress window unless an earlier run completed. That task builds a ConfigEditor
 * per device from the shared static change kit, applies traditional and flexible netflow
 * templates, and records the edited model and editor by serial. The applied flag and the two
 * serial-keyed maps are the state shared between the apply task, the CLI view and the send task.
 * Sending runs a second task that submits each editor's commands, then waits on the config model
 * cache until every device reloads or five minutes pass.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.progress.TaskProgressCancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator.Rule;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate.TemplateType;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplateConfigResult;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.netflow.configure.FlowExportConfiguration;

import java.awt.Dialog.ModalityType;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a UI supporting class which enables editing of configurations for flow devices.
 */
public class FlowConfigEditor {

    private static final Logger LOGGER = LogManager.getLogger();

    private ClientServices services;

    private List<FlowDeviceDto> flowDtos;

    private FlowExportConfiguration flowExport;

    /**
     * Edited config model per device serial, filled by the apply task. Its keys drive the warning
     * report and its size drives apply progress. It is cleared together with configEditors when
     * the apply task is cancelled.
     */
    private Map<DeviceSerial, ConfigModel> editedConfigModels;

    /**
     * Editor per device serial holding the pending changes. showAllCli reads it for CLI text and
     * it is handed to the send task. It is filled and cleared in step with editedConfigModels.
     */
    private Map<DeviceSerial, ConfigEditor> configEditors;

    /**
     * Set true only after an apply run finishes without a cancel. While it is true, showAllCli and
     * saveToRouter reuse the existing editors instead of applying again.
     */
    private boolean applied;

    private static final EnumSet<Rule> NO_RULES = EnumSet.noneOf(Rule.class);

    private static final EnumSet<Rule> ALL_RULES = EnumSet.allOf(Rule.class);

    /**
     * The entity and change validators check every rule, while the whole-config validator two
     * fields below checks none. That same no-rule validator is also handed to the update
     * generator.
     */
    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(ALL_RULES);

    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(ALL_RULES);

    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(NO_RULES);

    /**
     * Fills the kit's warning validator slot, so the kit receives null there.
     */
    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = null;

    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR,
            new GenericUpdateFactory());

    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());

    /**
     * One kit is shared by every ConfigEditor the apply task builds, since all of its parts are
     * static and set once when the class loads.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(
            CHANGE_TRANSFORMER,
            ENTITY_VALIDATOR,
            CHANGE_VALIDATOR,
            CONFIG_VALIDATOR,
            WARNING_CONFIG_VALIDATOR,
            UPDATE_GENERATOR);

    /**
     * Delegates with a null flow export, so each device's own server address and port are used.
     */
    public FlowConfigEditor(ClientServices services, List<FlowDeviceDto> flowDeviceDtos) {
        this(services, flowDeviceDtos, null);
    }

    /**
     * Builds an editor which can update the flow configuration on a collection of devices.
     *
     * @param services       Client services, must not be null.
     * @param flowDeviceDtos A collection of devices for which flow configuration will be edited.
     * @param flowExport     Can be null, in which case the device's netflow server address and port will be used for
     *                       all flow exports. Otherwise, depending on its type, its export port (and server address)
     *                       override the device's settings for the flexible netflow templates.
     */
    public FlowConfigEditor(ClientServices services, List<FlowDeviceDto> flowDeviceDtos,
            FlowExportConfiguration flowExport) {

        // Only services is checked. The device list is kept as given, not copied, and is read
        // again on each apply run; both maps stay empty until the first apply.
        ValidationUtils.checkNull(services, "client services is null!");
        this.services = services;
        this.editedConfigModels = new HashMap<>();
        this.flowDtos = flowDeviceDtos;
        this.flowExport = flowExport;
        this.configEditors = new HashMap<>();
        this.applied = false;
    }

    /**
     * Applies all of the changes to the flow configs requested for each given device, showing a progress window while
     * this method runs.
     *
     * @param parent                Parent for progress window.
     * @param showWarningIfErrors   If true, this will show any warnings which came from applying the templates to the
     *                              configuration models.
     * @return True if the configurations were created successfully, false otherwise.
     */
    private boolean applyFlowConfigs(final Window parent, boolean showWarningIfErrors) throws Exception {
        // Only a cancel or an exception makes the result false. Template warnings alone do not, so
        // the generated commands remain usable after the warning dialog.
        boolean successful = true;
        try {
            // Runs the apply task with a progress window and returns its collected result. The
            // task itself fills configEditors and editedConfigModels and sets applied.
            final ApplyFnfConfigsTaskResult result = UiUtils.runWithProgressWindow(
                    new ApplyFnfConfigsTaskProgressCancellable2(), parent, "Generating commands...", true);

            if (result.wasCancelled()) {
                successful = false;
            }

            // The report walks editedConfigModels, which holds only devices the task finished, so
            // each serial has a stored result. Each device gets its system name, then one indented
            // block per template type that has change exceptions, then a traditional netflow block
            // if that result has any.
            if (result.hasAnyProblems() && showWarningIfErrors) {
                String indent = "      ";
                String indent2 = indent + indent;
                StringBuilder sb = new StringBuilder();
                sb.append("The following warnings were created while generating the commands ")
                        .append("(NOTE: no commands have been sent):\n\n");
                for (DeviceSerial serial : editedConfigModels.keySet()) {
                    sb.append(services.getSdfConfigManager().getDeviceInfo(serial).getSystemName()).append(":\n");
                    Map<TemplateType, FnfTemplateConfigResult> fnfResults = result.getFnfTemplateResult(serial);
                    FnfTemplateConfigResult tnfResult = result.getTnfTemplateResult(serial);
                    for (Entry<TemplateType, FnfTemplateConfigResult> entry : fnfResults.entrySet()) {
                        TemplateType type = entry.getKey();
                        FnfTemplateConfigResult fnfResult = entry.getValue();
                        if (fnfResult.hasChangeExceptions()) {
                            sb.append(indent).append(type.getDisplayName()).append(":\n");
                            for (InvalidChangeException ice : fnfResult.getChangeExceptions()) {
                                String msg = ice.getMessage();
                                // Lines after the first in a multi-line message get the same
                                // twelve-space indent, so a two-line message comes out with both
                                // lines at the same depth under its template heading.
                                msg = msg.replaceAll("\n", "\n" + indent2);
                                sb.append(indent2).append(msg);
                                sb.append('\n');
                            }
                        }
                    }
                    if (tnfResult.hasChangeExceptions()) {
                        sb.append(indent).append("Traditional Netflow:\n");
                        for (InvalidChangeException ice : tnfResult.getChangeExceptions()) {
                            String msg = ice.getMessage();
                            msg = msg.replaceAll("\n", "\n" + indent2);
                            sb.append(indent2).append(msg);
                            sb.append('\n');
                        }
                    }

                }
                // Show message in scrollable text area:
                JTextArea messageTextArea = new JTextArea(sb.toString());
                // The viewport is 65 columns by 20 rows, and longer reports scroll inside the
                // JScrollPane instead of growing the dialog. The area is neither editable nor
                // opaque, so it reads as a message rather than an input field.
                messageTextArea.setColumns(65);
                messageTextArea.setRows(20);
                messageTextArea.setEditable(false);
                messageTextArea.setOpaque(false);
                JOptionPane.showMessageDialog(parent, new JScrollPane(messageTextArea), "NetFlow Export Warnings",
                        JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception e) {
            // Logs and rethrows, so callers see the failure; the false value is never returned on
            // this path.
            LOGGER.error("Error generating commands...", e);
            successful = false;
            throw e;
        }
        return successful;
    }

    /**
     * Takes the editor and outputs it to the user as CLI commands.
     *
     * @param parent Parent component (for modality).
     */
    public void showAllCli(Window parent) throws Exception {
        // Applies only if no earlier run completed. The warning dialog is requested here, unlike
        // saveToRouter, which applies without it.
        boolean okToContinue = true;
        if (!applied) {
            okToContinue = applyFlowConfigs(parent, true);
        }
        if (okToContinue) {
            Map<DeviceSerial, String> deviceToCliMap = new HashMap<>();
            // Each device is handled on its own. A failure is logged and that device is left out
            // of the map, while the others still get CLI text.
            for (Entry<DeviceSerial, ConfigEditor> entry : configEditors.entrySet()) {
                ConfigEditor editor = entry.getValue();
                StringBuffer buffer = new StringBuffer();
                try {
                    // The OS type picks the CLI dialect, so a model without capabilities cannot be
                    // rendered. The exception thrown here is caught by the last catch below and
                    // only logged.
                    if (editor.getConfigModel().getDeviceCapabilities() == null) {
                        throw new IllegalStateException(
                                "Unable to determine capabilities for device " + entry.getKey().getSerialString());
                    }
                    CiscoOsType osType = editor.getConfigModel().getDeviceCapabilities().getOsType();
                    ConfigUtils.generateCliCommands(editor.getUpdateCommands(), buffer, osType);
                    deviceToCliMap.put(entry.getKey(), buffer.toString());
                } catch (CliConfigureException cce) {
                    LOGGER.error("Error configuring cli commands...", cce);
                } catch (InvalidConfigException ice) {
                    LOGGER.error("Invalid config when configuring cli commands...", ice);
                } catch (Exception e) {
                    LOGGER.error(
                            "Unable to generate CLI commands for device " + entry.getKey().getSerialString() + ".", e);
                }
            }
            // The dialog is shown even when the map is empty, for example when every device
            // failed.
            ConfigModelsCliViewerDialog.showDialog(parent, deviceToCliMap, services);
        }
    }

    /**
     * Sends the given updates to the routers which the flow configurations have been edited for.
     */
    public Map<DeviceSerial, FnfConfigResults> saveToRouter(final ClientServices services, final Window parent)
            throws Exception {
        boolean successful = true;
        // Applies without the warning dialog. If the apply is cancelled, the method returns null
        // rather than an empty map, so callers can tell a cancel apart from a send that produced
        // no results.
        if (!applied) {
            successful = applyFlowConfigs(parent, false);
        }
        Map<DeviceSerial, FnfConfigResults> deviceSuccessMap = new HashMap<>();
        if (successful) {
            // User hit okay before sending configs to router.
            try {
                // The cache comes from the services parameter, while the task reaches the device
                // config manager through this editor's own services field. The window is document
                // modal, and the call returns the task's per-device result map.
                deviceSuccessMap = UiUtils.runWithFlexibleModalityProgressWindow(
                        new SendFnfConfigsTaskProgressCancellable(services.getConfigModelCache(), configEditors),
                        parent,
                        "Sending flow configurations...",
                        true,
                        ModalityType.DOCUMENT_MODAL);
            } catch (Exception e) {
                // A failure here is only logged, and the empty map created above is returned.
                LOGGER.error("Unable to load config models...", e);
            }
            return deviceSuccessMap;
        }
        // User hit cancel before sending config to router.
        return null;
    }

    /**
     * This task applies all of the flow export config requests to all of the config models.
     */
    private class ApplyFnfConfigsTaskProgressCancellable2 extends TaskProgressCancellable<ApplyFnfConfigsTaskResult> {

        // Controlling and communication with main EDT:
        private volatile boolean wasCancelled = false;

        // Collected results:
        private volatile ApplyFnfConfigsTaskResult result = new ApplyFnfConfigsTaskResult();

        @Override
        public ApplyFnfConfigsTaskResult call() throws Exception {
            // Walks the devices in list order. The cancel flag is checked before reading a device,
            // before building its editor, and again under the lock before recording, so a cancel
            // stops the run within one device.
            for (FlowDeviceDto dto : FlowConfigEditor.this.flowDtos) {
                if (wasCancelled) {
                    return result;
                }

                DeviceSerial serial = dto.getSerial();
                String systemName = dto.getName(null);
                boolean isNbarCapable = dto.isNbarCapable();
                DeviceSettings deviceSettings = dto.getDeviceSettings();
                ConfigModel configModel = dto.getConfigModel();
                FnfConfigType fnfConfigType = dto.getFnfConfigType();
                boolean unifiedPerfmonCapable = dto.isUnifiedPerfmonCapable();
                Ipv4Address deviceIp = dto.getIpAddress();
                boolean isIosXe = dto.isIosXe();

                Ipv4Address serverAddress = dto.getServerAddress();
                int netflowExportPort = dto.getNetflowExportPort();
                String sourceInterface = FlexibleNetflowUtils.getSourceInterface(deviceIp, configModel);
                // Without device settings, every interface in the config model is treated as
                // selected. The settings' interface names are copied into a new ArrayList.
                List<String> selectedInterfaces = deviceSettings != null
                        ? new ArrayList<String>(deviceSettings.getSelectedInterfaceNames())
                        : configModel.getInterfaceNames();
                if (wasCancelled) {
                    return result;
                }

                // Each editor starts from the dto's config model and gathers changes. Its
                // getConfigModel later gives the edited model, and its update commands drive both
                // the CLI view and the send.
                ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, configModel);

                // Apply TNF if the device is enabled for TNF.
                List<String> tnfEnableInterfaces = dto.getTnfEnabledInterfaces();
                // Traditional netflow is applied first, using the device's own port and server
                // address with the flow export passed in whole. The override further down only
                // reaches the flexible netflow templates, so moving it above this call would
                // change what traditional netflow receives.
                FnfTemplateConfigResult tnfResult = FnfTemplate.applyTnf(editor,
                        tnfEnableInterfaces,
                        flowExport,
                        netflowExportPort,
                        serverAddress,
                        sourceInterface,
                        fnfConfigType,
                        selectedInterfaces,
                        systemName);
                // Every template type gets an entry, holding whatever list the dto returns for it.
                Map<TemplateType, List<String>> templateToInterfacesMap = new HashMap<>();
                for (TemplateType templateType : TemplateType.values()) {
                    templateToInterfacesMap.put(templateType, dto.getFnfTemplateEnabledInterfaces(templateType));
                }

                // The common flow export configuration, if any, overrides the device's export settings:
                if (flowExport != null) {
                    // For the flow replicator type only the port is replaced and the device's
                    // server address stays. For CUSTOM, both the server address and the port come
                    // from the shared export. Any other type keeps the device values. For example,
                    // a device exporting to 2055 with a CUSTOM export on 9995 sends flexible
                    // netflow to 9995.
                    switch (flowExport.getFlowExportConfigType()) {
                        case LIVENX_FLOW_REPLICATOR:
                            netflowExportPort = flowExport.getNetflowExportPort();
                            break;
                        case CUSTOM:
                            serverAddress = flowExport.getServerAddress();
                            netflowExportPort = flowExport.getNetflowExportPort();
                            break;
                        default:
                            break;
                    }
                }

                // Returns one result per template type; hasAnyProblems later looks up every
                // TemplateType in this map.
                Map<TemplateType, FnfTemplateConfigResult> fnfResult = FnfTemplate.apply(
                        editor,
                        templateToInterfacesMap,
                        isNbarCapable,
                        unifiedPerfmonCapable,
                        netflowExportPort,
                        serverAddress,
                        sourceInterface,
                        null,
                        fnfConfigType,
                        selectedInterfaces,
                        systemName,
                        isIosXe);

                // Create results for device.
                synchronized (this) {
                    // Locking on the task matches the synchronized cancel. A cancel either lands
                    // before this block and is seen by the check, or lands after it and clears
                    // what was recorded, so the maps never keep part of a cancelled run. Progress
                    // afterwards is edited models over dtos: 3 of 4 devices gives 0.75, and two
                    // dtos with the same serial count once.
                    if (wasCancelled) {
                        return result;
                    }
                    result.addDeviceResult(serial, fnfResult, tnfResult);
                    editedConfigModels.put(serial, editor.getConfigModel());
                    configEditors.put(serial, editor);
                }

                // We are done with this router.  Report progress:
                setProgress(1.0f * editedConfigModels.size() / (1.0f * flowDtos.size()));
            }
            // Marked applied only when the loop finishes without a cancel, so a partial run is
            // never marked applied.
            synchronized (this) {
                applied = !wasCancelled;
            }
            return result;
        }

        @Override
        public synchronized void cancel() {
            // Clears the outer maps and applied, then flags the task and its result, so
            // applyFlowConfigs sees wasCancelled and returns false.
            editedConfigModels.clear();
            configEditors.clear();
            applied = false;
            wasCancelled = true;
            result.setCancelled();
        }

    }

    /**
     * Per-run outcome returned by the apply task: a cancel flag plus the traditional and flexible
     * netflow results for each device added.
     */
    private class ApplyFnfConfigsTaskResult {

        private boolean wasCancelled;

        /**
         * Results per device: the key is a device serial and the value pairs the flexible netflow results per template
         * type with the traditional netflow result for that device.
         */
        private Map<DeviceSerial, ImmutablePair<Map<TemplateType, FnfTemplateConfigResult>, FnfTemplateConfigResult>> fnfTemplateConfigResults;

        public ApplyFnfConfigsTaskResult() {
            this.fnfTemplateConfigResults = new HashMap<>();
            wasCancelled = false;
        }

        public void setCancelled() {
            wasCancelled = true;
        }

        public boolean wasCancelled() {
            return wasCancelled;
        }

        /**
         * Scans every device and every TemplateType. Returns true on the first result with change
         * exceptions, and false when there are none or when no device was added.
         */
        public boolean hasAnyProblems() {
            for (ImmutablePair<Map<TemplateType, FnfTemplateConfigResult>, FnfTemplateConfigResult> result : fnfTemplateConfigResults
                    .values()) {
                Map<TemplateType, FnfTemplateConfigResult> fnfResults = result.getFirst();
                FnfTemplateConfigResult tnfResult = result.getSecond();
                for (TemplateType type : TemplateType.values()) {
                    FnfTemplateConfigResult fnfResult = fnfResults.get(type);
                    if (fnfResult.hasChangeExceptions()) {
                        return true;
                    }
                }
                if (tnfResult.hasChangeExceptions()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A second call for the same serial replaces the earlier pair.
         */
        public void addDeviceResult(DeviceSerial serial, Map<TemplateType, FnfTemplateConfigResult> fnfConfigResult,
                FnfTemplateConfigResult tnfConfigResult) {
            fnfTemplateConfigResults.put(serial,
                    new ImmutablePair<Map<TemplateType, FnfTemplateConfigResult>, FnfTemplateConfigResult>(
                            fnfConfigResult, tnfConfigResult));
        }

        /**
         * Both getters return null for a serial that was never added.
         */
        public Map<TemplateType, FnfTemplateConfigResult> getFnfTemplateResult(DeviceSerial serial) {
            if (fnfTemplateConfigResults.containsKey(serial)) {
                return fnfTemplateConfigResults.get(serial).getFirst();
            }
            return null;
        }

        public FnfTemplateConfigResult getTnfTemplateResult(DeviceSerial serial) {
            if (fnfTemplateConfigResults.containsKey(serial)) {
                return fnfTemplateConfigResults.get(serial).getSecond();
            }
            return null;
        }
    }

    /**
     * This task sends all of the requested changes to the devices and then waits, listening to the config model
     * cache, until all updated devices report having reloaded their config models (or the wait times out).
     */
    private class SendFnfConfigsTaskProgressCancellable extends TaskProgressCancellable<Map<DeviceSerial, FnfConfigResults>>
            implements ConfigModelCacheListener {

        // Config:
        private final Map<DeviceSerial, ConfigEditor> configEditorsMap;
        /**
         * Volatile because cancel is called from a different thread than call.
         */
        private volatile boolean wasCancelled;

        private ConfigModelCache cache;
        /**
         * Starts at the number of editors, and must reach zero for call to stop waiting before the
         * timeout. It is counted down in call for devices that need no reload, by the cache
         * listener for reloaded devices, and fully by cancel.
         */
        private CountDownLatch latch;

        /**
         * Devices whose config model reload the cache has reported, each at most once. Together
         * with deviceSuccessMap it feeds progress.
         */
        private List<DeviceSerial> refreshedDevices = new ArrayList<>();
        private Map<DeviceSerial, FnfConfigResults> deviceSuccessMap = new HashMap<>();

        public SendFnfConfigsTaskProgressCancellable(ConfigModelCache cache,
        Map<DeviceSerial, ConfigEditor> configEditorsMap) {
            this.cache = cache;
            this.configEditorsMap = configEditorsMap;
            this.wasCancelled = false;
            this.latch = new CountDownLatch(configEditorsMap.size());
        }

        @Override
        public Map<DeviceSerial, FnfConfigResults> call() throws Exception {
            // Registering before sending keeps reload events that arrive during the loop from
            // being missed; the finally below removes the listener.
            cache.addConfigModelCacheListener(this);
            try {
            for (Entry<DeviceSerial, ConfigEditor> entry : configEditorsMap.entrySet()) {
                if (wasCancelled) {
                    break;
                }
                ConfigEditor editor = entry.getValue();
                DeviceSerial serial = entry.getKey();
                List<UpdateCommand> updateCommands = editor.getUpdateCommands();
                // A device with no commands counts as done at once, with a success result and a
                // latch count. A device whose commands are sent keeps its latch count until the
                // cache reports it reloaded.
                if (updateCommands.size() > 0) {
                    try {
                        // Returns the commands that failed, each paired with a message. An empty
                        // or null list gives a result that isSuccessfulResult reports as success.
                        List<ImmutablePair<UpdateCommand, String>> failedCommands = services.getDeviceConfigManager()
                                .updateConfigAndReturnResults(
                                        "Update Flow Configuration",
                                        null,
                                        serial,
                                        editor.getCleanConfigModel(),
                                        editor.getConfigModel(),
                                        false,
                                        false,
                                        false);
                        deviceSuccessMap.put(serial,
                                FnfConfigResults.newFailedCommandsResultInstance(failedCommands));
                    } catch (Exception e) {
                        // A device whose update call throws is counted down at once, so the wait
                        // does not hold for a reload of it.
                        deviceSuccessMap.put(serial, FnfConfigResults.newGeneralFailureInstance(e));
                        latch.countDown();
                    }
                } else {
                    deviceSuccessMap.put(serial, FnfConfigResults.getSuccessfulResultInstance());
                    latch.countDown();
                }
                updateProgress();
            }
            // The wait returns early when the latch reaches zero, including after a cancel. If
            // five minutes pass first, it returns anyway, and the same map is returned either way.
            int timeout = 5;
            LOGGER.info("Sending flow configurations will time-out after " + timeout + " minutes...");
            latch.await(timeout, TimeUnit.MINUTES);
            return deviceSuccessMap;
            } finally {
                // Removed on every exit, normal, timed out or failed, so the cache stops calling
                // this task.
                cache.removeConfigModelCacheListener(this);
            }
        }

        /**
         * Only serials this task is sending to count; events for other devices are ignored.
         */
        private boolean isValidDevice(DeviceSerial serial) {
            return configEditorsMap.containsKey(serial);
        }

        private void updateProgress() {
            if (!wasCancelled) {
                // Each device adds two steps, one when its result is recorded and one when its
                // reload is seen. For example, 2 devices both sent with one reloaded gives 3 / 4 =
                // 0.75.
                setProgress(((deviceSuccessMap.size() + refreshedDevices.size()) * 1.0f)
                        / ((configEditorsMap.size() * 2.0f)));
            }
        }

        @Override
        public void cancel() {
            wasCancelled = true;
            cache.removeConfigModelCacheListener(this);
            // Counting the latch down to zero releases the wait in call at once. The listener is
            // removed here as well as in call's finally.
            while (latch.getCount() > 0) {
                latch.countDown();
            }
        }

        @Override
        public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
            for (ConfigModelCacheEvent event : events) {
                DeviceSerial ds = event.getDeviceSerial();
                if (isValidDevice(ds)) {
                    switch (event.getType()) {
                    case LOADED_CHANGED:
                    case LOADED_UNCHANGED:
                    case LOAD_FAILED:
                        // Any of the three load outcomes, even a failed load, ends the wait for
                        // that device. Duplicates are filtered so that each device counts the
                        // latch down only once through this path.
                        if (!refreshedDevices.contains(ds)) {
                            // We ensure the list of refreshed devices does not contain duplicates.
                            refreshedDevices.add(ds);
                            latch.countDown();
                            updateProgress();
                        }
                    default:
                    }
                }
            }
        }
    }

    /**
     * Outcome of sending to one device: success, a general failure carrying the exception, or a
     * list of commands that failed together with their messages.
     */
    public static class FnfConfigResults {

        /**
         * Shared success value. Since failedCommands is normalized to an empty list, any instance
         * with no throwable and no failed commands equals it.
         */
        private final static FnfConfigResults SUCCESS_INSTANCE = new FnfConfigResults(null, null);

        private final Throwable throwable;

        private final List<ImmutablePair<UpdateCommand, String>> failedCommands;

        private FnfConfigResults(Throwable throwable, List<ImmutablePair<UpdateCommand, String>> failedCommands) {
            this.throwable = throwable;
            // Null and empty lists both become the empty list, so getFailedCommands never returns
            // null. A non-empty list is copied and wrapped, so later changes to the caller's list
            // do not show here.
            if (failedCommands == null || failedCommands.isEmpty()) {
                this.failedCommands = Collections.emptyList();
            } else {
                this.failedCommands = Collections.unmodifiableList(new ArrayList<>(failedCommands));
            }
        }

        public static FnfConfigResults newGeneralFailureInstance(Throwable t) {
            return new FnfConfigResults(t, null);
        }

        public static FnfConfigResults newFailedCommandsResultInstance(
                List<ImmutablePair<UpdateCommand, String>> commandResults) {
            return new FnfConfigResults(null, commandResults);
        }

        public static FnfConfigResults getSuccessfulResultInstance() {
            return SUCCESS_INSTANCE;
        }

        public boolean isSuccessfulResult() {
            return throwable == null && failedCommands.isEmpty();
        }

        /**
         * The factories set at most one of throwable and failed commands, so for instances they
         * build, at most one of this check and isCommandFailureResult is true.
         */
        public boolean isGeneralFailureResult() {
            return throwable != null;
        }

        public boolean isCommandFailureResult() {
            return !failedCommands.isEmpty();
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public List<ImmutablePair<UpdateCommand, String>> getFailedCommands() {
            return failedCommands;
        }

        @Override
        public int hashCode() {
            // Uses both fields, matching equals. For the success instance: start at 7, then 61*7+0
            // = 427 for the null throwable, then 61*427+1 = 26048, since an empty list hashes to
            // 1.
            int hash = 7;
            hash = 61 * hash + Objects.hashCode(this.throwable);
            hash = 61 * hash + Objects.hashCode(this.failedCommands);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FnfConfigResults other = (FnfConfigResults) obj;
            if (!Objects.equals(this.throwable, other.throwable)) {
                return false;
            }
            if (!Objects.equals(this.failedCommands, other.failedCommands)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[throwable=" + throwable + ", failedCommands=" + failedCommands + "]";
        }
    }
}

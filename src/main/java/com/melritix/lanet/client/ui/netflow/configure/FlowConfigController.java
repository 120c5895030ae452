/*
 * Drives the flow-configuration dialog: it builds a device and interface tree table, moves it
 * between a device-selection phase and a configure phase, loads each device's configuration and
 * version text, and pushes flow settings to the devices. The inner FlowDeviceTreeTableModel holds
 * the rows and edits and is wrapped by a quick-filter model, a filterable model and a sortable
 * model before the FlowDeviceTreeTable shows it, so table row indices are view indices of the
 * outermost model. The configure-mode flag is held both here and in the inner model, and
 * setIsConfigureMode keeps the two in step. Loading goes through loadConfigModels, which refreshes
 * rows in place. After a save, handlePostSaveToRouter rebuilds or reloads the rows.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.FilterableTreeTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableColumnChooser;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.netflow.configure.FlowExportConfiguration;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.server.core.remote.properties.NetflowExportPortContainer;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the flow configuration dialog.
 */
public class FlowConfigController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared client services; every manager, cache and property service below is taken from this
     * one object in the constructor.
     */
    private final ClientServices services;
    private final FlowConfigDialog flowConfigDialog;

    private final SdfConfigManager sdfConfigManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    private final ConfigModelCache configModelCache;

    /**
     * Quick filter built on the inner model; its display model is the input of the filterable
     * layer, so filtering happens before sorting.
     */
    private final QuickTableFilterField filterField;
    /**
     * Innermost model that owns all rows and edits; selection, reverting and change tracking all
     * go through it rather than through the wrapping models.
     */
    private final FlowDeviceTreeTableModel innerTreeTableModel;
    private final FlowDeviceTreeTable treeTable;
    /**
     * Devices accepted by the model factory, taken after the model is built. The selection phase
     * rebuilds its rows from this collection, and the no-selection path preselects exactly these
     * devices.
     */
    private final Collection<DeviceSerial> sanitizedDevicesToDisplay;

    /**
     * Export port per node. The same map instance is passed to the model factory and to row
     * building in the selection phase, so it is filled before either runs.
     */
    private final Map<NodeId, Integer> netflowExportPorts = new HashMap<>();

    /**
     * When false, the dialog skips the selection phase and goes straight to configuring every
     * device in sanitizedDevicesToDisplay.
     */
    private final boolean allowDeviceSelection;

    /**
     * Mirrors the inner model's configure flag; change it only through setIsConfigureMode so the
     * two stay equal.
     */
    private boolean isConfigureMode = false;
    private boolean isPreviewMode = false;

    /**
     * Construction order matters: the export ports are loaded before the model is made because the
     * model receives the port map, and the listener is attached before the wrapping models are
     * built on top of the inner model.
     */
    public FlowConfigController(ClientServices aServices,
                                Collection<DeviceSerial> aDevicesToDisplay,
                                FlowConfigDialog aFlowConfigDialog,
                                boolean allowDeviceSelection) {

        // Null services, devices or dialog are rejected up front; allowDeviceSelection has no such
        // check because it is a primitive.
        ValidationUtils.checkNull(aServices);
        ValidationUtils.checkNull(aDevicesToDisplay);
        ValidationUtils.checkNull(aFlowConfigDialog);

        services = aServices;
        sdfConfigManager = services.getSdfConfigManager();
        configModelCache = services.getConfigModelCache();
        userDefinedEntityProperties = services.getUserDefinedEntityProperties();
        RemotePropertiesService remotePropertiesService = services.getRemotePropertiesService();
        // Runs the remote lookup behind a progress window before anything else in the dialog is
        // created.
        Map<NodeId, Integer> exportPorts = getNetflowExportPorts(remotePropertiesService);
        netflowExportPorts.putAll(exportPorts);


        flowConfigDialog = aFlowConfigDialog;

        innerTreeTableModel = FlowDeviceTreeTableModel.makeFlowDeviceTreeTableModel(aServices, netflowExportPorts, aDevicesToDisplay);
        FlowDeviceTreeTableModelListener tableModelListener = new FlowDeviceTreeTableModelListener(flowConfigDialog);
        // The listener is attached to the inner model, so edits made through the filtered and
        // sorted views still reach the dialog.
        addTableModelListener(tableModelListener);

        filterField = new QuickTableFilterField(innerTreeTableModel);
        FilterableTreeTableModel<DefaultExpandableRow> filterableTreeTableModel = new FilterableTreeTableModel<>(filterField.getDisplayTableModel());
        SortableTreeTableModel<DefaultExpandableRow> outerTreeTableModel = new SortableTreeTableModel<>(filterableTreeTableModel);
        outerTreeTableModel.setDefaultSortableOption(255);
        // The table is given the outermost sortable model, so every row and column index it
        // reports is a view index.
        treeTable = new FlowDeviceTreeTable(outerTreeTableModel);

        sanitizedDevicesToDisplay = innerTreeTableModel.getSanitizedDevicesToDisplay();
        this.allowDeviceSelection = allowDeviceSelection;

        // Puts the model in selection behaviour before any phase setup runs.
        setIsConfigureMode(false);

    }

    /**
     * Returns a fresh map that the runnable fills with the node-to-port entries from the remote
     * properties service while a progress window is shown; the map starts empty and is returned
     * once that call returns.
     */
    public static Map<NodeId, Integer> getNetflowExportPorts(RemotePropertiesService remotePropertiesService) {
        Map<NodeId, Integer> netflowExportPorts = new HashMap<>();
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                NetflowExportPortContainer container = remotePropertiesService.getNetflowExportPorts();
                Map<NodeId, Integer> netflowExportPortsResult = container.getPorts();
                netflowExportPorts.putAll(netflowExportPortsResult);
            }
        }, null, "Loading netflow export ports");
        return netflowExportPorts;
    }

    public FlowDeviceTreeTable getTreeTable() {
        return treeTable;
    }

    public FlowDeviceTreeTableModel getTreeTableModel() {
        return innerTreeTableModel;
    }

    public QuickTableFilterField getFilterField() {
        return filterField;
    }

    public boolean isPreviewMode() {
        return isPreviewMode;
    }

    public boolean isConfigureMode() {
        return isConfigureMode;
    }

    public boolean isAllowDeviceSelection() {
        return allowDeviceSelection;
    }

    /**
     * Updates the controller flag and pushes the same value into the inner model, which changes
     * how it treats edits in each phase.
     */
    public void setIsConfigureMode(boolean aIsConfigureMode) {
        isConfigureMode = aIsConfigureMode;
        innerTreeTableModel.setIsConfigureMode(isConfigureMode);
    }

    /**
     * Check for TNF AND FNF configured on the same device.  This will warn the user that
     * it is probably not a good idea.
     */
    public void handleTnfAndFnfConfiguredWarning() {

        // Scans every device DTO in the model, not only the visible or selected ones.
        List<FlowDeviceDto> deviceDtos = innerTreeTableModel.getAllDeviceDtos();
        List<FlowDeviceDto> deviceDtosWithTnfAndFnfConfigured = new ArrayList<>();

        for(FlowDeviceDto deviceDto : deviceDtos) {
            // A device is flagged when Traditional NetFlow is on together with either standard or
            // custom Flexible NetFlow; TNF alone or FNF alone is not reported.
            if (deviceDto.isTnfConfigured() && (deviceDto.isFnfConfigured() || deviceDto.isCustomFnfConfigured())) {
                deviceDtosWithTnfAndFnfConfigured.add(deviceDto);
            }
        }

        // With no flagged devices nothing is shown and the method returns quietly.
        if (!deviceDtosWithTnfAndFnfConfigured.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append("LiveNX has detected that the following devices have both Traditional NetFlow").append("\n");
            sb.append("and Flexible NetFlow configured. Users should be aware that this may cause ").append("\n");
            sb.append("high CPU utilization on that device.").append("\n");
            sb.append("\n");

            for (FlowDeviceDto deviceDto : deviceDtosWithTnfAndFnfConfigured) {
                sb.append("    (").append(deviceDto.getIpAddress().format()).append(")");
                sb.append("    ").append(deviceDto.getName(services.getClientPreferences()));
                sb.append("\n");
            }

            JTextArea messageTextArea = new JTextArea(sb.toString());
            messageTextArea.setBorder(BorderFactory.createEmptyBorder(2,8,2,8));
            messageTextArea.setColumns(50);
            // Eight rows hold the fixed header text and each flagged device adds one, capped at
            // twenty: three devices give 11 rows, while fifteen devices give 23 capped to 20 and
            // the scroll pane scrolls the rest.
            int height = 8 + deviceDtosWithTnfAndFnfConfigured.size();
            messageTextArea.setRows(Math.min(height,20));
            messageTextArea.setEditable(false);
            messageTextArea.setOpaque(false);

            JScrollPane scrollPane = new JScrollPane(messageTextArea);

            JOptionPane.showMessageDialog(flowConfigDialog,
                    scrollPane,
                    "Warning TNF and FNF configured",
                    JOptionPane.WARNING_MESSAGE);

        }

    }

    /**
     * Sets the selection check box either on every row the table currently shows or only on the
     * highlighted rows. Rows hidden by the filter or inside collapsed parents are not table rows,
     * so they are left untouched.
     */
    public void preSelectDevices(boolean selectedState, boolean highlightedOnly) {

        // The selection column is looked up by identity because column hiding and reordering can
        // move its view index.
        int colIndex = treeTable.getColumnIndex(FlowTreeColumn.SELECTED_COLUMN);
        if (!highlightedOnly) {
            int rowCount = treeTable.getRowCount();
            int row = 0;
            while( row < rowCount ) {
                // Writes only cells whose value differs from the requested state, so rows already
                // in that state cause no model update.
                if (selectedState != (Boolean)treeTable.getValueAt(row,colIndex)) {
                    treeTable.setValueAt(selectedState,row,colIndex);
                }
                row++;
            }
        } else {
            int[] highlightedRows = treeTable.getSelectedRows();
            // getSelectedRows gives view indices, which match the getValueAt and setValueAt calls
            // on the same table.
            for(int index = 0; index < highlightedRows.length; index++) {
                int rowIdx = highlightedRows[index];
                if (selectedState != (Boolean)treeTable.getValueAt(rowIdx,colIndex)) {
                    treeTable.setValueAt(selectedState,rowIdx,colIndex);
                }
            }
        }

        // One refresh after all writes rather than one per row.
        flowConfigDialog.refreshTable();

    }

    /**
     * Inside a device row's device or interface column, and only outside configure mode, a
     * double-click toggles that row's selection check box. Double-clicks on interface rows or on
     * other columns do nothing.
     */
    public void handleDoubleClick(MouseEvent me) {

        int colIndex = treeTable.columnAtPoint(me.getPoint());
        int rowIndex = treeTable.rowAtPoint(me.getPoint());
        String columnName = treeTable.getColumnName(colIndex);
        // The column is resolved from its header name, so the lookup works wherever the user has
        // dragged the column.
        FlowTreeColumn column = FlowTreeColumn.getColumn(columnName);

        Row row = treeTable.getRowAt(rowIndex);
        boolean isDeviceRow = row instanceof FlowDeviceRow;

        if (isDeviceRow) {
            if (FlowTreeColumn.DEVICEINTERFACE_COLUMN.equals(column)) {

                if (!isConfigureMode()) {
                    int selectColumn = treeTable.getColumnIndex(FlowTreeColumn.SELECTED_COLUMN);
                    // The selection column can be hidden by TableColumnChooser, and then
                    // getColumnIndex gives -1 and there is nothing to toggle.
                    if (selectColumn == -1) {
                        return;
                    }

                    Boolean selected = (Boolean) treeTable.getValueAt(rowIndex, selectColumn);
                    treeTable.setValueAt(!selected, rowIndex, selectColumn);
                }

            }
        }
    }

    /**
     * Selects through the model by serial, so rows the table does not currently show are selected
     * as well.
     */
    private void preSelectSanitizedDevicesToDisplay(boolean selectedState) {
        innerTreeTableModel.selectDevices(selectedState,sanitizedDevicesToDisplay);
        flowConfigDialog.refreshTable();
    }

    /**
     * Expanding uses the table's expandAll. Collapsing walks the current view rows and collapses
     * each one.
     */
    public void makeAllExpandedOrCollapsed(boolean expand) {

        if (expand) {
            treeTable.expandAll();
        } else {
            int rowCount = treeTable.getRowCount();
            for(int row = 0; row < rowCount; row++) {
                treeTable.expandRow(row,false);
            }
        }

    }

    /**
     * Copies a check-box value from one of the four feature columns (TNF, FNF, AVC, Medianet) to
     * every interface row of the device concerned. The device is the row itself or, for an
     * interface row, its parent. Other columns and other row types are ignored.
     */
    public void preCheckFeatures(boolean checkedState, FlowTreeColumn column, Row aRow) {

        boolean isFeatureColumn = FlowTreeColumn.TNF_COLUMN.equals(column) ||
                                  FlowTreeColumn.FNF_COLUMN.equals(column) ||
                                  FlowTreeColumn.AVC_COLUMN.equals(column) ||
                                  FlowTreeColumn.MEDIANET_COLUMN.equals(column);

        if (isFeatureColumn) {
            FlowDeviceRow drow = null;
            if (aRow instanceof FlowDeviceRow) {
                drow = (FlowDeviceRow)aRow;
            }
            if (aRow instanceof FlowInterfaceRow) {
                // An interface row's parent is expected to be its device row.
                drow = (FlowDeviceRow)((FlowInterfaceRow)aRow).getParent();
            }

            if (drow != null) {
                for(int i = 0; i < drow.getChildrenCount(); i++) {
                    FlowInterfaceRow irow = (FlowInterfaceRow)drow.getChildAt(i);
                    // Uses the column's model index because interface rows are written directly,
                    // bypassing the table's view mapping.
                    irow.setValueAt(checkedState,column.getIndex());
                }
            }

        }

    }

    /**
     * Writes the chosen FNF config type into the device-type cell of each highlighted view row.
     */
    public void setHighlightedRowsToFlowConfigType(FnfConfigType configType) {
        int colIndex = treeTable.getColumnIndex(FlowTreeColumn.DEVICETYPE_COLUMN);
        int[] highlightedRows = treeTable.getSelectedRows();
        for(int rowIndex : highlightedRows) {
            treeTable.setValueAt(configType,rowIndex,colIndex);
        }
    }

    /**
     * Reload the config model and update the dto and refresh table.
     */
    public void refreshDevice(FlowDeviceRow aRow) {

        // loadConfigModels returns false when the user cancels; then no message and no refresh
        // follow. On success, a row whose DTO is still not usable gets an error dialog naming the
        // device.
        if (loadConfigModels(Arrays.asList(aRow.getSerial()))) {
            if (!aRow.isDtoOk()) {
                String msg = "Unable to reload the configuration for:\n" + aRow.getName();
                JOptionPane.showMessageDialog(flowConfigDialog,
                        msg,
                        "Unable to Reload Configuration",
                        JOptionPane.ERROR_MESSAGE);
            }
            flowConfigDialog.refreshTable();
        }

    }

    /**
     * Change tracking lives in the inner model, so edits made through any view layer count here.
     */
    public boolean hasTableModelChanges() {
        return innerTreeTableModel.hasChanges();
    }

    public void revertTableModelChanges() {
        innerTreeTableModel.revertChanges();
    }

    private void addTableModelListener(FlowDeviceTreeTableModelListener tableModelListener) {
        innerTreeTableModel.addTableModelListener(tableModelListener);
    }

    /**
     * Rebuilds the table for a phase. Selection mode shows every column, collapses and hides tree
     * decorations, and replaces all rows with fresh rows for the sanitized devices. Configure mode
     * loads the selected devices' configurations, drops unselected rows and hides the check-box
     * column. Any other phase value only leaves configure mode off. The dialog is told about the
     * phase only when setup completed.
     */
    public void setupModelForFlowConfigSetupPhase(FlowConfigSetupPhase flowConfigSetupPhase) {

        boolean completedSuccessfully = false;

        boolean futureValueFor_IsConfigureMode = false;

        boolean makeSelectMode = FlowConfigSetupPhase.DEVICE_SELECTION_MODE.equals(flowConfigSetupPhase);
        boolean makeConfigureMode = FlowConfigSetupPhase.CONFIGURE_DEVICES_MODE.equals(flowConfigSetupPhase);

        if (makeSelectMode) {

            futureValueFor_IsConfigureMode = false;

            TableColumnChooser.showAllColumns(treeTable);

            // collapse all rows
            makeAllExpandedOrCollapsed(false);

            // Selection mode shows a flat device list, so the expand icons and tree lines are
            // turned off.
            treeTable.setExpandIconVisible(false);
            treeTable.setShowTreeLines(false);

            // Clearing first means rows and configurations loaded in an earlier configure phase
            // are discarded, not merged.
            innerTreeTableModel.removeAllRows();

            List<DefaultExpandableRow> rows = FlowDeviceTreeTableModel.buildDeviceInterfaceRows(sanitizedDevicesToDisplay,
                                                                                    netflowExportPorts,
                                                                                    services);
            for (DefaultExpandableRow aRow : rows) {
                innerTreeTableModel.addRow(aRow);
            }

            completedSuccessfully = true;

        } else if (makeConfigureMode) {

            try {

                // If loading is cancelled, the rows are left unfiltered and the phase stays
                // unchanged.
                if (loadSelectedConfigModels()) {

                    innerTreeTableModel.removeUnselectedRows();
                    TableColumnChooser.hideColumn(treeTable,FlowTreeColumn.SELECTED_COLUMN.getIndex());

                    // Expansion and tree decorations are queued on the event thread so they run
                    // after the row removal and column hiding above have been processed.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {

                            makeAllExpandedOrCollapsed(true);

                            treeTable.setExpandIconVisible(true);
                            treeTable.setShowTreeLines(true);

                        }
                    });

                    futureValueFor_IsConfigureMode = true;
                    completedSuccessfully = true;

                } else {
                    if (!flowConfigDialog.isVisible()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                flowConfigDialog.setVisible(false);
                            }
                        });
                    }

                    // A cancelled load leaves the controller in selection behaviour and skips
                    // dialog setup.
                    futureValueFor_IsConfigureMode = false;
                    completedSuccessfully = false;
                }

            } catch(UnsupportedOperationException uoe) {
                if (isAllowDeviceSelection()) {
                    String title = "No Devices Selected";
                    String msg = "Please select at least one device to configure.";
                    JOptionPane.showMessageDialog(flowConfigDialog,
                            msg,
                            title,
                            JOptionPane.INFORMATION_MESSAGE);

                    futureValueFor_IsConfigureMode = false;
                    completedSuccessfully = false;

                } else {

                    // Without device selection there is no selection phase to go back to, so the
                    // check-box column is hidden and configure mode is entered anyway.
                    TableColumnChooser.hideColumn(treeTable,FlowTreeColumn.SELECTED_COLUMN.getIndex());

                    futureValueFor_IsConfigureMode = true;
                    completedSuccessfully = true;

                }
            }

        }

        // Applied on every path, including unknown phases, which end with false.
        setIsConfigureMode(futureValueFor_IsConfigureMode);

        if (completedSuccessfully) {
            flowConfigDialog.setupDialogForFlowConfigSetupPhase(flowConfigSetupPhase);
        }

    }

    /**
     * Loads only the devices whose rows are currently checked, using the keys of the serial-to-row
     * map.
     */
    public boolean loadSelectedConfigModels() {
        Map<DeviceSerial, FlowDeviceRow> serialToRowMap = innerTreeTableModel.getSelectedDeviceSerialsToRowsMap();
        return loadConfigModels(serialToRowMap.keySet());
    }

    /**
     * Loads configuration models for the given serials behind a cancellable progress window, then
     * runs "show version" for the same serials. Every device row of the inner model whose serial
     * got a model is then updated. Rows with no loaded model keep their old state. Returns true
     * unless the load was cancelled.
     */
    public boolean loadConfigModels(Collection<DeviceSerial> serials) {

        // One serial, or an empty collection, gives the singular message; two or more give the
        // plural one.
        String msg = (serials.size() > 1) ? "Loading device configurations..." : "Loading configuration...";
        // The progress window is parented to the dialog once it is showing; during initial setup,
        // before it shows, the main frame is used.
        Window parentToUseForLoading = flowConfigDialog.isVisible() ? flowConfigDialog : services.getClientActions().getMainFrame();
        ImmutablePair<Boolean, Map<DeviceSerial, ConfigModel>> result = ConfigModelsLoader.showProgressWindow(serials,
                configModelCache,
                sdfConfigManager,
                parentToUseForLoading,
                msg,
                true);

        Map<DeviceSerial, ConfigModel> loadedConfigsMap = new HashMap<>();
        Map<DeviceSerial, String> showVersionsMap = new HashMap<>();
        // The first pair element is the cancel flag and the second holds the models that were
        // loaded.
        boolean wasCancelled = result.getFirst();
        if (!wasCancelled) {
            loadedConfigsMap = result.getSecond();
        } else {
            // After a cancel, only models for the requested serials that were in the partial
            // result are kept; a null partial result keeps none.
            for (DeviceSerial serial : serials) {

                ConfigModel model = null;
                if ((result.getSecond() != null) && result.getSecond().containsKey(serial)) {
                    model = result.getSecond().get(serial);
                    loadedConfigsMap.put(serial, model);
                }
            }
        }

        // now let's load the "show version" too
        try {

            // Version text is fetched even after a cancel, one device at a time. Node, connection
            // and missing-device errors are logged per device and only leave that device without
            // version text.
            UiUtils.runWithProgressWindow(new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    for(DeviceSerial serial : serials) {

                        try {
                            String showVersion =  services.getShowCommandManager().showVersion(serial);
                            showVersionsMap.put(serial, showVersion);
                        } catch (NodeUnavailableException | ConnectionUnavailableException | NoSuchDeviceException e) {
                            LOGGER.error("Error in trying to determine ios/ios-xe type", e);
                        }

                    }

                    return null;
                }
            }, parentToUseForLoading, "Determining if devices is running IOS-XE...", false);

        } catch (Exception e) {
            // Any other failure of the whole version task is logged, and the rows are still
            // updated below, with isIosXe false for devices lacking version text.
            LOGGER.error("",e);
        }

        // Walks the inner model's rows, not just the requested serials; rows whose serial has no
        // loaded model get null and are skipped.
        int rowCount = innerTreeTableModel.getRowCount();

        for(int i = 0; i < rowCount; i++ ) {
            DefaultExpandableRow aRow = innerTreeTableModel.getRowAt(i);
            if (aRow instanceof FlowDeviceRow)  {
                FlowDeviceRow drow = (FlowDeviceRow)aRow;

                DeviceSerial serial = drow.getSerial();
                DeviceInfo info = sdfConfigManager.getDeviceInfo(serial);

                DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
                ConfigModel model = loadedConfigsMap.get(serial);
                String showVersion = showVersionsMap.get(serial);
                boolean isIosXe = false;
                if (showVersion != null) {
                    // Either banner string marks the device as IOS-XE. Missing version text means
                    // false, so a device whose version lookup failed is treated as classic IOS.
                    isIosXe = showVersion.contains("IOS-XE Software") || showVersion.contains("Cisco IOS XE Software");
                }

                if (model != null) {
                    drow.updateConfigModel(model,info,deviceSettings,userDefinedEntityProperties,isIosXe);
                }

            }
        }

        // Notice the following code converts from "was cancelled" to "succeeded"
        return !wasCancelled;
    }

    /**
     * With selection allowed the dialog opens on the device list. Otherwise every sanitized device
     * is checked first so the configure phase loads all of them.
     */
    public void handleInitialFlowConfigModelDialogSetup() {
        if (isAllowDeviceSelection()) {
            setupModelForFlowConfigSetupPhase(FlowConfigSetupPhase.DEVICE_SELECTION_MODE);
        } else {
            preSelectSanitizedDevicesToDisplay(true);
            setupModelForFlowConfigSetupPhase(FlowConfigSetupPhase.CONFIGURE_DEVICES_MODE);
        }
    }

    /**
     * True only when the license is a developer edition and the client runs in test mode; either
     * alone is not enough.
     */
    public boolean hasPreviewDifferentExporterAddressCapability() {
        return services.getClientLicensePropertiesService().getLicenseFeatures().isDeveloperEdition()
                && services.getClientSettings().isTestMode();
    }

    /**
     * Without an export configuration from the dialog, only devices with table edits get CLI
     * output; with one, every device in the model is included.
     */
    public void showAllCli() {

        FlowExportConfiguration flowExport = flowConfigDialog.getFlowExportConfiguration();
        List<FlowDeviceDto> dtos = new ArrayList<>();
        if (flowExport == null) {
            dtos.addAll(innerTreeTableModel.getDeviceDtosWithChanges());
        } else {
            dtos.addAll(innerTreeTableModel.getAllDeviceDtos());
        }

        FlowConfigEditor flowConfigEditor = new FlowConfigEditor(services,dtos,flowExport);
        try {
            flowConfigEditor.showAllCli(flowConfigDialog);
        } catch (Exception e) {
            LOGGER.error("Unable to show CLI commands...",e);
            JOptionPane.showMessageDialog(flowConfigDialog,
                    "An error occurred while generating the CLI commands:\n" + e.getMessage(),
                    "Unable to Generate Commands",
                    JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     *
     * @param attemptedSavedDevices - These were the devices which the user attempted to save.
     */
    public void handlePostSaveToRouter(Collection<DeviceSerial> attemptedSavedDevices) {

        // Running config is saved to startup for each attempted device before the table is rebuilt
        // or reloaded.
        handleSaveRunningConfigToStartup(attemptedSavedDevices);

        if (isAllowDeviceSelection()) {

            // Returning to selection rebuilds rows from scratch, so the next configure pass
            // reloads the devices' fresh configurations.
            setupModelForFlowConfigSetupPhase(FlowConfigSetupPhase.DEVICE_SELECTION_MODE);

        } else {

            // Without a selection phase, the attempted devices are reloaded in place so their rows
            // show the configuration just sent.
            loadConfigModels(attemptedSavedDevices);

        }

    }

    private void handleSaveRunningConfigToStartup(Collection<DeviceSerial> serials) {

        // One save call per device, in the collection's iteration order.
        for(DeviceSerial serial : serials) {
            services.getClientActions().handleSaveRunningConfigToStartup(flowConfigDialog,serial,true);
        }

    }

    /**
     * Will attempt to send commands to router.  Upon completion a set of devices which had flow configs set
     * will be returned. If DeviceSerials have been returned then they
     * were included in the attempt. However they might not have completed successfully!
     */
    public List<DeviceSerial> saveToRouter() {

        // Same choice as showAllCli: only edited devices when there is no export configuration,
        // all devices when there is one.
        List<FlowDeviceDto> dtos = new ArrayList<>();

        // Either we are pushing out everything that we have
        // or we are just update or adding easy config (which is the "selected" change)
        FlowExportConfiguration flowExport = flowConfigDialog.getFlowExportConfiguration();
        if (flowExport == null) {
            dtos.addAll(innerTreeTableModel.getDeviceDtosWithChanges());
        } else {
            dtos.addAll(innerTreeTableModel.getAllDeviceDtos());
        }

        // These serials become the return value and the devices handed to post-save handling;
        // general failures are removed from it below.
        Set<DeviceSerial> dtoSerials = new HashSet<>();
        for(FlowDeviceDto dto : dtos) {
            dtoSerials.add(dto.getSerial());
        }

        FlowConfigEditor flowConfigEditor = new FlowConfigEditor(services,dtos,flowExport);
        List<DeviceSerial> successfulDevices = new ArrayList<>();
        Map<DeviceSerial,FlowConfigEditor.FnfConfigResults> failedDevices = new HashMap<>();
        try {

            Map<DeviceSerial,FlowConfigEditor.FnfConfigResults> deviceSuccessMap = flowConfigEditor.saveToRouter(services,flowConfigDialog);

            // user cancelled
            if (deviceSuccessMap == null) {
                // A null result means the user cancelled. The empty list is returned and the model
                // reset and post-save steps are skipped.
                return successfulDevices;
            }

            for(Map.Entry<DeviceSerial,FlowConfigEditor.FnfConfigResults> deviceToSuccess : deviceSuccessMap.entrySet()) {

                DeviceSerial serial = deviceToSuccess.getKey();
                FlowConfigEditor.FnfConfigResults configResult = deviceToSuccess.getValue();
                if (configResult.isSuccessfulResult()) {
                    successfulDevices.add(serial);
                } else {
                    failedDevices.put(serial,configResult);
                }

            }

            // Success is judged by count: three DTOs and three successful results give the success
            // message.
            if (successfulDevices.size() == dtos.size()) {
                JOptionPane.showMessageDialog(
                        flowConfigDialog,
                        "Flow configurations sent to devices successfully!",
                        "Succeeded",
                        JOptionPane.INFORMATION_MESSAGE);

            } else if (failedDevices.size() > 0) {
                 // Lists the succeeded devices first, then each failed device with either its
                 // general error or its failed commands.
                 StringBuilder sb = new StringBuilder();

                if (successfulDevices.size() > 0 ) {
                    sb.append("DEVICES SUCCEEDED:").append("\n");
                    for(DeviceSerial serial : successfulDevices ) {
                        DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(serial);
                        sb.append("   ").append(deviceInfo.getHostName()).append(" (" + deviceInfo.getAddress().format() + ")").append('\n');
                    }
                }
                sb.append('\n');
                sb.append("DEVICES FAILED:").append("\n");
                for(Map.Entry<DeviceSerial,FlowConfigEditor.FnfConfigResults> de  : failedDevices.entrySet()) {
                    DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(de.getKey());
                    sb.append("   ").append(deviceInfo.getHostName()).append(" (").append(deviceInfo.getAddress().format()).append("):").append('\n');
                    FlowConfigEditor.FnfConfigResults configResults = de.getValue();
                    if (configResults.isGeneralFailureResult()) {

                        // A general failure means nothing reached the device, so it is dropped
                        // from the attempted set and is neither saved to startup nor reloaded.
                        dtoSerials.remove(de.getKey());

                        sb.append("   ");
                        // Falls back to the throwable's string form when it has no message.
                        if (configResults.getThrowable().getMessage() != null) {
                            sb.append(configResults.getThrowable().getMessage());
                        } else {
                            sb.append(configResults.getThrowable());
                        }
                    } else if (configResults.isCommandFailureResult()) {
                        List<ImmutablePair<UpdateCommand, String>> failedCommands = configResults.getFailedCommands();
                        for (ImmutablePair<UpdateCommand, String> failedCommand : failedCommands) {
                            // Each failed command prints its readable error followed by the
                            // device's reply.
                            sb.append("   ").append(failedCommand.getFirst().getPrettyErrorMessage()).append(":\n");
                            sb.append("   ").append(failedCommand.getSecond()).append("\n\n");
                        }
                    }

                    sb.append("\n\n");
                }

                ExpandableDetailsDialog.showDetailsDlg(flowConfigDialog,
                        "Sending Configurations Failed",
                        "Sending flow configurations to some devices failed.\n" +
                                "Please view details for more info...", sb.toString(),
                        SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/error.png"),
                        new Dimension(350, 100));



            } else {

                // Reached when nothing failed but there are fewer successes than DTOs, meaning
                // some devices got no result. With four DTOs and two successes, the other two
                // serials are listed under "Cancelled".
                StringBuilder sb = new StringBuilder();
                Set<DeviceSerial> devicesWithoutFlowConfigsSent = CollectionUtils.setDifference(dtoSerials,successfulDevices);

                sb.append("Flow configurations were not sent to the following devices:\n");
                for(DeviceSerial serial : devicesWithoutFlowConfigsSent) {
                    DeviceInfo deviceInfo = services.getSdfConfigManager().getDeviceInfo(serial);
                    sb.append(" - ").append(deviceInfo.getHostName()).append(" (" + deviceInfo.getAddress().format() + ")").append('\n');
                }
                JOptionPane.showMessageDialog(flowConfigDialog, sb.toString(), "Cancelled", JOptionPane.INFORMATION_MESSAGE);

            }

        } catch (Exception e) {

            LOGGER.error("Unable to send commands...",e);
            JOptionPane.showMessageDialog(
                    flowConfigDialog,
                    "An error occurred while generating the CLI commands:\n" + e.getMessage(),
                    "Unable to Send Commands",
                    JOptionPane.ERROR_MESSAGE);

            // Any exception from sending or reporting hides the dialog, yet the model reset and
            // post-save steps below still run.
            flowConfigDialog.setVisible(false);

        }

        // Rows of successful devices are marked as their original state before the revert, so the
        // revert keeps what was sent and undoes only the edits on other devices.
        innerTreeTableModel.makeCurrentToOriginalStateForRowsWithDeviceSerials(successfulDevices);
        innerTreeTableModel.revertChanges();

        // Post-save work covers every attempted device except those with general failures.
        handlePostSaveToRouter(dtoSerials);

        // Returns a new list so callers cannot change the set used above.
        return new ArrayList<>(dtoSerials);
    }



}

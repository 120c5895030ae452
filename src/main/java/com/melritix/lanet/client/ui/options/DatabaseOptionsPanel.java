/*
 * Builds the database options view of the client: an "All nodes" tab with one settings block per
 * store (QoS, Flow, Alert, Long-Term), followed by one tab per node showing the same stores. A
 * progress task loads the data-store properties, the four store configs and the per-node configs
 * from the data-management service. Every editable control reports to one shared Updater. The
 * Updater runs updateInternalConfig, which copies All-nodes values into the node tabs, compares
 * the widgets with the loaded configs and tells listeners whether anything changed. updateConfig
 * then saves through the service, while the backup, reset and purge buttons send requests through
 * the job controller's invoker.
 */
package com.melritix.lanet.client.ui.options;

import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.DataManagementServiceInvoker;
import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementAlertStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDashboardStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDataStorePropertiesRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDataStorePropertiesResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementFlowStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementPurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResultImpl;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStoreBackupRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStorePurgeRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementSnmpStoreResetRequest;
import com.melritix.lanet.commons.core.datamanagement.DataStoreProperties;
import com.melritix.lanet.commons.core.datamanagement.NodeDataStoresProperties;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.commons.text.Formats;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileNotFoundException;
import java.text.Format;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionException;

/**
 * Holds the state the inner panel classes read directly: licence flags, management access, the
 * loaded configs, the node-keyed panel maps and the shared free-space controls.
 */
public class DatabaseOptionsPanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Owner window for the progress windows and for every dialog the panel and its inner blocks
     * open.
     */
    private Window parent;
    private final ClientServices services;
    private final DataManagementService dataManagementService;
    private final NodeManager nodeManager;
    private final LicenseFeatures licenseFeatures;
    /**
     * Combined with the licence flags when enabling backup, reset and purge buttons. When it is
     * false those buttons stay disabled whatever the licence allows.
     */
    private final boolean haveAccessToManageDatabase;
    private boolean isQosLicenseSupported;
    private boolean isNetflowLicenseSupported;
    /**
     * Each store has an initial/current pair. Initial holds the last loaded or saved config, and
     * current holds the one last read from the All-nodes widgets. updateInternalConfig compares
     * the two, and updateConfig copies current into initial after a save.
     */
    private SampleBaseConfig initialFlowStoreSampleBaseConfig;
    private SampleBaseConfig currentFlowStoreSampleBaseConfig;
    private SampleBaseConfig initialSnmpStoreSampleBaseConfig;
    private SampleBaseConfig currentSnmpStoreSampleBaseConfig;
    private SampleBaseConfig initialAlertStoreSampleBaseConfig;
    private SampleBaseConfig currentAlertStoreSampleBaseConfig;
    private SampleBaseConfig initialDashboardStoreSampleBaseConfig;
    private SampleBaseConfig currentDashboardStoreSampleBaseConfig;
    /**
     * Filled by the loading task in the constructor, refreshed after a reset or purge, and keyed
     * by node. A missing entry disables that node's store actions and shows its volume as "Unknown".
     */
    private Map<NodeId, NodeDataStoresProperties> nodeDataStoresPropertiesMap;

    /**
     * Shared byte formatter used by the threshold combos (through byteRenderer), the volume fields
     * and the per-store size text.
     */
    private static final Format BYTE_FORMAT = Formats.getMetricSystemFormat("B", true);
    /**
     * One renderer instance serves the free-space combo and every store's size-warning combo.
     */
    private final ListCellRenderer<Long> byteRenderer = Renderers.getListCellRenderer(BYTE_FORMAT);
    private DatabaseConfigPanel qosConfigPanel;
    private DatabaseConfigPanel flowConfigPanel;
    private DatabaseConfigPanel alertConfigPanel;
    private DatabaseConfigPanel dashboardConfigPanel;
    /**
     * Per-node store panels, one map per store, filled by createNodePanel. syncNodeTabs,
     * checkNodeChanges, getAllCurrentNodeConfigs and the reset/purge refresh all look nodes up
     * here without null checks, so each map needs an entry for every node.
     */
    private Map<NodeId, DatabasePanel> qosDatabasePanels;
    private Map<NodeId, DatabasePanel> flowDatabasePanels;
    private Map<NodeId, DatabasePanel> alertDatabasePanels;
    private Map<NodeId, DatabasePanel> dashboardDatabasePanels;

    /**
     * Shared by all four All-nodes store blocks. Each DatabaseConfigPanel reads these two controls
     * when it builds its current config, so every store saves the same free-space warning
     * settings.
     */
    private JComboBox<Long> bytesFreeThresholdCombo;
    private JCheckBox enableBytesFreeWarningCheck;
    /**
     * A single listener attached to every editable control in every tab; any edit re-runs
     * updateInternalConfig.
     */
    private Updater updater = new Updater();
    /**
     * Set by updateInternalConfig and cleared after a save. updateConfig writes to the server only
     * while it is true.
     */
    private boolean hasChange;
    /**
     * Told after every internal update: samplebaseConfigUpdated while hasChange is true,
     * samplebaseConfigRestored otherwise. They also get samplebaseConfigRestored after each save.
     */
    private List<DatabaseOptionsPage2.SamplebaseConfigUpdateListener> samplebaseConfigUpdateListeners = new ArrayList<>();

    /**
     * Per-node configs as last loaded or saved. They are the baseline that checkNodeChanges
     * compares the node panels against.
     */
    private Map<NodeId, NodeConfig> nodeConfigs;
    /**
     * One "Use 'All nodes' config" checkbox per node tab, filled by createNodePanel.
     * getAllCurrentNodeConfigs and the archive listener in DatabasePanel expect an entry for every
     * node.
     */
    private Map<NodeId, JCheckBox> useAllNodesConfigCheckboxes = new HashMap<>();

    /**
     * Reads the licence flags and loads the store data in a progress window. It then builds the
     * All-nodes tab and one tab per node known to the node manager. The four per-node panel maps
     * are created before the tabs because createNodePanel fills them.
     */
    public DatabaseOptionsPanel(ClientServices services, Window parent, boolean haveAccessToManageDatabase) {
        this.services = services;
        this.nodeManager = services.getNodeManager();
        this.dataManagementService = services.getDataManagementService();
        this.parent = parent;
        this.haveAccessToManageDatabase = haveAccessToManageDatabase;
        this.licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

        // QoS controls count as licensed when either QoS monitoring or QoS configuration is
        // enabled.
        this.isQosLicenseSupported = licenseFeatures.isQosMonitoringEnabled() || licenseFeatures.isQosConfigurationEnabled();
        this.isNetflowLicenseSupported = licenseFeatures.isNetFlowEnabled();

        final List<NodeId> nodeIds = nodeManager.getNodeIds();
        qosDatabasePanels = new HashMap<>();
        alertDatabasePanels = new HashMap<>();
        flowDatabasePanels = new HashMap<>();
        dashboardDatabasePanels = new HashMap<>();

        // One request covers every node id from the node manager. Its reply fills
        // nodeDataStoresPropertiesMap, which later decides per node whether store actions are
        // enabled.
        final DataManagementRequest request = new DataManagementDataStorePropertiesRequest(DatabaseOptionsPanel.this.getClass().toString(), nodeIds);
        final DataManagementServiceInvoker invoker = services.getDataManagementJobController().getInvoker();
        try {
            UiUtils.runWithProgressWindow(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is cast to DataManagementDataStorePropertiesResult, so this
                        // request type and that result type must stay paired.
                        DataManagementDataStorePropertiesResult result = (DataManagementDataStorePropertiesResult) invoker.getRemote(request);
                        // A fresh map copied from the result. Later reloads putAll into it and
                        // replace only the nodes they cover.
                        nodeDataStoresPropertiesMap = new HashMap<>();
                        nodeDataStoresPropertiesMap.putAll(result.getNodeDataStoresPropertiesMap());

                        final SampleBaseConfig snmpStoreConfig = dataManagementService.getSnmpStoreSampleBaseConfig();
                        final SampleBaseConfig flowStoreConfig = dataManagementService.getFlowStoreSampleBaseConfig();
                        final SampleBaseConfig alertStoreConfig = dataManagementService.getAlertStoreSampleBaseConfig();
                        final SampleBaseConfig dashboardStoreConfig = dataManagementService.getDashboardStoreSampleBaseConfig();

                        final NodeConfigsMapWrapper nodeConfigs = dataManagementService.getNodeConfigs();

                        // The loaded configs are handed to init through invokeLater, so the fields
                        // are assigned on the Swing event thread rather than in the loading task.
                        SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    init(snmpStoreConfig, flowStoreConfig, alertStoreConfig, dashboardStoreConfig, nodeConfigs.getConfigs());
                                }
                        });
                    }
            }, parent, "Loading configuration...");
        } catch (Exception e) {
            // A load failure is logged, and the tabs are not built.
            LOGGER.error("", e);
            return;
        }

        setLayout(new BorderLayout());
        JideTabbedPane tab = new JideTabbedPane();
        // The All-nodes tab is built first. Its DatabaseConfigPanel fields are what syncNodeTabs
        // copies into the node tabs.
        tab.add("All nodes", createAllNodesPanel());

        for (NodeInfo nodeInfo : nodeManager.getNodeInfos()) {
            // A node with no stored config gets NodeConfig(null, null), whose getters then feed
            // that node's DatabasePanel constructors.
            NodeConfig nodeConfig = nodeConfigs.containsKey(nodeInfo.getNodeId()) ?
                nodeConfigs.get(nodeInfo.getNodeId()) : new NodeConfig(null, null);
            tab.add(nodeInfo.getName(), createNodePanel(parent, nodeInfo, nodeConfig));
        }
        add(tab, BorderLayout.CENTER);
    }

    /**
     * Sets each store's initial and current config to the same loaded value, so no store counts as
     * changed until the user edits something. It also keeps the node configs as the baseline for
     * checkNodeChanges.
     */
    private void init(SampleBaseConfig snmpStoreConfig, SampleBaseConfig flowStoreConfig, SampleBaseConfig alertConfig, SampleBaseConfig dashboardConfig, Map<NodeId, NodeConfig> nodeConfigs) {
        this.initialSnmpStoreSampleBaseConfig = snmpStoreConfig;
        this.currentSnmpStoreSampleBaseConfig = snmpStoreConfig;
        this.initialFlowStoreSampleBaseConfig = flowStoreConfig;
        this.currentFlowStoreSampleBaseConfig = flowStoreConfig;
        this.initialAlertStoreSampleBaseConfig = alertConfig;
        this.currentAlertStoreSampleBaseConfig = alertConfig;
        this.initialDashboardStoreSampleBaseConfig = dashboardConfig;
        this.currentDashboardStoreSampleBaseConfig = dashboardConfig;
        this.nodeConfigs = nodeConfigs;

    }

    /**
     * Recomputes the change state from the widgets. Node tabs are synced first so that the
     * per-node comparison sees the copied All-nodes values. Then each store's current All-nodes
     * config is read and compared with its initial one, node configs are checked, and hasChange
     * becomes the OR of the five results. Objects.equals also copes with a null initial config.
     */
    private void updateInternalConfig() {
        syncNodeTabs();

        currentSnmpStoreSampleBaseConfig = qosConfigPanel.getCurrentSampleBaseConfig();
        boolean snmpStoreConfigChanged = !Objects.equals(initialSnmpStoreSampleBaseConfig, currentSnmpStoreSampleBaseConfig);

        currentFlowStoreSampleBaseConfig = flowConfigPanel.getCurrentSampleBaseConfig();
        boolean flowStoreConfigChanged = !Objects.equals(initialFlowStoreSampleBaseConfig, currentFlowStoreSampleBaseConfig);

        currentAlertStoreSampleBaseConfig = alertConfigPanel.getCurrentSampleBaseConfig();
        boolean alertStoreConfigChanged = !Objects.equals(initialAlertStoreSampleBaseConfig, currentAlertStoreSampleBaseConfig);

        currentDashboardStoreSampleBaseConfig = dashboardConfigPanel.getCurrentSampleBaseConfig();
        boolean dashboardStoreConfigChanged = !Objects.equals(initialDashboardStoreSampleBaseConfig, currentDashboardStoreSampleBaseConfig);

        boolean nodeConfigChanged = checkNodeChanges();

        hasChange = snmpStoreConfigChanged || flowStoreConfigChanged || alertStoreConfigChanged || dashboardStoreConfigChanged || nodeConfigChanged;

        // Listeners are told on every call, not only when hasChange flips, so they can receive the
        // same notification many times in a row.
        for (DatabaseOptionsPage2.SamplebaseConfigUpdateListener listener : samplebaseConfigUpdateListeners) {
            if (hasChange) {
                listener.samplebaseConfigUpdated();
            } else {
                listener.samplebaseConfigRestored();
            }
        }
    }

    /**
     * Every node panel first takes its warning config from All nodes. Only nodes whose checkbox is
     * ticked also have their purge and archive widgets overwritten. Those widget changes fire the
     * Updater again, which its updating flag ignores while this update is running.
     */
    private void syncNodeTabs() {
        for (Map.Entry<NodeId, JCheckBox> useAllNodes: useAllNodesConfigCheckboxes.entrySet()) {
            inheritAllNodesConfigs(useAllNodes.getKey());
             if (useAllNodes.getValue().isSelected()) {
                 qosDatabasePanels.get(useAllNodes.getKey()).autoFillUsingAllNodesConfig(qosConfigPanel);
                 flowDatabasePanels.get(useAllNodes.getKey()).autoFillUsingAllNodesConfig(flowConfigPanel);
                 alertDatabasePanels.get(useAllNodes.getKey()).autoFillUsingAllNodesConfig(alertConfigPanel);
                 dashboardDatabasePanels.get(useAllNodes.getKey()).autoFillUsingAllNodesConfig(dashboardConfigPanel);
            }
        }
    }

    /**
     * Replaces the stored config of each of the node's four store panels with the matching
     * All-nodes current config. DatabasePanel takes its size and free-space warning values from
     * that config, so saved node configs carry the All-nodes warning settings whether or not the
     * checkbox is ticked.
     */
    private void inheritAllNodesConfigs(NodeId nodeId) {
        qosDatabasePanels.get(nodeId).inheritAllNodeConfig(qosConfigPanel);
        flowDatabasePanels.get(nodeId).inheritAllNodeConfig(flowConfigPanel);
        alertDatabasePanels.get(nodeId).inheritAllNodeConfig(alertConfigPanel);
        dashboardDatabasePanels.get(nodeId).inheritAllNodeConfig(dashboardConfigPanel);
    }

    /**
     * Compares each stored node config with what the node's panels would produce now, store by
     * store. The Long-Term panel is compared with getLongTermFlowStoreConfig, matching how
     * getAllCurrentNodeConfigs stores it.
     */
    private boolean checkNodeChanges() {
        boolean changed = false;

        // With nodes present but no stored node configs, the result is a change. As a result, the
        // first save writes a config for each node.
        if (nodeConfigs.isEmpty() && !nodeManager.getNodeIds().isEmpty()) {
            return true;
        }

        // Only nodes in the stored map are compared. The loop ORs every store's result into
        // changed without stopping early.
        for(Map.Entry<NodeId, NodeConfig> node: nodeConfigs.entrySet()) {
            NodeId nodeId = node.getKey();
            NodeConfig nodeConfig = node.getValue();

            SampleBaseConfig currentSnmpStoreSampleBaseConfig = qosDatabasePanels.get(nodeId).getCurrentSampleBaseConfig();
            boolean snmpStoreConfigChanged = !Objects.equals(nodeConfig.getSnmpStoreSampleBaseConfig(), currentSnmpStoreSampleBaseConfig);

            SampleBaseConfig currentFlowStoreSampleBaseConfig = flowDatabasePanels.get(nodeId).getCurrentSampleBaseConfig();
            boolean flowStoreConfigChanged = !Objects.equals(nodeConfig.getFlowStoreSampleBaseConfig(), currentFlowStoreSampleBaseConfig);

            SampleBaseConfig currentAlertStoreSampleBaseConfig = alertDatabasePanels.get(nodeId).getCurrentSampleBaseConfig();
            boolean alertStoreConfigChanged = !Objects.equals(nodeConfig.getAlertStoreSampleBaseConfig(), currentAlertStoreSampleBaseConfig);

            SampleBaseConfig currentDashboardStoreSampleBaseConfig = dashboardDatabasePanels.get(nodeId).getCurrentSampleBaseConfig();
            boolean dashboardStoreConfigChanged = !Objects.equals(nodeConfig.getLongTermFlowStoreConfig(), currentDashboardStoreSampleBaseConfig);

            changed = changed || snmpStoreConfigChanged || flowStoreConfigChanged || alertStoreConfigChanged || dashboardStoreConfigChanged;
        }

        return changed;
    }

    /**
     * Saves only when hasChange is set. All five writes run in one progress task. Afterwards the
     * current configs become the new baseline, node configs are re-read from the widgets,
     * hasChange is cleared and listeners are told the state is restored.
     */
    public void updateConfig() {
        if (hasChange) {
            UiUtils.runWithProgressWindow(new Runnable() {
                    @Override
                    public void run() {
                        dataManagementService.setSnmpStoreSampleBaseConfig(currentSnmpStoreSampleBaseConfig);
                        dataManagementService.setFlowStoreSampleBaseConfig(currentFlowStoreSampleBaseConfig);
                        dataManagementService.setAlertStoreSampleBaseConfig(currentAlertStoreSampleBaseConfig);
                        dataManagementService.setDashboardStoreSampleBaseConfig(currentDashboardStoreSampleBaseConfig);
                        dataManagementService.setNodeConfigs(getAllCurrentNodeConfigs());
                    }
            }, parent, "Setting configuration...");
            initialSnmpStoreSampleBaseConfig = currentSnmpStoreSampleBaseConfig;
            initialFlowStoreSampleBaseConfig = currentFlowStoreSampleBaseConfig;
            initialAlertStoreSampleBaseConfig = currentAlertStoreSampleBaseConfig;
            initialDashboardStoreSampleBaseConfig = currentDashboardStoreSampleBaseConfig;
            // The baseline is rebuilt from the widgets, giving checkNodeChanges the same values
            // the task just wrote.
            nodeConfigs = getAllCurrentNodeConfigs();
            hasChange = false;
            for (DatabaseOptionsPage2.SamplebaseConfigUpdateListener listener : samplebaseConfigUpdateListeners) {
                listener.samplebaseConfigRestored();
            }
        }
    }

    /**
     * Builds a config for every node the node manager lists, from the node's four panels plus its
     * checkbox. Each setter's return value is reassigned to config, so the chain carries every
     * value forward. A node missing from a panel map or from the checkbox map raises a
     * NullPointerException here.
     */
    protected Map<NodeId, NodeConfig> getAllCurrentNodeConfigs() {
        Map<NodeId, NodeConfig> nodeConfigs = new HashMap<>();

        for (NodeId nodeId: nodeManager.getNodeIds()) {
            NodeConfig config = new NodeConfig(null, null);
            config = config.setAlertStoreSampleBaseConfig(alertDatabasePanels.get(nodeId).getCurrentSampleBaseConfig());
            config = config.setLongTermFlowStoreConfig(dashboardDatabasePanels.get(nodeId).getCurrentSampleBaseConfig());
            config = config.setFlowStoreSampleBaseConfig(flowDatabasePanels.get(nodeId).getCurrentSampleBaseConfig());
            config = config.setSnmpStoreSampleBaseConfig(qosDatabasePanels.get(nodeId).getCurrentSampleBaseConfig());
            config = config.setUseAllNodesConfig(useAllNodesConfigCheckboxes.get(nodeId).isSelected());

            nodeConfigs.put(nodeId, config);
        }

        return nodeConfigs;
    }

    public void addSamplebaseConfigUpdateListener(DatabaseOptionsPage2.SamplebaseConfigUpdateListener samplebaseConfigUpdateListener) {
        samplebaseConfigUpdateListeners.add(samplebaseConfigUpdateListener);
    }

    /**
     * Stacks the four store blocks and then the shared free-space row. The blocks'
     * getCurrentSampleBaseConfig reads that row's controls, so no block may be asked for its
     * config before this method returns.
     */
    private Component createAllNodesPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));
        qosConfigPanel = new DatabaseConfigPanel("QoS", initialSnmpStoreSampleBaseConfig);
        panel.add(qosConfigPanel, JideBoxLayout.FIX);
        flowConfigPanel = new DatabaseConfigPanel("Flow", initialFlowStoreSampleBaseConfig);
        panel.add(flowConfigPanel, JideBoxLayout.FIX);
        alertConfigPanel = new DatabaseConfigPanel("Alert", initialAlertStoreSampleBaseConfig);
        panel.add(alertConfigPanel, JideBoxLayout.FIX);
        dashboardConfigPanel = new DatabaseConfigPanel("Long-Term", initialDashboardStoreSampleBaseConfig);
        panel.add(dashboardConfigPanel, JideBoxLayout.FIX);
        panel.add(createVolumeWarningPanel(), JideBoxLayout.FIX);
        return panel;
    }

    private JPanel createVolumeWarningPanel() {
        // If the saved threshold is not one of the preset values, it is added and the list sorted
        // so that setSelectedItem can pick it. Example: presets 100 and 200 with a saved 150 give
        // 100, 150, 200.
        Vector<Long> bytesFreeThresholds = new Vector<>(SampleBaseConfig.getBytesFreeWarningThresholds());
        if (!bytesFreeThresholds.contains(initialSnmpStoreSampleBaseConfig.getBytesFreeWarningThreshold())) {
            bytesFreeThresholds.add(initialSnmpStoreSampleBaseConfig.getBytesFreeWarningThreshold());
            Collections.sort(bytesFreeThresholds);
        }

        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

        // Both free-space controls start from the QoS store's initial config. On save, all four
        // stores take whatever values these controls hold.
        enableBytesFreeWarningCheck = new JCheckBox("Display a warning when free disk space falls below: ");
        enableBytesFreeWarningCheck.setMinimumSize(new Dimension(280, 16));
        enableBytesFreeWarningCheck.setSelected(initialSnmpStoreSampleBaseConfig.isEnableBytesFreeWarning());
        panel.add(enableBytesFreeWarningCheck, JideBoxLayout.FIX);
        bytesFreeThresholdCombo = new JComboBox<>(bytesFreeThresholds);
        bytesFreeThresholdCombo.setRenderer(byteRenderer);
        bytesFreeThresholdCombo.setSelectedItem(initialSnmpStoreSampleBaseConfig.getBytesFreeWarningThreshold());
        panel.add(bytesFreeThresholdCombo, JideBoxLayout.FIX);

        // Listeners are attached after the initial values are set, so building the row does not
        // run updateInternalConfig. The second listener enables the combo only while the check is
        // selected.
        enableBytesFreeWarningCheck.addItemListener(updater);
        enableBytesFreeWarningCheck.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    bytesFreeThresholdCombo.setEnabled(selected);
                }
            });
        bytesFreeThresholdCombo.addItemListener(updater);

        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        return panel;
    }

    /**
     * Maps a store name to its licence flag. QoS needs the QoS licence, Flow and Long-Term need
     * the NetFlow licence, Alert is always on, and any other name is off. The names must match the
     * titles passed to the panel constructors exactly.
     */
    private boolean getEnableStoreComponents(final String name) {
        if (name.equals("QoS")) {
            return isQosLicenseSupported;
        } else if (name.equals("Flow") || name.equals("Long-Term")) {
            return isNetflowLicenseSupported;
        } else if (name.equals("Alert")) {
            return true;
        }

        // default will force disable if name is not listed.
        return false;
    }

    /**
     * Same mapping as getEnableStoreComponents, except that every store also turns off when
     * licenseFeatures.hasDatabasePurgeAge() is true.
     */
    private boolean getEnablePurgeComponents(final String name) {
        final boolean hasPurgeAge = licenseFeatures.hasDatabasePurgeAge();

        if (name.equals("QoS")) {
            return isQosLicenseSupported && !hasPurgeAge;
        } else if (name.equals("Flow") || name.equals("Long-Term")) {
            return isNetflowLicenseSupported && !hasPurgeAge;
        } else if (name.equals("Alert")) {
            return !hasPurgeAge;
        }

        // default will force disable if name is not listed.
        return false;
    }

    /**
     * Chooses the backup action for a store name. An unknown name yields null, which the caller
     * still passes to its button.
     */
    private Action createBackupAction(String name, List<NodeId> nodeIds) {
        String text = "Backup now";
        switch (name) {
            case "QoS":
                return createBackupQosDatabaseAction(text, nodeIds);
            case "Flow":
                return createBackupFlowDatabaseAction(text, nodeIds);
            case "Alert":
                return createBackupAlertDatabaseAction(text, nodeIds);
            case "Long-Term":
                return createBackupDashboardDatabaseAction(text, nodeIds);
            default:
                return null;
        }
    }

    /**
     * Reset counterpart of createBackupAction, using the same four names and returning null for
     * any other.
     */
    private Action createResetAction(String name, List<NodeId> nodeIds) {
        String text = "Reset now";
        switch (name) {
            case "QoS":
                return createResetQosDatabaseAction(text, nodeIds);
            case "Flow":
                return createResetFlowDatabaseAction(text, nodeIds);
            case "Alert":
                return createResetAlertDatabaseAction(text, nodeIds);
            case "Long-Term":
                return createResetDashboardDatabaseAction(text, nodeIds);
            default:
                return null;
        }
    }

    /**
     * Purge counterpart. The supplier is passed through unread, so the purge age is taken only
     * when the button is clicked.
     */
    private Action createPurgeAction(String name, List<NodeId> nodeIds, Supplier<SampleBaseConfig> configSupplier) {
        String text = "Purge now";
        switch (name) {
            case "QoS":
                return createPurgeQosDatabaseAction(text, nodeIds, configSupplier);
            case "Flow":
                return createPurgeFlowDatabaseAction(text, nodeIds, configSupplier);
            case "Alert":
                return createPurgeAlertDatabaseAction(text, nodeIds, configSupplier);
            case "Long-Term":
                return createPurgeDashboardDatabaseAction(text, nodeIds, configSupplier);
            default:
                return null;
        }
    }

    /**
     * Runs the backup request in a progress window and reports per-node results. A
     * DataManagementResultImpl with no exceptions shows a success dialog, and one with exceptions
     * lists them per node; any other result type shows nothing. Failures thrown out of the
     * progress window are handled below.
     */
    private void backupDatabase(String backupDirectoryPath, final String dbName, final DataManagementRequest request) {
        DataManagementServiceInvoker invoker = services.getDataManagementJobController().getInvoker();
        try {
            Callable<DataManagementResult> task = new Callable<DataManagementResult>() {
                @Override
                public DataManagementResult call() throws Exception {
                    DataManagementResult remote = invoker.getRemote(request);
                    if (remote instanceof DataManagementResultImpl) {
                        final DataManagementResultImpl result = (DataManagementResultImpl) remote;
                        final List<ImmutablePair<NodeId, Exception>> exceptions = result.getExceptions();
                        if (exceptions.isEmpty()) {
                            // Dialogs are posted with invokeLater so they open on the Swing event
                            // thread wherever call runs.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(parent, "Backup was completed successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);
                                }
                            });
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(parent, createErrorMessagePanel("Backup", exceptions), "Backup Database", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                    }

                    return null;
                }
            };
            // A JobExecutionException whose cause is FileNotFoundException gets a message naming
            // the chosen directory. Every other failure gets the generic backup message.
            UiUtils.runWithProgressWindow(task, parent, "Backing up " + dbName + " database...", false);
        } catch (JobExecutionException e) {
            if (e.getCause() instanceof FileNotFoundException) {
                LOGGER.error("invalid directory", e);

                // The directory path is used only for this message; the request already carries
                // it.
                String message = backupDirectoryPath + " is an invalid directory on the server.";
                String title = "Backup Database";

                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            } else {
                LOGGER.error("failed to back up", e);
                String message = "An error occurred while backing up.";
                String title = "Backup Database";
                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            LOGGER.error("failed to back up", e);
            String message = "An error occurred while backing up.";
            String title = "Backup Database";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Asks for a server-side backup directory and backs up the QoS store for the given nodes
     * unless the dialog returns null. getClass() is called on the anonymous action here, so the
     * request gets that class's name rather than the panel's.
     */
    private Action createBackupQosDatabaseAction(String text, List<NodeId> nodeIds) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    String backupDirectoryPath = BackupDirectoryDialog.showDialog(parent, dataManagementService);
                    if (backupDirectoryPath != null) {
                        DataManagementRequest request = new DataManagementSnmpStoreBackupRequest(getClass().toString(), nodeIds, backupDirectoryPath);
                        backupDatabase(backupDirectoryPath, "QoS", request);
                    }
                }
        };
        return databaseAction;
    }

    /**
     * Flow variant of the backup action. Only the request type and the name in the progress text
     * differ.
     */
    private Action createBackupFlowDatabaseAction(String text, List<NodeId> nodeIds) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    String backupDirectoryPath = BackupDirectoryDialog.showDialog(parent, dataManagementService);
                    if (backupDirectoryPath != null) {
                        DataManagementRequest request = new DataManagementFlowStoreBackupRequest(getClass().toString(), nodeIds, backupDirectoryPath);
                        backupDatabase(backupDirectoryPath, "FLow", request);
                    }
                }
        };
        return databaseAction;
    }

    /**
     * Alert variant of the backup action; a null directory from the dialog skips the backup.
     */
    private Action createBackupAlertDatabaseAction(String text, List<NodeId> nodeIds) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    String backupDirectoryPath = BackupDirectoryDialog.showDialog(parent, dataManagementService);
                    if (backupDirectoryPath != null) {
                        DataManagementRequest request = new DataManagementAlertStoreBackupRequest(getClass().toString(), nodeIds, backupDirectoryPath);
                        backupDatabase(backupDirectoryPath, "Alert", request);
                    }
                }
        };
        return databaseAction;
    }

    /**
     * Long-Term variant of the backup action, sending a dashboard-store backup request.
     */
    private Action createBackupDashboardDatabaseAction(String text, List<NodeId> nodeIds) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    String backupDirectoryPath = BackupDirectoryDialog.showDialog(parent, dataManagementService);
                    if (backupDirectoryPath != null) {
                        DataManagementRequest request = new DataManagementDashboardStoreBackupRequest(getClass().toString(), nodeIds, backupDirectoryPath);
                        backupDatabase(backupDirectoryPath, "Long-Term", request);
                    }
                }
        };
        return databaseAction;
    }

    /**
     * After an OK confirmation, runs the reset request and reports results the same way
     * backupDatabase does. The finally block runs after success, after a per-node failure or after
     * an exception; it reloads store properties for the nodes and refreshes those nodes' panels
     * for this store. A cancelled confirmation skips all of it, including the refresh.
     */
    private void resetDatabase(String dbName, DataManagementRequest request, List<NodeId> nodeIds) {
        if (JOptionPane.showConfirmDialog(parent, "Resetting will permanently delete all " + dbName + " data.  Do you want to continue?", "Reset", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            DataManagementServiceInvoker invoker = services.getDataManagementJobController().getInvoker();
            try {
                Callable<DataManagementResult> task = new Callable<DataManagementResult>() {
                    @Override
                    public DataManagementResult call() throws Exception {
                        DataManagementResult remote = invoker.getRemote(request);
                        if (remote instanceof DataManagementResultImpl) {
                            final DataManagementResultImpl result = (DataManagementResultImpl) remote;
                            final List<ImmutablePair<NodeId, Exception>> exceptions = result.getExceptions();
                            if (exceptions.isEmpty()) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(parent, "Reset was completed successfully. \nNote: no changes are made to disconnected nodes.", "Success", JOptionPane.INFORMATION_MESSAGE);
                                    }
                                });
                            } else {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JList list = new JList<>();
                                        list.setListData(exceptions.toArray());
                                        JOptionPane.showMessageDialog(parent, createErrorMessagePanel("Reset", exceptions), "Reset Database", JOptionPane.ERROR_MESSAGE);
                                    }
                                });
                            }
                        }

                        return null;
                    }
                };
                // The progress window runs the task; exceptions it throws land in the catch below
                // and still reach the finally refresh.
                UiUtils.runWithProgressWindow(task, parent, "Resetting " + dbName + " database...", false);
            } catch (Exception e) {
                LOGGER.error("failed to reset", e);
                String message = "An error occurred while resetting.";
                String title = "Reset Database";
                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            } finally {
                reloadDataStoresProperties(nodeIds);
                // dbName selects the panel map, so it must be one of the four store titles. Any
                // other name reloads properties but refreshes no panel.
                if (dbName.equals("QoS")) {
                    for (NodeId nodeId: nodeIds) {
                        qosDatabasePanels.get(nodeId).updateStoreDiskUtilization(dbName);
                    }
                } else if (dbName.equals("Flow")) {
                    for (NodeId nodeId: nodeIds) {
                        flowDatabasePanels.get(nodeId).updateStoreDiskUtilization(dbName);
                    }
                } else if (dbName.equals("Alert")) {
                    for (NodeId nodeId: nodeIds) {
                        alertDatabasePanels.get(nodeId).updateStoreDiskUtilization(dbName);
                    }
                } else if (dbName.equals("Long-Term")) {
                    for (NodeId nodeId: nodeIds) {
                        dashboardDatabasePanels.get(nodeId).updateStoreDiskUtilization(dbName);
                    }
                }
            }
        }
    }

    /**
     * Fetches store properties for the given nodes and merges them with putAll. Other nodes keep
     * their entries, and a node left out of the reply keeps its old one. Errors are only logged,
     * leaving the map unchanged.
     */
    private void reloadDataStoresProperties(final List<NodeId> nodeIds) {
        final DataManagementRequest request = new DataManagementDataStorePropertiesRequest(getClass().toString(), nodeIds);
        final DataManagementServiceInvoker invoker = services.getDataManagementJobController().getInvoker();
        try {
            UiUtils.runWithProgressWindow(new Runnable() {
                    @Override
                    public void run() {
                        DataManagementDataStorePropertiesResult result = (DataManagementDataStorePropertiesResult) invoker.getRemote(request);
                        nodeDataStoresPropertiesMap.putAll(result.getNodeDataStoresPropertiesMap());
                    }
            }, parent, "Getting configuration...");
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Builds a QoS reset request for the action's nodes and hands it to resetDatabase, which asks
     * for confirmation before sending it.
     */
    private Action createResetQosDatabaseAction(String text, List<NodeId> nodeIds) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    DataManagementRequest request = new DataManagementSnmpStoreResetRequest(getClass().toString(), nodeIds);
                    resetDatabase("QoS", request, nodeIds);
                }
        };
        return databaseAction;
    }

    /**
     * Flow variant of the reset action; the same node list is used for the request and for the
     * refresh afterwards.
     */
    private Action createResetFlowDatabaseAction(String text, List<NodeId> nodeIds) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    DataManagementRequest request = new DataManagementFlowStoreResetRequest(getClass().toString(), nodeIds);
                    resetDatabase("Flow", request, nodeIds);
                }
        };
        return databaseAction;
    }

    /**
     * Alert variant of the reset action.
     */
    private Action createResetAlertDatabaseAction(String text, List<NodeId> nodeIds) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    DataManagementRequest request = new DataManagementAlertStoreResetRequest(getClass().toString(), nodeIds);
                    resetDatabase("Alert", request, nodeIds);
                }
        };
        return databaseAction;
    }

    /**
     * Long-Term variant of the reset action, sending a dashboard-store reset request.
     */
    private Action createResetDashboardDatabaseAction(String text, List<NodeId> nodeIds) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    DataManagementRequest request = new DataManagementDashboardStoreResetRequest(getClass().toString(), nodeIds);
                    resetDatabase("Long-Term", request, nodeIds);
                }
        };
        return databaseAction;
    }

    /**
     * Follows the same flow as resetDatabase, but the confirmation states the purge age in whole
     * days. Duration.toDays truncates, so 2,592,000,000 ms shows as 30 days. The finally block
     * reloads properties and refreshes the affected panels even if the purge failed.
     */
    private void purgeDatabase(String dbName, DataManagementPurgeRequest request, List<NodeId> nodeIds) {
        if (JOptionPane.showConfirmDialog(parent, "Are you sure you want to purge the " + dbName + " database? \nData older than " + Duration.ofMillis(request.getPurgeAge()).toDays() + " days will be purged.", "Purge", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            DataManagementServiceInvoker invoker = services.getDataManagementJobController().getInvoker();
            try {
                Callable<DataManagementResult> task = new Callable<DataManagementResult>() {
                    @Override
                    public DataManagementResult call() throws Exception {
                        DataManagementResult remote = invoker.getRemote(request);
                        if (remote instanceof DataManagementResultImpl) {
                            final DataManagementResultImpl result = (DataManagementResultImpl) remote;
                            final List<ImmutablePair<NodeId, Exception>> exceptions = result.getExceptions();
                            if (exceptions.isEmpty()) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(parent, "Purge was completed successfully.", "Success", JOptionPane.INFORMATION_MESSAGE);
                                    }
                                });
                            } else {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JList list = new JList<>();
                                        list.setListData(exceptions.toArray());
                                        JOptionPane.showMessageDialog(parent, createErrorMessagePanel("Purge", exceptions), "Purge Database", JOptionPane.ERROR_MESSAGE);
                                    }
                                });
                            }
                        }

                        return null;
                    }

                    public void cancel() {
                        invoker.cancel();
                    }
                };
                // The purge task is passed to the progress window with true, where backup and
                // reset pass false.
                UiUtils.runWithProgressWindow(task, parent, "Purging " + dbName + " database...", true);
            } catch (Exception e) {
                LOGGER.error("failed to purge", e);
                String message = "An error occured while purging the database.";
                String title = "Purge Database";
                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            } finally {
                reloadDataStoresProperties(nodeIds);
                if (dbName.equals("QoS")) {
                    for (NodeId nodeId: nodeIds) {
                        qosDatabasePanels.get(nodeId).updateStoreDiskUtilization(dbName);
                    }
                } else if (dbName.equals("Flow")) {
                    for (NodeId nodeId: nodeIds) {
                        flowDatabasePanels.get(nodeId).updateStoreDiskUtilization(dbName);
                    }
                } else if (dbName.equals("Alert")) {
                    for (NodeId nodeId: nodeIds) {
                        alertDatabasePanels.get(nodeId).updateStoreDiskUtilization(dbName);
                    }
                } else if (dbName.equals("Long-Term")) {
                    for (NodeId nodeId: nodeIds) {
                        dashboardDatabasePanels.get(nodeId).updateStoreDiskUtilization(dbName);
                    }
                }
            }
        }
    }

    /**
     * The purge age is read from the supplier on each click, so it reflects the spinner's current
     * value rather than the saved config. For the All-nodes block the supplier is
     * DatabaseConfigPanel.getCurrentSampleBaseConfig; for a node tab it is DatabasePanel's.
     */
    private Action createPurgeQosDatabaseAction(String text, List<NodeId> nodeIds, Supplier<SampleBaseConfig> configSupplier) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    DataManagementSnmpStorePurgeRequest request = new DataManagementSnmpStorePurgeRequest(getClass().toString(), nodeIds, configSupplier.get().getPurgeAge());
                    purgeDatabase("QoS", request, nodeIds);
                }
        };
        return databaseAction;
    }

    /**
     * Flow variant of the purge action, building a flow-store purge request with the supplied age.
     */
    private Action createPurgeFlowDatabaseAction(String text, List<NodeId> nodeIds, Supplier<SampleBaseConfig> configSupplier) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    DataManagementFlowStorePurgeRequest request = new DataManagementFlowStorePurgeRequest(getClass().toString(), nodeIds, configSupplier.get().getPurgeAge());
                    purgeDatabase("Flow", request, nodeIds);
                }
        };
        return databaseAction;
    }

    /**
     * Alert variant of the purge action.
     */
    private Action createPurgeAlertDatabaseAction(String text, List<NodeId> nodeIds, Supplier<SampleBaseConfig> configSupplier) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    DataManagementAlertStorePurgeRequest request = new DataManagementAlertStorePurgeRequest(getClass().toString(), nodeIds, configSupplier.get().getPurgeAge());
                    purgeDatabase("Alert", request, nodeIds);
                }
        };
        return databaseAction;
    }

    /**
     * Long-Term variant of the purge action, building a dashboard-store purge request.
     */
    private Action createPurgeDashboardDatabaseAction(String text, List<NodeId> nodeIds, Supplier<SampleBaseConfig> configSupplier) {
        Action databaseAction = new AbstractAction(text) {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    DataManagementDashboardStorePurgeRequest request = new DataManagementDashboardStorePurgeRequest(getClass().toString(), nodeIds, configSupplier.get().getPurgeAge());
                    purgeDatabase("Long-Term", request, nodeIds);
                }
        };
        return databaseAction;
    }

    /**
     * Builds one node tab. It registers the node's four store panels and its checkbox in the
     * shared maps, then adds the two volume rows. Registration happens here because syncNodeTabs,
     * the save path and DatabasePanel's archive listener look the node up in those maps.
     */
    private Component createNodePanel(Window parent, NodeInfo nodeInfo, NodeConfig nodeConfig) {
        JPanel panel = new JPanel();
        panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS));
        final NodeId nodeId = nodeInfo.getNodeId();
        qosDatabasePanels.put(nodeId, new DatabasePanel(parent, nodeId, "QoS", nodeConfig.getSnmpStoreSampleBaseConfig(), nodeInfo.getName()));
        flowDatabasePanels.put(nodeId, new DatabasePanel(parent, nodeId, "Flow", nodeConfig.getFlowStoreSampleBaseConfig(), nodeInfo.getName()));
        alertDatabasePanels.put(nodeId, new DatabasePanel(parent, nodeId, "Alert", nodeConfig.getAlertStoreSampleBaseConfig(), nodeInfo.getName()));
        dashboardDatabasePanels.put(nodeId, new DatabasePanel(parent, nodeId, "Long-Term", nodeConfig.getLongTermFlowStoreConfig(), nodeInfo.getName()));

        final JCheckBox useAllNodesCheckBox = new JCheckBox("Use 'All nodes' config");
        useAllNodesCheckBox.setSelected(nodeConfig.isUseAllNodesConfig());

        useAllNodesConfigCheckboxes.put(nodeId, useAllNodesCheckBox);

        // The Updater records a checkbox change. The action listener below fires on user clicks
        // but not on setSelected, and it locks or unlocks the node's store controls.
        useAllNodesCheckBox.addItemListener(updater);

        useAllNodesCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final boolean useAll = useAllNodesCheckBox.isSelected();

                    qosDatabasePanels.get(nodeId).enableElements(!useAll);
                    flowDatabasePanels.get(nodeId).enableElements(!useAll);
                    alertDatabasePanels.get(nodeId).enableElements(!useAll);
                    dashboardDatabasePanels.get(nodeId).enableElements(!useAll);
                }
            });

        // The same enabling is applied once at build time, so a node saved with the All-nodes
        // option opens with its controls locked.
        final boolean useAll = useAllNodesCheckBox.isSelected();
        qosDatabasePanels.get(nodeId).enableElements(!useAll);
        flowDatabasePanels.get(nodeId).enableElements(!useAll);
        alertDatabasePanels.get(nodeId).enableElements(!useAll);
        dashboardDatabasePanels.get(nodeId).enableElements(!useAll);
        panel.add(useAllNodesCheckBox, JideBoxLayout.FIX);
        panel.add(qosDatabasePanels.get(nodeId), JideBoxLayout.FIX);
        panel.add(flowDatabasePanels.get(nodeId), JideBoxLayout.FIX);
        panel.add(alertDatabasePanels.get(nodeId), JideBoxLayout.FIX);
        panel.add(dashboardDatabasePanels.get(nodeId), JideBoxLayout.FIX);

        JPanel volumeSizePanel = new JPanel();
        volumeSizePanel.setBorder(BorderFactory.createEmptyBorder(6, 9, 0, 0));
        volumeSizePanel.setLayout(new JideBoxLayout(volumeSizePanel, JideBoxLayout.X_AXIS));
        volumeSizePanel.add(createFizedSizeLabel("Volume size:"), JideBoxLayout.FIX);
        JTextField volumeSizeField = new JTextField();
        volumeSizeField.setMinimumSize(new Dimension(200, 16));
        volumeSizeField.setEditable(false);
        volumeSizePanel.add(volumeSizeField, JideBoxLayout.FIX);
        panel.add(volumeSizePanel, JideBoxLayout.FIX);

        final JPanel volumeFreePanel = new JPanel();
        volumeFreePanel.setBorder(BorderFactory.createEmptyBorder(6, 9, 0, 0));
        volumeFreePanel.setLayout(new JideBoxLayout(volumeFreePanel, JideBoxLayout.X_AXIS));
        volumeFreePanel.add(createFizedSizeLabel("Volume space free:"), JideBoxLayout.FIX);
        JTextField volumeFreeField = new JTextField();
        volumeFreeField.setMinimumSize(new Dimension(200, 16));
        volumeFreeField.setEditable(false);
        volumeFreePanel.add(volumeFreeField, JideBoxLayout.FIX);
        panel.add(volumeFreePanel, JideBoxLayout.FIX);
        // A node absent from nodeDataStoresPropertiesMap passes null here, and both fields then
        // show Unknown.
        updateDiskUtilization(nodeDataStoresPropertiesMap.get(nodeId), volumeSizeField, volumeFreeField);

        return new JScrollPane(panel);
    }

    /**
     * A 100-pixel minimum width keeps the volume labels aligned in the box layout.
     */
    private JLabel createFizedSizeLabel(String text) {
        JLabel jLabel = new JLabel(text);
        jLabel.setMinimumSize(new Dimension(100, 16));
        return jLabel;
    }

    /**
     * Reads total and free space of the node's data directory. Null properties, or a value of zero
     * or less, show "Unknown". The text is set through invokeLater, so the fields change after the
     * current event finishes.
     */
    private void updateDiskUtilization(final NodeDataStoresProperties properties, final JTextField sizeField, final JTextField freeField) {
        long volumeSize = 0;
        long volumeFree = 0;
        if (properties != null) {
            volumeSize = properties.getDataDirTotalSpace();
            volumeFree = properties.getDataDirFreeSpace();
        }
        final String volumeSizeString = (volumeSize > 0) ? BYTE_FORMAT.format(volumeSize) : "Unknown";
        final String volumeFreeString = (volumeFree > 0) ? BYTE_FORMAT.format(volumeFree) : "Unknown";
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    sizeField.setText(volumeSizeString);
                    freeField.setText(volumeFreeString);
                }
        });
    }

    /**
     * All-nodes settings block for one store: a size-warning row, an auto-purge row, an archive
     * row, and Reset/Purge buttons that act on every node. Its getCurrentSampleBaseConfig is both
     * the config saved for the store and the source the node tabs copy from.
     */
    class DatabaseConfigPanel extends JPanel {
        private String name;
        private SampleBaseConfig config;
        private  JCheckBox enableBytesUsedWarningCheck;
        private JComboBox<Long> bytesUsedThresholdCombo;
        private JCheckBox autoPurgeCheck;
        private SpinnerNumberModel purgeAgeModel;
        private JSpinner purgeAgeSpinner;
        private JCheckBox archiveOnPurge;
        private JTextField archiveDirectoryTextField;

        public DatabaseConfigPanel(String name, SampleBaseConfig config) {
            this.name = name;
            this.config = config;

            // The trailing empty FLEXIBLE panel takes the spare width so the action buttons stay
            // next to the settings.
            setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 10));
            add(createConfigPanel(), JideBoxLayout.FLEXIBLE);
            add(createActionsPanel(), JideBoxLayout.FIX);
            add(new JPanel(), JideBoxLayout.FLEXIBLE);
            setBorder(BorderFactory.createTitledBorder(name));
        }

        /**
         * Builds a config from the widgets. Days become milliseconds, so 30 days gives
         * 2,592,000,000 ms. The free-space values come from the outer panel's shared row. The
         * combos hold Long values, which the casts unbox.
         */
        private SampleBaseConfig getCurrentSampleBaseConfig() {
            int purgeDays = purgeAgeModel.getNumber().intValue();
            final long purgeAge = Duration.ofDays(purgeDays).toMillis();
            final boolean autoPurge = autoPurgeCheck.isSelected();
            long bytesUsedWarningThreshold = (Long) bytesUsedThresholdCombo.getSelectedItem();
            boolean enableBytesUsedWarning = enableBytesUsedWarningCheck.isSelected();
            long bytesFreeWarningThreshold = (Long) bytesFreeThresholdCombo.getSelectedItem();
            boolean enableBytesFreeWarning = enableBytesFreeWarningCheck.isSelected();
            boolean archiveOnPurge = this.archiveOnPurge.isSelected();
            String archiveDirectory = archiveDirectoryTextField.getText();
            return new SampleBaseConfig(purgeAge, autoPurge, bytesUsedWarningThreshold, enableBytesUsedWarning, bytesFreeWarningThreshold, enableBytesFreeWarning, archiveOnPurge, archiveDirectory);
        }

        /**
         * The size-warning row follows the store's licence flag and the auto-purge row follows the
         * purge flag; the archive row is left enabled. Children are disabled one by one because
         * JPanel.setEnabled does not pass the state on to them.
         */
        private Component createConfigPanel() {
            boolean enableStore = getEnableStoreComponents(name);
            boolean enablePurge = getEnablePurgeComponents(name);
            Vector<Long> bytesUsedThresholds = new Vector<>(SampleBaseConfig.getBytesUsedWarningThresholds());
            // Same insertion of an off-list saved threshold as in createVolumeWarningPanel, so the
            // combo can select it.
            if (!bytesUsedThresholds.contains(config.getBytesUsedWarningThreshold())) {
                bytesUsedThresholds.add(config.getBytesUsedWarningThreshold());
                Collections.sort(bytesUsedThresholds);
            }

            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 2));

            JPanel sizeWarningPanel = createSizeWarningPanel(bytesUsedThresholds);
            sizeWarningPanel.setEnabled(enableStore);
            for (Component component: sizeWarningPanel.getComponents()) {
                component.setEnabled(enableStore);
            }
            panel.add(sizeWarningPanel, JideBoxLayout.FIX);

            JPanel autoPurgePanel = createAutoPurgePanel(config.isPurgeAutomatically(), config.getPurgeAge());
            autoPurgePanel.setEnabled(enablePurge);
            for (Component component: autoPurgePanel.getComponents()) {
                component.setEnabled(enablePurge);
            }
            panel.add(autoPurgePanel, JideBoxLayout.FIX);

            JPanel archiveAtPurgePanel = createArchivePanel(config.isArchiveOnPurge(), config.getArchiveDirectory());
            panel.add(archiveAtPurgePanel, JideBoxLayout.FIX);

            return panel;
        }

        private JPanel createSizeWarningPanel(Vector<Long> bytesUsedThresholds) {
            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

            enableBytesUsedWarningCheck = new JCheckBox("Display a warning when any database size exceeds: ");
            enableBytesUsedWarningCheck.setMinimumSize(new Dimension(280, 16));
            enableBytesUsedWarningCheck.setSelected(config.isEnableBytesUsedWarning());
            panel.add(enableBytesUsedWarningCheck, JideBoxLayout.FIX);
            bytesUsedThresholdCombo = new JComboBox<>(bytesUsedThresholds);
            bytesUsedThresholdCombo.setRenderer(byteRenderer);
            bytesUsedThresholdCombo.setSelectedItem(config.getBytesUsedWarningThreshold());
            panel.add(bytesUsedThresholdCombo, JideBoxLayout.FIX);

            // Listeners are attached after the initial selection, so construction triggers no
            // update; the second one keeps the combo enabled only while the check is selected.
            enableBytesUsedWarningCheck.addItemListener(updater);
            enableBytesUsedWarningCheck.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                        bytesUsedThresholdCombo.setEnabled(selected);
                    }
            });
            bytesUsedThresholdCombo.addItemListener(updater);

            return panel;
        }

        /**
         * The saved age is turned into whole days by truncation, so 36 hours gives 1. QoS allows 1
         * to 999 days and the other stores 1 to 365. SpinnerNumberModel throws
         * IllegalArgumentException for an initial value outside its range, so a saved age under
         * one day or above the limit stops this panel from building.
         */
        private JPanel createAutoPurgePanel(boolean autoPurge, long threshold) {
            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

            autoPurgeCheck = new JCheckBox("Automatically purge data older than: ");
            autoPurgeCheck.setSelected(autoPurge);
            autoPurgeCheck.addItemListener(updater);
            panel.add(autoPurgeCheck, JideBoxLayout.FIX);

            int days = (int) Duration.ofMillis(threshold).toDays();
            if (name.equals("QoS")) {
                purgeAgeModel = new SpinnerNumberModel(days, 1, 999, 1);
            } else {
                purgeAgeModel = new SpinnerNumberModel(days, 1, 365, 1);
            }
            purgeAgeSpinner = new JSpinner(purgeAgeModel);
            purgeAgeSpinner.addChangeListener(updater);
            panel.add(purgeAgeSpinner, JideBoxLayout.FIX);

            if (name.equals("QoS")) {
                panel.add(new JLabel(" days (1 to 999 days)"), JideBoxLayout.FIX);
            } else {
                panel.add(new JLabel(" days (1 to 365 days)"), JideBoxLayout.FIX);
            }

            return panel;
        }

        /**
         * The directory field is enabled only while the archive check is selected. Text edits
         * reach the Updater through the document listener, so each keystroke re-runs
         * updateInternalConfig.
         */
        private JPanel createArchivePanel(boolean archive, String directory) {
            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

            archiveDirectoryTextField = new JTextField(directory, 25);
            archiveDirectoryTextField.setEnabled(archive);
            archiveOnPurge = new JCheckBox("Before purging, archive to: ");
            archiveOnPurge.setEnabled(true);
            archiveOnPurge.setSelected(archive);
            archiveOnPurge.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getItemSelectable() == archiveOnPurge) {
                        archiveDirectoryTextField.setEnabled(archiveOnPurge.isSelected());
                    }
                }
            });
            archiveOnPurge.addItemListener(updater);
            archiveDirectoryTextField.getDocument().addDocumentListener(updater);
            panel.add(archiveOnPurge, JideBoxLayout.FIX);
            panel.add(archiveDirectoryTextField, JideBoxLayout.FIX);
            return panel;
        }

        /**
         * Reset and Purge apply to every node known to the node manager. Reset needs the store
         * licence flag plus management access, and Purge needs the purge flag plus access. This
         * block has no backup button.
         */
        private Component createActionsPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 2));
            boolean enableStore = getEnableStoreComponents(name);
            boolean enablePurge = getEnablePurgeComponents(name);

            List<NodeId> nodeIds = nodeManager.getNodeIds();
            JButton resetButton = createActionButtonForAllNodes("Reset", createResetAction(name, nodeIds));
            resetButton.setEnabled(enableStore && haveAccessToManageDatabase);
            // this::getCurrentSampleBaseConfig makes the purge age follow this block's spinner at
            // click time.
            JButton purgeButton = createActionButtonForAllNodes("Purge", createPurgeAction(name, nodeIds, this::getCurrentSampleBaseConfig));
            purgeButton.setEnabled(enablePurge && haveAccessToManageDatabase);

            panel.add(resetButton, JideBoxLayout.FIX);
            panel.add(purgeButton, JideBoxLayout.FIX);
            return panel;
        }

        /**
         * setAction takes the button text from the action's name and its enabled state from the
         * action. The setEnabled below overrides that, and the caller's later setEnabled overrides
         * it again, so the caller decides.
         */
        private JButton createActionButtonForAllNodes(String actionName, Action action) {
            ValidationUtils.checkNull(actionName);
            JButton button = new JButton(actionName + " now");
            button.setAction(action);
            boolean enableStore = getEnableStoreComponents(this.name);
            button.setEnabled(enableStore);
            return button;
        }
    }

    /**
     * Per-node block for one store: read-only location and size fields, auto-purge and archive
     * rows, and Backup/Reset/Purge buttons that act on this node only. The warning settings it
     * saves come from config, which inheritAllNodeConfig replaces on every sync.
     */
    class DatabasePanel extends JPanel {
        private final String name;
        private final NodeId nodeId;
        private JTextField locationField;
        private JTextField sizeField;
        private JCheckBox autoPurgeCheck;
        private SpinnerNumberModel purgeAgeModel;
        private JSpinner purgeAgeSpinner;
        private JCheckBox archiveOnPurge;
        private JTextField archiveDirectoryTextField;
        private SampleBaseConfig config;
        private final String nodeName;


        public DatabasePanel(Window parent, final NodeId nodeId, String name, SampleBaseConfig config, String nodeName) {
            this.nodeId = nodeId;
            this.name = name;
            this.config = config;
            this.nodeName = nodeName;

            setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 10));
            add(createInfoPanel(), JideBoxLayout.FLEXIBLE);
            add(createActionsPanel(), JideBoxLayout.FIX);
            setBorder(BorderFactory.createTitledBorder(name));
        }

        /**
         * Copies the All-nodes purge and archive settings, appending "_" and the node name to the
         * directory. For example, "/backup" becomes "/backup_node1" for a node named node1. The
         * suffix is added to the All-nodes text each time, so repeated syncs do not stack it.
         */
        public void autoFillUsingAllNodesConfig(DatabaseConfigPanel allNodesConfig){
            autoPurgeCheck.setSelected(allNodesConfig.autoPurgeCheck.isSelected());
            purgeAgeModel.setValue(allNodesConfig.purgeAgeModel.getValue());
            archiveOnPurge.setSelected(allNodesConfig.archiveOnPurge.isSelected());
            archiveDirectoryTextField.setText(allNodesConfig.archiveDirectoryTextField.getText() + "_" + nodeName);
        }

        /**
         * Stores a fresh config taken from the All-nodes block; only its warning fields are used
         * by getCurrentSampleBaseConfig.
         */
        public void inheritAllNodeConfig(DatabaseConfigPanel allNodesConfig){
            config = allNodesConfig.getCurrentSampleBaseConfig();
        }

        /**
         * The directory field is enabled only when the block is enabled and archiving is selected.
         */
        public void enableElements(boolean enabled){
            autoPurgeCheck.setEnabled(enabled);
            purgeAgeSpinner.setEnabled(enabled);
            archiveOnPurge.setEnabled(enabled);
            archiveDirectoryTextField.setEnabled(enabled && archiveOnPurge.isSelected());
        }

        /**
         * Purge and archive values come from this block's widgets, while both warning settings
         * come from config.
         */
        private SampleBaseConfig getCurrentSampleBaseConfig() {
            final long purgeAge = Duration.ofDays(purgeAgeModel.getNumber().intValue()).toMillis();
            final boolean autoPurge = autoPurgeCheck.isSelected();
            boolean archiveOnPurge = this.archiveOnPurge.isSelected();
            String archiveDirectory = archiveDirectoryTextField.getText();

            return new SampleBaseConfig(purgeAge, autoPurge, config.getBytesUsedWarningThreshold(), config.isEnableBytesUsedWarning(), config.getBytesFreeWarningThreshold(), config.isEnableBytesFreeWarning(), archiveOnPurge, archiveDirectory);
        }

        /**
         * The location and size rows follow the store licence flag. updateStoreDiskUtilization is
         * called last, once both fields exist.
         */
        private JPanel createInfoPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 2));

            JPanel locationPanel = new JPanel();
            locationPanel.setBorder(BorderFactory.createEmptyBorder(4, 5, 0, 0));
            locationPanel.setLayout(new JideBoxLayout(locationPanel, JideBoxLayout.X_AXIS));
            JLabel locationLabel = createFizedSizeLabel("Database location:");
            locationPanel.add(locationLabel, JideBoxLayout.FIX);
            locationField = new JTextField();
            locationField.setEditable(false);
            locationPanel.add(locationField, JideBoxLayout.FLEXIBLE);
            panel.add(locationPanel, JideBoxLayout.FIX);

            JPanel sizePanel = new JPanel();
            sizePanel.setBorder(BorderFactory.createEmptyBorder(4, 5, 0, 0));
            sizePanel.setLayout(new JideBoxLayout(sizePanel, JideBoxLayout.X_AXIS));
            JLabel sizeLabel = createFizedSizeLabel("Database size:");
            sizePanel.add(sizeLabel, JideBoxLayout.FIX);
            sizeField = new JTextField();
            sizeField.setEditable(false);
            sizePanel.add(sizeField, JideBoxLayout.FLEXIBLE);
            panel.add(sizePanel, JideBoxLayout.FIX);

            final JPanel purge = createPurgePanel(config.isPurgeAutomatically(), config.getPurgeAge());
            panel.add(purge, JideBoxLayout.FIX);

            final JPanel archive = createArchivePanel(config.isArchiveOnPurge(), config.getArchiveDirectory());
            panel.add(archive, JideBoxLayout.FIX);

            boolean enableStore = getEnableStoreComponents(name);
            locationLabel.setEnabled(enableStore);
            locationField.setEnabled(enableStore);
            sizeLabel.setEnabled(enableStore);
            sizeField.setEnabled(enableStore);
            updateStoreDiskUtilization(name);

            return panel;
        }

        /**
         * Same day conversion and range rules as DatabaseConfigPanel.createAutoPurgePanel. The
         * threshold is unboxed for Duration.ofMillis, so it must not be null.
         */
        private JPanel createPurgePanel(boolean autoPurge, Long threshold) {
            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

            autoPurgeCheck = new JCheckBox("Automatically purge data older than: ");
            autoPurgeCheck.setSelected(autoPurge);
            autoPurgeCheck.addItemListener(updater);
            panel.add(autoPurgeCheck, JideBoxLayout.FIX);

            int days = (int) Duration.ofMillis(threshold).toDays();
            if (name.equals("QoS")) {
                purgeAgeModel = new SpinnerNumberModel(days, 1, 999, 1);
            } else {
                purgeAgeModel = new SpinnerNumberModel(days, 1, 365, 1);
            }
            purgeAgeSpinner = new JSpinner(purgeAgeModel);
            purgeAgeSpinner.addChangeListener(updater);
            panel.add(purgeAgeSpinner, JideBoxLayout.FIX);

            if (name.equals("QoS")) {
                panel.add(new JLabel(" days (1 to 999 days)"), JideBoxLayout.FIX);
            } else {
                panel.add(new JLabel(" days (1 to 365 days)"), JideBoxLayout.FIX);
            }

            return panel;
        }

        private JPanel createArchivePanel(boolean archive, String directory) {
            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.X_AXIS));

            archiveDirectoryTextField = new JTextField(directory, 25);
            archiveDirectoryTextField.setEnabled(archive);
            archiveOnPurge = new JCheckBox("Before purging, archive to: ");
            archiveOnPurge.setEnabled(true);
            archiveOnPurge.setSelected(archive);
            archiveOnPurge.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if (e.getItemSelectable() == archiveOnPurge) {
                            // The directory stays disabled while the node uses the All-nodes
                            // config. The checkbox is looked up at event time, after
                            // createNodePanel has registered it.
                            archiveDirectoryTextField.setEnabled(archiveOnPurge.isSelected() && !(useAllNodesConfigCheckboxes.get(nodeId).isSelected()));
                        }
                    }
                });
            archiveOnPurge.addItemListener(updater);
            archiveDirectoryTextField.getDocument().addDocumentListener(updater);


            panel.add(archiveOnPurge, JideBoxLayout.FIX);
            panel.add(archiveDirectoryTextField, JideBoxLayout.FIX);
            return panel;
        }

        /**
         * Returns location, total size and closed size for one store of this node. Each stays
         * "unknown" unless the node has properties, the QoS licence flag is set and the store name
         * has an entry in the node's map.
         */
        private ImmutableTriple<String, String, String> getLocationAndSize(String databaseName) {
            NodeDataStoresProperties nodeDataStoresProperties = nodeDataStoresPropertiesMap.get(nodeId);
            String location = "unknown";
            String size = "unknown";
            String closedSize = "unknown";

            if (nodeDataStoresProperties != null && isQosLicenseSupported) {
                DataStoreProperties dataStoreProperties = nodeDataStoresProperties.getDataStoresPropertiesMap().get(databaseName);
                if (dataStoreProperties != null) {
                    location = dataStoreProperties.getLocation();
                    size = BYTE_FORMAT.format(dataStoreProperties.getTotalSpace());
                    closedSize = BYTE_FORMAT.format(dataStoreProperties.getClosedSpace());
                }
            }
            return new ImmutableTriple<>(location, size, closedSize);
        }

        /**
         * Unlicensed stores return at once and leave both fields empty. Otherwise the lookup runs
         * in a progress window and the text is set on the event thread. When no data is found the
         * size field reads "unknown (unknown available for deletion)".
         */
        private void updateStoreDiskUtilization(String name) {
            if ((name.equals("Flow") || name.equals("Long-Term")) && !isNetflowLicenseSupported) {
                return;
            }
            if (name.equals("QoS") && !isQosLicenseSupported) {
                return;
            }

            UiUtils.runWithProgressWindow(new Runnable() {
                    @Override
                    public void run() {
                        final ImmutableTriple<String, String, String> triple = getLocationAndSize(name);
                        SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    locationField.setText(triple.getFirst());
                                    sizeField.setText(triple.getSecond() + " (" + triple.getThird() + " available for deletion)");
                                }
                        });
                    }
            }, parent, "Getting configuration...");
        }

        private JLabel createFizedSizeLabel(String text) {
            JLabel jLabel = new JLabel(text);
            jLabel.setMinimumSize(new Dimension(100, 16));
            return jLabel;
        }

        /**
         * Every button is disabled when the node has no entry in nodeDataStoresPropertiesMap.
         * Backup and Purge follow the purge flag and Reset the store flag, each also needing
         * management access. The actions receive a one-element node list.
         */
        private JPanel createActionsPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 2));
            boolean enableStore = (nodeDataStoresPropertiesMap.get(nodeId) != null) && getEnableStoreComponents(name);
            boolean enablePurge = (nodeDataStoresPropertiesMap.get(nodeId) != null) && getEnablePurgeComponents(name);

            List<NodeId> nodeIds = Collections.singletonList(nodeId);
            JButton backupButton = createActionButtonForNode("Backup", createBackupAction(name, nodeIds));
            backupButton.setEnabled(enablePurge && haveAccessToManageDatabase);
            JButton resetButton = createActionButtonForNode("Reset", createResetAction(name, nodeIds));
            resetButton.setEnabled(enableStore && haveAccessToManageDatabase);
            JButton purgeButton = createActionButtonForNode("Purge", createPurgeAction(name, nodeIds, this::getCurrentSampleBaseConfig));
            purgeButton.setEnabled(enablePurge && haveAccessToManageDatabase);

            panel.add(backupButton, JideBoxLayout.FIX);
            panel.add(resetButton, JideBoxLayout.FIX);
            panel.add(purgeButton, JideBoxLayout.FIX);
            return panel;
        }

        /**
         * Unlike the All-nodes version, this leaves enabling entirely to the caller.
         */
        private JButton createActionButtonForNode(String actionString, Action action) {
            JButton button = new JButton(actionString + " now");
            button.setAction(action);
            return button;
        }
    }

    /**
     * One instance listens to item, document and change events on every editable control and turns
     * each into updateInternalConfig. The updating flag drops events raised while an update is
     * running, such as those from syncNodeTabs setting node widgets, which would otherwise
     * recurse.
     */
    private class Updater implements ItemListener, DocumentListener, ChangeListener {
        private boolean updating = false;

        @Override
        public void itemStateChanged(final ItemEvent e) {
            update();
        }

        @Override
        public void insertUpdate(final DocumentEvent e) {
            update();
        }

        @Override
        public void removeUpdate(final DocumentEvent e) {
            update();
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            update();
        }

        @Override
        public void stateChanged(final ChangeEvent e) {
            update();
        }

        private void update() {
            if (!updating) {
                updating = true;
                try {
                    updateInternalConfig();
                } finally {
                    // Reset in finally so that an exception during an update does not leave the
                    // Updater ignoring every later event.
                    updating = false;
                }
            }
        }
    }

    /**
     * Builds the failure dialog body: a heading naming the operation, then a scrolling text area
     * with one line per failed node in the form "name: message". Nodes the manager no longer lists
     * show as "unknown".
     */
    private JComponent createErrorMessagePanel(String operation, List<ImmutablePair<NodeId, Exception>> exceptions) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(2, 4));

        String message = operation + " operation failed for the following nodes:\n";
        panel.add(new JLabel(message), BorderLayout.NORTH);

        JTextArea textArea = new JTextArea(5, 40);
        textArea.setEditable(false);
        String exception = "";
        for (ImmutablePair<NodeId, Exception> pair: exceptions) {
            NodeId nodeId = pair.getFirst();
            exception += "\n  " + getNodeNameForId(nodeId) + ": " + pair.getSecond().getMessage();
        }
        textArea.setText(exception);

        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return panel;
    }

    /**
     * Linear search of the node manager's current list; returns "unknown" when no node id matches.
     */
    private String getNodeNameForId(NodeId nodeId) {
        List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
        for(NodeInfo info: nodeInfos) {
            if (info.getNodeId().equals(nodeId)) {
                return info.getName();
            }
        }
        return "unknown";
    }
}

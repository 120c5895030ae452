/*
 * Shows one device's LAN ports in two stacked tables, trunk ports above and access ports below,
 * under a command bar with a polling toggle, a VLAN selector and a button that opens a QoS dialog.
 * The constructor builds both table models from the shared services and gives them the device's
 * interface configuration and config model. It registers the panel and a device-refresh listener
 * on the hierarchy monitor model, and a trigger config listener on the alerts manager. Choosing a
 * VLAN pushes the selected VLAN list into both models. When the configuration changes, the
 * selector is rebuilt and keeps the earlier choice where it can. close() unregisters the
 * listeners.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.CSPAlertsManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.LanController;
import com.melritix.lanet.client.monitormodel.AbstractDeviceRefreshListener;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.technology.TechnologySingleEntityPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.TriggerConfigEvent;
import com.melritix.lanet.commons.core.alerts.TriggerConfigListener;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Of the MonitorModelListener callbacks, only interfaceRouterMonitorModelConfigurationChanged has
 * a body; the rest are empty.
 */
public class LanDevicePanel extends TechnologySingleEntityPanel implements MonitorModelListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private final BandwidthService bandwidthService;
    private final CSPAlertsManager alertsManager;
    private final TriggerConfigListener triggerConfigListener;
    private final String systemName;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    /**
     * Each item is a List<Vlan>: either the full sorted VLAN list, shown as "All" and added only
     * when there are two or more VLANs, or a list holding one VLAN.
     */
    private final JComboBox vlanComboBox = new JComboBox();
    private final LanTrunkTable layer3Table;
    private final LanTrunkTableModel layer3TableModel;
    private final LanAccessPortsTable layer2Table;
    private final LanAccessPortsTableModel layer2TableModel;
    /**
     * Stays null when the hierarchy model has no router for this serial; it is replaced by
     * configuration change events for this device.
     */
    private InterfaceConfiguration interfaceConfiguration;

    /**
     * Kept in a field so close() can remove the same instance it registered.
     */
    private final MonitorModelListener deviceRefreshListener;

    public LanDevicePanel(DeviceSerial deviceSerial, ClientServices clientServices) {
        this(deviceSerial, null, clientServices);
    }

    /**
     * When selectedVlanIndex is not null, the combo preselects the single-VLAN item with that
     * index; otherwise the combo's default selection applies.
     */
    public LanDevicePanel(DeviceSerial deviceSerial, Integer selectedVlanIndex, ClientServices clientServices) {
        super(TechnologyType.LAYER2, clientServices, deviceSerial);

        // This local shadows the field of the same name and is what the background task below
        // captures.
        final CSPAlertsManager alertsManager = clientServices.getAlertsManager();

        //--- Get services  ---
        bandwidthService = this.getServices().getBandwidthService();

        final SdfConfigManager configManager = this.getServices().getSdfConfigManager();
        this.hierarchyMonitorModel = getServices().getHierarchyMonitorModel();
        this.hierarchyMonitorModel.addMonitorModelListener(this);
        this.alertsManager = getServices().getAlertsManager();
        LanController lanController = this.getServices().getLanController();
        ClientPreferences clientPreferences = this.getServices().getClientPreferences();
        this.layer3TableModel = new LanTrunkTableModel(bandwidthService, configManager, this.hierarchyMonitorModel, clientPreferences, this.getDeviceSerial());
        // A TableModelEvent for the whole table carries column -1 (ALL_COLUMNS), so
        // fireTableDataChanged does not resize; only events naming a column do.
        this.layer3TableModel.addTableModelListener(e -> {
            if (e.getColumn() >= 0) {
                LanDevicePanel.this.sizeLanTrunkTableColumns(LanDevicePanel.this.layer3Table);
            }
        });
        this.layer2TableModel = new LanAccessPortsTableModel(bandwidthService, configManager, this.hierarchyMonitorModel, lanController, clientPreferences,
                this.getDeviceSerial());
        this.layer2TableModel.addTableModelListener(e -> {
            if (e.getColumn() >= 0) {
                LanDevicePanel.this.sizeLanAccessPortsTableColumns(LanDevicePanel.this.layer2Table);
            }
        });

        //--- get the drop alerts config in a separate thread ---
        Runnable retrieveDropAlertsConfigTask = new Runnable() {
            @Override
            public void run() {
                // Runs on a thread from the thread manager, so the drop alert config can reach
                // both models after the constructor has returned.
                TriggerConfig dropAlertsConfig = alertsManager.getStaticTriggerConfig(Triggers.QOS_INTERFACE_DROPS_RATE.getId());
                LanDevicePanel.this.layer3TableModel.updateInterfaceDropAlertConfig(dropAlertsConfig);
                LanDevicePanel.this.layer2TableModel.updateInterfaceDropAlertConfig(dropAlertsConfig);
            }
        };
        // Both models get the same TriggerConfig, so trunk and access ports use one drop
        // threshold.
        getServices().getThreadManager().performInThread(retrieveDropAlertsConfigTask, "Retrieve interface drop alerts config");

        // register listener to refresh drop alerts configuration
        this.triggerConfigListener = new TriggerConfigListener() {
            @Override
            public void triggerConfigEvent(TriggerConfigEvent event) {
                // Only changes to the interface drop rate trigger are passed on; all other trigger
                // events are ignored.
                if (Triggers.QOS_INTERFACE_DROPS_RATE.getId().equals(event.getTriggerConfig().getId())) {
                    LanDevicePanel.this.layer3TableModel.updateInterfaceDropAlertConfig(event.getTriggerConfig());
                    LanDevicePanel.this.layer2TableModel.updateInterfaceDropAlertConfig(event.getTriggerConfig());
                }
            }
        };

        this.alertsManager.addTriggerConfigListener(this.triggerConfigListener);

        ConfigModel configModel = this.getServices().getConfigModelCache().getCachedValue(this.getDeviceSerial());

        // Passed to the QoS dialog opened from the command bar.
        this.systemName = configManager.getDeviceInfo(this.getDeviceSerial()).getSystemNameOrAddress();

        // With no router model, both table models receive a null configuration, and the VLAN combo
        // is disabled further down.
        RouterMonitorModel routerMonitorModel = this.hierarchyMonitorModel.getRouter(this.getDeviceSerial());
        if (null != routerMonitorModel) {
            this.interfaceConfiguration = routerMonitorModel.getInterfaceConfiguration();
        }
        this.layer3TableModel.setInterfaceConfiguration(this.interfaceConfiguration);
        this.layer2TableModel.setInterfaceConfiguration(this.interfaceConfiguration);
        this.layer3TableModel.setConfigModel(configModel);
        this.layer2TableModel.setConfigModel(configModel);

        // The tables are built only after their models have the configuration and config model.
        this.layer3Table = new LanTrunkTable(this.getDeviceSerial(), this.layer3TableModel, this.getServices());
        this.layer2Table = new LanAccessPortsTable(this.getDeviceSerial(), this.layer2TableModel, this.getServices());

        // Both callbacks act only for this panel's serial and just redraw the status icons; they
        // do not reload the rows.
        this.deviceRefreshListener = new AbstractDeviceRefreshListener(this.hierarchyMonitorModel) {

            @Override
            public void routerStatusChanged(RouterMonitorModel routerMonitorModel, DeviceSerial serial) {
                super.routerStatusChanged(routerMonitorModel, serial);
                if (LanDevicePanel.this.getDeviceSerial().equals(serial)) {
                    // Icons are refreshed only when the true status is LOADING; other status
                    // changes of this device do nothing here.
                    if (routerMonitorModel.getTrueStatus() == QosNodeStatus.LOADING) {
                        // Refresh the statuses.
                        LanDevicePanel.this.layer3TableModel.refreshStatusIcons();
                        LanDevicePanel.this.layer2TableModel.refreshStatusIcons();
                    }
                }
            }

            @Override
            public void deviceRefreshed(RouterMonitorModel device) {
                if (LanDevicePanel.this.getDeviceSerial().equals(device.getSerial())) {
                    // Refresh the statuses.
                    LanDevicePanel.this.layer3TableModel.refreshStatusIcons();
                    LanDevicePanel.this.layer2TableModel.refreshStatusIcons();
                }
            }
        };

        this.hierarchyMonitorModel.addMonitorModelListener(deviceRefreshListener);

        // Fill in the layout
        this.setLayout(new BorderLayout());
        this.add(this.getCommandBarVTapDisabled(), BorderLayout.NORTH);
        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new MigLayout("", "[grow]", "[][grow]"));
        JideSplitPane splitPane = this.createSplitPane();
        this.add(splitPane, BorderLayout.CENTER);

        // Example: VLANs 20 and 10 are sorted to 10, 20 and give three items: All [10, 20], [10]
        // and [20]. With only VLAN 10 there is just [10], with no "All" item.
        if (this.interfaceConfiguration != null) {
            List<Vlan> vlans = this.interfaceConfiguration.getVlanAll();
            // Collections.sort orders the returned list in place, and the "All" item is that same
            // list object.
            Collections.sort(vlans, new VlanComparator());

            if (vlans.size() > 1) { // add a 'All'
                this.vlanComboBox.addItem(vlans);
            }

            for (Vlan vlan : vlans) {
                List<Vlan> item = new ArrayList<>();
                item.add(vlan);
                this.vlanComboBox.addItem(item);

                if (selectedVlanIndex != null && vlan.getVlanIndex() == selectedVlanIndex) {
                    this.vlanComboBox.setSelectedItem(item);
                }
            }
            // The count is zero only when the configuration lists no VLANs.
            if (this.vlanComboBox.getItemCount() == 0) {
                this.vlanComboBox.setEnabled(false);
            }
        } else {
            this.vlanComboBox.setEnabled(false);
        }

        this.vlanComboBox.setPreferredSize(new Dimension(200, 20));
    }

    /**
     * Gets the selected vlan item and applies it to both tables
     */
    private void implementVlanSelection() {
        // getSelectedItem returns null while the combo has no items, and the models then receive
        // null.
        final List<Vlan> selectedVlan = (List<Vlan>) this.vlanComboBox.getSelectedItem();

        this.layer3TableModel.setSelectedVlans(selectedVlan);
        // Both models are refreshed the same way, so the two tables always filter on the same VLAN
        // selection.
        this.layer3TableModel.fireTableDataChanged();
        this.layer3Table.repaint();

        this.layer2TableModel.setSelectedVlans(selectedVlan);
        this.layer2TableModel.fireTableDataChanged();
        this.layer2Table.repaint();
    }

    private JideButton createEnablePollingButton() {
        final JideButton enablePollingButton = new JideButton("Enable Polling", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/polling.png"));

        enablePollingButton.addActionListener(e -> {
            // The button's selected state mirrors whether LAN polling is on; the call asks for the
            // opposite of the current state.
            final ClientActions.SetPollingReturnResults setResult = LanDevicePanel.this.getServices().getClientActions().handleSetPollingStatus(UiUtils.getParentWindow
                    (LanDevicePanel.this), LanDevicePanel.this.getDeviceSerial(), TechnologyType.LAYER2, !enablePollingButton.isSelected());
            // The button flips only on OK; any other result leaves it showing the old state.
            if (setResult == ClientActions.SetPollingReturnResults.OK) {
                enablePollingButton.setSelected(!enablePollingButton.isSelected());
            }
        });

        enablePollingButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        enablePollingButton.setToolTipText("Enable/disable LAN polling for device");
        enablePollingButton.setFocusPainted(false);

        // Initial state comes from the stored device settings.
        DeviceSettings deviceSettings = this.getServices().getSdfConfigManager().getDeviceSettings(this.getDeviceSerial());
        enablePollingButton.setSelected(deviceSettings.isEnableLanPoll());

        return enablePollingButton;
    }

    @Override
    protected CommandBar createCommandBar() {
        CommandBar commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setMenuBar(true);
        commandBar.setPaintBackground(true);
        commandBar.setStretch(false);

        commandBar.add(this.createEnablePollingButton());

        commandBar.add(Box.createHorizontalStrut(4));

        commandBar.add(this.vlanComboBox);

        commandBar.add(Box.createHorizontalStrut(4));

        //--- combo box renderer ---
        this.vlanComboBox.setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                // Example: null or empty shows "No VLANs", two or more VLANs show "All", and a
                // single VLAN 10 named Users shows "10:  Users".
                List<Vlan> vlans = (List<Vlan>) value;

                JLabel label = new JLabel();
                label.setOpaque(true);

                if (vlans == null || vlans.isEmpty()) {
                    label.setText("No VLANs");
                } else if (vlans.size() > 1) {
                    label.setText("All");
                } else {
                    label.setText(vlans.get(0).getVlanIndex() + ":  " + vlans.get(0).getName());
                }

                if (isSelected) {
                    label.setBackground(SystemColor.textHighlight);
                    label.setForeground(SystemColor.textHighlightText);
                } else {
                    label.setBackground(SystemColor.text);
                    label.setForeground(SystemColor.textText);
                }

                return label;
            }
        });

        //--- QOS ---
        JButton btnShowLayer = new JButton("Show Layer 2 QoS");
        // A new dialog is created on each click, owned by the main frame and given the device
        // serial and system name.
        btnShowLayer.addActionListener(e -> {
            LanQosQueueThresholdDialog dialog = new LanQosQueueThresholdDialog(
                    LanDevicePanel.this.getServices().getClientActions().getMainFrame(),
                    LanDevicePanel.this.getServices(), LanDevicePanel.this.getDeviceSerial(), LanDevicePanel.this.systemName);

            dialog.setVisible(true);
        });

        commandBar.add(btnShowLayer);

        //--- request focus for the combo box ---
        this.vlanComboBox.setFocusable(true);
        this.vlanComboBox.requestFocusInWindow();

        //--- combo box events ---
        this.vlanComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LanDevicePanel.this.implementVlanSelection();
                LanDevicePanel.this.repaint();

                // restore focus after refresh is completed
                LanDevicePanel.this.vlanComboBox.requestFocusInWindow();
            }
        });

        return commandBar;
    }

    /**
     * Re-sizes the columns of the layer3Table so that they fit within the width of the table when it is showing and has rows.<br>
     * The VLANs column is reduced by the width exceeding the table width.
     */
    private void sizeLanTrunkTableColumns(LanTrunkTable table) {

        // A table that is hidden or empty has no width or content worth fitting, so it is left as
        // it is.
        if (!table.isShowing() || table.getModel().getRowCount() <= 0) {
            return;
        }
        final int tableWidth = table.getWidth();
        int amountToResize;
        final int resizeMode = table.getAutoResizeMode();
        // Auto-resize is turned off so the fitted widths are not spread out again; the earlier
        // mode is restored at the end.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Autofit all the columns
        int[] columnWidths;
        int totalPreferredWidth = 0;
        // The returned widths are read by model column index, so the VLANS ordinal must match the
        // column's position.
        columnWidths = TableUtils.autoResizeAllColumns(table, null, true, true);

        // Calculate the total width of all the columns.
        for (int columnWidth : columnWidths) {
            totalPreferredWidth += columnWidth;
        }
        // Example: columns fit to 950 in an 800-wide table, an overflow of 150, so a 300-wide
        // VLANS column becomes 150. If VLANS were 100 wide, 100 - 150 = -50 would be raised to 10.
        amountToResize = totalPreferredWidth - tableWidth;
        if (amountToResize > 0) {
            int newWidth = columnWidths[LanTrunkTableColumn.VLANS.ordinal()] - amountToResize;
            if (newWidth < 0) {
                newWidth = 10;
            }
            // The column is looked up by its header text, so the display name must match the
            // table's column identifier.
            table.getColumn(LanTrunkTableColumn.VLANS.getDisplayName()).setPreferredWidth(newWidth);
        }

        table.setAutoResizeMode(resizeMode);
        table.repaint();
    }

    /**
     * Re-sizes the columns of the layer2table so that they fit within the width of the table when it is showing and has rows.<br>
     * The IP addresses column is reduced by the width exceeding the table width.
     */
    private void sizeLanAccessPortsTableColumns(LanAccessPortsTable table) {

        // Same steps as the trunk table, but the overflow is taken from the IP addresses column.
        if (!table.isShowing() || table.getModel().getRowCount() <= 0) {
            return;
        }
        final int tableWidth = table.getWidth();
        int amountToResize;
        final int resizeMode = table.getAutoResizeMode();
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Autofit all the columns
        int[] columnWidths;
        int totalPreferredWidth = 0;
        columnWidths = TableUtils.autoResizeAllColumns(table, null, true, true);

        // Calculate the total width of all the columns.
        for (int columnWidth : columnWidths) {
            totalPreferredWidth += columnWidth;
        }
        amountToResize = totalPreferredWidth - tableWidth;
        if (amountToResize > 0) {
            // Example: an overflow of 120 on a 200-wide IP addresses column leaves 80; a negative
            // result is raised to 10.
            int newWidth = columnWidths[LanAccessPortsTableColumn.IP_ADDRESSES.ordinal()] - amountToResize;
            if (newWidth < 0) {
                newWidth = 10;
            }
            table.getColumn(LanAccessPortsTableColumn.IP_ADDRESSES.getDisplayName()).setPreferredWidth(newWidth);
        }

        table.setAutoResizeMode(resizeMode);
        table.repaint();
    }

    /**
     * Trunk ports go on top and access ports below, each starting at half the height, with
     * proportional layout so the halves keep their ratio on resize.
     */
    private JideSplitPane createSplitPane() {
        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerSize(11);

        final JScrollPane layer3ScrollPane = new JScrollPane(this.layer3Table);
        layer3ScrollPane.setBorder(BorderFactory.createTitledBorder("Trunk Ports"));
        // The scroll panes are named after their border titles.
        layer3ScrollPane.setName("Trunk Ports");
        splitPane.add(layer3ScrollPane);

        final JScrollPane layer2ScrollPane = new JScrollPane(this.layer2Table);
        layer2ScrollPane.setBorder(BorderFactory.createTitledBorder("Access Ports"));
        layer2ScrollPane.setName("Access Ports");
        splitPane.add(layer2ScrollPane);

        splitPane.setProportionalLayout(true);
        splitPane.setProportions(new double[] {0.5});
        splitPane.getDividerAt(0).setLayout(new BorderLayout());

        splitPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return splitPane;
    }

    @Override
    public void close() {
        this.layer2Table.cleanUp();
        this.layer3Table.cleanUp();
        this.hierarchyMonitorModel.removeMonitorModelListener(this.deviceRefreshListener);
        this.hierarchyMonitorModel.removeMonitorModelListener(this);
        this.alertsManager.removeTriggerConfigListener(this.triggerConfigListener);
    }


    // MonitorModelListener ----------------------------------------------------
    @Override
    public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> interfaces) {

    }

    @Override
    public void interfaceRemoved(DeviceSerial serial, String interfaceName) {

    }

    @Override
    public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {

    }

    @Override
    public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {

    }

    @Override
    public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {

    }

    @Override
    public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel routerMonitorModel) {
        // Events for other devices are ignored, and a null configuration leaves the combo and
        // tables unchanged.
        if (this.getDeviceSerial().equals(routerMonitorModel.getSerial())) {
            this.interfaceConfiguration = routerMonitorModel.getInterfaceConfiguration();

            if (this.interfaceConfiguration != null) {

                // The old selection is read before removeAllItems, because clearing the combo
                // drops it.
                final List<Vlan> selectedVlans = (List<Vlan>) this.vlanComboBox.getSelectedItem();
                this.vlanComboBox.removeAllItems();

                final List<Vlan> vlans = this.interfaceConfiguration.getVlanAll();
                Collections.sort(vlans, new VlanComparator());

                if (vlans.size() > 1) { // add a 'All'
                    this.vlanComboBox.addItem(vlans);
                }

                boolean selectedVlanStillExists = false;
                List<Vlan> avlans = selectedVlans;
                // An earlier "All" or no selection maps to all new VLANs. If only one VLAN
                // remains, that one-element list still selects the single item because List
                // equality compares elements.
                if ((null == selectedVlans || selectedVlans.size() > 1) && vlans.size() > 0) {
                    avlans = vlans;
                    selectedVlanStillExists = true;
                }

                for (Vlan vlan : vlans) {
                    final List<Vlan> item = new ArrayList<>();
                    item.add(vlan);

                    // An earlier single VLAN is kept when an equal Vlan is still in the new list.
                    if (!selectedVlanStillExists && (null == selectedVlans || (1 == selectedVlans.size() && selectedVlans.get(0).equals(vlan)))) {
                        avlans = item;
                        selectedVlanStillExists = true;
                    }

                    this.vlanComboBox.addItem(item);
                }

                // With no VLANs left, the combo is disabled and the tables get an empty list,
                // which the renderer shows as "No VLANs".
                if (this.vlanComboBox.getItemCount() == 0) {
                    this.vlanComboBox.setEnabled(false);
                    avlans = new ArrayList<Vlan>();
                    selectedVlanStillExists = true;
                } else {
                    this.vlanComboBox.setEnabled(true);
                }

                // When the earlier VLAN is gone, index 0 is chosen: "All" when there are two or
                // more VLANs, otherwise the only one. Example: an earlier empty selection followed
                // by VLANs 10 and 20 selects "All".
                if (selectedVlanStillExists) {
                    this.vlanComboBox.setSelectedItem(avlans);
                } else {
                    this.vlanComboBox.setSelectedIndex(0);
                    avlans = (List<Vlan>) this.vlanComboBox.getSelectedItem();
                }

                final List<Vlan> selectedVlansFinal = avlans;
                // The Supplier defers building the message text until debug logging is enabled.
                LOGGER.debug("setting a new InterfaceConfiguration, selecting vlan: {}", new Supplier[] {() -> {
                    if (1 == selectedVlansFinal.size()) {
                        return selectedVlansFinal.get(0).getName();
                    } else if (selectedVlansFinal.size() > 1) {
                        return "All";
                    }

                    return "None";
                }});

                // The models are updated directly with avlans, so the tables show this selection
                // even when the combo picked an equal but different list object.
                this.layer3TableModel.setSelectedVlans(avlans);
                this.layer3TableModel.fireTableDataChanged();
                this.layer3Table.repaint();

                this.layer2TableModel.setSelectedVlans(avlans);
                this.layer2TableModel.fireTableDataChanged();
                this.layer2Table.repaint();

                this.repaint();
            }
        }
    }

    @Override
    public void routerAdded(RouterMonitorModel router) {

    }

    @Override
    public void routerRemoved(DeviceSerial serial) {

    }

    @Override
    public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel servicePolicy, InterfaceDirection direction) {

    }

    @Override
    public void routeMapChanged(DeviceSerial serial, String configname, RouteMapMonitorModel route) {

    }

    @Override
    public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {

    }

    @Override
    public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {

    }

    @Override
    public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {

    }

    @Override
    public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedInterfaceConnectionsMap) {

    }
    // ------------------------------------------------------------------

}

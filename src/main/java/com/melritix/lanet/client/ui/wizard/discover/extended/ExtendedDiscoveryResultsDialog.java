/*
 * Shows discovered or imported devices, with their interfaces, VLANs and group rows, as a
 * filterable tree table in a modal dialog. In it the user picks what to add or update, edits
 * per-row flags through context menus, and moves the table to and from CSV. The type given at
 * construction chooses the title and the buttons. createBannerPanel creates the filter field,
 * which createContentPanel wraps around treeTableModel before handing its display model to the
 * scroll pane. On Add/Update the selected rows are rebuilt into an ExtendedDiscoveryModel and
 * passed to ExtendedDiscoveryProcessor with the nodeId and SNMP settings held in fields, and the
 * processor's result is reported back to the user.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.CsvTableScrollPaneUtils;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.ValueConverter;
import com.jidesoft.swing.StringConverter;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.processor.extended.ExtendedDiscoveryProcessor;
import com.melritix.lanet.commons.core.discovery.processor.extended.ExtendedDiscoveryProcessorResultDto;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceIpDifferentSerialIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceSerialDifferentIpIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceSerialDifferentNodeIssue;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.domain.device.DeviceType;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class ExtendedDiscoveryResultsDialog extends StandardDialog {
    /**
     * Dialog modes. createButtonPanel switches on the literals 1, 2 and 3, which equal IMPORT,
     * EXPORT and DISCOVER, so a change to these values must be matched there. DEFAULT falls to the
     * empty branch of that switch and gets no buttons.
     */
    public static int DEFAULT = 0;
    public static int IMPORT = 1;
    public static int EXPORT = 2;
    public static int DISCOVER = 3;
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Owner window for the file choosers, message boxes and progress windows. The dialog itself
     * owns the SNMP settings dialog and the missing-selection message.
     */
    private final java.awt.Window parent;
    /**
     * The services below are fetched once from clientServices in each constructor. clientServices
     * itself is kept for later calls such as capability checks, CSV import and device
     * configuration.
     */
    private final ClientServices clientServices;
    private final ClientPreferences clientPreferences;
    private final SdfConfigManager configManager;
    private final CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager;
    private final NodeManager nodeManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final LicensePropertiesService licensePropertiesService;
    private final ClientGroupService groupService;
    private final CurrentUserManager currentUserManager;
    /**
     * Node that devices are added to. The DiscoveryModel constructor seeds it. The Add/Update
     * action then overwrites it from selected device rows and again from the SNMP settings dialog,
     * before addDevices passes it to the processor.
     */
    private NodeId nodeId = null;
    /**
     * Together with snmpConnectionSettings this decides the SNMP spec that processDeviceRow writes
     * into every added device. Whenever the Add/Update action sets it to true, the settings object
     * is set to null.
     */
    private boolean isUseDefaultSnmpConnectionSettings = true;
    /**
     * Resolved non-default settings. Stays null when the first constructor fails to resolve them
     * or when defaults are chosen.
     */
    private SnmpConnectionSettings snmpConnectionSettings = null;
    /**
     * Created by createBannerPanel and required later by createContentPanel and
     * setExtDiscoveryModel.
     */
    private QuickTableFilterField filterField;
    /**
     * Unfiltered model over all rows. The filter field wraps it, and the scroll pane shows the
     * filter's display model. CSV import replaces it as a whole.
     */
    private ExtendedDiscoveryTreeTableModel treeTableModel;
    private ExtendedDiscoveryTableScrollPane scrollPane;
    /**
     * Directory the file choosers open in, updated after each approved import or export. While it
     * is null, JFileChooser falls back to its default directory.
     */
    private File lastDirectory = null;
    private int type = DEFAULT;

    private AbstractAction importAction;
    private AbstractAction exportAction;
    private AbstractAction addAction;
    private AbstractAction closeAction;

    /**
     * Builds the dialog from a finished discovery run, in DISCOVER mode. The node comes from the
     * discovery model, and its NodeInfo is looked up so the run can be wrapped into an
     * ExtendedDiscoveryModel for the tree table.
     */
    public ExtendedDiscoveryResultsDialog(final java.awt.Window parent, final ClientServices clientServices,
            final DiscoveryModel discoveryModel) {
        super(parent);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(discoveryModel);
        this.parent = parent;
        this.type = DISCOVER;
        this.clientServices = clientServices;
        licensePropertiesService = clientServices.getClientLicensePropertiesService();
        clientPreferences = clientServices.getClientPreferences();
        configManager = clientServices.getSdfConfigManager();
        currentUserConnectionSettingsManager = clientServices.getCurrentUserConnectionSettingsManager();
        nodeManager = clientServices.getNodeManager();
        userDefinedEntityProperties = clientServices.getUserDefinedEntityProperties();
        groupService = clientServices.getGroupService();
        currentUserManager = clientServices.getCurrentUserManager();

        // update other fields
        this.nodeId = discoveryModel.getNodeId();
        // When the run did not use default SNMP settings, the effective settings for the run's
        // global spec are resolved now behind a progress window. Add/Update can then seed the SNMP
        // settings dialog with them.
        this.isUseDefaultSnmpConnectionSettings = discoveryModel.getDiscoveryModelState().isUseDefaultSnmpSettings();
        if (!isUseDefaultSnmpConnectionSettings) {
            try {
                snmpConnectionSettings = UiUtils.runWithProgressWindow(
                        (Callable<SnmpConnectionSettings>) () -> clientServices.getConnectionSettingsManager()
                                .getEffectiveSnmpConnectionSettings(discoveryModel.getGlobalSnmpConnectionSettingsSpec()),
                        parent, "Resolving SNMP connection settings...");
            } catch (Exception e) {
                // The failure is only logged. snmpConnectionSettings stays null and the dialog
                // still opens.
                LOGGER.warn("Unable to acquire SNMP connection settings", e);
            }
        }
        NodeInfo nodeInfo = nodeManager.getNodeInfo(discoveryModel.getNodeId());
        ExtendedDiscoveryModel extDiscoveryModel = new ExtendedDiscoveryModel(discoveryModel, nodeInfo);
        treeTableModel = new ExtendedDiscoveryTreeTableModel(extDiscoveryModel);
        setTitle("Add/Update Devices");
        setModal(true);
        setMinimumSize(new Dimension(1200, 800));
    }

    /**
     * Opens an existing extended model in DEFAULT mode with no start directory. createButtonPanel
     * adds no buttons for this mode.
     */
    public ExtendedDiscoveryResultsDialog(final java.awt.Window parent, final ClientServices clientServices,
            final ExtendedDiscoveryModel extDiscoveryModel) {
        this(parent, clientServices, extDiscoveryModel, DEFAULT, null);
    }

    /**
     * General constructor for the import, export and default modes. Unlike the DiscoveryModel
     * constructor, it sets neither nodeId nor SNMP settings. nodeId is therefore first set when
     * Add/Update scans the selected rows, and isUseDefaultSnmpConnectionSettings keeps its initial
     * true until the SNMP dialog changes it.
     */
    public ExtendedDiscoveryResultsDialog(final java.awt.Window parent, final ClientServices clientServices,
            final ExtendedDiscoveryModel extDiscoveryModel, final int type, final File lastDirectory) {
        super(parent);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(extDiscoveryModel);
        this.parent = parent;
        this.type = type;
        this.lastDirectory = lastDirectory;
        this.clientServices = clientServices;
        licensePropertiesService = this.clientServices.getClientLicensePropertiesService();
        clientPreferences = clientServices.getClientPreferences();
        configManager = clientServices.getSdfConfigManager();
        currentUserConnectionSettingsManager = clientServices.getCurrentUserConnectionSettingsManager();
        nodeManager = clientServices.getNodeManager();
        userDefinedEntityProperties = clientServices.getUserDefinedEntityProperties();
        groupService = clientServices.getGroupService();
        currentUserManager = clientServices.getCurrentUserManager();
        treeTableModel = new ExtendedDiscoveryTreeTableModel(extDiscoveryModel);
        // Only EXPORT mode gets its own title. IMPORT, DEFAULT and any other value all read
        // Add/Update Devices.
        final String title = (type == EXPORT) ? "Export Devices" : "Add/Update Devices";
        setTitle(title);
        setModal(true);
        setMinimumSize(new Dimension(1200, 800));
    }

    /**
     * Called by importFromCsv to swap in a new model. The filter field must be pointed at the new
     * model first, and the scroll pane then given the filter's new display model. Rebinding only
     * the scroll pane would leave filtering on the old rows. The method needs filterField and
     * scrollPane, so it works only once the content panel exists. nodeId and
     * snmpConnectionSettings keep their values.
     */
    private void setExtDiscoveryModel(final ExtendedDiscoveryModel extDiscoveryModel) {
        isUseDefaultSnmpConnectionSettings = extDiscoveryModel.isUseDefaultSnmpConnectionSettings();
        treeTableModel = new ExtendedDiscoveryTreeTableModel(extDiscoveryModel);
        filterField.setTableModel(treeTableModel);
        FilterableTableModel treeTableDisplayModel = (FilterableTableModel) filterField.getDisplayTableModel();
        scrollPane.setTableModel(treeTableDisplayModel);
        // New rows start expanded, so group and device children are visible at once.
        scrollPane.expandAll();
    }

    @Override
    public JComponent createBannerPanel() {
        // The filter field is created here rather than in a constructor. createContentPanel reads
        // it, so the banner must be built before the content panel.
        filterField = new QuickTableFilterField();
        filterField.setHintText("Type here to filter results");
        final String subTitle;
        // Export mode shows no subtitle, since it has no Add/Update button.
        if (type == EXPORT) {
            subTitle = "";
        } else {
            subTitle = "Devices selected for Add/Update will be added or updated";
        }
        final BannerPanel panel = new BannerPanel("", subTitle, filterField);
        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        // Each button receives its action through setAction, which also takes the button text from
        // the action name. The actions are kept in fields, while the buttons live only in the
        // panel.
        final JButton importButton = new JButton("Import from CSV");
        importAction = new AbstractAction("Import from CSV") {
            @Override
            public void actionPerformed(ActionEvent e) {
                importFromCsv();
            }
        };
        importButton.setAction(importAction);

        final JButton exportButton = new JButton("Export to CSV");
        exportAction = new AbstractAction("Export to CSV") {
            @Override
            public void actionPerformed(ActionEvent e) {
                outputToCsv();
            }
        };
        exportButton.setAction(exportAction);

        final JButton addButton = new JButton("Add/Update Devices");
        addAction = new AbstractAction("Add/Update Devices") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Scans top-level rows, and one level under group rows, for selected device rows.
                // Each selected device writes its node into nodeId. Meeting a selected device that
                // is not NON_SNMP sets isAnySnmpDeviceAvailable and breaks out of the loop it is
                // in.
                final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                boolean isAnySnmpDeviceAvailable = false;
                for (DefaultExpandableRow row : originalRows) {
                    if (row instanceof ExtendedDeviceDiscoveryRow) {
                        ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) row;
                        NodeId deviceNodeId = getDeviceRowNodeId(deviceRow);
                        // An unselected device gives null and is skipped, so it neither changes
                        // nodeId nor counts as an SNMP device.
                        if (deviceNodeId == null) {
                            continue;
                        }
                        nodeId = deviceNodeId;
                        if (isSnmpDevice(deviceRow)) {
                            isAnySnmpDeviceAvailable = true;
                            break;
                        }
                    } else if (row instanceof ExtendedGroupRow) {
                        for (Object child : row.getChildren()) {
                            if (child instanceof ExtendedDeviceDiscoveryRow) {
                                ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) child;
                                NodeId deviceNodeId = getDeviceRowNodeId(deviceRow);
                                if (deviceNodeId == null) {
                                    continue;
                                }
                                nodeId = deviceNodeId;
                                if (isSnmpDevice(deviceRow)) {
                                    isAnySnmpDeviceAvailable = true;
                                    break;
                                }
                            }
                        }
                    }

                }
                // A null here means no selected device row was found and no node had been set
                // before, as the DISCOVER constructor does. The message is queued with invokeLater
                // and the dialog stays open.
                if (nodeId == null) {
                    SwingUtilities
                            .invokeLater(() -> JOptionPane.showMessageDialog(ExtendedDiscoveryResultsDialog.this,
                                    "You must select at least one device"));
                    return;
                }

                boolean addDevices = true;
                // The SNMP settings dialog appears only when some selected device uses SNMP,
                // seeded with the current node and settings. When every selected device is
                // NON_SNMP, devices are added with the settings already held.
                if (isAnySnmpDeviceAvailable) {
                    SnmpConnectionSettingsDialog dialog = new SnmpConnectionSettingsDialog(clientServices,
                            ExtendedDiscoveryResultsDialog.this, nodeId, snmpConnectionSettings);
                    dialog.pack();
                    dialog.setLocationRelativeTo(ExtendedDiscoveryResultsDialog.this);
                    dialog.setVisible(true);
                    // On OK, the dialog's node and settings replace the held ones, and choosing
                    // defaults clears snmpConnectionSettings to null. Cancel leaves all three
                    // fields untouched and skips adding.
                    if (dialog.isAffirmative()) {
                        nodeId = dialog.getNodeId();
                        isUseDefaultSnmpConnectionSettings = dialog.isUsingDefaultSetting();
                        snmpConnectionSettings = isUseDefaultSnmpConnectionSettings ? null
                                : dialog.getSnmpConnectionSettings();
                    }
                    addDevices = dialog.isAffirmative();
                }

                // The dialog closes only when addDevices returns true. A missing capability
                // returns false and keeps the dialog open for another try.
                if (addDevices && addDevices()) {
                    dispose();
                }
            }

            // Node of the device row's model, or null when the row is not selected.
            private NodeId getDeviceRowNodeId(ExtendedDeviceDiscoveryRow deviceRow) {
                if (!deviceRow.isSelected()) {
                    return null;
                }
                ExtendedDeviceDiscoveryModel extendedDeviceModel = deviceRow.getExtendedDiscoveryModel();
                NodeInfo nodeInfo = extendedDeviceModel.getNode();
                return nodeInfo.getNodeId();
            }

            // Any device type other than NON_SNMP counts, so the SNMP settings dialog is shown for
            // it.
            private boolean isSnmpDevice(ExtendedDeviceDiscoveryRow deviceRow) {
                return (deviceRow.getExtendedDiscoveryModel().getDeviceType() != DeviceType.NON_SNMP);
            }
        };
        addButton.setAction(addAction);

        final JButton closeButton = new JButton("Close");
        closeAction = new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        closeButton.setAction(closeAction);

        final ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Button sets per mode: IMPORT gets Add/Update, Import, Export and Close; EXPORT gets
        // Export and Close; DISCOVER gets Add/Update, Export and Close. The first button added in
        // each set is the affirmative one.
        switch (type) {
        case 1:
            buttonPanel.addButton(addButton, ButtonPanel.AFFIRMATIVE_BUTTON);
            buttonPanel.addButton(importButton, ButtonPanel.OTHER_BUTTON);
            buttonPanel.addButton(exportButton, ButtonPanel.OTHER_BUTTON);
            buttonPanel.addButton(closeButton, ButtonPanel.OTHER_BUTTON);
            break;
        case 2:
            buttonPanel.addButton(exportButton, ButtonPanel.AFFIRMATIVE_BUTTON);
            buttonPanel.addButton(closeButton, ButtonPanel.OTHER_BUTTON);
            break;
        case 3:
            buttonPanel.addButton(addButton, ButtonPanel.AFFIRMATIVE_BUTTON);
            buttonPanel.addButton(exportButton, ButtonPanel.OTHER_BUTTON);
            buttonPanel.addButton(closeButton, ButtonPanel.OTHER_BUTTON);
            break;
        default:
            break;
        }

        return buttonPanel;
    }

    @Override
    public JComponent createContentPanel() {
        // CellRendererManager and CellEditorManager are static JIDE registries. The check box
        // renderer registered here for Boolean and boolean under the check box editor context
        // therefore applies wherever that context is used, not only in this dialog.
        CellRendererManager.initDefaultRenderer();
        CellEditorManager.initDefaultEditor();
        BooleanCheckBoxCellRenderer renderer = new BooleanCheckBoxCellRenderer();
        CellRendererManager.registerRenderer(Boolean.class, renderer, BooleanCheckBoxCellEditor.CONTEXT);
        CellRendererManager.registerRenderer(boolean.class, renderer, BooleanCheckBoxCellEditor.CONTEXT);

        // The filter field wraps the unfiltered model, and the scroll pane shows the field's
        // display model. The popup handlers translate a main-table row through the row header
        // table, so they rely on both tables using the same view row indices.
        filterField.setTableModel(treeTableModel);
        FilterableTableModel treeTableDisplayModel = (FilterableTableModel) filterField.getDisplayTableModel();
        scrollPane = new ExtendedDiscoveryTableScrollPane(treeTableDisplayModel);

        // The popup checks run on both press and release because Swing platforms differ in which
        // of the two events is the popup trigger.
        scrollPane.getRowHeaderTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent me) {
                showHeaderTablePopup(me);
            }

            @Override
            public void mouseReleased(final MouseEvent me) {
                showHeaderTablePopup(me);
            }
        });
        scrollPane.getMainTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent me) {
                showMainTablePopup(me);
            }

            @Override
            public void mouseReleased(final MouseEvent me) {
                showMainTablePopup(me);
            }
        });

        return scrollPane;
    }

    /**
     * Context menu for the row header tree table. A click on the selection column offers selection
     * actions, and a click on the name column offers expand and collapse actions.
     */
    @SuppressWarnings("unchecked")
    private void showHeaderTablePopup(final MouseEvent me) {
        if (me.isPopupTrigger()) {
            final JPopupMenu popup = new JPopupMenu();

            final Object source = me.getSource();
            if (source instanceof TreeTable) {
                final TreeTable treeTable = (TreeTable) source;
                final int column = treeTable.columnAtPoint(me.getPoint());
                // Columns are recognised by display name, so renaming a ColumnTitle display name
                // changes which menu appears.
                if (ExtendedDiscoveryTreeTableModel.ColumnTitle.SELECT.getDisplayName()
                        .equals(treeTable.getColumnName(column))) {
                    popup.add(new AbstractAction("Select all") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            // Walks the model's current row list by index and marks each row, then
                            // fires a data change so both tables redraw the changed rows.
                            for (int index = 0; index < treeTableModel.getRowCount(); ++index) {
                                ((ExtendedDiscoveryRow) treeTableModel.getRowAt(index)).setSelected(true);
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    // Marks only the top-level rows from getOriginalRows, which hold both device
                    // and group rows. Interfaces, VLANs and devices inside groups keep their
                    // state.
                    popup.add(new AbstractAction("Select all devices") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List originalRows = treeTableModel.getOriginalRows();
                            for (final Object deviceRow : originalRows) {
                                ((ExtendedDiscoveryRow) deviceRow).setSelected(true);
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction("Select all interfaces on this device") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            // The clicked view row is mapped with getActualRowAt to the model row
                            // before lookup, so sorting or filtering does not pick the wrong row.
                            // On a device row, the device and all its children are selected; on an
                            // interface or VLAN row, the same is done for its parent device. Group
                            // rows match neither branch and nothing changes.
                            final int row = treeTable.rowAtPoint(me.getPoint());
                            Row tableRow = treeTableModel.getRowAt(treeTable.getActualRowAt(row));

                            if (tableRow instanceof ExtendedDeviceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow;
                                deviceRow.setSelected(true);
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    final ExtendedDiscoveryRow interfaceRow = (ExtendedDiscoveryRow) child;
                                    interfaceRow.setSelected(true);
                                }
                                treeTableModel.fireTableDataChanged();
                            } else if (tableRow instanceof ExtendedInterfaceDiscoveryRow
                                    || tableRow instanceof ExtendedVlanDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = ((ExtendedDeviceDiscoveryRow) tableRow
                                        .getParent());
                                deviceRow.setSelected(true);
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    final ExtendedDiscoveryRow interfaceRow = (ExtendedDiscoveryRow) child;
                                    interfaceRow.setSelected(true);
                                }
                                treeTableModel.fireTableDataChanged();
                            }
                        }
                    });
                    popup.add(new AbstractAction("Deselect all") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            for (int index = 0; index < treeTableModel.getRowCount(); ++index) {
                                ((ExtendedDiscoveryRow) treeTableModel.getRowAt(index)).setSelected(false);
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction("Deselect all devices") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List originalRows = treeTableModel.getOriginalRows();
                            for (final Object deviceRow : originalRows) {
                                ((ExtendedDiscoveryRow) deviceRow).setSelected(false);
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    // Mirror of the per-device select action: the device and every child row,
                    // interfaces and VLANs alike, are cleared.
                    popup.add(new AbstractAction("Deselect all interfaces on this device") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final int row = treeTable.rowAtPoint(me.getPoint());
                            Row tableRow = treeTableModel.getRowAt(treeTable.getActualRowAt(row));
                            if (tableRow instanceof ExtendedDeviceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow;
                                deviceRow.setSelected(false);
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    final ExtendedDiscoveryRow interfaceRow = (ExtendedDiscoveryRow) child;
                                    interfaceRow.setSelected(false);
                                }
                                treeTableModel.fireTableDataChanged();
                            } else if (tableRow instanceof ExtendedInterfaceDiscoveryRow
                                    || tableRow instanceof ExtendedVlanDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow
                                        .getParent();
                                deviceRow.setSelected(false);
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    final ExtendedDiscoveryRow interfaceRow = (ExtendedDiscoveryRow) child;
                                    interfaceRow.setSelected(false);
                                }
                                treeTableModel.fireTableDataChanged();
                            }
                        }
                    });
                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.NAME.getDisplayName()
                        .equals(treeTable.getColumnName(column))) {
                    // expandAll and collapseAll act on the scroll pane's tree table, and the
                    // data-changed event then redraws both tables.
                    popup.add(new AbstractAction("Expand all") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            scrollPane.expandAll();
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction("Collapse all") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            scrollPane.collapseAll();
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                }
            }
            popup.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    /**
     * Context menu for the main table. The clicked column's name is mapped to a ColumnTitle, and
     * the switch offers bulk edits for that column only.
     */
    @SuppressWarnings("unchecked")
    private void showMainTablePopup(final MouseEvent me) {
        if (me.isPopupTrigger()) {
            final JPopupMenu popup = new JPopupMenu();

            final Object source = me.getSource();
            if (source instanceof JTable) {
                final JTable table = (JTable) source;
                final int column = table.columnAtPoint(me.getPoint());
                String columnName = table.getColumnName(column);
                ExtendedDiscoveryTreeTableModel.ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.ColumnTitle
                        .getEnumForString(columnName);

                switch (columnTitle) {
                case WAN: {
                    popup.add(new AbstractAction("Set WAN for all interfaces") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            // Walks the children of each top-level row and sets WAN on every
                            // interface child. VLAN children fail the instanceof check and are
                            // skipped.
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setWan(true);
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction("Set WAN for all interfaces on this device") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            // The main table's row index is translated through the row header
                            // TreeTable to the model row. A device row updates its own interfaces,
                            // and an interface row updates those of its parent device. VLAN and
                            // group rows fall through and nothing changes.
                            final int row = table.rowAtPoint(me.getPoint());
                            TreeTable treeTable = (TreeTable) scrollPane.getRowHeaderTable();
                            Row tableRow = treeTableModel.getRowAt(treeTable.getActualRowAt(row));
                            if (tableRow instanceof ExtendedDeviceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow;
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setWan(true);
                                    }
                                }
                                treeTableModel.fireTableDataChanged();
                            } else if (tableRow instanceof ExtendedInterfaceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow
                                        .getParent();
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setWan(true);
                                    }
                                }
                                treeTableModel.fireTableDataChanged();
                            }
                        }
                    });
                    // Same walk as Set WAN for all interfaces, clearing the flag instead.
                    popup.add(new AbstractAction("Remove WAN for all interfaces") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setWan(false);
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    // Same lookup as the per-device Set WAN action, clearing the flag instead.
                    popup.add(new AbstractAction("Remove WAN for all interfaces on this device") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final int row = table.rowAtPoint(me.getPoint());
                            TreeTable treeTable = (TreeTable) scrollPane.getRowHeaderTable();
                            Row tableRow = treeTableModel.getRowAt(treeTable.getActualRowAt(row));
                            if (tableRow instanceof ExtendedDeviceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow;
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setWan(false);
                                    }
                                }
                                treeTableModel.fireTableDataChanged();
                            } else if (tableRow instanceof ExtendedInterfaceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow
                                        .getParent();
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setWan(false);
                                    }
                                }
                                treeTableModel.fireTableDataChanged();
                            }
                        }
                    });
                }
                    break;
                case XCON: {
                    // The XCon actions repeat the WAN pattern with setXCon in place of setWan: all
                    // interfaces, then the clicked device's interfaces, once to set and once to
                    // clear.
                    popup.add(new AbstractAction("Set XCon for all interfaces") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setXCon(true);
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction("Set XCon for all interfaces on this device") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final int row = table.rowAtPoint(me.getPoint());
                            TreeTable treeTable = (TreeTable) scrollPane.getRowHeaderTable();
                            Row tableRow = treeTableModel.getRowAt(treeTable.getActualRowAt(row));
                            if (tableRow instanceof ExtendedDeviceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow;
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setXCon(true);
                                    }
                                }
                                treeTableModel.fireTableDataChanged();
                            } else if (tableRow instanceof ExtendedInterfaceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow
                                        .getParent();
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setXCon(true);
                                    }
                                }
                                treeTableModel.fireTableDataChanged();
                            }
                        }
                    });
                    popup.add(new AbstractAction("Remove XCon for all interfaces") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setXCon(false);
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction("Remove XCon for all interfaces on this device") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final int row = table.rowAtPoint(me.getPoint());
                            TreeTable treeTable = (TreeTable) scrollPane.getRowHeaderTable();
                            Row tableRow = treeTableModel.getRowAt(treeTable.getActualRowAt(row));
                            if (tableRow instanceof ExtendedDeviceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow;
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setXCon(false);
                                    }
                                }
                                treeTableModel.fireTableDataChanged();
                            } else if (tableRow instanceof ExtendedInterfaceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow
                                        .getParent();
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setXCon(false);
                                    }
                                }
                                treeTableModel.fireTableDataChanged();
                            }
                        }
                    });
                }
                    break;
                case INPUT_CAPACITY: {
                    // Line rate is the interface model's speed, copied into the input capacity of
                    // every interface under each top-level row.
                    popup.add(new AbstractAction("Set input capacity to line rate for all interfaces") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setInputCapacity(interfaceRow.getExtendedDiscoveryModel()
                                                .getSpeed());
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    // Fills only interfaces whose model has a null input capacity, so capacities
                    // already entered stay as they are.
                    popup.add(new AbstractAction(
                            "Set input capacity to line rate for interfaces with no capacity set") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        if (interfaceRow.getExtendedDiscoveryModel().getInputCapacity() == null) {
                                            interfaceRow.setInputCapacity(interfaceRow.getExtendedDiscoveryModel()
                                                    .getSpeed());
                                        }
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    // Clearing stores null, which is the value the previous action treats as no
                    // capacity set.
                    popup.add(new AbstractAction("Clear input capacity for all interfaces") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setInputCapacity(null);
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                }
                    break;
                case OUTPUT_CAPACITY: {
                    // The output capacity actions mirror the input ones: copy the speed to all,
                    // copy it only where getOutputCapacity is null, or set null.
                    popup.add(new AbstractAction("Set output capacity to line rate for all interfaces") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setOutputCapacity(interfaceRow.getExtendedDiscoveryModel()
                                                .getSpeed());
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction(
                            "Set output capacity to line rate for interfaces with no capacity set") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        if (interfaceRow.getExtendedDiscoveryModel().getOutputCapacity() == null) {
                                            interfaceRow.setOutputCapacity(interfaceRow.getExtendedDiscoveryModel()
                                                    .getSpeed());
                                        }
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction("Clear output capacity for all interfaces") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                final List children = deviceRow.getChildren();
                                for (final Object child : children) {
                                    if (child instanceof ExtendedInterfaceDiscoveryRow) {
                                        final ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                                        interfaceRow.setOutputCapacity(null);
                                    }
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                }
                    break;
                // All six poll columns share one menu. The clicked column changes only the
                // technology word in the labels and which flags the all-device actions touch.
                case POLL:
                case POLL_QOS:
                case POLL_FLOW:
                case POLL_IPSLA:
                case POLL_ROUTING:
                case POLL_LAN: {
                    // Turns on the base poll flag and all five technology flags for the clicked
                    // device, or for the parent of a clicked interface row.
                    popup.add(new AbstractAction("Poll all technologies for this device") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final int row = table.rowAtPoint(me.getPoint());
                            TreeTable treeTable = (TreeTable) scrollPane.getRowHeaderTable();
                            Row tableRow = treeTableModel.getRowAt(treeTable.getActualRowAt(row));
                            if (tableRow instanceof ExtendedDeviceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow;
                                deviceRow.setPoll(true);
                                deviceRow.setPollQos(true);
                                deviceRow.setPollFlow(true);
                                deviceRow.setPollIpsla(true);
                                deviceRow.setPollRouting(true);
                                deviceRow.setPollLan(true);
                            } else if (tableRow instanceof ExtendedInterfaceDiscoveryRow) {
                                final ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) tableRow
                                        .getParent();
                                deviceRow.setPoll(true);
                                deviceRow.setPollQos(true);
                                deviceRow.setPollFlow(true);
                                deviceRow.setPollIpsla(true);
                                deviceRow.setPollRouting(true);
                                deviceRow.setPollLan(true);
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.addSeparator();
                    // Label word per column, ending in a space so the label reads correctly; POLL
                    // has none. For example, POLL_QOS gives Enable QoS polling for all devices,
                    // while POLL gives Enable polling for all devices.
                    String technology = "";
                    if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_QOS == columnTitle) {
                        technology = "QoS ";
                    } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_FLOW == columnTitle) {
                        technology = "NetFlow ";
                    } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_IPSLA == columnTitle) {
                        technology = "IP SLA ";
                    } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_ROUTING == columnTitle) {
                        technology = "Routing ";
                    } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_LAN == columnTitle) {
                        technology = "LAN ";
                    }
                    // Enabling a technology also enables the base poll flag on the same device.
                    // Disable below clears only the flag of its own column, so disabling POLL
                    // leaves the technology flags as they were. Both actions use getDeviceRows, so
                    // devices inside group rows are included. columnTitle is captured when the
                    // menu is built, so each action keeps the column it was opened on.
                    popup.add(new AbstractAction("Enable " + technology + "polling for all devices") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<ExtendedDeviceDiscoveryRow> originalRows = getDeviceRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPoll(true);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_QOS == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPoll(true);
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollQos(true);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_FLOW == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPoll(true);
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollFlow(true);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_IPSLA == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPoll(true);
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollIpsla(true);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_ROUTING == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPoll(true);
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollRouting(true);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_LAN == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPoll(true);
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollLan(true);
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                    popup.add(new AbstractAction("Disable " + technology + "polling for all devices") {
                        @Override
                        public void actionPerformed(final ActionEvent ae) {
                            final List<ExtendedDeviceDiscoveryRow> originalRows = getDeviceRows();
                            for (DefaultExpandableRow deviceRow : originalRows) {
                                if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPoll(false);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_QOS == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollQos(false);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_FLOW == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollFlow(false);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_IPSLA == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollIpsla(false);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_ROUTING == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollRouting(false);
                                } else if (ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_LAN == columnTitle) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollLan(false);
                                }
                            }
                            treeTableModel.fireTableDataChanged();
                        }
                    });
                }
                    break;
                // Adds one action per interval from PollingInterval.getMillisList, labelled with
                // TimeIntervalFormat. The unchecked double cast treats the list elements as Long,
                // and each value is copied into a final long so the action can capture it.
                case POLL_INTERVAL: {
                    final TimeIntervalFormat timeFormat = new TimeIntervalFormat();
                    for (Long millis : (List<Long>) (List) PollingInterval.getMillisList()) {
                        final long interval = millis;
                        popup.add(new AbstractAction("Set all to " + timeFormat.format(interval)) {
                            @Override
                            public void actionPerformed(final ActionEvent e) {
                                // Sets the interval on every device row, including those inside
                                // group rows.
                                final List originalRows = getDeviceRows();
                                for (final Object deviceRow : originalRows) {
                                    ((ExtendedDeviceDiscoveryRow) deviceRow).setPollInterval(interval);
                                }
                                treeTableModel.fireTableDataChanged();
                            }
                        });
                    }
                }
                    break;
                default:
                    break;
                }
            }
            popup.show(me.getComponent(), me.getX(), me.getY());
        }
    }

    /**
     * The device rows at top level and those under group rows.
     */
    private List<ExtendedDeviceDiscoveryRow> getDeviceRows() {
        final List<ExtendedDeviceDiscoveryRow> deviceRows = new ArrayList<>();
        // Order follows the top-level rows, with a group's device children inserted where the
        // group stands. Non-device children of a group are ignored.
        for (DefaultExpandableRow row : treeTableModel.getOriginalRows()) {
            if (row instanceof ExtendedDeviceDiscoveryRow) {
                deviceRows.add((ExtendedDeviceDiscoveryRow) row);
            } else if (row instanceof ExtendedGroupRow) {
                for (Object child : row.getChildren()) {
                    if (child instanceof ExtendedDeviceDiscoveryRow) {
                        deviceRows.add((ExtendedDeviceDiscoveryRow) child);
                    }
                }
            }
        }
        return deviceRows;
    }

    /**
     * The chosen file is parsed by the add-device client actions. A null result leaves the current
     * rows in place; otherwise setExtDiscoveryModel replaces them. lastDirectory is remembered
     * only when the user approves.
     */
    private void importFromCsv() {
        JFileChooser chooser = new JFileChooser() {
            @Override
            protected JDialog createDialog(final Component parent) throws HeadlessException {
                JDialog dialog = super.createDialog(parent);
                dialog.setTitle("Import from a CSV file");
                return dialog;
            }
        };
        chooser.setCurrentDirectory(lastDirectory);
        // Directories stay visible so the user can browse. The name test is case-sensitive, so
        // only names ending in lower-case .csv match this filter.
        chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

            @Override
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().endsWith(".csv");
            }

            @Override
            public String getDescription() {
                return "CSV files (*.csv)";
            }
        });
        final int result = chooser.showDialog(parent, "Import");
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            lastDirectory = chooser.getCurrentDirectory();
            ExtendedDiscoveryModel extDiscoveryModel = clientServices.getAddDeviceClientActions()
                    .importFromCsv(parent, selectedFile);
            if (extDiscoveryModel != null) {
                setExtDiscoveryModel(extDiscoveryModel);
            }
        }
    }

    private void outputToCsv() {
        final JFileChooser chooser = new JFileChooser() {
            @Override
            protected JDialog createDialog(Component parent) throws HeadlessException {
                final JDialog dialog = super.createDialog(parent);
                dialog.setTitle("Export the content to a CSV file");
                return dialog;
            }
        };
        chooser.setCurrentDirectory(lastDirectory);
        chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
            @Override
            public boolean accept(final File f) {
                return f.isDirectory() || f.getName().endsWith(".csv");
            }

            @Override
            public String getDescription() {
                return "CSV files (*.csv)";
            }
        });

        // The notice appears only while the preference under this key allows it. The tree is then
        // expanded before the chooser opens, so it stays expanded even if the user cancels.
        final String key = "exportCsvTreeWillExpand";
        if (clientPreferences.getConfirmDlgPreference(key)) {
            SDFConfirmDialog.showSDFConfirmationDialog(clientPreferences, parent, key,
                    "All collapsed rows will be expanded before export", "Export to CSV",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        scrollPane.expandAll();

        final int result = chooser.showDialog(parent, "Export");
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            lastDirectory = chooser.getCurrentDirectory();
            final String path = selectedFile.getPath();
            // The extension check ignores case: report becomes report.csv, while report.CSV is
            // kept as it is.
            if (!path.toLowerCase().endsWith(".csv")) {
                selectedFile = new File(path + ".csv");
            }
            try {
                // Both converters shape the output: DiscoveryValueConverter rewrites each cell,
                // and ColumnNameConverter rewrites each header.
                CsvTableScrollPaneUtils.export(scrollPane, selectedFile.getAbsolutePath(), true,
                        new DiscoveryValueConverter(), new ColumnNameConverter());
            } catch (final IOException ex) {
                // An IOException is shown with its message, and the dialog stays open.
                JOptionPane.showMessageDialog(parent, ex.getMessage(), "Error Exporting to CSV",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Callback passed to the processor. For each device config that is not monitor-only, the
     * config's CLI connection settings are stored as explicit settings for the current user under
     * the device serial. Monitor-only devices are skipped.
     */
    private void updateConfigCliConnectionSettings(final List<DeviceConfig> deviceConfigs) {
        ValidationUtils.checkNull(deviceConfigs);

        deviceConfigs.forEach((deviceConfig) -> {
            final DeviceSerial serial = deviceConfig.getDeviceInfo().getSerial();
            if (!deviceConfig.getDeviceSettings().isMonitorOnly()) {
                currentUserConnectionSettingsManager.setExplicitCliConnectionSettings(serial,
                        deviceConfig.getConfigCliConnectionSettings());
            }
        });
    }

    /**
     * Returns false only when the user lacks the add, edit and remove device capability. Every
     * other path, including a failed tagging change, returns true, so the dialog closes.
     * Capability access is acquired first and released in the finally block even if processing
     * throws.
     */
    private boolean addDevices() {
        final Set<Capability> access = clientServices.getClientActions()
                .requireCapabilityAccessWithErrorDialog(parent, Capability.ADD_EDIT_REMOVE_DEVICE);
        if (!access.contains(Capability.ADD_EDIT_REMOVE_DEVICE)) {
            return false;
        }
        // The model is rebuilt from the current rows at this point, so edits made through the
        // table and context menus are what gets processed.
        final ExtendedDiscoveryProcessor processor = new ExtendedDiscoveryProcessor(configManager, nodeManager,
                userDefinedEntityProperties, licensePropertiesService, groupService);
        ExtendedDiscoveryModel extendedDiscoveryModel = createExtendedDiscoveryModelFromRows();
        // A list holds the result because the lambda can capture only effectively final locals. It
        // stays empty when addDevices throws InvalidChangeException, which skips both the warning
        // and the configuration prompt.
        final List<ExtendedDiscoveryProcessorResultDto> result = new ArrayList<>();

        try {
            UiUtils.runWithProgressWindow(() -> {
                ExtendedDiscoveryProcessorResultDto dto;
                try {
                    dto = processor.addDevices(extendedDiscoveryModel, nodeId,
                            ExtendedDiscoveryResultsDialog.this::updateConfigCliConnectionSettings);
                    result.add(dto);
                } catch (InvalidChangeException e) {
                    JOptionPane.showMessageDialog(parent,
                            "Some tagging changes might not been applied: " + e.getMessage(), "Invalid Change",
                            JOptionPane.ERROR_MESSAGE);
                }
            }, parent, "Adding devices");

            // Problems reported by the processor go into a read-only, non-opaque text area of 60
            // columns by 10 rows inside a scroll pane, so long lists scroll instead of stretching
            // the message box. Nothing is shown when no problem section was built.
            if (!result.isEmpty()) {
                final String messages = buildResultMessages(result.get(0));
                if (!messages.isEmpty()) {
                    final JTextArea messageTextArea = new JTextArea(messages);
                    messageTextArea.setColumns(60);
                    messageTextArea.setRows(10);
                    messageTextArea.setEditable(false);
                    messageTextArea.setOpaque(false);
                    JOptionPane.showMessageDialog(parent, new JScrollPane(messageTextArea),
                            "Device(s) not added/updated", JOptionPane.WARNING_MESSAGE);
                }
            }
        } finally {
            // Access is released before the configuration prompt, so that follow-up runs without
            // holding the capability.
            clientServices.getClientActions().releaseCapabilityAccess(access);
        }

        // With one configurable serial and a first device set, the user gets the single-device
        // prompt, and Yes opens the settings for that device. With 3 serials the text reads 3
        // configurable devices added, and Yes opens the multi-device settings. One serial with no
        // first device, or an empty list, asks nothing.
        if (!result.isEmpty()) {
            ExtendedDiscoveryProcessorResultDto extendedDiscoveryProcessorResultDto = result.get(0);
            ImmutablePair<DeviceSerial, String> firstConfigurableDevice = extendedDiscoveryProcessorResultDto
                    .getFirstConfigurableDevice();
            List<DeviceSerial> configurableDeviceSerialList = extendedDiscoveryProcessorResultDto
                    .getConfigurableDeviceSerialList();
            String question = "Do you want to configure QoS, Flow, Routing, IP SLA, or ";
            question += "LAN for the added devices?";
            if (firstConfigurableDevice != null && configurableDeviceSerialList.size() == 1) {
                String message = "1 configurable device added to the application.\n" + question;
                final int response = JOptionPane.showConfirmDialog(parent, message,
                        "Configure Device", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // 0 is JOptionPane.YES_OPTION.
                if (response == 0) {
                    clientServices.getAddDeviceClientActions().handleAdvanceDeviceSettings(parent,
                            firstConfigurableDevice.getFirst(), firstConfigurableDevice.getSecond());
                }
            } else if (configurableDeviceSerialList.size() > 1) {
                String message = String.format("%s configurable devices added to the application.\n" + question,
                        configurableDeviceSerialList.size());
                final int response = JOptionPane.showConfirmDialog(parent, message,
                        "Configure Devices", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (response == 0) {
                    clientServices.getAddDeviceClientActions().handleMultiDeviceAdvanceDeviceSettings(parent,
                            configurableDeviceSerialList);
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds a model from the selected rows only. Top-level device rows go through
     * processDeviceRow with their own site. For a group row with a non-blank trimmed site name,
     * the group owns the site: its selected devices join the site as group members, and their own
     * site columns are ignored. When the group's site name is blank, each device row supplies its
     * own site.
     */
    private ExtendedDiscoveryModel createExtendedDiscoveryModelFromRows() {
        Map<String, ExtendedGroupModel> extGroupModels = new HashMap<>();
        Map<String, ExtendedSiteModel> extSiteModels = new HashMap<>();
        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels = new HashMap<>();
        Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap = new HashMap<>();
        Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap = new HashMap<>();

        // iterate all rows to collect groups & sites and related information
        final List<DefaultExpandableRow> originalRows = treeTableModel.getOriginalRows();
        for (final DefaultExpandableRow row : originalRows) {
            if (row instanceof ExtendedGroupRow) {
                ExtendedGroupRow groupRow = (ExtendedGroupRow) row;
                final String groupName = groupRow.getName();
                final String description = groupRow.getDescription();
                String siteName = groupRow.getSite();
                boolean processGroupSite = false;
                if (siteName != null) {
                    siteName = siteName.trim();
                    if (!siteName.isEmpty()) {
                        processGroupSite = true;
                    }
                }
                // Unselected children are still passed to processDeviceRow, which returns at once
                // for them, but they are kept out of the membership set.
                Set<DeviceSerial> deviceMembers = new HashSet<>();
                for (Object child : groupRow.getChildren()) {
                    if (child instanceof ExtendedDeviceDiscoveryRow) {
                        ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) child;
                        if (deviceRow.isSelected()) {
                            deviceMembers.add(deviceRow.getExtendedDiscoveryModel().getSerial());
                        }
                        processDeviceRow(deviceRow, extDeviceModels, deviceInterfaceModelsMap, deviceVlanModelsMap,
                                extSiteModels, !processGroupSite);
                    }
                }
                // A group with no selected device yields neither a group model nor a site
                // membership. Groups with the same name overwrite one another in extGroupModels.
                if (!deviceMembers.isEmpty()) {
                    if (processGroupSite) {
                        // if there is site information, we need to create the site and add all device members
                        ExtendedSiteModel extendedSiteModel = extSiteModels.get(siteName);
                        if (extendedSiteModel == null) {
                            String ipRangesString = groupRow.getSiteIpRanges();
                            boolean isDataCenter = groupRow.getIsDataCenter();
                            Site site = new Site(siteName).toBuilder()
                                    .withIpRanges(AutoSemanticUtils.parseIpRangeFromString(ipRangesString))
                                    .isDataCenter(isDataCenter).toSite();
                            extendedSiteModel = new ExtendedSiteModel(site);
                        }
                        extendedSiteModel.addGroupMembers(groupName, deviceMembers);
                        extSiteModels.put(siteName, extendedSiteModel);
                    }
                    // create the group model to hold the information
                    ExtendedGroupModel groupModel = new ExtendedGroupModel(groupName, description, deviceMembers);
                    extGroupModels.put(groupName, groupModel);
                }
            } else if (row instanceof ExtendedDeviceDiscoveryRow) {
                ExtendedDeviceDiscoveryRow deviceRow = (ExtendedDeviceDiscoveryRow) row;
                processDeviceRow(deviceRow, extDeviceModels, deviceInterfaceModelsMap, deviceVlanModelsMap,
                        extSiteModels, true);
            }
        }

        // The SNMP flag comes from the dialog's current state, which the Add/Update action may
        // have just changed.
        ExtendedDiscoveryModel extendedDiscoveryModel = new ExtendedDiscoveryModel(extGroupModels, extDeviceModels,
                deviceInterfaceModelsMap, deviceVlanModelsMap, extSiteModels, isUseDefaultSnmpConnectionSettings);
        return extendedDiscoveryModel;
    }

    /**
     * Adds one selected device row to the maps; unselected rows are ignored. Devices are keyed by
     * serial, so two rows with the same serial leave the later device model in extDeviceModels and
     * merge their interface and VLAN lists. processDeviceSite is false when a group already owns
     * the site.
     */
    private void processDeviceRow(ExtendedDeviceDiscoveryRow deviceRow,
            Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels,
            Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap,
            Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap,
            Map<String, ExtendedSiteModel> extSiteModels, boolean processDeviceSite) {
        if (!deviceRow.isSelected()) {
            return;
        }
        ExtendedDeviceDiscoveryModel extendedDeviceModel = deviceRow.getExtendedDiscoveryModel();
        DeviceModel deviceModel = extendedDeviceModel.getDeviceModel();
        // For a virtual device, the QoS, IP SLA, LAN and routing poll flags are forced off, and
        // flow polling is left alone. Each with call's result is reassigned, and the device model
        // is updated only when at least one of those flags was on.
        if (deviceModel.getDeviceSettingsModel().isVirtualDevice()) {
            // for virtual device, turn off QoS/IP SLA/LAN/Routing polling
            DeviceSettingsModel deviceSettingsModel = deviceModel.getDeviceSettingsModel();
            boolean isdeviceSettingsChanged = false;
            if (deviceSettingsModel.isEnableQosPoll()) {
                isdeviceSettingsChanged = true;
                deviceSettingsModel = deviceSettingsModel.withEnableQosPoll(false);
            }
            if (deviceSettingsModel.isEnableIpslaPoll()) {
                isdeviceSettingsChanged = true;
                deviceSettingsModel = deviceSettingsModel.withEnableIpslaPoll(false);
            }
            if (deviceSettingsModel.isEnableLanPoll()) {
                isdeviceSettingsChanged = true;
                deviceSettingsModel = deviceSettingsModel.withEnableLanPoll(false);
            }
            if (deviceSettingsModel.isEnableRoutingPoll()) {
                isdeviceSettingsChanged = true;
                deviceSettingsModel = deviceSettingsModel.withEnableRoutingPoll(false);
            }
            if (isdeviceSettingsChanged) {
                deviceModel.setDeviceSettingsModel(deviceSettingsModel);
            }
        }
        final DeviceSerial deviceSerial = deviceModel.getDeviceInfoModel().getSerial();
        extDeviceModels.put(deviceSerial, extendedDeviceModel);
        if (processDeviceSite) {
            // if there is site information, create the site if needed and add the device as a member
            String siteName = deviceRow.getSite();
            // A missing or blank site name adds no membership. The trimmed name is used as the
            // key.
            if (siteName != null && !siteName.trim().isEmpty()) {
                siteName = siteName.trim();
                ExtendedSiteModel extendedSiteModel = extSiteModels.get(siteName);
                if (extendedSiteModel == null) {
                    String ipRangesString = deviceRow.getSiteIpRanges();
                    boolean isDataCenter = deviceRow.getIsDataCenter();
                    Site site = new Site(siteName).toBuilder()
                            .withIpRanges(AutoSemanticUtils.parseIpRangeFromString(ipRangesString))
                            .isDataCenter(isDataCenter).toSite();
                    extendedSiteModel = new ExtendedSiteModel(site);
                }
                extendedSiteModel.addDeviceMembers(deviceSerial);
                extSiteModels.put(siteName, extendedSiteModel);
            }
        }
        // Every selected device gets the same SNMP spec, built from the dialog-level default flag
        // and settings, replacing whatever spec its model held.
        SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = SnmpConnectionSettingsSpecUtils
                .resolveSettingsToSpec(isUseDefaultSnmpConnectionSettings, snmpConnectionSettings);
        deviceModel.setSnmpConnectionSettingsSpec(snmpConnectionSettingsSpec);

        // process interface and VLAN rows
        for (final Object child : deviceRow.getChildren()) {
            if (child instanceof ExtendedInterfaceDiscoveryRow) {
                ExtendedInterfaceDiscoveryRow interfaceRow = (ExtendedInterfaceDiscoveryRow) child;
                if (interfaceRow.isSelected()) {
                    ExtendedInterfaceDiscoveryModel extendedInterfaceModel = interfaceRow.getExtendedDiscoveryModel();
                    List<ExtendedInterfaceDiscoveryModel> list = deviceInterfaceModelsMap
                            .get(deviceModel.getDeviceInfoModel().getSerial());
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(extendedInterfaceModel);
                    deviceInterfaceModelsMap.put(deviceModel.getDeviceInfoModel().getSerial(), list);
                }
            } else if (child instanceof ExtendedVlanDiscoveryRow) {
                ExtendedVlanDiscoveryRow vlanRow = (ExtendedVlanDiscoveryRow) child;
                if (vlanRow.isSelected()) {
                    ExtendedVlanDiscoveryModel extendedVlanModel = vlanRow.getExtendedDiscoveryModel();
                    List<ExtendedVlanDiscoveryModel> list = deviceVlanModelsMap
                            .get(deviceModel.getDeviceInfoModel().getSerial());
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(extendedVlanModel);
                    deviceVlanModelsMap.put(deviceModel.getDeviceInfoModel().getSerial(), list);
                }
            }
        }
    }

    /**
     * Builds the warning text from the processor result. There is one section per non-empty issue
     * map, plus one for duplicates found within the discovery itself, separated by blank lines. An
     * empty string means no section applied, and the caller then shows nothing.
     */
    private String buildResultMessages(ExtendedDiscoveryProcessorResultDto dto) {
        StringBuilder messageString = new StringBuilder();
        String devStringLowCase;
        Map<DeviceSerial, DeviceIssue> noUpdateNeededDevices = dto.getNoUpdateNeededDevices();
        if (!noUpdateNeededDevices.isEmpty()) {
            // Singular or plural by count: one device gives device was, and two or more give
            // devices were.
            devStringLowCase = (noUpdateNeededDevices.size() > 1) ? "devices were " : "device was ";
            messageString.append("The following ");
            messageString.append(devStringLowCase);
            messageString.append("not added/updated because the device already exists \n"
                    + "within the application and no update was needed:\n");
            // Each line here shows system name, serial and management IP. The next two sections
            // print the issue objects' own string form, and the address section prints just the
            // IP.
            for (final DeviceIssue issue : noUpdateNeededDevices.values()) {
                messageString.append("\n");
                messageString.append(
                        issue.getSystemName() + "(Serial: " + issue.getSerial() + ", IP: " + issue.getManagementIp()
                                + ")");
            }
            messageString.append("\n");
        }
        Map<DeviceSerial, DeviceSerialDifferentNodeIssue> existingSerialsOnOtherNodes = dto
                .getExistingSerialsOnOtherNodes();
        if (!existingSerialsOnOtherNodes.isEmpty()) {
            devStringLowCase = (existingSerialsOnOtherNodes.size() > 1) ? "devices were " : "device was ";
            messageString.append("\nThe following ");
            messageString.append(devStringLowCase);
            messageString.append("not added/updated because the device already exists \n"
                    + "within the application on a different node:\n");
            for (DeviceSerial serial : existingSerialsOnOtherNodes.keySet()) {
                messageString.append("\n");
                messageString.append(existingSerialsOnOtherNodes.get(serial));
            }
            messageString.append("\n");
        }
        Map<DeviceSerial, DeviceSerialDifferentIpIssue> existingSerialsOnThisNode = dto.getExistingSerialsOnThisNode();
        if (!existingSerialsOnThisNode.isEmpty()) {
            devStringLowCase = (existingSerialsOnThisNode.size() > 1) ? "devices were " : "device was ";
            messageString.append("\nThe following ");
            messageString.append(devStringLowCase);
            messageString.append("not added/updated because a device with same serial exists \n"
                    + "on the current node using a different IP address:\n");
            for (DeviceSerial serial : existingSerialsOnThisNode.keySet()) {
                messageString.append("\n");
                messageString.append(existingSerialsOnThisNode.get(serial));
            }
            messageString.append("\n");
        }
        Map<DeviceSerial, DeviceIpDifferentSerialIssue> existingAddressesOnThisNode = dto
                .getExistingAddressesOnThisNode();
        if (!existingAddressesOnThisNode.isEmpty()) {
            devStringLowCase = (existingAddressesOnThisNode.size() > 1) ? "devices were " : "device was ";
            messageString.append("\nThe following ");
            messageString.append(devStringLowCase);
            messageString.append("not added/updated because a device with same IP address exists \n"
                    + "on the current node with a different serial:\n");
            for (final DeviceIpDifferentSerialIssue issue : existingAddressesOnThisNode.values()) {
                messageString.append("\n");
                messageString.append(issue.getManagementIp());
            }
            messageString.append("\n");
        }
        // The duplicate section is gated and worded by getNumTotalDuplicate, not by the map size.
        // Each key prints a Same as line, followed by its duplicates indented by two spaces.
        final int numTotalDuplicate = dto.getNumTotalDuplicate();
        Map<String, List<String>> duplicateSerialsInDiscovery = dto.getDuplicateSerialsInDiscovery();
        if (numTotalDuplicate > 0) {
            devStringLowCase = (numTotalDuplicate > 1) ? "devices were " : "device was ";
            messageString.append("\nThe following ");
            messageString.append(devStringLowCase);
            messageString.append("not added because a device of the same serial was discovered and added:\n");
            for (String existingName : duplicateSerialsInDiscovery.keySet()) {
                messageString.append("\nSame as " + existingName);
                for (String duplicate : duplicateSerialsInDiscovery.get(existingName)) {
                    messageString.append("\n  " + duplicate);
                }
            }
            messageString.append("\n");
        }
        return messageString.toString();
    }

    /**
     * Cell converter for CSV export. In the type column, a row whose parent is a group row gets a
     * colon prefix, which marks it as nested under a group. Non-empty strings have carriage
     * returns and line feeds replaced by spaces, so each table row stays on one CSV line. All
     * other values pass through unchanged.
     */
    class DiscoveryValueConverter implements ValueConverter {
        @Override
        public Object convert(JTable table, Object value, int rowIndex, int columnIndex) {
            ExtendedDiscoveryTreeTableModel.ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel
                    .getEnumForIndex(columnIndex);
            if (ExtendedDiscoveryTreeTableModel.ColumnTitle.TYPE.equals(columnTitle)) {
                SortableTable treeTable = (SortableTable) table;
                TableModel model = treeTable.getModel();
                if (model instanceof SortableTreeTableModel) {
                    // The view row is mapped to the model row before fetching, so sorting does not
                    // mismatch rows. Tables whose model is not a SortableTreeTableModel get no
                    // prefix.
                    Row row = ((SortableTreeTableModel) model).getRowAt(treeTable.getActualRowAt(rowIndex));
                    if (row.getParent() instanceof ExtendedGroupRow) {
                        return ":" + value.toString();
                    }
                }
            }
            if (value instanceof String) {
                String s = value.toString();
                if (!s.isEmpty()) {
                    s = s.replace('\r', ' ');
                    s = s.replace('\n', ' ');
                    return s;
                }
            }
            return value;
        }
    }

    /**
     * Header converter for CSV export. A name known to ColumnTitle is written as that title's
     * display name in upper case, and an unknown name is written unchanged.
     */
    class ColumnNameConverter implements StringConverter {
        @Override
        public String convert(String displayName) {
            ExtendedDiscoveryTreeTableModel.ColumnTitle title = ExtendedDiscoveryTreeTableModel.ColumnTitle
                    .getEnumForString(displayName);
            if (title == null) {
                return displayName;
            }
            return title.getDisplayName().toUpperCase();
        }
    }
}

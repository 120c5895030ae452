/*
 * Shows a wizard step that lists one device's VLANs that have no SVI, lets the user check up to 25
 * of them, and saves the checked VLAN indexes into the device settings. When the page listener
 * handles its first event ID, runSelection builds the list and chooses which rows start checked.
 * It fills the inner table model and switches a card panel between the table and a no-VLANs
 * message. The inner model keeps a sorted VLAN list and a parallel list of Boolean checks. Every
 * change made through setValueAt, selectAll or selectNone calls updateModel and
 * updateNextAndFinishButton, so the device model and the wizard buttons follow the checkboxes.
 * createWizardContent must run before runSelection, because runSelection uses table and cardPanel,
 * which it assigns.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.wizard.IconMultilinePanel;
import com.jidesoft.wizard.WizardDialog;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.core.lan.VlanComparator;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.server.core.devicediscovery.DiscoveryManagerUtils;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectVlanPage extends AbstractDeviceModelPage {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String SELECT_VLAN_TITLE = "Select VLANs";

    /**
     * Card names are used both when cards are added to cardPanel and when showCard switches
     * between them, so the two uses must match exactly.
     */
    private static final String ERROR_PANEL = "error";
    private static final String NO_VLANS_PANEL = "no vlans";
    private static final String VLAN_PANEL = "vlans";

    private final ClientServices clientServices;
    private final WizardDialog wizardDialog;
    /**
     * Upper bound on checked rows, enforced by setValueAt and selectAll. The subtitle passed to
     * the superclass repeats this number, so the text must change along with it.
     */
    private static final int maxVlanSupported = 25;
    /**
     * Both license flags are read once in the constructor and used only by the second page-event
     * branch to relabel the next button.
     */
    private final boolean qosLicenseSupported;
    private final boolean netflowLicenseSupported;

    /**
     * Created when the field is initialised, so the model already exists when createWizardContent
     * builds the table on top of it.
     */
    private VlanTableModel vlanTableModel = new VlanTableModel();

    private JideTable table;
    private JPanel cardPanel;
    private JPopupMenu popup;

    public SelectVlanPage(DiscoveryModel model,
                          WizardDialog wizardDialog,
                          ClientServices clientServices) {
        super(SELECT_VLAN_TITLE, "Select the VLANs you want to monitor on this device (maximum 25 VLANs).", model);
        this.wizardDialog = wizardDialog;
        this.clientServices = clientServices;

        LicenseFeatures licenseProperties = clientServices.getClientLicensePropertiesService().getLicenseFeatures();
        qosLicenseSupported = licenseProperties.isQosMonitoringEnabled();
        netflowLicenseSupported = licenseProperties.isNetFlowEnabled();

        addPageListener(new PageListener() {
            @Override
            public void pageEventFired(PageEvent pageEvent) {
                // The source may be null, so its name is read null-safely; only the name BACK is
                // checked below.
                Component source = (Component) pageEvent.getSource();
                String sourceName = source != null ? source.getName() : null;

                switch (pageEvent.getID()) {
                    // On this event the form is refreshed and the VLAN list is rebuilt. A source
                    // named BACK means the user returned from a later page, so the stored
                    // selections are kept instead of being recomputed.
                    case 3199:
                        initialFocus();
                        callUpdateForm();

                        if (sourceName != null && sourceName.equals("BACK")) {
                            runSelection(true);
                        } else {
                            runSelection(false);
                        }

                        wizardDialog.getButtonPanel().getButtonByName("NEXT").requestFocus();
                        break;
                    case 3200:
                        // When neither the QoS nor the NetFlow license is enabled, the next button
                        // gets the "Enable Polling" label.
                        if (!qosLicenseSupported && !netflowLicenseSupported) {
                            updateNextPageButton("Enable Polling");
                        }

                        // In add/configure mode the button is also relabelled when the vendor name
                        // differs, ignoring case, from the one compared, or when the device is
                        // monitor-only.
                        if (discoveryModel.isAddConfigureMode()) {
                            if (!(discoveryModel.getSingleDevice()
                                    .getDeviceInfoModel()
                                    .getVendorProduct()
                                    .getVendor()
                                    .getVendorName()
                                    .equalsIgnoreCase("Cisco")) ||
                                    discoveryModel.getSingleDevice()
                                            .getDeviceSettingsModel()
                                            .isMonitorOnly()) {
                                updateNextPageButton("Enable Polling");
                            }
                        }
                        break;
                }
            }
        });
    }


    /**
     * Rebuilds the table from the single device's interface configuration. A true argument keeps
     * the stored selection, and false allows auto-selection for a device that is being added.
     */
    private void runSelection(boolean usePreviousSelectedInterfaces) {
        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        List<Vlan> availableVlans = new ArrayList<>();
        // Only VLANs without an SVI are listed. For example, with VLANs 1, 10 and 20 where only 10
        // has an SVI, the table shows 1 and 20.
        for (Vlan vlan : deviceModel.getDeviceSettingsModel().getInterfaceConfiguration().getVlanAll()) {
            if (!deviceModel.getDeviceSettingsModel().getInterfaceConfiguration().hasSvi(vlan.getVlanIndex())) {
                availableVlans.add(vlan);
            }
        }

        // The FINISHED_LOADING_INTERFACE flag is cleared here and set back to true after the table
        // is filled, so the reload is bracketed by the flag.
        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(
                ConfigProperties.ConfigStatusFlag.FINISHED_LOADING_INTERFACE, false));

        // compute auto vlan selections if this is a new device
        List<Integer> currentSelectedVlans = new ArrayList<>();

        // Auto-selection runs only for a device that is being added and entered going forward. Its
        // result is stored in the settings at once, so a later entry via BACK reads it through the
        // else branch.
        if (deviceModel.isAdding() && !usePreviousSelectedInterfaces) {
            Set<Integer> selectedVlans = DiscoveryManagerUtils.autoSelectVlans(deviceModel.getDeviceSettingsModel().getInterfaceConfiguration());

            deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedVlanIndexes(selectedVlans));
            currentSelectedVlans.addAll(selectedVlans);
        } else {
            currentSelectedVlans.addAll(deviceModel.getDeviceSettingsModel().getSelectedVlanIndexes());
        }

        // The selection is computed even when the list is empty, so the settings may still hold
        // auto-selected indexes while the no-VLANs card is shown.
        if (availableVlans.isEmpty()) {
            showCard(NO_VLANS_PANEL);
        } else {
            vlanTableModel.setInterfaceConfiguration(deviceModel.getDeviceSettingsModel().getInterfaceConfiguration());
            // Selected indexes with no matching row, such as VLANs that have an SVI, get no
            // checkbox and are dropped from what the model reports later.
            vlanTableModel.setVlans(availableVlans, currentSelectedVlans);
            // Columns are resized after the data is loaded, because the widths depend on the cell
            // contents.
            TableUtils.autoResizeAllColumns(table);
            showCard(VLAN_PANEL);
        }

        deviceModel.setConfigProperties(deviceModel.getConfigProperties().withStatusFlag(
                ConfigProperties.ConfigStatusFlag.FINISHED_LOADING_INTERFACE, true));
        updateNextAndFinishButton();
    }

    private void showCard(String cardName) {
        CardLayout layout = (CardLayout) cardPanel.getLayout();
        layout.show(cardPanel, cardName);
    }


    /**
     * Builds the table, the count label and the three cards once. runSelection later only refills
     * the model and picks a card.
     */
    @Override
    public JComponent createWizardContent() {
        JPanel panel = new JPanel();
        table = new JideTable(vlanTableModel);

        table.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                // empty body
            }

            @Override
            // whenever the user tries to select the rows with a spacebar instead of clicking a checkbox.
            public void keyPressed(KeyEvent e) {
                // Space toggles each selected row's checkbox through the model's setValueAt, so
                // the 25 limit also applies here. A checked row becomes unchecked, and an
                // unchecked row becomes checked only while fewer than 25 are checked.
                if (e.getKeyChar() == ' ') {
                    int[] selectedColumns = table.getSelectedColumns();
                    if (selectedColumns.length == 1 && selectedColumns[0] == 0) {
                        int[] selectedRows = table.getSelectedRows();
                        for (int selectedRow : selectedRows) {
                            Object selectedValueObject = table.getModel().getValueAt(selectedRow, 0);
                            if (selectedValueObject != null && selectedValueObject instanceof Boolean) {
                                boolean selectedValue = (Boolean) selectedValueObject;
                                table.getModel().setValueAt(!selectedValue, selectedRow, 0);
                            }
                        }
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // empty body
            }
        });

        // Column 0 holds Boolean values from getValueAt, so the Boolean renderer and editor draw
        // it as a checkbox.
        TableColumn selectedColumn = table.getColumnModel().getColumn(0);
        selectedColumn.setCellRenderer(table.getDefaultRenderer(Boolean.class));
        selectedColumn.setCellEditor(table.getDefaultEditor(Boolean.class));
        selectedColumn.setMinWidth(60);
        selectedColumn.setMaxWidth(80);

        selectedColumn = table.getColumnModel().getColumn(1);
        selectedColumn.setMinWidth(65);

        selectedColumn = table.getColumnModel().getColumn(2);
        selectedColumn.setMinWidth(70);

        // Reordering is disabled because the key and popup handlers compare view column indexes
        // with 0, and these match model column 0 only when the columns stay in place.
        table.getTableHeader().setReorderingAllowed(false);
        table.setShowGrid(false);
        table.setRowSelectionAllowed(false);
        table.setColumnAutoResizable(true);
        TableUtils.autoResizeAllColumns(table);
        // Both press and release are checked because isPopupTrigger is true on different events on
        // different platforms.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                showPopup(me);
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                showPopup(me);
            }
        });

        // The table scrolls and fills the upper area, and the count label sits below it without
        // stretching.
        JPanel tablePanel = new JPanel(new GridBagLayout());
        JScrollPane scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(table.getBackground());
        GridBagConstraints tableConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        tablePanel.add(scroll, tableConstraints);

        JLabel selectedInterfacesCountLabel = new JLabel();
        GridBagConstraints labelConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0);
        tablePanel.add(selectedInterfacesCountLabel, labelConstraints);

        VlanTableModel tableModel = (VlanTableModel) table.getModel();
        // Every model event, including fireTableDataChanged from setVlans, refreshes the count.
        // For example, 3 checked rows out of 10 show "Selected VLAN(s): 3".
        tableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                int selectedCount = tableModel.getSelectedCount();
                selectedInterfacesCountLabel.setText("Selected VLAN(s): " + selectedCount);
            }
        });

        // The card panel holds an error card, a no-VLANs card and the table card, and showCard
        // picks one of them by name.
        cardPanel = new JPanel(new CardLayout());
        cardPanel.add(new IconMultilinePanel(Severity.getIcon(Severity.ERROR),
                "An error occurred while reading the VLANs from the device.  No VLANs will be managed."),
                ERROR_PANEL);
        cardPanel.add(new IconMultilinePanel(Severity.getIcon(Severity.WARNING),
                "No VLANs were found on the device.  No VLANs will be managed."),
                NO_VLANS_PANEL);
        cardPanel.add(tablePanel, VLAN_PANEL);

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(cardPanel)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup()
                        .addComponent(cardPanel)
        );

        return panel;
    }

    /**
     * The menu appears only over column 0. It is built on first use and reused afterwards, and its
     * actions act on the shared vlanTableModel.
     */
    private void showPopup(MouseEvent me) {
        if (me.isPopupTrigger()) {
            if (table.columnAtPoint(me.getPoint()) == 0) {
                if (popup == null) {
                    popup = new JPopupMenu();
                    popup.add(new AbstractAction("Select all") {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            vlanTableModel.selectAll();
                        }
                    });
                    popup.add(new AbstractAction("Select none") {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            vlanTableModel.selectNone();
                        }
                    });
                }
                popup.show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }

    /**
     * Writes the set of checked VLAN indexes into the device settings. The model calls it after
     * every change, not only when the user leaves the page. The debug message is built lazily by
     * the lambda.
     */
    @Override
    protected void updateModel() {
        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        deviceModel.setDeviceSettingsModel(deviceModel.getDeviceSettingsModel().withSelectedVlanIndexes(vlanTableModel.getSelectedVlans()));
        LOGGER.debug("selected vlans: {}", () -> deviceModel.getDeviceSettingsModel().getSelectedVlanIndexes());
    }

    @Override
    protected void updateForm() {

    }

    /**
     * Any selection passes early validation, including one with no VLANs checked.
     */
    @Override
    protected boolean validateModelEarly() {
        return true;
    }

    @Override
    public void showHelp() {
        // Opens the help topic registered under this key.
        SdfHelpUtil.getInstance().showHelp("Select_Vlan_Screen");
    }


    /**
     * Table model in which vlans and selections are parallel lists: index i of each describes row
     * i. setVlans rebuilds both together so they stay the same length.
     */
    private class VlanTableModel extends AbstractTableModel {

        private InterfaceConfiguration interfaceConfiguration;
        private final List<Vlan> vlans = new ArrayList<>();
        private List<Boolean> selections = new ArrayList<>();


        public void setInterfaceConfiguration(InterfaceConfiguration interfaceConfiguration) {
            this.interfaceConfiguration = interfaceConfiguration;
        }

        /**
         * The VLANs are sorted with VlanComparator before the checks are computed, so each check
         * lines up with its sorted row. For example, if selected holds only 20, then only the row
         * for VLAN 20 is true.
         */
        public void setVlans(List<Vlan> available, List<Integer> selected) {
            vlans.clear();
            vlans.addAll(available);
            Collections.sort(vlans, new VlanComparator());
            // A new selections list replaces the old one, so any earlier checks are discarded.
            selections = new ArrayList<>(available.size());
            for (Vlan vlan : vlans) {
                selections.add(selected.contains(vlan.getVlanIndex()));
            }
            fireTableDataChanged();
        }

        /**
         * Checks unchecked rows in display order until 25 are checked. For example, with 30 rows
         * and 3 already checked, the first 22 unchecked rows become checked and the remaining ones
         * stay unchecked.
         */
        public void selectAll() {
            int count = getSelectedCount();
            for (int i = 0; i < selections.size(); i++) {
                if (count < maxVlanSupported) {
                    if (!selections.get(i)) {
                        selections.set(i, Boolean.TRUE);
                        count++;
                    }
                } else
                    break;
            }
            // The settings are updated first, then the table and the count label repaint, then the
            // wizard buttons re-evaluate against the new settings.
            updateModel();
            fireTableDataChanged();
            updateNextAndFinishButton();
        }

        public void selectNone() {
            // Unchecks every row. The same order of updateModel, table event and button update
            // follows as in selectAll.
            Collections.fill(selections, Boolean.FALSE);
            updateModel();
            fireTableDataChanged();
            updateNextAndFinishButton();
        }

        /**
         * Returns the VLAN index of each checked row. Duplicate indexes would collapse into one
         * entry of the set.
         */
        public Set<Integer> getSelectedVlans() {
            Set<Integer> selected = new HashSet<>(vlans.size());
            for (int i = 0; i < vlans.size(); i++) {
                if (selections.get(i)) {
                    selected.add(vlans.get(i).getVlanIndex());
                }
            }
            return selected;
        }

        @Override
        public int getRowCount() {
            return vlans.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int col) {
            // Column order is fixed: checkbox, VLAN index, VLAN name. The other methods rely on
            // column 0 being the checkbox.
            switch (col) {
                case 0:
                    return "Selected";
                case 1:
                    return "VLAN";
                case 2:
                    return "Description";
                default:
                    return null;
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            switch (col) {
                case 0:
                    // Column 0 returns the stored Boolean, which lets the Boolean renderer and the
                    // space-key handler read it.
                    return selections.get(row);
                case 1:
                    return vlans.get(row).getVlanIndex();
                case 2:
                    return vlans.get(row).getName();
                default:
                    return null;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            if (col == 0) {
                // The value comes from the checkbox editor or the space-key handler, both of which
                // pass a Boolean.
                Boolean selected = ((Boolean) value);
                // Checking is refused when 25 rows are already checked, and unchecking is always
                // allowed. A refused change is ignored with no event, so the checkbox redraws
                // unchanged.
                boolean okToSelect = true;
                // check if already reached limit for number of maximum selections
                if (selected && getSelectedCount() >= maxVlanSupported) {
                    okToSelect = false;
                }
                if (okToSelect) {
                    selections.set(row, selected);
                    updateModel();
                    updateNextAndFinishButton();
                    // The event covers only the changed row and column, which is enough for the
                    // count label listener to recount.
                    TableModelEvent tableModelEvent = new TableModelEvent(this, row, row, col, TableModelEvent.UPDATE);
                    fireTableChanged(tableModelEvent);
                }
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the checkbox column can be edited. The VLAN index and the name are read-only.
            if (col == 0) {
                return true;
            }
            return false;
        }

        /**
         * Counts the checked rows with a full scan on each call. Both limit checks and the count
         * label use it.
         */
        private int getSelectedCount() {
            int count = 0;
            for (Boolean b : selections) {
                if (b) {
                    count++;
                }
            }
            return count;
        }

    }

}

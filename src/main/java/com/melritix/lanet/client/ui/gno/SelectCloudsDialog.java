/*
 * Shows a modal dialog that lists IPv4 subnets as checkable rows so the user can pick clouds to
 * merge, and returns the checked subnets, or null on Cancel. Construction builds a two-column
 * sortable table and scans every router's layer 3 and layer 2 interfaces. Each subnet that
 * TopologyUtils.hasSubnet accepts goes into a subnet-to-interfaces map and its reverse, and the
 * rows are then added on the event thread. A monitor model listener keeps both maps and the
 * systemSubnets snapshot current as interfaces appear and disappear, and adds rows for subnets
 * first seen later. The subnet renderer paints any subnet missing from that snapshot in red.
 * Callers go through showDialog, which disposes the dialog and so unregisters the listener.
 */
package com.melritix.lanet.client.ui.gno;

import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableUtils;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.progress.TaskProgressRunnable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Allows the user to select multiple Clouds for merging.
 */
public class SelectCloudsDialog extends JDialog {
    
    /**
     * Used only to warn about interface indexes that do not parse as integers.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    private final ClientServices services;
    private final HierarchyMonitorModel monitorModel;
    private final SdfConfigManager configManager;

    /**
     * Maps each subnet currently found in the system to the interfaces carrying it. A key is
     * dropped as soon as its set empties, so the key set is exactly what counts as present.
     */
    private final Map<Ipv4Subnet, Set<InterfaceId>> currentSubnetsMap = new ConcurrentHashMap<Ipv4Subnet, Set<InterfaceId>>();
    /**
     * Reverse lookup from interface to subnet, needed because interfaceRemoved receives only a
     * serial and an interface name.
     */
    private final Map<InterfaceId, Ipv4Subnet> ifIdToSubnetMap = new ConcurrentHashMap<InterfaceId, Ipv4Subnet>();
    /**
     * Snapshot of the keys of currentSubnetsMap, read by the renderer on the event thread. It is
     * always replaced by a fresh copy and never mutated, so a reader sees one consistent set.
     */
    private volatile Set<Ipv4Subnet> systemSubnets = Collections.emptySet();
    
    private final SortableTable subnetsTable;
    private final SortableTableModel subnetsTableModel;
    
    /**
     * Starts as a copy of the caller's selection, or an empty list when that is null or empty. The
     * OK button replaces it with the checked rows.
     */
    private volatile List<Ipv4Subnet> selectedSubnets = Collections.emptyList();
    /**
     * Set only by the Cancel button. Closing the window from its title bar leaves it false.
     */
    private volatile boolean canceled = false;
    private final MonitorModelListener monitorModelListener;
    
    /**
     * Order matters here: the table must exist before initUiComponents puts it in the scroll pane
     * and before the scan fills its model. The listener is registered only after the scan task has
     * been started.
     */
    private SelectCloudsDialog(Window owner, Collection<Ipv4Subnet> selectedSubnets, ClientServices services) {
        super(owner);
        // Services is checked before any of its getters are called.
        ValidationUtils.checkNull(services);
        this.services = services;
        monitorModel = services.getHierarchyMonitorModel();
        configManager = services.getSdfConfigManager();
        subnetsTable = createTable();
        subnetsTableModel = (SortableTableModel) subnetsTable.getModel();
        
        // Copying keeps later changes to the caller's collection out of the dialog.
        if (selectedSubnets != null && !selectedSubnets.isEmpty()) {
            this.selectedSubnets = new ArrayList<Ipv4Subnet>(selectedSubnets);
        }
        
        initUiComponents();
        
        // A separate hash set gives fast contains checks during the scan. A null or empty input
        // yields an empty set, so no scanned row starts checked.
        Set<Ipv4Subnet> subnetsSet = selectedSubnets != null && !selectedSubnets.isEmpty() ? new HashSet<Ipv4Subnet>(selectedSubnets) : Collections.<Ipv4Subnet>emptySet();
        Runnable populateTask = getPopulateSubnetsTask(subnetsSet);
        // Runs on the calling thread; the task itself hands the scan to runWithProgressWindow.
        populateTask.run();
        monitorModelListener = new MonitorModelListener();
        monitorModel.addMonitorModelListener(monitorModelListener);
        
        pack();
        
        UiUtils.centerWindow(this);
    }
    
    /**
     * Unregisters the listener so the monitor model stops updating the maps and table of a closed
     * dialog. showDialog calls this once the dialog has been hidden.
     */
    @Override
    public void dispose() {
        monitorModel.removeMonitorModelListener(monitorModelListener);
        super.dispose();
    }
    
    /**
     * Because the dialog is modal, setVisible(true) blocks until OK or Cancel hides it, and only
     * then is the result read. OK returns the checked subnets and Cancel returns null. Closing by
     * the title bar returns the initial selection: called with [A] and closed that way, it returns
     * [A].
     */
    public static List<Ipv4Subnet> showDialog(Window owner, Collection<Ipv4Subnet> selectedSubnets, ClientServices services) {
        SelectCloudsDialog instance = new SelectCloudsDialog(owner, selectedSubnets, services);
        instance.setVisible(true);
        List<Ipv4Subnet> newSelectedSubnets = instance.getSelectedSubnets();
        if (instance.isCanceled()) {
            newSelectedSubnets = null;
        }
        instance.dispose();
        return newSelectedSubnets;
    }
    
    private void initUiComponents() {
        setTitle("Select Clouds");
        setModal(true);
        
        setLayout(new GridBagLayout());
        
        // Hiding instead of disposing lets showDialog still read the result and then dispose the
        // dialog itself.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        
        JLabel instructionLabel = new JLabel("Select the clouds to be merged:");
        GridBagConstraints instructionLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0);
        add(instructionLabel, instructionLabelConstraints);
        
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(subnetsTable);
        
        GridBagConstraints tableConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0);
        add(scrollPane, tableConstraints);
        
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 4, 0));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads the underlying unsorted model, so the list follows insertion order
                // (scanned subnets, then leftover selected ones), not the on-screen sort. Column 0
                // holds the Boolean and column 1 the subnet, matching the SubnetColumn ordinals.
                List<Ipv4Subnet> subnets = new ArrayList<Ipv4Subnet>();
                TableModel tableModel = subnetsTableModel.getActualModel();
                for (int row = 0; row < tableModel.getRowCount(); ++row) {
                    boolean selected = (boolean) tableModel.getValueAt(row, 0);
                    if (selected) {
                        Ipv4Subnet subnet = (Ipv4Subnet) tableModel.getValueAt(row, 1);
                        subnets.add(subnet);
                    }
                }
                selectedSubnets = subnets;
                setVisible(false);
            }
        });
        buttonPanel.add(okButton);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hides the dialog and flags the cancel so showDialog returns null.
                setVisible(false);
                canceled = true;
            }
        });
        buttonPanel.add(cancelButton);
        
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        
        // Explains the red text that the subnet renderer applies to subnets absent from
        // systemSubnets.
        JLabel keyLabel = new JLabel("* Items marked in red are not currently found in the system or displayed");
        GridBagConstraints keyLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 6), 0, 0);
        bottomPanel.add(keyLabel, keyLabelConstraints);
        
        GridBagConstraints buttonPanelConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 6, 6, 6), 0, 0);
        bottomPanel.add(buttonPanel, buttonPanelConstraints);
        
        GridBagConstraints bottomPanelConstraints = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        add(bottomPanel, bottomPanelConstraints);
    }
    
    private SortableTable createTable() {
        SortableTable table = new SortableTable();
        // Pressing space flips the check box of every selected row at once, so a multi-row
        // selection can be toggled together. Rows whose first cell is null or not a Boolean are
        // skipped. Rows are read and written through table.getModel(), the sortable wrapper that
        // receives the view row indexes from getSelectedRows.
        table.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyChar() == ' ') {
                    int[] selectedRows = table.getSelectedRows();
                    for (int selectedRow : selectedRows) {
                        Object selectedValueObject = table.getModel().getValueAt(selectedRow, 0);
                        if (selectedValueObject != null && selectedValueObject instanceof Boolean) {
                            boolean selectedValue = (boolean) selectedValueObject;
                            table.getModel().setValueAt(!selectedValue, selectedRow, 0);
                        }
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });

        // The plain model gets no column definitions; rows are pushed straight into its data
        // vector, and the columns come from the column model's model indexes 0 and 1.
        DefaultTableModel tableModel = new DefaultTableModel();
        SortableTableModel sortableModel = new SortableTableModel(tableModel);
        
        TableColumnModel tableColumnModel = new DefaultTableColumnModel();

        // Using the table's Boolean renderer and editor makes this column a check box.
        TableColumn tableColumn = new TableColumn(SubnetColumn.SELECTED.ordinal(), 50, table.getDefaultRenderer(Boolean.class), table.getDefaultEditor(Boolean.class));
        tableColumn.setHeaderValue(SubnetColumn.SELECTED.getDisplayName());
        tableColumnModel.addColumn(tableColumn);
        
        // The renderer resets the foreground on every call because one label is reused for all
        // cells; without the reset, a red cell would color the cells painted after it. It shows
        // subnet.format() and turns red when systemSubnets lacks the subnet.
        TableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel cellRenderer = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                Color textColor = isSelected ? SystemColor.textHighlightText : SystemColor.textText;
                cellRenderer.setForeground(textColor);
                if (value != null && value instanceof Ipv4Subnet) {
                    Ipv4Subnet subnet = (Ipv4Subnet) value;
                    cellRenderer.setText(subnet.format());
                    if (!systemSubnets.contains(subnet)) {
                        cellRenderer.setForeground(Color.RED);
                    }
                }
                return cellRenderer;
            }
        };
        // The subnet column can never be edited, so the only change a user can make is the check
        // box.
        TableCellEditor cellEditor = new DefaultCellEditor(new JTextField()) {
            @Override
            public boolean isCellEditable(EventObject anEvent) {
                return false;
            }
        };
        tableColumn = new TableColumn(SubnetColumn.SUBNET.ordinal(), 300, cellRenderer, cellEditor);
        tableColumn.setHeaderValue(SubnetColumn.SUBNET.getDisplayName());
        tableColumnModel.addColumn(tableColumn);
        
        table.setModel(sortableModel);
        table.setColumnModel(tableColumnModel);
        
        // The initial sort is ascending on the subnet column.
        List<ISortableTableModel.SortItem> sortingColumns = new ArrayList<ISortableTableModel.SortItem>();
        sortingColumns.add(new ISortableTableModel.SortItem(SubnetColumn.SUBNET.ordinal(), true));
        sortableModel.setSortingColumns(sortingColumns);
        
        sortableModel.setSortable(true);
        table.setSortable(true);
        table.setSortingEnabled(true);

        return table;
    }
    
    /**
     * The parameter shadows the selectedSubnets field, so inside this task the name means the
     * constructor's set, not the list field.
     */
    private Runnable getPopulateSubnetsTask(final Set<Ipv4Subnet> selectedSubnets) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TaskProgressRunnable progressRunnable = new TaskProgressRunnable() {
                    @Override
                    public void run() {
                        int count = 0;
                        List<RouterMonitorModel> routers = monitorModel.getRouters();
                        for (RouterMonitorModel router : routers) {
                            // Progress is reported before each router; with 4 routers it reads 0,
                            // 0.25, 0.5 and 0.75.
                            setProgress((float) count++ / routers.size());
                            InterfaceConfiguration ifConfig = router.getInterfaceConfiguration();
                            // A router without an interface configuration contributes no subnets.
                            if (ifConfig != null) {
                                DeviceSerial deviceSerial = router.getSerial();
                                Map<Integer, InterfaceInfoV3> layer3Interfaces = ifConfig.getLayer3InterfaceMap();
                                SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
                                for (Map.Entry<Integer, InterfaceInfoV3> ifEntry : layer3Interfaces.entrySet()) {
                                    InterfaceInfoV3 layer3Interface = ifEntry.getValue();
                                    String interfaceName = layer3Interface.getInterfaceName();
                                    // Only interfaces that hasSubnet accepts under the current
                                    // subnet override settings are counted.
                                    if (TopologyUtils.hasSubnet(deviceSerial, layer3Interface.getIfIndex(), ifConfig, subnetOverrideSettings)) {
                                        Ipv4Subnet subnet = layer3Interface.getSubnet();
                                        InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                                        // Get-or-create: a subnet seen on several interfaces or
                                        // routers yields a single key and therefore a single row.
                                        Set<InterfaceId> ifIds = currentSubnetsMap.get(subnet);
                                        if (ifIds == null) {
                                            ifIds = new HashSet<InterfaceId>();
                                            currentSubnetsMap.put(subnet, ifIds);
                                        }
                                        ifIds.add(interfaceId);
                                        ifIdToSubnetMap.put(interfaceId, subnet);
                                    }
                                }
                                // Layer 2 interfaces follow the same rules as layer 3 and feed the
                                // same maps.
                                Map<Integer, InterfaceInfoV3> layer2Interfaces = ifConfig.getLayer2InterfaceMap();
                                for (Map.Entry<Integer, InterfaceInfoV3> entry : layer2Interfaces.entrySet()) {
                                    InterfaceInfoV3 layer2Interface = entry.getValue();
                                    if (TopologyUtils.hasSubnet(deviceSerial, layer2Interface.getIfIndex(), ifConfig, subnetOverrideSettings)) {
                                        Ipv4Subnet subnet = layer2Interface.getSubnet();
                                        String interfaceName = layer2Interface.getInterfaceName();
                                        InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                                        Set<InterfaceId> ifIds = currentSubnetsMap.get(subnet);
                                        if (ifIds == null) {
                                            ifIds = new HashSet<InterfaceId>();
                                            currentSubnetsMap.put(subnet, ifIds);
                                        }
                                        ifIds.add(interfaceId);
                                        ifIdToSubnetMap.put(interfaceId, subnet);
                                    }
                                }
                            }
                        }

                        // The snapshot is set before the rows are built, so the renderer already
                        // knows these subnets when the rows appear.
                        systemSubnets = new LinkedHashSet<Ipv4Subnet>(currentSubnetsMap.keySet());
                        
                        // Each row is a raw Vector in column order: the Boolean check state first,
                        // then the subnet.
                        final Vector<Vector> rows = new Vector<Vector>();
                        for (Ipv4Subnet subnet : systemSubnets) {
                            Vector row = new Vector();
                            row.add(selectedSubnets.contains(subnet));
                            row.add(subnet);
                            rows.add(row);
                        }
                        // Selected subnets that are no longer in the system are still listed (checked)
                        Set<Ipv4Subnet> diffs = CollectionUtils.setDifference(selectedSubnets, systemSubnets);
                        // These rows start checked and render red, since they are absent from
                        // systemSubnets.
                        for (Ipv4Subnet subnet : diffs) {
                            Vector row = new Vector();
                            row.add(true);
                            row.add(subnet);
                            rows.add(row);
                        }
                        // The model is changed on the event dispatch thread: the rows are added at
                        // once when already on it, and queued otherwise.
                        Runnable addRowsRunnable = new Runnable() {
                            @Override
                            public void run() {
                                DefaultTableModel tableModel = (DefaultTableModel) subnetsTableModel.getActualModel();
                                // Appends to any rows already present rather than replacing them.
                                tableModel.getDataVector().addAll(rows);
                                tableModel.fireTableDataChanged();
                                TableUtils.autoResizeColumn(subnetsTable, 0, true);
                            }
                        };
                        if (SwingUtilities.isEventDispatchThread()) {
                            addRowsRunnable.run();
                        } else {
                            SwingUtilities.invokeLater(addRowsRunnable);
                        }
                        
                        // After the loop, count equals routers.size(), so the integer division
                        // yields exactly 1. The guard avoids an ArithmeticException from dividing
                        // by zero when there are no routers.
                        if (!routers.isEmpty()) {
                            setProgress(count / routers.size());
                        }
                    }
                };
                // The progress window is parented to the dialog's owner.
                UiUtils.runWithProgressWindow(progressRunnable, SelectCloudsDialog.this.getOwner(), "Looking up subnets...");
            }
        };
        return runnable;
    }
    
    public List<Ipv4Subnet> getSelectedSubnets() {
        return selectedSubnets;
    }
    
    public boolean isCanceled() {
        return canceled;
    }
    
    /**
     * Mirrors the scan's rules for interfaces added after it, and keeps both maps in step when
     * interfaces are removed.
     */
    private class MonitorModelListener extends MonitorModelAdapter {
        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
            RouterMonitorModel rmm = monitorModel.getRouter(serial);
            // Events for unknown routers, or routers without an interface configuration, are
            // ignored.
            if (rmm != null && rmm.getInterfaceConfiguration() != null) {
                InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
                SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();
                for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
                    InterfaceMonitorModel interfce = addedInterface.getInterface();
                    String ifIndexString = interfce.getIfIndexString();
                    try {
                        // A non-numeric index is logged and skips only this interface; the rest of
                        // the batch is still processed.
                        int ifIndex = Integer.parseInt(ifIndexString);
                        Ipv4Subnet subnet = null;
                        // Layer 3 is checked first, so an index present in both maps is treated as
                        // layer 3.
                        if (ifConfig.containsLayer3Interface(ifIndex)) {
                            InterfaceInfoV3 ifInfoL3 = ifConfig.getLayer3Interface(ifIndex);
                            if (TopologyUtils.hasSubnet(serial, ifIndex, ifConfig, subnetOverrideSettings)) {
                                subnet = ifInfoL3.getSubnet();
                            }
                        } else if (ifConfig.containsLayer2Interface(ifIndex)) {
                            InterfaceInfoV3 ifInfoL2 = ifConfig.getLayer2Interface(ifIndex);
                            if (TopologyUtils.hasSubnet(serial, ifIndex, ifConfig, subnetOverrideSettings)) {
                                subnet = ifInfoL2.getSubnet();
                            }
                        }
                        // Subnet stays null when the index is in neither map or hasSubnet rejects
                        // it.
                        if (subnet != null) {
                            Set<InterfaceId> ifIds = currentSubnetsMap.get(subnet);
                            // Only a subnet not already tracked triggers a snapshot refresh and a
                            // possible new row.
                            if (ifIds == null) {
                                ifIds = new HashSet<InterfaceId>();
                                currentSubnetsMap.put(subnet, ifIds);
                                systemSubnets = new LinkedHashSet<Ipv4Subnet>(currentSubnetsMap.keySet());
                                // This reads the selectedSubnets field. A selected subnet already
                                // has a checked row from the scan, so only unselected new subnets
                                // get a row.
                                if (!selectedSubnets.contains(subnet)) {
                                    final Vector row = new Vector();
                                    row.add(false);
                                    row.add(subnet);
                                    Runnable addRowsRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            DefaultTableModel tableModel = (DefaultTableModel) subnetsTableModel.getActualModel();
                                            // Scans existing rows by their subnet cell on the
                                            // event thread and returns early if the subnet is
                                            // already listed, so no second row is added.
                                            for (Object existing : tableModel.getDataVector()) {
                                                if (row.get(1).equals(((Vector) existing).get(1))) {
                                                    return;
                                                }
                                            }
                                            tableModel.getDataVector().add(row);
                                            tableModel.fireTableDataChanged();
                                            // This resizes column 1, whereas the initial fill
                                            // resizes column 0.
                                            TableUtils.autoResizeColumn(subnetsTable, 1, true);
                                        }
                                    };
                                    if (SwingUtilities.isEventDispatchThread()) {
                                        addRowsRunnable.run();
                                    } else {
                                        SwingUtilities.invokeLater(addRowsRunnable);
                                    }
                                }
                            }
                            // The interface is recorded in both maps whether or not its subnet was
                            // new.
                            String ifName = interfce.getName();
                            InterfaceId ifId = new InterfaceId(serial, ifName);
                            ifIds.add(ifId);
                            ifIdToSubnetMap.put(ifId, subnet);
                        }
                    } catch (NumberFormatException nfe) {
                        LOGGER.warn(ifIndexString + " does not parse into a valid integer value", nfe);
                    }
                }
            }
        }
        
        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
            InterfaceId interfaceId = new InterfaceId(serial, interfaceName);
            Ipv4Subnet subnet = ifIdToSubnetMap.remove(interfaceId);
            if (subnet != null) {
                Set<InterfaceId> ifIds = currentSubnetsMap.get(subnet);
                if (ifIds != null && !ifIds.isEmpty()) {
                    ifIds.remove(interfaceId);
                    if (ifIds.isEmpty()) {
                        currentSubnetsMap.remove(subnet);
                        systemSubnets = new LinkedHashSet<Ipv4Subnet>(currentSubnetsMap.keySet());
                    }
                }
            }
        }
    }
    
    /**
     * The ordinals double as model column indexes, SELECTED 0 and SUBNET 1, matching the
     * hard-coded 0 and 1 in the handlers and row vectors. Reordering the constants would change
     * which column each part of the code reads. The display names become the column headers.
     */
    private enum SubnetColumn implements Labeled {
        SELECTED("Select"),
        SUBNET("Subnet");
        
        private final String displayName;
        
        SubnetColumn(String displayName) {
            this.displayName = displayName;
        }
        
        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}

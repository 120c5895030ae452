/*
 * Shows a window that lists every VLAN index found on the monitored devices. Each index is an
 * expandable tree-table row with one child row per device that carries it, and the selected VLAN
 * is kept in step with the system topology controller's options. The first table comes from
 * getVlanRows, which reads every serial the config manager reports. After that, monitor-model
 * events update one device at a time through updateTreeTable(DeviceSerial): it diffs the device's
 * old and new VLAN info, patches three maps guarded by VLAN_INFO_LOCK and regenerates the rows.
 * Picking a row pushes that VLAN index to the controller, tagged with this class's name so the
 * echoed options event is ignored.
 */
package com.melritix.lanet.client.ui.layer2.system;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.DefaultToStringParser;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.monitormodel.AbstractDeviceRefreshListener;
import com.melritix.lanet.client.ui.actions.ZoomToDeviceAction;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.table.ComparatorValueWrapper;
import com.melritix.lanet.client.ui.table.ComparatorValueWrapperComparator;
import com.melritix.lanet.client.ui.table.DefinedTableColumnDefinitions;
import com.melritix.lanet.client.ui.table.DefinedTreeTable;
import com.melritix.lanet.client.ui.table.DeviceInfoToStringParser;
import com.melritix.lanet.client.ui.table.QuickDefinedTreeTableFilterField;
import com.melritix.lanet.client.ui.table.SortableTableColumnSettings;
import com.melritix.lanet.client.ui.table.TableColumnDefinition;
import com.melritix.lanet.client.ui.table.TableValueColumnMapperExpandableRow;
import com.melritix.lanet.client.ui.table.ToStringParserObjectComparator;
import com.melritix.lanet.client.ui.table.ToStringParserTableCellRendererImpl;
import com.melritix.lanet.client.ui.topology.system.LanSystemTopologyController;
import com.melritix.lanet.client.ui.topology.system.LanSystemTopologyOptionsListener;
import com.melritix.lanet.client.ui.topology.system.LanTopologyOptionsEvent;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Frame titled "Find VLAN". Column 0 of its tree table holds an Integer VLAN index on parent rows
 * and a DeviceInfo on child rows, and the code tells the two apart with instanceof.
 */
public class HighlightSystemVlanFrame extends JFrame {

    private static final Logger LOGGER = LogManager.getLogger();

    //GUI components
    private DefinedTreeTable<VlanRowBean.VlanColumn, TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>> table;

    /**
     * Registered on the hierarchy monitor model at the end of construction and unregistered in
     * windowClosing.
     */
    private final MonitorModelListener monitorModelListener;
    private final ClientServices services;
    private final ClientPreferences clientPreferences;
    private final LanSystemTopologyController controller;
    private final LanSystemTopologyOptionsListener topologyOptionsListener;
    /**
     * Assigned in getVlansTable. selectVlan and the tree expansion listeners remove and re-add
     * this exact instance, so it must be the one registered on the selection model.
     */
    private ListSelectionListener listSelectionListener;

    /**
     * Guards the three maps below; getVlanRows and updateTreeTable(DeviceSerial) take it, and the
     * helper methods they call expect it to be held already.
     */
    private final Object VLAN_INFO_LOCK = new Object();
    /**
     * Latest per-device VLAN info, keyed by serial. updateTreeTable(DeviceSerial) takes its
     * previous value from here when diffing, and getAllVlanNames reads each device's names from
     * it.
     */
    @GuardedBy("VLAN_INFO_LOCK")
    private final Map<DeviceSerial, DeviceVlansInfo> deviceVlanInfoCache = new LinkedHashMap<DeviceSerial, DeviceVlansInfo>();
    /**
     * Parent-row bean per VLAN index, whose names column is the union of names reported by all
     * devices carrying that index.
     */
    @GuardedBy("VLAN_INFO_LOCK")
    private final Map<Integer, VlanRowBean> vlanRowsMap = new LinkedHashMap<Integer, VlanRowBean>();
    /**
     * Child-row beans per VLAN index, keyed by device serial. Its key set decides which parent
     * rows createVlanRows emits, so a VLAN appears only while at least one device is listed under
     * it.
     */
    @GuardedBy("VLAN_INFO_LOCK")
    private final Map<Integer, Map<DeviceSerial, VlanRowBean>> vlanDeviceRowsMap = new LinkedHashMap<Integer, Map<DeviceSerial, VlanRowBean>>();
    /**
     * Icon for device child rows; VLAN parent rows are built with a null icon.
     */
    private final ImageIcon deviceIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png");

    /**
     * Constructor
     *
     * @param services   client services -- cannot be <code>null</code>.
     * @param controller system topology controller -- cannot be <code>null</code>.
     */
    public HighlightSystemVlanFrame(final ClientServices services, final LanSystemTopologyController controller) {
        super("Find VLAN");
        // Both arguments are rejected when null; the fields assigned next are used by
        // initComponents, where clientPreferences feeds the cell parsers and controller feeds the
        // first selectVlan call.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(controller);
        this.services = services;
        this.clientPreferences = services.getClientPreferences();
        this.controller = controller;
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/search_16x16.png").getImage());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Closing first hides the frame, which saves the window preferences through setVisible,
        // and unregisters the monitor listener. windowClosed then drops this adapter and calls
        // dispose, which detaches the topology options listener.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                HighlightSystemVlanFrame.this.setVisible(false);
                HighlightSystemVlanFrame.this.services.getHierarchyMonitorModel().removeMonitorModelListener(HighlightSystemVlanFrame.this.monitorModelListener);
            }

            public void windowClosed(WindowEvent e) {
                HighlightSystemVlanFrame.this.removeWindowListener(this);
                HighlightSystemVlanFrame.this.dispose();
            }
        });
        // Runs before the monitor listener is registered, so table already exists when the first
        // device event calls table.setRowDataList.
        initComponents();
        final HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        this.monitorModelListener = new MonitorModelListener(monitorModel);
        monitorModel.addMonitorModelListener(monitorModelListener);
        // calculate a good size for the window
        this.setMinimumSize(new Dimension(300, 200));
        // Packing first gives the preferred width, which is the default when no width preference
        // is stored.
        this.pack();
        final String name = getClass().getName();
        // Stored width is clamped to the usable screen width: a stored 2500 on a 1920-pixel-wide
        // maximum window area becomes 1920. The clamped value is written back to the same key
        // before loadWindowPreferences runs.
        int width = this.services.getClientPreferences().getWindowPreference(name, "windowWidth", getWidth());
        // with of this window never should exceed current desk top width
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getWidth() < width) {
            width = (int) GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getWidth();
        }
        this.services.getClientPreferences().putWindowPreference(name, "windowWidth", width);
        // Height defaults to 300 when nothing is stored, and is clamped and written back like the
        // width.
        int height = this.services.getClientPreferences().getWindowPreference(name, "windowHeight", 300);
        // with of this window never should exceed current desk top height as above
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight() < height) {
            height = (int) GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();
        }
        this.services.getClientPreferences().putWindowPreference(name, "windowHeight", height);
        ClientPreferencesUtils.loadWindowPreferences(this.services.getClientPreferences(), this);
        // Events whose source is this class's name come from this frame's own selection listener
        // and are skipped so the selection does not bounce back. Otherwise only a change in the
        // selected VLAN index reselects a row.
        this.topologyOptionsListener = new LanSystemTopologyOptionsListener() {
            @Override
            public void optionsChanged(final LanTopologyOptionsEvent event) {
                if (event.getSource().equals(HighlightSystemVlanFrame.class.getName())) {
                    return;
                }
                if (!Objects.equals(event.getOldOptions().getSelectedVlanIndex(), event.getNewOptions().getSelectedVlanIndex())) {
                    final Short selectedVlanIndex = event.getNewOptions().getSelectedVlanIndex();
                    final TreeTable table = HighlightSystemVlanFrame.this.table.getTable();
                    HighlightSystemVlanFrame.this.selectVlan(table, selectedVlanIndex);
                }
            }
        };
        this.controller.addSystemTopologyOptionsListener(topologyOptionsListener);
        //Initialize VLAN's table
        updateTreeTable();
        updateTreeTable();
    }

    /**
     * Selects the parent row for the given VLAN index without notifying the controller. It runs
     * inline on the event dispatch thread; on any other thread it is queued with invokeLater, so
     * the call returns before the selection changes.
     */
    private void selectVlan(final TreeTable table, final Short selectedVlanIndex) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final int selectedRowIndex = table.getSelectedRow();
                // If a device child row is selected and its parent VLAN already matches, nothing
                // changes, so the user's device row stays selected. When a VLAN parent row is
                // selected, the code reselects anyway.
                if (selectedVlanIndex != null) {
                    if (selectedRowIndex >= 0) {
                        final Row selectedRow = table.getRowAt(selectedRowIndex);
                        ComparatorValueWrapper rowWrapper = (ComparatorValueWrapper) selectedRow.getValueAt(0);
                        if (rowWrapper.getValue() instanceof DeviceInfo) {
                            // a device row is selected - check its parent VLAN row
                            final ExpandableRow parent = (ExpandableRow) selectedRow.getParent();
                            rowWrapper = (ComparatorValueWrapper) parent.getValueAt(0);
                            if (rowWrapper.getValue() instanceof Integer) {
                                Integer selectedRowVlanIndex = (Integer) rowWrapper.getValue();
                                // Indexes are compared as shorts because the options carry a Short
                                // while rows hold an Integer; Short 10 and Integer 10 match.
                                if (selectedVlanIndex.shortValue() == selectedRowVlanIndex.shortValue()) {
                                    // the same VLAN index, do nothing
                                    return;
                                }
                            }
                        }
                    }
                }
                // The listener is detached so this programmatic selection is not pushed back to
                // the controller, and it is re-attached at the end on every path past the early
                // return.
                table.getSelectionModel().removeListSelectionListener(listSelectionListener);
                // A null or zero index means no VLAN is chosen, so the selection is cleared.
                if (selectedVlanIndex == null || selectedVlanIndex.shortValue() == 0) {
                    table.setSelectedRow(null);
                } else {
                    final int rowCount = table.getRowCount();
                    boolean matchFound = false;
                    // Only top-level parent rows hold an Integer in column 0, so child rows are
                    // passed over while scanning.
                    for (int i = 0; i < rowCount; i++) {
                        final Row row = table.getRowAt(i);
                        ComparatorValueWrapper rowWrapper = (ComparatorValueWrapper) row.getValueAt(0);
                        if (rowWrapper.getValue() instanceof Integer) {
                            final Integer vlanIndex = (Integer) rowWrapper.getValue();
                            if (vlanIndex.shortValue() == selectedVlanIndex.shortValue()) {
                                // The adjusting flag is raised around setSelectedRow only if it
                                // was not already set, and then restored, so an adjustment already
                                // under way is left as it was.
                                final boolean isAlreadyAdjusting = table.getSelectionModel().getValueIsAdjusting();
                                if (!isAlreadyAdjusting) {
                                    table.getSelectionModel().setValueIsAdjusting(true);
                                }
                                table.setSelectedRow(row);
                                if (!isAlreadyAdjusting) {
                                    table.getSelectionModel().setValueIsAdjusting(false);
                                }
                                table.scrollRowToVisible(i);
                                matchFound = true;
                                break;
                            }
                        }
                    }
                    // No row carries the requested index, so any earlier selection is cleared
                    // rather than left pointing at another VLAN.
                    if (!matchFound) {
                        table.setSelectedRow(null);
                    }
                }
                table.getSelectionModel().addListSelectionListener(listSelectionListener);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    @Override
    public void setVisible(final boolean b) {
        // Hiding saves the window's position and size before the frame goes invisible, which also
        // covers the close path through windowClosing.
        if (!b) {
            // save the position of the dialog
            ClientPreferencesUtils.saveWindowPreference(services.getClientPreferences(), this);
        }
        super.setVisible(b);
    }

    /**
     * Detaches the options listener. The save runs only while the frame is still displayable, so a
     * second dispose call skips it.
     */
    public void dispose() {
        this.controller.removeSystemTopologyOptionsListener(topologyOptionsListener);
        if (this.isDisplayable()) {
            ClientPreferencesUtils.saveWindowPreference(services.getClientPreferences(), this);
        }
        super.dispose();
    }

    /**
     * Wraps the index with an Integer comparator so the VLAN column sorts numerically; vlanNames
     * is the union already computed by the caller.
     */
    private VlanRowBean createVlanRowBean(DefinedTableColumnDefinitions<VlanRowBean.VlanColumn> tableColumnDefinitions, int vlanIndex, Set<String> vlanNames) {
        VlanRowBean vlanRowBean = new VlanRowBean(tableColumnDefinitions,
                new ComparatorValueWrapper(Integer.valueOf(vlanIndex), new ComparatorValueWrapperComparator(Integer.class)), vlanNames);
        return vlanRowBean;
    }

    /**
     * Child bean whose first column shows the device host name, or "--" when null, and sorts
     * through DeviceInfoToStringParser. Its names are this device's own names for vlanIndex; every
     * caller passes an index taken from this device's map, so the lookup finds an entry.
     */
    private VlanRowBean createDeviceRowBean(DefinedTableColumnDefinitions<VlanRowBean.VlanColumn> tableColumnDefinitions, int vlanIndex, DeviceVlansInfo deviceVlansInfo) {
        final DeviceInfo deviceInfo = deviceVlansInfo.getDeviceInfo();
        final Set<String> deviceVlanNames = deviceVlansInfo.getVlanIndexToNameMap().get(vlanIndex);
        VlanRowBean vlanRowBean = new VlanRowBean(tableColumnDefinitions,
                new ComparatorValueWrapper(deviceInfo, new ToStringParser<DeviceInfo>() {
                    @Override
                    public String getNullValueString() {
                        return "--";
                    }

                    @Override
                    public String parse(DeviceInfo value) throws Exception {
                        return value.getHostName();
                    }
                }, new ToStringParserObjectComparator<DeviceInfo>(DeviceInfo.class,
                        new DeviceInfoToStringParser(clientPreferences, "--"))), deviceVlanNames);
        return vlanRowBean;
    }

    /**
     * Returns null when there is no monitor model, router, interface configuration or device info,
     * or when the device has no VLANs. Callers treat null as the device contributing nothing.
     */
    private DeviceVlansInfo createDeviceVlanInfo(final DeviceSerial deviceSerial) {
        final HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        if (monitorModel != null) {
            final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
            final InterfaceConfiguration ifConfig = rmm != null ? rmm.getInterfaceConfiguration() : null;
            if (ifConfig != null) {
                final DeviceInfo deviceInfo = rmm.getDeviceInfo();
                if (deviceInfo != null) {
                    final Map<Integer, Set<String>> vlanIndexToNameMap = new LinkedHashMap<Integer, Set<String>>();
                    // A later VLAN with the same index replaces the earlier entry, since put
                    // overwrites.
                    for (final Vlan vlan : ifConfig.getVlanAll()) {
                        final int vlanIndex = vlan.getVlanIndex();
                        final String vlanName = vlan.getName();
                        final Set<String> vlanNames = new LinkedHashSet<String>();

                        // The VLAN's own name is kept only when it does not contain "vlan" in any
                        // case, and the standard name for the index is always added after it.
                        // Index 20 named "Voice" gives two names; one named "VLAN0020" gives only
                        // the standard name.
                        if (!vlanName.toLowerCase().contains("vlan")) {
                            vlanNames.add(vlanName);
                        }

                        vlanNames.add(LanUtils.getStandardVlanName(vlanIndex));
                        vlanIndexToNameMap.put(vlanIndex, vlanNames);
                    }
                    if (!vlanIndexToNameMap.isEmpty()) {
                        return new DeviceVlansInfo(deviceInfo, vlanIndexToNameMap);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Full rebuild: clears all three maps under the lock, refills them from every configured
     * serial, and builds the row list while the maps are consistent. The list is returned for the
     * caller to install outside the lock.
     */
    private List<TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>> getVlanRows(DefinedTableColumnDefinitions<VlanRowBean.VlanColumn> tableColumnDefinitions) {
        List<TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>> vlanRows = new ArrayList<TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>>();

        final SdfConfigManager configManager = services.getSdfConfigManager();

        synchronized (VLAN_INFO_LOCK) {
            deviceVlanInfoCache.clear();
            vlanRowsMap.clear();
            vlanDeviceRowsMap.clear();
            Map<Integer, Set<String>> vlanIndexToAllNamesMap = new LinkedHashMap<Integer, Set<String>>();

            for (final DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
                // Devices without usable VLAN info are left out of the cache as well as the table.
                DeviceVlansInfo deviceVlanInfo = createDeviceVlanInfo(deviceSerial);
                if (deviceVlanInfo == null) {
                    continue;
                }
                deviceVlanInfoCache.put(deviceSerial, deviceVlanInfo);

                final Map<Integer, Set<String>> deviceVlanIndexToNameMap = deviceVlanInfo.getVlanIndexToNameMap();

                for (Map.Entry<Integer, Set<String>> entry : deviceVlanIndexToNameMap.entrySet()) {
                    Integer vlanIndex = entry.getKey();
                    VlanRowBean deviceVlanRowBean = createDeviceRowBean(tableColumnDefinitions, vlanIndex, deviceVlanInfo);

                    Map<DeviceSerial, VlanRowBean> deviceToVlanRowBeanMap = vlanDeviceRowsMap.get(vlanIndex);
                    if (deviceToVlanRowBeanMap == null) {
                        deviceToVlanRowBeanMap = new LinkedHashMap<DeviceSerial, VlanRowBean>();
                        vlanDeviceRowsMap.put(vlanIndex, deviceToVlanRowBeanMap);
                    }
                    deviceToVlanRowBeanMap.put(deviceSerial, deviceVlanRowBean);

                    // Names from every device carrying the index are merged in device order and
                    // the set drops duplicates. Device A with {"Data", standard} and device B with
                    // {standard} give {"Data", standard}.
                    Set<String> allVlanNames = vlanIndexToAllNamesMap.get(vlanIndex);
                    if (allVlanNames == null) {
                        allVlanNames = new LinkedHashSet<String>();
                        vlanIndexToAllNamesMap.put(vlanIndex, allVlanNames);
                    }
                    final Set<String> deviceVlanNames = entry.getValue();
                    allVlanNames.addAll(deviceVlanNames);
                }
            }
            // Parent rows are created in order of first appearance of each index; the displayed
            // order follows the table's sort settings.
            for (Map.Entry<Integer, Set<String>> entry : vlanIndexToAllNamesMap.entrySet()) {
                Integer vlanIndex = entry.getKey();
                final Set<String> allVlanNames = entry.getValue();
                VlanRowBean vlanRowBean = createVlanRowBean(tableColumnDefinitions, vlanIndex, allVlanNames);
                vlanRowsMap.put(vlanIndex, vlanRowBean);

                final Icon icon = null;
                TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn> vlanExpandableRow =
                        new TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>(tableColumnDefinitions, icon, vlanRowBean);
                vlanRows.add(vlanExpandableRow);

                Map<DeviceSerial, VlanRowBean> deviceRowBeansMap = vlanDeviceRowsMap.get(vlanIndex);
                if (deviceRowBeansMap != null) {
                    for (VlanRowBean deviceRowBean : deviceRowBeansMap.values()) {
                        TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn> deviceRow =
                                new TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>(tableColumnDefinitions, deviceIcon, deviceRowBean);
                        vlanExpandableRow.addChild(deviceRow);
                    }
                }

            }
        }

        return vlanRows;
    }

    /**
     * Replaces the VLAN index column's sort settings with ASCENDING while keeping its index, width
     * and rank. The entry is removed and re-inserted at the same position so the list stays
     * aligned with the column model, and then the table re-sorts.
     */
    private void setDefaultTableSortSettings(DefinedTreeTable table) {
        int columnIndex = table.getTableColumnDefinitions().getColumnModelIndex(VlanRowBean.VlanColumn.VLAN_INDEX);
        List<SortableTableColumnSettings> sortableSettings = table.getSortableTableColumnSettingsList();
        SortableTableColumnSettings settings = sortableSettings.remove(columnIndex);
        settings = new SortableTableColumnSettings(settings.getColumnIndex(), settings.getColumnEnum(), settings.getColumnWidth(), SortableTableColumnSettings.SortMode.ASCENDING, settings.getSortRank());
        sortableSettings.add(columnIndex, settings);
        table.setSortableTableColumnSettings(sortableSettings);
        table.getTable().resort();
    }

    private DefinedTreeTable getVlansTable(QuickTableFilterField filterField) {
        List<TableColumnDefinition<VlanRowBean.VlanColumn>> columnDefs = new ArrayList<TableColumnDefinition<VlanRowBean.VlanColumn>>();
        Map<Class<?>, ToStringParser<?>> parserMap = new HashMap<Class<?>, ToStringParser<?>>();

        // Column 0 renders both row kinds through parsers chosen by class: Integer for VLAN
        // indexes and DeviceInfo for devices, each showing "--" for null.
        parserMap.put(Integer.class, new DefaultToStringParser("--"));
        parserMap.put(DeviceInfo.class, new DeviceInfoToStringParser(clientPreferences, "--"));
        columnDefs.add(new TableColumnDefinition<VlanRowBean.VlanColumn>(VlanRowBean.VlanColumn.VLAN_INDEX, TableColumnDefinition.Alignment.LEFT, new ToStringParserTableCellRendererImpl(parserMap), "--", false));
        columnDefs.add(new TableColumnDefinition<VlanRowBean.VlanColumn>(VlanRowBean.VlanColumn.VLAN_NAMES, TableColumnDefinition.Alignment.LEFT,
                new ToStringParserTableCellRendererImpl(String.class, (ToStringParser) new DefaultToStringParser("--")), "--", false));

        DefinedTableColumnDefinitions<VlanRowBean.VlanColumn> tableColumnDefinitions = new DefinedTableColumnDefinitions<VlanRowBean.VlanColumn>(true, columnDefs);
        final DefinedTreeTable table = new DefinedTreeTable<VlanRowBean.VlanColumn, TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>>(tableColumnDefinitions, filterField);

        // Single selection keeps one VLAN per option change. Auto-resize is off, so wide columns
        // produce the horizontal scroll bar instead of being squeezed.
        table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        //--- add selection listener
        listSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting() && table.getTable().getSelectedRow() > -1) {
                    //Get the vlan name, send out notification to listeners
                    TableValueColumnMapperExpandableRow<?> row = (TableValueColumnMapperExpandableRow) table.getTable().getRowAt(table.getTable().getSelectedRow());
                    if (row != null) {
                        Object value = row.getValueAt(0);
                        if (value instanceof ComparatorValueWrapper) {
                            value = ((ComparatorValueWrapper) value).getValue();
                        }
                        if (value instanceof DeviceInfo) {
                            //It is a device row, notify the parent VLAN index row instead
                            row = (TableValueColumnMapperExpandableRow<?>) row.getParent();
                            value = row.getValueAt(0);
                            if (value instanceof ComparatorValueWrapper) {
                                value = ((ComparatorValueWrapper) value).getValue();
                            }
                        }
                        if (value != null) {
                            // Column 0 of a parent row holds an Integer, and the (short) cast
                            // keeps its low 16 bits for the options.
                            int vlanIndex = (Integer) value;
                            LOGGER.debug("VLAN list updated. VLAN {} selected", vlanIndex);
                            controller.setOptions(HighlightSystemVlanFrame.this.getClass().getName(),
                                    controller.getOptions().setSelectedVlanIndex((short) vlanIndex));
                        }
                    }
                }
            }
        };

        table.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);

        // The listener is removed just before a node expands or collapses and re-added afterwards,
        // so selection changes made by the tree during that step are not reported to the
        // controller.
        table.getTable().addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                table.getTable().getSelectionModel().removeListSelectionListener(listSelectionListener);
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                table.getTable().getSelectionModel().removeListSelectionListener(listSelectionListener);
            }
        });
        table.getTable().addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                table.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                table.getTable().getSelectionModel().addListSelectionListener(listSelectionListener);
            }
        });
        // Right-clicking a device row opens a popup with a zoom-to-device action for that device's
        // serial; right-clicking a VLAN row opens nothing.
        table.getTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    final int rowIndex = table.getTable().rowAtPoint(e.getPoint());
                    if (table.getTable() instanceof TreeTable) {
                        final Row row = table.getTable().getRowAt(rowIndex);
                        if (row instanceof TableValueColumnMapperExpandableRow) {
                            final TableValueColumnMapperExpandableRow<?> deviceRow = (TableValueColumnMapperExpandableRow) row;
                            Object value = deviceRow.getColumnValue(0);
                            if (value instanceof ComparatorValueWrapper) {
                                value = ((ComparatorValueWrapper) value).getValue();
                            }
                            if (value instanceof DeviceInfo) {
                                DeviceInfo deviceInfo = (DeviceInfo) value;
                                final JPopupMenu popup = new JPopupMenu();
                                popup.add(new ZoomToDeviceAction(deviceInfo.getSerial(), controller.getTopology(), services.getGroupService(), services.getAnimationController()));
                                popup.show(e.getComponent(), e.getX(), e.getY());
                            }
                        }
                    }
                }
            }
        });
        // Applies the controller's current VLAN at creation. listSelectionListener is already
        // assigned here, which selectVlan needs because it removes and re-adds that instance.
        selectVlan(table.getTable(), controller.getOptions().getSelectedVlanIndex());
        return table;
    }

    /**
     * Stacks three grid rows: instructions, filter field and table. Only the scroll pane has
     * weight 1.0, so it takes all extra space when the window is resized.
     */
    private void initComponents() {
        final JLabel instructions = new JLabel("Select a VLAN to display it in the " + TechnologyType.LAYER2.getDisplayName() + " tab system topology:");
        final QuickDefinedTreeTableFilterField filterField = new QuickDefinedTreeTableFilterField();
        filterField.setHintText("Type here to filter displayed VLANs");
        // The filter field is handed to the table so typing in it filters the displayed rows; the
        // table must exist before its default sort is set.
        table = getVlansTable(filterField);
        setDefaultTableSortSettings(table);
        setLayout(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(table.getTable());
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 0, 8), 0, 0);
        add(instructions, c);

        c = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 8, 8), 0, 0);
        add(filterField, c);

        c = new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 8, 8, 8), 0, 0);
        add(scrollPane, c);
    }

    /**
     * Rebuilds the name union for one index from the cached info of every device still listed
     * under it, and returns an empty set when none are. It reads guarded maps without locking, so
     * callers must hold VLAN_INFO_LOCK.
     */
    private Set<String> getAllVlanNames(int vlanIndex) {
        Set<String> allVlanNames = new LinkedHashSet<String>();
        Map<DeviceSerial, VlanRowBean> deviceRowBeansMap = vlanDeviceRowsMap.get(vlanIndex);
        if (deviceRowBeansMap != null) {
            for (DeviceSerial deviceSerial : deviceRowBeansMap.keySet()) {
                DeviceVlansInfo deviceVlansInfo = deviceVlanInfoCache.get(deviceSerial);
                if (deviceVlansInfo != null) {
                    final Set<String> deviceVlanNames = deviceVlansInfo.getVlanIndexToNameMap().get(vlanIndex);
                    if (deviceVlanNames != null && !deviceVlanNames.isEmpty()) {
                        allVlanNames.addAll(deviceVlanNames);
                    }
                }
            }
        }
        return allVlanNames;
    }

    /**
     * Adds or replaces this device's child bean and rebuilds the parent bean from the current
     * union. It depends on deviceVlanInfoCache already holding the new info, done by
     * updateTreeTable before this call, so the new names are counted.
     */
    private void addDeviceToVlan(DeviceVlansInfo deviceVlansInfo, int vlanIndex) {

        VlanRowBean deviceRowBean = createDeviceRowBean(table.getTableColumnDefinitions(), vlanIndex, deviceVlansInfo);
        Map<DeviceSerial, VlanRowBean> devicesToRowBeansMap = vlanDeviceRowsMap.get(vlanIndex);
        if (devicesToRowBeansMap == null) {
            devicesToRowBeansMap = new LinkedHashMap<DeviceSerial, VlanRowBean>();
            vlanDeviceRowsMap.put(vlanIndex, devicesToRowBeansMap);
        }
        DeviceSerial deviceSerial = deviceVlansInfo.getDeviceInfo().getSerial();
        devicesToRowBeansMap.put(deviceSerial, deviceRowBean);

        Set<String> vlanNames = getAllVlanNames(vlanIndex);

        VlanRowBean vlanRowBean = createVlanRowBean(table.getTableColumnDefinitions(), vlanIndex, vlanNames);
        vlanRowsMap.put(vlanIndex, vlanRowBean);
    }

    /**
     * Expects an entry for vlanIndex to exist; callers pass only indexes from the device's
     * previous info. Once no device is left, the index is dropped from vlanDeviceRowsMap, so
     * createVlanRows stops emitting that parent row.
     */
    private void removeDeviceFromVlan(DeviceSerial deviceSerial, int vlanIndex) {

        Map<DeviceSerial, VlanRowBean> deviceVlanRowBeansMap = vlanDeviceRowsMap.get(vlanIndex);
        deviceVlanRowBeansMap.remove(deviceSerial);

        if (deviceVlanRowBeansMap.isEmpty()) {
            vlanDeviceRowsMap.remove(vlanIndex);
        }

        // The parent bean is rebuilt from the remaining devices, so names reported only by the
        // removed device disappear.
        Set<String> vlanNames = getAllVlanNames(vlanIndex);
        VlanRowBean vlanRowBean = createVlanRowBean(table.getTableColumnDefinitions(), vlanIndex, vlanNames);
        vlanRowsMap.put(vlanIndex, vlanRowBean);
    }

    /**
     * Same steps as addDeviceToVlan, used for a VLAN the device already had. put replaces the old
     * child bean so a changed device name or VLAN names show up, and the parent union is
     * recomputed.
     */
    private void updateDeviceInfoForVlan(DeviceVlansInfo deviceVlansInfo, int vlanIndex) {

        VlanRowBean deviceRowBean = createDeviceRowBean(table.getTableColumnDefinitions(), vlanIndex, deviceVlansInfo);
        Map<DeviceSerial, VlanRowBean> devicesToRowBeansMap = vlanDeviceRowsMap.get(vlanIndex);
        if (devicesToRowBeansMap == null) {
            devicesToRowBeansMap = new LinkedHashMap<DeviceSerial, VlanRowBean>();
            vlanDeviceRowsMap.put(vlanIndex, devicesToRowBeansMap);
        }
        DeviceSerial deviceSerial = deviceVlansInfo.getDeviceInfo().getSerial();
        devicesToRowBeansMap.put(deviceSerial, deviceRowBean);

        Set<String> vlanNames = getAllVlanNames(vlanIndex);


        VlanRowBean vlanRowBean = createVlanRowBean(table.getTableColumnDefinitions(), vlanIndex, vlanNames);
        vlanRowsMap.put(vlanIndex, vlanRowBean);
    }

    /**
     * Regenerates the full row list from the maps: one parent per key of vlanDeviceRowsMap using
     * its vlanRowsMap bean, with one child per device in insertion order. Row objects are new on
     * every call and replace the table's rows.
     */
    private List<TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>> createVlanRows() {

        List<TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>> rows = new ArrayList<TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>>();

        for (Map.Entry<Integer, Map<DeviceSerial, VlanRowBean>> entry : vlanDeviceRowsMap.entrySet()) {

            Integer vlanIndex = entry.getKey();
            VlanRowBean vlanRowBean = vlanRowsMap.get(vlanIndex);

            final Icon icon = null;
            TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn> vlanExpandableRow =
                    new TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>(table.getTableColumnDefinitions(), icon, vlanRowBean);

            rows.add(vlanExpandableRow);

            Map<DeviceSerial, VlanRowBean> deviceToRowBeansMap = entry.getValue();
            for (VlanRowBean deviceRowBean : deviceToRowBeansMap.values()) {
                TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn> deviceRow =
                        new TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>(table.getTableColumnDefinitions(), deviceIcon, deviceRowBean);
                vlanExpandableRow.addChild(deviceRow);
            }
        }

        return rows;
    }

    /**
     * Incremental update for one device. The cache is updated first, and put or remove returns the
     * previous info to diff against. When old and new are equal, rows stays null and the table is
     * not touched, so a router event with unchanged VLANs and device info costs nothing.
     */
    private void updateTreeTable(final DeviceSerial deviceSerial) {
        List<TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>> rows = null;

        synchronized (VLAN_INFO_LOCK) {
            DeviceVlansInfo newVlansInfo = createDeviceVlanInfo(deviceSerial);
            DeviceVlansInfo previousVlansInfo = null;

            if (newVlansInfo != null) {
                previousVlansInfo = deviceVlanInfoCache.put(deviceSerial, newVlansInfo);
            } else {
                previousVlansInfo = deviceVlanInfoCache.remove(deviceSerial);
            }

            if (!Objects.equals(previousVlansInfo, newVlansInfo)) {
                // Three cases: a device gaining VLAN info is added under each of its indexes; a
                // device losing it is removed from each previous index; otherwise the change is
                // applied per index.
                if (previousVlansInfo == null && newVlansInfo != null) {
                    final Map<Integer, Set<String>> deviceVlanIndexToNames = newVlansInfo.getVlanIndexToNameMap();
                    for (Integer vlanIndex : deviceVlanIndexToNames.keySet()) {
                        addDeviceToVlan(newVlansInfo, vlanIndex);
                    }
                } else if (previousVlansInfo != null && newVlansInfo == null) {
                    final Map<Integer, Set<String>> deviceVlanIndexToNames = previousVlansInfo.getVlanIndexToNameMap();
                    for (Integer vlanIndex : deviceVlanIndexToNames.keySet()) {
                        removeDeviceFromVlan(deviceSerial, vlanIndex);
                    }
                } else {

                    final DeviceInfo previousDeviceInfo = previousVlansInfo.getDeviceInfo();
                    final DeviceInfo newDeviceInfo = newVlansInfo.getDeviceInfo();
                    final Map<Integer, Set<String>> previousDeviceVlanIndexToNames = previousVlansInfo.getVlanIndexToNameMap();
                    final Map<Integer, Set<String>> newDeviceVlanIndexToNames = newVlansInfo.getVlanIndexToNameMap();

                    // Indexes in removedVlans lose this device's child bean and those in
                    // addedVlans gain one. Those in commonVlans are rebuilt only when the system
                    // name changed or the name set for that index differs.
                    Set<Integer> removedVlans = CollectionUtils.setDifference(previousDeviceVlanIndexToNames.keySet(), newDeviceVlanIndexToNames.keySet());
                    for (Integer removedVlan : removedVlans) {
                        removeDeviceFromVlan(deviceSerial, removedVlan);
                    }
                    Set<Integer> addedVlans = CollectionUtils.setDifference(newDeviceVlanIndexToNames.keySet(), previousDeviceVlanIndexToNames.keySet());
                    for (Integer addedVlan : addedVlans) {
                        addDeviceToVlan(newVlansInfo, addedVlan);
                    }
                    Set<Integer> commonVlans = CollectionUtils.setIntersection(previousDeviceVlanIndexToNames.keySet(), newDeviceVlanIndexToNames.keySet());

                    boolean hasNewName = !previousDeviceInfo.getSystemName().equals(newDeviceInfo.getSystemName());

                    final Map<Integer, Set<String>> previousVlanIndexToNames = previousVlansInfo.getVlanIndexToNameMap();
                    final Map<Integer, Set<String>> newVlanIndexToNames = newVlansInfo.getVlanIndexToNameMap();

                    for (Integer commonVlan : commonVlans) {
                        final Set<String> previousVlanNames = previousVlanIndexToNames.get(commonVlan);
                        final Set<String> newVlanNames = newVlanIndexToNames.get(commonVlan);
                        if (hasNewName || !previousVlanNames.equals(newVlanNames)) {
                            updateDeviceInfoForVlan(newVlansInfo, commonVlan);
                        }
                    }
                }

                // Rows are rebuilt only when something changed, still under the lock so the maps
                // cannot shift while they are read.
                rows = createVlanRows();
            }
        }

        // The rows list belongs to this call alone, so it is installed outside the lock.
        if (rows != null) {
            table.setRowDataList(rows);
        }
    }

    /**
     * Full rebuild that discards the cache and all row beans; per-device events use
     * updateTreeTable(DeviceSerial) instead.
     */
    private void updateTreeTable() {
        List<TableValueColumnMapperExpandableRow<VlanRowBean.VlanColumn>> rows = getVlanRows(table.getTableColumnDefinitions());
        table.setRowDataList(rows);
    }

    /**
     * Maps each interface or router event to a one-device update. deviceRefreshed is deliberately
     * empty, so routine refreshes do not touch the table, and the router overrides call the
     * superclass before updating.
     */
    private class MonitorModelListener extends AbstractDeviceRefreshListener {

        public MonitorModelListener(HierarchyMonitorModel monitorModel) {
            super(monitorModel);
        }

        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
            updateTreeTable(serial);
        }

        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
            updateTreeTable(serial);
        }

        @Override
        public void routerAdded(RouterMonitorModel router) {
            super.routerAdded(router);
            final DeviceSerial deviceSerial = router.getSerial();
            updateTreeTable(deviceSerial);
        }

        @Override
        public void routerRemoved(DeviceSerial serial) {
            super.routerRemoved(serial);
            updateTreeTable(serial);
        }

        @Override
        public void deviceRefreshed(final RouterMonitorModel device) {
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
            // A null router is ignored because its serial is needed to find the device.
            if (router != null) {
                final DeviceSerial deviceSerial = router.getSerial();
                updateTreeTable(deviceSerial);
            }
        }
    }

    /**
     * Pairs a device with its VLAN index to names map. It is stored as the cache value and
     * compared in updateTreeTable to detect changes.
     */
    @Immutable
    private static class DeviceVlansInfo {

        private final DeviceInfo deviceInfo;
        private final Map<Integer, Set<String>> vlanIndexToNameMap;
        private volatile int hashCode = 0;

        /**
         * Both arguments are rejected when null.
         */
        public DeviceVlansInfo(final DeviceInfo deviceInfo, final Map<Integer, Set<String>> vlanIndexToNameMap) {
            ValidationUtils.checkNull(deviceInfo);
            ValidationUtils.checkNull(vlanIndexToNameMap);
            this.deviceInfo = deviceInfo;
            final Map<Integer, Set<String>> vlanIndexToNameMapCopy = new LinkedHashMap<Integer, Set<String>>(vlanIndexToNameMap.size());
            for (Map.Entry<Integer, Set<String>> entry : vlanIndexToNameMap.entrySet()) {
                Integer vlanIndex = entry.getKey();
                Set<String> vlanNames = new LinkedHashSet<String>(entry.getValue());
                vlanIndexToNameMapCopy.put(vlanIndex, Collections.unmodifiableSet(vlanNames));
            }
            this.vlanIndexToNameMap = vlanIndexToNameMap;
        }

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }

        public Map<Integer, Set<String>> getVlanIndexToNameMap() {
            return vlanIndexToNameMap;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || !getClass().equals(obj.getClass())) {
                return false;
            }
            final DeviceVlansInfo other = (DeviceVlansInfo) obj;
            return getDeviceInfo().equals(other.getDeviceInfo()) && getVlanIndexToNameMap().equals(other.getVlanIndexToNameMap());
        }

        @Override
        public int hashCode() {
            if (hashCode == 0) {
                int hash = 3;
                hash = (13 * hash) + Objects.hashCode(deviceInfo);
                hashCode = (13 * hash) + Objects.hashCode(vlanIndexToNameMap);
            }
            return hashCode;
        }

    }
}

/*
 * Shows the LAN access ports of one device in a sortable Swing table, with a status LED and name,
 * IP addresses, trust, bandwidth, drops and the connected device for each interface. The
 * constructor registers the table with the bandwidth service, the hierarchy monitor model and the
 * config model cache. Each callback drops events for other devices, pushes the new data into
 * LanAccessPortsTableModel and fires a full data-changed refresh. A right-click on a row builds a
 * popup with interface details and CSV export. cleanUp must be called when the table is discarded
 * so that the three listener registrations are removed.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.text.ListToStringParser;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.table.FloatLessThanZeroRenderer;
import com.melritix.lanet.client.ui.table.ToStringParserTableCellRendererImpl;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.ip.port.IpAddressToStringParser;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.remote.dto.BandwidthAndDropsDto;
import com.melritix.lanet.commons.remote.dto.DeviceLanBandwidthDto;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanAccessPortsTable extends SortableTable implements ModelSubscriber, LanBandwidthListener, MonitorModelListener, ConfigModelCacheListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final long serialVersionUID = 4262150427440432460L;
    /**
     * Holds all the data shown; every listener callback writes into it and the popup reads
     * interface names from it by model row.
     */
    private final LanAccessPortsTableModel lanTableModel;
    private final DeviceSerial deviceSerial;
    /**
     * Rebuilt on every right-click for the clicked interface and shown straight away, so it never
     * outlives one click.
     */
    protected JPopupMenu popup;
    private final ClientServices clientServices;
    private final BandwidthService bandwidthService;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final ConfigModelCache configModelCache;
    private final SdfConfigManager configManager;

    // ==============================================
    // Constructors
    // =============================================

    public LanAccessPortsTable(final DeviceSerial deviceSerial, final LanAccessPortsTableModel tableModel,
                               final ClientServices clientServices) {
        super(tableModel);

        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(tableModel);
        ValidationUtils.checkNull(clientServices);

        this.lanTableModel = tableModel;

        this.clientServices = clientServices;
        this.bandwidthService = this.clientServices.getBandwidthService();
        // Each registration here is paired with a removal in cleanUp; without that call the
        // services keep a reference to this table.
        this.bandwidthService.addLanBandwidthListener(deviceSerial, this);

        this.hierarchyMonitorModel = this.clientServices.getHierarchyMonitorModel();
        this.hierarchyMonitorModel.addMonitorModelListener(this);

        this.configModelCache = this.clientServices.getConfigModelCache();
        this.configModelCache.addConfigModelCacheListener(this);

        this.configManager = this.clientServices.getSdfConfigManager();

        this.deviceSerial = deviceSerial;

        this.setColumnAutoResizable(true);
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setFillsViewportHeight(true);
        this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        this.setBackground(Color.white);

        // Starts the table sorted on model column 0, so view rows and model rows differ from the
        // first paint on.
        this.sortColumn(0);

        // Columns are looked up by their header text, so these display names must match what the
        // table model reports as column names.
        this.getColumn(LanAccessPortsTableColumn.INTERFACE_NAME.getDisplayName()).setPreferredWidth(115);
        this.getColumn(LanAccessPortsTableColumn.INTERFACE_NAME.getDisplayName()).setCellRenderer(
                new DefaultTableCellRenderer() {

                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                                   boolean hasFocus, int row, int column) {
                        // The model must put an InterfaceNameAndStatus in this column, or the cast
                        // throws ClassCastException while painting.
                        InterfaceNameAndStatus statusInterfaceNamePair = (InterfaceNameAndStatus) value;
                        JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value,
                                isSelected, hasFocus, row, column);
                        Icon icon;
                        // Maps each interface status to its LED image. A status without a case
                        // here throws during rendering, so a new status value needs a branch.
                        switch (statusInterfaceNamePair.getInterfaceStatus()) {
                            case NORMAL:
                                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
                                break;
                            case CONGESTED:
                                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
                                break;
                            case CRITICAL:
                                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
                                break;
                            case DOWN:
                                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
                                break;
                            case INACTIVE:
                                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
                                break;
                            case LOADING:
                                icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        statusInterfaceNamePair.getInterfaceStatus() + " is not a currently supported value");
                        }
                        cellRendererComponent.setIcon(icon);
                        // Replaces the text the default renderer set from value's toString with
                        // just the interface name, beside the icon.
                        cellRendererComponent.setText(statusInterfaceNamePair.getInterfaceName());
                        return cellRendererComponent;
                    }

                });

        // Renders the ArrayList of addresses as one string joined with ", ", with IPv6 addresses
        // written with compressed zeros; "--" and "Resolving..." are the fallback strings passed
        // to the parser and renderer.
        this.getColumn(LanAccessPortsTableColumn.IP_ADDRESSES.getDisplayName()).setCellRenderer(
                new ToStringParserTableCellRendererImpl(
                        ArrayList.class,
                        new ListToStringParser(
                                5,
                                new IpAddressToStringParser(Ipv6Address.FormatStyle.COMPRESS_ZEROS, "--"),
                                ", "),
                        "Resolving...")
        );

        this.getColumn(LanAccessPortsTableColumn.TRUST.getDisplayName()).setPreferredWidth(115);

        this.getColumn(LanAccessPortsTableColumn.IN_BANDWIDTH.getDisplayName()).setPreferredWidth(130);
        // One renderer instance is shared by the four bandwidth and drops columns.
        FloatLessThanZeroRenderer floatRenderer = new FloatLessThanZeroRenderer();
        this.getColumn(LanAccessPortsTableColumn.IN_BANDWIDTH.getDisplayName()).setCellRenderer(floatRenderer);
        this.getColumn(LanAccessPortsTableColumn.OUT_BANDWIDTH.getDisplayName()).setPreferredWidth(135);
        this.getColumn(LanAccessPortsTableColumn.OUT_BANDWIDTH.getDisplayName()).setCellRenderer(floatRenderer);

        this.getColumn(LanAccessPortsTableColumn.IN_DROPS.getDisplayName()).setCellRenderer(floatRenderer);
        this.getColumn(LanAccessPortsTableColumn.OUT_DROPS.getDisplayName()).setCellRenderer(floatRenderer);

        this.getColumn(LanAccessPortsTableColumn.CONNECTED_DEVICE.getDisplayName()).setPreferredWidth(175);
        this.getColumn(LanAccessPortsTableColumn.CONNECTED_INTERFACE.getDisplayName()).setPreferredWidth(125);

        // Reordering by the user does not break the renderers set above, because they were bound
        // through column identifiers and not through positions.
        this.getTableHeader().setReorderingAllowed(true);

        this.setSortable(true);

        // Only a right-click opens the popup; a left click keeps normal selection handling.
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (e == null) {
                    return;
                }
                if (e.getPoint() == null) {
                    return;
                }
                if (SwingUtilities.isRightMouseButton(e)) {
                    // rowAtPoint gives -1 for clicks below the last row, which is possible because
                    // the table fills the viewport height.
                    int row = rowAtPoint(e.getPoint());
                    if (row != -1) {
                        // Converts the view row to a model row, since sorting reorders rows. For
                        // example, view row 0 may show model row 3 after a sort, and using 0
                        // directly would pick the wrong interface.
                        int modelRow = getActualRowAt(row);
                        String interfaceName = lanTableModel.getInterfaceName(modelRow);
                        createRightClickPopup(interfaceName);
                        popup.show(LanAccessPortsTable.this, e.getX(), e.getY());
                    }
                }
            }
        });
    }

    /**
     * Delegates unchanged to the SortableTable lookup, so the per-column renderers set in the
     * constructor apply.
     */
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer cellRenderer = super.getCellRenderer(row, column);

        return cellRenderer;
    }

    /**
     * Captures the interface name in the details action, so each popup acts only on the row that
     * was clicked.
     */
    private void createRightClickPopup(final String interfaceName) {
        popup = new JPopupMenu();
        Action showInterfaceDetailsAction = new AbstractAction("Show Interface Details") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                LanAccessPortsTable.this.clientServices.getClientActions()
                        .handleShowInterfaceConsole(UiUtils.getParentWindow(LanAccessPortsTable.this),
                                LanAccessPortsTable.this.deviceSerial, interfaceName, false);

            }
        };
        DeviceSettings deviceSettings = this.configManager.getDeviceSettings(deviceSerial);
        // The details action is enabled only when settings exist for the device and it is not
        // monitor-only; null settings disable it.
        final boolean isConfiguredDevice = deviceSettings != null ? !deviceSettings.isMonitorOnly() : false;
        showInterfaceDetailsAction.setEnabled(isConfiguredDevice);
        popup.add(showInterfaceDetailsAction);

        // The export action opens a chooser in the application data directory with a single csv
        // filter and no accept-all filter, then hands it to saveData.
        popup.add(new AbstractAction("Export Data") {

            @Override
            public void actionPerformed(final ActionEvent ae) {
                final JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setCurrentDirectory(LanAccessPortsTable.this.clientServices.getFileLocations().getAppDataDir());
                final GenericFileFilter filter = new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);
                saveData(chooser);
            }
        });

    }

    /**
     * Asks for a target file, forces the extension of the active filter, confirms any overwrite
     * and then lets the table model write the data.
     */
    private void saveData(final JFileChooser chooser) {
        int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                // The cast relies on the chooser offering only the GenericFileFilter added by the
                // export action, since accept-all is disabled.
                String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
                String fileName = file.getAbsolutePath();
                // Adds the extension when it is missing: "ports" becomes "ports.csv", "ports."
                // becomes "ports.csv", and "ports.csv" stays as it is.
                if (!fileName.endsWith("." + ext)) {
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }
                if (file.exists())
                {
                    // A response of 1 is treated as declining the overwrite; any other response
                    // goes on to write over the existing file.
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (response == 1) {
                        // Overwrite declined: ask for another file instead of writing this one
                        saveData(chooser);
                        return;
                    }
                }
                // The writing itself and its error reporting belong to the model; only
                // HeadlessException from the dialogs is caught here.
                this.lanTableModel.saveData(UiUtils.getParentWindow(this), file);
            } catch (HeadlessException e) {
                JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Save Data Counts",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // ==============================================
    // ModelSubscriber methods
    // =============================================

    public void update(ModelEvent event) {
        // NOOP
    }

    // ==============================================
    // LanBandwidthListener methods
    // ==============================================

    @Override
    public void lanBandwidthEvent(final LanBandwidthEvent event) {
        // Work on the table model is wrapped so that it can be run on the event dispatch thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                // An event can carry bandwidth for several devices; only the entries for this
                // table's serial are applied, one interface at a time.
                for (DeviceLanBandwidthDto bandwidthDto : event.getDeviceLanBandwidthDtos()) {
                    if (deviceSerial.equals(bandwidthDto.getDeviceSerial())) {
                        for (Map.Entry<String, BandwidthAndDropsDto> entry : bandwidthDto.getIfNameBandwidthMap()
                                .entrySet()) {
                            String interfaceName = entry.getKey();
                            BandwidthAndDropsDto bandwidth = entry.getValue();
                            lanTableModel.updateBandwidthValues(interfaceName, bandwidth);
                            changed = true;
                        }
                    }

                }
                // Refreshes only when at least one interface of this device was updated; an event
                // with no matching device or with empty maps leaves the table untouched.
                if (changed) {
                    lanTableModel.fireTableDataChanged();
                    repaint();
                }
            }
        };
        // Runs at once when already on the event dispatch thread, otherwise queues the update, so
        // the model is changed only on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Removes child components and undoes the three listener registrations made in the
     * constructor; the table should not be used after this call.
     */
    public void cleanUp() {
        removeAll();
        this.bandwidthService.removeLanBandwidthListener(deviceSerial, this);
        this.hierarchyMonitorModel.removeMonitorModelListener(this);
        this.configModelCache.removeConfigModelCacheListener(this);
    }

    // ==============================================
    // MonitorModelListener methods
    // ==============================================

    @Override
    public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
    }

    /**
     * Interface add and remove events are ignored; rows change only through status, info and
     * configuration updates.
     */
    @Override
    public void interfaceRemoved(DeviceSerial serial, String interfceName) {

    }

    @Override
    public void routerStatusChanged(RouterMonitorModel monitorModel, DeviceSerial deviceSerial) {
    }

    /**
     * Status and info changes for this device go through the same path: the model updates the row
     * for that interface, then the whole table is redrawn.
     */
    @Override
    public void interfaceStatusChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce) {
        if (this.deviceSerial.equals(deviceSerial)) {
            this.lanTableModel.updateInterface(interfce);
            this.lanTableModel.fireTableDataChanged();
        }
    }

    @Override
    public void interfaceInfoChanged(DeviceSerial deviceSerial, InterfaceMonitorModel interfce) {
        if (this.deviceSerial.equals(deviceSerial)) {
            this.lanTableModel.updateInterface(interfce);
            this.lanTableModel.fireTableDataChanged();
        }
    }

    /**
     * Configuration changes are matched on the serial of the router model, not on a separate
     * serial argument.
     */
    @Override
    public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel monitorModel) {
        if (this.deviceSerial.equals(monitorModel.getSerial())) {
            // The supplier delays the call to getSystemName until debug logging is actually
            // enabled.
            LOGGER.debug("interfaceRouterMonitorModelInfoChanged: {}", () -> monitorModel.getSystemName());
            this.lanTableModel.setInterfaceConfiguration(monitorModel.getInterfaceConfiguration());
            this.lanTableModel.fireTableDataChanged();
        }
    }

    /**
     * Router, service policy and route map events carry nothing this table shows, so they are
     * ignored.
     */
    @Override
    public void routerAdded(RouterMonitorModel router) {
    }

    @Override
    public void routerRemoved(DeviceSerial deviceSerial) {
    }

    @Override
    public void servicePolicyChanged(DeviceSerial deviceSerial, String interfaceName, ServicePolicyMonitorModel servicePolicy,
                                     InterfaceDirection direction) {
    }

    @Override
    public void routeMapChanged(DeviceSerial deviceSerial, String interfaceName, RouteMapMonitorModel routeMap) {
    }

    // ==============================================
    // ConfigModelCacheListener methods
    // ==============================================

    @Override
    public void configModelCacheEvents(List<ConfigModelCacheEvent> configModelCacheEvents) {
        // Events are processed in list order, so when several events concern this device the last
        // one decides the config model, and each one triggers a refresh.
        for (ConfigModelCacheEvent event : configModelCacheEvents) {
            if (this.deviceSerial.equals(event.getDeviceSerial())) {
                ConfigModel configModel = null;
                // Only the two LOADED types carry a usable model; any other type leaves
                // configModel null, which clears the model's configuration.
                switch (event.getType()) {
                    case LOADED_CHANGED:
                    case LOADED_UNCHANGED:
                        configModel = event.getConfigModel();
                        break;
                    default:
                        break;
                }

                this.lanTableModel.setConfigModel(configModel);
                this.lanTableModel.fireTableDataChanged();
            }
        }
    }

    /**
     * VLAN add, remove and change events are ignored by this table.
     */
    @Override
    public void vlanAdded(DeviceSerial deviceSerial, VlanMonitorModel vlanMonitorModel) {
    }

    @Override
    public void vlanRemoved(DeviceSerial deviceSerial, VlanMonitorModel vlanMonitorModel) {
    }

    @Override
    public void vlanChanged(DeviceSerial deviceSerial, VlanMonitorModel vlanMonitorModel) {
    }

    @Override
    public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
        // The connection details are not passed on; when this device is among the changed keys,
        // the table is only told to redraw from its model.
        if (changedDeviceIfConnectionsMap.containsKey(deviceSerial)) {
            lanTableModel.fireTableDataChanged();
        }
    }
}

/*
 * Shows per-interface QoS queue threshold counters for one device in a sortable, single-selection
 * JIDE table whose rows come from a LanQosDefaultQueueThresholdTableModel. The constructor sizes
 * the columns, attaches renderers that show interface names and format packet counts and rates,
 * and registers the table as a listener on the client's hierarchy monitor model, which cleanUp
 * removes again. A right click maps the clicked view row back to a model row, reads its interface
 * name and rebuilds the popup menu around it. The menu can open the interface console or export
 * the model's rows to a CSV file through saveData.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.PacketsDisplayFormatter;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.ui.netflow.renderer.DisplayFormatterCellRenderer;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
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

/**
 * Extends SortableTable, so the view can be sorted while the model keeps its own row order; code
 * that reads the model from a click must translate view rows with getActualRowAt first.
 */
public class LanQosDefaultQueueThresholdTable extends SortableTable implements ModelSubscriber,
        MonitorModelListener {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 4262150427440432460L;

    /**
     * Same model passed to super, kept with its own type so the mouse handler and saveData can
     * call model-specific methods.
     */
    private final LanQosDefaultQueueThresholdTableModel tableModel;
    /**
     * Null until the first right click; createRightClickPopup replaces it on every right click and
     * the mouse listener then shows it.
     */
    protected JPopupMenu popup;
    private final DeviceSerial deviceSerial;
    private final ClientServices clientServices;
    /**
     * Fetched once in the constructor so that cleanUp removes the listener from the same object it
     * was added to.
     */
    private final HierarchyMonitorModel hierarchyMonitorModel;
    /**
     * Shared by the renderers of the Total Packets Enqueued and Total Packets Dropped columns; the
     * rate formatter below serves the two rate columns.
     */
    private final DisplayFormatter PACKETS_FORMATTER = new PacketsDisplayFormatter(1);
    private final DisplayFormatter PACKET_RATE_FORMATTER = new PacketRateDisplayFormatter(1);

    public LanQosDefaultQueueThresholdTable(LanQosDefaultQueueThresholdTableModel tableModel,
                                            DeviceSerial deviceSerial,
                                            ClientServices clientServices) {
        super(tableModel);

        // Java requires super(...) to come first, so these checks run only after the superclass
        // has already been handed the model.
        ValidationUtils.checkNull(tableModel);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(clientServices);

        this.tableModel = tableModel;
        this.deviceSerial = deviceSerial;
        this.clientServices = clientServices;

        this.hierarchyMonitorModel = this.clientServices.getHierarchyMonitorModel();

        // Pair with cleanUp, which removes this same listener from the hierarchy monitor model.
        hierarchyMonitorModel.addMonitorModelListener(this);

        setColumnAutoResizable(true);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setFillsViewportHeight(true);
        setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setBackground(Color.white);

        sortColumn(9, true, false);

        // Columns are looked up by display name, which matches because the model's getColumnName
        // returns each enum constant's display name as the header value.
        getColumn(LanQosDefaultQueueThresholdTableColumn.INTERFACE_NAME.getDisplayName()).setPreferredWidth(115);
        getColumn(LanQosDefaultQueueThresholdTableColumn.INTERFACE_NAME.getDisplayName()).setCellRenderer(
                new DefaultTableCellRenderer() {
                    @Override
                    public Component getTableCellRendererComponent(
                            JTable table,
                            Object value,
                            boolean isSelected,
                            boolean hasFocus,
                            int row, int column) {

                        // The model returns an InterfaceNameAndStatus when the interface name is
                        // known and the ifIndex as a String otherwise, so the label has to handle
                        // both forms.
                        String label;
                        if (value instanceof InterfaceNameAndStatus) {
                            label = ((InterfaceNameAndStatus) value).getInterfaceName();
                        } else {
                            label = value.toString();
                        }

                        // The superclass call sets colours, the focus border and text from
                        // value.toString(); setText afterwards replaces that text with the plain
                        // label.
                        JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(
                                table, value, isSelected, hasFocus, row, column);
                        cellRendererComponent.setText(label);
                        return cellRendererComponent;
                    }
                });
        getColumn(LanQosDefaultQueueThresholdTableColumn.TRUST.getDisplayName()).setPreferredWidth(70);
        getColumn(LanQosDefaultQueueThresholdTableColumn.PORT_TYPE.getDisplayName()).setPreferredWidth(70);
        getColumn(LanQosDefaultQueueThresholdTableColumn.QUEUE_ID.getDisplayName()).setPreferredWidth(70);
        getColumn(LanQosDefaultQueueThresholdTableColumn.THRESHOLD.getDisplayName()).setPreferredWidth(70);
        getColumn(LanQosDefaultQueueThresholdTableColumn.ENQUEUE.getDisplayName()).setPreferredWidth(70);
        getColumn(LanQosDefaultQueueThresholdTableColumn.DROPPED.getDisplayName()).setPreferredWidth(70);
        getColumn(LanQosDefaultQueueThresholdTableColumn.ENQUEUE_RATE.getDisplayName()).setPreferredWidth(70);
        getColumn(LanQosDefaultQueueThresholdTableColumn.DROP_RATE.getDisplayName()).setPreferredWidth(70);

        getColumn(LanQosDefaultQueueThresholdTableColumn.ENQUEUE.getDisplayName()).setCellRenderer(
                new DisplayFormatterCellRenderer(PACKETS_FORMATTER));
        getColumn(LanQosDefaultQueueThresholdTableColumn.DROPPED.getDisplayName()).setCellRenderer(
                new DisplayFormatterCellRenderer(PACKETS_FORMATTER));
        getColumn(LanQosDefaultQueueThresholdTableColumn.ENQUEUE_RATE.getDisplayName()).setCellRenderer(
                new DisplayFormatterCellRenderer(PACKET_RATE_FORMATTER));
        getColumn(LanQosDefaultQueueThresholdTableColumn.DROP_RATE.getDisplayName()).setCellRenderer(
                new DisplayFormatterCellRenderer(PACKET_RATE_FORMATTER));
        getTableHeader().setReorderingAllowed(true);

        setSortable(true);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent mouseEvent) {
                if (mouseEvent == null) {
                    return;
                }
                if (mouseEvent.getPoint() != null) {
                    if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                        // rowAtPoint gives a view row; getActualRowAt turns it into the model row,
                        // so after sorting the popup acts on the record that was actually clicked.
                        int row = LanQosDefaultQueueThresholdTable.this.getActualRowAt(
                                LanQosDefaultQueueThresholdTable.this.rowAtPoint(mouseEvent.getPoint()));
                        // A result of -1 means no row was resolved from the click, so no popup is
                        // shown.
                        if (row != -1) {
                            // Model column 0 is INTERFACE_NAME, the first enum constant, whatever
                            // order the user has dragged the header columns into.
                            final Object nameValue = tableModel.getValueAt(row, 0);
                            final String interfaceName = nameValue instanceof InterfaceNameAndStatus
                                    ? ((InterfaceNameAndStatus) nameValue).getInterfaceName() : String.valueOf(nameValue);
                            // The popup is rebuilt on every click so that its actions capture this
                            // row's interface name.
                            createRightClickPopup(interfaceName);
                            popup.show(LanQosDefaultQueueThresholdTable.this, mouseEvent.getX(), mouseEvent.getY());
                        }
                    }
                }
            }
        });
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return super.getCellRenderer(row, column);
    }

    /**
     * Builds a fresh menu into the popup field; the caller must show it afterwards.
     */
    private void createRightClickPopup(String interfaceName) {
        // Settings are read each time the popup is built, so a change to monitor-only mode takes
        // effect on the next right click.
        DeviceSettings deviceSettings = clientServices.getSdfConfigManager().getDeviceSettings(deviceSerial);
        popup = new JPopupMenu();
        Action showInterfaceDetailsAction = new AbstractAction("Show Interface Details") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                clientServices.getClientActions().handleShowInterfaceConsole(UiUtils.getParentWindow(LanQosDefaultQueueThresholdTable.this), deviceSerial, interfaceName, false);
            }
        };

        // Show Interface Details is disabled when the device has no settings or is monitor-only;
        // Export Data stays enabled.
        showInterfaceDetailsAction.setEnabled(deviceSettings != null && !deviceSettings.isMonitorOnly());
        popup.add(showInterfaceDetailsAction);
        popup.add(new AbstractAction("Export Data") {
            @Override
            public void actionPerformed(ActionEvent ae) {

                final JFileChooser chooser = new JFileChooser();
                // Turning off the accept-all filter leaves the CSV filter as the only choice,
                // which lets saveData cast getFileFilter to GenericFileFilter.
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setCurrentDirectory(clientServices.getFileLocations().getAppDataDir());

                GenericFileFilter filter = new GenericFileFilter();
                filter.setExtension("csv");
                filter.setDescription("*.csv");

                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);

                saveData(chooser);
            }
        });
    }

    /**
     * Shows the save dialog, turns the chosen name into a .csv file, confirms any overwrite and
     * hands the file to the model, which writes the rows.
     */
    private void saveData(JFileChooser chooser) {
        int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();

                // get default extension
                String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();

                String fileName = file.getAbsolutePath();

                // add default extension if not already present
                if (!fileName.endsWith("." + ext)) {
                    // With ext csv, "report" becomes "report.csv", "report." becomes "report.csv"
                    // rather than "report..csv", and "report.csv" is left as chosen.
                    if (fileName.endsWith(".")) {
                        file = new File(fileName + ext);
                    } else {
                        file = new File(fileName + "." + ext);
                    }
                }

                // prompt user before overwriting an existing file
                if (file.exists()) {
                    // A response of 1 reopens the chooser by calling saveData again, and the
                    // chooser keeps its directory and filter; any other response goes on to
                    // overwrite the file.
                    int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (response == 1) {
                        saveData(chooser);
                        return;
                    }
                }
                // Writing, and the dialog for any I/O error, are handled by the model's saveData.
                tableModel.saveData(UiUtils.getParentWindow(this), file);
            } catch (HeadlessException e) {
                // HeadlessException can come from the overwrite confirmation dialog inside the
                // try; I/O errors are reported by the model instead.
                JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Save Data Counts", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Empty body: model events delivered to this subscriber change nothing in the table.
     */
    public void update(ModelEvent event) {
    }

    /**
     * removeAll drops child components; removing the listener stops the hierarchy monitor model
     * from calling back into a discarded table.
     */
    public void cleanUp() {
        removeAll();
        hierarchyMonitorModel.removeMonitorModelListener(this);
    }

    /**
     * Every MonitorModelListener callback from here to the end of the class has an empty body, so
     * interface, router, policy, route-map and VLAN events leave the rows unchanged; rows change
     * only through the table model.
     */
    @Override
    public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
    }

    @Override
    public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
    }

    @Override
    public void routerStatusChanged(RouterMonitorModel routerMonitorModel, DeviceSerial serial) {
    }

    @Override
    public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfaceMonitorModel) {
    }

    @Override
    public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfaceMonitorModel) {
    }

    @Override
    public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel routerMonitorModel) {
    }

    @Override
    public void routerAdded(RouterMonitorModel router) {
    }

    @Override
    public void routerRemoved(DeviceSerial serial) {
    }

    @Override
    public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction) {
    }

    @Override
    public void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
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

    /**
     * Connection changes are ignored in the same way as the other callbacks.
     */
    @Override
    public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
    }
}

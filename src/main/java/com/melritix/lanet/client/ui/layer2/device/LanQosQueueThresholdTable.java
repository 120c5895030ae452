/*
 * Shows one device's QoS queue-threshold rows in a sortable, single-selection JIDE table backed by
 * LanQosQueueThresholdTableModel, with fixed column widths and formatted drop counters. The
 * constructor registers the table as a listener on the client's hierarchy monitor model, and
 * cleanUp removes that registration. A right click maps the clicked view row to a model row, reads
 * that row's interface name and builds a fresh popup offering the interface console and a CSV
 * export. The export runs through a file chooser limited to csv and confirms overwrites before the
 * model writes the filtered rows.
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

public class LanQosQueueThresholdTable extends SortableTable implements ModelSubscriber, MonitorModelListener {
   
   private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 4262150427440432460L;
	   
	/**
	 * Keeps the concrete model type so the mouse handler and the export can call model-specific
	 * methods such as saveData.
	 */
	private final LanQosQueueThresholdTableModel tableModel;
	
	/**
	 * Rebuilt on every right click by createRightClickPopup, so it only holds the menu for the
	 * most recently clicked interface.
	 */
	protected JPopupMenu popup;
	
	private final DeviceSerial deviceSerial;
	private final ClientServices clientServices;

	/**
	 * Fetched once in the constructor so that cleanUp removes the listener from the same instance
	 * it was added to.
	 */
	private final HierarchyMonitorModel hierarchyMonitorModel;
	
	/**
	 * Used by the cell renderers of the total-drops and drop-rate columns set up in the
	 * constructor.
	 */
	private final DisplayFormatter PACKETS_FORMATTER = new PacketsDisplayFormatter(1);
	private final DisplayFormatter PACKET_RATE_FORMATTER = new PacketRateDisplayFormatter(1);

	/**
	 * Creates the queue threshold table for a device.
	 *
	 * @param tableModel The table model for this (must not be null).
	 */
	public LanQosQueueThresholdTable(LanQosQueueThresholdTableModel tableModel, DeviceSerial deviceSerial, ClientServices clientServices) {
		// The call to super must come first, so the null checks below run only after the
		// superclass has received the model.
		super(tableModel);
		
		ValidationUtils.checkNull(tableModel);
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(clientServices);
		
		this.tableModel = tableModel;
		this.deviceSerial = deviceSerial;
		this.clientServices = clientServices;
		
		hierarchyMonitorModel = this.clientServices.getHierarchyMonitorModel();
		hierarchyMonitorModel.addMonitorModelListener(this);

		setColumnAutoResizable(true);
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setFillsViewportHeight(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setBackground(Color.white);
		// Column index 7 is DROP_RATE in the column enum's declaration order, so the table opens
		// sorted on drop rate.
		sortColumn(7, true, false);

		// Columns are looked up by display name because the model's getColumnName returns the enum
		// display names, which become the column identifiers.
		getColumn(LanQosQueueThresholdTableColumn.INTERFACE_NAME.getDisplayName()).setPreferredWidth(115);
		// The interface column holds either an InterfaceNameAndStatus wrapper or, when no name is
		// known, the ifIndex as text. This renderer shows the bare name for the wrapper and
		// toString for any other value, and leaves a null cell as the default renderer set it.
		getColumn(LanQosDefaultQueueThresholdTableColumn.INTERFACE_NAME.getDisplayName()).setCellRenderer(new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    		if (value != null) {
	    			if (value instanceof InterfaceNameAndStatus) {
		    			InterfaceNameAndStatus statusInterfaceNamePair = (InterfaceNameAndStatus) value;
		    			cellRendererComponent.setText(statusInterfaceNamePair.getInterfaceName());
		    		} else {
		    			cellRendererComponent.setText(value.toString());
		    		}
	    		}
				return cellRendererComponent;
			}
		});
		getColumn(LanQosQueueThresholdTableColumn.PORT_TYPE.getDisplayName()).setPreferredWidth(70);
		getColumn(LanQosQueueThresholdTableColumn.TRUST.getDisplayName()).setPreferredWidth(70);
		getColumn(LanQosQueueThresholdTableColumn.DIRECTION.getDisplayName()).setPreferredWidth(70);
		getColumn(LanQosQueueThresholdTableColumn.QUEUE.getDisplayName()).setPreferredWidth(70);
		getColumn(LanQosQueueThresholdTableColumn.THRESHOLD.getDisplayName()).setPreferredWidth(70);
		getColumn(LanQosQueueThresholdTableColumn.TOTAL_DROPS.getDisplayName()).setPreferredWidth(125);
		getColumn(LanQosQueueThresholdTableColumn.TOTAL_DROPS.getDisplayName()).setCellRenderer(new DisplayFormatterCellRenderer(PACKETS_FORMATTER));
		getColumn(LanQosQueueThresholdTableColumn.DROP_RATE.getDisplayName()).setPreferredWidth(100);
		getColumn(LanQosQueueThresholdTableColumn.DROP_RATE.getDisplayName()).setCellRenderer(new DisplayFormatterCellRenderer(PACKET_RATE_FORMATTER));
		getColumn(LanQosQueueThresholdTableColumn.COS_MAP.getDisplayName()).setPreferredWidth(175);
		getColumn(LanQosQueueThresholdTableColumn.DSCP_RANGE.getDisplayName()).setPreferredWidth(125);
		getTableHeader().setReorderingAllowed(true);
		setSortable(true);
		
		addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
            	
            	if (mouseEvent == null) {
            		return;
            	}
            	
            	if (mouseEvent.getPoint() == null) {
            		return;
            	}
				
				// Only right clicks open the menu; other clicks fall through to normal selection
				// handling.
				if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                    // rowAtPoint gives a view row, which differs from the model row once the table
                    // is sorted; getActualRowAt maps it back so the menu acts on the interface
                    // under the cursor.
                    final int row = getActualRowAt(rowAtPoint(mouseEvent.getPoint()));

                    // A click below the last row yields -1, and no menu is shown.
                    if (row == -1) {
                        return;
                    }

                    // Column 0 is INTERFACE_NAME, so a row whose ifIndex 12 has no stored name
                    // yields the name "12" here.
                    final Object interfaceValue = tableModel.getValueAt(row, 0);
                    final String interfaceName = interfaceValue instanceof InterfaceNameAndStatus
                            ? ((InterfaceNameAndStatus) interfaceValue).getInterfaceName() : String.valueOf(interfaceValue);

                    createRightClickPopup(interfaceName);
                    popup.show(LanQosQueueThresholdTable.this, mouseEvent.getX(), mouseEvent.getY());
                }
            }
        });
	}
	
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		return super.getCellRenderer(row, column);
	}
	
	/**
	 * Builds a new menu for the given interface each time, so the console action captures that
	 * name and the device settings read at click time.
	 */
	private void createRightClickPopup(final String interfaceName) {
		final DeviceSettings deviceSettings = clientServices.getSdfConfigManager().getDeviceSettings(deviceSerial);
    	popup = new JPopupMenu();
    	
    	Action showInterfaceDetailsAction = new AbstractAction("Show Interface Details") {

			@Override
			public void actionPerformed(ActionEvent ae) {					
				clientServices.getClientActions().handleShowInterfaceConsole(UiUtils.getParentWindow(LanQosQueueThresholdTable.this), deviceSerial, interfaceName, false);
			}
		};
		// Interface details are enabled only when settings exist for the device and it is not
		// monitor-only; otherwise the item is shown disabled.
		showInterfaceDetailsAction.setEnabled(deviceSettings != null && !deviceSettings.isMonitorOnly());
		popup.add(showInterfaceDetailsAction);
		popup.add (new AbstractAction ("Export Data")
        {
			@Override
			public void actionPerformed(ActionEvent ae)
            {
				final JFileChooser chooser = new JFileChooser();
				// With the accept-all filter off and only the csv filter added, the chooser's
				// selected filter is a GenericFileFilter, which the cast in saveData relies on.
				chooser.setAcceptAllFileFilterUsed(false);
				
				chooser.setCurrentDirectory(clientServices.getFileLocations().getAppDataDir());
				   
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
	 * Shows the save dialog, makes the chosen name end in the filter's extension, asks before
	 * overwriting, then writes through the model; cancelling the dialog writes nothing.
	 */
	private void saveData(JFileChooser chooser) {
		int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File file = chooser.getSelectedFile();
				String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();
				String fileName = file.getAbsolutePath();

				// Adds the extension when it is missing: "drops" becomes "drops.csv", "drops."
				// becomes "drops.csv", and "drops.csv" stays as it is.
				if (!fileName.endsWith("." + ext)) {
					if (fileName.endsWith(".")) {
						file = new File(fileName + ext);
					} else {
						file = new File(fileName + "." + ext);
					}
				}

				if (file.exists()) {
					int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());

					// Declining reopens the same chooser recursively until a name is accepted or
					// the dialog is cancelled; the return keeps this call from writing the
					// declined file.
					if (response == JOptionPane.NO_OPTION) {
						// let the user pick another file instead of overwriting this one
						saveData(chooser);
						return;
					}
				}

				// The model reports its own I/O errors, so only HeadlessException from the dialogs
				// is caught here.
				tableModel.saveData(UiUtils.getParentWindow(this), file);
			} catch (HeadlessException e) {
				JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Save Data Counts", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	@Override
	public void update(ModelEvent event) {}
	
	/**
	 * Undoes the listener registration made in the constructor; call it when the table is
	 * discarded, or the registration stays in place.
	 */
	public void cleanUp(){
	   this.removeAll();
	   hierarchyMonitorModel.removeMonitorModelListener(this);
	}
	
	/**
	 * These monitor-model callbacks all ignore their events; rows change only through the model's
	 * setData and setFilter.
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
	public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {		
	}

	@Override
	public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {		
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

	@Override
	public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
	}
}

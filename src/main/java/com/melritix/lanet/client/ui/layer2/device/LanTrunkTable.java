/*
 * Shows the LAN trunk interfaces of one device in a sortable Swing table and keeps the rows
 * current from three live sources: the bandwidth service, the hierarchy monitor model and the
 * config model cache. The constructor registers this table with all three sources. Each callback
 * ignores events for other devices, pushes the new data into LanTrunkTableModel and fires a full
 * data-changed refresh. Columns are located by their LanTrunkTableColumn display names, so the
 * model's column identifiers must match those names. A right click builds a fresh popup for the
 * clicked row, offering interface details and CSV export, and cleanUp removes the three listener
 * registrations.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.table.FloatLessThanZeroRenderer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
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
import org.apache.logging.log4j.util.Supplier;

public class LanTrunkTable extends SortableTable implements ModelSubscriber, LanBandwidthListener, MonitorModelListener,
		ConfigModelCacheListener {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 4262150427440432460L;
	/**
	 * The same model passed to super, kept with its own type so the callbacks can reach its update
	 * methods.
	 */
	private final LanTrunkTableModel lanTableModel;
	private final DeviceSerial deviceSerial;
	/**
	 * Rebuilt on every right click by createRightClickPopup, so it holds actions bound to the most
	 * recently clicked interface.
	 */
	protected JPopupMenu popup;
	private final ClientServices clientServices;
	private final BandwidthService bandwidthService;
	private final HierarchyMonitorModel hierarchyMonitorModel;
	private final ConfigModelCache configModelCache;
	private final SdfConfigManager configManager;

	/**
	 * The three listener registrations made here are undone only by cleanUp.
	 */
	public LanTrunkTable(DeviceSerial deviceSerial, LanTrunkTableModel tableModel, ClientServices clientServices) {
		super(tableModel);
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(tableModel);
		ValidationUtils.checkNull(clientServices);
		this.lanTableModel = tableModel;
		this.clientServices = clientServices;
		this.bandwidthService = this.clientServices.getBandwidthService();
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
		// Starts the view sorted on column 0.
		this.sortColumn(0);

		// JTable.getColumn looks columns up by identifier and throws IllegalArgumentException when
		// none matches, so renaming a display name without matching the model breaks construction
		// here.
		this.getColumn(LanTrunkTableColumn.INTERFACE_NAME.getDisplayName()).setPreferredWidth(115);
		this.getColumn(LanTrunkTableColumn.INTERFACE_NAME.getDisplayName())
				.setCellRenderer(new DefaultTableCellRenderer() {

					@Override
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {

						// The model is expected to supply an InterfaceNameAndStatus for this
						// column. A null value keeps the default empty rendering, and any other
						// type fails on the cast.
						InterfaceNameAndStatus statusInterfaceNamePair = (InterfaceNameAndStatus) value;
						JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value,
								isSelected, hasFocus, row, column);

						if (statusInterfaceNamePair != null) {
							Icon icon = null;
							// Every status value needs its own case because the default branch
							// throws during painting, so a new status must get an icon here.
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
								throw new IllegalArgumentException(statusInterfaceNamePair.getInterfaceStatus()
										+ " is not a currently supported value");
							}
							cellRendererComponent.setIcon(icon);
							// Replaces the text the superclass took from the pair's toString with
							// the bare interface name.
							cellRendererComponent.setText(statusInterfaceNamePair.getInterfaceName());
						}

						return cellRendererComponent;
					}
				});
		this.getColumn(LanTrunkTableColumn.TRUST.getDisplayName()).setPreferredWidth(115);

		this.getColumn(LanTrunkTableColumn.IN_BANDWIDTH.getDisplayName()).setPreferredWidth(130);
		// One renderer instance is shared by the four numeric columns and renders each of their
		// cells in turn.
		FloatLessThanZeroRenderer floatRenderer = new FloatLessThanZeroRenderer();
		this.getColumn(LanTrunkTableColumn.IN_BANDWIDTH.getDisplayName()).setCellRenderer(floatRenderer);
		this.getColumn(LanTrunkTableColumn.OUT_BANDWIDTH.getDisplayName()).setPreferredWidth(135);
		this.getColumn(LanTrunkTableColumn.OUT_BANDWIDTH.getDisplayName()).setCellRenderer(floatRenderer);
		this.getColumn(LanTrunkTableColumn.IN_DROPS.getDisplayName()).setCellRenderer(floatRenderer);
		this.getColumn(LanTrunkTableColumn.OUT_DROPS.getDisplayName()).setCellRenderer(floatRenderer);

		this.getColumn(LanTrunkTableColumn.CONNECTED_DEVICE.getDisplayName()).setPreferredWidth(175);

		this.getColumn(LanTrunkTableColumn.CONNECTED_INTERFACE.getDisplayName()).setPreferredWidth(125);

		// Reordering does not affect the lookups above, which go by identifier, not by position.
		this.getTableHeader().setReorderingAllowed(true);

		this.setSortable(true);

		// add mouse listener for right click popup
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent == null) {
					return;
				}

				if (mouseEvent.getPoint() == null) {
					return;
				}

				if (SwingUtilities.isRightMouseButton(mouseEvent)) {
					int row = rowAtPoint(mouseEvent.getPoint());

					// rowAtPoint returns -1 for a click below the last row, which the table can
					// receive because it fills the viewport height.
					if (row != -1) {

						// Converts the view row to the model row. Once the table is sorted, view
						// row 0 may be any model row, so without this step the popup would target
						// the wrong interface.
						int modelRow = getActualRowAt(row);
						String interfaceName = lanTableModel.getInterfaceName(modelRow);
						createRightClickPopup(interfaceName);
						popup.show(LanTrunkTable.this, mouseEvent.getX(), mouseEvent.getY());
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
	 * Each call replaces the popup field, and both actions capture the given interface name and
	 * this table's device serial.
	 */
	private void createRightClickPopup(String interfaceName) {
		popup = new JPopupMenu();

		Action showInterfaceDetailsAction = new AbstractAction("Show Interface Details") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				LanTrunkTable.this.clientServices.getClientActions().handleShowInterfaceConsole(
						UiUtils.getParentWindow(LanTrunkTable.this), deviceSerial, interfaceName, false);
			}
		};
		DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
		// When no settings are on record, the details action is disabled, the same as for a
		// monitor-only device.
		boolean isConfiguredDevice = deviceSettings != null ? !deviceSettings.isMonitorOnly() : false;
		showInterfaceDetailsAction.setEnabled(isConfiguredDevice);
		popup.add(showInterfaceDetailsAction);

		AbstractAction exportDataAction = new AbstractAction("Export Data") {
			@Override
			public void actionPerformed(ActionEvent ae) {
				JFileChooser chooser = new JFileChooser();
				chooser.setAcceptAllFileFilterUsed(false);

				// start in the application data directory
				chooser.setCurrentDirectory(LanTrunkTable.this.clientServices.getFileLocations().getAppDataDir());

				GenericFileFilter filter = new GenericFileFilter();
				filter.setExtension("csv");
				filter.setDescription("*.csv");
				chooser.addChoosableFileFilter(filter);
				// With the accept-all filter off and only this filter added, getFileFilter returns
				// a GenericFileFilter, which the cast in saveData relies on.
				chooser.setFileFilter(filter);

				saveData(chooser);
			}
		};
		popup.add(exportDataAction);

	}

	/**
	 * Shows the save dialog, makes the chosen path end in the filter's extension, confirms any
	 * overwrite and hands the file to the model to write. Cancelling the dialog does nothing.
	 */
	private void saveData(JFileChooser chooser) {
		int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(this));

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File file = chooser.getSelectedFile();

				String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();

				String fileName = file.getAbsolutePath();

				// For extension csv, report becomes report.csv, report. becomes report.csv, and
				// report.csv stays as it is.
				if (!fileName.endsWith("." + ext)) {
					// avoid a double dot when the name already ends with a dot
					if (fileName.endsWith(".")) {
						file = new File(fileName + ext);
					} else {
						file = new File(fileName + "." + ext);
					}
				}

				if (file.exists()) {
					int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
					// A response of 1 reopens the same chooser through a recursive call and
					// returns, so nothing is written on this pass. Any other response goes on to
					// overwrite the file.
					if (response == 1) {
						saveData(chooser);
						return;
					}
				}
				lanTableModel.saveData(UiUtils.getParentWindow(this), file);

			} catch (HeadlessException e) {
				JOptionPane.showMessageDialog(this, "Error saving file!\n" + e.getMessage(), "Save Data Counts",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Model events from the publish-subscribe channel are accepted and ignored.
	 */
	public void update(ModelEvent event) {
	}

	/**
	 * Bandwidth events may arrive off the event dispatch thread, so the model update is wrapped in
	 * a runnable that always executes on that thread.
	 */
	@Override
	public void lanBandwidthEvent(final LanBandwidthEvent event) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean changed = false;
				// One event can carry many devices. Only entries for this table's serial are
				// applied, with one model call per interface name.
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
				// The refresh fires only when at least one interface entry was applied, so events
				// for other devices, or with empty maps, trigger no repaint.
				if (changed) {
					lanTableModel.fireTableDataChanged();
					LanTrunkTable.this.repaint();
				}
			}
		};

		// Running inline on the dispatch thread applies the update at once instead of queuing it
		// behind other UI work.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * removeAll clears child components. Then each listener added in the constructor is removed
	 * from the service it was added to, using the same serial for the bandwidth service.
	 */
	public void cleanUp() {
		this.removeAll();
		this.bandwidthService.removeLanBandwidthListener(deviceSerial, this);
		this.hierarchyMonitorModel.removeMonitorModelListener(this);
		this.configModelCache.removeConfigModelCacheListener(this);
	}

	/**
	 * Interface additions and removals and router lifecycle changes are not handled by this table.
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

	/**
	 * Status and info changes take the same path: the model refreshes that interface from the
	 * monitor model, and then the whole table is redrawn.
	 */
	@Override
	public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
		if (deviceSerial.equals(serial)) {
			this.lanTableModel.updateInterface(interfce);
			this.lanTableModel.fireTableDataChanged();
		}

	}

	@Override
	public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
		if (deviceSerial.equals(serial)) {
			this.lanTableModel.updateInterface(interfce);
			this.lanTableModel.fireTableDataChanged();
		}
	}

	@Override
	public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel routerMonitorModel) {
		if (deviceSerial.equals(routerMonitorModel.getSerial())) {
			// The Supplier array defers reading the system name until debug logging is enabled.
			LOGGER.debug("interfaceRouterMonitorModelInfoChanged: {}",
					new Supplier[] { () -> routerMonitorModel.getSystemName() });

			// The router's entire interface configuration replaces the model's configuration, not
			// just the changed interfaces.
			this.lanTableModel.setInterfaceConfiguration(routerMonitorModel.getInterfaceConfiguration());
			this.lanTableModel.fireTableDataChanged();
		}
	}

	@Override
	public void routerAdded(RouterMonitorModel router) {
	}

	@Override
	public void routerRemoved(DeviceSerial serial) {
	}

	/**
	 * Service policy, route map and VLAN changes are not shown in this table.
	 */
	@Override
	public void servicePolicyChanged(DeviceSerial serial, String interfaceName,
			ServicePolicyMonitorModel policy, InterfaceDirection direction) {
	}

	@Override
	public void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
	}

	@Override
	public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
		// For each matching event, a loaded type passes the event's config model to the table
		// model, and every other type passes null, clearing it. A batch with several matching
		// events sets and fires once per event, so the last one wins.
		for (ConfigModelCacheEvent event : events) {
			if (deviceSerial.equals(event.getDeviceSerial())) {
				ConfigModel configModel = null;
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
	public void interfaceConnectionsChanged(
			Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
		// The changed connections are not passed to the model. Only the presence of this device as
		// a key triggers a full refresh.
		if (changedDeviceIfConnectionsMap.containsKey(deviceSerial)) {
			this.lanTableModel.fireTableDataChanged();
		}
	}

}

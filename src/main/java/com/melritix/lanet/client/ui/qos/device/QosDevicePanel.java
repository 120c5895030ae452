/*
 * Shows the QoS state of one device in a tree table of interfaces, each with input and output
 * direction rows, a bandwidth column and an icon column, plus a command-bar button that toggles
 * QoS polling. The constructor reads the services, adds a policy-type combo for NX-OS devices,
 * lays out the command bar and content, and registers a config listener. The inner tree table
 * listens to the hierarchy monitor model and the bandwidth service, ignores events for other
 * devices, feeds the rest into RouterInfoTreeTableModel and refreshes while keeping the selection.
 * Mouse clicks record the clicked interface and its policies, then open a context menu or send a
 * selection event on double-click. close() removes the listeners that the constructor added.
 */
package com.melritix.lanet.client.ui.qos.device;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.SelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.AdjustInputQosButtonAction;
import com.melritix.lanet.client.ui.dashboard.AdjustOutputQosButtonAction;
import com.melritix.lanet.client.ui.dashboard.ApplyPolicyToInterfaceButtonAction;
import com.melritix.lanet.client.ui.dashboard.CreatePolicyFromTemplateButtonAction;
import com.melritix.lanet.client.ui.dashboard.ManageQosButtonAction;
import com.melritix.lanet.client.ui.dashboard.RemovePolicyFromInterfaceButtonAction;
import com.melritix.lanet.client.ui.dashboard.RevertQosConfigButtonAction;
import com.melritix.lanet.client.ui.menus.CommonDeviceMenuUtils;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.qos.device.RouterInfoTreeTableModel.InterfaceDirectionRow;
import com.melritix.lanet.client.ui.qos.device.RouterInfoTreeTableModel.InterfaceRow;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.client.ui.table.FloatLessThanZeroRenderer;
import com.melritix.lanet.client.ui.technology.TechnologySingleEntityPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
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
import com.melritix.lanet.commons.remote.dto.DeviceBandwidthDto;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.remote.service.bandwidth.BandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Panel for viewing the Qos information for a single device OR interface...
 *
 */
public class QosDevicePanel extends TechnologySingleEntityPanel {



	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Not used for display; it is handed to CommonDeviceMenuUtils when the Device Tools and
	 * Statistics menus are built.
	 */
	private final ObjectWrapper<Controllers> controllers;

	/**
	 * These four references are set once in the constructor and shared by the inner tree table,
	 * mouse listener and menu builders.
	 */
	private HierarchyMonitorModel monitorModel;
	private SdfConfigManager configManager;
	private BandwidthService bandwidthService;
	private SelectionContext<SelectionManagerEvent> selectionManager;

	/**
	 * Field initializers run before the constructor body, so these renderers already exist when
	 * createContentPanel builds the tree table and assigns them to columns.
	 */
	private  final TableCellRenderer rowRenderer = new RowRenderer();
	private final TableCellRenderer iconRenderer = new IconRenderer();
	private final FloatLessThanZeroRenderer bwRenderer = new FloatLessThanZeroRenderer();

	/**
	 * Passed into the SelectionManagerEvent that a double-click on an interface sends.
	 */
	private String routerName;
	/**
	 * Stays null unless the device's OS is NX-OS.
	 */
	private JComboBox policyTypesCombo;
	/**
	 * Stays null when the device OS is not a CiscoOS.
	 */
	private CiscoOsType osType;

	/**
	 * Both are created in createContentPanel during construction; close() relies on treeTable
	 * being set.
	 */
	private RouterInfoTreeTableModel treeTableModel;
	private RouterInfoTreeTable treeTable;

	/**
	 * Created on the first popup-trigger click, then cleared and refilled on each later one;
	 * populateInterfaceContextMenu adds its menus to this instance.
	 */
	private JPopupMenu popup;

	private static final String ENABLE_POLLING = "Enable Polling";
	/**
	 * Built at field initialization so createCommandBar can configure and add it.
	 */
	private JideButton enablePollingButton = new JideButton(ENABLE_POLLING);

	/**
	 * The same instance is added in the constructor and activate() and removed in close(), so add
	 * and remove match the same object.
	 */
	private  SdfConfigListener configListener = new ConfigListener();


	/**
	 * Constructor for the panel.
	 * @param services client services
	 * @param controllers controllers
	 * @param deviceSerial serial
	 * @param routerName router name
	 * @param selectionContext selection context
	 */
	public QosDevicePanel(ClientServices services, ObjectWrapper<Controllers> controllers, DeviceSerial deviceSerial,
			String routerName, SelectionContext<SelectionManagerEvent> selectionContext) {
		// The superclass receives the QoS technology type and the device serial, which
		// getDeviceSerial() returns for all the event filtering below.
		super(TechnologyType.QOS, services, deviceSerial);

		ValidationUtils.checkNull(controllers);
		ValidationUtils.checkNull(routerName);

		this.controllers = controllers;

		monitorModel = services.getHierarchyMonitorModel();

		configManager = services.getSdfConfigManager();

		bandwidthService = services.getBandwidthService();

		this.routerName = routerName;
		selectionManager = selectionContext;

		 // The device OS comes from the config manager's device info for this serial; only a
		 // CiscoOS carries the OS type checked next.
		 OS os = services.getSdfConfigManager().getDeviceInfo(deviceSerial).getIosVersion();

		// NX-OS devices get a policy type selector
		if (os instanceof CiscoOS) {
			osType = ((CiscoOS)os).getOsType();
			if (osType == CiscoOsType.NX_OS) {
				 policyTypesCombo = new JComboBox(new PolicyMapType[] { PolicyMapType.QOS, PolicyMapType.QUEUING });
				 policyTypesCombo.setRenderer(Renderers.getLabeledListCellRenderer());
				 // JComboBox fires DESELECTED for the old item and SELECTED for the new one, so
				 // checking for SELECTED relayouts and repaints once per change.
				 policyTypesCombo.addItemListener(new ItemListener() {

					@Override
					public void itemStateChanged(ItemEvent e) {
						 if (e.getStateChange() == ItemEvent.SELECTED) {
							  invalidate();
							  validate();
							  repaint();
						 }
					}
				});
			}
		}

		// The command bar goes to NORTH and the tree table scroll pane fills CENTER.
		this.setLayout(new BorderLayout());


	    this.add(getCommandBarVTapDisabled(), BorderLayout.NORTH);

	    this.add(createContentPanel(), BorderLayout.CENTER);

	    // The listener is registered only after the button and table exist, so a settings event
	    // always finds a button to update.
	    configManager.addSdfConfigListener(configListener);
	}


	/**
	 * Create the command bar.  Panels are free to override to format a different command bar.
	 * Standard actions such as close and maximize should be handled by the parent container.
	 * @return CommandBar
	 */
	@Override
	protected CommandBar createCommandBar() {

		// The bar is fixed in place, paints its background and stretches across the panel width.
		CommandBar commandBar = new CommandBar();

	    commandBar.setFloatable(false);
	    commandBar.setPaintBackground(true);
	    commandBar.setStretch(true);

	    enablePollingButton.setToolTipText("Enable/disable QoS polling for device");
	    enablePollingButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/polling.png"));

	    enablePollingButton.setFocusPainted(false);
	    // The starting state comes from the current device settings; ConfigListener keeps it in
	    // step afterwards.
	    enablePollingButton.setSelected(getDeviceSettings().isEnableQosPoll());

	    enablePollingButton.addActionListener(new ActionListener() {

	    	/**
	    	 * Handle polling status toggle
	    	 * @param e
	    	 */
			@Override
			public void actionPerformed(ActionEvent e) {
				// The request passes the opposite of the button's current selection. This listener
				// never sets the button itself; the shown state changes only when ConfigListener
				// receives the resulting settings change.
				getServices().getClientActions().handleSetPollingStatus(UiUtils.getParentWindow(QosDevicePanel.this),
						getDeviceSerial(), TechnologyType.QOS, !enablePollingButton.isSelected());
			}
		});

	    // Small insets around the single polling button, 2 pixels top and bottom and 5 at the
	    // sides.
	    enablePollingButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
	    commandBar.add(enablePollingButton);

	    return commandBar;
	}


	/**
	 * Create the content panel that gets added the center of the panel layout
	 * @return JCOmponent
	 */
	private JComponent createContentPanel() {
		// The model gets the monitor model, config manager, bandwidth service and device serial;
		// the tree table then wires itself to these services as listeners.
		treeTableModel = new RouterInfoTreeTableModel(monitorModel, configManager, bandwidthService, this.getDeviceSerial());
		treeTable = new RouterInfoTreeTable(treeTableModel);

		 ((SortableTreeTableModel) treeTable.getModel()).setDefaultSortableOption(4);

		// Only one row can be selected, matching the mouse listener, which treats the clicked row
		// as the single target.
		treeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Registering with the ToolTipManager lets the HTML tooltips set by RowRenderer appear.
		ToolTipManager.sharedInstance().registerComponent(treeTable);

		JScrollPane scroll = new JScrollPane(treeTable);
		// The viewport takes the table's background so the empty area below the rows matches the
		// table.
		scroll.getViewport().setBackground(treeTable.getBackground());

		return scroll;
	}


	/**
	 * Adds the same listener instance that close() removes.
	 */
	public void activate() {
		configManager.addSdfConfigListener(configListener);
	}

	public void startPolling() {
		//TODO decide what to do when polling status changes...
	}

	public void stopPolling() {
		//TODO decide what to do when polling status changes...
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Detaches the config listener, then the tree table's monitor-model and bandwidth
		// listeners, then empties the panel.
		configManager.removeSdfConfigListener(configListener);
		treeTable.close();
		this.removeAll();
	}


	/**
	 * Treetable for router information.
	 *
	 */
	class RouterInfoTreeTable extends TreeTable implements MonitorModelListener, BandwidthListener {

		/**
		 * The concrete model, kept so the update methods specific to RouterInfoTreeTableModel can
		 * be called without casting.
		 */
		RouterInfoTreeTableModel model;

		/**
		 * Constructor
		 * @param model model
		 */
		public RouterInfoTreeTable(RouterInfoTreeTableModel model) {

			super(model);
			this.model = model;
			setShowGrid(false);

			// Column layout: 0 is the tree/name column with RowRenderer, 1 is sized to 160, 2
			// shows bandwidth with the less-than-zero float renderer, 3 shows icons centered.
			TableColumn nameColumn = getColumnModel().getColumn(0);
			nameColumn.setCellRenderer(rowRenderer);
			nameColumn.setPreferredWidth(200);

			getColumnModel().getColumn(1).setPreferredWidth(160);
			getColumnModel().getColumn(2).setPreferredWidth(100);
			getColumnModel().getColumn(2).setCellRenderer(bwRenderer);

			getColumnModel().getColumn(3).setPreferredWidth(80);

			getColumnModel().getColumn(3).setCellRenderer(iconRenderer);

			// Both registrations are undone in close(); a table that is never closed stays
			// registered with both services.
			monitorModel.addMonitorModelListener(this);

			bandwidthService.addBandwidthListener(this);

			addMouseListener(new JTableMouseListener());
		}

		/**
		 * Close the table / remove listeners
		 */
		public void close() {
			monitorModel.removeMonitorModelListener(this);
			bandwidthService.removeBandwidthListener(this);
		}


		/** {@inheritDoc} */
		@Override
		public void bandwidthEvent(BandwidthEvent event) {
			// Tracks whether any interface of this device received a value, so the table is
			// refreshed only once per event.
			boolean changed = false;

			// For example, an event with two DTOs where only one matches this serial and holds
			// three interfaces makes three model updates and one update() call. A matching DTO
			// with an empty map makes no refresh.
			for (DeviceBandwidthDto bandwidthDto : event.getBandwidthDtos()) {
				if (getDeviceSerial().equals(bandwidthDto.getDeviceSerial())) {
					for (String interfaceName : bandwidthDto.getInterfaceBandwidthMap().keySet()) {
						Pair<Float, Float> bandwidth = bandwidthDto.getBandwidth(interfaceName);
						model.updateBandwidthValues(interfaceName, bandwidth);

						changed = true;
					}
				}
			}

			if (changed) {
				update();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void routerAdded(RouterMonitorModel router) {
			//empty
		}

		/** {@inheritDoc} */
		@Override
		public void routerRemoved(DeviceSerial serial) {
			//EMPTY
		}

		/** {@inheritDoc} */
		@Override
		public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
			//EMPTY
		}

		/** {@inheritDoc} */
		@Override
		public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {

			// Every interface in the batch is added before a single refresh, rather than one
			// refresh per interface.
			if (getDeviceSerial().equals(serial)) {

				for (MonitorModelInterfaceAddedEvent interfce : addedInterfaces) {
					 model.addInterface(serial, interfce.getInterface(), interfce.getInputServicePolicy(),
							 interfce.getOutputServicePolicy());
				}

				update();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
			// Like the other handlers, changes the model only for this panel's device and then
			// refreshes with the selection kept.
			if (getDeviceSerial().equals(serial)) {
				model.removeInterface(interfaceName);
				update();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
			if (getDeviceSerial().equals(serial)) {
				model.updateInterface(interfce);
				update();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
			//EMPTY
		}

		/** {@inheritDoc} */
		@Override
		public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
			// Empty
		}

		/** {@inheritDoc} */
		@Override
		public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy,
				InterfaceDirection direction) {
			if (getDeviceSerial().equals(serial)) {
				// The policy is stored per interface and direction, so an input change leaves the
				// output row of the same interface as it was.
				model.updatePolicyModel(interfaceName, policy, direction);
				update();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
			//EMPTY
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
			//EMPTY
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
			//EMPTY
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public void interfaceConnectionsChanged(
				Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
			//EMPTY
		}


		/** {@inheritDoc} */
		@Override
		public void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
			//EMPTY
		}

		/** Update the table - but preserve the selection. */
		private void update() {

			// The table preference and selected rows are captured before the data-changed event
			// and put back afterwards. A standard JTable clears its selection when the whole model
			// reports a data change.
			String pref = TableUtils.getTablePreferenceByName(this);
			Row[] selections = TableUtils.saveSelection(this);
			model.fireTableDataChanged();
			TableUtils.setTablePreferenceByName(this, pref);
			TableUtils.loadSelection(this, selections);
		}

	}

	/** The row renderer for the TreeTable.
	 */
	class RowRenderer extends  DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {

			// DefaultTableCellRenderer renders with itself, a JLabel, which is why the casts below
			// hold. One instance serves every cell, so each branch must set or clear the icon and
			// tooltip.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

			// Interface rows show their own icon and name. For a row with a null or empty
			// description and no IP address, the tooltip reads "Description: not available" and
			// "IP Address: unassigned" on two HTML lines.
			if (value instanceof InterfaceRow) {
				InterfaceRow row = (InterfaceRow)value;
				((JLabel)c).setIcon(row.getIcon());
				((JLabel)c).setText(row.getInterfaceName());

				String description = row.getDescription();
				if (description == null || description.isEmpty()) {
					description = "not available";
				}

				Ipv4Address ipAddress = row.getIpAddress();
				String ipAddressString = ipAddress != null ? ipAddress.format() : "unassigned";

				((JLabel)c).setToolTipText("<html>Description: " + description + "<br>IP Address: " + ipAddressString + "</html>");
			} else if (value instanceof InterfaceDirectionRow) {
				// Direction rows show the direction's display name and drop any tooltip left over
				// from an interface row drawn earlier by this shared renderer.
				InterfaceDirectionRow row = (InterfaceDirectionRow)value;
				((JLabel)c).setIcon(row.getIcon());
				((JLabel)c).setText(row.getDirection().getDisplayName());
				((JLabel)c).setToolTipText(null);
			} else {
				((JLabel)c).setIcon(null);
			}

			return c;
		}
	}

	/**
	 * The Table Cell renderer for Icons...
	 *
	 */
	class IconRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {

			// The text is blanked so the cell shows only an icon, centered.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

			((JLabel)c).setHorizontalAlignment(SwingConstants.CENTER);
			((JLabel)c).setText("");

			// A value that is not an ImageIcon gives an empty cell; the icon is cleared because
			// this renderer instance is reused across rows.
			if (value instanceof ImageIcon) {
			   ((JLabel)c).setIcon((ImageIcon)value);
			} else {
				((JLabel)c).setIcon(null);
			}

			return c;
		}
	}

	/**
	 * The listener for mouse events to display the popup menu / perform actions...
	 *
	 */
	class JTableMouseListener extends MouseAdapter {

		/**
		 * Filled by selectEventTarget and read right afterwards by handleMouseEvent for the same
		 * mouse event.
		 */
		private SelectionManagerEvent sme;
		private String interfaceName;
		private String inPolicy, outPolicy;
		private ServicePolicyMonitorModel servicePolicy;

		/**
		 * Select the event target.
		 * @param me mouse event
		 */
		private void selectEventTarget(MouseEvent me) {
			// rowAtPoint returns -1 when the click lands below the last row, and then nothing is
			// selected or recorded.
			JTable table = (JTable)me.getSource();

            int rowIndex = table.rowAtPoint(me.getPoint());

            if (rowIndex > -1) {

            	Row row = treeTable.getRowAt(rowIndex);

            	if (row != null) {
            		// select the row  (give selection to table)
        			if (treeTable.getSelectedRow() != rowIndex) {
        				// Right-clicking a row also selects it, so the highlighted row and the
        				// popup's target are the same.
        				treeTable.setSelectedRow(row);
        			}

					// All recorded values are cleared before the new row is read, so nothing from
					// an earlier row's policies or service policy carries over.
					interfaceName = null;
        			inPolicy = null;
        			outPolicy = null;
        			sme = null;
        			servicePolicy = null;

	            	// An interface row is assumed to have its input direction row as child 0 and
	            	// its output direction row as child 1. Both policy names are recorded, and
	            	// servicePolicy stays null, so the tunnel check in the QoS menu is false for
	            	// interface rows.
	            	if (row instanceof InterfaceRow) {
	            		InterfaceRow interfaceRow = (InterfaceRow)row;
	            		interfaceName = interfaceRow.getInterfaceName();
	            		// root row for the interface - gather IN / OUT info
	            		InterfaceDirectionRow inRow = (InterfaceDirectionRow) interfaceRow.getChildren().get(0);
	            		inPolicy = inRow.getPolicyName();
	            		InterfaceDirectionRow outRow = (InterfaceDirectionRow) interfaceRow.getChildren().get(1);
	            		outPolicy = outRow.getPolicyName();
					} else if (row instanceof InterfaceDirectionRow) {
	            		// selected an input or output row
	            		InterfaceDirectionRow directionRow = (InterfaceDirectionRow)row;
	            		// Only the clicked direction's policy is recorded. Clicking an OUTPUT row
	            		// whose policy is "P1" gives inPolicy null and outPolicy "P1", so the menu
	            		// disables Adjust Input.
	            		interfaceName = directionRow.getInterfaceName();
	            		servicePolicy = directionRow.getServicePolicy();

	            		String policyName = directionRow.getPolicyName();
	            		if (InterfaceDirection.INPUT.equals(directionRow.getDirection())) {
	            			inPolicy = policyName;
	            		} else if (InterfaceDirection.OUTPUT.equals(directionRow.getDirection())) {
	            			outPolicy = policyName;
	            		}
	            	}

            		// A selection event is built only when an interface name was found; any other
            		// row type leaves sme null.
            		if (interfaceName != null) {
            			sme = new SelectionManagerEvent(SelectionType.INTERFACE, getDeviceSerial(), QosDevicePanel.this.routerName, interfaceName, null);
            		}
            	}
            }
		}

        /**
         * Swing reports the popup trigger on press on some platforms and on release on others, so
         * both are routed to the same handler.
         */
        @Override
		public void mousePressed(MouseEvent me) {
        	handleMouseEvent(me);
        }

        @Override
		public void mouseReleased(MouseEvent me) {
			handleMouseEvent(me);
		}

        private void handleMouseEvent(MouseEvent me) {
        	// The target must be resolved first because the branches below read the fields it
        	// sets.
        	selectEventTarget(me);

        	if (interfaceName != null) {
        		// A popup-trigger click builds the context menu; otherwise a double-click sends
        		// the recorded SelectionManagerEvent, which is non-null here because interfaceName
        		// is set.
        		if (me.isPopupTrigger()) {

	                // One popup is kept and emptied on reuse, so menus from earlier clicks do not
	                // pile up.
	                if (popup == null) {
	                	popup = new JPopupMenu();
	                } else {
	                	popup.removeAll();
	                }

	                // find the dialog we are inside - if any
	                Window parent = UiUtils.getParentDialog(QosDevicePanel.this);

	                // The menu actions are parented to the enclosing dialog when there is one,
	                // otherwise to the main window.
	                if (parent == null) {
	                	// not in a dialog - get the main window...
	                	parent = UiUtils.getParentWindow(QosDevicePanel.this);
	                }

	                // Adds its menus directly to the popup field, which is why the popup is
	                // created or cleared just before.
	                populateInterfaceContextMenu(parent, getDeviceSerial(), interfaceName, inPolicy, outPolicy, servicePolicy);

	                // The popup is shown at the click position only when at least one component
	                // was added.
	                if (popup.getComponentCount() > 0) {
	                	popup.show(me.getComponent(), me.getX(), me.getY());
	                }
	            } else if (me.getClickCount() == 2) {
	        		// double click - notify selection manager
	        		selectionManager.select(sme);
	        	}
        	}
        }
	}

	/**
	 * Listen for device status / config change events...
	 *
	 */
	private class ConfigListener extends SdfConfigAdapter {

		/** {@inheritDoc} */
		@Override
		public void deviceConfigEvent(DeviceConfigEvent event) {
			// Events for other devices are ignored.
			if (!event.getSerial().equals(getDeviceSerial())) {
				return;
			}

			// Only settings changes matter here, since only the polling flag is mirrored.
			if (event.getType() != DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED) {
				return;
			}

			DeviceSettings deviceSettings = event.getDeviceSettings();

			selectPollingButton(deviceSettings.isEnableQosPoll());
		}

		/** {@inheritDoc} */
		@Override
		public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
        	// A bulk event counts only if it is a settings change and its serial set contains this
        	// device; the settings for this serial are then read from it.
        	if (DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED.equals(event.getType())) {
        		if (event.getSerials().contains(getDeviceSerial())) {
		        	DeviceSettings deviceSettings = event.getDeviceSettings(getDeviceSerial());
		        	selectPollingButton(deviceSettings.isEnableQosPoll());
        		}
        	}
		}


		/**
		 * The button change is posted with invokeLater so it runs on the event dispatch thread,
		 * whatever thread delivers the config event.
		 */
		private void selectPollingButton(final boolean setSelected) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					enablePollingButton.setSelected(setSelected);
				}
			});
		}
	}

	/**
	 * Build the popup menu...
	 * @param parent parent
	 * @param serial serial
	 * @param interfaceName interface name
	 * @param inPolicy in policy
	 * @param outPolicy out policy
	 */
	public void populateInterfaceContextMenu(Window parent, DeviceSerial serial, String interfaceName, String inPolicy, String outPolicy, ServicePolicyMonitorModel servicePolicy) {

		// Requires popup to be non-null, since the menus are added to it; handleMouseEvent creates
		// it before calling.
		if (serial == null) {
			throw new IllegalArgumentException("Device serial is null");
		}

		if (interfaceName == null) {
			throw new IllegalArgumentException("Interface name serial is null");
		}

		// Monitor-only devices get no QoS menu; Device Tools and Statistics are added in every
		// case.
		boolean monitorOnly = getDeviceSettings().isMonitorOnly();

		 if (!monitorOnly) {
			 // qos menu items
			JMenu qosMenu = new JMenu("QoS");
			MenuUtils.populateMenu(getQosMenuItems(parent, serial, interfaceName, inPolicy, outPolicy, servicePolicy), qosMenu);
			popup.add(qosMenu);
		 }

		 // device tools menu  items
		JMenu deviceToolsMenu = new JMenu("Device Tools");
		// Both menus are built by CommonDeviceMenuUtils for the given interface, using the monitor
		// model, services and controllers.
		MenuUtils.populateMenu(CommonDeviceMenuUtils.getDeviceToolsMenuItems(parent, serial, monitorModel, interfaceName, getServices(), controllers), deviceToolsMenu);
		popup.add(deviceToolsMenu);

		// statistics menu items
		JMenu statisticsMenu = new JMenu("Statistics");
		MenuUtils.populateMenu(CommonDeviceMenuUtils.getStatisticsMenuItems(parent, serial, monitorModel, interfaceName, getServices(), controllers), statisticsMenu);
		popup.add(statisticsMenu);
	}

	/**
	 * Get the qos menu items
	 * @param parent parent window
	 * @param serial serial
	 * @param interfaceName interface name
	 * @param inPolicy in policy
	 * @param outPolicy out policy
	 * @return List<JMenuItem>
	 */
	private List<JMenuItem> getQosMenuItems(Window parent, final DeviceSerial serial, final String interfaceName, String inPolicy, String outPolicy, ServicePolicyMonitorModel servicePolicy) {

		List<JMenuItem> result = new ArrayList<JMenuItem>();

		// An empty policy name is treated the same as null. For example, inPolicy "" becomes null,
		// so Adjust Input is disabled.
		if (inPolicy != null && inPolicy.equals("")) {
			inPolicy = null;
		}

		if (outPolicy != null && outPolicy.equals("")) {
			outPolicy = null;
		}

		// A tunnel policy disables every item that depends on it, leaving Manage QoS and Reports
		// unaffected.
		boolean isTunnelPolicy = servicePolicy != null && servicePolicy.isTunnelPolicy();

		// Monitoring and configuration are licensed separately: the adjust and manage items check
		// monitoring, while template, apply, remove and revert check configuration.
		LicenseFeatures licenseFeatures = getServices().getClientLicensePropertiesService().getLicenseFeatures();

		boolean qosMonitoringEnabled = licenseFeatures.isQosMonitoringEnabled();

		boolean qosConfigurationEnabled = licenseFeatures.isQosConfigurationEnabled();

		AbstractAction createFromTemplate = new CreatePolicyFromTemplateButtonAction(getServices(), serial, interfaceName);
		createFromTemplate.setEnabled(qosConfigurationEnabled && !isTunnelPolicy);
		result.add(new JMenuItem(createFromTemplate));

		// Adjust Input needs an input policy, the monitoring license and a non-tunnel policy;
		// Adjust Output below checks the same for the output policy.
		boolean shouldEnable = inPolicy !=  null && qosMonitoringEnabled && !isTunnelPolicy;

		AbstractAction adjustInput = new AdjustInputQosButtonAction(getServices(), serial, interfaceName);
		adjustInput.setEnabled(shouldEnable);
		result.add(new JMenuItem(adjustInput));

		shouldEnable = outPolicy !=  null && qosMonitoringEnabled && !isTunnelPolicy;

		AbstractAction adjustOutput = new AdjustOutputQosButtonAction(getServices(), serial, interfaceName);
		adjustOutput.setEnabled(shouldEnable);
		result.add(new JMenuItem(adjustOutput));


		// Manage QoS depends on the monitoring license alone.
		AbstractAction manageQos = new ManageQosButtonAction(getServices(), serial);
		manageQos.setEnabled(qosMonitoringEnabled);
		result.add(new JMenuItem(manageQos));

		// Restore info is looked up only when configuration is licensed and the user can configure
		// remote devices; otherwise it stays null and Revert is disabled.
		RestoreInfo restoreInfo = null;
		if (qosConfigurationEnabled && getServices().getCurrentUserManager().
			hasCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_BASIC)) {
			restoreInfo = getServices().getDeviceConfigManager().getRestoreInfo(getDeviceSerial());
		}

		// disable revert if no restore info exists.....
		AbstractAction revertQos = new RevertQosConfigButtonAction(parent, getServices(), serial, restoreInfo);
		revertQos.setEnabled(restoreInfo != null && !isTunnelPolicy);
		result.add(new JMenuItem(revertQos));

		result.add(null); //Separator


		// Applying a policy needs only the configuration license and a non-tunnel policy, so it is
		// offered even when the interface already has policies.
		AbstractAction appplyPolicy = new ApplyPolicyToInterfaceButtonAction(getServices(), serial, interfaceName);
		appplyPolicy.setEnabled(qosConfigurationEnabled && !isTunnelPolicy);
		result.add(new JMenuItem(appplyPolicy));

		// Remove needs at least one policy. With inPolicy null and outPolicy "P", it is enabled
		// when configuration is licensed and the policy is not a tunnel policy.
		shouldEnable = (inPolicy !=  null || outPolicy != null) && qosConfigurationEnabled && !isTunnelPolicy;

		AbstractAction removePolicy = new RemovePolicyFromInterfaceButtonAction(getServices().getClientActions().getMainFrame(), getServices(), serial, interfaceName);
		removePolicy.setEnabled(shouldEnable);
		result.add(new JMenuItem(removePolicy));

		result.add(null); //Separator


		// The report item is always enabled and builds its parameters only when clicked.
		JMenuItem reportMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
		reportMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The report covers this device's clicked interface in the input direction; the
				// comparison parameters carry only the device serial.
				QosReportParams qosReportParams = new QosReportParams(getDeviceSerial());
				qosReportParams.setDeviceInterface(interfaceName);

				ComparisonReportParams comparisonParams = new ComparisonReportParams(getDeviceSerial());
				qosReportParams.setDirection(InterfaceDirection.INPUT);

				// The start time is the end time minus 1 × 60 × 60 × 1000 = 3,600,000 ms.
				Date endDate = new Date();
				// Default to a 1 hour report.
				Date startDate = new Date(endDate.getTime() - (1 * 60* 60* 1000));

				// The display name of QosReportType.INTERFACE is passed along with the time window
				// and both parameter objects.
				QosReportUtils.invokeReport(getServices(), getDeviceSerial(), startDate, endDate, qosReportParams, comparisonParams, QosReportType.INTERFACE.getDisplayName());
			}
		});

		// allow all reports to be generated...
		reportMenuItem.setEnabled(true);

		result.add(reportMenuItem);
		return result;
	}
}

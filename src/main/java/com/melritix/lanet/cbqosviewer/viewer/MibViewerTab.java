/*
 * Shows one device's QoS configuration as an expandable tree table, with tables of configuration,
 * statistics, port QoS, transmit-queue and remark data for whichever tree node is selected. The
 * constructor registers a config listener and obtains a controller port, passing this tab as the
 * port's listener. refreshAll asks the port for the hierarchy, and the results come back through
 * hierarchyUpdated, instanceStatsUpdated, interfaceStatsUpdated and their error callbacks.
 * Selecting a row polls that node's statistics, and the stats callback fills the right-hand
 * tables. The router field, set only by hierarchyUpdated, is read by the tree models, the row
 * classes and every callback. A VLAN number of 0 selects the router view; any other value selects
 * the view of that one VLAN.
 */
package com.melritix.lanet.cbqosviewer.viewer;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.StyleTableModel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.OverlayableUtils;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.OrderedHashMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.MibViewerValue;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStats;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;
import com.melritix.lanet.cbqosviewer.routerimage.inter.BaseInterface;
import com.melritix.lanet.cbqosviewer.routerimage.inter.BaseSwitchInterface;
import com.melritix.lanet.cbqosviewer.routerimage.inter.BaseSwitchInterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.InterfaceSummaryStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.StandardInterface;
import com.melritix.lanet.cbqosviewer.routerimage.inter.StandardInterfaceStats;
import com.melritix.lanet.cbqosviewer.routerimage.inter.SwitchInterfaceInfo;
import com.melritix.lanet.cbqosviewer.routerimage.matchstatement.MatchStatementInstance;
import com.melritix.lanet.cbqosviewer.routerimage.policeaction.PoliceActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.policymap.PolicyMapInstance;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingActionInfo;
import com.melritix.lanet.cbqosviewer.routerimage.queueingaction.QueueingActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.redaction.REDActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.setaction.SetActionInstance;
import com.melritix.lanet.cbqosviewer.routerimage.tsaction.TSActionInstance;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerPort;
import com.melritix.lanet.cbqosviewer.service.MibViewerControllerPortListener;
import com.melritix.lanet.client.core.service.ClientMibViewerController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.IfOperStatusType;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TruthValueType;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Swing panel for one router or VLAN, built once in the constructor and updated through the
 * MibViewerControllerPortListener callbacks. hierarchyUpdated moves its UI work onto the event
 * thread with invokeLater, while the stats callbacks change the table models directly on whatever
 * thread calls them. Call closeTab when the tab goes away so the port is returned and the
 * listeners are removed.
 */
public class MibViewerTab extends JPanel implements MibViewerControllerPortListener {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Header of the VLAN-view tree. Column 1 is Trust, so the rate, error, drop and queue-type
	 * columns sit one place to the right of their router-view positions.
	 * SwitchInterfaceRow.getValueAt and VlanTreeTableModel.getColumnClass depend on this order.
	 */
	private static final String vlanColumnNames[] = { "Name", "Trust",
			"In (Kbps)", "Out (Kbps)", "Error", "Drops", "Queue Type" };

	/**
	 * Header of the router-view tree, five columns. The row classes' getValueAt cases 0 to 4 map
	 * to these positions directly.
	 */
	private static final String routerColumnNames[] = { "Name", "In (Kbps)",
			"Out (Kbps)", "Error", "Drops" };

	private final ClientServices services;
	private final ClientMibViewerController mibViewerController;
	private final MibViewerControllerPort controllerPort;
	private final DeviceInfo deviceInfo;
	private final RouterIdentifier routerIdentifier;

	/**
	 * Stays null until the first hierarchyUpdated callback. The tree models, the row classes and
	 * the selection listener all read it from that point on.
	 */
	private Router router;
	/**
	 * Added to the config manager in the constructor and removed in closeTab. Through it, removing
	 * the device closes this tab.
	 */
	private MibViewerTabConfigListener configListener;
	private TreeTable treeTable;
	private TreeTableModel<IconRow> treeTableModel;
	private PropertiesTableModel propTableModel;
	private ConfigurationTableModel configTableModel;
	private PortQoSTableModel portQosTableModel;
    private ThresholdTableModel thresholdTableModel;
    private RemarkTableModel remarkTableModel;
    private JComponent txQueuePanel;
    private JComponent portQoSSummaryPanel;
    private JComponent remarkPanel;
	private JideSplitPane dataSplitPane;
	private JLabel updateTimeLabel;
	private JPopupMenu popup;

	/**
	 * Set from the "Do not show again" check box when the error dialog's OK button is pressed.
	 * While it is true, hierarchyUpdateError still logs the error and updates the status label but
	 * shows no dialog.
	 */
	private boolean dontShowErrorDialog = false;

	/**
	 * Maps an interface name to the first readable input-error count seen for it. The LED columns
	 * show red once the live count differs from this baseline. resetHistory clears the map.
	 * interDropHistory below does the same job for drop counts.
	 */
	private Map<String, Long> interErrorHistory;
	private Map<String, Long> interDropHistory;

	/**
	 * Records whether txQueuePanel and remarkPanel are currently in dataSplitPane. Because of it,
	 * the panels are added and removed only once, however often the selection moves between switch
	 * interfaces.
	 */
	private boolean isShowingThresholdTable = false;

	/**
	 * The node last selected in the tree. The stats overlay is turned on only when the selection
	 * moves to a different node. Re-selecting the same node polls again but shows no overlay.
	 */
	private Object currentSelectedObject = null;

	// These are used to overlay the JTables when the stats are being reloaded
	private DefaultOverlayable statsTableOverlayableComponent;
	/**
	 * Spinner that shows over the statistics table while a poll is pending.
	 * showStatsLoadInProgress shows and hides it.
	 */
	private InfiniteProgressPanel statsTableOverlay;
	/**
	 * Wraps the tree's scroll pane so that treeTableOverlay can be laid over it during a hierarchy
	 * request.
	 */
	private DefaultOverlayable treeTableOverlayableComponent;
	private InfiniteProgressPanel treeTableOverlay;

	/**
	 * Throws IllegalArgumentException for null services or deviceInfo. NodeUnavailableException
	 * comes from getting the controller port. routerIdentifier pairs the device serial with the
	 * VLAN number, and the UI built below depends on it. vlanNumber 0 gives the router view.
	 */
	public MibViewerTab(ClientServices services,
			DeviceInfo deviceInfo, int vlanNumber) throws NodeUnavailableException {
		if (services == null)
			throw new IllegalArgumentException("services is null");
		if (deviceInfo == null)
			throw new IllegalArgumentException("deviceInfo is null");

		this.services = services;
		this.deviceInfo = deviceInfo;
		this.mibViewerController = services.getMibViewerController();
		this.configListener = new MibViewerTabConfigListener();
		// The listener is registered before the port is obtained. A device-removal event can
		// therefore reach handleDeviceRemoved and closeTab from this point on.
		this.services.getSdfConfigManager().addSdfConfigListener(configListener);
		this.routerIdentifier = new RouterIdentifier(
				deviceInfo.getSerial(), vlanNumber);
		// Passing this makes the tab the receiver of every hierarchy and statistics callback for
		// this identifier.
		this.controllerPort = this.mibViewerController.getPort(routerIdentifier, this);

		interDropHistory = new HashMap<>();
		interErrorHistory = new HashMap<>();

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		// Must run after routerIdentifier is assigned, because makeContentPanel chooses the tree
		// model and the column layout from its VLAN number.
		add(makeContentPanel(), BorderLayout.CENTER);
	}

	/**
	 * Builds the layout. The left side holds the tree inside its overlay. The right side holds a
	 * control row (Show all check box, update-time label) above a vertical split with the
	 * configuration and statistics tables. The transmit-queue, remark and port QoS panels are
	 * built here but left out of the split. The selection listener and hierarchyUpdated add them
	 * later. The fields these builders assign are used as soon as callbacks arrive.
	 */
	private JComponent makeContentPanel() {
		JideSplitPane topSplitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
		topSplitPane.setDividerSize(6);

		dataSplitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
		dataSplitPane.setDividerSize(6);

		// The model decides the column set. RouterTreeTableModel has five columns and
		// VlanTreeTableModel has seven, so the renderer indexes below must match the branch taken
		// here.
		if (routerIdentifier.getVlanNumber() == 0) {
			treeTableModel = new RouterTreeTableModel();
		} else {
			treeTableModel = new VlanTreeTableModel();
		}

		treeTable = new TreeTable(treeTableModel);
		treeTable.getTableHeader().setReorderingAllowed(false);
		treeTable.setSortable(false);
		treeTable.setShowsRootHandles(true);
		treeTable.getSelectionModel().addListSelectionListener(
				new NodeSelectionListener());
		treeTable.setShowGrid(false);
		treeTable.getSelectionModel().setSelectionMode(
				ListSelectionModel.SINGLE_SELECTION);

		TableColumnModel columnModel = treeTable.getColumnModel();
		TableColumn col0 = columnModel.getColumn(0);
		// Each IconRow returns itself from getValueAt(0). This renderer turns that row into the
		// row's icon, column-zero text and tooltip, instead of the default toString text.
		col0.setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
				JLabel label = (JLabel) super.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);
				if (column == 0 && value instanceof IconRow) {
					label.setIcon(((IconRow) value).getIcon());
					label.setText(((IconRow) value).getColumnZeroText());
					label.setToolTipText(((IconRow) value).getToolTipText());
				}
				return label;
			}
		});

		// Router view puts the Error and Drops LED columns at 3 and 4. VLAN view puts them at 4
		// and 5 and centres the Trust column at 1.
		if (routerIdentifier.getVlanNumber() == 0) {
			columnModel.getColumn(3).setCellRenderer(
					Renderers.getCenteredTextRenderer(new IconCellRenderer()));
			columnModel.getColumn(4).setCellRenderer(
					Renderers.getCenteredTextRenderer(new IconCellRenderer()));
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(1).setPreferredWidth(70);
			columnModel.getColumn(2).setPreferredWidth(70);
			columnModel.getColumn(3).setPreferredWidth(40);
		} else {
			Renderers.centerTextLabelRenderer(columnModel.getColumn(1));
			columnModel.getColumn(4).setCellRenderer(
					Renderers.getCenteredTextRenderer(new IconCellRenderer()));
			columnModel.getColumn(5).setCellRenderer(
					Renderers.getCenteredTextRenderer(new IconCellRenderer()));
			columnModel.getColumn(0).setPreferredWidth(200);
			columnModel.getColumn(1).setPreferredWidth(40);
			columnModel.getColumn(2).setPreferredWidth(70);
			columnModel.getColumn(3).setPreferredWidth(70);
			columnModel.getColumn(4).setPreferredWidth(40);
			columnModel.getColumn(5).setPreferredWidth(40);

		}


		// Both press and release are forwarded, because platforms differ in which of the two
		// reports isPopupTrigger. showPopup ignores the event that is not the trigger.
		treeTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

		});

		// Registration is needed for the per-row tooltips from IconRow.getToolTipText to appear.
		// closeTab unregisters it.
		ToolTipManager.sharedInstance().registerComponent(treeTable);

		JScrollPane treeScrollPane = new JScrollPane(treeTable);
		treeScrollPane.setPreferredSize(new Dimension(550, 300));
		treeTableOverlay = new InfiniteProgressPanel() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(100, 100);
			}
		};
		// The tree's spinner is started as it is created. Only showTreeTableLoadInProgress later
		// stops it and hides it.
		treeTableOverlay.start();
		treeTableOverlayableComponent = new DefaultOverlayable(treeScrollPane);
		treeTableOverlayableComponent.addOverlayComponent(treeTableOverlay);
		treeTableOverlayableComponent
				.setPreferredSize(new Dimension(550, 300));
		topSplitPane.add(treeTableOverlayableComponent);

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());

		// Passes one flag to the configuration, properties and port QoS models. The port QoS model
		// is null-checked before it is used.
		JCheckBox showAllCheckBox = new JCheckBox("Show all");
		showAllCheckBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean isSet = showAllCheckBox.isSelected();
				configTableModel.setShowAll(isSet);
				propTableModel.setShowAll(isSet);
				if (portQosTableModel != null) {
					portQosTableModel.setShowAll(isSet);
				}
			}
		});
		controlPanel.add(showAllCheckBox, BorderLayout.WEST);

		updateTimeLabel = new JLabel();
		// Shows the construction time as the first "Last Updated" value, before any data has
		// arrived.
		updateTimeLabel();

		controlPanel.add(updateTimeLabel, BorderLayout.EAST);

		JComponent configSummaryPanel = makeConfigSummaryPanel();
		configSummaryPanel.setPreferredSize(new Dimension(200, 200));
		dataSplitPane.add(configSummaryPanel);
		JComponent statsSummaryPanel = makeStatsSummaryPanel();
		dataSplitPane.add(statsSummaryPanel);

		// These three panels exist from the start, so the selection listener and hierarchyUpdated
		// only have to add them to dataSplitPane or remove them.
		txQueuePanel = makeTxQueuePanel();
		remarkPanel = makeRemarkQueuePanel();

		portQoSSummaryPanel = makePortQosSummaryPanel();

		JPanel rightSidePanel = new JPanel();
		rightSidePanel.setLayout(new BorderLayout());
		rightSidePanel.add(controlPanel, BorderLayout.NORTH);
		rightSidePanel.add(dataSplitPane, BorderLayout.CENTER);

		topSplitPane.add(rightSidePanel);
		return topSplitPane;
	}

	/**
	 * The configuration table starts with a null object and Show all off. NodeSelectionListener
	 * passes it the selected node. The value column goes through ValueColumnRenderer, which
	 * formats MibViewerValue contents and error reasons.
	 */
	private JComponent makeConfigSummaryPanel() {
		configTableModel = new ConfigurationTableModel(null);
		configTableModel.setShowAll(false);
		JideTable configTable = new CellStyleTable(configTableModel);
		configTable.setShowGrid(false);

		TableColumn col0 = configTable.getColumnModel().getColumn(0);
		col0.setPreferredWidth(80);

		TableColumn configValueColumn = configTable.getColumnModel().getColumn(
				1);
		configValueColumn.setCellRenderer(new ValueColumnRenderer());

		TableColumn unitsColumn = configTable.getColumnModel().getColumn(2);
		unitsColumn.setPreferredWidth(40);

		return new JScrollPane(configTable);
	}

	/**
	 * Builds the statistics table wrapped in an overlay. The properties model starts with no stats
	 * until instanceStatsUpdated supplies some.
	 */
	private JComponent makeStatsSummaryPanel() {
		propTableModel = new PropertiesTableModel(null);
		propTableModel.setShowAll(false);
		JideTable propertiesTable = new CellStyleTable(propTableModel);
		propertiesTable.setShowGrid(false);

		TableColumn propertyColumn = propertiesTable.getColumnModel()
				.getColumn(0);
		propertyColumn.setPreferredWidth(80);

		TableColumn propertiesValueColumn = propertiesTable.getColumnModel()
				.getColumn(1);
		propertiesValueColumn.setCellRenderer(new ValueColumnRenderer());

		TableColumn unitsColumn = propertiesTable.getColumnModel().getColumn(2);
		unitsColumn.setPreferredWidth(40);

		statsTableOverlay = new InfiniteProgressPanel() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(100, 100);
			}
		};

		JScrollPane scrollPane = new JScrollPane(propertiesTable);
		scrollPane.setPreferredSize(new Dimension(400, 250));
		// The repaint override repaints the overlay along with the table, so the spinner stays
		// drawn while the table below it redraws.
		statsTableOverlayableComponent = new DefaultOverlayable(scrollPane) {
			@Override
			public void repaint(int x, int y, int width, int height) {
				super.repaint(x, y, width, height);
				OverlayableUtils.repaintOverlayable(this);
			}
		};
		statsTableOverlayableComponent.addOverlayComponent(statsTableOverlay);
		// Hidden at first. The first selection of a node shows it, and a stats callback or a
		// failed poll hides it.
		statsTableOverlayableComponent.setOverlayVisible(false);

		return statsTableOverlayableComponent;
	}

	/**
	 * Port QoS table. hierarchyUpdated adds its panel to the split only in VLAN view on a router
	 * whose usePortQoS is true.
	 */
	private JComponent makePortQosSummaryPanel() {
		portQosTableModel = new PortQoSTableModel(null);
		portQosTableModel.setShowAll(false);
		JideTable propertiesTable = new CellStyleTable(portQosTableModel);
		propertiesTable.setShowGrid(false);

		TableColumn propertyColumn = propertiesTable.getColumnModel()
				.getColumn(0);
		propertyColumn.setPreferredWidth(100);

		TableColumn propertiesValueColumn = propertiesTable.getColumnModel()
				.getColumn(1);
		propertiesValueColumn.setCellRenderer(new ValueColumnRenderer());

		TableColumn unitsColumn = propertiesTable.getColumnModel().getColumn(2);
		unitsColumn.setPreferredWidth(40);

		return new JScrollPane(propertiesTable);
	}

	/**
	 * Column widths follow ThresholdTableModel's order: Queue, Threshold, Dropped, CoS Map and
	 * DSCP Range. The two numeric key columns and the CoS list are centred.
	 */
	private JComponent makeTxQueuePanel() {
		thresholdTableModel = new ThresholdTableModel();
		JideTable thresholdTable = new CellStyleTable(thresholdTableModel);
		thresholdTable.setShowGrid(false);

		TableColumnModel columnModel = thresholdTable.getColumnModel();
		TableColumn col0 = columnModel.getColumn(0);
		col0.setPreferredWidth(40);
		Renderers.centerTextLabelRenderer(col0);

		TableColumn col1 = columnModel.getColumn(1);
		col1.setPreferredWidth(40);
		Renderers.centerTextLabelRenderer(col1);

		TableColumn col2 = columnModel.getColumn(2);
		col2.setPreferredWidth(80);

		TableColumn col3 = columnModel.getColumn(3);
		col3.setPreferredWidth(30);
		Renderers.centerTextLabelRenderer(col3);

		TableColumn col4 = columnModel.getColumn(4);
		col4.setPreferredWidth(120);

		return new JScrollPane(thresholdTable);
	}

	/**
	 * One-row table for the module remarking count. It is shown next to the transmit-queue table
	 * when a switch interface is selected on a router that uses the CSQ MIB.
	 */
	private JComponent makeRemarkQueuePanel() {
		remarkTableModel = new RemarkTableModel();
		JideTable remarkTable = new CellStyleTable(remarkTableModel);
		remarkTable.setShowGrid(false);

		TableColumn propertyColumn = remarkTable.getColumnModel()
				.getColumn(0);
		propertyColumn.setPreferredWidth(100);

		TableColumn propertiesValueColumn = remarkTable.getColumnModel()
				.getColumn(1);
		propertiesValueColumn.setCellRenderer(new ValueColumnRenderer());

		TableColumn unitsColumn = remarkTable.getColumnModel().getColumn(2);
		unitsColumn.setPreferredWidth(40);

		return new JScrollPane(remarkTable);
	}

	/**
	 * Runs on each settled selection change. It polls statistics for the chosen node, points the
	 * configuration and port QoS tables at it, and adds or removes the switch-only panels.
	 */
	private class NodeSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent event) {
			// Waits for the final event of a drag or keyboard sequence, so only one poll is sent
			// per selection.
			if (event.getValueIsAdjusting()) return;

			Row row = treeTable.getRowAt(treeTable.getSelectedRow());
			// Only IconRow rows carry a node. Any other result leaves every table as it is.
			if (!(row instanceof IconRow)) return;

			Object node = ((IconRow) row).getObject();
			RouterStatsObject stats = null;
			// An UnknownRow gives a null node. Nothing is polled, the configuration table is
			// cleared to null and the properties table loses its stats.
			if (node != null) {
				// Anything that is not the Router is cast to RouterInstanceObject. The builder
				// methods only create rows whose objects are one or the other, or null.
				if (node instanceof Router) {
					stats = ((Router) node).getStats();
				} else {
					stats = ((RouterInstanceObject) node).getStats();
				}

				// Only a change of node shows the overlay. Polling the same node again keeps the
				// current figures visible until new ones arrive.
				if (!Objects.equals(node, currentSelectedObject)) {
					currentSelectedObject = node;
					showStatsLoadInProgress(true);
				}

				try {
					// The results arrive through instanceStatsUpdated or instanceStatsUpdateError.
					// Both of these hide the overlay again.
					controllerPort.pollInstanceStats(stats.getInstanceIdentifier());
				} catch (NodeUnavailableException e) {
					showStatsLoadInProgress(false);
					final String errorMessage = e.getMessage();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(MibViewerTab.this,
									errorMessage,
									"Error accessing interface stats",
									JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}

			// Configuration comes from the node already in memory, so this table updates at once
			// without waiting for the poll.
			configTableModel.setObject(node);
			configTableModel.fireTableDataChanged();

			// For a real node the old stats stay on screen until instanceStatsUpdated replaces
			// them.
			if (node == null) {
				propTableModel.setStats(null);
			}
			propTableModel.fireTableDataChanged();

			// The port QoS table receives the stats object itself. For an UnknownRow that object
			// is null.
			if (router.usePortQoS()) {
				portQosTableModel.setObject(stats);
				portQosTableModel.fireTableDataChanged();
			}

			// Transmit-queue and remark data exist only for switch interfaces on routers using the
			// CSQ MIB. Other nodes remove those panels.
			if (router.useCsqMib()) {
				if (node instanceof BaseSwitchInterface) {
					BaseSwitchInterface<?> inter = (BaseSwitchInterface<?>) node;
					MibViewerValue<Long> containedInIndexLong = inter.getConfigObject().getInfo().getContainedInIndex();

					thresholdTableModel
							.setQueueStats(((BaseSwitchInterfaceStats) inter
									.getStats()).getTxQueueStats());

                    // If the containing index cannot be read, the model keeps the index from the
                    // previous selection, and the remark count below is looked up with that older
                    // index.
                    if (!containedInIndexLong.isError()) {
						remarkTableModel
							.setCurrentIndex(containedInIndexLong.getValue().intValue());
					}
					remarkTableModel.setCountValue(router.getStats().getRemarkCount(remarkTableModel.getCurrentIndex()));

					// The panels are added on the first switch-interface selection only. The flag
					// stops them being added twice.
					if (!isShowingThresholdTable) {
						dataSplitPane.add(txQueuePanel);
						dataSplitPane.add(remarkPanel);
						isShowingThresholdTable = true;
					}
				} else {
					// The panels are removed when another node type is selected, and the queue
					// rows are cleared so stale rows are not shown if the panels come back.
					if (isShowingThresholdTable) {
						dataSplitPane.remove(txQueuePanel);
						dataSplitPane.remove(remarkPanel);
						isShowingThresholdTable = false;
					}
					thresholdTableModel.setQueueStats(null);
				}
				thresholdTableModel.fireTableDataChanged();
				remarkTableModel.fireTableDataChanged();
			}
		}

	}

	/**
	 * Reloads the hierarchy if the device still has settings. The tree overlay stays up until
	 * hierarchyUpdated or hierarchyUpdateError hides it. If the settings are gone, the user is
	 * told, the statistics table is cleared and the tab closes itself.
	 */
	public void refreshAll() {
        if (services.getSdfConfigManager().getDeviceSettings(routerIdentifier.getDeviceSerial()) != null) {
            showTreeTableLoadInProgress(true);
            try {
                controllerPort.requestHierarchy();
            } catch (NodeUnavailableException e) {
                showTreeTableLoadInProgress(false);
                final String errorMessage = e.getMessage();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(MibViewerTab.this,
                                errorMessage,
                                "Error accessing interface stats",
                                JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        } else {
            String title = "Router Does Not Exist";
            String message = "Cannot refresh, the device was removed.";
            JOptionPane.showMessageDialog(this, message, title,
                    JOptionPane.ERROR_MESSAGE);
			propTableModel.setStats(null);
            // Returns the port and removes the config listener, but does not take the panel out of
            // its container.
            closeTab();
        }
	}

	/**
	 * Records each row from the model's getRows() with its expansion state. The keys are IconRows,
	 * whose equals and hashCode compare device serials or instance identifiers rather than object
	 * identity.
	 */
	private void saveRowExpansion(Map<IconRow, Boolean> expansionMap) {
		for (Object row: treeTableModel.getRows()) {
			expansionMap.put((IconRow) row, ((IconRow) row).isExpanded());
		}
	}

	/**
	 * Restores the expansion status of the rows.
	 * @param originalRows The rows as they were before the refresh
	 * @param expansionMap The saved expansion status, keyed by row
	 */
	private void restoreRowExpansion(List<IconRow> originalRows,
			Map<IconRow, Boolean> expansionMap) {

		// The old rows are walked breadth-first. Children are queued only when their parent was
		// expanded, so subtrees under collapsed rows are not visited.
		LinkedList<DefaultExpandableRow> children = new LinkedList<>(originalRows);

		while (!children.isEmpty()) {
			DefaultExpandableRow originalRow = children.pop();
			Boolean isExpandedBase = expansionMap.get(originalRow);
			// A row missing from the saved map counts as collapsed.
			boolean isExpanded = isExpandedBase != null ? isExpandedBase
						.booleanValue() : false;
			if (isExpanded) {
				List<IconRow> originalRowChildren = originalRow.getChildren();
				if (originalRowChildren != null)
					children.addAll(originalRowChildren);
				// The old row object is looked up in the refreshed table, so the match relies on
				// IconRow.equals. An index below 0 means the row no longer exists, and it is
				// skipped.
				int rowIndex = treeTable.getRowIndex(originalRow);
				if (rowIndex >= 0) {
					treeTable.expandRow(rowIndex, true);
				}
			}
		}
	}

	/**
	 * Hands the controller port back. If that fails, an error dialog is queued, and the config
	 * listener and the tooltip registration are removed in either case.
	 */
	public void closeTab() {
		try {
			mibViewerController.returnPort(controllerPort);
		} catch (NodeUnavailableException e) {
			final String errorMessage = e.getMessage();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(MibViewerTab.this,
							errorMessage, "Error accessing interface stats",
							JOptionPane.ERROR_MESSAGE);
				}
			});
		}
		services.getSdfConfigManager().removeSdfConfigListener(configListener);
		ToolTipManager.sharedInstance().unregisterComponent(treeTable);
	}

	/**
	 * Builds "month/day/year hour:minute AM|PM". MONTH is zero-based, so index 2 prints as 3.
	 * Minutes are padded to two digits, so 14:05 prints its time part as "2:05 PM" and 00:07 as
	 * "12:07 AM".
	 */
	private static String formatDateString(final Calendar date) {
		String dateString = "";

		dateString = String.format("%d/%d/%d %d:%02d %s", date.get(Calendar.MONTH)+1,
				date.get(Calendar.DATE), date.get(Calendar.YEAR),
				getHour(date.get(Calendar.HOUR)), date.get(Calendar.MINUTE), formatAmPm(date.get(Calendar.AM_PM)));
		return dateString;
	}

	/**
	 * Calendar.AM_PM is 0 for AM and 1 for PM.
	 */
	private static String formatAmPm(int time) {
		return time == 0 ? "AM" : "PM";
	}

	/**
	 * Calendar.HOUR runs from 0 to 11. Hour 0 is shown as 12, as a 12-hour clock shows midnight
	 * and noon.
	 */
	private static int getHour(int time) {
		return time == 0 ? 12 : time;
	}

	private void updateTimeLabel() {
		Calendar updateTime = services.getTimeService().getCurrentCalendar();
		updateTimeLabel.setText("Last Updated: " + formatDateString(updateTime));
	}

	/**
	 * Replaces the last-updated text with the failure time. The next successful callback restores
	 * the "Last Updated" wording.
	 */
	private void showLastUpdateError() {
		Calendar updateTime = services.getTimeService().getCurrentCalendar();
		updateTimeLabel.setText("Error updating at " + formatDateString(updateTime));
	}

	/**
	 * One popup menu is kept and emptied on each trigger. Only interface rows get the "Show
	 * Interface Statistics" item. For any other row the emptied menu is still shown, with no
	 * items.
	 */
	private void showPopup(MouseEvent me) {
		if (me.isPopupTrigger()) {
			if (popup == null) {
				popup = new JPopupMenu();
			} else {
				popup.removeAll();
			}

			int rowIndex = treeTable.rowAtPoint(me.getPoint());
			if (rowIndex < 0) {
				return;
			}

			// The cast assumes every tree row is an IconRow, which is true for every row the
			// builder methods create.
			IconRow row = (IconRow) treeTable.getRowAt(rowIndex);
			if (row instanceof MibViewerTab.SwitchInterfaceRow) {
				SwitchInterfaceRow interfaceRow = ((SwitchInterfaceRow) row);
				// The interface name is taken before the action is created, so the action opens
				// the console for the row that was clicked, not for the row selected when it runs.
				final String interfaceName = interfaceRow.inter.getName();
				popup.add(new ActionBean().setName("Show Interface Statistics")
						.setActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								services
										.getClientActions()
										.handleShowInterfaceConsole(UiUtils.getParentWindow(MibViewerTab.this),
												deviceInfo.getSerial(),
												interfaceName, false);
							}
						}));
			} else if (row instanceof MibViewerTab.StandardInterfaceRow) {
				// For a standard interface, column-zero text is the interface's plain name, the
				// same value the switch branch reads from getName.
				final String interfaceName = ((StandardInterfaceRow) row)
						.getColumnZeroText();
				popup.add(new ActionBean().setName("Show Interface Statistics")
						.setActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								services
										.getClientActions()
										.handleShowInterfaceConsole(UiUtils.getParentWindow(MibViewerTab.this),
												deviceInfo.getSerial(),
												interfaceName, false);
							}
						}));
			}

			popup.show(me.getComponent(), me.getX(), me.getY());
		}
	}

	/**
	 * Formats one value cell. A readable MibViewerValue shows a Labeled's display name, a grouped
	 * Number (1234567 becomes "1,234,567" in a locale that groups with commas) or toString. An
	 * error value shows its reason as "<reason>". A bare value is passed through NumberFormat, and
	 * null shows "<Not Available>". If formatting throws, for example on a non-numeric bare value,
	 * the catch falls back to toString.
	 */
	private static class ValueColumnRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -2942732306675332286L;
		NumberFormat nf = NumberFormat.getInstance();

		public ValueColumnRenderer() {
			nf.setGroupingUsed(true);
		}

		@Override
		public void setValue(Object value) {
			if (nf == null) {
				nf = NumberFormat.getInstance();
			}
			try {
				if (value instanceof MibViewerValue) {
					MibViewerValue mibViewerValue = (MibViewerValue) value;
					if (!mibViewerValue.isError()) {
						Object actualValue = mibViewerValue.getValue();
						if (actualValue instanceof Labeled) {
							setText(((Labeled) (actualValue)).getDisplayName());
						} else if (actualValue instanceof Number) {
							setText(nf.format(mibViewerValue.getValue()));
						} else {
							setText(actualValue.toString());
						}
					} else {
						setText("<"
								+ ((MibViewerValue) value).getErrorReason()
										.getDisplayName() + ">");
					}
				} else {
					setText(value == null ? "<Not Available>" : nf.format(value));
				}
			} catch (Exception ex) {
				setText(value.toString());
			}
		}

	}

	/**
	 * Chooses the constructor that matches the parent window's type. Any parent that is not a
	 * Dialog is cast to Frame.
	 */
	private ErrorDialog createErrorDialog(String message, String title) {
		Window parent = UiUtils.getParentWindow(MibViewerTab.this);
		if (parent instanceof Dialog) {
			return new ErrorDialog((Dialog) parent, message, title);
		} else {
			return new ErrorDialog((Frame) parent, message, title);
		}
	}

	/**
	 * Modal error dialog with a scrolling message and a "Do not show again" check box. Because
	 * closing the window does nothing, pressing OK is the only way to dismiss it, and that is the
	 * only path that copies the check box into dontShowErrorDialog.
	 */
	private class ErrorDialog extends StandardDialog {

		private String checkBoxText = "Do not show again";
		private JCheckBox doNotShowCheckBox = new JCheckBox();

		private JComponent messageComponent;

		private ErrorDialog(Frame parent, String message, String title) {
			super(parent, title, true);
			init(message);
		}

		private ErrorDialog(Dialog parent, String message, String title) {
			super(parent, title, true);
			init(message);
		}

		/**
		 * Throws IllegalArgumentException on a null message. messageComponent must be assigned
		 * here before createContentPanel uses it to build the content area.
		 */
		private void init(Object message) {
			if (message == null)
				throw new IllegalArgumentException("message is null");

			String messageString = message.toString();

			// The minimum size is tied to the preferred size so the layout does not shrink the
			// wrapped text below its natural size.
			JTextArea textArea = new JTextArea() {
				@Override
				public Dimension getMinimumSize() {
					return getPreferredSize();
				}
			};
			textArea.setOpaque(false);
			textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			textArea.setEditable(false);
			textArea.setText(messageString);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setCaretPosition(0);

			messageComponent = new JScrollPane(textArea,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			messageComponent.setPreferredSize(new Dimension(400, 150));

			// Disabling the close action makes OK the only way out, so the check-box choice is
			// always recorded when the dialog is dismissed.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			pack();
			setResizable(false);
			UiUtils.centerWindow(this);
		}

		@Override
		public JComponent createContentPanel() {
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(6, 15, 6, 15));
			panel.add(messageComponent, BorderLayout.CENTER);
			doNotShowCheckBox.setText(checkBoxText);
			panel.add(doNotShowCheckBox, BorderLayout.SOUTH);
			return panel;
		}

		@Override
		public JComponent createBannerPanel() {
			return null;
		}

		@Override
		public ButtonPanel createButtonPanel() {
			ButtonPanel panel = new ButtonPanel();
			panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			panel.setAlignment(SwingConstants.CENTER);

			JButton okButton;
			panel.add(
					okButton = new JButton(new ActionBean().setName("OK")
							.setActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent e) {
									// The choice is written to the enclosing tab, so it applies to
									// later hierarchy errors in this tab only.
									dontShowErrorDialog = doNotShowCheckBox
											.isSelected();
									ErrorDialog.this.setVisible(false);
									ErrorDialog.this.dispose();
								}
								})), ButtonPanel.AFFIRMATIVE_BUTTON);
			okButton.setText("OK");
			return panel;
		}

	}

	/**
	 * Base of every tree row. getValueAt(0) returns the row itself so the column-zero renderer can
	 * read its icon, text and tooltip. equals and hashCode are abstract because rows are used as
	 * map keys in saveRowExpansion and matched again after a refresh, which builds new row
	 * objects.
	 */
	private abstract class IconRow extends DefaultExpandableRow {
		public abstract InstanceIdentifier getIdentifier();

		public String getToolTipText() {
			return null;
		}

		public abstract ImageIcon getIcon();

		public abstract Object getObject();

		public abstract String getColumnZeroText();

		@Override
		public abstract boolean equals(Object obj);

		@Override
		public abstract int hashCode();
	}

	/**
	 * Root row of the router view. It shows only a name cell, and its object is the Router, which
	 * NodeSelectionListener treats specially.
	 */
	private class RouterRow extends IconRow{

		private Router router;

		public RouterRow(Router router) {
			super();
			this.router = router;
		}

		@Override
		public ImageIcon getIcon() {
			return SDFIconsFactory
					.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png");
		}

		@Override
		public String getColumnZeroText() {
			return router.getHostname().toString();
		}

		@Override
		public Object getValueAt(int col) {
			switch (col) {
			case 0:
				return this;
			default:
				return null;
			}
		}

		@Override
		public Object getObject() {
			return router;
		}

		@Override
		public InstanceIdentifier getIdentifier() {
			return null;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RouterRow)) {
				return false;
			}
			// Two router rows are equal when their routers have the same device serial, whichever
			// Router instances they wrap.
			return Objects.equals(router.getDeviceSerial(), ((RouterRow) obj).router.getDeviceSerial());
		}

        @Override
        public int hashCode() {
            return router.hashCode();
        }
	}

	/**
	 * Root row of the VLAN view, wrapping the VLAN's own interface. VlanTreeTableModel spans it
	 * across all columns.
	 */
	private class VlanRow extends IconRow {


		private StandardInterface inter;

		public VlanRow(StandardInterface inter) {
			super();
			this.inter = inter;
		}

		@Override
		public ImageIcon getIcon() {
			// The normal icon is used only when the operational status can be read and equals UP.
			// An error value or any other status gives the down icon.
			final MibViewerValue<IfOperStatusType> operStatus = inter.getStats().getSummaryStats()
					.getOperStatus();
			String iconString;
			if (!operStatus.isError()
					&& operStatus.getValue() == IfOperStatusType.UP) {
				iconString = "/com/melritix/lanet/commons/ui/images/interface_normal.png";
			} else {
				iconString = "/com/melritix/lanet/commons/ui/images/interface_down.png";
			}
			return SDFIconsFactory.getImageIcon(iconString);
		}
		
		@Override
		public String getColumnZeroText() {
			// Appends the description in parentheses only when it is not empty. Name "Vlan20" with
			// description "Users" gives "Vlan20 (Users)".
			StringBuilder builder = new StringBuilder();
			builder.append(inter.getName());
			
			String description = inter.getConfigObject().getInfo().getDescription().toString();
			
			if (!description.isEmpty()) {
				builder.append(" (").append(description).append(')');
			}
			
			return builder.toString();
		}

		@Override
		public Object getValueAt(int col) {
			switch (col) {
			case 0:
				return this;
			default:
				return null;
			}
		}

		@Override
		public Object getObject() {
			return inter;
		}

		@Override
		public InstanceIdentifier getIdentifier() {
			return inter.getInstanceIdentifier();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof VlanRow)) {
				return false;
			}
			// Equality and hashCode both use the interface's instance identifier, so a rebuilt row
			// matches the old one.
			return Objects.equals(inter.getInstanceIdentifier(), ((VlanRow) obj).inter.getInstanceIdentifier());
		}
		
		@Override
		public int hashCode() {
		    return inter.getInstanceIdentifier().hashCode();
		}
	}

	/**
	 * Row for a standard interface in the router view, showing rates and LED indicators for errors
	 * and drops.
	 */
	private class StandardInterfaceRow extends IconRow {

		private StandardInterface inter;

		public StandardInterfaceRow(StandardInterface inter) {
			super();
			this.inter = inter;
		}

		@Override
		public ImageIcon getIcon() {
			// Green-up icon only for a readable UP status. An error value or any other status
			// shows the down icon.
			final MibViewerValue<IfOperStatusType> operStatus = inter.getStats().getSummaryStats()
					.getOperStatus();
			if (!operStatus.isError()
					&& operStatus.getValue() == IfOperStatusType.UP) {
				return SDFIconsFactory
						.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");
			} else {
				return SDFIconsFactory
						.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_down.png");
			}
		}

		@Override
                public String getColumnZeroText() {
                    return inter.getName();
                }

		/**
		 * Reads the latest summary stats each time it is called, so interfaceStatsUpdated followed
		 * by fireTableDataChanged refreshes these cells.
		 */
		@Override
		public Object getValueAt(int col) {
			StandardInterfaceStats stats = inter.getStats();
			InterfaceSummaryStats summary = stats.getSummaryStats();
			switch (col) {
			case 0:
				return this;
			case 1:
                                final MibViewerValue<Long> inputRate = summary.getInputRate();
				// Divides by 1000 for the Kbps header, with integer division. A rate of 2,500,000
				// shows as 2500, and 1,999 shows as 1. An unreadable rate shows its error reason
				// text instead.
				return !inputRate.isError() ? inputRate.getValue() / 1000 : inputRate.getErrorReason().getDisplayName();
			case 2:
                                final MibViewerValue<Long> outputRate = summary.getOutputRate();
				return !outputRate.isError() ? outputRate.getValue() / 1000 : outputRate.getErrorReason().getDisplayName();
			case 3:
				// The first readable count for an interface becomes its baseline. The LED stays
				// green when there is no baseline, when the current count is unreadable or when it
				// equals the baseline. It turns red once the count changes: baseline 10 and
				// current 12 gives red, and it stays red until resetHistory clears the map.
				Long errorHistory = interErrorHistory.get(inter.getName());
				final MibViewerValue<Long> errorHistoryLong = summary.getInputErrorCount();
				if (errorHistory == null && !errorHistoryLong.isError()) {
					errorHistory = errorHistoryLong.getValue();
					interErrorHistory.put(inter.getName(), errorHistory);
				}

				return errorHistory == null
						|| errorHistoryLong.isError() || Objects.equals(errorHistory, errorHistoryLong.getValue()) ? SDFIconsFactory
						.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
						: SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
			case 4:
				// Same baseline rule as the error column, using the drop count and
				// interDropHistory. Both maps are keyed by interface name, shared with
				// switch-interface rows.
				Long dropHistory = interDropHistory.get(inter.getName());
				final MibViewerValue<Long> dropHistoryLong = summary.getDropCount();
				if (dropHistory == null && !dropHistoryLong.isError()) {
					dropHistory = summary.getDropCount().getValue();
					interDropHistory.put(inter.getName(), dropHistory);
				}
				return dropHistory == null || dropHistoryLong.isError()
						|| Objects.equals(dropHistory, dropHistoryLong.getValue()) ? SDFIconsFactory
						.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
						: SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
			default:
				return null;
			}
		}

		@Override
		public Object getObject() {
			return inter;
		}

		@Override
		public InstanceIdentifier getIdentifier() {
			return inter.getInstanceIdentifier();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof StandardInterfaceRow)) {
				return false;
			}
			StandardInterfaceRow row = (StandardInterfaceRow) obj;
			return (row.inter.getInstanceIdentifier()
					.equals(this.inter.getInstanceIdentifier()));
		}
		
		@Override
		public int hashCode() {
		    return inter.getInstanceIdentifier().hashCode();
		}
	}

	/**
	 * Row for a switch port. It is used in both views, so getValueAt shifts columns in VLAN view.
	 */
	private class SwitchInterfaceRow extends IconRow {

		private BaseSwitchInterface<?> inter;

		public SwitchInterfaceRow(BaseSwitchInterface<?> inter) {
			super();
			this.inter = inter;
		}

		@Override
		public ImageIcon getIcon() {
			// An unreadable operational status gives the gray unknown icon. UP picks a green icon
			// by switchport mode and any other status a gray one. Modes other than access, trunk
			// and voice, such as DYNAMIC, get the unknown icon of that colour.
			if      (((BaseSwitchInterfaceStats) inter.getStats()).getSummaryStats().getOperStatus().isError()) {
				return SDFIconsFactory
						.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_unknown_gray.png");
			} else switch (((BaseSwitchInterfaceStats) inter.getStats())
					.getSummaryStats().getOperStatus().getValue()) {
				case UP:
					switch (inter.getSwitchportConfig().getSwitchportMode()) {
					case ACCESS:
						return SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_access_green.png");
					case TRUNK:
						return SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_trunk_green.png");
					case VOICE:
						return SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_voice_green.png");
					default:
						return SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_unknown_green.png");
					}
				default:
					switch (inter.getSwitchportConfig().getSwitchportMode()) {
					case ACCESS:
						return SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_access_gray.png");
					case TRUNK:
						return SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_trunk_gray.png");
					case VOICE:
						return SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_voice_gray.png");
					default:
						return SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/switch_unknown_gray.png");
					}
			}
		}
		
		/**
		 * Describes the switchport mode. Access mode names its VLAN. Trunk mode lists its VLANs,
		 * and a null list reads "All VLANs".
		 */
		@Override
		public String getToolTipText() {
			switch (inter.getSwitchportConfig().getSwitchportMode()) {
			case ACCESS:
				return "Access Mode: VLAN "
						+ inter.getSwitchportConfig().getAccessConfig()
								.getAccessVlan();
			case DYNAMIC:
				return "Dynamic Mode";
			case TRUNK:
				final String vlanList = inter.getSwitchportConfig()
						.getTrunkConfig().getVlanList();
				return "Trunk Mode: VLANs "
						+ (vlanList == null ? "All VLANs" : vlanList);
			case VOICE:
				return "Voice Mode";
			default:
				return "Unknown Mode";
			}
		}
		
		@Override
		public String getColumnZeroText() {
			return inter.getName();
		}

		/**
		 * Interpreting the column: router view uses indexes 0 to 4 directly. In VLAN view, index 1
		 * (Trust) gives null and higher indexes drop by one, so VLAN column 4 becomes case 3 (the
		 * error LED) and column 6 becomes case 5.
		 */
		@Override
		public Object getValueAt(int col) {
			BaseSwitchInterfaceStats stats = (BaseSwitchInterfaceStats) inter
					.getStats();
			SwitchInterfaceInfo info = inter.getConfigObject().getInfo();
			InterfaceSummaryStats summary = stats.getSummaryStats();
			// In VLAN view column 1 is Trust, so the later columns sit one place to the right.
			if (routerIdentifier.getVlanNumber() != 0) {
				if (col == 1) {
					return null;
				}
				if (col > 1) {
					col--;
				}
			}
			switch (col) {
			case 0:
				return this;
			case 1:
                                final MibViewerValue<Long> inputRate = summary.getInputRate();
				// Same Kbps conversion as StandardInterfaceRow: integer division by 1000, or the
				// error reason text when the rate cannot be read.
				return !inputRate.isError() ? inputRate.getValue() / 1000 : inputRate.getErrorReason().getDisplayName();
			case 2:
                                final MibViewerValue<Long> outputRate = summary.getOutputRate();
				return !outputRate.isError() ? outputRate.getValue() / 1000 : outputRate.getErrorReason().getDisplayName(); 
			case 3:
				// Same baseline-and-compare rule as the standard interface row. A changed
				// input-error count turns the LED red until resetHistory.
				Long errorHistory = interErrorHistory.get(inter.getName());
				final MibViewerValue<Long> errorHistoryLong = summary.getInputErrorCount();

				if (errorHistory == null && !errorHistoryLong.isError()) {
					errorHistory = errorHistoryLong.getValue();
					interErrorHistory.put(inter.getName(), errorHistory);
				}

				return errorHistory == null
						|| errorHistoryLong.isError() || Objects.equals(errorHistory, errorHistoryLong.getValue()) ? SDFIconsFactory
						.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
						: SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
			case 4:
				// Same baseline rule for drops, sharing interDropHistory by interface name.
				Long dropHistory = interDropHistory.get(inter.getName());
				final MibViewerValue<Long> dropHistoryLong = summary.getDropCount();
				if (dropHistory == null && !dropHistoryLong.isError()) {
					dropHistory = summary.getDropCount().getValue();
					interDropHistory.put(inter.getName(), dropHistory);
				}
				return dropHistory == null
						|| dropHistoryLong.isError() || Objects.equals(dropHistory, dropHistoryLong.getValue()) ? SDFIconsFactory
						.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
						: SDFIconsFactory
								.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
			// Reached only from VLAN column 6, because the router view has just five columns.
			case 5:
				return info.getTxQueueType().toString();
			default:
				return null;
			}
		}

		@Override
		public Object getObject() {
			return inter;
		}

		@Override
		public InstanceIdentifier getIdentifier() {
			return inter.getInstanceIdentifier();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SwitchInterfaceRow)) {
				return false;
			}
			SwitchInterfaceRow row = (SwitchInterfaceRow) obj;
			return (row.inter.getInstanceIdentifier()
					.equals(this.inter.getInstanceIdentifier()));
		}
		@Override
		public int hashCode() {
		    return inter.getInstanceIdentifier().hashCode();
		}
	}

	/**
	 * Row for any QoS object under an interface (policy, class, match, action). rio comes from
	 * router.getIntanceByIdentifier and can be null, which the text, equality and hash methods
	 * handle.
	 */
	private class QoSRow extends IconRow {

		private RouterInstanceObject<?, ?> rio;

		public QoSRow(RouterInstanceObject<?, ?> rio) {
			super();
			this.rio = rio;
		}

		/**
		 * Chooses the icon by instance type. Set, RED and unrecognised types have no icon.
		 */
		@Override
		public ImageIcon getIcon() {
			if (rio instanceof PolicyMapInstance) {
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy.png");
			} else if (rio instanceof ClassMapInstance) {
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class.png");
			} else if (rio instanceof MatchStatementInstance) {
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/match.png");
			} else if (rio instanceof QueueingActionInstance) {
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/Queuing.png");
			} else if (rio instanceof PoliceActionInstance) {
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/Policing.png");
			} else if (rio instanceof TSActionInstance) {
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/Shaping.png");
			} else if (rio instanceof SetActionInstance) {
				return null;
			} else if (rio instanceof REDActionInstance) {
				return null;
			} else {
				return null;
			}
		}

		@Override
		public Object getObject() {
			return rio;
		}

		/**
		 * A null object gives "(Unknown)". A known type without a config object gives a generic
		 * label in parentheses, because the detailed labels below read from that config object.
		 */
		@Override
		public String getColumnZeroText() {
			if (rio == null) {
				return "(Unknown)";
			}

			if (rio.getConfigObject() == null) {
				if (rio instanceof PolicyMapInstance) {
					return "(Policy Map)";
				} else if (rio instanceof ClassMapInstance) {
					return "(Class Map)";
				} else if (rio instanceof MatchStatementInstance) {
					return "(Match Statement)";
				} else if (rio instanceof QueueingActionInstance) {
					return "(Queueing)";
				} else if (rio instanceof PoliceActionInstance) {
					return "(Policing)";
				} else if (rio instanceof TSActionInstance) {
					return "(Traffic Shaping)";
				} else if (rio instanceof SetActionInstance) {
					return "(Set)";
				} else if (rio instanceof REDActionInstance) {
					return "(Random Early Detection)";
				}
			}

			// With a direction the label reads "Service Policy <short direction>: <name>". Without
			// one it reads "Policy Map <name>".
			if (rio instanceof PolicyMapInstance) {
				PolicyMapInstance node = (PolicyMapInstance) rio;
				if (node.getDirection() == null) {
					return "Policy Map " + node.getPolicyMapName();
				} else {
					return "Service Policy "
							+ node.getDirection().getShortName() + ": "
							+ node.getPolicyMapName();
				}
			} else if (rio instanceof ClassMapInstance) {
				ClassMapInstance node = (ClassMapInstance) rio;
				if (!node.getConfigObject().getName().isError()) {
					return "Class Map: "
							+ node.getConfigObject().getName()
									.getValue();
				} else {
					return "Class Map";
				}
			} else if (rio instanceof MatchStatementInstance) {
				MatchStatementInstance node = (MatchStatementInstance) rio;
				return node.getMatchStatementName();
			} else if (rio instanceof QueueingActionInstance) {
				// Priority is checked before fair queueing, and class-based is the fallback.
				// Bandwidth and its unit are appended only when both can be read. Bandwidth 512
				// with a readable unit gives "Priority Q: 512 " followed by that unit's text.
				QueueingActionInstance node = (QueueingActionInstance) rio;
				QueueingActionInfo info = node.getConfigObject().getInfo();
				if (info.getPriorityEnabled().equals(TruthValueType.TRUE)) {
					String label = "Priority Q";
					if (!info.getBandwidth().isError()
							&& !info.getBandwidthUnits().isError()) {
						label += ": "
								+ info.getBandwidth().getValue()
								+ " "
								+ info
										.getBandwidthUnits().getValue()
										.getUnit();
					}
					return label;
				}
				else if (info.getFlowEnabled().equals(TruthValueType.TRUE)) {
					return "Fair Q";
				}
				else {
					String label = "Class Based Q";
					if (!info.getBandwidth().isError()
							&& !info.getBandwidthUnits().isError()) {
						label += ": "
								+ info.getBandwidth().getValue()
								+ " "
								+ info
										.getBandwidthUnits().getValue()
										.getUnit();
					}
					return label;
				}
			} else if (rio instanceof PoliceActionInstance) {
				PoliceActionInstance node = (PoliceActionInstance) rio;
				if (!node.getConfigObject().getInfo()
						.getRate64().isError()) {
					// The MibViewerValue itself is concatenated, not its getValue(), so the label
					// shows whatever that object's toString produces. The TS and Set labels below
					// work the same way.
					return "Police: "
							+ node.getConfigObject().getInfo()
									.getRate64();
				} else {
					return "Police";
				}
			} else if (rio instanceof TSActionInstance) {
				TSActionInstance node = (TSActionInstance) rio;
				if (!node.getConfigObject().getInfo().getRate()
						.isError()) {
					return "TS: "
							+ node.getConfigObject().getInfo()
									.getRate();
				} else {
					return "Traffic Shaping";
				}
			} else if (rio instanceof SetActionInstance) {
				SetActionInstance node = (SetActionInstance) rio;
				if (!node.getConfigObject().getInfo()
						.getFeature().isError()) {
					return "Set: "
							+ node.getConfigObject().getInfo()
									.getFeature();
				} else {
					return "Set Action";
				}
			} else if (rio instanceof REDActionInstance) {
				return "Random Early Detection";
			}
			return null;
		}

		/**
		 * Only the label cell has a value. The models span QoS rows across every column.
		 */
		@Override
		public Object getValueAt(int column) {
			if (column == 0) {
				return this;
			}
			return null;
		}

		@Override
		public InstanceIdentifier getIdentifier() {
			return rio.getInstanceIdentifier();
		}

		/**
		 * Rows with a null object are never equal to anything, themselves included, and their
		 * hashCode is 0. Such rows therefore never match an entry when expansion is restored.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof QoSRow)) {
				return false;
			}
			QoSRow row = (QoSRow) obj;
			if (rio != null && row.rio != null) {
				return Objects.equals(rio.getInstanceIdentifier(), row.rio.getInstanceIdentifier());
			}
			return false;
		}

                @Override
                public int hashCode() {
                    if (rio != null && rio.getInstanceIdentifier() != null) {
                        return rio.getInstanceIdentifier().hashCode();
                    }
                    return 0;
                }
	}

	/**
	 * Placeholder child for a row whose children are not available.
	 */
	private class UnknownRow extends IconRow {

		@Override
		public Object getValueAt(int col) {
			return null;
		}

		@Override
		public InstanceIdentifier getIdentifier() {
			return null;
		}

		@Override
		public ImageIcon getIcon() {
			return null;
		}

		@Override
		public Object getObject() {
			return null;
		}

		@Override
		public String getColumnZeroText() {
			return null;
		}

		@Override
		public boolean equals(Object obj) {
			// Every placeholder equals every other and hashes to 0, so all UnknownRows share one
			// entry in the expansion map.
			return (obj instanceof UnknownRow);
		}
                
                @Override
                public int hashCode() {
                    return 0;
                }
	}

	/**
	 * Tree model for the VLAN view: seven columns from vlanColumnNames, with the tree rebuilt from
	 * the current router on refresh.
	 */
	private class VlanTreeTableModel extends TreeTableModel<IconRow> implements
			SpanModel {

		@Override
		public int getColumnCount() {
			return vlanColumnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return vlanColumnNames[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
			case 1:
				return String.class;
			case 2:
			case 3:
				return Long.class;
			case 4:
			case 5:
				return Icon.class;
			case 6:
				return String.class;
			}
			return super.getColumnClass(columnIndex);
		}

		/**
		 * Drops the previous root, rebuilds from router and adds the first row back. makeVlanRows
		 * returns at most one top-level row, so nothing is lost. When the VLAN interface is
		 * missing, the tree is left empty.
		 */
		@Override
		public void refresh() {
			removeRow(0);
			List<IconRow> rows = makeVlanRows(router);
			if (!rows.isEmpty()) {
				addRow(rows.get(0));
			}
			super.refresh();
			fireTableDataChanged();
		}

		@Override
		public boolean isCellSpanOn() {
			return true;
		}

		/**
		 * VlanRow and QoSRow rows span all seven columns from column 0, so their label can use the
		 * full width. Switch-port rows are not spanned, which keeps their stats cells.
		 */
		@Override
		public CellSpan getCellSpanAt(int row, int col) {
			Object o = getValueAt(row, 0);
			if (!(o instanceof VlanRow) && !(o instanceof QoSRow)) {
				return null;
			}
			return new CellSpan(row, 0, 1, getColumnCount());
		}

	}

	/**
	 * Tree model for the router view: five columns, with a RouterRow root rebuilt on each refresh.
	 */
	private class RouterTreeTableModel extends TreeTableModel<IconRow>
			implements SpanModel {

		@Override
		public int getColumnCount() {
			return routerColumnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return routerColumnNames[column];
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
			case 1:
			case 2:
				return Long.class;
			case 3:
			case 4:
				return Icon.class;
			}
			return super.getColumnClass(columnIndex);
		}

		/**
		 * Same drop-rebuild-add sequence as the VLAN model, with makeBaseRows supplying the
		 * RouterRow tree.
		 */
		@Override
		public void refresh() {
			removeRow(0);
			List<IconRow> rows = makeBaseRows(router);
			if (!rows.isEmpty()) {
				addRow(rows.get(0));
			}
			super.refresh();
			fireTableDataChanged();
		}

		@Override
		public boolean isCellSpanOn() {
			return true;
		}

		/**
		 * QoS rows span all five columns. The RouterRow and the interface rows keep separate
		 * cells, because they are neither VlanRow nor QoSRow.
		 */
		@Override
		public CellSpan getCellSpanAt(int row, int col) {
			Object o = getValueAt(row, 0);
			if (!(o instanceof VlanRow) && !(o instanceof QoSRow)) {
				return null;
			}
			return new CellSpan(row, 0, 1, getColumnCount());
		}

	}

    /**
     * One row per (queue, threshold) pair from a switch interface's transmit-queue stats, in
     * ascending key order. The table shows each pair's drops, mapped CoS values and the DSCP
     * values that reach them through the router's DSCP-to-CoS map.
     */
    private class ThresholdTableModel extends AbstractTableModel implements StyleTableModel {

        /**
         * The two key columns use one background and the data columns another. A single CellStyle
         * is reused and recoloured on every call.
         */
        private final Color BACKGROUND1 = new Color(253, 253, 244);
        private final Color BACKGROUND2 = new Color(230, 230, 255);

        private final String[] columnNames = { "Queue", "Threshold", "Dropped", "CoS Map", "DSCP Range" };

        private CellStyle cellStyle = new CellStyle();

        /**
         * Key pair is (queue, threshold). setQueueStats fills it in sorted order, and getValueAt
         * reads the entry at each row's position.
         */
        private OrderedHashMap<Pair<Integer, Integer>, BaseSwitchInterfaceStats.QueueStats> queueList;

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * setQueueStats always installs a map, empty when given null, so queueList is null only
         * before the first call.
         */
        @Override
        public int getRowCount() {
            return queueList == null ? 0 : queueList.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            final Map.Entry<Pair<Integer, Integer>, BaseSwitchInterfaceStats.QueueStats> entry = queueList.getEntry(rowIndex);
            final List<Integer> cosValues = entry.getValue().getMappedCosValues();

            switch (columnIndex) {
            case 0:
                return entry.getKey().getFirst();
            case 1:
                return entry.getKey().getSecond();
            case 2:
                return entry.getValue().getQueueDrops();
            // The CoS values are joined with single spaces, so [0, 1] becomes "0 1".
            case 3: {
                final StringBuilder builder = new StringBuilder();
                for (int i = 0; i < cosValues.size(); i++) {
                    builder.append(cosValues.get(i));
                    if (i < cosValues.size() - 1) {
                        builder.append(' ');
                    }
                }
                return builder.toString();
            }
            // Collects every DSCP key in the router's map whose CoS is one this queue carries. The
            // keys are printed as "first-second" ranges from IntRangeSet, separated by spaces.
            // Display names of those DSCP values that StandardDscp recognises follow in
            // parentheses, in the map's iteration order. Keys it does not recognise appear only in
            // the ranges.
            case 4:
                final StringBuilder builder = new StringBuilder();

                List<Integer> cos2dscp = new ArrayList<Integer>();
                List<StandardDscp> dcspValues = new ArrayList<StandardDscp>();

                Map<Integer, Integer> dscpMap = router.getDscpToCosMap();
                for (Map.Entry<Integer, Integer> dscpEntry : dscpMap
                        .entrySet()) {
                    if (cosValues.contains(dscpEntry.getValue())) {
                        cos2dscp.add(dscpEntry.getKey());
                    }
                }

                for (int i = 0; i < cos2dscp.size(); i++) {
                    final int dscp = cos2dscp.get(i);
                    final StandardDscp standardDscp = StandardDscp
                            .getEnumOrNullForValue(dscp);
                    if (standardDscp != null) {
                        dcspValues.add(standardDscp);
                    }
                }

                IntRangeSet dscpRangeSet = new IntRangeSet(cos2dscp);

                Iterator<ImmutablePair<Integer, Integer>> iter = dscpRangeSet
                        .rangeIterator();

                while (iter.hasNext()) {
                    ImmutablePair<Integer, Integer> range = iter.next();
                    builder.append(range.getFirst()).append('-')
                            .append(range.getSecond());
                    if (iter.hasNext()) {
                        builder.append(' ');
                    }
                }

                if (dcspValues.size() > 0) {
                    builder.append(" (");
                    for (int i = 0; i < dcspValues.size(); i++) {
                        builder.append(dcspValues.get(i).getDisplayName());
                        if (i < dcspValues.size() - 1) {
                            builder.append(' ');
                        }
                    }
                    builder.append(")");
                }

                return builder.toString();
            }
            return null;
        }


        @Override
        public CellStyle getCellStyleAt(int row, int column) {
            if (column == 0 || column == 1) {
                cellStyle.setBackground(BACKGROUND2);
            } else {
                cellStyle.setBackground(BACKGROUND1);
            }
            return cellStyle;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }

        /**
         * A null argument leaves zero rows. Keys are sorted by queue, then by threshold, so (2,1),
         * (1,2), (1,1) become (1,1), (1,2), (2,1). They are then copied into the ordered map so
         * row positions follow that order.
         */
        public void setQueueStats(
                final Map<Pair<Integer, Integer>, BaseSwitchInterfaceStats.QueueStats> queueList) {
            this.queueList = new OrderedHashMap<>();
            if (queueList != null) {
                List<Pair<Integer, Integer>> keys = new ArrayList<>();
                keys.addAll(queueList.keySet());

                Collections.sort(keys, new Comparator<Pair<Integer, Integer>>() {
                    @Override
                    public int compare(Pair<Integer, Integer> o1,
                            Pair<Integer, Integer> o2) {

                        Integer o1f = o1.getFirst();
                        Integer o2f = o2.getFirst();

                        if  (o1f < o2f) {
                            return -1;
                        } else if  (o1f > o2f) {
                            return 1;
                        }

                        Integer o1s = o1.getSecond();
                        Integer o2s = o2.getSecond();

                        return o1s - o2s;
                    }
                });

                for (Pair<Integer, Integer> key: keys) {
                    this.queueList.put(key, queueList.get(key));
                }

            }
        }

    }

    /**
     * Holds a single module remarking count. The table has one row while a count is set and none
     * while it is null.
     */
    private class RemarkTableModel extends AbstractTableModel implements StyleTableModel {

        private final Color BACKGROUND1 = new Color(253, 253, 244);
        private final Color BACKGROUND2 = new Color(230, 230, 255);

        private final String[] columnNames = { "Statistic Property", "Value", "Unit" };

        private CellStyle cellStyle = new CellStyle();
        private Float remarkCount;
        /**
         * Index used to look up the remark count. It is kept across selections and updated only
         * when a switch interface's containing index can be read.
         */
        private int currentIndex;

        public int getCurrentIndex() {
            return currentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            this.currentIndex = currentIndex;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public int getRowCount() {
            return remarkCount == null ? 0 : 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (remarkCount == null) {
                return null;
            }

            switch (columnIndex) {
            case 0: return "Module Remarking Count";
            case 1: return remarkCount;
            case 2: return "Packets";
            default: return null;
            }
        }

        @Override
        public CellStyle getCellStyleAt(int row, int column) {
            if (column == 0 || column == 1) {
                cellStyle.setBackground(BACKGROUND2);
            } else {
                cellStyle.setBackground(BACKGROUND1);
            }
            return cellStyle;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }

        public void setCountValue(Float countValue) {
            remarkCount = countValue;
        }

    }

	/**
	 * Builds the VLAN-view tree. The root is the "Vlan<N>" interface. Its first children are the
	 * switch ports in that VLAN, and every row's QoS descendants follow. The result is empty when
	 * the router or its interfaces are null, or when no interface has that name. Interfaces in the
	 * VLAN that are not switch ports are skipped.
	 */
	private List<IconRow> makeVlanRows(Router base) {
		List<IconRow> rows = new ArrayList<>();
		if (base == null || base.getInterfaces() == null) {
			return rows;
		}

		// The lookup is by name: VLAN number 20 looks for "Vlan20". The result is cast to
		// StandardInterface.
		StandardInterface vlanInterface = (StandardInterface)router.getInterfaces().getInterfaceByName("Vlan" + routerIdentifier.getVlanNumber());
		if (vlanInterface == null) return rows;

		VlanRow baseRow = new VlanRow(vlanInterface);

		rows.add(baseRow);
		LinkedList<IconRow> childrenQueue = new LinkedList<>();

		List<BaseInterface<?, ?>> interfaces = new ArrayList<>(
				base.getInterfaces().getVlanInterfaces(
						routerIdentifier.getVlanNumber()));

		for (BaseInterface<?, ?> inter : interfaces) {
			if (inter instanceof BaseSwitchInterface) {
				BaseSwitchInterface switchInter = (BaseSwitchInterface<?>) inter;
				SwitchInterfaceRow interRow = new SwitchInterfaceRow(switchInter);
				baseRow.addChild(interRow);
				childrenQueue.add(interRow);
			}
		}
		// The VLAN row is queued after its switch ports, so its own QoS children are appended
		// after the port rows in its child list.
		childrenQueue.add(baseRow);

		// Breadth-first expansion of QoS children. Every queued row's object is cast to
		// RouterInstanceObject and its children() are iterated. A row whose object or child list is
		// null gets a single UnknownRow placeholder instead of children.
		while (!childrenQueue.isEmpty()) {
			IconRow parentRow = childrenQueue.pop();
			RouterInstanceObject<?, ?> rio = (RouterInstanceObject<?, ?>) parentRow
					.getObject();
			if (rio == null || rio.children() == null) {
				parentRow.addChild(new UnknownRow());
			} else {
				for (InstanceIdentifier child : rio.children()) {
					QoSRow childRow = new QoSRow(
							(RouterInstanceObject<?, ?>) router
									.getIntanceByIdentifier(child));
					parentRow.addChild(childRow);
					childrenQueue.add(childRow);
				}
			}
		}

		return rows;

	}

	/**
	 * Builds the router-view tree: a RouterRow root, one child per standard or switch interface
	 * (other interface types are skipped), then breadth-first QoS descendants. Returns null for a
	 * null router.
	 */
	private List<IconRow> makeBaseRows(Router base) {
		if (base == null) {
			return null;
		}

		List<IconRow> rows = new ArrayList<IconRow>();
		RouterRow routerRow = new RouterRow(base);
		rows.add(routerRow);
		LinkedList<IconRow> childrenQueue = new LinkedList<IconRow>();

		for (BaseInterface<?, ?> inter : base.getInterfaces()) {
			if (inter instanceof StandardInterface) {
				StandardInterface standardInterface = (StandardInterface) inter;
				StandardInterfaceRow interRow = new StandardInterfaceRow(standardInterface);

				routerRow.addChild(interRow);
				childrenQueue.add(interRow);

			} else if (inter instanceof BaseSwitchInterface) {
				BaseSwitchInterface<?> switchInter = (BaseSwitchInterface<?>) inter;
				SwitchInterfaceRow interRow = new SwitchInterfaceRow(switchInter);
				routerRow.addChild(interRow);
				childrenQueue.add(interRow);
			}
		}

		// Each new QoSRow is queued, so the whole QoS subtree is built in one pass. An empty child
		// list adds nothing, and only a null object or a null list adds an UnknownRow.
		while (!childrenQueue.isEmpty()) {
			IconRow parentRow = childrenQueue.pop();
			RouterInstanceObject<?, ?> rio = (RouterInstanceObject<?, ?>) parentRow
					.getObject();
			if (rio == null || rio.children() == null) {
				parentRow.addChild(new UnknownRow());
			} else {
				for (InstanceIdentifier child : rio.children()) {
					RouterInstanceObject<?, ?> childObj = router.getIntanceByIdentifier(child);

					IconRow childRow = new QoSRow(childObj);
					parentRow.addChild(childRow);
					childrenQueue.add(childRow);
				}
			}
		}

		return rows;
	}

	/**
	 * Clearing the baselines means the next repaint records the current counts afresh, so every
	 * error and drop LED returns to green until a count changes again.
	 */
	public void resetHistory() {
		interDropHistory.clear();
		interErrorHistory.clear();
		treeTable.repaint();
	}

	/**
	 * Stores the router and then does the rest on the event thread. It adds the port QoS panel
	 * when required, updates the time label, keeps expansion and selection, rebuilds the tree,
	 * expands the root, restores the earlier expansion, reselects the previous row and hides the
	 * tree overlay.
	 */
	@Override
	public void hierarchyUpdated(Router router) {
		this.router = router;
		this.router.setDeviceInfo(deviceInfo);

		// If this arrives before the tree exists, only the router field is updated.
		if (treeTable != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (MibViewerTab.this.router.usePortQoS() && routerIdentifier.getVlanNumber() > 0) {
						dataSplitPane.add(portQoSSummaryPanel);
					}
					updateTimeLabel();

					Map<IconRow, Boolean> expansionMap = new HashMap<IconRow, Boolean>();

					saveRowExpansion(expansionMap);

					// The old selection and rows are captured before refresh replaces them, so
					// they can be matched against the rebuilt rows through IconRow.equals.
					Row selectedRow = treeTable.getRowAt(treeTable.getSelectedRow());
					List<IconRow> originalRows = treeTableModel.getRows();

					treeTableModel.refresh();
					// The root is expanded before the saved state is restored, so its children
					// have row indexes that restoreRowExpansion can find.
					treeTable.expandRow(0, true);
					restoreRowExpansion(originalRows, expansionMap);

					if (selectedRow != null) {
						treeTable.setSelectedRow(selectedRow);
					}

					showTreeTableLoadInProgress(false);
				}
			});
		}
	}

	/**
	 * Logs the failure, then clears the tree overlay and shows the error time on the event thread.
	 * Unless the user turned dialogs off, a modal dialog follows with a message chosen by
	 * exception type. Missing devices and unconfigured connections get specific text, and anything
	 * else gets a general one.
	 */
	@Override
	public void hierarchyUpdateError(final Exception ex) {
		LOGGER.warn("Unable to fully activate router node", ex);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showTreeTableLoadInProgress(false);
				showLastUpdateError();
			}
		});

		if (!dontShowErrorDialog) {
			final String errorString;

			if (ex instanceof NoSuchDeviceException) {
				errorString = "Unable to poll the device because it does not appear to be added.";
			} else if (ex instanceof ConnectionUnconfiguredException) {
				errorString = "Unable to poll the device since the SNMP connection settings are not available. Check the device SNMP connection settings and try again.";
			} else {
				errorString = "Unable to successfully retrieve all data for this device. Portions of the data may be unavailable or inaccurate. Please try again later. If the problem persists, the device may need to be rebooted.";
			}

			// setVisible on the modal dialog blocks until OK is pressed, after which the dialog is
			// disposed.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ErrorDialog errorDialog = createErrorDialog(errorString,
							"Error");
					errorDialog.setVisible(true);
					errorDialog.dispose();
				}
			});
		}
	}

	/**
	 * Stores incoming stats according to the identifier's type. Router stats refresh the remark
	 * count using the current index. Interface stats on a CSQ-MIB router also refresh the queue
	 * and remark tables, or clear both for non-switch interfaces. Other types only store the
	 * stats. An identifier that does not resolve is logged and the method returns, leaving the
	 * overlay and tables as they were.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void instanceStatsUpdated(InstanceIdentifier instanceIdentifier,
			RouterStatsObject stats) {

        switch(instanceIdentifier.getType()) {
        case ROUTER:
            this.router.setStats((RouterStats) stats);
            if (router.useCsqMib()) {
                remarkTableModel.setCountValue(router.getStats().getRemarkCount(remarkTableModel.getCurrentIndex()));
            }
            break;
        case INTERFACE:
            RouterInstanceObject instance = router.getIntanceByIdentifier(instanceIdentifier);
            if (instance == null) {
                LOGGER.warn("Cannot find instance for identifier: "
                        + instanceIdentifier);
                return;
            } else {
                instance.setStats(stats);
                if (router.useCsqMib()) {
                    if (stats instanceof BaseSwitchInterfaceStats) {

                        BaseSwitchInterface<?> inter = (BaseSwitchInterface<?>) instance;
                        MibViewerValue<Long> containedInIndexLong = inter.getConfigObject().getInfo().getContainedInIndex();

                        thresholdTableModel
                        .setQueueStats(((BaseSwitchInterfaceStats) inter
                                .getStats()).getTxQueueStats());

                        // When the containing index cannot be read, the remark count keeps its
                        // previous value.
                        if (!containedInIndexLong.isError()) {
                        remarkTableModel
                            .setCountValue(router
                                    .getStats()
                                    .getRemarkCount(
                                            containedInIndexLong.getValue().intValue()));
                        }
                    } else {
                        thresholdTableModel.setQueueStats(null);
                        remarkTableModel.setCountValue(null);
                    }
                }
            }
            break;
        default:
            instance = router.getIntanceByIdentifier(instanceIdentifier);
            if (instance == null) {
                LOGGER.warn("Cannot find instance for identifier: "
                        + instanceIdentifier);
                return;
            } else {
                instance.setStats(stats);
            }
            break;
        }

        // Router-level stats replace the properties table's stats only while the router row is
        // selected. Stats of any other type always do, whichever row is selected.
        boolean selectedRowIsRouter = false;
        Row row = treeTable.getRowAt(treeTable.getSelectedRow());
        if (row instanceof IconRow) {
            Object rowObj = ((IconRow) row).getObject();
            selectedRowIsRouter = rowObj instanceof Router;
        }

        if ((instanceIdentifier.getType() != InstanceIdentifier.InstanceType.ROUTER) || selectedRowIsRouter) {
            propTableModel.setStats(stats);
        }

		// The port QoS table is given whatever stats object just arrived.
		if (router.usePortQoS()) {
			portQosTableModel.setObject(stats);
			portQosTableModel.fireTableDataChanged();
		}

		propTableModel.fireTableDataChanged();
		configTableModel.fireTableDataChanged();

		thresholdTableModel.fireTableDataChanged();
		remarkTableModel.fireTableDataChanged();

		// Clears the overlay turned on by the selection listener and stamps the update time.
		showStatsLoadInProgress(false);
		updateTimeLabel();

	}

	/**
	 * Hides the stats overlay and shows the failure time. The tables keep their earlier figures.
	 */
	@Override
	public void instanceStatsUpdateError(InstanceIdentifier instanceIdentifier,
			Exception ex) {
		showStatsLoadInProgress(false);
		showLastUpdateError();
	}

	/**
	 * Applies a batch of summary stats to the matching interfaces, then repaints the whole tree,
	 * which re-evaluates the rate cells and the error and drop LEDs. Batches that arrive before
	 * any hierarchy are ignored. Unknown identifiers are logged and skipped.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void interfaceStatsUpdated(
			final Map<InstanceIdentifier, InterfaceSummaryStats> interfaceStats) {
		if (router == null)
			return;
		for (Map.Entry<InstanceIdentifier, InterfaceSummaryStats> inter : interfaceStats
				.entrySet()) {
			BaseInterface<?, ?> instance = (BaseInterface<?, ?>) router
					.getIntanceByIdentifier(inter.getKey());
			if (instance == null) {
				LOGGER.warn("Cannot find instance for identifier: "
						+ inter.getKey());
				continue;
			} else {
				((InterfaceStats) instance.getStats()).setSummaryStats(inter.getValue());
			}
		}

		((TreeTableModel<IconRow>) treeTable.getModel()).fireTableDataChanged();
		updateTimeLabel();
	}

	/**
	 * Shows the stats overlay and starts its spinner when true, and hides it and stops the spinner
	 * when false.
	 */
	private void showStatsLoadInProgress(boolean value) {
		statsTableOverlayableComponent.setOverlayVisible(value);
		if (value) {
			statsTableOverlay.start();
		} else {
			statsTableOverlay.stop();
		}
	}

	/**
	 * The same toggle for the tree overlay, used around hierarchy requests.
	 */
	private void showTreeTableLoadInProgress(boolean value) {
		treeTableOverlayableComponent.setOverlayVisible(value);
		if (value) {
			treeTableOverlay.start();
		} else {
			treeTableOverlay.stop();
		}
	}

	/**
	 * Icons are drawn without text. Other values, such as the error-reason strings the rows return
	 * for unreadable rates, are drawn as text. A null value returns null instead of the label.
	 */
	@SuppressWarnings("serial")
	private class IconCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);
			if (value == null) {
				return null;
			}
			if (value instanceof Icon) {
				label.setIcon((Icon) value);
				label.setText("");
			} else {
				label.setText(value.toString());
			}

			return label;
		}

	}

	/**
	 * Reacts only to removal of this tab's device, whether it arrives as a single event or as part
	 * of a bulk event. The other config events are ignored.
	 */
	private class MibViewerTabConfigListener implements SdfConfigListener {

		@Override
		public void deviceConfigEvent(DeviceConfigEvent event) {
			if (DeviceConfigEvent.Type.DEVICE_REMOVED.equals(event.getType())
					&& event.getSerial().equals(
							routerIdentifier.getDeviceSerial())) {
				handleDeviceRemoved();
			}
		}

		@Override
		public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
			if (DeviceConfigBulkEvent.Type.DEVICE_REMOVED.equals(event
					.getType())
					&& event.getSerials().contains(
							routerIdentifier.getDeviceSerial())) {
				handleDeviceRemoved();
			}
		}

		/**
		 * Warns the user, clears the statistics table and closes the tab, which returns the port
		 * and removes this listener.
		 */
		private void handleDeviceRemoved() {
			String title = "Warning: Router Does Not Exist";
			String message = "Warning, the device was removed.\nStatistics may not be accurate.";
			JOptionPane.showMessageDialog(MibViewerTab.this, message, title,
					JOptionPane.WARNING_MESSAGE);
			propTableModel.setStats(null);
			propTableModel.fireTableDataChanged();
			closeTab();
		}

		@Override
		public void nodeConfigEvent(NodeConfigEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void genericNetworkObjectConfigEvent(
				GenericNetworkObjectConfigEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void genericNetworkObjectConfigBulkEvent(
				GenericNetworkObjectBulkEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void flowStoreSampleBaseConfigEvent(
				FlowStoreSampleBaseConfigEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void longTermFlowStoreConfigEvent(
				LongTermFlowStoreConfigEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void alertStoreSampleBaseConfigEvent(
				AlertStoreSampleBaseConfigEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void snmpStoreSampleBaseConfigEvent(
				SnmpStoreSampleBaseConfigEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void customReportEvent(CustomReportEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void customReportBulkEvent(CustomReportBulkEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void ipslaThresholdEvent(IpslaThresholdEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void reportScheduleEvent(ReportScheduleEvent event) {
			// do nothing, not handled by this class
		}

		@Override
		public void subnetOverrideInterfaceEvent(
				SubnetOverrideInterfaceEvent event) {
			// do nothing, not handled by this class
		}
	}
}

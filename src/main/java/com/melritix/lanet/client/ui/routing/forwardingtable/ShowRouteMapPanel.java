/*
 * Builds a Swing panel that shows one device's route maps and their entries in a tree table with
 * packet, byte and interface columns, and lets the user refresh statistics from the device and
 * export them to a file. The device's config model lives in currentConfigModel. It is fed both by
 * a cache listener registered in the constructor and by the refresh callable, and the cell
 * renderers read it each time they draw. A refresh runs the callable under a progress window and
 * stores the returned statistics map. It then updates the status labels, rebuilds the table model
 * and reinstalls renderers and column widths. close has to be called to unregister the cache
 * listener.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.acl.BaseExpandableRow;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.routing.pbr.visualization.PBRVisualizationTab;
import com.melritix.lanet.client.ui.routing.pbr.visualization.RouteMapEntryExpandableRow;
import com.melritix.lanet.client.ui.routing.pbr.visualization.RouteMapExpandableRow;
import com.melritix.lanet.client.ui.routing.pbr.visualization.RouteMapTreeTableModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapResults;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapStatistics;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowRouteMapPanel extends JPanel {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Added to the cache in the constructor and removed in close; kept in a final field so the
	 * instance removed is the same one that was added.
	 */
	private final ConfigModelCacheListener configModelListener = new ConfigModelListener();

	/**
	 * Both fields are assigned by makeShowRouteMapPanel during construction; the listener and the
	 * refresh call update on the model and query the table's columns.
	 */
	private RouteMapTreeTableModel routeMapTreeTableModel;
	private RouteMapTreeTable routeMapTreeTable;
	private DeviceSerial deviceSerial;

	private final static String refreshErrorString = "Last refresh unsuccessful.";
	private final static String lastUpdatedAtString = "Last updated at";
	private final static String displayDataFromString = "Displaying data from";
	private final static String PLEASE_REFRESH_STATS = "Please Refresh Statistics.";
	private final static String noStatisticsAvailable = "No statistics available.";
	private static final String ROUTE_MAP_TABLE_LABEL = "Applied Route Maps";
	/**
	 * Short date and short time in the default locale, used to stamp each successful refresh.
	 */
	private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * Stays null until the first successful refresh; the export button and the failure branch of
	 * the refresh test it to tell whether any statistics were ever retrieved.
	 */
	private String lastSuccessfulTimeString ;
	/**
	 * Red and hidden from the constructor on, and shown only while the most recent refresh has
	 * failed.
	 */
	private JLabel refreshErrorLabel = new JLabel(refreshErrorString);
	/**
	 * Starts by asking for a refresh and later shows either the last update time or which older
	 * data is on display.
	 */
	private JLabel lastUpdateLabel = new JLabel(PLEASE_REFRESH_STATS);
	private JLabel routeMapTableLabel = new JLabel(ROUTE_MAP_TABLE_LABEL);

	/**
	 * Seeded from the cache's cached value in the constructor, then replaced by LOADED_CHANGED
	 * events and by the refresh callable; both only ever store non-null models.
	 */
	private ConfigModel currentConfigModel;

	/**
	 * Statistics keyed by route map name from the last successful refresh; it starts empty, so a
	 * config change before any refresh passes an empty map to update rather than null.
	 */
	Map<String, RouteMapStatistics> currentRouteMapStatistics = new HashMap<>();

	private final ClientServices services;
	private final ConfigModelCache configModelCache;

	/**
	 * The cached model is read before createContentPanel because the table model built there takes
	 * its config model from currentConfigModel; the error label is styled and hidden before the
	 * layout is built.
	 */
	public ShowRouteMapPanel(DeviceSerial deviceSerial, ClientServices services) {
		super();
		this.deviceSerial = deviceSerial;
		this.services = services;
		this.configModelCache = services.getConfigModelCache();
		this.configModelCache.addConfigModelCacheListener(configModelListener);
		this.currentConfigModel = configModelCache.getCachedValue(deviceSerial);

		refreshErrorLabel.setForeground(Color.RED);
		refreshErrorLabel.setVisible(false);

		setLayout( new BorderLayout());
		add( createContentPanel());
	}

	/**
	 * Without this call the cache keeps a reference to the panel and keeps pushing config changes
	 * into its table model after the panel is discarded.
	 */
	public void close() {
		this.configModelCache.removeConfigModelCacheListener(configModelListener);
	}

	/**
	 * Stacks the command bar, status row and table; the first two are pinned to their preferred
	 * heights, so only the table grows when the panel is resized.
	 */
	private JComponent createContentPanel() {
		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		final JComponent showRouteMapPanel = makeShowRouteMapPanel();
		final JComponent statusPanel = createStatusPanel();
		final JComponent commandBar = createCommandBar();
		final GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addComponent(commandBar)
				.addComponent(statusPanel)
				.addComponent(showRouteMapPanel));
		layout.setVerticalGroup(
				layout.createSequentialGroup()
				.addComponent(commandBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(showRouteMapPanel));

		return panel;
	}

	/**
	 * The flexible gap, whose maximum is Short.MAX_VALUE, pushes the error and last-update labels
	 * to the right edge and leaves the table title on the left; the two right-hand labels keep
	 * their preferred widths.
	 */
	private JComponent createStatusPanel() {
		final JPanel panel = new JPanel();
		final GroupLayout layout = new GroupLayout(panel);
		panel.setLayout( layout);
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addComponent(routeMapTableLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(refreshErrorLabel,GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(lastUpdateLabel,GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE,GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addComponent(routeMapTableLabel)
				.addComponent(refreshErrorLabel)
				.addComponent(lastUpdateLabel));
		return panel;
	}

	private JComponent makeShowRouteMapPanel(){
		final JPanel panel = new JPanel();

		final GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);

		// The model starts with null statistics and only receives statistics later through update.
		routeMapTreeTableModel = new RouteMapTreeTableModel(null, getConfigModel(deviceSerial));
		routeMapTreeTable = new RouteMapTreeTable(routeMapTreeTableModel);
		// Every route map is expanded so its entries are visible from the start.
		routeMapTreeTable.expandAll();
		final JScrollPane treeScrollPane = new JScrollPane(routeMapTreeTable);
		// Giving the viewport the table's background keeps the area below the last row the same
		// colour as the rows.
		treeScrollPane.getViewport().setBackground(routeMapTreeTable.getBackground());
		// Initial widths in pixels for the name, packet, byte and interface columns; after a
		// refresh, refreshInProgressWindow carries the user's current widths over instead.
		TableColumnModel columnModel = routeMapTreeTable.getColumnModel();
		TableColumn nameColumn = columnModel.getColumn(0);
		nameColumn.setPreferredWidth(300);
		TableColumn packetColumn = columnModel.getColumn(1);
		packetColumn.setPreferredWidth(90);
		TableColumn byteColumn = columnModel.getColumn(2);
		byteColumn.setPreferredWidth(75);
		TableColumn interfaceColumn = columnModel.getColumn(3);
		interfaceColumn.setPreferredWidth(300);

		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addComponent(treeScrollPane));
		layout.setVerticalGroup(
				layout.createSequentialGroup()
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(treeScrollPane)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED));
		return panel;
	}


	private JComponent createCommandBar() {
		final CommandBar commandBar = new CommandBar();
		commandBar.setFloatable(false);
		commandBar.setMenuBar(true);
		commandBar.setPaintBackground(false);
		commandBar.setStretch(true);

		final JideButton refreshStatsButton = new JideButton("Refresh", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_flows.png"));
		refreshStatsButton.setToolTipText("Refresh Statistics");
		refreshStatsButton.setMargin( new Insets(5, 5, 5, 5));
		refreshStatsButton.setFocusable(false);
		refreshStatsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The blocking retrieval is wrapped in a progress window by
				// refreshInProgressWindow.
				refreshInProgressWindow();
			}
		});

		final JideButton exportButton = new JideButton("Export Route Map Statistics");
		exportButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/export_data.png"));
		exportButton.setMargin( new Insets(5, 5, 5, 5));
		exportButton.setToolTipText("Export Route Map Statististics");
		exportButton.setFocusable(false);
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Export is refused until one refresh has succeeded, because before that the table
				// holds no statistics.
				if(lastSuccessfulTimeString == null) {
					JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowRouteMapPanel.this),
							"Statistics not yet retrieved. Please refresh statistics.",
							"Export Statistics",
							JOptionPane.ERROR_MESSAGE);
				}
				else {
					exportData();
				}
			}
		});

		commandBar.add(refreshStatsButton);
		commandBar.addSeparator();
		commandBar.add(exportButton);


		return commandBar;
	}

	/**
	 * Single-row selection, a fixed column order and no auto-resize keep the widths set by this
	 * panel, so a wide table scrolls sideways instead of squeezing columns. Columns 0 to 3 are
	 * taken to be name, packets, bytes and interfaces, each with its own renderer.
	 */
	class RouteMapTreeTable extends TreeTable {

		RouteMapTreeTableModel model;

		public RouteMapTreeTable(RouteMapTreeTableModel model){
			super(model);
			this.model = model;
			setShowGrid(false);
			getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			getTableHeader().setReorderingAllowed(false);
			setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			TableColumnModel columnModel = getColumnModel();
			TableColumn nameColumn = columnModel.getColumn(0);
			nameColumn.setCellRenderer(new RouteMapBaseRowRenderer());
			TableColumn packetColumn = columnModel.getColumn(1);
			packetColumn.setCellRenderer(new PacketRowRenderer());
			TableColumn byteColumn = columnModel.getColumn(2);
			byteColumn.setCellRenderer(new ByteRowRenderer());
			TableColumn interfaceColumn = columnModel.getColumn(3);
			interfaceColumn.setCellRenderer(new InterfaceRowRenderer());
		}

	}

	/**
	 * Draws the name column from the row objects. A route map row gets an icon for whether it is
	 * applied and a tooltip listing its interfaces. An entry row is labelled with its sequence and
	 * action and gets its details as a tooltip. Any other row keeps its own icon and id.
	 */
	class RouteMapBaseRowRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int columnIndex) {

			// The default renderer supplies colours and selection state; the JLabel casts below
			// hold because DefaultTableCellRenderer is a JLabel.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);


			if( value instanceof BaseExpandableRow) {
				final BaseExpandableRow row = (BaseExpandableRow) value;
				String labelText = null;
				if( value instanceof RouteMapExpandableRow) {
					RouteMapExpandableRow routeMapRow = (RouteMapExpandableRow)row;
					// With no config model the route map row keeps the default icon and has no
					// tooltip, but it still shows its id as text.
					ConfigModel configModel = getConfigModel(deviceSerial);
					if (configModel  != null) {
						boolean applied = configModel.isRouteMapUsed(row.getId());
						((JLabel) c).setIcon(routeMapRow.getIcon(applied));
						String tooltip = makeRouteMapAppliedTooltip(row.getId(), configModel);
						((JLabel) c).setToolTipText(tooltip);
					}
				}
				else if( value instanceof RouteMapEntryExpandableRow) {
					RouteMapEntryExpandableRow entryRow = (RouteMapEntryExpandableRow)row;
					// Entry rows are expected to sit directly under a route map row, whose id is
					// the route map name used for the lookup.
					RouteMapExpandableRow routeMapRow = (RouteMapExpandableRow) entryRow.getParent();

					ConfigModel configModel = getConfigModel(deviceSerial);
					if (configModel  != null) {
						// The entry row's id holds its sequence number as text. For example, an
						// entry row with id 10 under route map RM1 looks up entry 10 of RM1, and a
						// permit entry is then labelled 10:permit.
						RouteMapEntry entry =  configModel.getRouteMapEntry(routeMapRow.getId(), Integer.valueOf(entryRow.getId()));
						if ( entry != null) {
							labelText = entry.getSequence() + ":" + (entry.isPermit() ? "permit" : "deny");
							// The multi-line entry description is wrapped in html, and its
							// newlines are turned into break tags so the tooltip shows one field
							// per line.
							String toolTip = "<html>" + PBRVisualizationTab.displayRouteMapEntry(configModel, routeMapRow.getId(), Integer.valueOf(entryRow.getId()));
							toolTip = toolTip.concat("</html>");
							toolTip = toolTip.replace("\n", "<br\\>");
							((JLabel) c).setToolTipText(toolTip);
						} 
					} 
					((JLabel) c).setIcon(entryRow.getIcon());

				} else{
					((JLabel) c).setIcon(row.getIcon());
				}
				// When the entry or the config model is missing, the row's id is shown instead, so
				// the entry row shows its bare sequence number.
				if( labelText != null) {
					((JLabel) c).setText(labelText);
				}
				else {
					((JLabel) c).setText(row.getId());
				}
			}
			return c;
		}

		/**
		 * Collects every interface whose route map instance maps to this name, sorts them with the
		 * primary collator and puts one per line in an html tooltip. For example, instances Gi0/2
		 * to RM1, Gi0/1 to RM1 and Gi0/3 to RM2 give a tooltip for RM1 listing Gi0/1 then Gi0/2. A
		 * route map that the config does not report as used gets a plain Not applied.
		 */
		private String makeRouteMapAppliedTooltip( String routeMapName, ConfigModel configModel) {
			String tooltip;
			boolean applied = configModel.isRouteMapUsed(routeMapName);
			if(applied){

				List<String> appliedInterfaces = new ArrayList<>();

				tooltip = "<html>Applied to interfaces:<br\\>";

				for(Map.Entry<String,String> instance : configModel.getRouteMapInstances().entrySet()) {
					if (instance.getValue().equals(routeMapName)) {
						appliedInterfaces.add(instance.getKey());
					}
				}
				Collections.sort(appliedInterfaces, Utils.getPrimaryCollator());
				for( String interfaceName : appliedInterfaces) {
					tooltip = tooltip.concat(interfaceName).concat("<br\\>");
				}
				tooltip = tooltip.concat("</html>");
			}
			else {
				tooltip = "Not applied";
			}
			return tooltip;
		}

	}

	/**
	 * Shows byte counts in metric-prefixed form through MetricSystemFormat, padded on the right.
	 */
	static class ByteRowRenderer extends DefaultTableCellRenderer {

		MetricSystemFormat format = new MetricSystemFormat("", false);

		public ByteRowRenderer() {}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int columnIndex) {

			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

			// If the field has been cleared, the formatter is recreated here, so rendering never
			// dereferences null.
			if( format == null) {
				format = new MetricSystemFormat("", false);
			}

			// Only Long cells are reformatted and given 5 pixels of right padding; any other
			// value, null included, keeps the text the default renderer set.
			if( value instanceof Long ) {
				Long packets = (Long) value;
				String labelText = format.format(packets.longValue());
				((JLabel) c).setText( labelText);
				((JLabel) c).setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			}

			return c;
		}
	}

	/**
	 * Shows packet counts with the locale's grouping separators; for example 1234567 becomes
	 * 1,234,567 in an English locale.
	 */
	static class PacketRowRenderer extends DefaultTableCellRenderer {

		NumberFormat nf = NumberFormat.getInstance();

		public PacketRowRenderer(){
			nf.setGroupingUsed(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int columnIndex) {

			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

			if( nf == null) {
				nf = NumberFormat.getInstance();
			}

			if( value instanceof Long ) {
				Long packets = (Long) value;
				String labelText = nf.format(packets.longValue());
				((JLabel) c).setText( labelText);
				((JLabel) c).setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			}
			return c;
		}


		/**
		 * The default renderer calls this before the Long branch runs. Null becomes an empty
		 * string, and a value the NumberFormat rejects, such as a non-number, falls back to its
		 * toString.
		 */
		@Override
		public void setValue(Object value) {
			if (nf == null) {
				nf = NumberFormat.getInstance();
			}
			try {
				setText((value == null) ? "" : nf.format(value));
			} catch (Exception ex)  {

				setText(value.toString());
			}
		}


	}

	/**
	 * Fills the interface column. A route map row shows its applied-interface string when a config
	 * model exists and unavailable when it does not; every other row shows its id. All rows get 5
	 * pixels of left padding.
	 */
	class InterfaceRowRenderer extends DefaultTableCellRenderer {

		public InterfaceRowRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int columnIndex) {

			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);

			if( value instanceof BaseExpandableRow) {
				final BaseExpandableRow row = (BaseExpandableRow) value;

				String labelText = null;
				if( value instanceof RouteMapExpandableRow) {
					RouteMapExpandableRow routeMapRow = (RouteMapExpandableRow)row;
					ConfigModel configModel = getConfigModel(deviceSerial);
					if (configModel  != null) {
						labelText = routeMapRow.getAppliedInterfaceNameDisplayString();
					}
					else {
						labelText = "unavailable";
					}
				}

				if( labelText != null) {
					((JLabel) c).setText(labelText);
				}
				else {
					((JLabel) c).setText(row.getId());
				}
				((JLabel) c).setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			}

			return c;
		}
	}



	/**
	 * Asks the show command manager for the device's route map results and returns the
	 * per-route-map map. ConnectionUnavailableException is rethrown unchanged so callers can still
	 * tell it apart; any other failure is wrapped in a generic router communication error that
	 * keeps the original as its cause.
	 */
	private Map<String, RouteMapStatistics> retrieveRouteMapStatistics(DeviceSerial deviceSerial)throws ConnectionUnavailableException, Exception {

		try{
			RouteMapResults results = services.getShowCommandManager().showRouteMap(deviceSerial);
	  	      return results.getRouteMapResults();
		} catch(ConnectionUnavailableException cue) {
			throw cue;
		} catch(Exception e){
			throw new Exception( "Error communicating with router.", e);
		}

	}

	/**
	 * Acts only on events for this panel's device, and only on LOADED_CHANGED with a non-null
	 * model. It stores that model and rebuilds the table model from the statistics already held,
	 * so no device refresh is needed.
	 */
	private class ConfigModelListener implements ConfigModelCacheListener {

		@Override
		public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {
			for (ConfigModelCacheEvent event : events) {

				if (deviceSerial.equals(event.getDeviceSerial())) {
					switch (event.getType()) {
					case LOADED_CHANGED:

						ConfigModel newConfigModel = event.getConfigModel();
						if (newConfigModel != null) {
							currentConfigModel = newConfigModel;
							routeMapTreeTableModel.update(currentRouteMapStatistics, getConfigModel(deviceSerial));
						}
						break;
					default:
						break;
					}
				}

			}
		}
	}

	/**
	 * Returns the shared currentConfigModel whatever serial is passed, so every renderer and
	 * update sees the one model held for this panel's device.
	 */
	private ConfigModel getConfigModel( DeviceSerial deviceSerial) {
		return currentConfigModel;
	}

	private void refreshInProgressWindow() {
		// A failed refresh keeps the previous results, so the table update below runs with the
		// statistics of the last successful refresh.
		try {
			// The callable also replaces currentConfigModel from the cache before fetching
			// statistics; any exception that comes out of this call lands in the catch below.
			currentRouteMapStatistics = UiUtils.runWithProgressWindow(
					makeCallableRouteMapStatisticsRetriever(this.deviceSerial),
					UiUtils.getParentWindow(this), "Refreshing Route Map Statistics...");
			refreshErrorLabel.setVisible(false);

			//Store the last successful retrieval time
			lastSuccessfulTimeString = dateFormat.format(services.getTimeService().getCurrentDate());
			lastUpdateLabel.setText(String.format( "%s %s", lastUpdatedAtString, lastSuccessfulTimeString));
		} catch (Exception e) {
			// For example, a failure after a success at 10:15 shows the red error next to
			// Displaying data from 10:15, while a failure with no earlier success shows No
			// statistics available.
			refreshErrorLabel.setVisible(true);
			if( lastSuccessfulTimeString != null) {
				lastUpdateLabel.setText( String.format( "%s %s", displayDataFromString, lastSuccessfulTimeString));
			}
			else {
				lastUpdateLabel.setText( noStatisticsAvailable);
			}
		}

		// Widths are captured before update, and afterwards they are reapplied, with fresh
		// renderers, to the columns the model then exposes, so a refresh keeps both the user's
		// sizing and the custom rendering.
		TableColumnModel columnModel = routeMapTreeTable.getColumnModel();
		TableColumn nameColumn = columnModel.getColumn(0);
		int nameColumnWidth = nameColumn.getWidth();
		TableColumn packetColumn = columnModel.getColumn(1);
		int packetColumnWidth = packetColumn.getWidth();
		TableColumn byteColumn = columnModel.getColumn(2);
		int byteColumnWidth = byteColumn.getWidth();
		TableColumn interfaceColumn = columnModel.getColumn(3);
		int interfaceColumnWidth = interfaceColumn.getWidth();
		routeMapTreeTableModel.update(currentRouteMapStatistics, getConfigModel(deviceSerial));
		// The column model and its columns are fetched again after update instead of reusing the
		// references taken above.
		columnModel = routeMapTreeTable.getColumnModel();
		nameColumn = columnModel.getColumn(0);
		nameColumn.setCellRenderer(new RouteMapBaseRowRenderer());
		nameColumn.setPreferredWidth(nameColumnWidth);
		packetColumn = columnModel.getColumn(1);
		packetColumn.setCellRenderer(new PacketRowRenderer());
		packetColumn.setPreferredWidth(packetColumnWidth);
		byteColumn = columnModel.getColumn(2);
		byteColumn.setCellRenderer(new ByteRowRenderer());
		byteColumn.setPreferredWidth(byteColumnWidth);
		interfaceColumn = columnModel.getColumn(3);
		interfaceColumn.setCellRenderer(new InterfaceRowRenderer());
		interfaceColumn.setPreferredWidth(interfaceColumnWidth);
		// Expands the rebuilt tree again so that every entry stays visible.
		routeMapTreeTable.expandAll();
	}

	/**
	 * A null file from the export dialog means the user chose nothing, so nothing is written. An
	 * export failure is shown to the user with the exception message and also logged.
	 */
	private void exportData() {
		File file = ClientDialogs.promptExportRouteMapStatisticsData( services.getClientPreferences(), UiUtils.getParentWindow(this));
		if (file != null) {
			    try {
			    	routeMapTreeTableModel.exportData(file);
			    } catch (Exception ex) {
			    	JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowRouteMapPanel.this), "Error in saving file.\n" + ex.getMessage());
			    	LOGGER.error("failed to export forwarding table data", ex);
			    }
		}
	}

	/**
	 * Returns a callable that can be passed to runWithProgressWindow.
	 * It refreshes the current config model from the cache and retrieves the
	 * route map statistics from the device, keyed by route map name.
	 * The call blocks and should not be run on the EDT.
	 * @param serial the device serial
	 * @return the callable retrieving the route map statistics
	 */
	public Callable<Map<String, RouteMapStatistics>> makeCallableRouteMapStatisticsRetriever(final DeviceSerial serial) {

		// The null check runs when the callable is built, which refreshInProgressWindow does
		// inside its try, so a missing serial ends in the same failure branch as any other refresh
		// error.
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		return new Callable<Map<String, RouteMapStatistics>>() {
			@Override
			public Map<String, RouteMapStatistics> call() throws ConnectionUnavailableException, Exception {
				Map<String,RouteMapStatistics> routeMapStatistics;
				// Uses getValue on the cache rather than getCachedValue, and keeps the previous
				// model when the result is null.
				ConfigModel newConfigModel = configModelCache.getValue(serial);
				if (newConfigModel != null) {
					currentConfigModel = newConfigModel;
				}
				routeMapStatistics = retrieveRouteMapStatistics(serial);

				return routeMapStatistics;
			}
		};
	}


}

/*
 * Shows MSI endpoints from an MsiEndpointTableModel in a sortable single-selection JIDE table,
 * where the performance monitoring column is drawn as a green or gray status LED with On or Off
 * text. A right click on a row builds a new popup menu for the endpoint under the pointer. The
 * menu can open the flow dialog for that endpoint's IP, fetch its supported modules through the
 * MSI endpoint service behind a progress window, and subscribe or unsubscribe MSI 4.0 endpoints.
 * Its export item asks for a CSV file through a chooser, confirms any overwrite and then hands the
 * writing to the model's saveData.
 */
package com.melritix.lanet.client.ui.menu.msi;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.msi.flow.MsiEndpointFlowDialog;
import com.melritix.lanet.commons.core.msi.MsiEndpoint;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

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

@SuppressWarnings("java:S110") // depth to deep hierarchy
public class MsiEndpointTable extends SortableTable implements ModelSubscriber {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 4262150427440432460L;

	/**
	 * Shared with the mouse listener, which reads the right-clicked endpoint from it, and with
	 * saveData, which delegates the CSV export to it.
	 */
	private final MsiEndpointTableModel tableModel;
	private final Window parent;
	/**
	 * Replaced on every right click by createRightClickPopup, so it holds only the menu built for
	 * the most recent endpoint.
	 */
	protected JPopupMenu popup;

	private final ClientServices clientServices;

	// Constructor
	public MsiEndpointTable(Window parent, MsiEndpointTableModel tableModel, ClientServices clientServices) {
		super(tableModel);

		// Java requires the super call to come first, so the model reaches the parent constructor
		// before these checks run.
		ValidationUtils.checkNull(parent);
		ValidationUtils.checkNull(tableModel);
		ValidationUtils.checkNull(clientServices);

		this.parent = parent;
		this.tableModel = tableModel;
		this.clientServices = clientServices;

		this.setColumnAutoResizable(true);
		this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.setFillsViewportHeight(true);
		this.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		this.setBackground(Color.white);
		this.sortColumn(9, true, false);

		// Columns are looked up by header text, which works because the model's getColumnName
		// returns these same display names.
		getColumn(MsiEndpointTableColumn.ALIAS.getDisplayName()).setPreferredWidth(115);
		getColumn(MsiEndpointTableColumn.IP.getDisplayName()).setPreferredWidth(115);
		// Equal minimum, maximum and preferred widths pin the LED column at 50 pixels.
		getColumn(MsiEndpointTableColumn.PERFORMANCE_MONITORING.getDisplayName()).setMinWidth(50);
		getColumn(MsiEndpointTableColumn.PERFORMANCE_MONITORING.getDisplayName()).setMaxWidth(50);
		getColumn(MsiEndpointTableColumn.PERFORMANCE_MONITORING.getDisplayName()).setPreferredWidth(50);

		getColumn(MsiEndpointTableColumn.PERFORMANCE_MONITORING.getDisplayName()).setCellRenderer(new DefaultTableCellRenderer() {

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// The model returns isMonitored() as a Boolean for this column, so the cast holds;
				// a null value would fail on unboxing.
				boolean iPerfMon = (Boolean) value;

				// The superclass call applies the selection and focus colours, and the text it
				// sets from the Boolean is then replaced by On or Off.
				JLabel cell = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				Icon icon;
				if (iPerfMon) {
					icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
					cell.setText("On");
				} else {
					icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
					cell.setText("Off");
				}
				cell.setIcon(icon);
				return cell;
			}
		});

		this.getTableHeader().setReorderingAllowed(true);
		this.setSortable(true);

		final MouseAdapter mouseClicked = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent == null) {
					return;
				}
				if (mouseEvent.getPoint() == null) {
					return;
				}
				// Only right clicks open a menu; other clicks keep the table's default behaviour.
				if (SwingUtilities.isRightMouseButton(mouseEvent)) {
					// rowAtPoint gives a view index, which can differ from the model index once
					// the table is sorted, so getActualRowAt maps it to the model row that
					// tableModel.getValueAt expects.
					int rowAtPoint = MsiEndpointTable.this.rowAtPoint(mouseEvent.getPoint());
					int row = MsiEndpointTable.this.getActualRowAt(rowAtPoint);

					// A row of -1 means no endpoint is under the pointer, so no menu is shown.
					if (row != -1) {
						MsiEndpoint endpoint = MsiEndpointTable.this.tableModel.getValueAt(row);
						// The menu is rebuilt per click so that its actions capture this endpoint
						// and the subscribe item matches the subscription state at this moment.
						createRightClickPopup(endpoint);
						popup.show(MsiEndpointTable.this, mouseEvent.getX(), mouseEvent.getY());
					}
				}
			}
		};
		this.addMouseListener(mouseClicked);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {

		return super.getCellRenderer(row, column);
	}

	/**
	 * Fills a new popup with actions bound to the given endpoint; the caller shows it at the click
	 * position.
	 */
	private void createRightClickPopup(MsiEndpoint endpoint) {
		popup = new JPopupMenu();

		Action viewFlows = new AbstractAction("Show Flows") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The flow dialog is keyed by the endpoint's IP alone, without the port shown in
				// the IP column.
				MsiEndpointFlowDialog msiEndpointFlowDialog = new MsiEndpointFlowDialog(parent, clientServices, endpoint.getIp());
				msiEndpointFlowDialog.setVisible(true);
			}
		};
		popup.add(viewFlows);

		popup.add(new AbstractAction("Show Modules") {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Any failure in the request lands in the catch, where it is logged and an
					// error dialog appears.
					List<String> moduleDescriptions = UiUtils.runWithProgressWindow(new Callable<List<String>>() {

						@Override
						public List<String> call() throws Exception {
							// The request runs inside the Callable given to runWithProgressWindow,
							// which shows a progress window with the given text while it runs.
							return clientServices.getMsiEndpointService().getSupportedModules(endpoint.getIp());
						}
					}, parent, "Requesting Data...");
					// Builds one line per module, so modules A and B give "A\nB\n"; an empty list
					// leaves the message empty and it becomes "No MSI modules".
					String message = "";
					for (String module : moduleDescriptions) {
						message += module + "\n";

					}
					if (message.isEmpty()) {
						message = "No MSI modules";
					}
					JOptionPane.showMessageDialog(parent, message, "Supported Modules", JOptionPane.PLAIN_MESSAGE);

				} catch (Exception e1) {
					LOGGER.error("Unable to request module info", e1);
					JOptionPane.showMessageDialog(parent, "Unable to request module info\n" + e1.getMessage(), "Supported Modules", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Only MSI 4.0 endpoints get a subscription item: an unsubscribe item if the endpoint is
		// subscribed when the menu is built, otherwise a subscribe item.
		if (endpoint.getVersion() == MsiEndpoint.Version.MSI_4_0) {
			if (endpoint.isSubscribed()) {
				popup.add(new AbstractAction("Unsubscribe to Notifications") {

					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							UiUtils.runWithProgressWindow(new Callable<String>() {

								@Override
								public String call() throws Exception {
									clientServices.getMsiEndpointService().unSubscribe(endpoint);
									// The Callable must return a value; this empty string is
									// discarded by the caller.
									return "";
								}
							}, parent, "Requesting Data...");
						} catch (Exception e1) {
							LOGGER.error("Unable to unsubscribe from endpoint", e1);
							JOptionPane.showMessageDialog(parent, "Unable to unsubscribe from endpoint\n" + e1.getMessage(), "Notifications", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
			} else {
				popup.add(new AbstractAction("Subscribe to Notifications") {

					@Override
					public void actionPerformed(ActionEvent e) {
						try {
							UiUtils.runWithProgressWindow(new Callable<String>() {

								@Override
								public String call() throws Exception {
									clientServices.getMsiEndpointService().subscribe(endpoint);
									return "";
								}
							}, parent, "Requesting Data...");
						} catch (Exception e1) {
							LOGGER.error("Unable to subscribe to endpoint", e1);
							JOptionPane.showMessageDialog(parent, "Unable to subscribe to endpoint\n" + e1.getMessage(), "Notifications", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
			}
		}
		popup.addSeparator();
		popup.add(new AbstractAction("Export Data") {

			@Override
			public void actionPerformed(ActionEvent ae) {
				JFileChooser chooser = new JFileChooser();
				// With the accept-all filter off and only the CSV filter added, the chooser's file
				// filter is the GenericFileFilter that saveData casts to read the extension.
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
	 * Shows the save dialog, completes the extension, asks before overwriting and then lets the
	 * model write the file; cancelling the dialog does nothing.
	 */
	private void saveData(JFileChooser chooser) {
		int returnVal = chooser.showSaveDialog(UiUtils.getParentWindow(MsiEndpointTable.this));
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			try {
				File file = chooser.getSelectedFile();

				// This cast relies on the chooser having been set up as in the Export Data action.
				String ext = ((GenericFileFilter) chooser.getFileFilter()).getExtension();

				// Add the extension name if needed
				String fileName = file.getAbsolutePath();
				// Appends the filter's extension when it is missing: "report" becomes
				// "report.csv", "report." becomes "report.csv" and "report.csv" stays as it is.
				if (!fileName.endsWith("." + ext)) {
					if (fileName.endsWith(".")) {
						file = new File(fileName + ext);
					} else {
						file = new File(fileName + "." + ext);
					}
				}

				if (file.exists()) {
					int response = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
					// Answering No reopens the same chooser through a recursive call; any other
					// answer falls through and overwrites the file.
					if (response == JOptionPane.NO_OPTION) {
						saveData(chooser);
						return;
					}
				}

				// The model writes the CSV and reports its own I/O errors.
				tableModel.saveData(UiUtils.getParentWindow(MsiEndpointTable.this), file);
			} catch (HeadlessException e) {
				// Only a HeadlessException is caught here.
				JOptionPane.showMessageDialog(MsiEndpointTable.this, "Error saving file!\n" + e.getMessage(), "Save Data Counts", JOptionPane.ERROR_MESSAGE);
			}

		}
	}

	/**
	 * Published model events cause no change in this table.
	 */
	@Override
	public void update(ModelEvent event) {
	}

	/**
	 * Removes the table's child components; the model and its rows are left untouched.
	 */
	public void cleanUp() {
		this.removeAll();
	}
}

package com.melritix.lanet.client.ui.customapp;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.JideTable;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.ip.port.Application;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentFlat;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal, read-only dialog that lists one row per port and application pair, with a single OK
 * button and no banner.
 */
@SuppressWarnings("serial")
public class ShowPortAssignmentsDlg extends StandardDialog {
	private static final Logger LOGGER = LogManager.getLogger();

	protected final PortAssignmentsTableModel portAssignmentsTableModel;
	private final Window parent;
	private final PortAssignmentsManager portAssignmentsManager;
	protected JideTable portAssignmentsTable;

	/**
	 * Used to create the show dialog.
	 * 
	 * @param parent
	 *            The parent frame of this dialog.
	 * @param title
	 *            The title of the dialog.
	 * @param portTableModel
	 *            The table model holding the port assignments to show.
	 * @param portAssignmentsManager
	 *            The manager that has all the port assignments loaded.
	 */
	private ShowPortAssignmentsDlg(final Frame parent, final String title, final PortAssignmentsTableModel portTableModel,
			final PortAssignmentsManager portAssignmentsManager) {
		// The dialog is modal, so setVisible(true) in showDialog blocks until it is closed. That
		// is why dispose can follow it directly.
		super(parent, title, true);
		this.parent = parent;
		portAssignmentsTableModel = portTableModel;
		this.portAssignmentsManager = portAssignmentsManager;

	}

	/**
	 * Shows the show dialog.
	 * 
	 * @param parent
	 *            The parent window.
	 * 
	 * @param title
	 *            The title of the dialog.
	 * @param manager
	 *            The manager containing the port assignments.
	 * @throws Exception
	 *             If loading the port assignments fails.
	 */
	public static void showDialog(final Frame parent, final String title, final PortAssignmentsManager manager) throws Exception {

		// get the collected port assignments as a list
		final ArrayList<PortAssignmentFlat> flat = UiUtils.runWithProgressWindow(new Callable<ArrayList<PortAssignmentFlat>>() {
			@Override
			public ArrayList<PortAssignmentFlat> call() {
				// Flattening runs under the progress window. If it throws, showDialog propagates
				// the failure and no dialog is created.
				return flattenHash(manager.getPortAssignmentMap());
			}
		}, parent, "Loading port assignments...");

		// set up the table model
		final PortAssignmentsTableModel portTableModel = new PortAssignmentsTableModel(flat);

		// Create a ShowPortAssignments Dialog and set it up
		final ShowPortAssignmentsDlg newDialog = new ShowPortAssignmentsDlg(parent, title, portTableModel, manager);
		newDialog.setSize(500, 600);
		newDialog.setResizable(false);
		UiUtils.centerWindow(newDialog);
		// Blocks here until OK or the cancel keystroke hides the dialog.
		newDialog.setVisible(true);

		// Releases the dialog's resources once it has been closed
		newDialog.dispose();
	}

	/**
	 * Used to take in a set of HashMap data and produce a sorted list.
	 * 
	 * @param portAssignmentsMap
	 *            The HashMap to flatten into a list
	 * @return an ArrayList of the HashMap data flattened.
	 */
	private static ArrayList<PortAssignmentFlat> flattenHash(final Map<Port, PortAssignment> portAssignmentsMap) {

		final ArrayList<PortAssignmentFlat> newFlatList = new ArrayList<>();

		final Collection<PortAssignment> assignments = portAssignmentsMap.values();

		// A port with N applications yields N rows, for example 2 applications give 2 rows. A port
		// with no applications yields no rows.
		for (final PortAssignment pa : assignments) {
			for (final Application application : pa.getApplications()) {
				final PortAssignmentFlat newFlatObject = new PortAssignmentFlat(pa.getPort(), application);
				newFlatList.add(newFlatObject);
			}
		}
		// The display order comes from PortAssignmentFlat's natural ordering, so it does not
		// depend on the map's iteration order.
		Collections.sort(newFlatList);

		return newFlatList;
	}

	@Override
	public JComponent createBannerPanel() {
		// Returning null leaves the dialog without a banner area.
		return null;
	}

	/**
	 * Creates the dialog's buttons panel.
	 * 
	 * @return This dialog's buttons panel.
	 */
	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		final Action okAction = new ActionBean().setName("Ok")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// Hiding the dialog releases the modal setVisible call in showDialog.
						setVisible(false);
						dispose();
					}
				});

		final JButton okButton = new JButton(okAction);

		// The cancel keystroke runs the same action as OK, so both ways close the dialog
		// identically.
		setDefaultCancelAction(okAction);

		panel.add(okButton);

		return panel;
	}

	/**
	 * Creates the dialog's content panel.
	 * 
	 * @return This dialog's content panel.
	 */
	@Override
	public JComponent createContentPanel() {
		// Content panel setup
		final JPanel contentPanel = new JPanel();
		contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		// PortAssignments Table setup
		this.portAssignmentsTable = new CellStyleTable(this.portAssignmentsTableModel);
		this.portAssignmentsTable.getTableHeader().setResizingAllowed(true);
		this.portAssignmentsTable.getTableHeader().setReorderingAllowed(false);
		this.portAssignmentsTable.setShowGrid(false);
		// 0 is ListSelectionModel.SINGLE_SELECTION.
		this.portAssignmentsTable.setSelectionMode(0);

		// Header clicks re-sort the view. Once sorted, view row indexes no longer match model
		// indexes.
		this.portAssignmentsTable.setAutoCreateRowSorter(true);

		// Scroll wrapper setup
		final JScrollPane portAssignmentsTableScrollPane = new JScrollPane(this.portAssignmentsTable);
		portAssignmentsTableScrollPane.setPreferredSize(new Dimension(500, 450));
		// Matching the viewport to the table keeps the empty space below the last row the same
		// colour as the rows.
		portAssignmentsTableScrollPane.getViewport().setBackground(this.portAssignmentsTable.getBackground());

		// Add it all together
		contentPanel.setLayout(new GridBagLayout());

		final GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		contentPanel.add(portAssignmentsTableScrollPane, c);

		TableColumn column = null;
		// The first three columns are pinned to 60, 100 and 120, which is 280 in all. Any further
		// columns share the rest of the 500-wide scroll pane.
		for (int i = 0; i < this.portAssignmentsTable.getColumnCount(); i++) {
			column = this.portAssignmentsTable.getColumnModel().getColumn(i);
			if (i == 0) {
				column.setPreferredWidth(60);
				column.setMaxWidth(60);
				column.setMinWidth(60);
			} else if (i == 1) {
				column.setPreferredWidth(100);
				column.setMaxWidth(100);
				column.setMinWidth(100);
			} else if (i == 2) {
				column.setPreferredWidth(120);
				column.setMaxWidth(120);
				column.setMinWidth(120);
			}
		}

		return contentPanel;
	}

}

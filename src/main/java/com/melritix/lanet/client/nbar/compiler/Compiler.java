/*
 * Runs a standalone Swing editor for a list of NBAR protocol definitions held in one
 * NBARProtocolList field. The upper table shows every protocol in that list through
 * ProtocolTableModel. Selecting a row copies its fields and port list into the form below;
 * clearing the selection or pressing New empties the form. Add builds a new NBARProtocol from the
 * form and the filled rows of the L4 table and appends it, and Remove deletes the selected one.
 * Load and Save read or write the whole list through NBARProtocolList, using the filename field.
 * Every handler reads the protocols field when its event fires, so a Load that replaces the field
 * is seen by all later actions.
 */
package com.melritix.lanet.client.nbar.compiler;

import com.jidesoft.utils.SystemInfo;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.ui.JideLicense;
import com.melritix.lanet.client.main.ClientUncaughtExceptionHandler;
import com.melritix.lanet.client.nbar.AppClass;
import com.melritix.lanet.client.nbar.L4Port;
import com.melritix.lanet.client.nbar.L4Protocol;
import com.melritix.lanet.client.nbar.NBARProtocol;
import com.melritix.lanet.client.nbar.NBARProtocolList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The window itself; its fields are read and written by the listeners that initComponents
 * attaches.
 */
public class Compiler extends JFrame {

	private static final long serialVersionUID = -3230925383021109301L;
	private static final Logger LOGGER = LogManager.getLogger();
	private JButton addButton;
	private JComboBox appClass;
	private JLabel appClassLabel;
	private JTextField description;
	private JLabel descriptionLabel;
	private JTextField displayName;
	private JLabel displayNameLabel;
	private JTextField filename;
	private JLabel filenameLabel;
	private JSeparator jSeparator1;
	private JScrollPane l4ProtocolScrollPane;
	private JTable l4ProtocolTable;
	private JButton loadButton;
	private JPanel mainPanel;
	private JTextField nbarName;
	private JLabel nbarNameLabel;
	private JTable protocolTable;
	private JButton quitButton;
	private JButton removeButton;
	private JButton saveButton;
	private JCheckBox stateful;
	private JLabel statefulLabel;
	private JScrollPane tableScrollPane;
	/**
	 * Both models are kept as fields so that listeners can refresh them after changing the lists
	 * underneath.
	 */
	private ProtocolTableModel protocolTableModel;
	private L4ProtocolTableModel l4ProtocolTableModel;

	public Compiler() {
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		mainPanel = new javax.swing.JPanel();
		tableScrollPane = new javax.swing.JScrollPane();
		protocolTable = new javax.swing.JTable();
		addButton = new javax.swing.JButton();
		removeButton = new javax.swing.JButton();
		displayNameLabel = new javax.swing.JLabel();
		displayName = new javax.swing.JTextField();
		nbarNameLabel = new javax.swing.JLabel();
		descriptionLabel = new javax.swing.JLabel();
		appClassLabel = new javax.swing.JLabel();
		statefulLabel = new javax.swing.JLabel();
		l4ProtocolScrollPane = new javax.swing.JScrollPane();
		l4ProtocolTable = new javax.swing.JTable();
		nbarName = new javax.swing.JTextField();
		description = new javax.swing.JTextField();
		appClass = new javax.swing.JComboBox<>();
		stateful = new javax.swing.JCheckBox();
		quitButton = new javax.swing.JButton();
		saveButton = new javax.swing.JButton();
		jSeparator1 = new javax.swing.JSeparator();
		filenameLabel = new javax.swing.JLabel();
		filename = new javax.swing.JTextField();
		loadButton = new javax.swing.JButton();
		newButton = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		// protocols is already a non-null empty list here even though it is declared near the end
		// of the class, because field initializers run before the constructor body calls
		// initComponents.
		protocolTableModel = new ProtocolTableModel(protocols);
		protocolTable.setModel(protocolTableModel);
		protocolTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Single selection lets the listener treat the minimum selection index as the one chosen
		// row.
		protocolTable.getSelectionModel().addListSelectionListener(new ProtocolTableSelectionListener());
		tableScrollPane.setAutoscrolls(true);
		tableScrollPane.setViewportView(protocolTable);

		addButton.setText("Add");
		addButton.setName("Add");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The L4 model always reports 8 rows, and rows past the end of its list return a
				// null protocol, so the null check below keeps only rows that were actually filled
				// in.
				ArrayList<L4Port> l4Ports = new ArrayList<L4Port>();
				for (int i = 0; i < l4ProtocolTableModel.getRowCount(); i++) {
					// Skip empty rows (no protocol chosen)
					if (l4ProtocolTableModel.getValueAt(i, 0) != null) {
						// Port cells hold Integer values, with 0 for cells never set, and the int
						// casts unbox them.
						l4Ports.add(new L4Port((L4Protocol) l4ProtocolTableModel.getValueAt(i, 0),
								(int) l4ProtocolTableModel.getValueAt(i, 1),
								(int) l4ProtocolTableModel.getValueAt(i, 2)));
					}
				}

				// Nothing is checked here: empty text, or a null app class after clearPanel, goes
				// straight into the new protocol.
				NBARProtocol protocol = new NBARProtocol(displayName.getText(), nbarName.getText(),
						(AppClass) appClass.getSelectedItem(), stateful.isSelected(), l4Ports, description.getText());
				protocols.addProtocol(protocol);
				// A full data change makes the upper table re-read its row count, which grows by
				// one from the list.
				protocolTableModel.fireTableDataChanged();
			}
		});

		removeButton.setText("Remove");
		removeButton.setName("Remove");
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// getSelectedRow returns -1 when nothing is selected, and the guard turns that
				// into a no-op.
				final int row = protocolTable.getSelectedRow();
				if (row < 0) {
					return;
				}
				// The view row is used directly as the list index, which holds because no sorter
				// or filter is set on this table.
				protocols.removeProtocol(protocols.getProtocols().get(row));
				protocolTableModel.fireTableDataChanged();
			}
		});

		displayNameLabel.setText("Display Name");

		nbarNameLabel.setText("NBAR Name");

		descriptionLabel.setText("Description");

		appClassLabel.setText("App Class");

		statefulLabel.setText("Stateful");

		// Starts with a null list, so getValueAt shows 8 blank rows and setValueAt drops every
		// edit until a selection or clearPanel supplies a real list.
		l4ProtocolTableModel = new L4ProtocolTableModel(null);
		l4ProtocolTable.setModel(l4ProtocolTableModel);
		l4ProtocolScrollPane.setViewportView(l4ProtocolTable);
		final TableColumn l4ProtocolColumn = l4ProtocolTable.getColumnModel().getColumn(0);
		// Protocol cells are edited through a combo of all L4Protocol constants, so setValueAt
		// receives an L4Protocol for column 0.
		l4ProtocolColumn.setCellEditor(new DefaultCellEditor(new JComboBox(L4Protocol.values())));

		// The app class combo offers every AppClass constant, and Add casts its selected item back
		// to AppClass.
		final DefaultComboBoxModel<AppClass> appClassList = new DefaultComboBoxModel<AppClass>(AppClass.values());
		appClass.setModel(appClassList);

		stateful.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		stateful.setMargin(new java.awt.Insets(0, 0, 0, 0));

		quitButton.setText("Quit");
		quitButton.setName("Quit");
		quitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// dispose closes only this window; the EXIT_ON_CLOSE setting above governs the
				// title-bar close button, not this one.
				dispose();
			}
		});

		saveButton.setText("Save");
		saveButton.setName("Save");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// A failed store is logged and reported to the user.
					NBARProtocolList.storeConfig(protocols, filename.getText());
				} catch (PropNodeStoreException ex) {
					LOGGER.error("Unable to store configuration", ex);
					JOptionPane.showMessageDialog(Compiler.this, "Unable to store configuration: " + ex.getMessage(),
							"Save", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		filenameLabel.setText("Filename");

		// Both Load and Save read this field when their button is clicked, so editing it redirects
		// the next read or write.
		filename.setText("sdfnbar.conf");

		loadButton.setText("Load");
		loadButton.setName("Load");
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// The field itself is replaced rather than its contents, so every listener
					// that reads protocols sees the loaded list, and setList points the upper
					// table at it. If loading fails, the old list stays and the error is only
					// logged, with no dialog.
					protocols = NBARProtocolList.loadConfig(filename.getText());
					protocolTableModel.setList(protocols);
				} catch (PropNodeStoreException ex) {
					LOGGER.error("", ex);
				}
			}
		});

		newButton.setText("New");
		newButton.setName("New");
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing the selection fires the selection listener, which already empties the
				// form. The explicit clearPanel below also covers the case where nothing was
				// selected.
				final int row = protocolTable.getSelectedRow();
				if ((protocolTable.getSelectedRowCount() > 0)) {
					protocolTable.removeRowSelectionInterval(row, row);
				}
				clearPanel();
			}
		});

		// Stacks the file row, the protocol table with Remove, a separator, New and Add, then the
		// labels and fields beside the L4 table, and finally Save and Quit. The numbers are fixed
		// gaps and preferred sizes in pixels.
		javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(mainPanelLayout.createSequentialGroup().addGroup(mainPanelLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
								mainPanelLayout.createSequentialGroup().addContainerGap()
										.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 561, Short.MAX_VALUE)
												.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
														mainPanelLayout.createSequentialGroup().addGap(25, 25, 25)
																.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																		.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
																				.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
																						.addComponent(statefulLabel).addComponent(appClassLabel).addComponent(descriptionLabel)
																						.addComponent(nbarNameLabel).addComponent(displayNameLabel))
																				.addGap(15, 15, 15)
																				.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
																						.addComponent(stateful).addComponent(description, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
																						.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
																								.addComponent(displayName, javax.swing.GroupLayout.Alignment.LEADING)
																								.addComponent(nbarName, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE))
																						.addComponent(appClass, javax.swing.GroupLayout.PREFERRED_SIZE, 101, javax.swing.GroupLayout.PREFERRED_SIZE))
																				.addGap(24, 24, 24).addComponent(l4ProtocolScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE))
																		.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup().addComponent(saveButton)
																				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(quitButton))))))
						.addGroup(mainPanelLayout.createSequentialGroup().addGap(41, 41, 41).addComponent(filenameLabel)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(filename, javax.swing.GroupLayout.PREFERRED_SIZE, 155, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(loadButton))
						.addGroup(mainPanelLayout.createSequentialGroup().addGap(254, 254, 254).addComponent(removeButton))
						.addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 571, Short.MAX_VALUE))
						.addContainerGap())
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						mainPanelLayout.createSequentialGroup().addContainerGap(220, Short.MAX_VALUE).addComponent(newButton)
								.addComponent(addButton).addGap(262, 262, 262)));
		mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						mainPanelLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										mainPanelLayout
												.createBaselineGroup(true, true)
												.addComponent(filenameLabel)
												.addComponent(filename, javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(loadButton)).addGap(20, 20, 20)
								.addComponent(tableScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 183, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(1, 1, 1).addComponent(removeButton).addGap(3, 3, 3)
								.addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(mainPanelLayout.createParallelGroup().addComponent(newButton).addComponent(addButton)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addGroup(mainPanelLayout.createSequentialGroup()
												.addGroup(mainPanelLayout.createBaselineGroup(true, true).addComponent(displayNameLabel).addComponent(displayName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(mainPanelLayout.createBaselineGroup(true, true).addComponent(nbarNameLabel).addComponent(nbarName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(mainPanelLayout.createBaselineGroup(true, true).addComponent(descriptionLabel).addComponent(description, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(mainPanelLayout.createBaselineGroup(true, true).addComponent(appClassLabel).addComponent(appClass, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(mainPanelLayout.createBaselineGroup(true, true).addComponent(statefulLabel).addComponent(stateful)))
										.addComponent(l4ProtocolScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(mainPanelLayout.createBaselineGroup(true, true).addComponent(quitButton).addComponent(saveButton))));

		// The content pane holds only mainPanel, stretched in both directions.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(mainPanel,
				javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(mainPanel,
				javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

		// Sizes the frame to the preferred sizes set by the layouts above.
		pack();
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// Installed before any window exists, so uncaught exceptions from any thread, the event
		// thread included, reach the client handler.
		Thread.setDefaultUncaughtExceptionHandler(new ClientUncaughtExceptionHandler());

		JideLicense.install();

		try {
			// The system look and feel is set first. On macOS the Aqua class is then set
			// explicitly and menus move to the screen menu bar. Any failure is only logged, and
			// Swing keeps whichever look and feel was last set successfully.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			if (SystemInfo.isMacOSX()) {
				UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");

				System.setProperty("apple.laf.useScreenMenuBar", "true");
			}
		} catch (ClassNotFoundException ex) {
			LOGGER.error("ClassNotFoundException", ex);
		} catch (InstantiationException ex) {
			LOGGER.error("InstantiationException", ex);
		} catch (IllegalAccessException ex) {
			LOGGER.error("IllegalAccessException", ex);
		} catch (UnsupportedLookAndFeelException ex) {
			LOGGER.error("UnsupportedLookAndFeelException", ex);
		}

		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new Compiler().setVisible(true);
			}
		});
	}

	/**
	 * Resets every form field and gives the L4 table a fresh empty list. Rows typed next are
	 * stored in that list, and Add reads them back through the model.
	 */
	private void clearPanel() {
		displayName.setText("");
		nbarName.setText("");
		description.setText("");
		// A null item leaves the combo blank, and Add then passes a null app class.
		appClass.setSelectedItem(null);
		stateful.setSelected(false);
		l4ProtocolTableModel.setList(new ArrayList<L4Port>());
	}

	/**
	 * The list edited by Add, Remove and Load and shown by protocolTableModel. Load swaps in a new
	 * instance and hands it to the table model.
	 */
	private NBARProtocolList protocols = new NBARProtocolList();
	private JButton newButton;

	/**
	 * Keeps the form in step with the selected row of the upper table.
	 */
	private class ProtocolTableSelectionListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {
			// If cell selection is enabled, both row and column change events
			// are fired
			if (e.getValueIsAdjusting()) {
				// The mouse button has not yet been released
				return;
			}

			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (lsm.isSelectionEmpty()) {
				clearPanel();
			} else {
				// In single selection mode the minimum index is the only selected row, and it
				// indexes the list directly, as Remove does.
				int selectedRow = lsm.getMinSelectionIndex();

				NBARProtocol protocol = protocols.getProtocols().get(selectedRow);
				displayName.setText(protocol.getDisplayName());
				nbarName.setText(protocol.getNBARName());
				description.setText(protocol.getDescription());
				appClass.setSelectedItem(protocol.getAppClass());
				stateful.setSelected(protocol.isStateful());
				// The L4 table then shows and edits the list returned by getPortList, so cell
				// edits go into whatever list that getter returns.
				l4ProtocolTableModel.setList(protocol.getPortList());
			}
		}
	}
}

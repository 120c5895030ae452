/*
 * Lets the user view and edit the client's IP mappings (common name to addresses) in a sortable
 * table, then apply the edits to the shared IpAddressProperties or export them to a hosts-style
 * file. On opening, the dialog snapshots the stored mappings into oldDefinitions and hands
 * currentDefinitions to the table model. Add, import, edit and remove change only the table side.
 * performUpdates diffs the two lists into add, remove and change ops and applies them in one
 * performChanges call. OK, and export after confirmation, are the only paths that call
 * performUpdates; Cancel and window close discard after a prompt when the lists differ.
 */
package com.melritix.lanet.client.ui.ipmapping;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.ip.properties.IpAddressAddMappingOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressChangeMappingOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesFileUtils;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressRemoveMappingOp;
import com.melritix.lanet.commons.core.ip.properties.IpMappingDefinition;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.util.HostProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The JIDE StandardDialog builds its banner, content and button panels through the create*Panel
 * overrides, so the table and buttons exist only after pack() in init.
 */
public class EditIpMappingDialog extends StandardDialog {

    private static final Logger LOGGER= LogManager.getLogger();
	private Action okAction;
	private Action loadAction;
	private Action editAction;
	private Action addAction;

	private static final String ADD = "Import...";
	private static final String ADD_DESCRIPTION = "Import the IP Mapping information from a file.";
	private Action saveAsHostAction;
	private static final String SAVE_AS_HOST_TEXT = "Export...";
	private static final String SAVE_AS_HOST_DESCRIPTION = "Export the IP Mapping information into a host file.";
	private Action removeAction;

	private JButton addButton;
	private JButton loadButton;
	private JButton saveButton;
	private JButton cancelButton;
	private JButton editButton;
	private JButton removeButton;

	private SortableTable mappingTable;
	private IpMappingTableModel mappingTableModel;

	/**
	 * Snapshot of the definitions as last loaded or applied; performUpdates diffs against it and
	 * then replaces it.
	 */
	private List<IpMappingDefinition> oldDefinitions;
	/**
	 * The same list instance given to the IpMappingTableModel constructor; export enabling,
	 * duplicate checks and the diff all read this list.
	 */
	private List<IpMappingDefinition> currentDefinitions;

	/**
	 * Owner window, also used as the parent for the export file prompt.
	 */
	private final Window parent;
	private final ClientServices clientServices;
	private final ClientPreferences preferences;

	/**
	 * Picks the constructor by owner type: a Dialog owner uses the Dialog constructor, and any
	 * other window is cast to Frame.
	 */
	public static EditIpMappingDialog createDialog(final Window parent, final boolean modal,
			final ClientServices clientServices) {
		if (parent instanceof Dialog) {
			return new EditIpMappingDialog((Dialog) parent, modal, clientServices);
		}
		return new EditIpMappingDialog((Frame) parent, modal, clientServices);
	}

	public EditIpMappingDialog(final Frame parent, final boolean modal, final ClientServices clientServices) {
		super(parent, "Edit IP Mapping", modal);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(parent);
		this.parent = parent;
		this.clientServices = clientServices;
		this.preferences = clientServices.getClientPreferences();
		init();
	}

	public EditIpMappingDialog(final Dialog parent, final boolean modal, final ClientServices clientServices) {
		super(parent, "Edit IP Mapping", modal);
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(parent);
		this.parent = parent;
		this.clientServices = clientServices;
		this.preferences = clientServices.getClientPreferences();
		init();
	}

	/**
	 * createActions must run before pack(), because createActionButtonPanel wraps those actions in
	 * buttons while pack() builds the panels. Everything after pack() relies on mappingTable,
	 * cancelButton and saveButton already existing.
	 */
	private void init() {
		createActions();

		setPreferredSize(new Dimension(495, 450));
		pack();
		setVisible(false);

		// Pins the minimum size to the packed size, so the dialog can grow but never shrink below
		// its 495x450 preferred size.
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		// Closing from the title bar does nothing by itself; DialogWindowAdapter routes it through
		// confirmCloseDialog so unsaved edits get the same prompt as Cancel.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogWindowAdapter(this));

		TableTabListener.addTableTabListener(mappingTable, true, cancelButton, addButton, loadButton);

		validateExportButton();

		// Copy (for example Ctrl+C) puts only the address display text of the first selected row
		// on the clipboard, even when several rows are selected; with no selection nothing is
		// copied.
		mappingTable.setTransferHandler(new TransferHandler() {
			@Override
			public void exportToClipboard(final JComponent comp,  final Clipboard clipboard, final int action) {
				final int rowIndex = mappingTable.getSelectedRow();
				if (rowIndex < 0) {
					return;
				}

				// The table may be sorted, so the view row must be mapped to the model row before
				// asking the model for its definition.
				final int actualIndex = mappingTable.getActualRowAt(rowIndex);
				final IpMappingDefinition address = mappingTableModel.getIpMappingDefinitionForRow(actualIndex);

				final StringSelection stringSelection = new StringSelection(address.getAddressDisplayString());
				 clipboard.setContents( stringSelection, null );
			}
		});

		// A double click on the table opens the editor for the selected row, the same as the Edit
		// button.
		mappingTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					editSelectedRow();
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {}

			@Override
			public void mouseReleased(MouseEvent e) {}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}
		});
	}

	private static class DialogWindowAdapter extends WindowAdapter {
		EditIpMappingDialog dialog;

		private DialogWindowAdapter(final EditIpMappingDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void windowClosing(WindowEvent e) {
			dialog.confirmCloseDialog();
		}

	}

	/**
	 * Shared by Cancel and window close: the dialog is disposed at once when nothing changed,
	 * otherwise only if the user answers Yes; No leaves the dialog open with its edits.
	 */
	private void confirmCloseDialog() {
		if (changesWereMade()) {
			final int result = JOptionPane.showConfirmDialog(this, "Proceeding will discard any changes. Proceed?",
					"Discard Changes", JOptionPane.YES_NO_OPTION);
			if ( result == JOptionPane.YES_OPTION) {
				setVisible(false);
				dispose();
			}
		} else {
			setVisible(false);
			dispose();
		}
	}


	public IpMappingTableModel getMappingTableModel() {
		return mappingTableModel;
	}

	/**
	 * Export stays disabled while currentDefinitions is empty; called after each action that can
	 * change the table contents.
	 */
	public void validateExportButton() {
		if (currentDefinitions.size() == 0) {
			saveButton.setEnabled(false);
		} else {
			saveButton.setEnabled(true);
		}
	}

	private void createActions() {
		addAction = new ActionBean().setName("Add").setShortDescription("Add an IP Mapping").
				setActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The add dialog is modal, so setVisible blocks until it closes and the
						// export check below sees the result.
						final AddIpMappingDefinitionDialog dialog = new AddIpMappingDefinitionDialog(
								EditIpMappingDialog.this, true, clientServices);

						SDFGUIHelper.centerWindowOnParent(dialog);
						dialog.setVisible(true);
						validateExportButton();
					}
				});

		loadAction = new ActionBean().setName(ADD).setShortDescription(ADD_DESCRIPTION).setActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// A null file (prompt dismissed) skips the import, and so does a file that
						// doesn't exist: no message is shown in that case.
						final File file = ClientDialogs.promptLoadIpMappingFromFile(preferences, EditIpMappingDialog.this);
						if (file != null) {
							if (file.exists()) {
								try {
									List<IpMappingDefinition> definitions = IpAddressPropertiesFileUtils.loadMappingFile(file);
									if ((definitions == null) || definitions.isEmpty()) {
										JOptionPane.showMessageDialog(EditIpMappingDialog.this,
												"File contained no valid entries");
									} else {
										// Imported entries whose name already exists in
										// currentDefinitions are skipped, so an import never
										// overwrites an existing name. For example, importing web
										// and db when web is present adds only db.
										for (IpMappingDefinition def : definitions) {
											if (!hasCommonName(def.getName())) {
												mappingTableModel.addIpMappingDefintion(def);
											}
										}
									}
								} catch (FileNotFoundException e1) {
									// Only a missing file is reported here; the export button is
									// re-checked in both the success and the failure case.
									JOptionPane.showMessageDialog(EditIpMappingDialog.this, "File does not exist");
								}
								validateExportButton();
							}
						}
					}
				});

		saveAsHostAction = new ActionBean().setName(SAVE_AS_HOST_TEXT).setShortDescription(SAVE_AS_HOST_DESCRIPTION).
				setActionListener(new SaveActionListener(this));

		editAction = new ActionBean().setName("Edit").setShortDescription("Edit an IP Mapping").setActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						editSelectedRow();
					}
				});

		// Removes every selected row, including non-contiguous selections allowed by
		// MULTIPLE_INTERVAL_SELECTION, then moves the selection to a sensible neighbouring row.
		removeAction = new ActionBean().setName("Remove").setShortDescription("Remove an IP Mapping").setActionListener(
				new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						if (mappingTable.getSelectedRow() != -1) {
							final ListSelectionModel selectionModel = mappingTable.getSelectionModel();
							// Min and max are view indices; the loop below visits each row between
							// them and keeps only those actually selected.
							final int endIndex = selectionModel.getMaxSelectionIndex();
							final int beginIndex = selectionModel.getMinSelectionIndex();

							final List<IpMappingDefinition> toRemoveDefinitions = new ArrayList<>();

							// With view rows 1 and 3 selected, the loop checks 1, 2 and 3 and
							// collects 1 and 3. Each row is converted to its model row because the
							// table may be sorted.
							boolean keepChecking = true;
							int rowCounter = beginIndex;
							while (keepChecking) {
								if (selectionModel.isSelectedIndex(rowCounter)) {
									final int actualIndex = mappingTable.getActualRowAt(rowCounter);
									final IpMappingDefinition definition = mappingTableModel.getIpMappingDefinitionForRow(actualIndex);
									toRemoveDefinitions.add(definition);
								}
								if (rowCounter >= endIndex) {
									keepChecking = false;
								}
								rowCounter++;
							}

							// Definitions are collected first and removed afterwards, because
							// removing rows while scanning would shift the indices still to be
							// visited.
							for (IpMappingDefinition definition : toRemoveDefinitions) {
								mappingTableModel.removeIpMappingDefinition(definition);
							}

							if (mappingTable.getRowCount() == 0) {
								selectionModel.setSelectionInterval(-1, -1);
							} else {
								// Keeps the selection where the first removed row was, or on the
								// new last row when that position is now past the end. For
								// example, removing rows 3 and 4 from 5 rows leaves 3 rows;
								// beginIndex 3 is not below 3, so row 2 is selected.
								if (beginIndex >= mappingTable.getRowCount()) {
									selectionModel.setSelectionInterval(
											mappingTable.getRowCount() - 1,
											mappingTable.getRowCount() - 1);
								} else {
									selectionModel.setSelectionInterval(
											beginIndex,
											beginIndex);
								}
							}
						}
						validateExportButton();
					}

				});
	}

	/**
	 * Export reads from IpAddressProperties, not from the table, so pending edits have to be
	 * applied before writing the file.
	 */
	private class SaveActionListener implements ActionListener {

		EditIpMappingDialog dialog;

		public SaveActionListener(final EditIpMappingDialog owner) {
			this.dialog = owner;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				if (dialog.changesWereMade()) {
					// showConfirmDialog returns 0 for Yes; any other answer, including closing the
					// prompt, cancels the export and leaves the changes unapplied.
					if (0 != JOptionPane.
							showConfirmDialog(EditIpMappingDialog.this,
									"To export the IP mappings, the changes need to be applied.  Do you want to apply changes?",
									"Apply Changes",
									JOptionPane.YES_NO_OPTION)) {
						return;
					}
					// Applying here has the same effect on the stored mappings as OK, but the
					// dialog stays open.
					dialog.performUpdates();
				}
				saveAsHostFile(preferences, parent, clientServices.getIpAddressProperties());
			} catch (IOException e1) {
				JOptionPane.showMessageDialog(EditIpMappingDialog.this,
						"There was a problem and the IP mappings file couldn't be exported.");
			}
		}

	}

	private void saveAsHostFile(final ClientPreferences preferences, final Window parent,
			final IpAddressProperties properties) throws IOException {
		final File file = ClientDialogs.promptExportToHostFile(preferences, parent);
		if (file != null) {
			try (final FileWriter fw = new FileWriter(file)) {
			final Map<String, String> mapping = new HashMap<>();

			for (final Map.Entry<MappingAddress, HostProperties> propertyEntry : properties
					.getAllProperties().entrySet()) {
				final String commonName = propertyEntry.getValue().getCommonName();
				// Entries with no common name are unmapped addresses and produce no output.
				if ((commonName == null) || commonName.isEmpty()) {
					continue;
				}
				// Addresses sharing a common name are appended to one string; current starts
				// empty, so the first value still gains a leading space from the format.
				String current = mapping.get(propertyEntry.getValue().getCommonName());
				if (current == null) {
					current = "";
				}
				// An IP address wins over a hostname when both are set; an entry with neither is
				// skipped.
				if (propertyEntry.getKey().getIpAddress() != null) {
					mapping.put(commonName, String.format("%s %s", current, propertyEntry.getKey().getIpAddress().format()));
				} else if (propertyEntry.getKey().getHostname() != null) {
					mapping.put(commonName, String.format("%s %s", current, propertyEntry.getKey().getHostname()));
				}
			}

			for (final Map.Entry<String, String> entry : mapping.entrySet()) {
				fw.write(entry.getKey());
				fw.write('\t');
				fw.write(entry.getValue());
				fw.write('\n');
			}
			}
		}
	}

	/**
	 * Builds one definition per non-empty common name from the stored properties. The copy becomes
	 * the oldDefinitions snapshot, and the returned list itself becomes currentDefinitions.
	 */
	private List<IpMappingDefinition> loadIpMappingDefinitions() {
		List<IpMappingDefinition> mappingDefinitions = new ArrayList<>();
		final IpAddressProperties properties = clientServices.getIpAddressProperties();
		for (String name : properties.getAllCommonNames()) {
			if (!name.isEmpty()) {
				mappingDefinitions.add(new IpMappingDefinition(
						name, properties.getAddressForCommonName(name), false));
			}
		}
		// oldDefinitions gets its own ArrayList, so later changes to the list of
		// currentDefinitions do not change the snapshot's membership.
		oldDefinitions = new ArrayList<>(mappingDefinitions);
		currentDefinitions = mappingDefinitions;
		return mappingDefinitions;

	}

	/**
	 * Wraps the mapping model in a JIDE SortableTableModel whose per-column comparison matches the
	 * value types of the three columns.
	 */
	private SortableTableModel createSortableTableModel(final List<IpMappingDefinition> mappingDefinitions) {
		this.mappingTableModel = new IpMappingTableModel(mappingDefinitions);
		final SortableTableModel sortableTableModel = new SortableTableModel(this.mappingTableModel) {
			@Override
			protected int compare(final Object o1, final Object o2, final int column) {
				switch (column) {
				case 0:
					return ((Boolean) o1).compareTo((Boolean) o2);
				case 1:
					return ((String) o1).compareToIgnoreCase((String) o2);
				// Column 2 compares strings case-insensitively; any value that isn't a String
				// sorts as the empty string, so such values compare equal to each other.
				case 2:
					String o1String = "";
					String o2String = "";
					if (o1 instanceof String) {
						o1String = (String) o1;
					}
					if (o2 instanceof String) {
						o2String = (String) o2;
					}
					return o1String.compareToIgnoreCase(o2String);
				default:
					throw new IllegalArgumentException("cannot compare unsupported table column");
				}
			}
		};
		// Both this call and sortColumn in createContentPanel start the table sorted on column 1.
		sortableTableModel.toggleSortOrder(1, true);
		return sortableTableModel;
	}

	@Override
	public JComponent createBannerPanel() {
		return null;
	}

	/**
	 * OK applies the edits and closes; Cancel, also set as the default cancel action, goes through
	 * the discard prompt.
	 */
	@Override
	public ButtonPanel createButtonPanel() {
		final ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Making any change turns on the general useIpMapping preference if it was off; it
				// is never turned off here.
				if (changesWereMade() && (!preferences.getGeneralBooleanPreference("useIpMapping"))) {
					preferences.putGeneralBooleanPreference("useIpMapping", true);
				}
				// performUpdates runs even when nothing changed; the dialog is then disposed
				// without any further prompt.
				performUpdates();
				setVisible(false);
				dispose();
			}
		})), ButtonPanel.AFFIRMATIVE_BUTTON);
		final Action cancelAction;
		panel.add(cancelButton = new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmCloseDialog();
			}
		})), ButtonPanel.CANCEL_BUTTON);
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);
		return panel;
	}

	@Override
	public JComponent createContentPanel() {
		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		final GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);

		// Loading must come first, since it sets oldDefinitions and currentDefinitions, and the
		// model created next holds the same list.
		final List<IpMappingDefinition> mappingDefinitions = loadIpMappingDefinitions();

		final SortableTableModel sortableTableModel = createSortableTableModel(mappingDefinitions);
		sortableTableModel.sortColumn(1, false, true);
		mappingTable = new SortableTable(sortableTableModel);
		mappingTable.getTableHeader().setResizingAllowed(true);
		mappingTable.getTableHeader().setReorderingAllowed(false);
		mappingTable.setShowGrid(false);
		mappingTable.setColumnSelectionAllowed(false);
		mappingTable.setRowSelectionAllowed(true);
		mappingTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		mappingTable.setFillsViewportHeight(true);
		mappingTable.setRowAutoResizes(true);
		mappingTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// set the size of the first column
		mappingTable.getColumnModel().getColumn(0).setPreferredWidth(20);
		mappingTable.getColumnModel().getColumn(0).setMaxWidth(20);
		mappingTable.getColumnModel().getColumn(0).setResizable(false);
		mappingTable.getColumnModel().getColumn(1).setResizable(true);
		mappingTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		mappingTable.getColumnModel().getColumn(2).setPreferredWidth(200);
		mappingTable.getColumnModel().getColumn(2).setResizable(true);
		// Selection changes drive the Edit and Remove button state, which starts disabled in
		// createActionButtonPanel.
		mappingTable.getSelectionModel().addListSelectionListener(new MappingTableListSelectionListener());
		mappingTable.addMouseListener(new MappingTableMouseListener());
		mappingTable.setShowSortOrderNumber(false);

		final TableColumnModel mappingTableColumnModel = mappingTable.getColumnModel();
		// The same renderer goes on every column, so a row's highlight is consistent across all
		// its cells.
		for (int i = 0; i < mappingTableColumnModel.getColumnCount(); i++) {
			final TableColumn column = mappingTableColumnModel.getColumn(i);
			column.setCellRenderer(new MappingTableCellRenderer());
		}


		final JScrollPane listScrollPane = new JScrollPane(mappingTable);
		final JLabel scrollPaneLabel = new JLabel("IP Mapping");

		final JComponent actionButtonPanel = createActionButtonPanel();

		// The asterisk mentioned here is what MappingTableCellRenderer draws for a true value in
		// column 0.
		final JLabel editLegend = new JLabel("New IP Mapping entries have a (*).");

		layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(layout.createParallelGroup().
				addComponent(scrollPaneLabel).
				addComponent(listScrollPane).addComponent(editLegend))
				.addPreferredGap(ComponentPlacement.RELATED).
				addComponent(actionButtonPanel));
		layout.setVerticalGroup(layout.createSequentialGroup().addComponent(scrollPaneLabel).
				addPreferredGap(ComponentPlacement.RELATED).
				addGroup(layout.createParallelGroup().
						addComponent(listScrollPane).addComponent(actionButtonPanel)).addComponent(editLegend));

		return panel;
	}

	private JComponent createActionButtonPanel() {
		final JPanel panel = new JPanel();
		final GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);

		addButton = new JButton(addAction);
		loadButton = new JButton(loadAction);
		saveButton = new JButton(saveAsHostAction);
		editButton = new JButton(editAction);
		removeButton = new JButton(removeAction);

		// Edit and Remove need a selected row; MappingTableListSelectionListener enables them once
		// one exists.
		editButton.setEnabled(false);
		removeButton.setEnabled(false);

		layout.setHorizontalGroup(layout.createParallelGroup().
				addComponent(addButton).
				addComponent(loadButton).
				addComponent(saveButton).
				addComponent(editButton).
				addComponent(removeButton));
		layout.setVerticalGroup(layout.createSequentialGroup().
				addComponent(addButton).
				addPreferredGap(ComponentPlacement.RELATED).
				addComponent(loadButton).
				addPreferredGap(ComponentPlacement.RELATED).
				addComponent(saveButton).
				addPreferredGap(ComponentPlacement.RELATED).
				addComponent(editButton).
				addPreferredGap(ComponentPlacement.RELATED).
				addComponent(removeButton));
		// Links the widths so all five action buttons share the width of the widest one.
		layout.linkSize(SwingConstants.HORIZONTAL, addButton, loadButton, saveButton, editButton, removeButton);

		return panel;
	}

	/**
	 * Highlights rows whose column 0 value is true in pale yellow, unless the row is selected, in
	 * which case the selection colours take over. Column 0 is read for the same view row, so the
	 * highlight follows the row through sorting.
	 */
	private class MappingTableCellRenderer extends JLabel implements TableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			Color bgColor = table.getBackground();
			Color fgColor = table.getForeground();
			final boolean edited = (boolean) table.getValueAt(row, 0);
			if (edited) {
				bgColor = new Color(254, 254, 216);
			}
			if (isSelected) {
				bgColor = table.getSelectionBackground();
				fgColor = table.getSelectionForeground();
			}
			setBackground(bgColor);
			setForeground(fgColor);
			setOpaque(true);
			setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

			// A definition cell shows its address display text, and a Boolean shows "*" for true
			// and nothing for false; any other non-null value shows its toString.
			if (value instanceof IpMappingDefinition) {
				final IpMappingDefinition ipMappingDefinition = (IpMappingDefinition) value;
				setText(ipMappingDefinition.getAddressDisplayString());
			} else if (value instanceof Boolean) {
				if ((boolean) value) {
					setText("*");
				} else {
					setText("");
				}
			} else if (value != null) {
				setText(value.toString());
			}
			return this;
		}
	}

	private class MappingTableListSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Intermediate events during a drag are ignored; the button state is set once the
			// selection settles.
			if (e.getValueIsAdjusting()) {
				return;
			}
			boolean enable = true;
			if (mappingTable.getSelectedRow() < 0) {
				enable = false;
			}
			editButton.setEnabled(enable);
			removeButton.setEnabled(enable);
		}
	}

	/**
	 * Opens the modal definition editor for the selected row and replaces the definition only when
	 * the user confirms; any other result leaves the table unchanged.
	 */
	private void editSelectedRow() {
		// The view-to-model mapping of the selected row; a negative result means there is nothing
		// to edit.
		final int rowIndex = mappingTable.getActualRowAt(mappingTable.getSelectedRow());
		if (rowIndex < 0) {
			return;
		}
		IpMappingDefinition initialDefinition = mappingTableModel.getIpMappingDefinitionForRow(rowIndex);
		final EditIpMappingDefinitionDialog dialog = new EditIpMappingDefinitionDialog(this, true,
				initialDefinition);

		SDFGUIHelper.centerWindowOnParent(dialog);
		dialog.setVisible(true);
		if (dialog.getDialogResult() == EditIpMappingDefinitionDialog.RESULT_AFFIRMED) {
			mappingTableModel.replaceIpMappingDefinition(initialDefinition, dialog.getDialogResults());
		}
	}


	private class MappingTableMouseListener extends MouseAdapter {
	}

	/**
	 * Case-sensitive exact match against the names in currentDefinitions; used to skip duplicate
	 * names during import.
	 */
	private boolean hasCommonName(final String commonName) {
		for (IpMappingDefinition definition : currentDefinitions) {
			if (commonName.equals(definition.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the hash codes of the two lists. A List hash is built from its elements in order,
	 * so reordering the list or changing any element's hash counts as a change.
	 */
	private boolean changesWereMade() {
		return oldDefinitions.hashCode() != currentDefinitions.hashCode();
	}


	/**
	 * Flattens both lists into address-to-name maps and derives ops from them. For example, old
	 * {A:web, B:web} and new {A:db, C:web} give add C to web, remove B, and change A from web to
	 * db. All ops go to performChanges in one call.
	 */
	private void performUpdates() {
		final List<IpAddressPropertyChangeOp> changeOps = new ArrayList<>();
		final Map<MappingAddress, String> originalAddressMap = new HashMap<>();

		final Map<MappingAddress, String> newAddressMap = new HashMap<>();

		// When one address appears under several definitions, the last definition in list order
		// determines its name.
		for (IpMappingDefinition d : oldDefinitions) {
			final String commonName = d.getName();
			for (final MappingAddress address : d.getAddresses()) {
				originalAddressMap.put(address, commonName);
			}
		}

		for (IpMappingDefinition d : currentDefinitions) {
			final String commonName = d.getName();
			for (final MappingAddress address : d.getAddresses()) {
				newAddressMap.put(address, commonName);
			}
		}

		// Each address only in the new map becomes its own single-address add op under its new
		// name.
		for (final MappingAddress mappingAddress : CollectionUtils.setDifference(newAddressMap.keySet(), originalAddressMap.keySet())) {
			final List<MappingAddress> addressList = new ArrayList<>();
			addressList.add(mappingAddress);
			changeOps.add(new IpAddressAddMappingOp(newAddressMap.get(mappingAddress), addressList));
		}

		// Each address only in the original map becomes a single-address remove op.
		for (final MappingAddress mappingAddress: CollectionUtils.setDifference(originalAddressMap.keySet(), newAddressMap.keySet())) {
			final List<MappingAddress> addressList = new ArrayList<>();
			addressList.add(mappingAddress);
			changeOps.add(new IpAddressRemoveMappingOp(addressList));
		}

		// Addresses present in both maps get a change op only when their common name differs.
		for (final MappingAddress mappingAddress : CollectionUtils.setIntersection(originalAddressMap.keySet(), newAddressMap.keySet())) {
			final String oldName = originalAddressMap.get(mappingAddress);
			final String newName = newAddressMap.get(mappingAddress);
			if (!oldName.equals(newName)) {
				changeOps.add(new IpAddressChangeMappingOp(mappingAddress, oldName, newName));
			}
		}

		clientServices.getIpAddressProperties().performChanges(changeOps);
		// After the properties accept the ops, the model marks its entries as confirmed, and the
		// snapshot is reset so changesWereMade reports false until the next edit.
		mappingTableModel.setAddressesConfirmed();
		oldDefinitions = new ArrayList<>(currentDefinitions);
	}

	/**
	 * Case-sensitive check of whether any current definition already uses this name; a null name
	 * throws IllegalArgumentException.
	 */
	public boolean hasName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		for (IpMappingDefinition mapping : currentDefinitions) {
		    LOGGER.info("[EditIpMappingDialog/hasName] checking \"" + name + "\" against " + mapping.getName());
			if (name.equals(mapping.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether any current definition already contains this address; a null address throws
	 * IllegalArgumentException.
	 */
	public boolean hasMapping(MappingAddress mappingAddress) {
		if (mappingAddress == null) {
			throw new IllegalArgumentException("mappingAddress is null");
		}
		for (IpMappingDefinition mapping : currentDefinitions) {
            LOGGER.info("[EditIpMappingDialog/hasMapping] checking \"" + mappingAddress + "\" against " + mapping.getName());
			if (mapping.getAddresses().contains(mappingAddress)) {
				return true;
			}
		}
		return false;
	}
}

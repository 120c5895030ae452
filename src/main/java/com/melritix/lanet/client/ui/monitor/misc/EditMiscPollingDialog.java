/*
 * Lets the user view and change the miscellaneous-category polling items of one device, then saves
 * them back into that device's settings. loadMiscOidList reads the device's polling list and
 * splits it: items in the MISCELLANEOUS category fill the table, and all others are set aside in
 * nonMiscOIDs. Add, Edit and Remove change the table model, and a model listener keeps currentOIDs
 * in step with it. OK merges the table rows with the set-aside items and writes them back, while
 * Cancel or closing the window compares currentOIDs with the snapshot in oldOIDs to decide whether
 * to ask before discarding. init relies on pack() having built the panels, because itemTable is
 * assigned only in createContentPanel and is used right after pack().
 */
package com.melritix.lanet.client.ui.monitor.misc;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

/**
 * The dialog that allows you to edit miscellaneous OIDs associated with a device
 *
 *
 */
public class EditMiscPollingDialog extends StandardDialog {

	/**
	 * Identifies the device whose settings are read and written; deviceName is used only in the
	 * window title.
	 */
	private DeviceSerial serial;
	private String deviceName;

	private Action okAction;
	private Action editAction;
	private Action addAction;
	javax.swing.JButton okButton;
	private Action removeAction;
	private javax.swing.JButton addButton;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton editButton;
	private javax.swing.JButton removeButton;
	private SortableTable itemTable;
	private MiscOidTableModel itemTableModel;

	/**
	 * oldOIDs is the snapshot taken at load time and currentOIDs is rebuilt after each table
	 * change; the two are compared when closing. nonMiscOIDs holds the items this dialog hides but
	 * must write back, and loadFailed stops OK from saving.
	 */
	private List<MiscMibPollingItem> oldOIDs;
	private List<MiscMibPollingItem> nonMiscOIDs;
	private boolean loadFailed;
	private List<MiscMibPollingItem> currentOIDs;
	private final ClientServices services;

	/**
	 * Chooses the constructor by parent type; any Window that is not a Dialog is cast to Frame, so
	 * callers must pass a Dialog or a Frame.
	 */
	public static EditMiscPollingDialog createDialog(Window parent, boolean modal, DeviceSerial serial, ClientServices services) {
		if (parent instanceof Dialog) {
			return new EditMiscPollingDialog((Dialog) parent, modal, serial, services);
		} else {
			return new EditMiscPollingDialog((Frame) parent, modal, serial, services);
		}

	}

	/**
	 * The null check runs after super(), which Java requires to come first; the device info lookup
	 * then needs services and serial before init() builds the title.
	 */
	public EditMiscPollingDialog(Frame parent, boolean modal, DeviceSerial serial, ClientServices services) {
		super(parent, modal);

		if (services == null) {
			throw new IllegalArgumentException("services is null");
		}

		this.serial = serial;
		this.services = services;
		// Read once here, so a later rename of the device is not reflected in the title.
		this.deviceName = services.getSdfConfigManager().getDeviceInfo(serial).getSystemName();

		init();
	}

	public EditMiscPollingDialog(Dialog parent, boolean modal, DeviceSerial serial, ClientServices services) {
		super(parent, modal);

		if (services == null) {
			throw new IllegalArgumentException("services is null");
		}

		this.serial = serial;
		this.services = services;
		this.deviceName = services.getSdfConfigManager().getDeviceInfo(serial).getSystemName();

		init();
	}

	/**
	 * createActions must run before pack(), because the button panel built during layout wraps
	 * addAction, editAction and removeAction.
	 */
	private void init() {
		setTitle("Configure Custom OID Polling for " + this.deviceName);
		createActions();
		setPreferredSize(new Dimension(800, 450));
		pack();
		setVisible(false);
		// Fixes the minimum to the packed size, so with the 800x450 preferred size the window
		// cannot be shrunk below that.
		setMinimumSize(new Dimension(getWidth(), getHeight()));
		addWindowListener(new DialogWindowAdapter(this));
		itemTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click takes the same path as the Edit button.
				if (e.getClickCount() == 2) {
					EditMiscPollingDialog.this.editSelectedRow();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}
		});
	}

	/**
	 * Routes the title-bar close through the same discard check that Cancel uses.
	 */
	private static class DialogWindowAdapter extends WindowAdapter {

		EditMiscPollingDialog dialog;

		private DialogWindowAdapter(EditMiscPollingDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void windowClosing(WindowEvent e) {
			dialog.confirmCloseDialog();
		}
	}

	/**
	 * Disposes at once when nothing changed; otherwise only a Yes answer closes, and No leaves the
	 * dialog open with its edits.
	 */
	private void confirmCloseDialog() {
		if (changesWereMade()) {
			int result = JOptionPane.showConfirmDialog(
					this,
					"Closing will discard any changes. Proceed?",
					"Discard Changes", JOptionPane.YES_NO_OPTION
			);
			if (result == JOptionPane.YES_OPTION) {
				this.setVisible(false);
				this.dispose();
			}
		} else {
			this.setVisible(false);
			this.dispose();
		}
	}

	/**
	 * OK saves and closes, while Cancel goes through the discard check. Cancel is also registered
	 * as the dialog's default cancel action, so that route asks the same question.
	 */
	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		Action cancelAction;
		this.okAction = new ActionBean()
				.setName("OK")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Saving runs before dispose; if loading had failed, performUpdates
						// returns without writing and the dialog still closes.
						EditMiscPollingDialog.this.performUpdates();
						EditMiscPollingDialog.this.setVisible(false);
						EditMiscPollingDialog.this.dispose();
					}
				});
		this.okButton = new JButton(this.okAction);
		panel.add(this.okButton, ButtonPanel.AFFIRMATIVE_BUTTON);

		this.cancelButton = new JButton(cancelAction = new ActionBean()
				.setName("Cancel")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						EditMiscPollingDialog.this.confirmCloseDialog();
					}
				}));
		panel.add(this.cancelButton, ButtonPanel.CANCEL_BUTTON);

		this.getRootPane().setDefaultButton(this.okButton);
		this.setDefaultCancelAction(cancelAction);

		return panel;
	}

	/**
	 * Loading the list here also sets oldOIDs, currentOIDs and nonMiscOIDs as a side effect, so
	 * those fields exist once the content panel has been built.
	 */
	public JComponent createContentPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);

		List<MiscMibPollingItem> pollingItems = loadMiscOidList();
		SortableTableModel sortableTableModel = createSortableTableModel(pollingItems);
		sortableTableModel.sortColumn(1, false, true);

		// Reads rows from the underlying MiscOidTableModel, not the sorted view, so currentOIDs
		// follows model order. Without this, hasName and changesWereMade would see only the list
		// as it was loaded.
		sortableTableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent event) {

				int rowCount = itemTableModel.getRowCount();
				List<MiscMibPollingItem> miscItems = new ArrayList<MiscMibPollingItem>();
				final MiscOidTableModel miscOidTableModel = itemTableModel;
				for (int x = 0; x < rowCount; x++) {
					miscItems.add(miscOidTableModel.getMiscMibPollingItemForRow(x));
				}
				currentOIDs = miscItems;
			}
		});
		this.itemTable = new SortableTable(sortableTableModel);
		this.itemTable.getTableHeader().setResizingAllowed(true);
		this.itemTable.getTableHeader().setReorderingAllowed(false);
		this.itemTable.setShowGrid(false);
		this.itemTable.setColumnSelectionAllowed(false);
		this.itemTable.setRowSelectionAllowed(true);
		this.itemTable.setAutoResizeMode(SortableTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		this.itemTable.setFillsViewportHeight(true);
		this.itemTable.setRowAutoResizes(true);
		this.itemTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.itemTable.getColumnModel().getColumn(0).setPreferredWidth(300);
		this.itemTable.getColumnModel().getColumn(0).setResizable(true);
		this.itemTable.getSelectionModel().addListSelectionListener(new MiscItemTableListSelectionListener());
		this.itemTable.setShowSortOrderNumber(false);

		final TableColumnModel itemTableColumnModel = itemTable.getColumnModel();

		for (int i = 0; i < itemTableColumnModel.getColumnCount(); i++) {
			itemTableColumnModel.getColumn(i);
		}

		JScrollPane listScrollPane = new JScrollPane(this.itemTable);

		JLabel scrollPaneLabel = new JLabel("Miscellaneous OIDs");

		JComponent actionButtonPanel = createActionButtonPanel();

		layout.setHorizontalGroup(
				layout.createSequentialGroup()
						.addGroup(
								layout.createParallelGroup()
										.addComponent(scrollPaneLabel)
										.addComponent(listScrollPane))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(actionButtonPanel)
		);

		layout.setVerticalGroup(
				layout.createSequentialGroup()
						.addComponent(scrollPaneLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup()
										.addComponent(listScrollPane)
										.addComponent(actionButtonPanel))
		);

		// Makes OK the default action, matching the default button already set in
		// createButtonPanel.
		this.setDefaultAction(this.okAction);
		this.getRootPane().setDefaultButton(this.okButton);

		return panel;
	}

	private SortableTableModel createSortableTableModel(List<MiscMibPollingItem> miscPollingItems) {
		this.itemTableModel = new MiscOidTableModel(miscPollingItems);
		// compare returns 1 for every pair, so cell values never decide the row order; the code's
		// own comment marks this as no sorting.
		SortableTableModel sortableTableModel = new SortableTableModel(itemTableModel) {
			protected int compare(Object o1, Object o2, int column) {
				return 1; //don't sort
			}
		};
		sortableTableModel.toggleSortOrder(1, true);
		return sortableTableModel;
	}

	public MiscOidTableModel getMiscOidTableModel() {
		return this.itemTableModel;
	}

	/**
	 * Edit and Remove start disabled and are enabled by MiscItemTableListSelectionListener once a
	 * row is selected; linkSize gives all three buttons the same width.
	 */
	private JComponent createActionButtonPanel() {
		JPanel panel = new JPanel();

		GroupLayout layout = new GroupLayout(panel);

		panel.setLayout(layout);

		this.addButton = new JButton(this.addAction);
		this.editButton = new JButton(this.editAction);
		this.removeButton = new JButton(this.removeAction);
		this.editButton.setEnabled(false);
		this.removeButton.setEnabled(false);

		layout.setHorizontalGroup(
				layout.createParallelGroup()
						.addComponent(this.addButton)
						.addComponent(this.editButton)
						.addComponent(this.removeButton)
		);

		layout.setVerticalGroup(
				layout.createSequentialGroup()
						.addComponent(this.addButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.editButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.removeButton)
		);

		layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{this.addButton, this.editButton, this.removeButton});

		return panel;
	}

	private void createActions() {
		this.addAction = new ActionBean()
				.setName("Add")
				.setShortDescription("Add a miscellaneous OID")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Opens a modal child dialog with this dialog as its parent; this listener
						// itself does not change the table.
						AddEditMiscPollItemDialog dialog =
								new AddEditMiscPollItemDialog(EditMiscPollingDialog.this, true, serial, services);
						SDFGUIHelper.centerWindowOnParent(dialog);
						dialog.setVisible(true);
					}
				});
		this.editAction = new ActionBean()
				.setName("Edit")
				.setShortDescription("Edit Miscellaneous OID")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						editSelectedRow();
					}
				});
		this.removeAction = new ActionBean()
				.setName("Remove")
				.setShortDescription("Remove a miscellaneous OID")
				.setActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Walks view rows from the lowest to the highest selected index and maps
						// each selected one to its model row with getActualRowAt. For example,
						// with view rows 1 and 3 selected it checks rows 1, 2 and 3 and collects
						// the items at 1 and 3. Items are removed only after collecting, so row
						// indices do not shift during the walk.
						if (itemTable.getSelectedRow() != -1) {
							ListSelectionModel selectionModel = itemTable.getSelectionModel();
							final int endIndex = selectionModel.getMaxSelectionIndex();
							final int beginIndex = selectionModel.getMinSelectionIndex();
							List<MiscMibPollingItem> toRemoveOIDs = new ArrayList<MiscMibPollingItem>();
							boolean keepChecking = true;
							int rowCounter = beginIndex;
							while (keepChecking) {
								if (selectionModel.isSelectedIndex(rowCounter)) {
									int actualIndex = itemTable.getActualRowAt(rowCounter);
									MiscMibPollingItem miscOID = itemTableModel.getMiscMibPollingItemForRow(actualIndex);
									toRemoveOIDs.add(miscOID);
								}
								if (rowCounter >= endIndex) {
									keepChecking = false;
								}
								rowCounter++;
							}
							for (MiscMibPollingItem miscItem : toRemoveOIDs) {
								itemTableModel.removeMiscPollingItem(miscItem);
							}

							// Picks a new selection: none if the table is now empty, the last row
							// if the old first index is past the end, else the same index. For
							// example, removing rows 3 and 4 of 5 leaves 3 rows, and since 3 >= 3
							// row 2 is selected.
							if (itemTable.getRowCount() == 0) {
								selectionModel.setSelectionInterval(-1, -1);
							} else if (beginIndex >= itemTable.getRowCount()) {
								selectionModel.setSelectionInterval(itemTable.getRowCount() - 1, itemTable.getRowCount() - 1);
							} else {
								selectionModel.setSelectionInterval(beginIndex, beginIndex);
							}
						}

					}
				});
	}

	private class MiscItemTableListSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate events from a drag selection and acts only on the final
			// selection.
			if (e.getValueIsAdjusting()) {
				return;
			}
			boolean enable = true;
			// A negative selected row means no row, so Edit and Remove are disabled.
			if (itemTable.getSelectedRow() < 0) {
				enable = false;
			}
			editButton.setEnabled(enable);
			removeButton.setEnabled(enable);
		}
	}

	/**
	 * List.hashCode combines each element's hash in order, so adding, removing, replacing or
	 * reordering items changes the value that is compared against the snapshot.
	 */
	private boolean changesWereMade() {
		if (this.oldOIDs.hashCode() != this.currentOIDs.hashCode()) {
			return true;
		}
		return false;
	}

	private List<MiscMibPollingItem> loadMiscOidList() {
		List<MiscMibPollingItem> miscOidList = new ArrayList<MiscMibPollingItem>();
		nonMiscOIDs = new ArrayList<MiscMibPollingItem>();

		try {
			// If ServiceUnavailableException is thrown, the method still returns the list
			// collected so far, which may be empty, and loadFailed keeps OK from overwriting the
			// stored settings with it.
			for (MiscMibPollingItem item : services.getSdfConfigManager().getDeviceSettings(serial).getMiscPollingList()) {
				if (item.getCategory() == MiscMibPollingItem.GenericPollingCategory.MISCELLANEOUS) {
					miscOidList.add(item);
				} else {
					this.nonMiscOIDs.add(item); //we need to save the non-miscellaneous items so we'll be safe when saving. :)
				}
			}
		} catch (ServiceUnavailableException e) {
			//Ignore we make sure we always have a list
			this.loadFailed = true;
		}

		// A copy, so that the snapshot stays separate from the list handed to the table model and
		// later assigned to currentOIDs.
		this.oldOIDs = new ArrayList<MiscMibPollingItem>(miscOidList);
		this.currentOIDs = miscOidList;

		return miscOidList;
	}

	private void editSelectedRow() {
		// Converts the selected view row to its model row; the method returns early when that
		// index is negative.
		int rowIndex = itemTable.getActualRowAt(itemTable.getSelectedRow());
		if (rowIndex < 0) {
			return;
		}
		MiscMibPollingItem initialItem = itemTableModel.getMiscMibPollingItemForRow(rowIndex);
		EditMiscPollingItemDialog dialog = new EditMiscPollingItemDialog(this, services, true, serial, initialItem);
		SDFGUIHelper.centerWindowOnParent(dialog);
		dialog.setVisible(true);

		// The item is replaced in the model only when the child dialog was affirmed; cancelling it
		// leaves the table unchanged.
		if (dialog.getDialogResult() == StandardDialog.RESULT_AFFIRMED) {
			itemTableModel.replaceMiscMibPollingItem(initialItem, dialog.getDialogResults());
		}
	}

	//save the table contents, together with the non-miscellaneous items, to the device settings
	private void performUpdates() {
		if (this.loadFailed) {
			return;
		}
		// Rows go into a HashSet, so items that are equal to each other are saved once, and the
		// hidden non-miscellaneous items are added back so that they stay in the list that is
		// written.
		int rowCount = this.itemTableModel.getRowCount();
		Set<MiscMibPollingItem> miscItems = new HashSet<MiscMibPollingItem>();
		final MiscOidTableModel miscOidTableModel = itemTableModel;
		for (int x = 0; x < rowCount; x++) {
			miscItems.add(miscOidTableModel.getMiscMibPollingItemForRow(x));
		}
		miscItems.addAll(this.nonMiscOIDs);

		// Settings are read fresh at save time, and the object returned by setMiscPollingList is
		// the one written back.
		DeviceSettings settings = services.getSdfConfigManager().getDeviceSettings(serial);
		settings = settings.setMiscPollingList(miscItems);
		services.getSdfConfigManager().setDeviceSettings(serial, settings);
	}

	/**
	 * Returns null, so no banner component is supplied to the dialog.
	 */
	public JComponent createBannerPanel() {
		return null;
	}

	/**
	 * Matches case-sensitively against the names in currentOIDs, the table's contents after the
	 * latest change, and rejects a null name.
	 */
	boolean hasName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		for (MiscMibPollingItem miscItem : this.currentOIDs) {
			if (name.equals(miscItem.getName())) { return true; }
		}
		return false;
	}

	public DeviceSerial getDeviceSerial() {
		return serial;
	}
}

/*
 * Swing dialog for viewing and editing the blacklisted IP addresses and ranges kept in the
 * client's IP address properties. Entries whose HostProperties are blacklisted are loaded into an
 * applied snapshot (oldList) and a sorted working list (currentList), and the working list is
 * mirrored in the table model. Adding, importing, editing and removing change only the working
 * list and the table. Applying, through OK or through Export after the user agrees, sends add and
 * remove operations built from the set differences between the two lists and then resets the
 * snapshot. Closing with unapplied differences asks before discarding them, and files with one
 * address per line can be imported and exported.
 */
package com.melritix.lanet.client.ui.ipmapping;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.utils.SortedList;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.ip.properties.EditableMappingAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressAddBlacklistOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressRemoveBlacklistOp;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange.ParseType;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds on JIDE StandardDialog, which gets its banner, content and button areas from the create*
 * overrides below; the OK and Cancel buttons are registered under its AFFIRMATIVE and CANCEL
 * constraints.
 */
public class EditIpBlacklistDialog extends StandardDialog {

    private static final long serialVersionUID = 1L;
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Owner window, used as the parent of the export file prompt.
     */
    private Window parent;

    private Action addAction;
    private Action importAction;
    private Action exportAction;
    private Action editAction;

    private JButton addButton;
    private JButton loadButton;
    private JButton exportButton;
    private JButton cancelButton;
    private JButton editButton;
    private Action removeAction;
    private JButton removeButton;

    /**
     * Blacklist as last applied to the IP address properties. performChanges diffs the working
     * list against it and replaces it only after a successful apply.
     */
    private List<MappingAddress> oldList;
    /**
     * Working list, kept sorted by MappingAddress.compareTo. Each add, edit and remove updates it
     * together with tableModel so that the two hold the same entries.
     */
    private List<MappingAddress> currentList;
    private BlacklistTableModel tableModel;

    private SortableTable mappingTable;
    private JTextField addField;

    private final ClientServices clientServices;
    private final ClientPreferences preferences;

    /**
     * Chooses the constructor that matches the owner type. Any owner that is not a Dialog is cast
     * to Frame, so the owner must be one of the two.
     */
    public static EditIpBlacklistDialog createDialog(Window parent, boolean modal, ClientServices clientServices) {
        if (parent instanceof Dialog) {
            return new EditIpBlacklistDialog((Dialog) parent, modal, clientServices);
        } else {
            return new EditIpBlacklistDialog((Frame) parent, modal, clientServices);
        }
    }

    /**
     * clientServices must be non-null, since its preferences are read here and cached for the file
     * prompts and the useIpBlacklist flag.
     */
    public EditIpBlacklistDialog(Frame parent, boolean modal, ClientServices clientServices) {
        super(parent, "Edit IP Blacklist", modal);
        this.parent = parent;
        this.clientServices = clientServices;
        this.preferences = clientServices.getClientPreferences();
        this.init();
    }

    public EditIpBlacklistDialog(Dialog parent, boolean modal, ClientServices clientServices) {
        super(parent, "Edit IP Blacklist", modal);
        this.parent = parent;
        this.clientServices = clientServices;
        this.preferences = clientServices.getClientPreferences();
        this.init();
    }

    /**
     * Actions are created first so that the buttons built in createContentPanel and
     * createButtonPanel wrap non-null actions. The steps after pack read mappingTable,
     * cancelButton and currentList, which are assigned only in those panel methods, so the panels
     * must already be built by then.
     */
    private void init() {
        this.createActions();
        this.setPreferredSize(new Dimension(330, 450));
        this.pack();
        this.setVisible(false);
        // Fixes the packed 330x450 preferred size as the floor, so the dialog can grow but never
        // shrink below its initial layout.
        this.setMinimumSize(new Dimension(this.getWidth(), this.getHeight()));
        // The frame close button does nothing by itself; the window listener below sends it
        // through confirmCloseDialog so that pending changes get the same prompt as Cancel.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        TableTabListener.addTableTabListener(this.mappingTable, true, this.cancelButton, this.addButton, this.loadButton);

        // Sets Export's initial state from the loaded list, so an empty blacklist starts with
        // Export disabled.
        this.validateExportButton();

        this.mappingTable.setTransferHandler(new TransferHandler() {

            private static final long serialVersionUID = 1L;

            @Override
            public void exportToClipboard(JComponent comp, Clipboard clipboard, int action) {
                // getSelectedRow returns the first selected view row, so with a multi-row
                // selection only that row's address is copied; with no selection nothing is placed
                // on the clipboard.
                int rowIndex = EditIpBlacklistDialog.this.mappingTable.getSelectedRow();
                if (rowIndex < 0) {
                    return;
                }
                // The table can be sorted, so the view row must be mapped back to its model row
                // before asking the model for the entry.
                int actualIndex = EditIpBlacklistDialog.this.mappingTable.getActualRowAt(rowIndex);
                EditableMappingAddress address = EditIpBlacklistDialog.this.tableModel.getEditableMappingAddressForRow(actualIndex);

                StringSelection stringSelection = new StringSelection(address.getFormattedAddress());
                clipboard.setContents(stringSelection, null);
            }

        });

        // Add a listener for double clicking a row
        this.mappingTable.addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
                // A double click opens the same single-row editor as the Edit button.
                if (e.getClickCount() == 2) {
                    EditIpBlacklistDialog.this.editSelectedRow();
                }
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
                // Not used
            }

            public void mouseReleased(MouseEvent e) {
                // Not used
            }

        });

        // Add a listener for the user clicking the X on the top right
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Routes the window close through the same discard confirmation that the Cancel
                // button uses.
                EditIpBlacklistDialog.this.confirmCloseDialog();
            }

        });
    }

    /**
     * Export is allowed only when the working list has at least one entry.
     */
    private void validateExportButton() {
        if (this.currentList.size() == 0) {
            this.exportAction.setEnabled(false);
        } else {
            this.exportAction.setEnabled(true);
        }
    }

    /**
     * The isEdited flag marks the row as not yet applied; the renderer shows it with a "*" and a
     * yellow background until performChanges confirms it.
     */
    private void addAddress(MappingAddress address, boolean isEdited) {
        this.currentList.add(address);
        this.tableModel.addEditableMapping(address, isEdited);
        this.validateExportButton();
    }

    /**
     * Add is enabled only while the field holds text that parses as an IPv4 or IPv6 address or
     * range and that is not already in the working list. The text turns red for input that fails
     * to parse or is a duplicate, and black when it is acceptable.
     */
    private JTextField makeAddTextField() {
        final JTextField field = new JTextField();

        field.getDocument().addDocumentListener(new DocumentListener() {

            // valid when we have a valid IP address or range that doesn't
            // already exist in the current blacklist
            private boolean isValidInput() {
                String text = field.getText().trim();
                // Whitespace-only input disables Add without changing the text colour.
                if (text.isEmpty()) {
                    return false;
                }

                try {
                    IpAddressRange ipAddress = IpAddressRange.parse(ParseType.IPV4_AND_IPV6, text);
                    if (addressInBlackList(new MappingAddress(ipAddress))) {
                        field.setForeground(Color.red);
                        return false;
                    } else {
                        field.setForeground(Color.black);
                        return true;
                    }
                } catch (ParseException pe) {
                    // address is invalid
                    field.setForeground(Color.red);
                    return false;
                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Every kind of document change re-runs the check, so the Add state follows each
                // keystroke, paste and deletion.
                EditIpBlacklistDialog.this.addAction.setEnabled(this.isValidInput());
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                EditIpBlacklistDialog.this.addAction.setEnabled(this.isValidInput());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                EditIpBlacklistDialog.this.addAction.setEnabled(this.isValidInput());
            }

        });

        return field;
    }

    /**
     * Throws ParseException for input that IpAddressRange.parse rejects; callers log it and skip
     * the entry.
     */
    private MappingAddress makeMappingAddress(String address) throws ParseException {
        return new MappingAddress(IpAddressRange.parse(ParseType.IPV4_AND_IPV6, address));
    }

    private void createActions() {
        this.addAction = new ActionBean().setName("Add")
                .setShortDescription("Add a blacklist address.")
                .setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                String address = EditIpBlacklistDialog.this.addField.getText();
                // Clearing the field fires removeUpdate, which disables Add again until new valid
                // text is typed. The text is read first, so the cleared value does not affect the
                // address being added.
                EditIpBlacklistDialog.this.addField.setText("");
                try {
                    // The field listener has already checked for duplicates, so the address is
                    // added without another check. A parse failure here is only logged.
                    EditIpBlacklistDialog.this.addAddress(EditIpBlacklistDialog.this.makeMappingAddress(address), true);
                } catch (ParseException pe) {
                    LOGGER.error("Could not parse \"" + address + "\".");
                }
            }

        });
        // Add starts disabled because the field starts empty.
        this.addAction.setEnabled(false);

        this.importAction = new ActionBean().setName("Import...")
                .setShortDescription("Load blacklist addresses from a file.")
                .setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // A null file means the user cancelled the prompt.
                File file = ClientDialogs.promptLoadIpBlacklistMappingFromFile(preferences, EditIpBlacklistDialog.this);
                if (file == null) {
                    return;
                }
                try {
                    // loadBlacklistFile keeps lines it cannot parse as raw-string entries, and the
                    // loop below treats any entry whose getIpAddress() is null as one of those.
                    List<MappingAddress> addresses = EditIpBlacklistDialog.loadBlacklistFile(file);
                    // If any entries could not be parsed, add nothing and warn the user
                    boolean areValidIpAddresses = true;
                    // The import is all or nothing: a single unparsable line rejects the whole
                    // file before anything is added.
                    for (MappingAddress address : addresses) {
                        if (address.getIpAddress() == null) {
                            areValidIpAddresses = false;
                            break;
                        }
                    }
                    if (areValidIpAddresses) {
                        for (MappingAddress address : addresses) {
                            // Skips entries already in the working list. Because each accepted
                            // entry is added to currentList right away, a line repeated inside the
                            // file is also added only once.
                            if (!EditIpBlacklistDialog.this.addressInBlackList(address)) {
                                EditIpBlacklistDialog.this.addAddress(address, true);
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(null, "File contains invalid IP addresses.");
                    }
                } catch (FileNotFoundException e1) {
                    // Only a missing file reaches this handler; loadBlacklistFile logs other read
                    // errors and returns the entries it read before the failure.
                    JOptionPane.showMessageDialog(EditIpBlacklistDialog.this, "File does not exist.");
                }

            }

        });

        this.exportAction = new ActionBean().setName("Export...")
                .setShortDescription("Save the blacklist addresses to a file.")
                .setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // If the mapping has been changed ask to apply changes
                if (EditIpBlacklistDialog.this.changesWereMade()) {
                    // Export writes the applied state, so unapplied edits must be applied first;
                    // declining the prompt cancels the export.
                    if ((JOptionPane.YES_OPTION) != JOptionPane.showConfirmDialog(
                            EditIpBlacklistDialog.this,
                            "To export the blacklisted IP addresses, the changes need to be applied. Do you want to apply the changes?",
                            "Apply Changes", JOptionPane.YES_NO_OPTION)) {
                        return;
                    }
                    EditIpBlacklistDialog.this.performChanges();
                    // If performChanges failed, oldList was not replaced and changes are still
                    // pending, so the export stops rather than writing a list that does not match
                    // the applied one.
                    if (EditIpBlacklistDialog.this.changesWereMade()) {
                        return;
                    }
                }
                try {
                    EditIpBlacklistDialog.this.exportBlacklistAddresses();
                } catch (IOException e1) {
                    // A write failure is turned into an unchecked exception, and its IOException
                    // is not attached as the cause.
                    throw new IllegalStateException("The blacklist file couldn't be exported.");
                }
            }

        });



        this.editAction = new ActionBean().setName("Edit")
                .setShortDescription("Edit a blacklist address.")
                .setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                EditIpBlacklistDialog.this.editSelectedRow();
            }

        });

        this.removeAction = new ActionBean().setName("Remove")
                .setShortDescription("Remove a blacklist address.")
                .setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // If a row is selected
                if (EditIpBlacklistDialog.this.mappingTable.getSelectedRow() != -1) {
                    ListSelectionModel selectionModel = EditIpBlacklistDialog.this.mappingTable.getSelectionModel();
                    // Find the min and max selected indexes
                    int endIndex = selectionModel.getMaxSelectionIndex();
                    int beginIndex = selectionModel.getMinSelectionIndex();
                    // Delete the rows
                    List<EditableMappingAddress> removeAddress = new ArrayList<EditableMappingAddress>();
                    // Loop through each row
                    boolean keepChecking = true;
                    int rowCounter = beginIndex;
                    // Rows are collected first and removed afterwards, because removing during the
                    // scan would shift the later view rows and their model indexes. The loop runs
                    // at least once and stops after handling endIndex.
                    while (keepChecking) {
                        // If this row is selected get the mapping address
                        if (selectionModel.isSelectedIndex(rowCounter)) {
                            int actualIndex = EditIpBlacklistDialog.this.mappingTable.getActualRowAt(rowCounter);
                            EditableMappingAddress address = EditIpBlacklistDialog.this.tableModel.getEditableMappingAddressForRow(actualIndex);
                            removeAddress.add(address);
                        }
                        if (rowCounter >= endIndex) {
                            keepChecking = false;
                        }
                        rowCounter++;
                    }
                    // For each address selected remove it
                    for (EditableMappingAddress address : removeAddress) {
                        // Each entry is removed from both the table model and the working list,
                        // keeping the two in step.
                        EditIpBlacklistDialog.this.tableModel.removeEditableMapping(address.getAddress());
                        EditIpBlacklistDialog.this.currentList.remove(address.getAddress());
                    }
                    // Highlight the row now in that position
                    if (EditIpBlacklistDialog.this.mappingTable.getRowCount() == 0) {
                        selectionModel.setSelectionInterval(-1, -1);
                    } else if (beginIndex >= EditIpBlacklistDialog.this.mappingTable.getRowCount()) {
                        selectionModel.setSelectionInterval(EditIpBlacklistDialog.this.mappingTable.getRowCount() - 1, EditIpBlacklistDialog.this.mappingTable.getRowCount() - 1);
                    } else {
                        selectionModel.setSelectionInterval(beginIndex, beginIndex);
                    }
                }
                // Removing the last entry disables Export.
                EditIpBlacklistDialog.this.validateExportButton();
            }

        });
    }

    private void editSelectedRow() {
        // Can only edit one row at a time
        if (this.mappingTable.getSelectedRowCount() == 1) {
            int rowIndex = this.mappingTable.getSelectedRow();
            if (rowIndex < 0) {
                return;
            }
            // Maps the sorted view row to the model row before fetching the entry.
            int actualIndex = this.mappingTable.getActualRowAt(rowIndex);
            EditableMappingAddress address = this.tableModel.getEditableMappingAddressForRow(actualIndex);
            // The editor receives the current MappingAddress, and only an OK result is applied.
            EditExistingIpBlacklistDialog dialog = new EditExistingIpBlacklistDialog(this, true, address.getAddress());
            SDFGUIHelper.centerWindowOnParent(dialog);
            dialog.setVisible(true);
            if (dialog.getDialogResult() == JOptionPane.OK_OPTION) {
                try {
                    // A replacement that does not parse is logged, and both the table and the
                    // working list stay unchanged.
                    MappingAddress newMappingAddress = this.makeMappingAddress(dialog.getNewDefinitionString());
                    this.tableModel.replaceEditableMapping(address.getAddress(), newMappingAddress);
                    // Removing and re-adding keeps the SortedList ordered, so the replacement
                    // moves to its sorted position.
                    this.currentList.remove(address.getAddress());
                    this.currentList.add(newMappingAddress);
                } catch (ParseException e) {
                    LOGGER.error("Could not parse \"" + dialog.getNewDefinitionString() + "\".");
                }
            }
        }
    }

    // Returns true if the address is already in the current blacklist
    public boolean addressInBlackList(MappingAddress address) {
        // Entries are matched by their format() strings, not by object equality, with a linear
        // scan of the working list.
        for (MappingAddress editable : this.currentList) {
            if (address.format().equals(editable.format())) {
                return true;
            }
        }
        return false;
    }

    private void exportBlacklistAddresses() throws IOException {
        // Asks for the target file with the owner window as parent; a null result means the user
        // cancelled and nothing is written.
        File file = ClientDialogs.promptExportToBlacklistFile(this.preferences, this.parent);
        if (file != null) {
            try (FileWriter fw = new FileWriter(file)) {
                for (MappingAddress address : this.currentList) {
                    // Writes one formatted address per line in working-list order. This is the
                    // same text loadBlacklistFile parses, so an exported file can be imported
                    // again.
                    fw.append(String.format("%s\n", address.format()));
                }
            }
        }
    }

    private List<MappingAddress> loadBlacklistAddresses() {
        List<MappingAddress> blacklistAddresses = new ArrayList<MappingAddress>();
        // Reads every host's properties and keeps the keys whose HostProperties are flagged as
        // blacklisted.
        IpAddressProperties properties = this.clientServices.getIpAddressProperties();
        for (Map.Entry<MappingAddress, HostProperties> host : properties.getAllProperties().entrySet()) {
            if (host.getValue().isBlacklisted()) {
                blacklistAddresses.add(host.getKey());
            }
        }
        // oldList is an independent copy, so later edits to the working list do not change the
        // applied snapshot.
        this.oldList = new ArrayList<MappingAddress>(blacklistAddresses);
        // The comparator only delegates to MappingAddress.compareTo, which sets the order in which
        // entries are kept and exported.
        this.currentList = new SortedList(blacklistAddresses, new Comparator<MappingAddress>() {

            @Override
            public int compare(MappingAddress o1, MappingAddress o2) {
                return o1.compareTo(o2);
            }

        });
        // Returns the sorted working list, which createContentPanel passes to the table model.
        return this.currentList;
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // OK applies the changes, enabling the blacklist if changes were made
        panel.add(new JButton(new ActionBean().setName("OK")
                .setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Applying any change also turns on the useIpBlacklist preference if it is off, so
                // a newly edited blacklist takes effect. The preference is set before the apply is
                // tried.
                if (EditIpBlacklistDialog.this.changesWereMade() && !EditIpBlacklistDialog.this.preferences.getGeneralBooleanPreference("useIpBlacklist")) {
                    EditIpBlacklistDialog.this.preferences.putGeneralBooleanPreference("useIpBlacklist", true);
                }
                EditIpBlacklistDialog.this.performChanges();
                // If the apply failed, the snapshot still differs from the working list, so the
                // dialog stays open with the edits intact instead of closing.
                if (EditIpBlacklistDialog.this.changesWereMade()) {
                    return;
                }
                EditIpBlacklistDialog.this.setVisible(false);
                EditIpBlacklistDialog.this.dispose();
            }

        })), "AFFIRMATIVE");

        // Cancel will discard changes
        Action cancelAction;
        // The assignment inside the call keeps the Cancel action so it can also be registered as
        // the dialog's default cancel action below.
        this.cancelButton = new JButton(cancelAction = new ActionBean().setName("Cancel")
                .setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                EditIpBlacklistDialog.this.confirmCloseDialog();
            }

        }));
        panel.add(this.cancelButton, "CANCEL");
        // The dialog's default action is Add rather than OK, so the default key triggers Add and
        // not apply-and-close; Add does nothing while it is disabled.
        this.setDefaultAction(this.addAction);
        this.setDefaultCancelAction(cancelAction);

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // Initialize components
        List<MappingAddress> blacklistAddresses = this.loadBlacklistAddresses();
        this.tableModel = new BlacklistTableModel(blacklistAddresses);
        this.mappingTable = new SortableTable(this.tableModel);
        this.mappingTable.getTableHeader().setResizingAllowed(true);
        this.mappingTable.getTableHeader().setReorderingAllowed(false);
        this.mappingTable.setShowGrid(false);
        this.mappingTable.setColumnSelectionAllowed(false);
        this.mappingTable.setRowSelectionAllowed(true);
        this.mappingTable.setColumnAutoResizable(true);
        this.mappingTable.setFillsViewportHeight(true);
        this.mappingTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.mappingTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Set the first column to a fixed width
        this.mappingTable.getColumnModel().getColumn(0).setMaxWidth(21);
        this.mappingTable.getColumnModel().getColumn(0).setPreferredWidth(20);
        this.mappingTable.getColumnModel().getColumn(0).setResizable(false);

        // Replaces the earlier AUTO_RESIZE_OFF, so the last column absorbs width changes when the
        // dialog is resized.
        this.mappingTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // Keeps Edit and Remove enabled only while rows are selected.
        this.mappingTable.getSelectionModel().addListSelectionListener(new BlacklistTableListSelectionListener());

        TableColumnModel mappingTableColumnModel = this.mappingTable.getColumnModel();

        for (int i = 0; i < mappingTableColumnModel.getColumnCount(); ++i) {
            TableColumn column = mappingTableColumnModel.getColumn(i);
            // Each column gets its own renderer instance, and each instance reuses itself as the
            // label for every cell it paints.
            column.setCellRenderer(new BlacklistTableCellRenderer());
        }

        this.mappingTable.setShowSortOrderNumber(false);
        // Sorts on column 1, the address column, so the table opens in address order.
        this.mappingTable.sortColumn(1, false, true);

        // Scroll the table if it overflows
        JScrollPane listScrollPane = new JScrollPane(this.mappingTable);

        JLabel scrollPaneLabel = new JLabel("<html>Examples: 10.10.0.1, 192.168.1.0/24<br><br>Blacklisted addresses</html>");

        this.addField = this.makeAddTextField();
        this.addButton = new JButton(this.addAction);

        this.editButton = new JButton(this.editAction);
        // Edit and Remove start disabled because no row is selected yet; the selection listener
        // turns them on.
        this.editButton.setEnabled(false);

        this.loadButton = new JButton(this.importAction);
        this.exportButton = new JButton(this.exportAction);
        JLabel editLegend = new JLabel("New IP blacklist entries have a (*).");
        this.removeButton = new JButton(this.removeAction);
        this.removeButton.setEnabled(false);

        // The layout manager uses a Sequential Group and two Parallel Groups to
        // split the window
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup()
                .addComponent(this.addField)
                .addComponent(scrollPaneLabel)
                .addComponent(listScrollPane)
                .addComponent(editLegend))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup()
                .addComponent(this.addButton)
                .addComponent(this.editButton)
                .addComponent(this.loadButton)
                .addComponent(this.exportButton)
                .addComponent(this.removeButton)));

        // The layout manager uses several Parallel Groups to split the window
        // from the top edge to the bottom edge
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup().addComponent(this.addField).addComponent(this.addButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPaneLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup()
                .addComponent(listScrollPane)
                .addGroup(layout.createSequentialGroup()
                .addComponent(this.loadButton)
                .addComponent(this.exportButton)
                .addComponent(this.editButton)
                .addComponent(this.removeButton)))
                .addComponent(editLegend));

        // Gives these four buttons a common width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{this.loadButton, this.removeButton, this.editButton, this.addButton});

        // Sets an unbounded width but a fixed height for the text field, so GroupLayout stretches
        // it horizontally only.
        this.addField.setMaximumSize(new Dimension((int) panel.getMaximumSize().getWidth(), this.addField.getHeight()));

        return panel;
    }

    /**
     * Waits until the selection stops adjusting, then enables Edit and Remove when any row is
     * selected and disables both when none is.
     */
    private class BlacklistTableListSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Only act when the selection has finished changing
            if (e.getValueIsAdjusting()) {
                return;
            }

            // Enable/Disable the edit and remove buttons based on selection
            boolean enable = true;
            if (EditIpBlacklistDialog.this.mappingTable.getSelectedRow() < 0) {
                enable = false;
            }
            EditIpBlacklistDialog.this.editButton.setEnabled(enable);
            EditIpBlacklistDialog.this.removeButton.setEnabled(enable);

        }

    }

    /**
     * Paints every cell as an opaque JLabel. Rows not yet applied get a light yellow background,
     * selection colours override that, and the text depends on the cell value type.
     */
    private class BlacklistTableCellRenderer extends JLabel implements TableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Color bgColor = table.getBackground();
            Color fgColor = table.getForeground();

            // Reads column 0 of the same view row to decide the tint, so every cell in an
            // unapplied row is highlighted, not only the flag cell. The cast assumes column 0
            // always holds a non-null Boolean.
            boolean edited = (Boolean) table.getValueAt(row, 0);
            if (edited) {
                bgColor = new Color(254, 254, 216); // light yellow
            }

            // Selection is checked after the edited tint, so selected rows always show the table's
            // selection colours.
            if (isSelected) {
                bgColor = table.getSelectionBackground();
                fgColor = table.getSelectionForeground();
            }

            this.setBackground(bgColor);
            this.setForeground(fgColor);
            // Without setOpaque(true) a JLabel paints no background, and neither the yellow tint
            // nor the selection colour would show.
            this.setOpaque(true);

            this.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

            // Address cells show the formatted address, flag cells show "*" for true and nothing
            // for false, and other values use toString. A null value leaves the label's previous
            // text in place.
            if (value instanceof EditableMappingAddress) {
                EditableMappingAddress address = (EditableMappingAddress) value;
                this.setText(address.getFormattedAddress());
            } else if (value instanceof Boolean) {
                if ((Boolean) value) {
                    this.setText("*");
                } else {
                    this.setText("");
                }
            } else if (value != null) {
                this.setText(value.toString());
            }

            return this;
        }

    }

    /**
     * Turns the difference between the working list and the snapshot into blacklist operations.
     * For example, with oldList {A, B} and currentList {B, C}, the add set is {C} and the remove
     * set is {A}. Empty sets add no operation, so with no changes an empty operation list is
     * passed.
     */
    private void performChanges() {
        // Apply the changes and change the old list to be the current list
        try {
            List<IpAddressPropertyChangeOp> changeOps = new ArrayList<IpAddressPropertyChangeOp>();
            IpAddressProperties properties = this.clientServices.getIpAddressProperties();
            // Add
            Set<MappingAddress> addSet = CollectionUtils.setDifference(this.currentList, this.oldList);
            if (addSet.size() > 0) {
                changeOps.add(new IpAddressAddBlacklistOp(new ArrayList<MappingAddress>(addSet)));
            }
            // Remove
            Set<MappingAddress> removeSet = CollectionUtils.setDifference(this.oldList, this.currentList);
            if (removeSet.size() > 0) {
                changeOps.add(new IpAddressRemoveBlacklistOp(new ArrayList<MappingAddress>(removeSet)));
            }
            // If this throws ServiceUnavailableException, neither the table flags nor oldList are
            // updated, so changesWereMade stays true and callers can detect the failure.
            properties.performChanges(changeOps);
            this.tableModel.setAddressesConfirmed();
            // Resetting the snapshot to a copy of the working list makes changesWereMade return
            // false until the next edit.
            this.oldList = new ArrayList<MappingAddress>(this.currentList);
        } catch (ServiceUnavailableException e) {
            LOGGER.error("Could not apply the blacklist changes.", e);
            // The error is shown to the user as well as logged; callers check changesWereMade to
            // decide whether to continue.
            JOptionPane.showMessageDialog(this, "The blacklist changes could not be applied.");
        }
    }

    private void confirmCloseDialog() {
        // With no pending changes the dialog closes without prompting; otherwise it closes only if
        // the user answers Yes.
        if (this.changesWereMade()) {
            int result = JOptionPane.showConfirmDialog(this, "Proceeding will discard any changes. Proceed?", "Discard Changes", JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                this.closeDialog();
            }
        } else {
            this.closeDialog();
        }
    }

    private void closeDialog() {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Pending edits are detected by comparing the hash codes of the snapshot and the working list,
     * which performChanges makes match again by copying currentList into oldList.
     */
    private boolean changesWereMade() {
        return this.oldList.hashCode() != this.currentList.hashCode();
    }

    /**
     * Reads one entry per line, trimming whitespace and skipping blank lines. A line that fails to
     * parse as an IPv4 or IPv6 address or range becomes a MappingAddress built from the raw text
     * instead of being dropped, so callers must check each entry.
     */
    public static List<MappingAddress> loadBlacklistFile(File file) throws FileNotFoundException {
        List<MappingAddress> addresses = new ArrayList<MappingAddress>();
        BufferedReader buf = null;
        try {
            String line;
            buf = new BufferedReader(new FileReader(file));
            while ((line = buf.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                MappingAddress mappingAddress = null;
                try {
                    mappingAddress = new MappingAddress(IpAddressRange.parse(ParseType.IPV4_AND_IPV6, line));
                } catch (ParseException pe) {
                    mappingAddress = new MappingAddress(line);
                }


                if (mappingAddress != null) {
                    addresses.add(mappingAddress);
                }
            }
        } catch (IOException ex) {
            // A missing file is rethrown so the caller can report it. Any other read error is only
            // logged, and the entries read before it are still returned.
            if (ex instanceof FileNotFoundException) {
                throw (FileNotFoundException) ex;
            }
            LOGGER.error("IOException while parsing file: " + file.getName(), ex);
        } finally {
            // Closes the reader whether reading ends normally or with an error; a failure to close
            // is logged rather than thrown.
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException ex) {
                    LOGGER.error("Cannot close file: " + file.getName(), ex);
                }
            }
        }
        // Returns an empty list for a file that has no non-blank lines.
        return addresses;
    }

}

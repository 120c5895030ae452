/*
 * Builds a Swing panel that lists a device's built-in and custom NBAR protocol port mappings in
 * two sortable tables. From it the user can refresh them, remap or restore a built-in protocol's
 * ports, delete a custom protocol, or create a new one. Both table models and a ConfigEditor are
 * fed from the NbarPortMap held by the owning ManagePortsFrame, and refreshTable reloads that map,
 * resets the editor and restores a table selection. A single selection listener keeps at most one
 * table selected and decides which action buttons are enabled. Delete and restore always call
 * refreshTable when they finish, while remap and create call it only when their dialog returns 0.
 */
package com.melritix.lanet.client.nbar.custom.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.TableItemMouseAdapter;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.nbar.custom.PortMapInfo;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManageApplicationPortsTab extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;
    private final ClientPreferences clientPreferences;
    /**
     * Holds a clean config model and an edited one. RemoveAction applies its change here and hands
     * both models to the device config manager, and refreshTable resets both to the port map's
     * current model.
     */
    private final ConfigEditor configEditor;
    private final ManagePortsFrame managePortsFrame;
    /**
     * Both table models wrap the same NbarPortMap, so reloading the map and firing data-changed
     * updates both tables together.
     */
    private final BuiltInProtocolTableModel builtInProtocolTableModel;
    private final CustomProtocolTableModel customProtocolTableModel;
    /**
     * The tables and buttons below are assigned while the constructor builds the panel, so
     * listeners and actions can rely on them only after construction.
     */
    private SortableTable customProtocolInfoTable;
    private SortableTable builtInProtocolInfoTable;
    private JButton removeButton;
    private JButton restoreButton;
    private JButton remapButton;
    private JButton createCustomButton;
    /**
     * Gates the Restore and Delete buttons and is passed on to the remap and create dialogs; Remap
     * is enabled for any built-in selection regardless of it.
     */
    private final boolean haveCapabilityAccess;

    /**
     * Built with an empty rule set; it is the config validator given both to the change kit and to
     * UPDATE_GENERATOR.
     */
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.noneOf(RuleBasedValidator.Rule.class));
    /**
     * Enables every rule; it is the second config validator handed to the kit, after the rule-free
     * one.
     */
    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.allOf(RuleBasedValidator.Rule.class));
    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(EnumSet.allOf(RuleBasedValidator.Rule.class));
    /**
     * Enables every rule except the three NBAR protocol checks on entry, name and remapped ports,
     * so changes are validated without those three.
     */
    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(EnumSet.complementOf(EnumSet.of(
            RuleBasedValidator.Rule.REQUIRE_VALID_NBAR_PROTOCOL_ENTRY,
            RuleBasedValidator.Rule.REQUIRE_VALID_NBAR_PROTOCOL_NAME,
            RuleBasedValidator.Rule.REQUIRE_VALID_NBAR_PROTOCOL_REMAPPED_PORTS
    )));
    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR, new GenericUpdateFactory());


    /**
     * Package-visible and shared by every instance; the constructor gives it to each new
     * ConfigEditor, so all tabs use the same transformer, validators and update generator.
     */
    static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(
            CHANGE_TRANSFORMER,
            ENTITY_VALIDATOR,
            CHANGE_VALIDATOR,
            CONFIG_VALIDATOR,
            WARNING_CONFIG_VALIDATOR,
            UPDATE_GENERATOR
    );
    /**
     * Shared factory; RemoveAction uses it to build the remove-protocol change op.
     */
    protected static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

    /**
     * managePortsFrame must already hold an NbarPortMap, because the editor and both table models
     * are built from it here, before any component exists.
     */
    public ManageApplicationPortsTab(final ClientServices clientServices,
                                     final ClientPreferences clientPreferences,
                                     final ManagePortsFrame managePortsFrame,
                                     final boolean haveCapabilityAccess) {
        super(new BorderLayout());
        // Null service, preferences or frame is rejected before any field is set;
        // haveCapabilityAccess is a primitive and needs no check.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(clientPreferences);
        ValidationUtils.checkNull(managePortsFrame);

        this.clientServices = clientServices;
        this.clientPreferences = clientPreferences;
        this.managePortsFrame = managePortsFrame;
        this.configEditor = new ConfigEditor(CONFIG_CHANGE_KIT, managePortsFrame.getNbarPortMap().getConfigModel());
        this.builtInProtocolTableModel = new BuiltInProtocolTableModel(this.managePortsFrame.getNbarPortMap());
        this.customProtocolTableModel = new CustomProtocolTableModel(this.managePortsFrame.getNbarPortMap());
        this.haveCapabilityAccess = haveCapabilityAccess;

        // Building the content creates the tables and buttons that the listener and actions use,
        // so it has to come after every field above is set.
        final JComponent contentPanel = makeContentPanel();
        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Puts the table area in the centre and the Refresh row along the bottom, inside a 6-pixel
     * empty border.
     */
    private JComponent makeContentPanel() {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        final JComponent buttonPanel = makeButtonPanel();
        panel.add(makeTablePanel(), BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Holds only the Refresh button; the buttons tied to one table are added in makeTablePanel and
     * makeCustomTableButtonPanel.
     */
    private JComponent makeButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setSizeConstraint(1);
        panel.setBorder(BorderFactory.createEmptyBorder(3, 0, 6, 0));
        panel.add(new JButton(new RefreshAction()), "ALTERNATIVE");
        return panel;
    }

    /**
     * Creates the Delete and Create Custom Protocol buttons and stores them in fields, so it must
     * run before makeTablePanel attaches the selection listener. Create stays enabled; Delete is
     * switched off later in makeTablePanel until a custom row is chosen.
     */
    private JComponent makeCustomTableButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 0, 3, 0));
        panel.setSizeConstraint(1);

        removeButton = new JButton(new RemoveAction());
        createCustomButton = new JButton(new CreateCustomProtocolAction());
        createCustomButton.setEnabled(true);

        panel.addButton(removeButton, "ALTERNATIVE");
        panel.addButton(createCustomButton, "ALTERNATIVE");
        return panel;
    }

    /**
     * Stacks the built-in section (label, table, note, Restore and Remap buttons) above the custom
     * section (label, table, Delete and Create buttons), then wires selection handling and sets
     * the starting button states.
     */
    private JComponent makeTablePanel() {
        final JLabel builtInLabel = new JLabel("Built In Protocols");
        final JPanel builtInPanel = createBuiltInProtocolTablePanel();
        final MultilineLabel noteDescriptionLabel = new MultilineLabel("* Port mapping has been changed from the default value(s)");
        noteDescriptionLabel.setLineWrap(true);
        noteDescriptionLabel.setWrapStyleWord(true);

        // Both buttons are kept in fields because ProtocolSelectionListener and the end of this
        // method enable and disable them.
        restoreButton = new JButton(new RestoreDefaultsAction());
        remapButton = new JButton(new RemapPortAction());
        final ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 3, 0));
        buttonPanel.setSizeConstraint(1);
        buttonPanel.addButton(restoreButton, "ALTERNATIVE");
        buttonPanel.addButton(remapButton, "ALTERNATIVE");

        final JLabel customLabel = new JLabel("Custom Protocols");
        final JPanel customPanel = createCustomProtocolTablePanel();
        final JComponent customButtonPanel = makeCustomTableButtonPanel();

        final JPanel contentPanel = new JPanel();
        final GroupLayout layout = new GroupLayout(contentPanel);
        contentPanel.setLayout(layout);
        contentPanel.setName("ManageApplicationPortsTab.tablePanel");

        // Horizontally everything sits in one column. In the note row the note keeps at least 100
        // pixels and a stretchable gap pushes Restore and Remap to the right edge, while the
        // custom button row is right-aligned with a minimum of 250 pixels.
        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(builtInLabel)
                                .addComponent(builtInPanel)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(noteDescriptionLabel, 100, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(buttonPanel))
                                .addComponent(customLabel)
                                .addComponent(customPanel)
                                .addComponent(customButtonPanel, GroupLayout.Alignment.TRAILING, 250, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
                        )
        );

        // Vertically the note shares one row with the Restore and Remap buttons, and an
        // unrelated-size gap separates the built-in section from the custom one.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(builtInLabel)
                        .addComponent(builtInPanel)
                        .addGroup(layout.createParallelGroup()
                                .addComponent(noteDescriptionLabel)
                                .addComponent(buttonPanel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
                        .addComponent(customLabel)
                        .addComponent(customPanel)
                        .addComponent(customButtonPanel)
        );

        // One listener serves both tables and tells them apart by event source. It is added only
        // now because it touches both tables and all the buttons, which exist only after the calls
        // above.
        final ProtocolSelectionListener rowSL = new ProtocolSelectionListener();
        builtInProtocolInfoTable.getSelectionModel().addListSelectionListener(rowSL);
        customProtocolInfoTable.getSelectionModel().addListSelectionListener(rowSL);

        // Selecting here already runs ProtocolSelectionListener. restoreButton is then set again
        // from the entry shown in the first view row. With no built-in protocols there is nothing
        // to remap or restore.
        if (!builtInProtocolTableModel.getBuiltinProtocols().isEmpty()) {
            builtInProtocolInfoTable.setRowSelectionInterval(0, 0);
            // getActualRowAt maps view row 0 to its model row, since the sort on column 1 can
            // place any protocol first.
            if (builtInProtocolTableModel.getBuiltinProtocols().get(builtInProtocolInfoTable.getActualRowAt(0)).isRemapped()) {
                restoreButton.setEnabled(haveCapabilityAccess);
            } else {
                restoreButton.setEnabled(false);
            }
        } else {
            // Nothing else disables Remap when there is no built-in row, so it is turned off here
            // together with Restore.
            remapButton.setEnabled(false);
            restoreButton.setEnabled(false);
        }

        // No custom row is selected at start, so Delete begins disabled whatever the capability
        // access.
        removeButton.setEnabled(false);

        return contentPanel;
    }




    /**
     * Wraps the built-in table model in a sortable model with per-column comparators and sets up a
     * single-selection table inside a scroll pane.
     */
    private JPanel createBuiltInProtocolTablePanel() {
        final JPanel builtInProtocolTablePanel = new JPanel();

        final SortableTableModel sortableTableModel = new SortableTableModel(builtInProtocolTableModel) {
            // Columns 0 and 2 compare as case-sensitive strings, column 1 ignores case, and column
            // 3 holds space-separated port lists compared by number through comparePortString.
            // Each cast expects the model to supply Strings in these columns.
            protected int compare(Object o1, Object o2, int column) {
                switch (column) {
                    case 0:
                        return ((String) o1).compareTo((String) o2);
                    case 1:
                        Comparator<String> caseInSensitiveComparator = String.CASE_INSENSITIVE_ORDER;
                        return caseInSensitiveComparator.compare((String) o1, (String) o2);
                    case 2:
                        return ((String) o1).compareTo((String) o2);
                    case 3:
                        return comparePortString((String) o1, (String) o2);
                    default:
                        return column;
                }
            }
        };

        // Starts the table sorted on column 1, the column drawn by ProtocolCellRenderer.
        sortableTableModel.sortColumn(1, false, true);

        this.builtInProtocolInfoTable = new SortableTable(sortableTableModel);
        this.builtInProtocolInfoTable.getTableHeader().setResizingAllowed(true);
        this.builtInProtocolInfoTable.getTableHeader().setReorderingAllowed(false);
        this.builtInProtocolInfoTable.setShowGrid(false);
        this.builtInProtocolInfoTable.setColumnSelectionAllowed(false);
        this.builtInProtocolInfoTable.setRowSelectionAllowed(true);
        this.builtInProtocolInfoTable.setColumnAutoResizable(true);
        // Single selection lets the listener and the actions read exactly one row through
        // getSelectedRow.
        this.builtInProtocolInfoTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.builtInProtocolInfoTable.setShowSortOrderNumber(false);
        this.builtInProtocolInfoTable.setName("builtInProtocolInfoTable");
        this.builtInProtocolInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // Minimum and maximum widths of 20 pin column 0 at 20 pixels whatever its preferred width,
        // and resizing is turned off for it.
        TableColumn tableColumn = this.builtInProtocolInfoTable.getColumnModel().getColumn(0);
        tableColumn.setPreferredWidth(97);
        tableColumn.setMaxWidth(20);
        tableColumn.setMinWidth(20);
        tableColumn.setResizable(false);

        tableColumn = this.builtInProtocolInfoTable.getColumnModel().getColumn(1);
        tableColumn.setCellRenderer(new ProtocolCellRenderer(clientServices));

        // Auto-sizing starts at column 1 so the pinned width of column 0 is left alone.
        for (int i = 1; i < builtInProtocolInfoTable.getColumnCount(); i++) {
            TableUtils.autoResizeColumn(builtInProtocolInfoTable, i);
        }

        // The 300 by 200 preferred size sets the scroll pane's starting size; fill BOTH with
        // weights of 1.0 lets it grow with the panel.
        final JScrollPane portInfoTableScrollPane = new JScrollPane(builtInProtocolInfoTable);
        portInfoTableScrollPane.setPreferredSize(new Dimension(300, 200));

        builtInProtocolTablePanel.setLayout(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        builtInProtocolTablePanel.add(portInfoTableScrollPane, c);

        // Pre-selects row 0 before ProtocolSelectionListener is attached, so this selection never
        // reaches the listener; makeTablePanel sets the button states for it instead.
        builtInProtocolInfoTable.getSelectionModel().setSelectionInterval(0,0);

        builtInProtocolInfoTable.addMouseListener(new TableItemMouseAdapter(clientServices));

        return builtInProtocolTablePanel;
    }

    /**
     * Builds the custom table the same way, with column 0 drawn by ProtocolCellRenderer and no row
     * selected at start.
     */
    private JPanel createCustomProtocolTablePanel() {
        final JPanel customProtocolTablePanel = new JPanel();

        final SortableTableModel sortableTableModel = new SortableTableModel(customProtocolTableModel) {
            // Column 0 compares protocol names ignoring case, column 1 as case-sensitive strings,
            // and column 2 as port lists through comparePortString.
            protected int compare(Object o1, Object o2, int column) {
                switch (column) {
                    case 0:
                        Comparator<String> caseInSensitiveComparator = String.CASE_INSENSITIVE_ORDER;
                        return caseInSensitiveComparator.compare((String) o1, (String) o2);
                    case 1:
                        return ((String) o1).compareTo((String) o2);
                    case 2:
                        return comparePortString((String) o1, (String) o2);
                    default:
                        return column;
                }
            }
        };

        // initial sort by the first column
        sortableTableModel.sortColumn(0, false, true);

        this.customProtocolInfoTable = new SortableTable(sortableTableModel);
        this.customProtocolInfoTable.getTableHeader().setResizingAllowed(true);
        this.customProtocolInfoTable.getTableHeader().setReorderingAllowed(false);
        this.customProtocolInfoTable.setShowGrid(false);
        this.customProtocolInfoTable.setColumnSelectionAllowed(false);
        this.customProtocolInfoTable.setRowSelectionAllowed(true);
        this.customProtocolInfoTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.customProtocolInfoTable.setShowSortOrderNumber(false);
        this.customProtocolInfoTable.setColumnAutoResizable(true);
        this.customProtocolInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        this.customProtocolInfoTable.setName("customProtocolInfoTable");

        TableColumn tableColumn = this.customProtocolInfoTable.getColumnModel().getColumn(0);
        tableColumn.setCellRenderer(new ProtocolCellRenderer(clientServices));


        // Auto-sizes all columns first and then overrides the preferred widths: 100 pixels for
        // column 0 and 200 for every later column.
        TableUtils.autoResizeAllColumns(customProtocolInfoTable);
        tableColumn = this.customProtocolInfoTable.getColumnModel().getColumn(0);
        tableColumn.setPreferredWidth(100);

        for (int i = 1; i < customProtocolInfoTable.getColumnCount(); i++) {
            final TableColumn col = customProtocolInfoTable.getColumnModel().getColumn(i);
            col.setPreferredWidth(200);
        }

        final JScrollPane portInfoTableScrollPane = new JScrollPane(customProtocolInfoTable);
        portInfoTableScrollPane.setPreferredSize(new Dimension(300, 200));

        customProtocolTablePanel.setLayout(new GridBagLayout());
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        customProtocolTablePanel.add(portInfoTableScrollPane, constraints);

        customProtocolInfoTable.addMouseListener(new TableItemMouseAdapter(clientServices));

        return customProtocolTablePanel;
    }

    /**
     * Reloads protocol data from the device under a document-modal progress window, then fires
     * data-changed on both models and restores a selection. An error whose message mentions nbar
     * is shown as an unsupported-device notice. Any other failure is logged and rethrown as
     * ConfigureIOException with a fixed message.
     */
    public void refreshTable() throws ConfigureIOException {
        try {
            UiUtils.runWithProgressWindowDocumentModal(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    managePortsFrame.getNbarPortMap().refreshProtocolPortMapping();
                    // Clean and current models are both set to the freshly loaded model, so no
                    // edit is pending afterwards and the next RemoveAction starts from what the
                    // device now holds.
                    configEditor.setCleanConfigModel(managePortsFrame.getNbarPortMap().getConfigModel());
                    configEditor.setConfigModel(managePortsFrame.getNbarPortMap().getConfigModel());
                    clientServices.getNbarPortManager().getUnclassifiedProtocols(managePortsFrame.getDeviceSerial());
                    return null;
                }
            }, managePortsFrame, "Refreshing...");
        } catch (final Exception e) {
            ManageApplicationPortsTab.LOGGER.error("", e);
            // Only a message containing lowercase nbar counts as the device lacking the feature
            // and is not rethrown; contains is case-sensitive, so a message with only uppercase
            // NBAR is rethrown.
            if (e == null || e.getMessage() == null || (!(e.getMessage().contains("nbar")))) {
                throw new ConfigureIOException("Unable to refresh the list of applications");
            } else {
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(this),
                        "This functionality is not supported for this Device");
            }
        }
        // The built-in selection is restored by view index after both models fire, so if view row
        // 7 was selected, view row 7 is selected again.
        if (this.builtInProtocolTableModel.getRowCount() > 0 && !builtInProtocolInfoTable.getSelectionModel().isSelectionEmpty()) {
            int rowIndex = builtInProtocolInfoTable.getSelectedRow();
            builtInProtocolTableModel.fireTableDataChanged();
            customProtocolTableModel.fireTableDataChanged();
            builtInProtocolInfoTable.setRowSelectionInterval(rowIndex, rowIndex);
        } else if (!customProtocolInfoTable.getSelectionModel().isSelectionEmpty()) {
            int rowIndex = customProtocolInfoTable.getSelectedRow();
            builtInProtocolTableModel.fireTableDataChanged();
            customProtocolTableModel.fireTableDataChanged();

            // If the old index is past the new row count, as after deleting the last custom row (5
            // rows with row 4 selected become 4 rows), the new last row, 3, is chosen. With no
            // custom rows left, built-in row 0 is selected and Delete is disabled.
            if (rowIndex >= 0 && rowIndex < this.customProtocolTableModel.getRowCount()) {
                customProtocolInfoTable.setRowSelectionInterval(rowIndex, rowIndex);
            } else {
                rowIndex = this.customProtocolTableModel.getRowCount() - 1;
                if (rowIndex >= 0) {
                    customProtocolInfoTable.setRowSelectionInterval(rowIndex, rowIndex);
                } else {
                    builtInProtocolInfoTable.setRowSelectionInterval(0, 0);
                    removeButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Takes the PortMapInfo for the selected row, preferring a built-in selection, and opens the
     * remap dialog for it. getActualRowAt turns the view row into the model row because sorting
     * reorders the view. The dialog's result is returned, and 0 makes RemapPortAction refresh.
     */
    private int showRemapPortDialog() {
        PortMapInfo portMapInfo;

        if (!builtInProtocolInfoTable.getSelectionModel().isSelectionEmpty()) {
            int rowIndex = builtInProtocolInfoTable.getActualRowAt(builtInProtocolInfoTable.getSelectedRow());
            portMapInfo = managePortsFrame.getNbarPortMap().getBuiltInProtocolPortMappings().get(rowIndex);
        } else {
            int rowIndex = customProtocolInfoTable.getActualRowAt(customProtocolInfoTable.getSelectedRow());
            portMapInfo = managePortsFrame.getNbarPortMap().getCustomProtocolPortMappings().get(rowIndex);
        }

        return RemapPortDialog.showDialog(clientServices, managePortsFrame, portMapInfo, managePortsFrame.getNbarPortMap(), haveCapabilityAccess);
    }

    /**
     * Returns -1 without opening a dialog when the device already has as many protocols as
     * managePortsFrame allows, such as 30 names against a maximum of 30; otherwise it returns the
     * create dialog's result. A null protocol list becomes an Exception whose message the caller
     * shows.
     */
    private int showCreateCustomProtocolDialog() throws Exception {
        final List<String> protocolNames = managePortsFrame.getNbarPortMap().getProtocolList();
        if (protocolNames == null) {
            ManageApplicationPortsTab.LOGGER.error("An SNMP error occurred retrieving the current list of protocols from device.");
            throw new Exception("An error occurred retrieving the current list of protocols from the device.");
        }
        // The size is passed as a supplier, so it is computed only when debug logging is on.
        ManageApplicationPortsTab.LOGGER.debug("protocolNames: {}", () -> protocolNames.size());

        if ((protocolNames.size() < managePortsFrame.getProtocolMaxCount())) {
            return CreateCustomProtocolDialog.showDialog(clientServices, managePortsFrame, managePortsFrame.getNbarPortMap(), haveCapabilityAccess);
        }

        return -1;
    }

    /**
     * Compares two space-separated port lists token by token. A token is a number or a start-end
     * range, and each part must parse as an integer or parseInt throws NumberFormatException. For
     * example, 80 443 against 80 8080 ties on 80, then 443 is below 8080, giving a negative
     * result.
     */
    private int comparePortString(String portString1, String portString2) {
        final String[] pString1 = portString1.split(" ");
        final String[] pString2 = portString2.split(" ");

        for (int index = 0; index < pString1.length; index++) {
            // The second list ran out while the first still has tokens, so the first sorts higher:
            // 80 443 against 80 returns 1.
            if (index >= pString2.length) {
                return 1;
            }

            int compareVal = 0;
            String port1String = pString1[index];
            String port2String = pString2[index];

            // Two ranges go to comparePortRange. If only one side is a range, only its start is
            // compared, so 5000-6000 against 5000 ties on this token and the loop moves on.
            if (port1String.contains("-") && port2String.contains("-")) {
                compareVal = comparePortRange(port1String, port2String);
            } else {
                if (port1String.contains("-")) {
                    port1String = port1String.split("-")[0];
                }
                if (port2String.contains("-")) {
                    port2String = port2String.split("-")[0];
                }

                Integer port1 = Integer.parseInt(port1String.trim());
                Integer port2 = Integer.parseInt(port2String.trim());
                compareVal = port1.compareTo(port2);
            }

            if (compareVal != 0) {
                return compareVal;
            }
        }
        // All shared tokens matched: the first list sorts lower if it ran out first, and equal
        // port strings compare as 0.
        return pString1.length < pString2.length ? -1 : 0;
    }

    /**
     * Orders two start-end ranges by start and then by end: 1000-2000 against 1000-1500 ties on
     * 1000 and returns a positive value because 2000 is above 1500. Each range needs both parts,
     * or reading index 1 fails.
     */
    private int comparePortRange(String range1, String range2) {
        final String[] range1Values = range1.split("-");
        final String[] range2Values = range2.split("-");

        final Integer range1Value0 = Integer.parseInt(range1Values[0].trim());
        final Integer range1Value1 = Integer.parseInt(range1Values[1].trim());
        final Integer range2Value0 = Integer.parseInt(range2Values[0].trim());
        final Integer range2Value1 = Integer.parseInt(range2Values[1].trim());

        final int compare0Val = range1Value0.compareTo(range2Value0);

        if (compare0Val == 0) {
            return range1Value1.compareTo(range2Value1);
        } else {
            return compare0Val;
        }
    }

    /**
     * Puts a refresh failure's message inside fixed text that asks the user to try again.
     */
    private void showRefreshErrorMessage(String message) {
        JOptionPane.showMessageDialog(UiUtils.getParentWindow(this),
                "Error occured while refreshing.\n" + message + "\nPlease try again.");
    }

    /**
     * Keeps at most one table selected and sets the buttons to match. Clearing the other table
     * fires this listener again for that table, but the empty-selection checks make that second
     * event do nothing.
     */
    private class ProtocolSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            if (((ListSelectionModel) e.getSource()) == ManageApplicationPortsTab.this.builtInProtocolInfoTable.getSelectionModel()) {
                if (!builtInProtocolInfoTable.getSelectionModel().isSelectionEmpty()) {
                    customProtocolInfoTable.getSelectionModel().clearSelection();
                    final int row = builtInProtocolInfoTable.getActualRowAt(builtInProtocolInfoTable.getSelectedRow());
                    // Restore needs both a remapped protocol at the mapped model row and
                    // capability access, Remap is enabled for any built-in row, and Delete applies
                    // only to custom rows.
                    ManageApplicationPortsTab.this.restoreButton.setEnabled(builtInProtocolTableModel.getBuiltinProtocols().get(row).isRemapped() && haveCapabilityAccess);
                    ManageApplicationPortsTab.this.remapButton.setEnabled(true);
                    ManageApplicationPortsTab.this.removeButton.setEnabled(false);
                }
            } else if (!customProtocolInfoTable.getSelectionModel().isSelectionEmpty()) {
                builtInProtocolInfoTable.getSelectionModel().clearSelection();
                // A custom row can only be deleted, and only with capability access.
                ManageApplicationPortsTab.this.restoreButton.setEnabled(false);
                ManageApplicationPortsTab.this.remapButton.setEnabled(false);
                ManageApplicationPortsTab.this.removeButton.setEnabled(haveCapabilityAccess);
            }
        }
    }

    /**
     * Refreshes only when the remap dialog returns 0; any other result leaves the tables as they
     * are.
     */
    private class RemapPortAction extends ActionBean {
        public RemapPortAction() {
            this.setName("Remap Port");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (showRemapPortDialog() == 0) {
                try {
                    refreshTable();
                } catch (ConfigureIOException rce) {
                    ManageApplicationPortsTab.LOGGER.error("", rce);
                    showRefreshErrorMessage(rce.getMessage());
                }
            }
        }
    }

    /**
     * A refresh failure is logged and shown rather than escaping the event handler.
     */
    private class RefreshAction extends ActionBean {
        public RefreshAction() {
            setName("Refresh");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                refreshTable();
            } catch (final ConfigureIOException rce) {
                ManageApplicationPortsTab.LOGGER.error("", rce);
                showRefreshErrorMessage(rce.getMessage());
            }
        }
    }

    /**
     * Restores the selected built-in protocol's default port mapping through the port manager
     * under a progress window. Each failure type gets its own message. The finally block refreshes
     * whether the restore worked or not, so the tables show what the device now holds.
     */
    private class RestoreDefaultsAction extends ActionBean {
        public RestoreDefaultsAction() {
            this.setName("Restore Defaults");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The row and its PortMapInfo are captured up front, so the background task works on
            // the protocol chosen when the button was pressed.
            final int rowIndex = builtInProtocolInfoTable.getActualRowAt(builtInProtocolInfoTable.getSelectedRow());
            final PortMapInfo portMapInfo = managePortsFrame.getNbarPortMap().getBuiltInProtocolPortMappings().get(rowIndex);
            final DeviceSerial deviceSerial = managePortsFrame.getDeviceSerial();
            try {
                UiUtils.runWithProgressWindowDocumentModal(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        clientServices.getNbarPortManager().restoreDefaultPortMapping(deviceSerial, portMapInfo);
                        return null;
                    }
                }, managePortsFrame, "Restoring defaults...");
            } catch (final ConnectionUnconfiguredException cue) {
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this),
                        "Unable to restore the default settings due to missing CLI credentials.");
            } catch (final ConnectionUnavailableException cue) {
                ManageApplicationPortsTab.LOGGER.error("", cue);
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this),
                        "Unable to restore the default settings because a connection to the device could not be established.");
            } catch (final CliConfigureException cce) {
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this),
                        "Error occurred while restoring default settings.\n" + cce.getMessage() +
                                "\nPlease refresh and verify your NBAR configuration. \nIf this error continues to occur, you may want to restart this device.");
                ManageApplicationPortsTab.LOGGER.error("error while deleting nbar protocol", cce);
            } catch (final IOException ioe) {
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this),
                        "Error occurred while restoring default settings.\n" + ioe.getMessage() +
                                "\nPlease refresh and verify your NBAR configuration. \nIf this error continues to occur, you may want to restart this device.");
                ManageApplicationPortsTab.LOGGER.error("error while restoring nbar protocol", ioe);
            } catch (final Exception ex) {
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this),
                        "Error occurred while restoring default settings.\n" + ex.getMessage() +
                                "\nPlease refresh and verify your NBAR configuration. \nIf this error continues to occur, you may want to restart this device.");
                ManageApplicationPortsTab.LOGGER.error("error while restoring nbar protocol", ex);
            } finally {
                try {
                    refreshTable();
                } catch (ConfigureIOException rce) {
                    showRefreshErrorMessage(rce.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the selected custom protocol by applying a remove op to the ConfigEditor and passing
     * the clean and edited models to the device config manager. The background task returns null
     * on success, and on failure a pair of the config model reloaded from cache and the exception.
     */
    private class RemoveAction extends ActionBean {
        public RemoveAction() {
            this.setName("Delete");
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            final int rowIndex = customProtocolInfoTable.getActualRowAt(customProtocolInfoTable.getSelectedRow());
            final PortMapInfo portMapInfo = managePortsFrame.getNbarPortMap().getCustomProtocolPortMappings().get(rowIndex);

            try {
                // An invalid change is only logged and the action stops, so nothing is sent and no
                // refresh follows.
                configEditor.performChange(OP_FACTORY.makeRemoveNbarProtocolOp(portMapInfo.getProtocolName()));
            } catch (final InvalidChangeException e1) {
                ManageApplicationPortsTab.LOGGER.error("invalid config editor perform change", e1);
                return;
            }

            final DeviceSerial deviceSerial = managePortsFrame.getDeviceSerial();
            try {
                final ImmutablePair<ConfigModel, Exception> result = UiUtils.runWithProgressWindowDocumentModal(new Callable<ImmutablePair<ConfigModel, Exception>>() {
                    @Override
                    public ImmutablePair<ConfigModel, Exception> call() throws ConfigureException, ConnectionUnavailableException {
                        try {
                            // The clean model stands for what the device held and the edited model
                            // carries the removal; updateConfig receives both for this device.
                            clientServices.getDeviceConfigManager().updateConfig("Delete Custom NBAR Protocol",
                                    managePortsFrame,
                                    deviceSerial,
                                    configEditor.getCleanConfigModel(),
                                    configEditor.getConfigModel(),
                                    false,
                                    false,
                                    false);
                            return null;
                        } catch (Exception e) {
                            ManageApplicationPortsTab.LOGGER.error("failed to save config to router", e);
                            // On failure the config is reloaded from the model cache, so the
                            // editor's clean model can be reset to the device's state instead of
                            // the unsent edit.
                            final ConfigModel configModel = ConfigModelCacheUtils.loadConfigModel(clientServices.getConfigModelCache(),
                                    deviceSerial,
                                    false);
                            return ImmutablePair.makePair(configModel, e);
                        }
                    }
                }, managePortsFrame, "Saving to device...");

                // A null result means the save worked, so the editor is marked clean. Otherwise
                // the reloaded model becomes the clean one and the error is shown.
                if (result == null) {
                    configEditor.markClean();
                } else {
                    configEditor.setCleanConfigModel(result.getFirst());
                    final String title = "Save to Device";
                    final String message = "Could not save changes to the device.\n" + result.getSecond().getMessage();
                    JOptionPane.showMessageDialog(managePortsFrame, message, title, JOptionPane.ERROR_MESSAGE);
                }
            } catch (final Exception ex) {
                JOptionPane.showMessageDialog(managePortsFrame,
                        "Error occurred while deleting this custom protocol.\n" + ex.getMessage() +
                                "\nPlease refresh and verify your NBAR configuration. \nIf this error continues to occur, you may want to restart this device.");

            } finally {
                // The refresh always runs, and it also resets both editor models from the port
                // map.
                try {
                    refreshTable();
                } catch (ConfigureIOException rce) {
                    showRefreshErrorMessage(rce.getMessage());
                }
            }
        }
    }

    private class CreateCustomProtocolAction extends ActionBean {

        public CreateCustomProtocolAction() {
            this.setName("Create Custom Protocol");
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // When the warning is enabled in preferences it is shown first, and creation goes
            // ahead only on response 0; otherwise the create flow runs straight away. In both
            // paths a result of 0 refreshes the tables, -1 means the protocol limit is reached,
            // and any exception's message is shown.
            if (clientPreferences.getConfirmDlgPreference("createCustomProtocol")) {
                String message = "Custom NBAR protocols can be created with a either custom name or a predefined name. Creating an NBAR protocol with a custom name will cause the device to stop the debug process.\n\n" +
                        "Once the debug process has stopped, you will have to reopen the View Unknown Ports dialog to restart it.\n\n" +
                        "Creating an NBAR protocol using a predefined name will not cause the device to restart the debug process.\n";

                final int responseValue = SDFConfirmDialog.showSDFConfirmationDialog(clientPreferences, UiUtils.getParentWindow(ManageApplicationPortsTab.this),
                        "createCustomProtocol", message, "Warning");
                if (responseValue == 0) {
                    try {
                        final int returnValue = showCreateCustomProtocolDialog();
                        if (returnValue == 0) {
                            try {
                                refreshTable();
                            } catch (ConfigureIOException rce) {
                                showRefreshErrorMessage(rce.getMessage());
                            }

                        } else if (returnValue == -1) {
                            JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this), "The maximum number of custom protocols is configured on this device.");
                        }
                    } catch (Exception e1) {
                        // This shows the message of the Exception thrown for a null protocol list,
                        // or of any other failure while opening the dialog.
                        JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this), e1.getMessage());
                    }
                }
            } else {
                try {
                    final int returnValue = showCreateCustomProtocolDialog();
                    if (returnValue == 0) {
                        try {
                            refreshTable();
                        } catch (ConfigureIOException rce) {
                            showRefreshErrorMessage(rce.getMessage());
                        }

                    } else if (returnValue == -1) {
                        JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this), "The maximum number of custom protocols is configured on this device.");
                    }
                } catch (Exception e1) {
                    JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManageApplicationPortsTab.this), e1.getMessage());
                }
            }
        }
    }

    /**
     * Draws a protocol cell as its text with a colour icon, taking the colour from the colour
     * service for that protocol name and using the table's selection colours for selected rows.
     * One instance is reused for every cell, so each call sets all of its properties again.
     */
    private static class ProtocolCellRenderer extends JLabel implements TableCellRenderer {
        private ClientServices services;

        public ProtocolCellRenderer(final ClientServices services) {
            ValidationUtils.checkNull(services);
            this.services = services;
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                       final boolean isSelected, final boolean hasFocus, final int rowIndex, final int vColIndex) {
            Color bgColor = table.getBackground();
            Color fgColor = table.getForeground();

            if (isSelected) {
                bgColor = table.getSelectionBackground();
                fgColor = table.getSelectionForeground();
            }

            setBackground(bgColor);
            setForeground(fgColor);
            // A JLabel is transparent by default, so it must be opaque for the background colour
            // to be painted.
            setOpaque(true);
            setText(value.toString());

            // The value is cast to String, so the rendered column must hold protocol names as
            // Strings.
            final Color pColor = LiveActionColorUtils.getColor(services.getCSPColorsService(), (String) value);
            setIcon(new ColorIcon(pColor));
            return this;
        }

        /**
         * These overrides are empty because the renderer only serves as a painting stamp; skipping
         * layout and property-change work keeps table painting cheap, as Swing's default renderer
         * does.
         */
        @Override
        public void validate() {
        }

        @Override
        public void revalidate() {
        }

        @Override
        protected void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
        }

        @Override
        public void firePropertyChange(final String propertyName, final boolean oldValue, final boolean newValue) {
        }
    }
}

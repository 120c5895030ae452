/*
 * Shows a modal dialog for editing the entries of one named route map in a ConfigEditor's working
 * config model: each entry's permit or deny criteria and its match and set commands. Edits reach
 * the editor as change ops or as a replaced config model. The dialog never changes its own lists
 * directly; it rebuilds them when the editor reports a RouteMapChangeOp to the registered config
 * change listener. The selected table row sets the shared sequence field, and the match and set
 * lists, their renderers and every match and set action read that field to know which entry they
 * address. Items absent from the editor's clean config model are drawn in blue. Validation errors
 * for route map entries, matches and sets are gathered into an error component whenever the editor
 * reports a validation change, and both listeners are removed again when the window closes.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.ui.configure.ErrorComponent;
import com.melritix.lanet.client.ui.configure.IntegerTextFieldDialog;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RouteMapChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal StandardDialog whose content comes from createContentPanel and whose button row comes from
 * createButtonPanel. The constructors register two listeners on the editor that performCloseWindow
 * later removes, and both the Close button and the window-closing event go through that method.
 */
public class AddEditRouteMapDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Source of the working and clean config models, the entity validator and the validation
     * errors; every edit made here goes through it.
     */
    private ConfigEditor editor;
    /**
     * Name of the route map being edited. It is fixed for the dialog's life and forms the first
     * half of every entry, match and set lookup.
     */
    private String routeMapName;
    /**
     * Owner window handed to the match and set command dialogs opened from here, in place of this
     * dialog itself.
     */
    private Window mainDialog;
    /**
     * Holds the instance most recently built by showAddEditRouteMapDialog; being static, it is
     * shared by all instances.
     */
    private static AddEditRouteMapDialog dialog;

    private SortableTable routeMapEntriesTable;
    /**
     * Reads its rows from entries, so it must be told with fireTableDataChanged each time entries
     * is replaced.
     */
    private RouteMapEntriesTableModel routeMapEntriesTableModel;

    /**
     * Snapshot of the route map's entries in the iteration order of the editor's TreeMap, which is
     * ascending sequence. Model rows of the table index straight into it, and updateEntries
     * replaces it as a whole.
     */
    private List<RouteMapEntry> entries;

    private JTextField mapTagField;
    private JFormattedTextField seqNumberField;
    private JComboBox criteriaCombo;
    private JButton copyEntryButton;
    private JButton removeEntryButton;
    private JButton addMatchButton;
    private JButton editMatchButton;
    private JButton removeMatchButton;
    private JButton addSetButton;
    private JButton editSetButton;
    private JButton removeSetButton;

    /**
     * Sequence number of the entry selected in the table, copied in refreshDetailsArea; it stays 0
     * until a row is first selected. The match and set list models, both renderers and every match
     * and set action use it to address the entry, so it must be current before any of them run.
     */
    private int sequence;
    private JList matchList;
    private JList setList;
    /**
     * Set just before refreshDetailsArea changes the combo's selection, so that the item listener
     * treats those events as display updates and not as user edits; the listener clears it again.
     */
    private boolean internalSetComboSelection = false;

    private ErrorComponent errorComponent;

    /**
     * Kept so that performCloseWindow can unregister exactly the instances added in the
     * constructor.
     */
    private Listener configChangeListener;
    private ErrorListener errorListener;

    /**
     * Picks the Frame or Dialog constructor from the owner's type. Any Window that is not a Frame
     * is cast to Dialog, so other owner types raise ClassCastException. The dialog is returned
     * unshown, and the caller decides when to display it.
     */
    public static AddEditRouteMapDialog showAddEditRouteMapDialog(Window mainDialog, ConfigEditor editor, String routeMapName, RouteMapEntry initialEntry) {
        if (mainDialog instanceof Frame) {
            dialog = new AddEditRouteMapDialog((Frame) mainDialog, editor, routeMapName, initialEntry);
        } else {
            dialog = new AddEditRouteMapDialog((Dialog) mainDialog, editor, routeMapName, initialEntry);
        }

        return dialog;
    }

    private AddEditRouteMapDialog(Frame mainDialog, ConfigEditor editor, String routeMapName, RouteMapEntry initialEntry) {
        // Modal, so setVisible(true) on the returned dialog holds the caller until the dialog
        // closes.
        super(mainDialog, "Add/Edit Route Map", true);
        // A null editor is refused up front because the listener registration just below and every
        // later action depend on it.
        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }

        this.entries = new ArrayList<>();
        this.routeMapName = routeMapName;
        this.mainDialog = mainDialog;
        this.editor = editor;
        this.errorComponent = new ErrorComponent();
        this.configChangeListener = new Listener();
        this.errorListener = new ErrorListener();
        // Registered before the first load so that changes made while the dialog is open reach it;
        // performCloseWindow removes it again.
        this.editor.addConfigChangeListener(this.configChangeListener);
        this.editor.addErrorListener(this.errorListener);

        // Routes the title-bar close through the same cleanup as the Close button, so the editor
        // listeners are removed on this path too.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                performCloseWindow();
            }
        });

        // updateEntries and the selection step below use the table and model created in
        // createContentPanel, so they must come after pack(), which builds the StandardDialog
        // content.
        pack();
        updateEntries();
        // Shows the errors present at opening without waiting for a validation change event.
        updateErrors();
        if (initialEntry != null) {
            // The entry is found by equals in the freshly loaded list, and that index is selected;
            // through ListSelectionHandler this enables the entry buttons and loads the details.
            int index = entries.indexOf(initialEntry);
            routeMapEntriesTable.getSelectionModel().setSelectionInterval(index, index);
        }

        // Centred after packing, so the final size is used.
        UiUtils.centerWindow(this);
    }

    /**
     * Same setup as the Frame constructor, for a Dialog owner; a change to one needs the same
     * change in the other.
     */
    private AddEditRouteMapDialog(Dialog mainDialog, ConfigEditor editor, String routeMapName, RouteMapEntry initialEntry) {
        super(mainDialog, "Add/Edit Route Map", true);
        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }

        this.entries = new ArrayList<>();
        this.routeMapName = routeMapName;
        this.mainDialog = mainDialog;
        this.editor = editor;
        this.errorComponent = new ErrorComponent();
        this.configChangeListener = new Listener();
        this.errorListener = new ErrorListener();
        this.editor.addConfigChangeListener(this.configChangeListener);
        this.editor.addErrorListener(this.errorListener);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                performCloseWindow();
            }
        });

        pack();
        updateEntries();
        updateErrors();
        if (initialEntry != null) {
            int index = entries.indexOf(initialEntry);
            routeMapEntriesTable.getSelectionModel().setSelectionInterval(index, index);
        }

        UiUtils.centerWindow(this);
    }

    /**
     * Copies the selected entry's sequence and permit flag into the detail fields and rebuilds the
     * match and set lists for it. The table is sorted and entries is in model order, so the
     * selected view row is mapped through getActualRowAt to a model row. With no selection it
     * returns early and leaves the previous sequence and lists in place.
     */
    private void refreshDetailsArea() {
        if (routeMapEntriesTable.getSelectionModel().isSelectionEmpty()) {
            return;
        }

        int rawRowIndex = routeMapEntriesTable.getSelectedRow();
        int rowIndex = routeMapEntriesTable.getActualRowAt(rawRowIndex);

        // Guards the entries.get call while the list is empty.
        if (entries.size() > 0) {
            RouteMapEntry routeMapEntry = entries.get(rowIndex);

            // The shared field is updated first because createMatchListModel and
            // createSetListModel below key their lookup on it.
            sequence = routeMapEntry.getSequence();
            seqNumberField.setText(Integer.toString(sequence));
            // Marks the combo change below as programmatic, so the item listener does not issue a
            // ReplaceRouteMapEntryOp for it.
            internalSetComboSelection = true;
            if (!routeMapEntry.isPermit()) {
                criteriaCombo.setSelectedItem("Deny");
            } else {
                criteriaCombo.setSelectedItem("Permit");
            }

            // Fresh models replace the old ones rather than being edited in place.
            matchList.setModel(createMatchListModel());
            setList.setModel(createSetListModel());
        }
    }

    /**
     * Reloads entries from the editor's current config model for routeMapName and tells the table
     * that every row may have changed. A new list is built each time, so a reference to the
     * earlier list no longer follows the model.
     */
    private void updateEntries() {
        entries = new ArrayList<>();
        entries.addAll(editor.getConfigModel().getRouteMapEntries(routeMapName).values());

        routeMapEntriesTableModel.fireTableDataChanged();
    }

    /**
     * Handler for the Close button; it shares the cleanup path with window closing.
     */
    private class CloseAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            performCloseWindow();
        }
    }

    /**
     * Asks for a target route map name and sequence for a copy of the selected entry, then
     * installs a new config model that holds the copy.
     */
    private class CopyEntryAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (!routeMapEntriesTable.getSelectionModel().isSelectionEmpty()) {
                // The input validator comes from the editor's entity validator and checks a typed
                // value. The submit validator below also refuses null and any sequence already
                // used in this route map.
                Validator<Integer> inputValidator = editor.getEntityValidator().getRouteMapSequenceValidator();
                Validator<Integer> submitValidator = new Validator<Integer>() {
                    @Override
                    public boolean validate(Integer s) {
                        return (s != null && !editor.getConfigModel().hasRouteMapEntry(routeMapName, s));
                    }
                };
                CopyRouteMapEntryInfoDialog.NewEntryInfo newEntryInfo =
                        CopyRouteMapEntryInfoDialog.showDialog(AddEditRouteMapDialog.this, editor.getConfigModel(),
                                routeMapName, inputValidator, submitValidator);
                // Null means the copy prompt gave no result, so nothing changes.
                if (newEntryInfo != null) {
                    int rowIndex = routeMapEntriesTable.getSelectedRow();
                    // getValueAt on the table takes the same view row as getSelectedRow, so no row
                    // mapping is needed here.
                    int oldSequence = (Integer) routeMapEntriesTable.getValueAt(rowIndex, RouteMapEntriesTableModel.SEQUENCE_NUMBER_COLUMN);
                    try {
                        RouteMapEntry entry = editor.getConfigModel().getRouteMapEntry(routeMapName, oldSequence);

                        // copyRouteMapEntry produces a config model that replaces the editor's
                        // model outright instead of going through performChange. The copy may
                        // target a route map name other than the one shown.
                        editor.setConfigModel(editor.getConfigModel().copyRouteMapEntry(
                                entry.getRouteMapName(), entry.getSequence(),
                                newEntryInfo.getRouteMapName(), newEntryInfo.getSequenceNumber()));
                    } catch (IncompatibleConfigException ice) {
                        // An incompatible copy is only logged. The user sees no message, and
                        // setConfigModel is never reached, so the model stays as it was.
                        LOGGER.error("", ice);
                    }
                }
            }
        }
    }

    /**
     * Removes the selected entry by building a remove op from the entry looked up, by its
     * sequence, in the current model.
     */
    private class RemoveEntryAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (!routeMapEntriesTable.getSelectionModel().isSelectionEmpty()) {
                int rowIndex = routeMapEntriesTable.getSelectedRow();
                int sequence = (Integer) routeMapEntriesTable.getValueAt(rowIndex, RouteMapEntriesTableModel.SEQUENCE_NUMBER_COLUMN);
                try {
                    editor.performChange(ChangeOpFactory.getInstance().makeRemoveRouteMapEntryOp(
                            editor.getConfigModel().getRouteMapEntry(routeMapName, sequence)));
                } catch (InvalidChangeException e1) {
                    // A rejected change is only logged, and the table keeps the entry.
                    LOGGER.error("", e1);
                }
            }
        }
    }

    /**
     * Prompts for a sequence through getNewSequenceNumber and adds a new RouteMapEntry for
     * routeMapName at that sequence. A null sequence means the prompt was cancelled, and nothing
     * is added.
     */
    private class CreateEntryAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            Integer sequence = getNewSequenceNumber();
            if (sequence != null) {
                try {
                    editor.performChange(ChangeOpFactory.getInstance().makeAddRouteMapEntryOp(new RouteMapEntry(routeMapName, sequence, true)));
                } catch (InvalidChangeException e1) {
                    LOGGER.error("failed to add new route map entry", e1);
                }
            }
        }
    }

    /**
     * Two-column table model over entries. It keeps no rows of its own, so it always reports
     * whatever entries holds at that moment.
     */
    private class RouteMapEntriesTableModel extends AbstractTableModel implements StyleTableModel {
        private String[] columnNames = {"Sequence Number", "Match Criteria"};

        /**
         * Column indexes also used by the actions that read the sequence back out of the table.
         */
        public static final int SEQUENCE_NUMBER_COLUMN = 0;
        public static final int MATCH_CRITERIA_COLUMN = 1;

        /**
         * A single CellStyle is reused for every cell, and its foreground is set again on each
         * call.
         */
        private CellStyle cellStyle = new CellStyle();

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        public int getRowCount() {
            return entries.size();
        }

        /**
         * Column 0 gives the Integer sequence, which the actions cast back to Integer; column 1
         * gives the same Permit or Deny text that the criteria combo uses.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            RouteMapEntry routeMapEntry = entries.get(rowIndex);
            if (columnIndex == SEQUENCE_NUMBER_COLUMN) {
                return routeMapEntry.getSequence();
            } else if (columnIndex == MATCH_CRITERIA_COLUMN) {
                return routeMapEntry.isPermit() ? "Permit": "Deny";
            } else {
                return null;
            }
        }

        @Override
        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            RouteMapEntry routeMapEntry = entries.get(rowIndex);

            // An entry counts as existing only when both its route map and its sequence are in the
            // clean config model. Otherwise, for example for an entry present only in the working
            // model, every cell in its row turns blue.
            if (editor.getCleanConfigModel().hasRouteMap(routeMapEntry.getRouteMapName()) &&
                    editor.getCleanConfigModel().hasRouteMapEntry(routeMapEntry.getRouteMapName(), routeMapEntry.getSequence())) {
                cellStyle.setForeground(routeMapEntriesTable.getForeground());
            } else {
                cellStyle.setForeground(Color.BLUE);
            }
            return cellStyle;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }
    }

    /**
     * Keeps the entry-level buttons and the combo in step with the table selection, then reloads
     * the details; events that are still adjusting are skipped.
     */
    private class ListSelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                if (!routeMapEntriesTable.getSelectionModel().isSelectionEmpty()) {
                    copyEntryButton.setEnabled(true);
                    // Remove Entry stays disabled while the table holds a single row, so the last
                    // entry of the route map is not offered for removal.
                    removeEntryButton.setEnabled(!(routeMapEntriesTable.getModel().getRowCount() == 1));
                    addMatchButton.setEnabled(true);
                    addSetButton.setEnabled(true);
                    criteriaCombo.setEnabled(true);
                } else {
                    copyEntryButton.setEnabled(false);
                    removeEntryButton.setEnabled(false);
                    addMatchButton.setEnabled(false);
                    addSetButton.setEnabled(false);
                    criteriaCombo.setEnabled(false);
                }

                refreshDetailsArea();
            }
        }
    }

    /**
     * Reacts only to RouteMapChangeOp changes; any other config change leaves the dialog as it is.
     */
    private class Listener implements ConfigChangeListener {
        public void configChanged(ConfigChangeEvent e) {
            ChangeOp change = e.getChange();
            if (change instanceof RouteMapChangeOp) {
                // Entries are reloaded before the details are refreshed, so the selected row maps
                // into the new list.
                updateEntries();
                refreshDetailsArea();
                // The lists are rebuilt here as well because refreshDetailsArea returns early when
                // nothing is selected; in that case they use the previous sequence.
                matchList.setModel(createMatchListModel());
                setList.setModel(createSetListModel());
            }
        }
    }

    /**
     * No banner, so StandardDialog shows nothing above the content.
     */
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * A single Close button placed as the affirmative button. It only closes, because every edit
     * has already gone to the editor when it was made.
     */
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        JButton okButton = new JButton("Close");
        okButton.addActionListener(new CloseAction());
        panel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);

        return panel;
    }

    /**
     * Builds every control and assigns the component fields, so it must run before any method that
     * touches the table, the lists or the buttons. Controls that depend on an entry start disabled
     * and are enabled by the selection listeners.
     */
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JLabel mapTagLabel = new JLabel("Route Map Name");

        mapTagField = new JTextField();
        mapTagField.setText(routeMapName);
        // Read-only, because the dialog edits one fixed route map.
        mapTagField.setEditable(false);

        JLabel routeMapEntriesLabel = new JLabel("Route map Entries");
        routeMapEntriesTableModel = new RouteMapEntriesTableModel();
        routeMapEntriesTable = new SortableTable(routeMapEntriesTableModel);
        JScrollPane routeMapEntriesScroll = new JScrollPane(routeMapEntriesTable);

        routeMapEntriesTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        // Single selection, because every action and the details area work on one selected entry.
        routeMapEntriesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sorted on the sequence column and re-sorted after data changes. View rows can therefore
        // differ from model rows and need getActualRowAt wherever entries is indexed directly.
        routeMapEntriesTable.setAutoResort(true);
        routeMapEntriesTable.setSortable(true);
        routeMapEntriesTable.sortColumn(0);
        routeMapEntriesTable.setShowSortOrderNumber(false);
        routeMapEntriesTable.getTableHeader().setReorderingAllowed(false);

        JButton createEntryButton = new JButton("Create Entry");
        createEntryButton.addActionListener(new CreateEntryAction());

        copyEntryButton = new JButton("Copy Entry");
        copyEntryButton.addActionListener(new CopyEntryAction());

        removeEntryButton = new JButton("Remove Entry");
        removeEntryButton.addActionListener(new RemoveEntryAction());

        JLabel seqNumberLabel = new JLabel("Sequence Number");
        // The formatter accepts 1 to 65535, but the field is made read-only below; new sequence
        // numbers come only through the create and copy prompts.
        seqNumberField = new JFormattedTextField(Formatters.getIntegerFormatter(1, 65535));
        seqNumberField.setColumns(5);

        JLabel criteriaLabel = new JLabel("Match Criteria");
        // These strings must match the ones in refreshDetailsArea and the item listener, which
        // compare against them literally.
        criteriaCombo = new JComboBox<>(new String[]{"Permit", "Deny"});
        // Turns a choice the user makes in the combo into a ReplaceRouteMapEntryOp for the
        // selected entry with its permit flag changed.
        criteriaCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!internalSetComboSelection) {
                    if (routeMapEntriesTable.getSelectionModel().isSelectionEmpty()) {
                        return;
                    }

                    // Same view-to-model mapping as refreshDetailsArea, so the entry edited is the
                    // one shown.
                    int rawRowIndex = routeMapEntriesTable.getSelectedRow();
                    int rowIndex = routeMapEntriesTable.getActualRowAt(rawRowIndex);
                    if (entries.size() > 0) {
                        RouteMapEntry routeMapEntry = entries.get(rowIndex);
                        RouteMapEntry newRouteMapEntry;

                        // Any item other than Permit is treated as deny.
                        if ("Permit".equals(criteriaCombo.getSelectedItem())) {
                            newRouteMapEntry = routeMapEntry.setPermit(true);
                        } else {
                            newRouteMapEntry = routeMapEntry.setPermit(false);
                        }

                        // The replace op is issued only when the entry returned by setPermit
                        // differs from the current one. Picking the value the entry already has
                        // therefore changes nothing; this also covers the second event of a
                        // combo's deselect and select pair.
                        if (!routeMapEntry.equals(newRouteMapEntry)) {
                            try {
                                editor.performChange(new ReplaceRouteMapEntryOp(newRouteMapEntry));
                            } catch (InvalidChangeException e1) {
                                // A rejected replace is only logged, and the combo is not reset.
                                LOGGER.error("", e1);
                            }
                        }
                    }
                }
                // Cleared after every event, so the flag set in refreshDetailsArea covers only the
                // next item event.
                internalSetComboSelection = false;
            }
        });

        matchList = new JList<>();
        matchList.addMouseListener(new MatchListMouseListener());
        matchList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Edit and Remove for matches follow this list's own selection, apart from the entry
        // table.
        matchList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (matchList.getSelectionModel().isSelectionEmpty()) {
                    editMatchButton.setEnabled(false);
                    removeMatchButton.setEnabled(false);
                } else {
                    editMatchButton.setEnabled(true);
                    removeMatchButton.setEnabled(true);
                }
            }
        });
        JScrollPane matchDetailsScrollPane = new JScrollPane(matchList);

        // Shows each match through PBRConfigureDialog's display string and colours blue any match
        // that the clean model does not hold for this entry.
        matchList.setCellRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof RouteMapMatch) {
                    RouteMapMatch match = (RouteMapMatch) value;
                    String labelText = PBRConfigureDialog.getMatchCommandDisplayString(match);
                    label.setText(labelText);

                    // A selected row uses the list's selection foreground even when the match
                    // would otherwise be blue.
                    if (isSelected) {
                        label.setForeground(matchList.getSelectionForeground());
                    } else if (editor.getCleanConfigModel().hasRouteMap(routeMapName) &&
                            editor.getCleanConfigModel().hasRouteMapEntry(routeMapName, sequence) &&
                            editor.getCleanConfigModel().hasRouteMapMatch(routeMapName, sequence, match)) {
                        // Reached only when the route map, the entry at the shared sequence and
                        // this exact match all exist in the clean model.
                        label.setForeground(matchList.getForeground());
                    } else {
                        label.setForeground(Color.BLUE);
                    }
                }

                return label;
            }
        });

        setList = new JList<>();
        setList.addMouseListener(new SetListMouseListener());
        // Edit and Remove for sets follow this list's own selection in the same way as for
        // matches.
        setList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (setList.getSelectionModel().isSelectionEmpty()) {
                    editSetButton.setEnabled(false);
                    removeSetButton.setEnabled(false);
                } else {
                    editSetButton.setEnabled(true);
                    removeSetButton.setEnabled(true);
                }
            }
        });

        // Same display and colouring rules as the match renderer, using the set display string and
        // the clean model's sets.
        setList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof RouteMapSet) {
                    RouteMapSet set = (RouteMapSet) value;
                    String labelText = PBRConfigureDialog.getSetCommandDisplayString(set);
                    label.setText(labelText);

                    if (isSelected) {
                        label.setForeground(setList.getSelectionForeground());
                    } else if (editor.getCleanConfigModel().hasRouteMap(routeMapName) &&
                            editor.getCleanConfigModel().hasRouteMapEntry(routeMapName, sequence) &&
                            editor.getCleanConfigModel().hasRouteMapSet(routeMapName, sequence, set)) {
                        // Reached only when the route map, the entry at the shared sequence and
                        // this exact set all exist in the clean model.
                        label.setForeground(setList.getForeground());
                    } else {
                        label.setForeground(Color.BLUE);
                    }
                }

                return label;
            }
        });
        setList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane setDetailsScrollPane = new JScrollPane(setList);

        JLabel matchCommandsLabel = new JLabel("Match Commands");
        JLabel setCommandsLabel = new JLabel("Set Commands");

        addMatchButton = new JButton("Add");
        addMatchButton.addActionListener(new AddMatchAction());

        editMatchButton = new JButton("Edit");
        editMatchButton.addActionListener(new EditMatchAction());

        removeMatchButton = new JButton("Remove");
        removeMatchButton.addActionListener(new RemoveMatchAction());

        addSetButton = new JButton("Add");
        addSetButton.addActionListener(new AddSetAction());

        editSetButton = new JButton("Edit");
        editSetButton.addActionListener(new EditSetAction());

        removeSetButton = new JButton("Remove");
        removeSetButton.addActionListener(new RemoveSetAction());

        // Every entry-dependent control starts disabled; the selection listeners enable them once
        // a row or command is selected.
        copyEntryButton.setEnabled(false);
        removeEntryButton.setEnabled(false);
        addMatchButton.setEnabled(false);
        editMatchButton.setEnabled(false);
        removeMatchButton.setEnabled(false);
        addSetButton.setEnabled(false);
        editSetButton.setEnabled(false);
        removeSetButton.setEnabled(false);
        criteriaCombo.setEnabled(false);

        // Shows the initial sequence value and builds the lists for it; the constructor's later
        // selection of initialEntry replaces them.
        seqNumberField.setText(Integer.toString(sequence));
        seqNumberField.setEditable(false);
        matchList.setModel(createMatchListModel());
        setList.setModel(createSetListModel());

        // GroupLayout stacks the name row, the entries table with its buttons, the sequence and
        // criteria rows, the match list, the set list and the error component. Each list sits
        // beside a column of buttons stretched to one width.
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(mapTagLabel))
                                                .addGap(44, 44, 44)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(mapTagField, GroupLayout.PREFERRED_SIZE, 102,
                                                                GroupLayout.PREFERRED_SIZE)))

                                        .addComponent(routeMapEntriesLabel)
                                        .addGroup(layout.createParallelGroup()
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(routeMapEntriesScroll, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                .addComponent(createEntryButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(copyEntryButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(removeEntryButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))

                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(seqNumberLabel)
                                                        .addComponent(criteriaLabel))
                                                .addGap(44, 44, 44)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(seqNumberField, GroupLayout.PREFERRED_SIZE, 102,
                                                                GroupLayout.PREFERRED_SIZE)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(criteriaCombo, GroupLayout.PREFERRED_SIZE, 285,
                                                                        GroupLayout.PREFERRED_SIZE))))
                                        .addComponent(matchCommandsLabel)
                                        .addGroup(layout.createParallelGroup()
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(matchDetailsScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                .addComponent(addMatchButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(editMatchButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(removeMatchButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                                        .addComponent(setCommandsLabel)

                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(setDetailsScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                .addComponent(addSetButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(editSetButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(removeSetButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                                        .addComponent(errorComponent))
                                .addContainerGap(19, Short.MAX_VALUE)
                        ));

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(mapTagLabel)
                                        .addComponent(mapTagField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(16, 16, 16)

                                .addComponent(routeMapEntriesLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(createEntryButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(copyEntryButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(removeEntryButton))
                                        .addComponent(routeMapEntriesScroll, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGap(16, 16, 16)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(seqNumberLabel)
                                        .addComponent(seqNumberField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(criteriaLabel)
                                        .addComponent(criteriaCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))

                                .addGap(16, 16, 16)
                                .addComponent(matchCommandsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(addMatchButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(editMatchButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(removeMatchButton))
                                        .addComponent(matchDetailsScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)

                                .addGap(16, 16, 16)
                                .addComponent(setCommandsLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(addSetButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(editSetButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(removeSetButton))
                                        .addComponent(setDetailsScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(errorComponent)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        ));

        // The three scroll panes share one width, so the button columns line up.
        layout.linkSize(SwingConstants.HORIZONTAL, 
                new Component[] { routeMapEntriesScroll, matchDetailsScrollPane, setDetailsScrollPane });
        return panel;
    }

    /**
     * Looks up the matches stored under the pair of routeMapName and the shared sequence in the
     * current config model and copies them into a new list model in the set's iteration order. A
     * missing key gives an empty model. The raw casts rely on the map's values being sets of
     * RouteMapMatch.
     */
    private ListModel createMatchListModel() {
        DefaultListModel listModel = new DefaultListModel<>();
        @SuppressWarnings("unchecked")
        Set<RouteMapMatch> matches = (Set) editor.getConfigModel().getRouteMapMatches().get(
                new ImmutablePair(routeMapName, sequence));
        if (matches != null) {
            for (RouteMapMatch match : matches) {
                listModel.addElement(match);
            }
        }
        return listModel;
    }

    /**
     * Same lookup as createMatchListModel, over the route map sets stored under the pair of
     * routeMapName and the shared sequence.
     */
    private ListModel createSetListModel() {
        DefaultListModel listModel = new DefaultListModel<>();
        @SuppressWarnings("unchecked")
        Set<RouteMapSet> sets = (Set) editor.getConfigModel().getRouteMapSets().get(
                new ImmutablePair(routeMapName, sequence));
        if (sets != null) {
            for (RouteMapSet set : sets) {
                listModel.addElement(set);
            }
        }
        return listModel;
    }

    /**
     * Double-clicking a selected match opens the match command dialog on it, the same as the Edit
     * button.
     */
    private class MatchListMouseListener implements MouseListener {
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                if (!matchList.getSelectionModel().isSelectionEmpty()) {
                    RouteMapMatch match = (RouteMapMatch) matchList.getSelectedValue();
                    AddEditMatchCommandDialog dialog =
                            AddEditMatchCommandDialog.showAddEditMatchCommandDialog(mainDialog, editor, routeMapName, sequence, match);
                    dialog.pack();
                    dialog.setVisible(true);
                    dialog.dispose();
                }
            }
        }

        /**
         * Only clicks matter here; the other mouse events do nothing.
         */
        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

    }

    /**
     * Double-clicking a selected set opens the set command dialog on it, the same as the Edit
     * button.
     */
    private class SetListMouseListener implements MouseListener {

        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                if (!setList.getSelectionModel().isSelectionEmpty()) {
                    RouteMapSet set = (RouteMapSet) setList.getSelectedValue();
                    AddEditSetCommandDialog dialog =
                            AddEditSetCommandDialog.showAddEditSetCommandDialog(mainDialog, editor, routeMapName, sequence, set);
                    dialog.pack();
                    dialog.setVisible(true);
                    dialog.dispose();
                }
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * Removes the selected set from the entry at the shared sequence with RemoveRouteMapSetOp. The
     * list is rebuilt by configChanged, not here.
     */
    private class RemoveSetAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (!setList.getSelectionModel().isSelectionEmpty()) {
                int rowIndex = setList.getSelectedIndex();
                RouteMapSet set = (RouteMapSet) setList.getModel().getElementAt(rowIndex);

                try {
                    editor.performChange(new RemoveRouteMapSetOp(routeMapName, sequence, set));
                } catch (InvalidChangeException e1) {
                    // A rejected removal is only logged.
                    LOGGER.error("", e1);
                }
            }
        }
    }

    /**
     * Opens the set command dialog on the selected set of the entry at the shared sequence.
     */
    private class EditSetAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (!setList.getSelectionModel().isSelectionEmpty()) {
                RouteMapSet set = (RouteMapSet) setList.getSelectedValue();
                AddEditSetCommandDialog dialog =
                        AddEditSetCommandDialog.showAddEditSetCommandDialog(mainDialog, editor, routeMapName, sequence, set);
                dialog.pack();
                dialog.setVisible(true);
                dialog.dispose();
            }
        }
    }

    /**
     * Opens the set command dialog for the entry at the shared sequence, passing null in place of
     * an existing set.
     */
    private class AddSetAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            AddEditSetCommandDialog dialog =
                    AddEditSetCommandDialog.showAddEditSetCommandDialog(mainDialog, editor, routeMapName, sequence, null);
            dialog.pack();
            dialog.setVisible(true);
            dialog.dispose();
        }
    }

    /**
     * Removes the selected match from the entry at the shared sequence with RemoveRouteMapMatchOp;
     * as with sets, the list is rebuilt by configChanged.
     */
    private class RemoveMatchAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (!matchList.getSelectionModel().isSelectionEmpty()) {
                RouteMapMatch match = (RouteMapMatch) matchList.getSelectedValue();
                try {
                    editor.performChange(new RemoveRouteMapMatchOp(routeMapName, sequence, match));
                } catch (InvalidChangeException e1) {
                    LOGGER.error("", e1);
                }
            }
        }
    }

    /**
     * Opens the match command dialog on the selected match of the entry at the shared sequence.
     */
    private class EditMatchAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (!matchList.getSelectionModel().isSelectionEmpty()) {
                RouteMapMatch match = (RouteMapMatch) matchList.getSelectedValue();
                AddEditMatchCommandDialog dialog =
                        AddEditMatchCommandDialog.showAddEditMatchCommandDialog(mainDialog, editor, routeMapName, sequence, match);
                dialog.pack();
                dialog.setVisible(true);
                dialog.dispose();
            }
        }
    }

    /**
     * Opens the match command dialog for the entry at the shared sequence, passing null in place
     * of an existing match.
     */
    private class AddMatchAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            AddEditMatchCommandDialog dialog =
                    AddEditMatchCommandDialog.showAddEditMatchCommandDialog(mainDialog, editor, routeMapName, sequence, null);
            dialog.pack();
            dialog.setVisible(true);
            dialog.dispose();
        }
    }

    /**
     * Collects the message of every validation error whose source is a route map entry, match or
     * set. The sources are not narrowed to routeMapName, so errors from other route maps appear
     * here too.
     */
    private void updateErrors() {
        List<String> messages = new ArrayList<>();
        for (ValidationError error : editor.getValidationErrors()) {
            EntityRef source = error.getSource();
            if (source.getType().equals(EntityRef.Type.ROUTE_MAP_ENTRY) ||
                    source.getType().equals(EntityRef.Type.ROUTE_MAP_MATCH) ||
                    source.getType().equals(EntityRef.Type.ROUTE_MAP_SET)) {
                messages.add(error.getErrorMessage());
            }
        }

        setErrorMessages(messages);
    }

    /**
     * Updates the error component only when the new list differs from the old one, compared
     * element by element and in order. It then fires an errorMessages property change carrying the
     * old and new lists.
     */
    private void setErrorMessages(List<String> messages) {
        List<String> oldMessages = errorComponent.getErrorMessages();
        if (!oldMessages.equals(messages)) {
            // The tooltip is switched on before the messages are set, so the new messages show in
            // it.
            errorComponent.showToolTip(true);
            errorComponent.setErrorMessages(messages);
            errorComponent.revalidate();
            errorComponent.repaint();
            firePropertyChange("errorMessages", oldMessages, messages);
        }
    }

    /**
     * Rebuilds the error list on every validation change the editor reports.
     */
    private class ErrorListener implements ValidationChangeListener {
        public void validationChanged(ValidationChangeEvent e) {
            updateErrors();
        }
    }

    /**
     * Proposes the next multiple of ten above the highest existing sequence and lets the user edit
     * it in an integer prompt. For a highest key of 23, 23 + 10 = 33 and 33 - 33 % 10 = 30; for 30
     * the same steps give 40. Returns null when the prompt is cancelled, otherwise the value
     * entered.
     */
    private Integer getNewSequenceNumber() {
    	// The prompt's parent is the window that contains this dialog, which is its owner.
    	Window window = SwingUtilities.getWindowAncestor(this);
        TreeMap<Integer, RouteMapEntry> entries = editor.getConfigModel().getRouteMapEntries(routeMapName);
        // Default used when lastKey throws, as it does on an empty map.
        Integer nextSequence = 10;
        try
        {
            // lastKey gives the highest sequence because the map is a TreeMap.
            Integer highestSequence = entries.lastKey();
            Integer sequencePlusTen = highestSequence + 10;
            nextSequence = sequencePlusTen - (sequencePlusTen % 10);
        } catch (Exception ex) {
            // no entries yet: start with sequence 10
        }

        // Same validator pair as the copy prompt: a typed value must pass the entity validator,
        // and submitting also needs a non-null sequence not yet used in this route map.
        Validator<Integer> inputValidator = editor.getEntityValidator().getRouteMapSequenceValidator();
        Validator<Integer> submitValidator = new Validator<Integer>() {
            @Override
            public boolean validate(Integer s) {
                return (s != null && !editor.getConfigModel().hasRouteMapEntry(routeMapName, s));
            }
        };

        IntegerTextFieldDialog dialog = IntegerTextFieldDialog.makeDialog(window, "Add Route Map Entry",
                "Sequence Number", nextSequence, inputValidator, submitValidator, true);
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);

        // A cancelled prompt gives null, which CreateEntryAction takes as no new entry.
        return dialog.isCancelled() ? null : dialog.getValue();
    }

    /**
     * The listeners come off before disposal, so the editor stops calling into this dialog's
     * components once it is closed.
     */
    private void performCloseWindow() {
        editor.removeConfigChangeListener(configChangeListener);
        editor.removeErrorListener(errorListener);
        setVisible(false);
        dispose();
    }
}

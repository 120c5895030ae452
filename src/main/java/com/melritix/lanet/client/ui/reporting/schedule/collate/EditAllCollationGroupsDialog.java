/*
 * Shows the report schedule's collation groups in a sortable table where the user can add, edit
 * and remove them, and on OK writes them back as a new report schedule. The groups are read once
 * from the report manager into an unmodifiable snapshot. That snapshot is copied into a map that
 * backs the table model, which the Add, Edit and Remove actions all work on. Cancel and window
 * closing compare the model's groups with the snapshot and ask before discarding any difference.
 * Constructing the dialog builds its panels and shows it at once.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPReportManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.ipmapping.TableTabListener;
import com.melritix.lanet.client.ui.reporting.schedule.collate.model.CollationGroupTableModel;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;
import com.melritix.lanet.commons.core.topology.groups.Group2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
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
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * collation dialog which allows creating new and modifying existing collation groups
 */
public class EditAllCollationGroupsDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();
    private final HierarchyMonitorModel monitorModel;
    private final ClientActions clientActions;
    private final ClientPreferences preferences;

    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private JButton okButton;
    private JButton cancelButton;

    private SortableTable groupTable;
    private CollationGroupTableModel groupTableModel;
    /**
     * Snapshot of the groups as loaded, keyed by group name, used only to detect whether the user
     * changed anything.
     */
    private Map<String, CollationGroup> originalGroupsMap;

    private final CSPReportManager reportManager;

    /**
     * The parent must be a Dialog or a Frame, since any other Window is cast to Frame. Because
     * construction calls setVisible(true), a modal dialog blocks here until it is closed, and the
     * returned instance is already disposed by then.
     */
    public static EditAllCollationGroupsDialog createDialog(final Window parent, final boolean modal, final ClientServices services) {
        if (parent instanceof Dialog) {
            return new EditAllCollationGroupsDialog((Dialog) parent, modal, services);
        } else {
            return new EditAllCollationGroupsDialog((Frame) parent, modal, services);
        }
    }

    /**
     * Both constructors differ only in the parent type passed to the superclass; each ends in
     * init(), which shows the dialog.
     */
    public EditAllCollationGroupsDialog(final Frame parent, final boolean modal, final ClientServices services) {
        super(parent, "Edit Groups", modal);
        this.monitorModel = services.getHierarchyMonitorModel();
        this.clientActions = services.getClientActions();
        this.preferences = services.getClientPreferences();
        this.reportManager = services.getReportManager();
        init();
    }

    public EditAllCollationGroupsDialog(final Dialog parent, final boolean modal, final ClientServices services) {
        super(parent, "Edit Groups", modal);
        this.monitorModel = services.getHierarchyMonitorModel();
        this.clientActions = services.getClientActions();
        this.preferences = services.getClientPreferences();
        this.reportManager = services.getReportManager();
        init();
    }

    /**
     * originalGroupsMap is assigned first because createContentPanel copies its entries into the
     * table model's map.
     */
    private void init() {
        originalGroupsMap = Collections.unmodifiableMap(loadGroups());
        setPreferredSize(new Dimension(450, 500));
        setMinimumSize(getPreferredSize());
        // Once the panels are built, groupTable, cancelButton, addButton and editButton are in
        // place for the tab listener registered below.
        pack();
        // Closing the window does not dispose it directly; the window adapter handles the close
        // instead, so unsaved edits can be confirmed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new CollationDialogWindowAdapter(this));
        TableTabListener.addTableTabListener(groupTable, true, cancelButton, addButton, editButton);
        setVisible(true);
    }

    /**
     * Must run after createSortableTableModel has assigned groupTableModel, because the Add and
     * Edit actions are built around that model; createContentPanel keeps this order.
     */
    private void createActionButtons() {
        addButton = new JButton("Add");
        addButton.setToolTipText("Add a group");
        addButton.setAction(new SpawnAddEditGroupDialogAction(this, clientActions, preferences, groupTableModel, true, reportManager));
        // setAction replaces the button text with the action's name, so the label is set again
        // afterwards.
        addButton.setText("Add");

        editButton = new JButton("Edit");
        editButton.setToolTipText("Edit selected group");
        // Unlike Add, the Edit action is also given the table so it can work on the selected row.
        editButton.setAction(new SpawnAddEditGroupDialogAction(this, clientActions, preferences, groupTableModel, groupTable, true, reportManager));
        editButton.setText("Edit");
        // Edit and Remove start disabled; GroupTableListSelectionListener enables them as rows are
        // selected.
        editButton.setEnabled(false);

        removeButton = new JButton("Remove");
        removeButton.setToolTipText("Remove selected group");
        removeButton.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Walks every index from the lowest to the highest selected view row, because
                // multiple-interval selection can leave gaps. Example: with view rows 1 and 3
                // selected, the loop visits 1, 2 and 3 and collects only 1 and 3.
                if (groupTable.getSelectedRow() != -1) {
                    ListSelectionModel selectionModel = groupTable.getSelectionModel();
                    int beginIndex = selectionModel.getMinSelectionIndex();
                    int endIndex = selectionModel.getMaxSelectionIndex();
                    List<String> toRemoveGroupIds = new ArrayList<>();
                    boolean keepChecking = true;
                    for (int rowCounter = beginIndex; keepChecking; rowCounter++) {
                        if (selectionModel.isSelectedIndex(rowCounter)) {
                            // View rows are converted to model rows because sorting makes the two
                            // orders differ.
                            int actualIndex = groupTable.getActualRowAt(rowCounter);
                            CollationGroup group = groupTableModel.getGroupForRow(actualIndex);
                            String groupId = group.getGroupName();
                            toRemoveGroupIds.add(groupId);
                        }
                        if (rowCounter >= endIndex) keepChecking = false;
                    }

                    // Names are gathered before any removal so that deleting a group cannot shift
                    // the rows still to be read.
                    for (String toRemoveGroupId : toRemoveGroupIds)
                        groupTableModel.removeGroup(toRemoveGroupId);
                    selectionModel.clearSelection();
                }
            }
        });
        removeButton.setText("Remove");
        removeButton.setEnabled(false);
    }

    public CollationGroupTableModel getGroupTableModel() {
        return groupTableModel;
    }

    /**
     * With no changes the dialog closes without asking. With changes, answering No or closing the
     * prompt leaves the dialog open with its edits intact.
     */
    public void confirmCloseDialog() {
        if (changesWereMade()) {
            int result = JOptionPane.showConfirmDialog(this, "Proceeding will discard any changes. Proceed?", "Discard Changes", JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                setVisible(false);
                dispose();
            }
        } else {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Compares the groups as sets, so order and map keys are ignored and only CollationGroup
     * equality decides. A list that was only re-sorted counts as unchanged.
     */
    private boolean changesWereMade() {
        Map<String, CollationGroup> currentGroupsMap = groupTableModel.getGroups();
        Set<CollationGroup> currentGroups = new HashSet<>();
        for (CollationGroup currentGroupBuilder : currentGroupsMap.values()) {
            currentGroups.add(currentGroupBuilder);
        }
        return !new HashSet<>(originalGroupsMap.values()).equals(currentGroups);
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

        Action okAction = new AbstractAction("OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // OK saves with no confirmation and closes the dialog.
                performUpdates();
            }
        };
        okButton = new JButton();
        okButton.setAction(okAction);

        cancelButton = new JButton("Cancel");
        CollationConfirmCancelAction cancelAction;
        cancelButton.setAction(cancelAction = new CollationConfirmCancelAction(this));

        panel.add(okButton);
        panel.add(cancelButton);
        // Registered as the dialog's default and cancel actions, so the keyboard shortcuts take
        // the same paths as the OK and Cancel buttons.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    /**
     * Stacks Add, Edit and Remove in one column. linkSize gives all three the same width and
     * height whatever their text.
     */
    private JPanel createActionButtonPanel() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        createActionButtons();
        GroupLayout.ParallelGroup horizontalGroup = layout.createParallelGroup();
        horizontalGroup.addComponent(addButton);
        horizontalGroup.addComponent(editButton);
        horizontalGroup.addComponent(removeButton);
        layout.setHorizontalGroup(horizontalGroup);

        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        verticalGroup.addComponent(addButton);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        verticalGroup.addComponent(editButton);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        verticalGroup.addComponent(removeButton);
        layout.setVerticalGroup(verticalGroup);

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, editButton, removeButton});
        layout.linkSize(SwingConstants.VERTICAL, new Component[] {addButton, editButton, removeButton});

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // Copy the original groups into a map the table model may edit
        LinkedHashMap<String, CollationGroup> editableGroupsMap = new LinkedHashMap<String, CollationGroup>();
        for (Map.Entry<String, CollationGroup> entry : originalGroupsMap.entrySet()) {
            String groupId = entry.getKey();
            CollationGroup group = entry.getValue();
            editableGroupsMap.put(groupId, group);
        }
        SortableTableModel sortableTableModel = createSortableTableModel(editableGroupsMap);
        // Sorts initially by column 1, which the comparator treats as text compared without regard
        // to case.
        sortableTableModel.sortColumn(1, true, true);
        groupTable = new SortableTable(sortableTableModel);
        groupTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // double-click -> edit existing item
                if (e.getClickCount() == 2) {
                    // doClick on a disabled button fires nothing, so a double-click edits only
                    // when exactly one row is selected.
                    editButton.doClick();
                }
            }
        });
        groupTable.getTableHeader().setResizingAllowed(true);
        // Reordering stays off because the renderer reads the edited flag from view column 0.
        groupTable.getTableHeader().setReorderingAllowed(false);
        groupTable.setShowGrid(false);
        groupTable.setColumnSelectionAllowed(false);
        groupTable.setRowSelectionAllowed(true);
        groupTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        groupTable.setFillsViewportHeight(true);
        groupTable.setRowAutoResizes(true);
        groupTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Column 0 is the narrow, fixed-width Boolean marker column that shows the "*" for edited
        // groups.
        groupTable.getColumnModel().getColumn(0).setPreferredWidth(20);
        groupTable.getColumnModel().getColumn(0).setMaxWidth(20);
        groupTable.getColumnModel().getColumn(0).setResizable(false);

        groupTable.getColumnModel().getColumn(1).setResizable(true);
        groupTable.getColumnModel().getColumn(1).setPreferredWidth(200);

        groupTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        groupTable.getColumnModel().getColumn(2).setResizable(true);

        groupTable.getSelectionModel().addListSelectionListener(new GroupTableListSelectionListener());
        groupTable.addMouseListener(new GroupTableMouseListener());
        groupTable.setShowSortOrderNumber(false);

        final TableColumnModel groupTableColumnModel = groupTable.getColumnModel();
        // The same renderer is put on every column so the edited tint and selection colours cover
        // the whole row.
        for (int i = 0; i < groupTableColumnModel.getColumnCount(); i++) {
            final TableColumn column = groupTableColumnModel.getColumn(i);
            column.setCellRenderer(new GroupTableCellRenderer());
        }

        JScrollPane listScrollPane = new JScrollPane(groupTable);
        JLabel scrollPaneLabel = new JLabel("Groups");
        JComponent actionButtonPanel = createActionButtonPanel();
        JLabel editLegend = new JLabel("New and modified group entries have a (*).");

        // Horizontally, the label, table and legend share one column with the button stack to its
        // right. Vertically, the table and buttons sit side by side between the label and the
        // legend.
        GroupLayout.ParallelGroup group = layout.createParallelGroup();
        group.addComponent(scrollPaneLabel);
        group.addComponent(listScrollPane);
        group.addComponent(editLegend);
        GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();

        horizontalGroup.addGroup(group);
        horizontalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        horizontalGroup.addComponent(actionButtonPanel);
        layout.setHorizontalGroup(horizontalGroup);

        // @formatter:off
        group = layout.createParallelGroup();
        group.addComponent(listScrollPane);
        group.addComponent(actionButtonPanel);

        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        verticalGroup.addComponent(scrollPaneLabel);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        verticalGroup.addGroup(group);
        verticalGroup.addComponent(editLegend);
        layout.setVerticalGroup(verticalGroup);
        // @formatter:on

        return panel;
    }

    /**
     * Keys the schedule's groups by name. If two groups share a name, the later one replaces the
     * earlier but keeps the earlier one's position; an empty list gives an empty map.
     */
    private Map<String, CollationGroup> loadGroups() {
        ReportSchedule reportSchedule = reportManager.getReportSchedule();
        List<CollationGroup> groups = reportSchedule.getCollationGroups();
        Map<String, CollationGroup> groupsMap = new LinkedHashMap<>();
        for (CollationGroup group : groups) {
            String groupId = group.getGroupName();
            groupsMap.put(groupId, group);
        }
        return groupsMap;
    }

    public void performUpdates() {
        // Copies the model's groups into a list and clears each one's modified flag before it is
        // saved, so a group no longer counts as edited.
        List<CollationGroup> collationGroups = new ArrayList<CollationGroup>(groupTableModel.getGroups().values());
        for (CollationGroup group : collationGroups) {
            group.setModified(false);
        }
        handleRescheduleReports(reportManager, collationGroups);
        setVisible(false);
        dispose();
    }

    private class GroupTableListSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events during a drag are skipped; buttons update only once the
            // selection settles.
            if (e.getValueIsAdjusting()) {
                return;
            }

            ListSelectionModel model = (ListSelectionModel) e.getSource();
            if (model.isSelectionEmpty()) {
                editButton.setEnabled(false);
                removeButton.setEnabled(false);
            } else if (model.getMinSelectionIndex() != model.getMaxSelectionIndex()) {
                editButton.setEnabled(false);
                removeButton.setEnabled(true);
            } else {
                editButton.setEnabled(true);
                removeButton.setEnabled(true);
            }
        }
    }

    private class GroupTableMouseListener extends MouseAdapter {
    }

    private class GroupTableCellRenderer extends JLabel implements TableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Color bgColor = table.getBackground();
            Color fgColor = table.getForeground();
            // The edited state comes from column 0 of the same row, so every cell in an edited row
            // gets the pale yellow tint.
            boolean edited = ((Boolean) table.getValueAt(row, 0)).booleanValue();
            if (edited) {
                bgColor = new Color(254, 254, 216);
            }

            // Selection colours are applied after the edited tint, so a selected row looks like
            // any other selected row.
            if (isSelected) {
                bgColor = table.getSelectionBackground();
                fgColor = table.getSelectionForeground();
            }

            setBackground(bgColor);
            setForeground(fgColor);
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 0));

            if (value instanceof Group2) {
                Group2 group = (Group2) value;
                setText(group.getName());
            } else if (value instanceof Boolean) {
                if (((Boolean) value).booleanValue())
                    setText("*");
                else
                    setText("");
            } else if (value instanceof Color) {
                // A Color value is drawn as a swatch, with background and foreground both set to
                // that colour and a black outline.
                setBackground((Color) value);
                setForeground((Color) value);
                setBorder(LineBorder.createBlackLineBorder());
            } else {
                if (value != null)
                    setText(value.toString());
            }

            return this;
        }

    }

    /**
     * Also assigns groupTableModel as a side effect, which the action buttons and change detection
     * later depend on.
     */
    private SortableTableModel createSortableTableModel(LinkedHashMap<String, CollationGroup> editableGroupsMap) {
        groupTableModel = new CollationGroupTableModel(editableGroupsMap);
        SortableTableModel sortableTableModel = new SortableTableModel(groupTableModel) {
            @Override
            protected int compare(Object o1, Object o2, int column) {
                // Each column is compared by its own type: column 0 as Boolean (false before
                // true), column 1 as case-insensitive text, column 2 as Integer. Any other column
                // index throws.
                switch (column) {
                    case 0:
                        return ((Boolean) o1).compareTo((Boolean) o2);
                    case 1:
                        return ((String) o1).compareToIgnoreCase((String) o2);
                    case 2:
                        return ((Integer) o1).compareTo((Integer) o2);
                    default:
                        throw new IllegalArgumentException("cannot compare unsupported table column");
                }
            }
        };
        return sortableTableModel;
    }

    private static boolean handleRescheduleReports(final CSPReportManager reportManager, final List<CollationGroup> collationGroups) {
        ValidationUtils.checkNull(reportManager);
        ValidationUtils.checkNull(collationGroups);
        ReportSchedule reportSchedule = reportManager.getReportSchedule();
        // Builds a new schedule that copies each setting passed here from the current one and
        // swaps in only the edited collation group list.
        ReportSchedule newSchedule = new ReportSchedule(reportSchedule.getHourlyReports(), reportSchedule.getDailyReports(), reportSchedule.getWeeklyReports(), reportSchedule
                .getMonthlyReports(), reportSchedule.getScheduledTime(), reportSchedule.getStartTime(), reportSchedule.getEndTime(), reportSchedule.isEmailEnabled(), reportSchedule
                .getEmailAddresses(), reportSchedule.getMaxRows(), reportSchedule.isUseAttachments(), reportSchedule.isUseCollate(), reportSchedule.getCollationType(), reportSchedule
                .getWeeklyReportType(), reportSchedule.getWeeklyScheduledTime(), reportSchedule.getMonthlyScheduledTime(), collationGroups);
        reportManager.setReportSchedule(newSchedule, null);
        return false;
    }
}

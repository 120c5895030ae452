/*
 * Shows the group service's groups in a sortable table with Add, Edit and Remove buttons, and
 * keeps that table in step with the service while the dialog is open. init() loads the groups once
 * into an unmodifiable snapshot keyed by id, then pack() builds the panels: createContentPanel
 * copies the snapshot into editable builders behind a GroupTableModel, which a SortableTableModel
 * wraps for the table. A listener registered with the group service in each constructor applies
 * added, removed and updated groups to that model, and both closing paths unregister it before
 * disposing. Removal sends one remove op per selected row to the service rather than editing the
 * table model directly.
 */
package com.melritix.lanet.client.core.topology.groups.view.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupCommandRequestFactory;
import com.melritix.lanet.client.core.topology.groups.view.listener.DialogWindowAdapter;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.ipmapping.TableTabListener;
import com.melritix.lanet.client.ui.topology.groups.GroupTableModel;
import com.melritix.lanet.client.ui.topology.groups.actions.ConfirmCancelAction;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupEditSettings2;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManager;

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
import java.util.LinkedHashSet;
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

public class EditAllGroupsDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel monitorModel;
    private final ClientActions clientActions;
    private final ClientPreferences preferences;
    private final ClientGroupService groupService;
    private final CurrentUserManager currentUserManager;
    /**
     * Created with the dialog and registered with the group service in each constructor; the same
     * instance must be passed to removeListener on close, or the service keeps calling into a
     * disposed dialog.
     */
    private final GroupServiceChangeListener groupChangeListener = new GroupChangeListener();

    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private JButton okButton;
    private JButton cancelButton;
    private SortableTable groupTable;

    /**
     * Table model over editable builders; assigned in createSortableTableModel while pack() builds
     * the content panel, so it is null before that point.
     */
    private GroupTableModel groupTableModel;

    /**
     * Unmodifiable snapshot of the service's groups when the dialog opened, in the service's list
     * order, and the baseline for every comparison below. Later service events change the table
     * model, never this map.
     */
    private Map<GroupIdentifier, Group2> originalGroupsMap;

    /**
     * Picks the constructor by parent type: a Dialog parent gets the Dialog overload, and any
     * other Window is cast to Frame, so a Window that is neither throws ClassCastException. A null
     * parent fails the instanceof test and goes to the Frame constructor as null.
     */
    public static EditAllGroupsDialog createDialog(Window parent, boolean modal, ClientServices services) {
        if (parent instanceof Dialog) return new EditAllGroupsDialog((Dialog) parent, modal, services);
        else
            return new EditAllGroupsDialog((Frame) parent, modal, services);
    }

    /**
     * Both constructors pull the same services and differ only in the parent type handed to
     * StandardDialog; each registers the change listener before init() builds the table.
     */
    public EditAllGroupsDialog(Frame parent, boolean modal, ClientServices services) {
        super(parent, "Edit Groups", modal);
        this.configManager = services.getSdfConfigManager();
        this.monitorModel = services.getHierarchyMonitorModel();
        this.clientActions = services.getClientActions();
        this.preferences = services.getClientPreferences();
        this.groupService = services.getGroupService();
        this.groupService.addListener(this.groupChangeListener);
        this.currentUserManager = services.getCurrentUserManager();

        init();
    }

    public EditAllGroupsDialog(Dialog parent, boolean modal, ClientServices services) {
        super(parent, "Edit Groups", modal);
        this.configManager = services.getSdfConfigManager();
        this.monitorModel = services.getHierarchyMonitorModel();
        this.clientActions = services.getClientActions();
        this.preferences = services.getClientPreferences();
        this.groupService = services.getGroupService();
        this.groupService.addListener(this.groupChangeListener);
        this.currentUserManager = services.getCurrentUserManager();

        init();
    }

    private void init() {
        // The snapshot must exist before pack(), because JIDE's StandardDialog builds its panels
        // on the first pack() and createContentPanel copies this map into the table model.
        this.originalGroupsMap = Collections.unmodifiableMap(loadGroups());

        // The preferred 450x500 size is also the minimum, so the user can enlarge the dialog but
        // not shrink it below that.
        setPreferredSize(new Dimension(450, 500));
        setMinimumSize(getPreferredSize());
        pack();
        // The dialog is left hidden here; the caller decides when to show it.
        setVisible(false);
        // Close requests from the window frame go to DialogWindowAdapter, which calls
        // confirmCloseDialog so the service listener is removed; the default close would skip that
        // step.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new DialogWindowAdapter(this));
        // Runs after pack() because groupTable, cancelButton, addButton and editButton are only
        // created while the panels are built.
        TableTabListener.addTableTabListener(this.groupTable, true, this.cancelButton, this.addButton, this.editButton);
    }

    /**
     * Called from createActionButtonPanel after createSortableTableModel has set groupTableModel
     * and groupTable, since both spawn actions are handed those fields.
     */
    private void createActionButtons() {

        addButton = new JButton("Add");
        addButton.setToolTipText("Add a group");
        // Add and Edit share one action class: the Add variant is built without the table, the
        // Edit variant also receives groupTable.
        addButton.setAction(
                new SpawnAddEditGroupDialogAction(configManager, monitorModel, clientActions, preferences, groupService,
                        currentUserManager, groupTableModel, true));
        // The label is set again after setAction, which takes the button text from the action's
        // name.
        addButton.setText("Add");

        editButton = new JButton("Edit");
        editButton.setToolTipText("Edit selected group");
        editButton.setAction(new SpawnAddEditGroupDialogAction(configManager, monitorModel, clientActions, preferences,
                groupService, currentUserManager, groupTableModel, groupTable, true));
        editButton.setText("Edit");
        // Edit and Remove start disabled; GroupTableListSelectionListener enables them once rows
        // are selected.
        editButton.setEnabled(false);

        removeButton = new JButton("Remove");
        removeButton.setAction(new AbstractAction("Remove") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (groupTable.getSelectedRow() == -1) {
                    // no rows are selected
                    return;
                }

                ListSelectionModel selectionModel = groupTable.getSelectionModel();

                // walk the range between the first and last selected index and
                // check if each row within it is actually selected
                int beginIndex = selectionModel.getMinSelectionIndex();
                int endIndex = selectionModel.getMaxSelectionIndex();

                List<GroupIdentifier> toRemoveGroupIds = new ArrayList<GroupIdentifier>();

                // include the endIndex in the loop; the range index is a view index
                // and is mapped to the model row index separately
                boolean keepChecking = true;
                // The loop body always runs at least once and stops after handling endIndex. For
                // example, a selection of view rows 2 and 5 gives min 2 and max 5, so rows 2, 3, 4
                // and 5 are tested and only the ids for 2 and 5 are collected.
                for (int rowCounter = beginIndex; keepChecking; rowCounter++) {
                    if (selectionModel.isSelectedIndex(rowCounter)) {
                        // row index within this selection range is selected

                        // get the actual row index so we can retrieve the selected group by it
                        int actualIndex = groupTable.getActualRowAt(rowCounter);

                        Group2.Builder group = groupTableModel.getGroupForRow(actualIndex);

                        // Only the id is kept; the builder in the table model is left unchanged by
                        // this action.
                        GroupIdentifier groupId = group.getId();
                        toRemoveGroupIds.add(groupId);
                    }

                    if (rowCounter >= endIndex) {
                        keepChecking = false;
                    }
                }

                // One remove op per collected id, all sent in a single request with this dialog
                // and a progress text.
                List<GroupChangeOp> groupChangeOps = new ArrayList<GroupChangeOp>();
                for (GroupIdentifier toRemoveGroupId : toRemoveGroupIds) {
                    groupChangeOps.add(GroupChangeOpFactory.createRemoveGroupChangeOp(toRemoveGroupId));
                }

                // The table model is not edited here; removed rows leave the table when the
                // service reports the change through GroupChangeListener.
                groupService.handleUiGroupChangeRequest(EditAllGroupsDialog.this, "Removing group(s)...",
                        groupChangeOps);

                // Clearing the selection fires GroupTableListSelectionListener, which disables
                // Edit and Remove again.
                selectionModel.clearSelection();
            }
        });
        removeButton.setToolTipText("Remove selected group(s)");
        removeButton.setEnabled(false);
    }

    public GroupTableModel getGroupTableModel() {
        return groupTableModel;
    }

    /**
     * Unregisters the listener first so no service event reaches the table model after disposal,
     * then hides and disposes the dialog without any prompt.
     */
    public void confirmCloseDialog() {
        // un-register change listener with the group service when this UI is closed
        this.groupService.removeListener(this.groupChangeListener);
        setVisible(false);
        dispose();
    }

    /**
     * Builds each table builder into a Group2 and compares the two collections as HashSets, so row
     * order is ignored and equality rests on Group2's equals and hashCode. For example, a renamed
     * group makes the sets differ, while the same groups sorted differently do not.
     */
    private boolean changesWereMade() {
        Map<GroupIdentifier, Group2.Builder> currentGroupsMap = this.groupTableModel.getGroups();

        Set<Group2> currentGroups = new HashSet<Group2>(currentGroupsMap.size());
        for (Group2.Builder currentGroupBuilder : currentGroupsMap.values()) {
            currentGroups.add(currentGroupBuilder.build());
        }

        return !(new HashSet<Group2>(originalGroupsMap.values()).equals(currentGroups));
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        // Only the Close button is added to this panel. Cancel is created, wired to
        // ConfirmCancelAction and registered as the default cancel action, but has no place in the
        // panel; the field is still needed because init() passes it to the tab listener.
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // add default action
        Action okAction = new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // close the dialog
                performUpdates();
            }
        };

        this.okButton = new JButton();
        this.okButton.setAction(okAction);

        // add default cancel action
        ConfirmCancelAction cancelAction;
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.setAction(cancelAction = new ConfirmCancelAction(this));

        panel.add(this.okButton);

        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    /**
     * Stacks Add, Edit and Remove in one column with related gaps; linkSize gives all three the
     * width and height of the largest, so shorter labels do not produce smaller buttons.
     */
    private JPanel createActionButtonPanel() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // Initialize our various action buttons
        createActionButtons();

        // Initialize our Horizontal Groups
        GroupLayout.ParallelGroup horizontalGroup = layout.createParallelGroup();

        horizontalGroup.addComponent(addButton);
        horizontalGroup.addComponent(editButton);
        horizontalGroup.addComponent(removeButton);

        layout.setHorizontalGroup(horizontalGroup);

        // Initialize our Vertical Groups
        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();

        verticalGroup.addComponent(addButton);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        verticalGroup.addComponent(editButton);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        verticalGroup.addComponent(removeButton);

        layout.setVerticalGroup(verticalGroup);
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{addButton, editButton, removeButton});
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{addButton, editButton, removeButton});

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // create an editable copy of our original groups map
        LinkedHashMap<GroupIdentifier, Group2.Builder> editableGroupsMap = new LinkedHashMap<GroupIdentifier, Group2.Builder>();
        // The table works on builders made from each Group2, while originalGroupsMap keeps the
        // Group2 values for later comparison; LinkedHashMap keeps the service's order.
        for (Map.Entry<GroupIdentifier, Group2> entry : originalGroupsMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            Group2 group = entry.getValue();

            editableGroupsMap.put(groupId, Group2.Builder.toBuilder(group));
        }

        // Create our Groups Table, sorted by name
        SortableTableModel sortableTableModel = createSortableTableModel(editableGroupsMap);
        // Initial sort on column 1, which compare() below orders as case-insensitive strings.
        sortableTableModel.sortColumn(1, true, true);
        groupTable = new SortableTable(sortableTableModel);
        groupTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click reuses the Edit button, so it does nothing while Edit is
                // disabled, for example when several rows are selected.
                if (e.getClickCount() == 2) {
                    editButton.doClick();
                }
            }
        });
        // customize our table
        groupTable.getTableHeader().setResizingAllowed(true);
        // Reordering is off, so view column indexes stay equal to the model indexes used in the
        // column setup below and in the renderer's getValueAt(row, 0).
        groupTable.getTableHeader().setReorderingAllowed(false);
        groupTable.setShowGrid(false);
        groupTable.setColumnSelectionAllowed(false);
        groupTable.setRowSelectionAllowed(true);
        groupTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        groupTable.setFillsViewportHeight(true);
        groupTable.setRowAutoResizes(true);
        // Multiple-interval selection is why the Remove action tests each index between the
        // minimum and maximum selected rows instead of taking the whole range.
        groupTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Column 0 holds the Boolean edited flag and is pinned to 20 pixels; columns 1 and 2 stay
        // resizable, with column 1 preferred widest.
        groupTable.getColumnModel().getColumn(0).setPreferredWidth(20);
        groupTable.getColumnModel().getColumn(0).setMaxWidth(20);
        groupTable.getColumnModel().getColumn(0).setResizable(false);
        groupTable.getColumnModel().getColumn(1).setResizable(true);
        groupTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        groupTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        groupTable.getColumnModel().getColumn(2).setResizable(true);

        // add selection listener
        groupTable.getSelectionModel().addListSelectionListener(new GroupTableListSelectionListener());

        // add mouse listener
        groupTable.addMouseListener(new GroupTableMouseListener());

        groupTable.setShowSortOrderNumber(false);

        // get our table column model
        TableColumnModel groupTableColumnModel = groupTable.getColumnModel();
        // Each column gets its own renderer instance, so column 0 shows its Boolean as "*" or
        // blank while other columns show text.
        for (int i = 0; i < groupTableColumnModel.getColumnCount(); i++) {
            TableColumn column = groupTableColumnModel.getColumn(i);
            column.setCellRenderer(new GroupTableCellRenderer());
        }

        JScrollPane listScrollPane = new JScrollPane(groupTable);
        JLabel scrollPaneLabel = new JLabel("Groups");
        JComponent actionButtonPanel = createActionButtonPanel();

        // An empty label that keeps a row below the table in both layout axes.
        JLabel editLegend = new JLabel("");

        // Horizontally, the label, table and legend share one column with the button panel to its
        // right; vertically, the label sits above a row holding the table and buttons side by
        // side, with the legend last.
        GroupLayout.ParallelGroup group = layout.createParallelGroup();
        group.addComponent(scrollPaneLabel);
        group.addComponent(listScrollPane);
        group.addComponent(editLegend);

        GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
        horizontalGroup.addGroup(group);
        horizontalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        horizontalGroup.addComponent(actionButtonPanel);
        layout.setHorizontalGroup(horizontalGroup);

        group = layout.createParallelGroup();
        group.addComponent(listScrollPane);
        group.addComponent(actionButtonPanel);

        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        verticalGroup.addComponent(scrollPaneLabel);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        verticalGroup.addGroup(group);
        verticalGroup.addComponent(editLegend);
        layout.setVerticalGroup(verticalGroup);

        return panel;
    }

    /**
     * Keys each group by its id in the service's list order; if two groups share an id, the later
     * one replaces the earlier value while the entry keeps its first position.
     */
    private Map<GroupIdentifier, Group2> loadGroups() {
        List<Group2> groups = groupService.getGroupList();

        Map<GroupIdentifier, Group2> groupsMap = new LinkedHashMap<GroupIdentifier, Group2>();
        for (Group2 group : groups) {
            GroupIdentifier groupId = group.getId();
            groupsMap.put(groupId, group);
        }

        return groupsMap;
    }

    /**
     * Ids present in the table but absent from the snapshot, built into Group2 values. For
     * example, a snapshot of {A, B} and a table of {A, B, C} give {C}.
     */
    private Set<Group2> getAddedGroups() {
        Map<GroupIdentifier, Group2.Builder> currentGroupsMap = groupTableModel.getGroups();

        Set<GroupIdentifier> addedIds = CollectionUtils.setDifference(currentGroupsMap.keySet(), originalGroupsMap.keySet());

        Set<Group2> addedGroups = new LinkedHashSet<Group2>();
        for (GroupIdentifier addedId : addedIds) {
            Group2.Builder addedGroup = currentGroupsMap.get(addedId);
            addedGroups.add(addedGroup.build());
        }

        return addedGroups;
    }

    /**
     * For each id present in both maps, asks GroupCommandRequestFactory for the edit settings
     * between the original group and the table's built version; the factory works out what
     * actually differs.
     */
    private Set<GroupEditSettings2> getUpdatedGroupSettings() {
        Map<GroupIdentifier, Group2.Builder> currentGroupsMap = groupTableModel.getGroups();

        Set<GroupIdentifier> possibleUpdatedGroupIds = CollectionUtils.setIntersection(originalGroupsMap.keySet(), currentGroupsMap.keySet());
        // No shared ids returns the immutable empty set instead of a new LinkedHashSet, so callers
        // must not add to the result.
        if (possibleUpdatedGroupIds.isEmpty()) {
            return Collections.emptySet();
        } else {
            Set<GroupEditSettings2> updatedGroupSettingsSet = new LinkedHashSet<GroupEditSettings2>();
            for (GroupIdentifier possibleUpdatedGroupId : possibleUpdatedGroupIds) {
                Group2 originalGroup = originalGroupsMap.get(possibleUpdatedGroupId);
                Group2.Builder editedGroup = currentGroupsMap.get(possibleUpdatedGroupId);

                if (!originalGroup.equals(editedGroup)) {
                    GroupEditSettings2 updatedGroupSettings = GroupCommandRequestFactory.calculateGroupEditSettings(originalGroup, editedGroup.build());
                    updatedGroupSettingsSet.add(updatedGroupSettings);
                }
            }

            return updatedGroupSettingsSet;
        }
    }

    /**
     * Ids in the snapshot that the table no longer holds. For example, a snapshot of {A, B} and a
     * table of {B} give {A}.
     */
    private Set<GroupIdentifier> getRemovedGroupIds() {
        Map<GroupIdentifier, Group2.Builder> currentGroupsMap = groupTableModel.getGroups();

        Set<GroupIdentifier> removedGroupIds = CollectionUtils.setDifference(originalGroupsMap.keySet(), currentGroupsMap.keySet());

        return removedGroupIds;
    }

    /**
     * Run by the Close button; it repeats confirmCloseDialog's steps, unregistering, hiding and
     * disposing, and sends nothing to the group service.
     */
    public void performUpdates() {
        // un-register change listener with the group service when this UI is closed
        this.groupService.removeListener(this.groupChangeListener);

        setVisible(false);
        dispose();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class GroupChangeListener implements GroupServiceChangeListener {
        @Override
        public void groupStatusChanged(GroupStatusChangedEvent event) {
            // no-op
        }

        /**
         * Applies a service change event to the table model in a fixed order, removals then
         * additions then updates; added and updated groups are both looked up in
         * getAddedAndUpdatedGroupsMap and wrapped as builders. The table therefore follows the
         * service's state while the dialog is open.
         */
        @Override
        public void groupSettingsChanged(GroupsChangedEvent event) {

            boolean refresh = false;

            for (GroupIdentifier removedGroupId : event.getRemovedGroupIds()) {
                groupTableModel.removeGroup(removedGroupId);
                refresh = true;
            }

            for (GroupIdentifier addedGroupId : event.getAddedGroupIds()) {
                Group2 addedGroup = event.getAddedAndUpdatedGroupsMap().get(addedGroupId);
                groupTableModel.addGroup(Group2.Builder.toBuilder(addedGroup));
                refresh = true;
            }

            for (GroupIdentifier updatedGroupId : event.getUpdatedGroupIds()) {
                Group2 updatedGroup = event.getAddedAndUpdatedGroupsMap().get(updatedGroupId);
                groupTableModel.updateGroup(Group2.Builder.toBuilder(updatedGroup));
                refresh = true;
            }

            // One fireTableDataChanged covers all three loops and is skipped when the event
            // carried no ids, so an empty event leaves the table and its selection alone.
            if (refresh) {

                // notify the table of the new data
                groupTableModel.fireTableDataChanged();
            }
        }
    }

    /**
     * Sets the button state from the selection range: an empty selection disables both; a single
     * index enables Edit and Remove; differing minimum and maximum indexes enable only Remove.
     */
    private class GroupTableListSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent event) {
            // Skips intermediate events while a drag selection is still changing, so the buttons
            // update once when it settles.
            if (event.getValueIsAdjusting()) {
                return;
            }

            // The source is the table's selection model, the one this listener was added to in
            // createContentPanel.
            ListSelectionModel model = (ListSelectionModel) event.getSource();
            if (model.isSelectionEmpty()) {
                editButton.setEnabled(false);
                removeButton.setEnabled(false);
            } else {
                if (model.getMinSelectionIndex() != model.getMaxSelectionIndex()) {
                    // multiple rows selected
                    editButton.setEnabled(false);
                    removeButton.setEnabled(true);
                } else {
                    // single row selected
                    editButton.setEnabled(true);
                    removeButton.setEnabled(true);
                }
            }
        }
    }

    private class GroupTableMouseListener extends MouseAdapter {

    }

    /**
     * One JLabel instance serves every cell of its column, so each call resets colours, opacity
     * and border before setting the text.
     */
    private class GroupTableCellRenderer extends JLabel implements TableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // overridden to support custom formatting

            Color bgColor = table.getBackground();
            Color fgColor = table.getForeground();
            // Column 0 of the same row is read as the edited flag and must hold a non-null Boolean
            // for every row, since it is unboxed here.
            Boolean edited = (Boolean) table.getValueAt(row, 0);
            if (edited) {
                // Ordering of the component processing matters below, as we want to indicate edited rows by changing the background
                // color but still keep the selection background "selected" color coding if the user is selecting a row that has been
                // edited. The edited color is set first and then replaced by the selection colors if the row is selected.

                // un-selected rows that have been edited are "yellow"
                bgColor = new Color(254, 254, 216);
            }

            if (isSelected) {
                bgColor = table.getSelectionBackground();
                fgColor = table.getSelectionForeground();
            }

            setBackground(bgColor);
            setForeground(fgColor);
            // A JLabel paints its background only when opaque, so without this the edited and
            // selection colours would not show.
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 0));

            // The text depends on the cell value's type: a Group2 shows its name, a Boolean shows
            // "*" for true and blank for false, a Color paints a swatch with a black border, and
            // any other non-null value uses toString.
            if (value instanceof Group2) {
                Group2 group = (Group2) value;

                setText(group.getName());
            } else if (value instanceof Boolean) {
                if (((Boolean) value).booleanValue()) {
                    setText("*");
                } else {
                    setText("");
                }
            } else if (value instanceof Color) {
                setBackground((Color) value);
                setForeground((Color) value);
                setBorder(LineBorder.createBlackLineBorder());
            } else if (value != null) {
                setText(value.toString());
            }

            return this;
        }
    }

    /**
     * Also assigns the groupTableModel field as a side effect; createActionButtons, the listeners
     * and the diff helpers all read that field.
     */
    private SortableTableModel createSortableTableModel(LinkedHashMap<GroupIdentifier, Group2.Builder> editableGroupsMap) {
        groupTableModel = new GroupTableModel(editableGroupsMap);

        // create our sortable table model with per-column comparison
        SortableTableModel sortableTableModel = new SortableTableModel(groupTableModel) {
            @SuppressWarnings({"unchecked"})
            @Override
            protected int compare(Object o1, Object o2, int column) {
                // Column 0 compares as Boolean, so false sorts before true; column 1 as
                // case-insensitive String, so "alpha" sorts before "Beta"; column 2 as Integer.
                // Any other column index throws, so a new column in GroupTableModel needs its own
                // case here.
                switch (column) {
                    case 0:
                        return ((Boolean) o1).compareTo((Boolean) o2);
                    case 1:
                        return ((String) o1).compareToIgnoreCase((String) o2);
                    case 2:
                        return ((Integer) o1).compareTo((Integer) o2);
                }
                throw new IllegalArgumentException("cannot compare unsupported table column");
            }
        };

        return sortableTableModel;
    }
}

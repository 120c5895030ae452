/*
 * Shows a router's IP SLA tests and group schedules in a two-level tree table on the left and a
 * detail form on the right, with a toolbar of add, remove, copy and scheduling actions. The tree
 * model is built from ipslaConfigure, which also receives the edits made here, and
 * resetEditedConfig rebuilds it whole. The detail view and toolbar states follow whichever of
 * showIpsla, showGroupSchedule, showParentRow or handleMultiSelection ran last; each one resets
 * selectedIpsla and selectedGroupSchedule. Validation messages per test are cached in errors and
 * idTypeMap, so getErrorMessage can still report tests the user has left. MODE picks which of the
 * two settings cards is visible.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaGroupScheduleNewDialog;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaGroupScheduleParentRow;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaGroupScheduleRow;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaIdCellRenderer;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaManageConfigChangeListener;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaManageSelectionListener;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaManageTreeTableModel;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaParentRow;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaRow;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaScheduledCellRenderer;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaTreeRightClickListener;
import com.melritix.lanet.client.ui.ipsla.configure.tree.IpslaTypeCellRenderer;
import com.melritix.lanet.client.ui.ipsla.configure.tree.dnd.IpslaManageDialogTransferHandler;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaEntriesPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    private ImageIcon scheduleIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/scheduled.png");
    private ImageIcon notScheduleIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/not_scheduled.png");

    /**
     * MODE chooses the visible settings card and which panel's messages are recorded. BASIC shows
     * BasicSettingsPanel and ADVANCED shows IpSlaPropertiesPanel. Only the settings button changes
     * it, and it starts at BASIC.
     */
    private static final int BASIC = 0;
    private static final int ADVANCED = 1;
    private int MODE = BASIC;

    private final IpSlaConfigure ipslaConfigure;
    private final String routerName;

    private JButton removeIpslaButton;
    private JButton removeGroupButton;
    private JButton copyButton;
    private JButton startScheduleNowButton;
    private JButton removeScheduleButton;

    private JButton settingsButton;
    /**
     * Created when the field is initialised so createEntryDetailPanel can fill it. It is a card
     * layout whose first card, "Blank", stays visible until showIpsla or showGroupSchedule
     * switches to "Tabs".
     */
    private JPanel entryDetailPanel = new JPanel();
    private JPanel settingPanel;
    private IpSlaPropertiesPanel propertiesPanel;
    private BasicSettingsPanel basicPanel;

    private JTextField idField;
    private JTextField typeField;

    /**
     * The show methods leave at most one of selectedIpsla and selectedGroupSchedule set;
     * handleMultiSelection clears both.
     */
    private IpSla selectedIpsla;
    /**
     * Created lazily together with idTypeMap, and every put into errors is paired with a put of
     * the type. That gives getErrorMessage a type for each id. This class only adds or overwrites
     * entries, so messages from earlier tests stay until they are overwritten.
     */
    private Map<String, List<String>> errors; // <id, error messages>
    private Map<String, IpSla.Type> idTypeMap; // <id,type>

    private TreeTable treeTable;
    private IpslaManageTreeTableModel treeTableModel;

    private final ClientServices clientServices;
    private IpSlaGroupSchedule selectedGroupSchedule;

    private IpslaManageSelectionListener treeTableSelectionListener;
    private IpslaManageConfigChangeListener ipSlaConfigChangeListener;
    private IpslaTreeRightClickListener treeRightClickListener;

    /**
     * The toolbar is built before the split pane. This works because its actions read treeTable,
     * treeTableModel and the settings panels only when clicked, and those exist once construction
     * is done.
     */
    public IpSlaEntriesPanel(ClientServices clientServices, IpSlaConfigure ipslaConfigure, String routerName) {
        this.clientServices = clientServices;
        this.ipslaConfigure = ipslaConfigure;
        this.routerName = routerName;

        setLayout(new BorderLayout());
        add(createContentPanel(), BorderLayout.CENTER);
    }

    /**
     * Unregisters the change listener so later configuration changes no longer reach this panel's
     * model. It then clears the group selection and both settings panels and drops every child
     * component; nothing here rebuilds them.
     */
    public void close() {
        if (ipSlaConfigChangeListener != null) {
            ipslaConfigure.removeConfigChangeListener(ipSlaConfigChangeListener);
        }
        selectedGroupSchedule = null;
        basicPanel.clearPanel();
        propertiesPanel.clearPanel();
        removeAll();
    }

    /**
     * True exactly when getErrorMessage returns an empty string. As a side effect, the currently
     * selected test's cached messages are refreshed first.
     */
    public boolean isAllFieldsValid() {
        return getErrorMessage().isEmpty();
    }

    /**
     * First stores the selected test's messages from the panel that MODE shows, then prints every
     * cached test that has messages. Example: test "5" whose type displays as X, with messages a
     * and b, yields "X IpSla entry # 5: ", a newline, then a tab, a and a newline, then a tab, b
     * and a newline. The order across tests follows HashMap iteration and is unspecified.
     */
    public String getErrorMessage() {
        StringBuilder buf = new StringBuilder();

        if (errors == null) {
            errors = new HashMap<String, List<String>>();
            idTypeMap = new HashMap<String, IpSla.Type>();
        }

        if (selectedIpsla != null) {
            if (MODE == BASIC) {
                errors.put(selectedIpsla.getId(), basicPanel.getErrorMessages());
            } else {
                errors.put(selectedIpsla.getId(), propertiesPanel.getErrorMessages());
            }
            idTypeMap.put(selectedIpsla.getId(), selectedIpsla.getType());
        }

        for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
            List<String> list = entry.getValue();
            // Tests with an empty message list add nothing, so an all-valid cache yields "".
            if (!list.isEmpty()) {
                String id = entry.getKey();
                IpSla.Type type = idTypeMap.get(id);
                buf.append(type.getDisplayName() + " IpSla entry # " + id + ": ").append('\n');
                for (String s : list) { // error messages
                    buf.append('\t').append(s).append('\n');
                }
            }
        }

        return buf.toString();
    }

    private JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        panel.add(createToolbar(), BorderLayout.NORTH);
        panel.add(createSplitPane(), BorderLayout.CENTER);

        return panel;
    }

    /**
     * The buttons that depend on the selection start disabled, and the show methods enable them.
     * Add Test, Add Group and Remove Group are not disabled here.
     */
    private JComponent createToolbar() {
        CommandBar commandBar = new CommandBar();
        commandBar.setFloatable(false);
        commandBar.setPaintBackground(true);
        commandBar.setStretch(true);

        //add ipsla button
        final JideButton addButton = new JideButton(new AbstractAction("Add Test") {
            // Chooses the target group before the dialog opens. It takes the selected group
            // schedule when the basic panel is not editing a test, otherwise the group that
            // already holds the selected test, if any. When no group applies, nothing else runs
            // after the dialog.
            public void actionPerformed(ActionEvent ae) {
                String groupScheduleId = null;
                if (!basicPanel.isEditingIpSla() && selectedGroupSchedule != null) {
                    groupScheduleId = selectedGroupSchedule.getId();
                } else if (selectedIpsla != null) {
                    ConfigModel configModel = ipslaConfigure.getConfigModel();
                    String ipslaId = selectedIpsla.getId();
                    if (configModel.hasIpSlaGroupScheduleWithIpsla(ipslaId)) {
                        IpSlaGroupSchedule groupSchedule = configModel.getIpSlaGroupScheduleWithIpSla(ipslaId);
                        groupScheduleId = groupSchedule.getId();
                    }
                }
                // newIpsla may be null, so the move into the group and the reselection only happen
                // for a test the dialog returned.
                final IpSla newIpsla = NewIpSlaDialog.showNewIpSlaDialog(SdfUiUtils.getParentWindow(IpSlaEntriesPanel.this), routerName, ipslaConfigure);
                if (groupScheduleId != null && newIpsla != null) {
                    treeTableModel.moveIpslaToGroupSchedule(groupScheduleId, newIpsla.getId());
                    selectRow(newIpsla);
                }
            }
        });
        addButton.setToolTipText("Add IP SLA Test");
        addButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_add.png"));
        addButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        commandBar.add(addButton);

        removeIpslaButton = new JideButton(new AbstractAction("Remove Test") {
            public void actionPerformed(ActionEvent ae) {
                // The ids are collected inside the runnable from the table selection at the time
                // it runs. The model refresh and clearSelection follow the runWithProgressWindow
                // call.
                UiUtils.runWithProgressWindow(new Runnable() {
                    @Override
                    public void run() {
                        List<String> ipslasToRemove = new ArrayList<>();
                        for (IpSla ipsla : getSelectedIpslas()) {
                            ipslasToRemove.add(ipsla.getId());
                        }
                        treeTableModel.removeIpslas(ipslasToRemove);
                    }
                }, SwingUtilities.getWindowAncestor(IpSlaEntriesPanel.this), "Removing selected tests");

                treeTableModel.refresh();
                // Clearing afterwards stops selected row indices from pointing at rows that moved
                // or vanished with the removed tests.
                treeTable.clearSelection();
            }
        });
        removeIpslaButton.setToolTipText("Remove Selected IP SLA Test");
        removeIpslaButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_remove.png"));
        removeIpslaButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        removeIpslaButton.setEnabled(false);
        commandBar.add(removeIpslaButton);

        copyButton = new JideButton(new AbstractAction("Copy Test") {
            public void actionPerformed(ActionEvent ae) {
                // Re-reads the test by id so the copy dialog gets the version stored in
                // ipslaConfigure rather than the object held since selection. selectedIpsla is
                // replaced with that fresh object as well.
                if (selectedIpsla != null) {
                    String id = selectedIpsla.getId();
                    selectedIpsla = ipslaConfigure.getIpSla(id);
                    CopyTestOptionsDialog.showCopyOptionsDialog(clientServices, SdfUiUtils.getParentWindow(IpSlaEntriesPanel.this), routerName, selectedIpsla, ipslaConfigure);
                }
            }
        });
        copyButton.setToolTipText("Copy Selected IP SLA Test");
        copyButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class_copy.png"));
        copyButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        copyButton.setEnabled(false);
        commandBar.add(copyButton);

        commandBar.addSeparator();

        //add/remove group button
        final JideButton addGroup = new JideButton(new AbstractAction("Add Group") {
            @SuppressWarnings("synthetic-access")
            public void actionPerformed(ActionEvent ae) {
                // setModal is called before setVisible, so setVisible blocks until the dialog
                // closes. No tree refresh is done here afterwards.
                IpslaGroupScheduleNewDialog addGroupDialog = new IpslaGroupScheduleNewDialog(SdfUiUtils.getParentWindow(IpSlaEntriesPanel.this), ipslaConfigure);
                SDFGUIHelper.centerWindowOnParent(addGroupDialog);
                addGroupDialog.setModal(true);
                addGroupDialog.setVisible(true);//show the dialog to accept user input
            }
        });
        addGroup.setToolTipText("Add IP SLA Group Schedule");
        addGroup.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_add.png"));
        commandBar.add(addGroup);

        removeGroupButton = new JideButton(new AbstractAction("Remove Group") {
            public void actionPerformed(ActionEvent ae) {
                // Only group schedule rows in the selection are removed; selected test rows are
                // ignored by getSelectedIpslaGroupSchedules.
                treeTableModel.removeGroupSchedules(getSelectedIpslaGroupSchedules());
                treeTableModel.refresh();
            }
        });
        removeGroupButton.setToolTipText("Remove IP SLA Group Schedule");
        removeGroupButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_remove.png"));
        commandBar.add(removeGroupButton);

        commandBar.addExpansion(); //Empty space after the buttons.

        //start/stop ipsla command
        startScheduleNowButton = new JideButton(new AbstractAction("Schedule Now", scheduleIcon) {
            // Tests inside a selected group are dropped from the individual list so they start
            // through their group and are not scheduled one by one. Example: selecting group G
            // with tests 1 and 2, plus ungrouped test 3, replaces G with a copy started "now" and
            // calls scheduleIpSlaNow only for test 3.
            public void actionPerformed(ActionEvent ae) {
                try {
                    List<IpSla> ipslas = getSelectedIpslas();
                    //start Schedule for group schedule
                    for (IpSlaGroupSchedule groupSchedule : getSelectedIpslaGroupSchedules()) {
                        // Iterates over a copy because removing from ipslas while iterating it
                        // directly would throw ConcurrentModificationException.
                        for (IpSla ipsla : new ArrayList<IpSla>(ipslas)) {
                            if (groupSchedule.hasIpSla(ipsla.getId())) {
                                ipslas.remove(ipsla);
                            }
                        }
                        //replace groupSchedule to start
                        groupSchedule = groupSchedule.setStartTime(IpSlaScheduleParams.START_TIME_NOW.getCliName());
                        // setStartTime returns a new group object, so its result is reassigned and
                        // that object is handed to replaceIpSlaGroupSchedule; this anonymous
                        // action itself is passed as the change source.
                        ipslaConfigure.replaceIpSlaGroupSchedule(this, groupSchedule);

                        //if group schedule used in other panel replace it
                        if (selectedGroupSchedule != null) {
                            // Only when a group is already being shown is it swapped for the
                            // replaced object, so the detail refresh below shows the new start
                            // time. With several groups, it ends up holding the last one replaced.
                            selectedGroupSchedule = groupSchedule;
                        }
                    }

                    //start Schedule for ipsla
                    for (IpSla ipsla : ipslas) {
                        ipslaConfigure.scheduleIpSlaNow(ipsla.getId());
                    }

                    // Redraws whatever the detail area currently shows; in the multi-selection
                    // case, handleMultiSelection recomputes the button states from the new
                    // schedules.
                    if (selectedIpsla != null) {
                        showIpsla(selectedIpsla);//update ipsla details
                    } else if (selectedGroupSchedule != null) {
                        showGroupSchedule(selectedGroupSchedule);
                    } else {
                        handleMultiSelection();
                    }

                    treeTable.repaint();
                } catch (InvalidChangeException ice) {
                    // An InvalidChangeException exits at the failing item. Groups and tests
                    // handled before it keep their change, and the failure is only logged.
                    LOGGER.error("failed to run IP SLA test" + (selectedIpsla != null ? selectedIpsla.getId() : ""), ice);
                }
            }
        });
        startScheduleNowButton.setToolTipText("Schedule Tests Now");
        startScheduleNowButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        startScheduleNowButton.setEnabled(false);
        commandBar.add(startScheduleNowButton);

        removeScheduleButton = new JideButton(new AbstractAction("Remove Schedule", notScheduleIcon) {
            // Mirrors Schedule Now. Selected groups get the pending start time, tests inside them
            // are skipped, and the remaining tests are stopped one by one.
            public void actionPerformed(ActionEvent ae) {
                try {
                    List<IpSla> ipslas = getSelectedIpslas();
                    //remove schedule for group schedule
                    for (IpSlaGroupSchedule groupSchedule : getSelectedIpslaGroupSchedules()) {
                        for (IpSla ipsla : new ArrayList<IpSla>(ipslas)) {
                            if (groupSchedule.hasIpSla(ipsla.getId())) {
                                ipslas.remove(ipsla);
                            }
                        }
                        //replace groupSchedule to pending
                        groupSchedule = groupSchedule.setStartTime(IpSlaScheduleParams.START_TIME_PENDING.getCliName());
                        ipslaConfigure.replaceIpSlaGroupSchedule(this, groupSchedule);
                        //if group schedule use in other panel replace it
                        if (selectedGroupSchedule != null) {
                            selectedGroupSchedule = groupSchedule;
                        }
                    }

                    //stop ipsla
                    for (IpSla ipsla : ipslas) {
                        ipslaConfigure.stopIpSla(ipsla.getId());
                    }

                    if (selectedIpsla != null) {
                        showIpsla(selectedIpsla);//update ipsla details
                    } else if (selectedGroupSchedule != null) {
                        showGroupSchedule(selectedGroupSchedule);
                    } else {
                        handleMultiSelection();
                    }
                    treeTable.repaint();
                } catch (InvalidChangeException ice) {
                    LOGGER.error("failed to stop IP SLA test" + (selectedIpsla != null ? selectedIpsla.getId() : ""), ice);
                }
            }
        });
        removeScheduleButton.setToolTipText("Remove Selected Schedule");
        removeScheduleButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        removeScheduleButton.setEnabled(false);
        commandBar.add(removeScheduleButton);

        return commandBar;
    }

    /**
     * Returns the tests among the selected rows in selection order; group rows and parent rows are
     * skipped, and an empty selection gives an empty list.
     */
    private List<IpSla> getSelectedIpslas() {
        List<IpSla> ipslaRows = new ArrayList<IpSla>();
        int[] selectedRowIndices = treeTable.getSelectedRows();
        if (selectedRowIndices != null) {
            for (int selectedIndex : selectedRowIndices) {
                // getActualRowAt undoes the tree table's view mapping, and
                // TableModelWrapperUtils.getRowAt then walks through the sortable wrapper to the
                // index in treeTableModel. Without both steps, a sorted table would resolve to the
                // wrong row.
                int actualIndex = treeTable.getActualRowAt(selectedIndex);
                SortableTreeTableModel<Row> sortableModel = (SortableTreeTableModel) treeTable.getModel();
                int actualRowIndex = TableModelWrapperUtils.getRowAt(sortableModel.getActualModel(), actualIndex);
                Row row = treeTableModel.getRowAt(actualRowIndex);
                if (row instanceof IpslaRow) {
                    IpslaRow ipslaRow = (IpslaRow) row;
                    ipslaRows.add(ipslaRow.getIpsla());
                }
            }
        }
        return ipslaRows;
    }

    /**
     * Same index translation as getSelectedIpslas, but it keeps only group schedule rows.
     */
    private List<IpSlaGroupSchedule> getSelectedIpslaGroupSchedules() {
        List<IpSlaGroupSchedule> rows = new ArrayList<IpSlaGroupSchedule>();
        int[] selectedRowIndices = treeTable.getSelectedRows();
        if (selectedRowIndices != null) {
            for (int selectedIndex : selectedRowIndices) {
                int actualIndex = treeTable.getActualRowAt(selectedIndex);
                SortableTreeTableModel<Row> sortableModel = (SortableTreeTableModel) treeTable.getModel();
                int actualRowIndex = TableModelWrapperUtils.getRowAt(sortableModel.getActualModel(), actualIndex);
                Row row = treeTableModel.getRowAt(actualRowIndex);
                if (row instanceof IpslaGroupScheduleRow) {
                    IpslaGroupScheduleRow groupScheduleRow = (IpslaGroupScheduleRow) row;
                    rows.add(groupScheduleRow.getGroupSchedule());
                }
            }
        }
        return rows;
    }

    /**
     * Called both at start-up and from resetEditedConfig. The old change listener is removed
     * before the new one is added so the discarded model stops receiving updates. The transfer
     * handler is recreated because it holds the model it was built with.
     */
    private void initTreeTableModel() {
        treeTableModel = createTreeTableModel();
        treeTable.setModel(treeTableModel);

        //add listener to model if configuration changes
        if (ipSlaConfigChangeListener != null) {
            ipslaConfigure.removeConfigChangeListener(ipSlaConfigChangeListener);
        }
        ipSlaConfigChangeListener = new IpslaManageConfigChangeListener(this, treeTableModel, ipslaConfigure);
        ipslaConfigure.addConfigChangeListener(ipSlaConfigChangeListener);

        //add drop handler
        treeTable.setTransferHandler(new IpslaManageDialogTransferHandler(treeTableModel));
    }

    /**
     * Must run after every setModel, because JTable by default recreates its columns from a new
     * model, which drops the renderers and widths set here. Columns 0, 1 and 2 are taken as id,
     * scheduled and type. Expanding two levels reveals the groups and their tests, and the table
     * is sorted by id.
     */
    private void initTreeTableLnF() {
        // update look and feel
        TableColumn idColumn = treeTable.getColumnModel().getColumn(0);
        idColumn.setCellRenderer(new IpslaIdCellRenderer());
        idColumn.setPreferredWidth(100);
        TableColumn scheduledColumn = treeTable.getColumnModel().getColumn(1);
        scheduledColumn.setPreferredWidth(10);
        scheduledColumn.setCellRenderer(new IpslaScheduledCellRenderer());
        TableColumn typeColumn = treeTable.getColumnModel().getColumn(2);
        typeColumn.setPreferredWidth(50);
        typeColumn.setCellRenderer(new IpslaTypeCellRenderer());

        treeTable.expandFirstLevel();
        treeTable.expandNextLevel();

        treeTable.sortColumn(0);
    }

    private void initTreeTable() {
        treeTable = new TreeTable();

        // The model is installed before initTreeTableLnF runs, since the columns it configures
        // come from the model.
        initTreeTableModel();

        treeTable.setShowGrid(false);

        treeTable.setShowsRootHandles(true);
        treeTable.setExpandAllAllowed(false);
        treeTable.setRowHeight(18);
        treeTable.setShowTreeLines(true);
        treeTable.setIntercellSpacing(new Dimension(0, 0));
        treeTable.setSelectRowWhenToggling(false); // disable the automatic selection of row when it's clicked on expansion handle

        // Only one contiguous range can be selected, but it may mix tests, groups and parent rows;
        // handleMultiSelection covers that mix.
        treeTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        treeTable.getTableHeader().setReorderingAllowed(false);// disable the drag and drop of column headers

        //lnf must be updated on selection    
        // handle selection
        treeTableSelectionListener = new IpslaManageSelectionListener(this, treeTable);
        treeTable.getSelectionModel().addListSelectionListener(treeTableSelectionListener);

        //add mouse handler
        treeRightClickListener = new IpslaTreeRightClickListener(this, ipslaConfigure, treeTableModel);
        treeTable.addMouseListener(treeRightClickListener);

        treeTable.setDragEnabled(true);
        // DropMode.ON drops onto an existing row rather than between rows;
        // IpslaManageDialogTransferHandler handles the drop itself.
        treeTable.setDropMode(DropMode.ON);

        initTreeTableLnF();
    }

    /**
     * Builds two top-level rows: a group parent with one row per group schedule and its tests, and
     * a test parent with only the tests that belong to no group. Example: groups G1 {1, 2} and
     * tests 1, 2 and 3 put 1 and 2 under G1 and only 3 under the test parent.
     */
    private IpslaManageTreeTableModel createTreeTableModel() {
        // create group schedule rows
        IpslaGroupScheduleParentRow groupScheduleParentRow = new IpslaGroupScheduleParentRow();
        List<IpSla> ipslasInGroup = new ArrayList<IpSla>();
        for (IpSlaGroupSchedule groupSchedule : ipslaConfigure.getGroupSchedules()) {
            IpslaGroupScheduleRow groupRow = new IpslaGroupScheduleRow(groupSchedule);
            // get ipslas in group
            for (IpSla ipsla : groupSchedule.getIpslas()) {
                groupRow.addChild(new IpslaRow(ipsla, ipslaConfigure));
            }
            groupScheduleParentRow.addChild(groupRow);
            ipslasInGroup.addAll(groupSchedule.getIpslas());
        }

        // create ipsla parent row
        IpslaParentRow ipslaParentRow = new IpslaParentRow();
        // only add parent rows that are not group scheduled
        for (IpSla ipsla : ipslaConfigure.getIpSlas()) {
            // The membership test uses IpSla.equals through List.contains.
            if (!ipslasInGroup.contains(ipsla)) {
                ipslaParentRow.addChild(new IpslaRow(ipsla, ipslaConfigure));
            }
        }
        return new IpslaManageTreeTableModel(ipslaConfigure, groupScheduleParentRow, ipslaParentRow);
    }

    /**
     * creates the split pane that holds the left panel with the IPSLA tree table
     * and the right panel with a detail form for editing the IPSLA.
     *
     * @return split pane
     */
    private JComponent createSplitPane() {
        // The tree goes on the left and the detail cards on the right; the minimum sizes keep them
        // at least 200 and 580 pixels wide.
        JideSplitPane split = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        split.setDividerSize(6);

        //IpSla Entry Panel
        initTreeTable();
        JScrollPane scrollPane = new JScrollPane(treeTable);
        scrollPane.setMinimumSize(new Dimension(200, 100));
        scrollPane.getViewport().setBackground(Color.WHITE);
        split.add(scrollPane);

        createEntryDetailPanel();
        entryDetailPanel.setMinimumSize(new Dimension(580, 100));
        split.add(entryDetailPanel);

        return split;
    }

    private void createEntryDetailPanel() {
        entryDetailPanel.setPreferredSize(new Dimension(550, 350));
        // Card names "Blank" and "Tabs" must match the show calls in showIpsla and
        // showGroupSchedule.
        entryDetailPanel.setLayout(new CardLayout());
        entryDetailPanel.add(new JPanel(), "Blank");
        entryDetailPanel.add(createEntryDetailTabs(), "Tabs");
    }

    /**
     * Lays out read-only id and type fields above the settings cards, with the mode toggle button
     * below them.
     */
    private JComponent createEntryDetailTabs() {

        // ID and Type  field
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new JideBoxLayout(topPanel));
        topPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
        idField = new JTextField();
        idField.setPreferredSize(new Dimension(100, 16));
        idField.setEditable(false);
        typeField = new JTextField();
        typeField.setPreferredSize(new Dimension(160, 16));
        typeField.setEditable(false);

        topPanel.add(new JLabel("Entry ID "), JideBoxLayout.FIX);
        topPanel.add(idField, JideBoxLayout.FLEXIBLE);
        topPanel.add(new JLabel("  Entry type "), JideBoxLayout.FIX);
        topPanel.add(typeField, JideBoxLayout.VARY);

        // Button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new JideBoxLayout(buttonPanel));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 8, 4));

        settingsButton = new JButton(new AbstractAction("Advanced Mode...") {
            // Both forms are refreshed before the switch, then MODE flips. Example: in BASIC, a
            // press sets ADVANCED, shows the "Advanced" card and relabels the button "Basic
            // Mode...".
            public void actionPerformed(ActionEvent ae) {
                basicPanel.updateForm();
                propertiesPanel.updateForm();
                if (MODE == BASIC) {
                    MODE = ADVANCED;
                    ((CardLayout) settingPanel.getLayout()).show(settingPanel, "Advanced");
                    settingsButton.setText("Basic Mode...");
                } else {
                    MODE = BASIC;
                    ((CardLayout) settingPanel.getLayout()).show(settingPanel, "Basic");
                    settingsButton.setText("Advanced Mode...");
                }
            }
        });
        buttonPanel.add(settingsButton, JideBoxLayout.FIX);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(createSettingsPanel(), BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * The card names "Basic" and "Advanced" are the ones used by the mode toggle and showIpsla.
     * Only the basic form is wrapped in a scroll pane.
     */
    private JComponent createSettingsPanel() {
        settingPanel = new JPanel();
        settingPanel.setLayout(new CardLayout());

        // Settings
        basicPanel = new BasicSettingsPanel(this, ipslaConfigure.getInterfaceNames());
        propertiesPanel = new IpSlaPropertiesPanel(this, true, ipslaConfigure.getInterfaceNames());

        settingPanel.add(new JScrollPane(basicPanel), "Basic");
        settingPanel.add(propertiesPanel, "Advanced");

        return settingPanel;
    }

    /**
     * The ipsla argument must be non-null. If ipslaConfigure no longer has its id, only the group
     * selection and both panels are cleared, and selectedIpsla keeps its previous value.
     */
    public void showIpsla(IpSla ipsla) {
        selectedGroupSchedule = null;
        basicPanel.clearPanel();
        propertiesPanel.clearPanel();
        String ipslaId = ipsla.getId();
        if (ipslaConfigure.hasIpSla(ipslaId)) {
            selectedIpsla = ipsla;
            IpSla.Type ipslaType = ipsla.getType();

            if (errors == null) {
                errors = new HashMap<String, List<String>>();
                idTypeMap = new HashMap<String, IpSla.Type>();
            }

            // Records the visible panel's messages under this id along with its type, so
            // getErrorMessage can report this test later. In advanced mode, last() shows
            // "Advanced" because it was the second card added.
            if (MODE == BASIC) {
                errors.put(ipslaId, basicPanel.getErrorMessages());
                ((CardLayout) settingPanel.getLayout()).show(settingPanel, "Basic");
            } else {
                errors.put(ipslaId, propertiesPanel.getErrorMessages());
                ((CardLayout) settingPanel.getLayout()).last(settingPanel);
            }
            idTypeMap.put(ipslaId, ipslaType);
            ((CardLayout) entryDetailPanel.getLayout()).show(entryDetailPanel, "Tabs");

            // update button states
            removeIpslaButton.setEnabled(true);
            removeGroupButton.setEnabled(false);
            copyButton.setEnabled(true);

            // A test in a group gets both schedule buttons disabled, since its scheduling goes
            // through the group. Otherwise exactly one button is enabled, depending on whether the
            // test has its own schedule.
            if (ipslaConfigure.getConfigModel().isIpSlaScheduledInGroup(ipslaId)) {
                startScheduleNowButton.setEnabled(false);
                removeScheduleButton.setEnabled(false);
            } else {
                boolean isIpslaRunning = ipslaConfigure.hasIpSlaSchedule(ipslaId);
                if (isIpslaRunning) {
                    startScheduleNowButton.setEnabled(false);
                    removeScheduleButton.setEnabled(true);
                } else {
                    startScheduleNowButton.setEnabled(true);
                    removeScheduleButton.setEnabled(false);
                }
            }

			/*
             * update detail panel
			 */
            idField.setText(ipslaId);
            typeField.setText(ipslaType.getDisplayName());

            settingsButton.setEnabled(true);
            // An UNKNOWN type overrides the checks above and turns both schedule buttons off.
            if (ipslaType == IpSla.Type.UNKNOWN) {
                startScheduleNowButton.setEnabled(false);
                removeScheduleButton.setEnabled(false);
            }

            //update selected
            basicPanel.setSelected(ipsla);
            propertiesPanel.setSelected(ipsla);

            //update details depends on basic or advance
            updateDetailPanel();
        }
    }

    /**
     * Always shows the basic card and disables the mode toggle, so a group is never shown in the
     * advanced form. MODE itself is not changed. Only basicPanel is given the group.
     */
    public void showGroupSchedule(IpSlaGroupSchedule groupSchedule) {
		/*
		 * update detail panel
		 */
        basicPanel.clearPanel();
        propertiesPanel.clearPanel();
        ((CardLayout) settingPanel.getLayout()).show(settingPanel, "Basic");
        ((CardLayout) entryDetailPanel.getLayout()).show(entryDetailPanel, "Tabs");

        selectedGroupSchedule = groupSchedule;
        selectedIpsla = null;

        idField.setText(selectedGroupSchedule.getId());
        typeField.setText("Group Schedule");

        settingsButton.setEnabled(false);

        // update button states
        removeIpslaButton.setEnabled(false);
        removeGroupButton.setEnabled(true);
        copyButton.setEnabled(false);

        //start/stop group schedule
        setStartStopButtonsEnabledForGroup(selectedGroupSchedule.isRunning());

        //set selected group
        basicPanel.setSelected(groupSchedule);
    }

    /**
     * A parent row is neither a test nor a group, so both remove buttons are turned off. The
     * schedule buttons keep what handleMultiSelection derived from the other selected rows.
     */
    public void showParentRow() {
        handleMultiSelection();

        // update button states
        removeIpslaButton.setEnabled(false);
        removeGroupButton.setEnabled(false);
    }

    /**
     * A schedule button is enabled when any selected item could use it. Example: one running group
     * and one unscheduled test enable both Schedule Now and Remove Schedule. The remove buttons
     * are enabled only when the selection holds items of a single kind.
     */
    public void handleMultiSelection() {
		/*
		 * clear detail panel
		 */
        idField.setText("");
        typeField.setText("");

        settingsButton.setEnabled(false);
        basicPanel.clearPanel();
        propertiesPanel.clearPanel();

        selectedIpsla = null;
        selectedGroupSchedule = null;

        // enabled below according to the selected schedules and tests
        startScheduleNowButton.setEnabled(false);
        removeScheduleButton.setEnabled(false);

        List<IpSlaGroupSchedule> groupSchedules = getSelectedIpslaGroupSchedules();
        for (IpSlaGroupSchedule groupSchedule : groupSchedules) {
            if (groupSchedule.isRunning()) {
                removeScheduleButton.setEnabled(true);
            } else {
                startScheduleNowButton.setEnabled(true);
            }
        }
        List<IpSla> ipslas = getSelectedIpslas();
        for (IpSla ipsla : ipslas) {
            if (ipslaConfigure.hasIpSlaSchedule(ipsla.getId())) {
                removeScheduleButton.setEnabled(true);
            } else {
                startScheduleNowButton.setEnabled(true);
            }
        }

        if (groupSchedules.size() > 0 && ipslas.isEmpty()) {
            removeGroupButton.setEnabled(true);
            removeIpslaButton.setEnabled(false);
        } else if (ipslas.size() > 0 && groupSchedules.isEmpty()) {
            removeIpslaButton.setEnabled(true);
            removeGroupButton.setEnabled(false);
        } else {
            removeGroupButton.setEnabled(false);
            removeIpslaButton.setEnabled(false);
        }
        copyButton.setEnabled(false);
    }

    /**
     * Scans the group schedules and returns true as soon as one lists the id.
     */
    public boolean getIsTestGroupScheduled(String id) {
        for (IpSlaGroupSchedule groupSchedule : ipslaConfigure.getGroupSchedules()) {
            if (groupSchedule.getIpSlaIds().contains(id)) return true;
        }
        return false;
    }

    /**
     * Returns null when no group holds the test or its frequency does not parse. The loop does not
     * stop, so if several groups hold the id, the last matching one decides. A range gives the
     * integer midpoint: "30" to "61" yields 45.
     */
    public Integer getGroupScheduleFrequency(String id) {
        Integer frequency = null;
        for (IpSlaGroupSchedule groupSchedule : ipslaConfigure.getGroupSchedules()) {
            if (groupSchedule.getIpSlaIds().contains(id)) {
                if (groupSchedule.isFrequencyRange()) {
                    Pair<String, String> frequencyRange = groupSchedule.getFrequencyRange();
                    Integer start = parseFrequency(frequencyRange.getFirst());
                    Integer end = parseFrequency(frequencyRange.getSecond());
                    if (start != null && end != null) {
                        frequency = (start + end) / 2;//set to average of start and end
                    }
                } else {
                    String frequencyString = groupSchedule.getFrequency();
                    frequency = parseFrequency(frequencyString);
                }
            }
        }
        return frequency;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
     * both give null.
     */
    private Integer parseFrequency(String frequencyString) {
        try {
            return ((Integer.parseInt(frequencyString)));
        } catch (NumberFormatException pe) {
            return null;
        }
    }

    /**
     * Turns the missing-entry exception into null for callers.
     */
    public IpSla getIpSlaEntry(String id) {
        try {
            return ipslaConfigure.getIpSla(id);
        } catch (NoSuchObjectException e) {
            return null;
        }
    }

    /**
     * The source panel is passed along with the change; an InvalidChangeException is only logged,
     * and the caller gets no signal.
     */
    public void replaceIpSla(IpSla entry, IpSlaSettingsPanel source) {
        try {
            ipslaConfigure.replaceIpSla(source, entry);
        } catch (InvalidChangeException ice) {
            LOGGER.error("failed to replace ipsla", ice);
        }
    }

    public void replaceIpSlaGroupSchedule(IpSlaSettingsPanel source, IpSlaGroupSchedule groupSchedule) {
        try {
            // Groups no longer present in the configuration are skipped without error.
            if (ipslaConfigure.hasIpSlaGroupSchedule(groupSchedule)) {
                ipslaConfigure.replaceIpSlaGroupSchedule(source, groupSchedule);
            }
        } catch (InvalidChangeException ice) {
            LOGGER.error("failed to replace ipsla group schedule", ice);
        }
    }

    /**
     * Both forms are refreshed whatever MODE is, so a later mode switch shows current data.
     */
    private void updateDetailPanel() {
        basicPanel.updateForm();
        propertiesPanel.updateForm();
    }

    public IpSlaConfigure getIpslaConfigure() {
        return ipslaConfigure;
    }

    /**
     * Rebuilds the model from ipslaConfigure and replaces the right-click listener, which holds
     * the model. The selection listener stays, since it was built from the table and not the
     * model. Columns are set up again because setModel recreates them.
     */
    public void resetEditedConfig() {
        initTreeTableModel();
        treeTable.removeMouseListener(treeRightClickListener);
        treeRightClickListener = new IpslaTreeRightClickListener(this, ipslaConfigure, treeTableModel);
        treeTable.addMouseListener(treeRightClickListener);
        initTreeTableLnF();
        treeTable.repaint();
    }

    public void selectRow(IpSla ipsla) {
        // A null argument is rejected by checkNull. If the model finds no row for the id, the
        // selection is left unchanged.
        ValidationUtils.checkNull(ipsla);
        Row ipslaRow = treeTableModel.getIpslaRowFromParent(ipsla.getId());
        if (ipslaRow != null) {
            //update button states
            treeTable.setSelectedRow(ipslaRow);
        }
    }

    public void selectRow(IpSlaGroupSchedule groupSchedule) {
        ValidationUtils.checkNull(groupSchedule);
        Row scheduleRow = treeTableModel.getGroupScheduleRow(groupSchedule.getId());
        if (scheduleRow != null) {
            //update button states
            treeTable.setSelectedRow(scheduleRow);
        }
    }

    public void repaintTree() {
        // Reads the group again from the config model by id, because selectedGroupSchedule may be
        // an older copy whose running state has changed.
        if (selectedGroupSchedule != null) {
            ConfigModel configModel = ipslaConfigure.getConfigModel();
            boolean isGroupScheduleRunning = configModel.getIpSlaGroupSchedule(selectedGroupSchedule.getId()).isRunning();
            setStartStopButtonsEnabledForGroup(isGroupScheduleRunning);
        }
        treeTable.repaint();
    }

    private void setStartStopButtonsEnabledForGroup(boolean isGroupScheduleRunning) {
        if (isGroupScheduleRunning) {
            startScheduleNowButton.setEnabled(false);
            removeScheduleButton.setEnabled(true);
        } else {
            startScheduleNowButton.setEnabled(true);
            removeScheduleButton.setEnabled(false);
        }
    }

    /**
     * doClick fires the action only while the button is enabled, since a disabled button model
     * ignores press and arm. Callers therefore get the same guard as a mouse click.
     */
    public void doClickStartScheduleNowButton() {
        startScheduleNowButton.doClick();
    }

    public void doClickRemoveScheduleButton() {
        removeScheduleButton.doClick();
    }

    public void doClickRemoveTestButton() {
        removeIpslaButton.doClick();
    }

    public void doClickRemoveGroupButton() {
        removeGroupButton.doClick();
    }

}

/*
 * Provides a modal dialog that creates or edits a device group: a name, a description, and a
 * membership picked by moving devices between two filterable lists. Whether it adds or edits
 * depends on initialGroup: populateFields loads an existing group and switches to edit mode, and
 * clearFields resets to add mode. The caller reads getGroupChangeOps to learn what to apply. While
 * the dialog is open, config-manager and group-service listeners run on the event-dispatch thread.
 * They keep the device lists current, report other users' changes in the feedback label and
 * recheck the button state, and a window listener detaches them once the dialog closes.
 */
package com.melritix.lanet.client.core.topology.groups.view.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.list.DualList;
import com.jidesoft.list.QuickListFilterField;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.melritix.commons.concurrent.EdtExecutor;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.groups.view.listener.GroupDialogKeyListener;
import com.melritix.lanet.client.ui.topology.groups.AddEditGroupDialogButtonController;
import com.melritix.lanet.client.ui.topology.groups.DualListMemberRenderer;
import com.melritix.lanet.client.ui.topology.groups.DualListMembershipModel;
import com.melritix.lanet.client.ui.topology.groups.actions.CancelAction;
import com.melritix.lanet.client.ui.wizard.discover.TextSelectingFocusAdapter;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.groups.GroupServiceChangeListener;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusChangedEvent;
import com.melritix.lanet.commons.core.topology.groups.GroupsChangedEvent;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.qos.layer2.BatchingProcessor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.WindowConstants;
import javax.swing.text.AbstractDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddEditGroupDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Event types that make the group listener react at all: group add and remove, rename,
     * description change, member changes and device deletion.
     */
    private static final Set<GroupChangeOp.Type> GROUP_CHANGE_UPDATE_TYPES =
            EnumSet.of(GroupChangeOp.Type.ADD_GROUP,
                       GroupChangeOp.Type.REMOVE_GROUP,
                       GroupChangeOp.Type.RENAME,
                       GroupChangeOp.Type.CHANGE_DESCRIPTION,
                       GroupChangeOp.Type.ADD_MEMBER,
                       GroupChangeOp.Type.REMOVE_MEMBER,
                       GroupChangeOp.Type.REASSIGN_MEMBER,
                       GroupChangeOp.Type.DELETE_DEVICE);

    /**
     * A subset of GROUP_CHANGE_UPDATE_TYPES without RENAME and CHANGE_DESCRIPTION; only these also
     * rebuild the membership lists, because a rename or description change cannot alter which
     * devices belong where.
     */
    private static final Set<GroupChangeOp.Type> GROUP_MEMBER_UPDATE_TYPES =
            EnumSet.of(GroupChangeOp.Type.ADD_GROUP,
                       GroupChangeOp.Type.REMOVE_GROUP,
                       GroupChangeOp.Type.ADD_MEMBER,
                       GroupChangeOp.Type.REMOVE_MEMBER,
                       GroupChangeOp.Type.REASSIGN_MEMBER,
                       GroupChangeOp.Type.DELETE_DEVICE);

    private final SdfConfigManager configManager;
    private final ClientPreferences clientPreferences;
    private final ClientGroupService groupService;
    /**
     * Wrapped so callbacks are handed off asynchronously to the event-dispatch thread, which lets
     * the listener bodies touch Swing components and the list model directly.
     */
    private final SdfConfigListener configManagerListener =
            ExecutorProxy.wrap(new ConfigManagerListener()).async().onEdt();

    private final GroupServiceChangeListener groupChangeListener =
            ExecutorProxy.wrap(new GroupServiceChangeListenerImpl()).async().onEdt();
    /**
     * Collects device-info changes from the config listener and delivers them in batches to
     * updateDeviceInfos, using an EdtExecutor for delivery, instead of updating the model once per
     * event.
     */
    private final BatchingProcessor<DeviceInfo> deviceInfoBatchingProcessor;
    private WindowListener windowListener;

    /**
     * Null means the dialog is adding a new group; non-null is the group being edited. The group
     * listener can switch it back to null when that group is deleted elsewhere.
     */
    private Group2 initialGroup;
    private AddEditGroupDialogButtonController buttonFactory;
    private QuickListFilterField originalFilterField;
    private QuickListFilterField selectedFilterField;
    private DualList dualList;
    private DualListMembershipModel dualListModel;

    // Content panel members
    private final JLabel nameLabel = new JLabel("Name (*)");
    private final JLabel descriptionLabel = new JLabel("Description");
    /**
     * Starts as a single space rather than empty, so the label already takes a text line's height
     * before any feedback appears.
     */
    private final JLabel feedbackLabel = new JLabel(" ");
    private JTextField nameField;
    private JTextArea descriptionField;
    private JScrollPane descriptionScroller;
    /**
     * Enforced by a DocumentSizeFilter on the name field, so typing or pasting cannot make the
     * name longer than this.
     */
    private static final int MAX_NAME_LENGTH = 20;

    private JPanel membershipPanel;

    /**
     * Creates the dialog, owned by a {@link Dialog} or a {@link Frame} depending on the parent.
     *
     * @return the dialog
     */
    public static AddEditGroupDialog createDialog(Window parent,
                                                  SdfConfigManager configManager,
                                                  AddEditGroupDialogButtonController buttonFactory,
                                                  ClientPreferences clientPreferences,
                                                  ClientGroupService groupService) {
        // Any parent that is not a Dialog is cast to Frame, so the parent must be one or the other
        // or the cast throws ClassCastException.
        if (parent instanceof Dialog) {
            return new AddEditGroupDialog((Dialog) parent, configManager, buttonFactory, clientPreferences, groupService);
        }
        return new AddEditGroupDialog((Frame) parent, configManager, buttonFactory, clientPreferences, groupService);
    }

    private AddEditGroupDialog(Frame parent,
                               SdfConfigManager configManager,
                               AddEditGroupDialogButtonController buttonFactory,
                               ClientPreferences clientPreferences,
                               ClientGroupService groupService) {
        // Both constructors share this body apart from the parent type. The dialog is modal and
        // titled for adding, because initialGroup is still null at this point.
        super(parent, "Add Group", true);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(buttonFactory);
        ValidationUtils.checkNull(clientPreferences);
        ValidationUtils.checkNull(groupService);
        this.configManager = configManager;
        this.buttonFactory = buttonFactory;
        this.clientPreferences = clientPreferences;
        this.groupService = groupService;
        // The callback runs updateDeviceInfos on an EdtExecutor, so batched updates touch the
        // model on the event-dispatch thread like the listeners do.
        this.deviceInfoBatchingProcessor = new BatchingProcessor<>(getClass().getSimpleName() + "-DeviceInfoBatchingProcessor",
                                                                         1000,
                                                                         Duration.ofSeconds(3),
                                                                         Duration.ofSeconds(10),
                                                                         this::updateDeviceInfos,
                                                                         ThreadManagement.getSharedScheduledExecutorService(),
                                                                   new EdtExecutor());

        // initDualList must come first: init packs the dialog, and the content panel built for it
        // places dualList and both filter fields, which would otherwise still be null.
        initDualList();
        init();
    }

    private AddEditGroupDialog(Dialog parent,
                               SdfConfigManager configManager,
                               AddEditGroupDialogButtonController buttonFactory,
                               ClientPreferences clientPreferences,
                               ClientGroupService groupService) {
        super(parent, "Add Group", true);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(buttonFactory);
        ValidationUtils.checkNull(clientPreferences);
        ValidationUtils.checkNull(groupService);
        this.configManager = configManager;
        this.buttonFactory = buttonFactory;
        this.clientPreferences = clientPreferences;
        this.groupService = groupService;
        this.deviceInfoBatchingProcessor = new BatchingProcessor<>(getClass().getSimpleName() + "-DeviceInfoBatchingProcessor",
                                                                   1000,
                                                                   Duration.ofSeconds(3),
                                                                   Duration.ofSeconds(10),
                                                                   this::updateDeviceInfos,
                                                                   ThreadManagement.getSharedScheduledExecutorService(),
                                                                   new EdtExecutor());

        initDualList();
        init();
    }

    /**
     * Starts with an empty model. Each JList's own model is handed to a filter field, and the list
     * is switched to that field's filtered display model, so typing in a field narrows what its
     * list shows.
     */
    private void initDualList() {
        dualListModel = new DualListMembershipModel(Collections.emptyList(),
                                                    Collections.emptyList(),
                                                    Collections.emptySet(),
                                                    clientPreferences);
        dualList = new DualList(dualListModel);
        JList originalList = dualList.getOriginalList();
        originalFilterField = new CustomQuickListFilterField(clientPreferences);
        originalFilterField.setList(originalList);
        originalFilterField.setListModel(originalList.getModel());
        originalList.setModel(originalFilterField.getDisplayListModel());
        JList selectedList = dualList.getSelectedList();
        selectedFilterField = new CustomQuickListFilterField(clientPreferences);
        selectedFilterField.setList(selectedList);
        selectedFilterField.setListModel(selectedList.getModel());
        selectedList.setModel(selectedFilterField.getDisplayListModel());
        ListCellRenderer renderer = new DualListMemberRenderer();
        dualList.setCellRenderer(renderer);
    }

    /**
     * Each time the dialog is shown, its preferred and minimum size are set to 500 by 500, so it
     * opens at that size and cannot be shrunk below it.
     */
    @Override
    public void setVisible(boolean visible) {

        if (visible) {
            setPreferredSize(new Dimension(500, 500));
            setMinimumSize(getPreferredSize());
        }

        super.setVisible(visible);
    }

    /**
     * Runs after pack, which is why nameField and descriptionField can be wired here: the content
     * panel has created them by then. The listeners are registered only here and removed only in
     * windowClosed.
     */
    private void init() {
        pack();
        // DISPOSE_ON_CLOSE makes closing the window dispose it, which fires the windowClosed event
        // the listener below relies on.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        nameField.addFocusListener(new TextSelectingFocusAdapter(nameField));
        descriptionField.addFocusListener(new TextSelectingFocusAdapter(descriptionField));

        feedbackLabel.setForeground(SystemColor.RED);

        this.configManager.addSdfConfigListener(this.configManagerListener);
        this.groupService.addListener(this.groupChangeListener);
        // On close it unregisters both service listeners and then removes itself, so a disposed
        // dialog no longer receives or reacts to device and group events.
        this.windowListener = new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                AddEditGroupDialog.this.configManager.removeSdfConfigListener(configManagerListener);
                AddEditGroupDialog.this.groupService.removeListener(groupChangeListener);
                AddEditGroupDialog.this.removeWindowListener(windowListener);
            }
        };
        addWindowListener(this.windowListener);
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Called while the dialog is built, when initialGroup is still null, so the buttons start
     * disabled until validateDialog finds a usable name.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        setDefaultCancelAction(new CancelAction(this));
        if (initialGroup == null) {
            this.buttonFactory.setEnabled(false);
        }
        return this.buttonFactory.getPanel();
    }

    /**
     * Horizontally, labels sit in one column beside the name field and description scroller, with
     * the membership panel, asterisk note and feedback label spanning below. Vertically, only the
     * membership panel may grow (up to Short.MAX_VALUE), so extra height from resizing goes to the
     * device lists.
     */
    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        initFields();

        this.membershipPanel = createMembershipPanel();

        JLabel asteriskLabel = new JLabel("Asterisks (*) indicate required fields.");

        // layout
        GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();

        GroupLayout.ParallelGroup group1 = layout.createParallelGroup();
        group1.addComponent(this.nameLabel);
        group1.addComponent(this.descriptionLabel);

        GroupLayout.ParallelGroup group2 = layout.createParallelGroup();
        group2.addComponent(this.nameField);
        group2.addComponent(this.descriptionScroller);

        GroupLayout.SequentialGroup group3 = layout.createSequentialGroup();
        group3.addGroup(group1);
        group3.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        group3.addGroup(group2);

        GroupLayout.ParallelGroup group4 = layout.createParallelGroup();
        group4.addGroup(group3);
        group4.addComponent(this.membershipPanel);
        group4.addComponent(asteriskLabel);
        group4.addComponent(this.feedbackLabel);

        horizontalGroup.addGroup(group4);
        layout.setHorizontalGroup(horizontalGroup);

        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        verticalGroup.addGroup(layout.createParallelGroup()
                .addComponent(this.nameLabel)
                .addComponent(this.nameField,
                        GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE));
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        verticalGroup.addGroup(layout.createParallelGroup()
                .addComponent(this.descriptionLabel)
                .addComponent(this.descriptionScroller,
                        GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE));
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
        verticalGroup.addComponent(this.membershipPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        verticalGroup.addComponent(asteriskLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        verticalGroup.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
        verticalGroup.addComponent(this.feedbackLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
        layout.setVerticalGroup(verticalGroup);

        return panel;
    }

    /**
     * Both text fields share one GroupDialogKeyListener bound to the button controller. The name
     * field gets a length filter only when its document is an AbstractDocument, which is the
     * default for JTextField.
     */
    private void initFields() {
        GroupDialogKeyListener keyListener = new GroupDialogKeyListener(this, this.buttonFactory);

        this.nameField = new JTextField();
        if (this.nameField.getDocument() instanceof AbstractDocument) {
            AbstractDocument document = (AbstractDocument) this.nameField.getDocument();
            document.setDocumentFilter(new DocumentSizeFilter(MAX_NAME_LENGTH));
        }
        this.nameField.addKeyListener(keyListener);
        this.descriptionField = new JTextArea();
        this.descriptionField.setRows(4);
        this.descriptionField.setLineWrap(true);
        this.descriptionField.setWrapStyleWord(true);
        this.descriptionField.addKeyListener(keyListener);
        this.descriptionScroller = new JScrollPane(this.descriptionField);
        // Tab is consumed so it is never inserted into the description, and Shift+Tab sends focus
        // back to the name field. Enter is consumed as well, so the description never receives a
        // typed newline.
        this.descriptionField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_TAB) {

                    if (keyEvent.isShiftDown()) {
                        AddEditGroupDialog.this.nameField.requestFocus();
                    }
                    keyEvent.consume();
                }

                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                    keyEvent.consume();
                }
            }
        } );
    }

    /**
     * Switches the dialog to edit mode for the given group. It loads name and description and
     * rebuilds the list model from the current groups and devices, with the group's members
     * preselected. A null group fails the null check before any field changes.
     */
    public void populateFields(Group2 group) {
        ValidationUtils.checkNull(group);
        initialGroup = group;
        this.nameField.setText(group.getName());
        this.nameField.requestFocus();
        this.nameField.selectAll();
        // Keep the field looking selected when focus is gained
        this.nameField.setCaretPosition(this.nameField.getSelectionEnd());
        this.descriptionField.setText(group.getDescription());
        // Device infos are read fresh from the config manager, so devices without an info are left
        // out of both lists.
        List<DeviceInfo> deviceInfos = getDeviceInfos();
        this.dualListModel = new DualListMembershipModel(this.groupService.getGroupList(),
                                                         deviceInfos,
                                                         group.getMembers(),
                                                         clientPreferences);
        this.dualList.setModel(this.dualListModel);
    }

    /**
     * Check that each one of the devices in the set provided are selected in the lists.
     */
    public void populateMembers(Set<DeviceSerial> members) {
        // Indices are taken once before the loop, so selecting rows during the loop does not
        // change which rows are visited.
        int[] unselectedIndices = this.dualList.getUnselectedIndices();
        for (int unselectedIndex : unselectedIndices) {
            DeviceInfo deviceInfo = this.dualListModel.getActualElementAt(unselectedIndex);
            if (deviceInfo != null) {
                DeviceSerial unselectedDevice = deviceInfo.getSerial();
                if (members.contains(unselectedDevice)) {
                    this.dualListModel.addSelectionInterval(unselectedIndex, unselectedIndex);
                }
            }
        }

        reOrderSelections();
    }

    /**
     * Clears the selection and adds the selected indices back one at a time in ascending order, so
     * the selection order the model keeps matches list order. For example, a selection made as 7,
     * 2, 5 is re-added as 2, 5, 7.
     */
    private void reOrderSelections() {
        int[] indices = dualList.getModel().getSelectedIndices();
        Arrays.sort(indices);
        dualList.getModel().clearSelection();
        for (int index : indices) {
            dualList.getModel().addSelectionInterval(index, index);
        }
    }

    /**
     * Hides the move-all and reorder buttons, leaving only moving the chosen devices across. Each
     * side's filter field sits above its list with a 4-pixel gap.
     */
    private JPanel createMembershipPanel() {
        JPanel panel = new JPanel(new BorderLayout(6, 6));

        // hide the move-all and reordering buttons
        this.dualList.setButtonVisible("moveAllLeft", false);
        this.dualList.setButtonVisible("moveAllRight", false);
        this.dualList.setButtonVisible("moveDown", false);
        this.dualList.setButtonVisible("moveUp", false);
        this.dualList.setButtonVisible("moveToBottom", false);
        this.dualList.setButtonVisible("moveToTop", false);

        // Original List
        this.dualList.getOriginalListPane().setBorder(new JideTitledBorder(new PartialEtchedBorder(1, 1),
                                                                           "All Other Devices"));

        Box originalFilterBox = Box.createVerticalBox();
        originalFilterBox.add(this.originalFilterField);
        originalFilterBox.add(Box.createVerticalStrut(4));

        this.dualList.getOriginalListPane().add(originalFilterBox, BorderLayout.NORTH);

        // Selected List
        this.dualList.getSelectedListPane().setBorder(new JideTitledBorder(new PartialEtchedBorder(1, 1),
                                                                           "Current Group of Devices"));

        Box selectedFilterBox = Box.createVerticalBox();
        selectedFilterBox.add(this.selectedFilterField);
        selectedFilterBox.add(Box.createVerticalStrut(4));

        this.dualList.getSelectedListPane().add(selectedFilterBox, BorderLayout.NORTH);

        // cell renderer
        ListCellRenderer renderer = new DualListMemberRenderer();
        this.dualList.setCellRenderer(renderer);

        // add components
        panel.add(this.dualList, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Enables the buttons if the trimmed name equals the edited group's current name, or if it is
     * non-empty and no group already uses it. Because && binds tighter than ||, editing "Lab" and
     * keeping "Lab" is enabled even though a group named "Lab" exists. A blank name, or a new name
     * that matches another group, disables the buttons.
     */
    public void validateDialog() {

        final String name = this.nameField.getText().trim();

        boolean enable = (this.initialGroup != null            && name.equals(this.initialGroup.getName())) ||
                         "".equals(name) == false                               && !groupService.hasGroupWithName(name);

        this.buttonFactory.setEnabled(enable);
    }

    /**
     * Resets the dialog to add mode: it clears the name, description and feedback, and rebuilds
     * the list model with every known device unselected. The buttons are disabled until
     * validateDialog accepts a name.
     */
    public void clearFields(List<Group2.Builder> currentGroups) {
        ValidationUtils.checkNull(currentGroups);
        this.initialGroup = null;
        this.nameField.requestFocus();
        this.nameField.setText("");
        this.descriptionField.setText("");
        this.feedbackLabel.setText("");

        List<DeviceInfo> deviceInfos = getDeviceInfos();
        this.dualListModel = new DualListMembershipModel(this.groupService.getGroupList(),
                                                         deviceInfos,
                                                         Collections.emptySet(),
                                                         clientPreferences);
        this.dualList.setModel(this.dualListModel);

        this.buttonFactory.setEnabled(false);
        setButtonsEnabled(false);
    }

    /**
     * Serials that the config manager returns without an info are logged and dropped, so the
     * result can be shorter than the serial list and never contains null.
     */
    private List<DeviceInfo> getDeviceInfos() {
        List<DeviceInfo> deviceInfos = new ArrayList<>();
        for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            if (deviceInfo != null) {
                deviceInfos.add(deviceInfo);
            } else {
                LOGGER.warn("DeviceInfo is null for " + deviceSerial);
            }
        }
        return deviceInfos;
    }

    /**
     * Return list of changeOps required to make the group this instance is editing match the
     * dialog state, or to add a new group if no existing group is being edited.
     * <p>
     * Caller expected to apply these ops to backend.
     *
     * @return list of changeOps to apply
     */
    public List<GroupChangeOp> getGroupChangeOps() {

        // Both values are trimmed here, so whitespace around the name or description is never
        // stored and never counts as a change.
        String groupName = this.nameField.getText().trim();
        String description = this.descriptionField.getText().trim();
        Set<DeviceSerial> members = getMembers();

        List<GroupChangeOp> groupChangeOps = new ArrayList<>();
        // The group is read again from the service by id rather than taken from initialGroup. If
        // it has been removed since, the result is null and the dialog's contents are sent as a
        // new group instead.
        Group2 group = (this.initialGroup != null) ? this.groupService.getGroup(this.initialGroup.getId()) : null;

        if (group == null) {
            // dialog is creating a new group
            Group2.Builder newGroupBuilder = Group2.Builder.newInstance(groupName)
                                                           .setDescription(description)
                                                           .setMembers(members);
            groupChangeOps.add(GroupChangeOpFactory.createAddGroupChangeOp(newGroupBuilder.build()));
        } else {
            // Dialog is editing an existing group.
            if (!group.getName().equals(groupName)) {
                groupChangeOps.add(GroupChangeOpFactory.createRenameGroupChangeOp(group.getId(),
                                                                                  group.getName(),
                                                                                  groupName));
            }
            if (!group.getDescription().equals(description)) {
                groupChangeOps.add(GroupChangeOpFactory.createDescriptionGroupChangeOp(group.getId(),
                                                                                       group.getDescription(),
                                                                                       description));
            }
            // The factory compares the chosen members with the group's membership in the service
            // and returns the ops needed to reach that set, which may be none.
            List<GroupChangeOp> memberChangeOps = GroupChangeOpFactory.createSetMembersToGroupChangeOps(this.groupService,
                                                                                                       group.getId(),
                                                                                                       members);
            if (!memberChangeOps.isEmpty()) {
                groupChangeOps.addAll(memberChangeOps);

            }

        }

        return groupChangeOps;
    }

    private void setButtonsEnabled(boolean enable) {
        this.buttonFactory.setEnabled(enable);
    }

    /**
     * Collects the serials of the selected rows in selection-index order. Duplicates collapse,
     * rows with a null element are skipped, and the returned set is a new mutable one that callers
     * add to or remove from.
     */
    private Set<DeviceSerial> getMembers() {
        DualListMembershipModel model = (DualListMembershipModel) this.dualList.getModel();

        Set<DeviceSerial> members = new LinkedHashSet<>();
        int[] selectedIndices = dualList.getModel().getSelectedIndices();

        for (int selectedIndex : selectedIndices) {
            DeviceInfo deviceInfo = model.getActualElementAt(selectedIndex);
            if (deviceInfo != null) {
                DeviceSerial serial = deviceInfo.getSerial();
                members.add(serial);
            }
        }

        return members;
    }

    /**
     * Preserves the current selection across a refresh by reading the selected serials first and
     * passing them on.
     */
    public void refreshDualList(boolean isAdd) {
        Set<DeviceSerial> selectedMembers = getMembers();
        refreshDualList(isAdd, selectedMembers);
    }

    /**
     * In edit mode the group's members, as the group service currently reports them, are added to
     * the given selection. isAdd rebuilds the model and reselects each member the config manager
     * still knows. Otherwise the existing model is repopulated in place with the new devices,
     * groups and selection.
     */
    private void refreshDualList(boolean isAdd, Set<DeviceSerial> selectedMembers) {
        if (initialGroup != null) {
            GroupIdentifier selectedGroupId = initialGroup.getId();
            selectedMembers.addAll(this.groupService.getGroupDeviceSerials(selectedGroupId));
        }
        List<DeviceInfo> deviceInfos = getDeviceInfos();
        if (isAdd) {
            this.dualListModel = new DualListMembershipModel(this.groupService.getGroupList(),
                                                             deviceInfos,
                                                             selectedMembers,
                                                             this.clientPreferences);
            this.dualList.setModel(this.dualListModel);
            Set<DeviceSerial> deviceSerials = new HashSet<>(configManager.getDeviceSerials());
            for (DeviceSerial selectedMember : selectedMembers) {
                if (deviceSerials.contains(selectedMember)) {
                    // A failure while finding or selecting one member is logged and that member is
                    // skipped, so the rest are still reselected.
                    try {
                        int index = this.dualListModel.indexOf(selectedMember);
                        this.dualListModel.addSelectionInterval(index, index);
                    } catch (Exception e) {
                        LOGGER.error("An exception occurred while attempting to re-select the devices in the list", e);
                    }
                }
            }
        } else {
            this.dualListModel.populateModel(deviceInfos, this.groupService.getGroupList(), selectedMembers);
        }

    }

    /**
     * Receives batches from deviceInfoBatchingProcessor and merges them into the current model
     * together with the current group list, rather than rebuilding the model. A null collection
     * fails the null check.
     */
    private void updateDeviceInfos(Collection<DeviceInfo> deviceInfos) {
        ValidationUtils.checkNull(deviceInfos);
        if (!deviceInfos.isEmpty()) {
            // If two infos in one batch share a serial, the later one is kept. An empty batch
            // leaves the model untouched.
            Map<DeviceSerial, DeviceInfo> deviceInfosMap =
                    deviceInfos.stream()
                               .collect(Collectors.toMap(DeviceInfo::getSerial, Function.identity(), (a, b) -> b));
            this.dualListModel.updateDeviceInfos(deviceInfosMap, groupService.getGroupList());
        }

    }


    /**
     * Mirrors device lifecycle events into the lists. Added devices trigger a refresh that keeps
     * the selection, changed infos go through the batching processor, and removals refresh with
     * the removed serial taken out of the selected set that is passed on.
     */
    private class ConfigManagerListener extends SdfConfigAdapter {
        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {
            switch (event.getType()) {
                case DEVICE_ADDED:
                    refreshDualList(false);
                    break;
                case DEVICE_INFO_CHANGED:
                    deviceInfoBatchingProcessor.accept(Collections.singletonList(event.getDeviceInfo()));
                    break;
                case DEVICE_REMOVED:
                    // Make sure the deleted device is not in the set of selected device serials.
                    Set<DeviceSerial> selectedDevices = dualListModel.getSelectedDevices();
                    selectedDevices.remove(event.getSerial());
                    refreshDualList(false, selectedDevices);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {
            switch (event.getType()) {
                case DEVICE_ADDED:
                    refreshDualList(false);
                    break;
                case DEVICE_INFO_CHANGED:
                    deviceInfoBatchingProcessor.accept(event.getDeviceInfoMap().values());
                    break;
                case DEVICE_REMOVED:
                    // Make sure the deleted devices are not in the set of selected device serials.
                    Set<DeviceSerial> selectedDevices = dualListModel.getSelectedDevices();
                    selectedDevices.removeAll(event.getSerials());
                    refreshDualList(false, selectedDevices);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts only to events carrying one of the GROUP_CHANGE_UPDATE_TYPES. It builds a feedback
     * message for the current mode, refreshes the lists on membership-related types, and always
     * ends by rechecking the buttons. A single space in feedbackText means no new message, and in
     * that case the label keeps whatever it showed before.
     */
    private class GroupServiceChangeListenerImpl implements GroupServiceChangeListener {

        @Override
        public void groupSettingsChanged(GroupsChangedEvent event) {
            if (event.containsUpdateTypes(GROUP_CHANGE_UPDATE_TYPES)) {

                String feedbackText = " ";
                // The mode is read from initialGroup when the event arrives, so a dialog switched
                // to add mode by an earlier deletion event is treated as adding from then on.
                boolean isAdd = AddEditGroupDialog.this.initialGroup == null;
                String groupName = AddEditGroupDialog.this.nameField.getText().trim();
                String description = AddEditGroupDialog.this.descriptionField.getText().trim();
                String username = event.getUsername();

                if (isAdd) {
                    // Check whether a group with the entered name now exists
                    if (event.getGroupNameToIdsMap().containsKey(groupName)) {
                        StringBuilder sb = new StringBuilder();
                        if (!"".equals(username)) {
                            sb.append("User ").append(username).append(" already added a group named \"").append(groupName).append("\".");
                        } else {
                            sb.append("A group named \"").append(groupName).append("\" has already been added.");
                        }
                        feedbackText = sb.toString();
                    }
                } else {
                    GroupIdentifier editGroupId = AddEditGroupDialog.this.initialGroup.getId();
                    // Deleting the edited group elsewhere turns this dialog into an add dialog.
                    // getGroupChangeOps would then produce an add op for the current contents.
                    if (event.getRemovedGroupIds().contains(editGroupId)) {
                        // Group removed, change to add dialog
                        AddEditGroupDialog.this.initialGroup = null;
                        AddEditGroupDialog.this.setTitle("Add Group");
                        StringBuilder sb = new StringBuilder();
                        if (!"".equals(username)) {
                            sb.append("User ").append(username).append(" deleted this group.");
                        } else {
                            sb.append("This group has been deleted.");
                        }
                        feedbackText = sb.toString();
                    } else if (event.getUpdatedGroupIds().contains(editGroupId)) {
                        Group2 oldInitialGroup = AddEditGroupDialog.this.initialGroup;
                        AddEditGroupDialog.this.initialGroup = event.getUpdatedGroup(editGroupId);

                        // Group renamed or description changed, update the fields if appropriate
                        boolean isNameEdited = !groupName.equals(oldInitialGroup.getName());
                        // The name field is overwritten only if the user has not changed it and
                        // the remote name did change. For example, a field showing "Lab" follows a
                        // remote rename to "Lab2", but a field edited to "Lab-x" is left as typed.
                        if (!isNameEdited && !oldInitialGroup.getName().equals(AddEditGroupDialog.this.initialGroup.getName())) {
                            AddEditGroupDialog.this.nameField.setText(AddEditGroupDialog.this.initialGroup.getName());
                        }

                        boolean isDescriptionEdited = !description.equals(oldInitialGroup.getDescription());
                        // Applies the same rule to the description: a remote change replaces the
                        // text only when the trimmed description still equals the previous value.
                        if (!isDescriptionEdited && !oldInitialGroup.getDescription().equals(AddEditGroupDialog.this.initialGroup.getDescription())) {
                            AddEditGroupDialog.this.descriptionField.setText(AddEditGroupDialog.this.initialGroup.getDescription());
                        }

                        // No earlier step in this branch sets a message, so this test always
                        // passes and every update to the edited group produces a notice.
                        if (" ".equals(feedbackText)) {
                            StringBuilder sb = new StringBuilder();
                            if (!"".equals(username)) {
                                sb.append("User ").append(username).append(" has made changes to this group.");
                            } else {
                                sb.append("Changes have been made to this group.");
                            }
                            feedbackText = sb.toString();
                        }
                    }
                }

                // Rebuilds the lists with the current selection, minus any devices the event
                // reports as deleted, so those devices do not stay selected.
                if (event.containsUpdateTypes(GROUP_MEMBER_UPDATE_TYPES)) {
                    Set<DeviceSerial> selectedMembers = getMembers();
                    if (!event.getDeletedDevices().isEmpty()) {
                        selectedMembers.removeAll(event.getDeletedDevices());
                    }
                    refreshDualList(false, selectedMembers);
                }

                if (!" ".equals(feedbackText)) {
                    AddEditGroupDialog.this.feedbackLabel.setText(feedbackText);
                }

                // Update the button state
                validateDialog();
            }
        }

        @Override
        public void groupStatusChanged(GroupStatusChangedEvent event) {
            // We're not concerned with anything that comes here.
        }
    }

    /**
     * A quick filter field that matches devices by the name the user prefers to see. The
     * preference is read on every conversion, so a change applies the next time the filter
     * converts an element.
     */
    private static class CustomQuickListFilterField extends QuickListFilterField {

        private final ClientPreferences clientPreferences;

        public CustomQuickListFilterField(ClientPreferences clientPreferences) {
            ValidationUtils.checkNull(clientPreferences);
            this.clientPreferences = clientPreferences;
        }

        public CustomQuickListFilterField(ListModel<DeviceInfo> listModel, ClientPreferences clientPreferences) {
            super(listModel);
            ValidationUtils.checkNull(clientPreferences);
            this.clientPreferences = clientPreferences;
        }

        @Override
        protected String convertElementToString(Object element) {
            if (element instanceof DeviceInfo) {
                DeviceInfo deviceInfo = (DeviceInfo) element;
                final boolean useSystemName = this.clientPreferences.getUseDeviceNamePreference();
                return useSystemName ? deviceInfo.getSystemName() : deviceInfo.getHostName();
            } else {
                return element.toString();
            }
        }
    }
}

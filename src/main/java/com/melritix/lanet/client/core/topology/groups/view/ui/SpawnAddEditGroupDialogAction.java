/*
 * Opens the add/edit group dialog after a group-management capability check, optionally prefilled
 * with an existing group or with devices taken from a selection. The constructor chosen fixes the
 * source of that prefill: a selection set, a group builder, a table model, or a table model plus a
 * sortable table whose selected row names the group. Each invocation builds a fresh dialog, binds
 * the shared Add, Done and Cancel buttons to actions for that dialog, shows it, and then detaches
 * the actions again.
 */
package com.melritix.lanet.client.core.topology.groups.view.ui;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.topology.groups.AddEditGroupDialogButtonController;
import com.melritix.lanet.client.ui.topology.groups.GroupTableModel;
import com.melritix.lanet.client.ui.topology.groups.actions.CancelAction;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class SpawnAddEditGroupDialogAction extends AbstractAction {
    private final SdfConfigManager configManager;
    private final ClientActions clientActions;
    private final ClientPreferences preferences;
    private ClientGroupService groupService;
    /**
     * Only the DeviceSerial entries from the selection, in their original order; it stays null for
     * the table-model constructors, which is why actionPerformed null-checks it.
     */
    private Set<DeviceSerial> selectedDevices;
    /**
     * Group to edit; when a table is set, it is overwritten on every invocation from the selected
     * row.
     */
    private Group2.Builder groupToEdit;
    private GroupTableModel model;
    private SortableTable table;
    /**
     * Receives the button instances once, at construction, while the actions on those buttons
     * change with every dialog.
     */
    private AddEditGroupDialogButtonController buttonController;
    private JButton addButton = new JButton();
    private JButton doneButton = new JButton();
    private JButton cancelButton = new JButton();
    /**
     * When true, the dialog is moved 200 pixels right and 100 pixels down from its centered
     * position.
     */
    private boolean isOffset;

    public SpawnAddEditGroupDialogAction(final SdfConfigManager configManager,
                                         final HierarchyMonitorModel monitorModel,
                                         final ClientActions clientActions,
                                         final ClientPreferences preferences,
                                         final ClientGroupService groupService,
                                         final CurrentUserManager currentUserManager,
                                         final Set<Object> selectedObjects) {

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(clientActions);
        ValidationUtils.checkNull(preferences);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(currentUserManager);
        ValidationUtils.checkNull(selectedObjects);

        this.configManager = configManager;
        this.clientActions = clientActions;
        this.preferences = preferences;

        this.groupService = groupService;

        // The LinkedHashSet keeps the selection's iteration order and drops duplicate serials;
        // non-device objects are ignored, so an empty selection or one without devices yields an
        // empty set.
        Set<DeviceSerial> selectedDevices = new LinkedHashSet<>();
        for (Object selectedObject : selectedObjects) {
            if (selectedObject instanceof DeviceSerial) {
                selectedDevices.add((DeviceSerial) selectedObject);
            }
        }
        this.selectedDevices = selectedDevices;

        // This constructor offers no Add button: only Done and Cancel are handed to the
        // controller.
        buttonController = new AddEditGroupDialogButtonController(doneButton, cancelButton);
    }

    public SpawnAddEditGroupDialogAction(final SdfConfigManager configManager,
                                         final HierarchyMonitorModel monitorModel,
                                         final ClientActions clientActions,
                                         final ClientPreferences preferences,
                                         final ClientGroupService groupService,
                                         final CurrentUserManager currentUserManager,
                                         final Group2.Builder groupToEdit) {
        // Delegating with an empty set leaves selectedDevices empty, so the dialog is prefilled
        // only from groupToEdit.
        this(configManager, monitorModel, clientActions, preferences, groupService, currentUserManager, Collections.emptySet());
        ValidationUtils.checkNull(groupToEdit);
        this.groupToEdit = groupToEdit;
    }

    public SpawnAddEditGroupDialogAction(final SdfConfigManager configManager,
                                         final HierarchyMonitorModel monitorModel,
                                         final ClientActions clientActions,
                                         final ClientPreferences preferences,
                                         final ClientGroupService groupService,
                                         final CurrentUserManager currentUserManager,
                                         final GroupTableModel model,
                                         final boolean isOffset) {

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(clientActions);
        ValidationUtils.checkNull(preferences);
        ValidationUtils.checkNull(currentUserManager);
        ValidationUtils.checkNull(model);

        this.configManager = configManager;
        this.clientActions = clientActions;
        this.preferences = preferences;
        this.groupService = groupService;
        this.model = model;
        this.isOffset = isOffset;

        // The table-model-only variant is the one that offers an Add button alongside Done and
        // Cancel.
        buttonController = new AddEditGroupDialogButtonController(addButton, doneButton, cancelButton);
    }

    public SpawnAddEditGroupDialogAction(final SdfConfigManager configManager,
                                         final HierarchyMonitorModel monitorModel,
                                         final ClientActions clientActions,
                                         final ClientPreferences preferences,
                                         final ClientGroupService groupService,
                                         final CurrentUserManager currentUserManager,
                                         final GroupTableModel model,
                                         final SortableTable table,
                                         final boolean isOffset) {

        this(configManager, monitorModel, clientActions, preferences, groupService, currentUserManager, model, isOffset);

        ValidationUtils.checkNull(table);
        this.table = table;

        // Replaces the three-button controller built by the delegated constructor, so a
        // table-backed action offers only Done and Cancel.
        buttonController = new AddEditGroupDialogButtonController(doneButton, cancelButton);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        //require the group management capability; return if the user lacks it
        if (!clientActions.requireCapabilities(null, Capability.GROUP_MANAGEMENT)) {
            return;
        }

        final AddEditGroupDialog dialog = AddEditGroupDialog.createDialog(clientActions.getMainFrame(), configManager, buttonController, preferences, groupService);

        SDFGUIHelper.centerWindowOnParent(dialog);
        // shift the dialog away from its centered position
        if (isOffset) {
            Point currentLocation = dialog.getLocation();
            // For example, a dialog centered at (300, 200) is moved to (500, 300).
            dialog.setLocation((int) currentLocation.getX() + 200, (int) currentLocation.getY() + 100);
        }

        if (table != null) {
            // The selected view row is mapped to a model row, because the sortable table's visible
            // order can differ from the model's.
            int rowIndex = table.getActualRowAt(table.getSelectedRow());

            // no valid selected row means there is no group to edit
            if (rowIndex < 0) {
                // A negative index, such as when no row is selected, ends the action before the
                // dialog is populated or shown.
                return;
            }

            groupToEdit = model.getGroupForRow(rowIndex);

        }

        // An edit fills the fields from a built snapshot of the builder and retitles the dialog; a
        // new group only refreshes the dual list.
        if (groupToEdit != null) {
            dialog.setTitle("Edit Group");
            dialog.populateFields(groupToEdit.build());
        } else {
            dialog.refreshDualList(true);
        }

        // Selected devices are added as members after the group fields, whichever branch ran
        // above.
        if (selectedDevices != null && selectedDevices.size() > 0) {
            dialog.populateMembers(selectedDevices);
        }

        //Add button wiring
        ProcessAddEditGroupAction addAction = new ProcessAddEditGroupAction(dialog, true, groupService);
        // Add passes true, so a successful apply resets the dialog for another group instead of
        // closing it.
        addButton.setAction(addAction);
        addButton.setText("Add");

        //Done button wiring
        ProcessAddEditGroupAction doneAction = new ProcessAddEditGroupAction(dialog, false, groupService);
        // Done passes false, so a successful apply hides and disposes the dialog.
        doneButton.setAction(doneAction);
        doneButton.setText("Done");

        //Cancel button wiring
        CancelAction cancelAction = new CancelAction(dialog);
        cancelButton.setAction(cancelAction);
        cancelButton.setText("Cancel");

        // Validation runs after the fields, members and button actions are all set, just before
        // the dialog is shown.
        dialog.validateDialog();
        dialog.setVisible(true);

        // The buttons are shared across invocations, so their actions are cleared once setVisible
        // returns; the next invocation rebinds them to its own new dialog.
        addButton.setAction(null);
        doneButton.setAction(null);
        cancelButton.setAction(null);
    }
}

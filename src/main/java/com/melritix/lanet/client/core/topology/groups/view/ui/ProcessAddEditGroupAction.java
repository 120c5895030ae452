/*
 * Applies the group changes collected in an add/edit group dialog through the client group
 * service, then decides what happens to the dialog. If any change fails, the dialog stays open
 * with its dual list refreshed. On success, the dialog is either reset against the current group
 * list for another entry or closed, depending on the flag fixed at construction.
 */
package com.melritix.lanet.client.core.topology.groups.view.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeRequestResult;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;

public class ProcessAddEditGroupAction extends AbstractAction {
    private AddEditGroupDialog dialog;
    /**
     * True for the Add button, which keeps the dialog open for another group; false for Done,
     * which closes it.
     */
    private boolean shouldRespawn;
    private final ClientGroupService groupService;

    public ProcessAddEditGroupAction(AddEditGroupDialog dialog, boolean shouldRespawn, ClientGroupService groupService) {
        ValidationUtils.checkNull(dialog);
        ValidationUtils.checkNull(groupService);
        this.dialog = dialog;
        this.shouldRespawn = shouldRespawn;
        this.groupService = groupService;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        List<GroupChangeOp> groupChangeOps = dialog.getGroupChangeOps();

        GroupChangeRequestResult result = groupService.handleUiGroupChangeRequest(dialog, "Applying group changes...", groupChangeOps);
        // A single failed change is enough to keep the dialog open and refresh its lists, so the
        // user can correct it.
        if (!result.getFailedChanges().isEmpty()) {
            dialog.refreshDualList(true);
        } else {
            if (shouldRespawn) {
                List<Group2> currentGroups = groupService.getGroupList();
                List<Group2.Builder> currentGroupBuilders = currentGroups.stream().map(group -> Group2.Builder.toBuilder(group)).collect(Collectors.toList());
                dialog.clearFields(currentGroupBuilders);
            } else {
                dialog.setVisible(false);
                dialog.dispose();
                dialog = null;
            }
        }
    }
}

/*
 * Button action that deletes one group: on click it wraps a single remove-group change for the
 * stored identifier in a list and hands it to the client group service, together with the parent
 * window and a progress message.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOpFactory;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteGroupButtonAction extends AbstractAction {

  private static final Logger LOGGER = LogManager.getLogger();

  private final Window parent;
  private final ClientGroupService groupService;
  private final GroupIdentifier groupId;

  public DeleteGroupButtonAction(
      Window parent, ClientGroupService groupService, GroupIdentifier groupId) {
    ValidationUtils.checkNull(parent);
    ValidationUtils.checkNull(groupService);
    // All three arguments are null-checked here, so actionPerformed can use them without further
    // checks.
    ValidationUtils.checkNull(groupId);

    this.parent = parent;
    this.groupService = groupService;
    this.groupId = groupId;
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // The service takes a batch of changes, so the single remove op is wrapped in a fresh list on
    // each click.
    List<GroupChangeOp> groupChanges = new ArrayList<>();
    groupChanges.add(GroupChangeOpFactory.createRemoveGroupChangeOp(groupId));

    groupService.handleUiGroupChangeRequest(
        parent,
        "Deleting the selected group(s)...",
        groupChanges);
  }
}

package com.melritix.lanet.client.core.topology.groups.controller;

import com.melritix.lanet.commons.core.topology.groups.EditableGroupService;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeOp;
import com.melritix.lanet.commons.core.topology.groups.GroupChangeRequestResult;
import com.melritix.lanet.commons.core.topology.groups.GroupStatusService;

import java.awt.Window;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;

/**
 * Client-side group service that combines editing with group status. requestChanges is declared
 * again so that Shiro's unchecked UnauthorizedException is part of its contract. The other methods
 * take changes either from code or from the topology UI, where a parent window is supplied for
 * user interaction.
 */
public interface ClientGroupService extends EditableGroupService, GroupStatusService {
  /**
   * Request a change set to be performed on the group service.
   *
   * @param username the name of the user attempting to make changes
   * @param changes  the changes to be performed
   * @return the result of the request
   * @throws UnauthorizedException if the current user is not authorized to make the requested changes
   */
  @Override
  GroupChangeRequestResult requestChanges(String username, List<GroupChangeOp> changes) throws UnauthorizedException;

  /**
   * Request a change to a group within the group service
   *
   * @param change the changes to the group
   * @throws UnauthorizedException if the current user is not authorized to make the requested changes
   */
  void handleGroupChangeRequest(List<GroupChangeOp> change) throws UnauthorizedException;

  /**
   * Handle a group change request from the network topology UI.
   *
   * @param parentWindow the parent window for qualifying interactions with the main UI
   * @param username     the name of the user attempting to make changes
   * @param changes      the changes to be performed
   * @return the result of the request
   */
  GroupChangeRequestResult handleUiGroupChangeRequest(final Window parentWindow, final String username, final List<GroupChangeOp> changes);
}

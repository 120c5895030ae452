package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupRequest;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

/**
 * Command for persisting the user groups.
 */
public class GroupPersistCommand extends GroupCommandImpl<CommandResult> {

   /**
    * Construct a group persist command object for processing a persist request.
    *
    * @param groupController the group controller.
    * @param model the group model.
    * @param request the persist request.
    *
    * @throws NullPointerException if any of the arguments are null.
    */
   public GroupPersistCommand(GroupController groupController, GroupModel2 model, GroupRequest request) {
      // Unlike the edit command, no command factory is taken, because this command starts no other
      // commands.
      super(groupController, model, request);
   }

   @Override
   public CommandResult execute() {
      GroupModel2 model = getModel();

      model.getClientServices().getSdfConfigManager();

      // TODO: Persist to the server.
      return null;
   }
}

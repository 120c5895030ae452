package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.Command;

/**
 * The base interface for all group commands.
 *
 * @param <E> the command result type.
 */
public interface GroupCommand<E extends CommandResult> extends Command<E> {

   /**
    * Returns the group action associated with this command.
    *
    * @return the group action associated with this command.
    */
   public GroupCommands getType();

   /**
    * Retrieves the group controller.
    *
    * @return the group controller.
    */
   public GroupController getController();

   /**
    * Retrieves the group model.
    *
    * @return the group model.
    */
   public GroupModel2 getModel();

   /**
    * Retrieves the ID for this group command.
    *
    * @return a group command ID object.
    */
   @Override
   public GroupCommandIdentifier getExecutionId();

   /**
    * Returns <code>true</code> if this command is done.
    *
    * @return <code>true</code> if this command is done; <code>false</code> otherwise.
    */
   public boolean isDone();
}

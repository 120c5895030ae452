package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupRequest;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * A group command factory for constructing group commands.
 */
public class GroupCommandFactory {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Creates an instance of a group command.
    *
    * @param controller the group controller.
    * @param model the group model.
    * @param request the group request.
    *
    * @return the newly created group command.
    *
    * @throws NullPointerException if controller, model or request are null.
    * @throws IllegalArgumentException if the request type is not supported.
    */
   @SuppressWarnings("unchecked")
   public <E extends CommandResult> GroupCommand<E> getInstance(GroupController controller,
            GroupModel2 model, GroupRequest request) {

      ValidationUtils.checkNull(controller);
      ValidationUtils.checkNull(model);
      ValidationUtils.checkNull(request);

      // The cast selects the log4j Supplier overload, so getType is evaluated only when trace
      // logging is enabled.
      LOGGER.trace("GroupCommandFactory: {}", (Supplier<?>)()->request.getType());

      GroupCommand<E> retval;

      switch( request.getType() ) {
         case EDIT_GROUPS:
            // The double cast through a wildcard is needed because each command fixes its own
            // result type. The caller's E must match that type or a ClassCastException occurs
            // where the result is used.
            retval = (GroupCommand<E>)(GroupCommand<?>)new EditGroupsCommand(controller, model, request, this);
            break;

         case SET_COLLAPSED_STATE:
            retval = (GroupCommand<E>)(GroupCommand<?>)new SetGroupsCollapsedStateCommand(controller, model, request, this);
            break;

         case PERSIST:
            // The persist command takes no factory because it starts no other commands.
            retval = (GroupCommand<E>)(GroupCommand<?>)new GroupPersistCommand(controller, model, request);
            break;

         case SYNCHRONIZE_GROUPS:
            retval = (GroupCommand<E>)(GroupCommand<?>)new SynchronizeGroupsCommand(controller, model, request, this);
            break;

         case SYNCHRONIZE_MASTER_LAYOUT:
            retval = (GroupCommand<E>)(GroupCommand<?>)new SynchronizeMasterLayoutCommand(controller, model, request, this);
            break;

         // Any new GroupCommands constant needs a case here or it is rejected.
         default:
            throw new IllegalArgumentException("Unsupported command: " + request.getType());
      }

      return retval;
   }
}

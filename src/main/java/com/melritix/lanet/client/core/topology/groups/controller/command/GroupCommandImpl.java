package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.GroupModel2;
import com.melritix.lanet.client.core.topology.groups.controller.GroupController;
import com.melritix.lanet.client.core.topology.groups.controller.request.GroupRequest;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.CommandId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Base class for all group commands.
 *
 * @param <E> the command result type.
 */
public class GroupCommandImpl<E extends CommandResult> implements GroupCommand<E> {

   private final GroupController controller;
   private final GroupModel2 model;
   private final GroupRequest request;
   private final GroupCommandIdentifier identifier;
   private final Collection<CommandId> animationCommands = new ArrayList<>();

   /**
    * Creates a base group command implementation object.
    *
    * @param groupController the group controller.
    * @param model the group model.
    * @param request the group request.
    *
    * @throws NullPointerException if groupController, model or request are null.
    */
   public GroupCommandImpl(GroupController groupController, GroupModel2 model, GroupRequest request) {
      ValidationUtils.checkNull(groupController);
      ValidationUtils.checkNull(model);
      ValidationUtils.checkNull(request);

      this.controller = groupController;
      this.model = model;
      this.request = request;
      // Each command gets a fresh random UUID, so two commands built from the same request still
      // have different IDs.
      this.identifier = new GroupCommandIdentifier(UUID.randomUUID(), this.request.getType());
   }

   @Override
   public GroupController getController() {
      return controller;
   }

   @Override
   public GroupModel2 getModel() {
      return model;
   }

   @Override
   public GroupCommandIdentifier getExecutionId() {
      return identifier;
   }

   @Override
   public GroupCommands getType() {
      return request.getType();
   }

   /**
    * Returns the group request.
    *
    * @return the group request.
    */
   public GroupRequest getRequest() {
      return request;
   }

   /**
    * This method is not supported.
    *
    * @throws UnsupportedOperationException whenever called.
    */
   @Override
   public void cancel() {
      throw new UnsupportedOperationException("This method is not supported.");
   }

   /**
    * This method is not supported.
    *
    * @throws UnsupportedOperationException whenever called.
    */
   @Override
   public E execute() {
      // Subclasses must override this; the base class has no behaviour to run.
      throw new UnsupportedOperationException("This method is not supported.");
   }

   /**
    * Returns <code>false</code>.
    *
    * @return <code>false</code> whenever called.
    */
   @Override
   public boolean isBackgroundTask() {
      return false;
   }

   /**
    * This method is not supported.
    *
    * @throws UnsupportedOperationException whenever called.
    */
   public void undo() {
      throw new UnsupportedOperationException("This method is not supported.");
   }

   /**
    * This method is not supported.
    *
    * @throws UnsupportedOperationException whenever called.
    */
   @Override
   public boolean isDone() {
      throw new UnsupportedOperationException("This method is not supported.");
   }

   /**
    * Adds a command ID for a command to run and animate.
    *
    * @param commandId the command ID.
    *
    * @throws NullPointerException if commandId is null.
    */
   public void addAnimationCommand(CommandId commandId) {
      ValidationUtils.checkNull(commandId);

      animationCommands.add(commandId);
   }

   /**
    * Waits on animation commands to complete before continuing.
    */
   public void waitForAnimation() {
      GroupController groupController = getController();

      // Polls until every recorded command has stopped running. There is no timeout, so this waits
      // as long as any command keeps running.
      while( animationCommands.size() > 0 ) {
         int finishedCommandCount = 0;

         for( CommandId commandId : animationCommands ) {
            if( !groupController.isCommandRunning(commandId) ) {
               ++finishedCommandCount;
            }
         }

         // The list is cleared only when all commands are finished in the same pass.
         if( animationCommands.size() == finishedCommandCount ) {
            animationCommands.clear();
            break;
         }

         // Sleep for the wait period to give the animations time to complete, otherwise this loop
         // will become a busy-wait and use up ineffective cpu time until the animation commands
         // complete.
         try {
            Thread.sleep(100);
         } catch( InterruptedException ie ) {
            // An interrupt abandons the wait and discards the pending command IDs.
            animationCommands.clear();
            break;
         }
      }
   }
}

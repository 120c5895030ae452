/*
 * Applies one user's ordered list of group change ops to the shared group model while holding the
 * model write lock inherited from GroupServiceImpl. Each op is cast to its concrete class by its
 * type and passed to GroupChangeOpsProcessor, which records its effect in a builder seeded from
 * the current model state. Collapsed-state ops are held back and applied only after every other op
 * in the request. The built changes, the requesting user and the previously requesting user form
 * the returned result.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@link EditableGroupService} built on {@link GroupServiceImpl}.
 * 
 * @see GroupServiceImpl
 */
public class EditableGroupServiceImpl extends GroupServiceImpl implements EditableGroupService {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * {@inheritDoc}
   * 
   * @see EditableGroupService#requestChanges(String, List)
   */
  @Override
  public GroupChangeRequestResult requestChanges(String username, List<GroupChangeOp> changeOps) {
    ValidationUtils.checkNull(username);
    ValidationUtils.checkNull(changeOps);

    // The write lock spans the whole request, so the state snapshot, the last-user read and every
    // applied op see one consistent model; the finally block releases it even when an op type is
    // rejected.
    modelLock.writeLock().lock();
    try {
      LOGGER.info("Group changes requested by user " + username + ": " + changeOps);
      final GroupChangeRequestResult result;
      final GroupChangeOpChanges.Builder groupChangeOpChangesBuilder = new GroupChangeOpChanges.Builder(model.getState());
      // Read before this request's result is built, so the result can report who requested the
      // previous change.
      final String previousUsername = model.getLastUserRequestingChange();

      // Accumulate all collapsed state change requests and apply after all other change ops have been applied
      final List<CollapsedStateGroupChangeOp> collapsedStateGroupChangeOps = new ArrayList<>();
      // Ops run in list order, so each one sees the builder state left by the ops before it.
      for (GroupChangeOp groupChangeOp : changeOps) {
        switch (groupChangeOp.getType()) {
          case ADD_GROUP:
            // The cast relies on getType matching the op's concrete class; a mismatch throws
            // ClassCastException out of the method.
            final AddGroupChangeOp addGroupChangeOp = (AddGroupChangeOp) groupChangeOp;
            GroupChangeOpsProcessor.apply(addGroupChangeOp, groupChangeOpChangesBuilder);
            break;

          case REMOVE_GROUP:
            final RemoveGroupChangeOp removeGroupChangeOp = (RemoveGroupChangeOp) groupChangeOp;
            GroupChangeOpsProcessor.apply(removeGroupChangeOp, groupChangeOpChangesBuilder);
            break;

          case RENAME:
            final RenameGroupChangeOp renameGroupChangeOp = (RenameGroupChangeOp) groupChangeOp;
            GroupChangeOpsProcessor.apply(renameGroupChangeOp, groupChangeOpChangesBuilder);
            break;

          case CHANGE_DESCRIPTION:
            final DescriptionGroupChangeOp descriptionGroupChangeOp = (DescriptionGroupChangeOp) groupChangeOp;
            GroupChangeOpsProcessor.apply(descriptionGroupChangeOp, groupChangeOpChangesBuilder);
            break;

          case CHANGE_COLLAPSED_STATE:
            final CollapsedStateGroupChangeOp collapsedStateGroupChangeOp = (CollapsedStateGroupChangeOp) groupChangeOp;
            // Deferred so the collapsed state lands on groups as they stand after all adds,
            // removals and member moves in this request.
            collapsedStateGroupChangeOps.add(collapsedStateGroupChangeOp);
            break;

          case CHANGE_STATUS:
            // This exception leaves the method with no result, and ops before it in the list have
            // already been passed to the processor.
            throw new UnsupportedOperationException("Group change operation of type " + groupChangeOp.getType() + " is not currently supported.");

          case ADD_MEMBER:
            final AddMemberGroupChangeOp addMemberGroupChangeOp = (AddMemberGroupChangeOp) groupChangeOp;
            GroupChangeOpsProcessor.apply(addMemberGroupChangeOp, groupChangeOpChangesBuilder);
            break;

          case REMOVE_MEMBER:
            final RemoveMemberGroupChangeOp removeMemberGroupChangeOp = (RemoveMemberGroupChangeOp) groupChangeOp;
            GroupChangeOpsProcessor.apply(removeMemberGroupChangeOp, groupChangeOpChangesBuilder);
            break;

          case REASSIGN_MEMBER:
            final ReassignMemberGroupChangeOp reassignMemberGroupChangeOp = (ReassignMemberGroupChangeOp) groupChangeOp;
            GroupChangeOpsProcessor.apply(reassignMemberGroupChangeOp, groupChangeOpChangesBuilder);
            break;

          default:
            throw new UnsupportedOperationException("Group change operation of type " + groupChangeOp.getType() + " is not currently supported.");
        }
      }

      // Apply all collapsed state change requests after all other ops have been applied
      for (CollapsedStateGroupChangeOp collapsedStateGroupChangeOp : collapsedStateGroupChangeOps) {
        // Collapsed ops keep their relative order from the request list.
        GroupChangeOpsProcessor.apply(collapsedStateGroupChangeOp, groupChangeOpChangesBuilder);
      }

      final GroupChangeOpChanges groupChangeOpChanges = groupChangeOpChangesBuilder.build();
      result = new GroupChangeRequestResult(username, groupChangeOpChanges, previousUsername);

      LOGGER.info("Request changes result: " + result);
      return result;
    } finally {
      modelLock.writeLock().unlock();
    }
  }

}

package com.melritix.lanet.commons.core.topology.groups;

import java.util.List;

/**
 * Editable version of {@link GroupService} that allows requesting changes to the groups managed by the service.
 */
public interface EditableGroupService extends GroupService {

  /**
   * Requests groups change for the supplied list of {@link GroupChangeOp group change ops} on behalf of the given user.
   * 
   * @param username the user who performed the group changes; must not be {@code null}
   * @param changeOps the {@link List} of {@link GroupChangeOp group change ops}, the order of which is important; must
   *        not be {@code null}
   * @return the result of the requested changes
   */
  GroupChangeRequestResult requestChanges(String username, List<GroupChangeOp> changeOps);

}

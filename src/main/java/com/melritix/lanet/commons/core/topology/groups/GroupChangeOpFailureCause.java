/*
 * Lists the failure causes for group change ops: a NONE value, plus causes for missing groups,
 * duplicate adds or names, name, description and collapsed-state mismatches, and membership
 * conflicts when adding, removing or reassigning members.
 */
package com.melritix.lanet.commons.core.topology.groups;

import java.io.Serializable;

public enum GroupChangeOpFailureCause implements Serializable {
  NONE,
  GROUP_ALREADY_ADDED,
  GROUP_WITH_SAME_NAME_ALREADY_EXISTS,
  GROUP_DOES_NOT_EXIST,
  EXISTING_GROUP_NAME_DOES_NOT_MATCH,
  EXISTING_GROUP_DESCRIPTION_DOES_NOT_MATCH,
  GROUP_COLLAPSED_STATE_DOES_NOT_MATCH,
  GROUP_PERSISTENT_COLLAPSED_STATE_DOES_NOT_MATCH,
  GROUP_ALREADY_CONTAINS_MEMBER,
  GROUP_DOES_NOT_CONTAIN_MEMBER,
  FROM_GROUP_DOES_NOT_EXIST,
  TO_GROUP_DOES_NOT_EXIST,
  GROUP_MEMBER_IS_MEMBER_OF_OTHER_GROUP,
  FROM_GROUP_MEMBER_DOES_NOT_EXIST,
  TO_GROUP_MEMBER_ALREADY_EXISTS;
}

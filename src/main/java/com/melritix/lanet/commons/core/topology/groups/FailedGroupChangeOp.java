package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Simple data class to hold info about failed group change op.
 * 
 * @see GroupChangeOpFailureCause
 */
@Immutable
public class FailedGroupChangeOp implements Serializable {

  /**
   * Both fields are final and non-null after construction.
   */
  private final GroupChangeOp groupChangeOp;
  private final GroupChangeOpFailureCause cause;

  /**
   * Constructs a failed group change op.
   * 
   * @param groupChangeOp the failed group change op
   * @param cause the failure cause
   */
  public FailedGroupChangeOp(GroupChangeOp groupChangeOp, GroupChangeOpFailureCause cause) {
    ValidationUtils.checkNull(groupChangeOp);
    ValidationUtils.checkNull(cause);

    this.groupChangeOp = groupChangeOp;
    this.cause = cause;
  }

  /**
   * Returns the group change op that failed with the {@link #getCause() cause}.
   * 
   * @return the failed group change op
   */
  public GroupChangeOp getGroupChangeOp() {
    return groupChangeOp;
  }

  /**
   * Returns the failure cause for the failed group change op returned by {@link #getGroupChangeOp()}.
   * 
   * @return the failure cause
   */
  public GroupChangeOpFailureCause getCause() {
    return cause;
  }

  @Override
  public int hashCode() {
    int hash = 5;
    // Combines the same two fields that equals compares, keeping hashCode consistent with equals.
    hash = 83 * hash + Objects.hashCode(this.groupChangeOp);
    hash = 83 * hash + Objects.hashCode(this.cause);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Exact class match, so an instance of a subclass is never equal to a plain
    // FailedGroupChangeOp.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final FailedGroupChangeOp other = (FailedGroupChangeOp) obj;
    if (!Objects.equals(this.groupChangeOp, other.groupChangeOp)) {
      return false;
    }
    // The cause is compared by reference, unlike the op, which uses equals.
    if (this.cause != other.cause) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[groupChangeOp=" + getGroupChangeOp() + ", cause=" + getCause() + "]";
  }

}

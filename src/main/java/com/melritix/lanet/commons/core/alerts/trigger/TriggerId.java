package com.melritix.lanet.commons.core.alerts.trigger;

import java.io.Serializable;

/**
 * Interface that represents any unique ID of a trigger.
 */
public interface TriggerId extends Serializable {
  /**
   * @return a string that uniquely identifies the trigger.
   */
  public abstract String getIdString();

  /**
   * @return a debugging representation of this TriggerId object.  (Must be overridden.)
   */
  public abstract String toString();

  /**
   * @param o is the other TriggerId object of which to compare with.
   * @return true if this TriggerId represents the same trigger as the other object 'o'.
   *     Objects of other types must return false. (Must be overridden.)
   */
  public abstract boolean equals(Object o);

  /**
   * @return a hash code value for this object. (Must be overridden.)
   */
  public abstract int hashCode();
}

package com.melritix.lanet.commons.core.alerts.trigger;

import net.jcip.annotations.Immutable;

/**
 * This class is an immutable standard implementation of the TriggerId interface.
 */
@Immutable
public final class TriggerIdImpl implements TriggerId {
  //--------------------------------------------------------------------------

  private final String idString;

  //--------------------------------------------------------------------------

  /**
   * Creates a new instance of this class representing the ID string specified.
   * @param idString is the trigger ID string.
   * @throws IllegalArgumentException if 'idString' is null.
   */
  public TriggerIdImpl(String idString) {
    // Rejecting null here lets equals, hashCode and toString use idString without null checks.
    if (idString == null) {
      throw new IllegalArgumentException("idString is null");
    }

    this.idString = idString;
  }

  //--------------------------------------------------------------------------

  /**
   * @see TriggerId#getIdString().
   */
  @Override
  public String getIdString() {
    return this.idString;
  }

  //--------------------------------------------------------------------------

  /**
   * @see Object#toString().
   */
  @Override
  public String toString() {
    // For debugging, include the type name and the ID string.
    return "TriggerId[idString=" + this.idString + "]";
  }

  //--------------------------------------------------------------------------

  /**
   * @see TriggerId#equals(Object).
   */
  @Override
  public boolean equals(Object o) {
    // instanceof is also false for null. Only TriggerIdImpl instances can be equal, so another
    // TriggerId implementation with the same id string is never equal to this one.
    if (!(o instanceof TriggerIdImpl)) {
      return false;
    }

    TriggerIdImpl ti = (TriggerIdImpl)o;

    return this.idString.equals(ti.idString);
  }

  //--------------------------------------------------------------------------

  /**
   * @see TriggerId#hashCode().
   */
  @Override
  public int hashCode() {
    // Consistent with equals, because both depend only on idString.
    return this.idString.hashCode();
  }
}

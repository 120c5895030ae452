/*
 * Immutable, serializable event that carries a sequence number plus either a state or an update,
 * with isState telling the consumer which one to read; equals and hashCode both use all four
 * fields, so equal events hash alike.
 */
package com.melritix.lanet.commons.core.replication;

import java.io.Serializable;
import java.util.Objects;

public final class ReplicableEvent<S, U> implements Serializable {

  private final long sequenceNumber;

  private final S state;
  private final U update;

  private final boolean isState;

  /**
   * Builds a state event with no state payload, so getState returns null for it.
   */
  public static <S, U> ReplicableEvent<S, U> createStateEvent(final long sequenceNumber) {
    return new ReplicableEvent<S, U>(sequenceNumber, null, null, true);
  }

  public static <S, U> ReplicableEvent<S, U> createStateEvent(final long sequenceNumber, final S state) {
    return new ReplicableEvent<S, U>(sequenceNumber, state, null, true);
  }

  /**
   * Update events always have a null state and isState set to false, so isUpdate returns true.
   */
  public static <S, U> ReplicableEvent<S, U> createUpdateEvent(final long sequenceNumber, final U update) {
    return new ReplicableEvent<S, U>(sequenceNumber, null, update, false);
  }

  /**
   * The static factory methods are the preferred way to create an event.
   * @param sequenceNumber
   * @param state
   * @param update
   * @param isState
   */
  public ReplicableEvent(final long sequenceNumber, final S state, final U update, final boolean isState) {
    this.sequenceNumber = sequenceNumber;
    this.state = state;
    this.update = update;
    this.isState = isState;
  }

  public long getSequenceNumber() {
	return sequenceNumber;
  }

  public boolean isState() {
	  return isState;
  }

  public boolean isUpdate() {
    return !isState;
  }

  public S getState() {
    return state;
  }

  public U getUpdate() {
    return update;
  }

  @Override
  public int hashCode() {
    int hash = 5;
    // Folds the 64-bit number into an int by XOR of its high and low halves; for sequenceNumber 1
    // this gives 1, and the running hash becomes 23 * 5 + 1 = 116.
    hash = 23 * hash + (int) (this.sequenceNumber ^ (this.sequenceNumber >>> 32));
    hash = 23 * hash + Objects.hashCode(this.state);
    hash = 23 * hash + Objects.hashCode(this.update);
    hash = 23 * hash + (this.isState ? 1 : 0);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Comparing exact classes rather than using instanceof means an event can equal only another
    // ReplicableEvent; the generic types are not checked at runtime.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ReplicableEvent<?, ?> other = (ReplicableEvent<?, ?>) obj;
    if (this.sequenceNumber != other.sequenceNumber) {
      return false;
    }
    if (!Objects.equals(this.state, other.state)) {
      return false;
    }
    if (!Objects.equals(this.update, other.update)) {
      return false;
    }
    if (this.isState != other.isState) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "ReplicableEvent[sequenceNumber=" + sequenceNumber
        + ",state=" + state
        + ",update=" + update
        + ",isState=" + isState
        + "]";
  }

}

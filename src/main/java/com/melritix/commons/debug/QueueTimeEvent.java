/*
 * Immutable value holding a queue time and a flag marking the measurement incomplete; the
 * one-argument constructor sets the flag to false.
 */
package com.melritix.commons.debug;

import net.jcip.annotations.Immutable;

@Immutable
public final class QueueTimeEvent {

  private final long queueTime;

  private final boolean incomplete;

  public QueueTimeEvent(long queueTime) {
    this(queueTime, false);
  }

  public QueueTimeEvent(long queueTime, boolean incomplete) {
    this.queueTime = queueTime;
    this.incomplete = incomplete;
  }

  public long getQueueTime() {
    return this.queueTime;
  }

  public boolean isIncomplete() {
    return this.incomplete;
  }
}

package com.melritix.lanet.commons.core.alerts.trigger;

import java.io.Serializable;

/**
 * This enumerated type represents high-level types of triggers.
 */
public enum TriggerType implements Serializable {
  /**
   * This type represents a trigger that only generates events having a
   * non-negative condition.  For example, a positive event may indicate
   * that a BGP neighbor is not established.  However, such a trigger will not 
   * generate a negative event when the neighbor is established.
   */
  UP(false, false),
  
  /**
   * This enumerated constant represents a trigger that generates events when
   * a boolean "threshold" condition changes from "false to true" and some event
   * when it changes from "true to false."  The trigger->isUp() method is true
   * when the event is non-negative.  For example, a negative event may indicate
   * a BGP neighbor that is not established; but later a positive event may be
   * generated when the neighbor is established.
   */
  UP_DOWN(false, true),
  
  /**
   * This enumerated constant represents a trigger that uses a sample value to
   * determine if a threshold is exceeded.  Computable functions are used to
   * decide whether sample values exceed the threshold.  Some thresholds may
   * use non-numeric comparison.  Positive events have a non-negative value, 
   * notifying a user of a non-desirable condition.
   */
  THRESHOLD(true, true);
  
  /**
   * Only THRESHOLD is sample-based. Only UP has negative events turned off, so UP triggers never
   * emit a negative event.
   */
  private boolean sampleBased;
  private boolean fireNegativeEvents;
  
  private TriggerType(boolean sampleBased, boolean fireNegativeEvents) {
    this.sampleBased = sampleBased;
    this.fireNegativeEvents = fireNegativeEvents;
  }
  
  /**
   * True only for THRESHOLD, whose triggers compare sample values against a threshold.
   */
  public boolean isSampleBased() {
    return this.sampleBased;
  }

  /**
   * False only for UP.
   */
  public boolean isFireNegativeEvents() {
    return fireNegativeEvents;
  }
}

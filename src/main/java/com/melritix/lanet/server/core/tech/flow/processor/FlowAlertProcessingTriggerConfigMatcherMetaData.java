/*
 * Immutable holder for one matcher result: the chosen trigger config and descriptor, and the input
 * and output interface indexes, which the matcher may have read from the record when the caller
 * passed null.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;

/**
 * Result of FlowAlertProcessingTriggerConfigMatcher.match()
 */
public class FlowAlertProcessingTriggerConfigMatcherMetaData {
  /**
   * Null when no filter key matched and the matcher's default was disabled, because the disabled
   * default is stored as null.
   */
  private final TriggerConfig triggerConfig;
  private final TriggerDescriptor triggerDescriptor;
  /**
   * Can stay null even if the record carries it: when the output interface already matched a
   * filter, the matcher never reads the input interface.
   */
  private final UnsignedInteger inputInterface;
  private final UnsignedInteger outputInterface;


  /**
   * Stores the references as given, with no null checks.
   */
  public FlowAlertProcessingTriggerConfigMatcherMetaData(TriggerConfig triggerConfig,
                                                         TriggerDescriptor triggerDescriptor,
                                                         UnsignedInteger inputInterface,
                                                         UnsignedInteger outputInterface) {
    this.triggerConfig = triggerConfig;
    this.triggerDescriptor = triggerDescriptor;
    this.inputInterface = inputInterface;
    this.outputInterface = outputInterface;
  }

  public TriggerConfig getTriggerConfig() {
    return triggerConfig;
  }

  public TriggerDescriptor getTriggerDescriptor() {
    return triggerDescriptor;
  }

  public UnsignedInteger getInputInterface() {
    return inputInterface;
  }

  public UnsignedInteger getOutputInterface() {
    return outputInterface;
  }
}

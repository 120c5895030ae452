/*
 * Sets up a ReplacingAlertingEventCache for SD-WAN path change events. Events are keyed by the
 * SdwanPathChangeAlertProcessor's event key extractor, and shouldReplace decides whether a new
 * event displaces the stored one.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.processors.SdwanPathChangeAlertProcessor;

/**
 * An event cache that only keeps the most recent path change event per event key.
 */
public class SdwanPathChangeAlertingEventCache extends ReplacingAlertingEventCache<SdwanPathChangeEventGenerator.SdwanPathChange> {

  public SdwanPathChangeAlertingEventCache() {
    super(
      new SdwanPathChangeAlertProcessor().getEventKeyExtractor(),
      SdwanPathChangeAlertingEventCache::shouldReplace);
  }

  private static boolean shouldReplace(
    SdwanPathChangeEventGenerator.SdwanPathChange existingEvent,
    SdwanPathChangeEventGenerator.SdwanPathChange newEvent) {

    // Both events go through ValidationUtils.checkAllNull, and the method then returns true
    // unconditionally, so the newer event always wins for its key.
    ValidationUtils.checkAllNull(existingEvent, newEvent);
    return true;
  }
}

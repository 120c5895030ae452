/*
 * Caches packet-loss events using MediaPacketLossAlertProcessor's event key, so the cache and the
 * processor group events the same way, and supplies shouldReplace as the replacement rule.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.processors.MediaPacketLossAlertProcessor;

public class MediaPacketLossPercentAlertingEventCache extends ReplacingAlertingEventCache<MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent>{

  public MediaPacketLossPercentAlertingEventCache() {
    super(new MediaPacketLossAlertProcessor().getEventKeyExtractor(), MediaPacketLossPercentAlertingEventCache::shouldReplace);
  }

  /**
   * Only a strictly greater loss wins. With 2.5 cached, a new 2.5 returns false and the earlier
   * event stays, while 3.0 returns true.
   */
  private static boolean shouldReplace(MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent existingEvent, MediaPacketLossPercentEventGenerator.MediaPacketLossPercentEvent newEvent) {
    ValidationUtils.checkAllNull(existingEvent, newEvent);
    return newEvent.getPacketLossPercent() > existingEvent.getPacketLossPercent();
  }
}

package com.melritix.lanet.server.analytics.monitors;

import java.util.Map;

/** Controls the API contract of the events fired from the {@link AnalyticsMonitoringManager}. */
public interface AnalyticsMonitoringListener<K, V> {
  /**
   * Indicates that analytics monitoring service started reporting of the given settings.
   *
   * @param settings the set of settings for which reporting was started
   */
  void startedMonitoring(Map<K, V> settings);

  /**
   * Indicates that analytics monitoring service stopped reporting of the given settings.
   *
   * @param settings the set of settings for which reporting was stopped
   */
  void stoppedMonitoring(Map<K, V> settings);

  /**
   * Indicates that analytics reporting service started monitoring an updated version of the given monitored
   * settings.
   *
   * @param settings updated version of the set of currently monitored settings
   */
  void monitoredSettingsUpdated(Map<K, V> settings);
}

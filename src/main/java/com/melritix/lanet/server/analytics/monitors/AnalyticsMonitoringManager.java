package com.melritix.lanet.server.analytics.monitors;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;

import java.util.Collection;
import java.util.Map;

/**
 * Contract of the object that maintains the list of the setting identities currently being monitored
 * in reports and provides the means to control them.
 *
 * @param <K> an identity object for the monitored setting
 */
public interface AnalyticsMonitoringManager<K, V> {
  /**
   * Initializes the Manager by subscribing to the setting changes.
   */
  void initialize();

  /**
   * @throws IllegalStateException if close method was called before
   */
  V getMonitoredSetting(K identity) throws NoSuchObjectException;

  /**
   * Gets a map containing all the monitored settings and their identities.
   *
   * @return map containing all the settings monitored by the Manager
   * @throws IllegalStateException if close method was called before
   */
  Map<K, V> getAllMonitoredSettings();

  /**
   * @param identities list of the identities which need to be removed from the monitoring
   * @return map of the stopped monitored settings
   * @throws NoSuchObjectException if on of the given names cannot be found in the list of currently
   *     monitored settings
   * @throws IllegalStateException if close method was called before
   */
  Map<K, V> stopMonitoring(Collection<K> identities) throws NoSuchObjectException;

  /**
   * @param identities list of identities that should start being monitored
   * @return map of the newly started settings
   * @throws ObjectExistsException if one of the given identities is already being monitored
   * @throws NoSuchObjectException if one of the names cannot be found in the monitored Analytics
   *     setting repository
   * @throws IllegalStateException if close method was called before
   */
  Map<K, V> startMonitoring(Collection<K> identities)
      throws ObjectExistsException, NoSuchObjectException;

  /**
   * @param identity a given identity that needs to be checked
   * @return true if the given identity is already being monitored, false otherwise
   * @throws IllegalStateException if close method was called before
   */
  boolean isMonitored(K identity);

  /**
   * Adds a listener.
   *
   * @param listener a non-null instance of the listener
   */
  void addListener(AnalyticsMonitoringListener<K, V> listener);

  /**
   * Removes the listener.
   *
   * @param listener a non-null instance of the listener
   */
  void removeListener(AnalyticsMonitoringListener<K, V> listener);

  /**
   * Waits till all pending operations are completed and prevents any further service use.
   */
  void close();
}

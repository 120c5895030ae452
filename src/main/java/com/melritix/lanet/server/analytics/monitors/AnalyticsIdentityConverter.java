package com.melritix.lanet.server.analytics.monitors;

/**
 * Interface declares contract for converting between identities handled by the derived {@link
 * AbstractAnalyticsMonitoringManager} and their string representation.
 *
 * @param <K> an identity
 */
public interface AnalyticsIdentityConverter<K> {
  /**
   * Returns an instance of the identity for the given string representation.
   *
   * @param string a non-empty string representation of the identity
   * @return an instance of the identity
   */
  K toIdentity(String string);

  /**
   * Returns a string representation of the given identity. The returned value can be passed to
   * {@link #toIdentity(String)} without an error.
   *
   * @param identity an identity
   * @return a string representation of the given identity
   */
  String toString(K identity);
}

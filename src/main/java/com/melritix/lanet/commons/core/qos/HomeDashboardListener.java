/*
 * Receives a finished HomeDashboardEvent through one update callback.
 */
package com.melritix.lanet.commons.core.qos;

public interface HomeDashboardListener {

  void updateHomeDashboard(final HomeDashboardEvent homeDashboardEvent);
}
